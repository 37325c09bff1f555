/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Up to count stored messages older than last, or the newest when last is null, newest first,
     * answered through the main looper.
     */
    public void getMessage(int count, TIMMessage last, final TIMValueCallBack<List<TIMMessage>> callback) {
        final List<TIMMessage> page = new ArrayList<>();
        for (TIMMessage msg : conversation.getStoredMessagesNewestFirst()) {
            if (page.size() < count && (last == null || TIMConversation.ORDER.compare(msg, last) < 0)) {
                page.add(msg);
            }
        }
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(page);
            }
        });
    }

    /**
     * Marks read up to msg, or the whole conversation when msg is null. callback may be null.
     */
    public void setReadMessage(TIMMessage msg, final TIMCallBack callback) {
        conversation.setRead(msg);
        if (callback != null) {
            TIMManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public long getUnreadMessageNum() {
        return conversation.getUnreadNum();
    }
}
