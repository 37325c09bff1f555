/*
 * Wraps one TIMMessage for the chat list together with the results of parsing it. Timestamp and
 * status are read from the wrapped message on every call, so a resend that changes its status is
 * seen without rebuilding this object. type, msgText and customMsg start null and are filled by
 * whoever parses the message.
 */
package com.dalvotix.bean.im;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.ext.message.TIMMessageExt;

/**
 * One chat row: the IM message and what was parsed from it.
 */
public class Message {

    /**
     * Final, so a row always stands for the same IM message, which is the object a resend sends
     * again.
     */
    private final TIMMessage timMessage;

    private MessageType type;

    private String msgText;

    private CustomMsg customMsg;

    public Message(TIMMessage timMessage) {
        this.timMessage = timMessage;
    }

    public TIMMessage getTimMessage() {
        return timMessage;
    }

    public TIMMessageExt getTimMessageExt() {
        // A new extension wrapper on each call, around the same message.
        return new TIMMessageExt(timMessage);
    }

    /**
     * Seconds.
     */
    public long getTimeStamp() {
        return timMessage.timestamp();
    }

    public TIMMessageStatus getStatus() {
        return timMessage.status();
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public CustomMsg getCustomMsg() {
        return customMsg;
    }

    public void setCustomMsg(CustomMsg customMsg) {
        this.customMsg = customMsg;
    }
}
