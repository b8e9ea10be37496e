/*
 * Callback that receives a parsed unit with its command number and length.
 */
package com.brilerel.ztune.usb.buffer;

public interface OnDataRecvListener {
    public void onDataRecv(int nCmd, byte[] szPdu, int nPduLen);
}
