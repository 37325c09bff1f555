/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
