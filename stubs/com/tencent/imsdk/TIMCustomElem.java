/*
 * Stand-in for the IM SDK: its server cannot be had here, so this package keeps the conversations
 * in memory (see TIMManager). Only the members the app calls.
 */
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
