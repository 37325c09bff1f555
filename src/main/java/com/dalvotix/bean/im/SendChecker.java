/*
 * The chat test sets one on the adapter; a refusal shows getMessage as a toast and leaves the
 * message unsent.
 */
package com.dalvotix.bean.im;

/**
 * Decides whether a message may be sent now; getMessage() tells the user why not.
 */
public interface SendChecker {
    boolean isSendAble();

    String getMessage();
}
