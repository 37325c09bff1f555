/*
 * Parses a custom element's JSON string with Gson into a temporary instance, then copies its type,
 * notification and work onto the new object; which of the three is filled depends on what the JSON
 * carries.
 */
package com.dalvotix.bean.im;

import com.dalvotix.bean.Work;
import com.google.gson.Gson;

/**
 * The JSON carried by a custom IM element. Bad JSON throws.
 */
public class CustomMsg {

    private String type;

    private Notification notification;

    private Work work;

    public CustomMsg(String json) {
        CustomMsg parsed = new Gson().fromJson(json, CustomMsg.class);
        type = parsed.type;
        notification = parsed.notification;
        work = parsed.work;
    }

    /**
     * Gson calls this no-argument constructor to create the temporary instance that the public
     * constructor copies from.
     */
    private CustomMsg() {
    }

    public String getType() {
        return type;
    }

    public Notification getNotification() {
        return notification;
    }

    public Work getWork() {
        return work;
    }
}
