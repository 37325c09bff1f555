/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    /**
     * The server's verdict on the message, such as {"errCode":"invalidUser"}.
     */
    public String getCustomStr() {
        return message.getCustomStr();
    }

    public void setCustomStr(String customStr) {
        message.setCustomStr(customStr);
    }

    /**
     * Drops the message from the store.
     */
    public boolean remove() {
        return message.getConversation() != null && message.getConversation().remove(message);
    }
}
