/*
 * Starts UsbService when an accessory is attached or a USB state broadcast arrives; for the state
 * broadcast it first stores the connected flag app-wide, because UsbService.onStartCommand reads
 * that flag to choose between opening and closing the session.
 */
package com.brilerel.ztune.usb.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilerel.ztune.tools.util.LogUtil;

import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class UsbAttachedReceiver extends BroadcastReceiver {
	private static final String TAG = "UsbAttachedReceiver";
	private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
	private static final String USB_CONNECTED = "connected";

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction=intent.getAction();
		if (strAction.equals(android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
			LogUtil.e(TAG, "receive action usb accessory attached");

			//打开USB服务
			context.startService(new Intent(context, UsbService.class));
		}
		else if(strAction.equals(ACTION_USB_STATE)){
			// A missing connected extra reads as false, so it is handled as a disconnect.
			boolean enabled=intent.getExtras().getBoolean(USB_CONNECTED);
			LogUtil.e(TAG, "receive action usb state, connected="+enabled);

			//设置当前的状态
			ZTuneApp.setUsbAccessed(enabled);

			//打开USB服务
			context.startService(new Intent(context, UsbService.class));
		}
	}



}
