/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One conversation on the in-memory server: its stored messages and those not read yet.
 */
public class TIMConversation {
    /**
     * Oldest first: by time, then by unique id.
     */
    public static final Comparator<TIMMessage> ORDER = Comparator.comparingLong(TIMMessage::timestamp).thenComparingLong(TIMMessage::getMsgUniqueId);

    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();
    private final Set<TIMMessage> unread = new HashSet<>();

    TIMConversation(String peer) {
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    /**
     * Stores the message once (a resend too) and answers through the main looper: sent while the
     * device has a network, else failed.
     */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
        msg.self = true;
        msg.status = TIMMessageStatus.Sending;
        store(msg);
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean sent = TIMManager.getInstance().isNetworkAvailable();
                msg.status = sent ? TIMMessageStatus.SendSucc : TIMMessageStatus.SendFail;
                if (callback != null && sent) {
                    callback.onSuccess(msg);
                } else if (callback != null) {
                    callback.onError(6200, "network unavailable");
                }
            }
        });
    }

    void store(TIMMessage msg) {
        if (!messages.contains(msg)) {
            messages.add(msg);
            msg.conversation = this;
        }
    }

    void receive(TIMMessage msg) {
        store(msg);
        unread.add(msg);
    }

    /**
     * Stand-in internals for ext.message.
     */
    public List<TIMMessage> getStoredMessagesNewestFirst() {
        List<TIMMessage> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, Collections.reverseOrder(ORDER));
        return sorted;
    }

    public boolean remove(TIMMessage msg) {
        unread.remove(msg);
        return messages.remove(msg);
    }

    /**
     * Marks read every message up to msg, or all of them when msg is null.
     */
    public void setRead(final TIMMessage msg) {
        unread.removeIf(m -> msg == null || ORDER.compare(m, msg) <= 0);
    }

    public long getUnreadNum() {
        return unread.size();
    }
}
