/*
 * Single-instance helper, the enum constant INS, that sends an existing TIMMessage again through a
 * conversation. The SDK's value callback is folded into one SendCallback call carrying the message
 * id and whether the send succeeded.
 */
package com.dalvotix.im;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

/**
 * Sends through the IM SDK and reports the result as one callback.
 */
public enum ImAdapter {
    INS;

    public interface SendCallback {
        void onSent(String msgId, boolean success);
    }

    /**
     * Sends the same message again, so its row follows the new status. text is the message's own
     * text.
     */
    public void resendText(TIMConversation conversation, final TIMMessage msg, String text, final SendCallback callback) {
        conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                // The id is read from msg in both branches, so failure and success name the same
                // message and the caller can find its row either way.
                callback.onSent(msg.getMsgId(), false);
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                callback.onSent(msg.getMsgId(), true);
            }
        });
    }
}
