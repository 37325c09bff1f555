package com.dalvotix.bean.im;

/**
 * The kinds of row a parsed Message can be, with unknown for content that fits no other kind.
 */
public enum MessageType {
    text, notificationImage, notificationText, collab_invite, unknown,
}
