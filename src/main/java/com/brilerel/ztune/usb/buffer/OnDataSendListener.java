/*
 * Callback that sends a slice of an ack packet tagged with a command id.
 */
package com.brilerel.ztune.usb.buffer;

public interface OnDataSendListener {
	public void sendAck(byte[] szPacket, int nOffset, int nPacketLen, int nCmdId);
}
