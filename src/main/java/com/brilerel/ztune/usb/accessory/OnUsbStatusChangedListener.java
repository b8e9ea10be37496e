package com.brilerel.ztune.usb.accessory;

/**
 * Receives the integer status codes that UsbService posts through noticeMainUI.
 */
public interface OnUsbStatusChangedListener {
	/**
	 * 连接断开或打开的回调
	 * @param status 连接状态
	 */
	public void onUsbStatusChanged(int status);

}
