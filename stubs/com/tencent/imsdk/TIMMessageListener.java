/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /**
     * Returning true stops the messages from reaching the listeners after this one.
     */
    boolean onNewMessages(List<TIMMessage> messages);
}
