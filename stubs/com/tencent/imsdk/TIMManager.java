/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry, and the in-memory server behind it. The server starts empty at init();
 * receiveMessage is its side of the line: a peer's message reaching this device.
 */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    private Context context;
    private Handler mainHandler;
    private final List<TIMMessageListener> listeners = new ArrayList<>();
    private final Map<String, TIMConversation> conversations = new HashMap<>();

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        listeners.clear();
        conversations.clear();
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        TIMConversation conversation = conversations.get(peer);
        if (conversation == null) {
            conversation = new TIMConversation(peer);
            conversations.put(peer, conversation);
        }
        return conversation;
    }

    /**
     * The server's side: a message from peer is stored, unread, in that conversation and handed to
     * the listeners, until one of them consumes it.
     */
    public void receiveMessage(String peer, TIMMessage msg) {
        msg.sender = peer;
        msg.self = false;
        msg.status = TIMMessageStatus.SendSucc;
        getConversation(TIMConversationType.C2C, peer).receive(msg);
        List<TIMMessage> messages = Collections.singletonList(msg);
        for (TIMMessageListener listener : new ArrayList<>(listeners)) {
            if (listener.onNewMessages(messages)) {
                break;
            }
        }
    }

    /**
     * Answers through the main looper (ext.message uses it too).
     */
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
