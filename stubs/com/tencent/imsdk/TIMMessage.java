/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private static long nextUniqueId = 1;

    private final List<TIMElem> elements = new ArrayList<>();
    private final long uniqueId = nextUniqueId++;
    private long timestamp = System.currentTimeMillis() / 1000L;
    String sender;
    boolean self;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    TIMConversation conversation;
    private String customStr;

    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public String getSender() {
        return sender;
    }

    public boolean isSelf() {
        return self;
    }

    /**
     * Seconds.
     */
    public long timestamp() {
        return timestamp;
    }

    /**
     * For messages imported with their original time.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getMsgUniqueId() {
        return uniqueId;
    }

    public String getMsgId() {
        return String.valueOf(uniqueId);
    }

    public TIMMessageStatus status() {
        return status;
    }

    /**
     * Stand-in internals for ext.message: the server's verdict, and the conversation that stores
     * this message (null until stored).
     */
    public String getCustomStr() {
        return customStr;
    }

    public void setCustomStr(String customStr) {
        this.customStr = customStr;
    }

    public TIMConversation getConversation() {
        return conversation;
    }
}
