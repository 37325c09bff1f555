/*
 * Each constant's name is the exact "type" string; the chat test shows a type not listed here,
 * "gift", becoming an unknown row.
 */
package com.dalvotix.bean.im;

/**
 * The "type" of a custom message's JSON.
 */
public enum CustomMsgType {
    notification, text, collab_invite,
}
