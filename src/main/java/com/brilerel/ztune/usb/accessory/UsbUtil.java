package com.brilerel.ztune.usb.accessory;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.brilerel.ztune.tools.util.LogUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps UsbManager for a single accessory. Input and output streams share one
 * ParcelFileDescriptor.
 */
class UsbUtil {

	private static final String TAG = "UsbUtil";

	/**
	 * Usb device
	 */
	private UsbAccessory mUsbAccessory;

	/**
	 * File descriptor of accessory
	 */
	private ParcelFileDescriptor mFileDescriptor;

	/**
	 * Input stream of device
	 */
	private FileInputStream mInputStream;

	/**
	 * Output stream of device
	 */
	private FileOutputStream mOutputStream;

	/**
	 * Indicate the connecting state
	 */
	private boolean mIsConnect;

	/**
	 * Usb manager
	 */
	private UsbManager mUsbManager;

	/**
	 * Context of application
	 */
	private Context mContext;

	/**
	 * Safe to call again. Both enumeration methods re-init with the context they are given.
	 */
	@SuppressLint("InlinedApi")
	public void init(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * After this, isInit fails, so hasPermission and requestPermission return false.
	 */
	public void deinit() {
		mUsbAccessory = null;
		mUsbManager = null;
		mContext = null;
	}

	/**
	 * enumerate all usb accessory. 枚举所有接入的外围设备
	 * 
	 */
	public UsbAccessory[] enumUsbAccessorys(Context context) {
		init(context);

		// getAccessoryList returns null when nothing is attached. The array is returned as is, so
		// callers must check for both null and empty.
		UsbAccessory[] accessory = mUsbManager.getAccessoryList();
		
		if (accessory == null || accessory.length == 0) {
			LogUtil.e(TAG,"usb accessorys null!");
		}
		else{
			for (int i = 0; i < accessory.length; i++) {
				LogUtil.e(TAG,"model="+accessory[i].getModel()+
						", Manufacturer="+accessory[i].getManufacturer()+
						", version="+accessory[i].getVersion()
						);
			}
		}

		return accessory;

	}

	/**
	 * 检查是否已初始化
	 * 
	 */
	private boolean isInit() {
		if (mUsbManager == null) {
			LogUtil.e(TAG, "Please init first!");
			return false;
		}

		return true;
	}

	/**
	 * 枚举所有连接usb连接设备
	 * 
	 * @param context
	 *            上下文
	 */
	public void enumUsbDevices(Context context) {
		// Only logs the attached devices and returns nothing.
		init(context);

		UsbDevice device;

		// 队列
		HashMap<String, UsbDevice> listDevices = mUsbManager.getDeviceList();
		if (listDevices == null || listDevices.size() <= 0) {
			return;
		}

		Iterator<Map.Entry<String, UsbDevice>> itr = listDevices.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, UsbDevice> entry = itr.next();
			device = entry.getValue();

			LogUtil.v(TAG, "Usb device name:" + device.getDeviceName() + ", VID: " + device.getVendorId() + ", PID: "
					+ device.getProductId());

		}
	}

	/**
	 * Return current usb accessory
	 * 
	 * @return the mUsbAccessory
	 */
	public UsbAccessory getUsbAccessory() {
		return mUsbAccessory;
	}

	/**
	 * Set current usb accessory
	 * 
	 * @param usbAccessory
	 *            current usb accessory
	 */
	public void setUsbAccessory(UsbAccessory usbAccessory) {
		this.mUsbAccessory = usbAccessory;
	}

	/**
	 * Check if the accessory has permission
	 * 
	 * @return true if the accessory has permission, false otherwise
	 */
	public boolean hasPermission() {
		if (!isInit()) {
			return false;
		}

		if (mUsbAccessory == null) {
			LogUtil.e(TAG, "Please set your usb accessory!");
			return false;
		}
		return mUsbManager.hasPermission(mUsbAccessory);
	}

	public boolean requestPermission(String strAction) {
		if (!isInit()) {
			return false;
		}

		if (mUsbAccessory == null) {
			LogUtil.e(TAG, "Please set your usb accessory!");
			return false;
		}

		// The result comes back as a broadcast with the given action, carrying
		// EXTRA_PERMISSION_GRANTED.
		mUsbManager.requestPermission(mUsbAccessory, PendingIntent.getBroadcast(mContext, 0, new Intent(strAction), 0));

		return true;
	}

	/**
	 * 打开接口
	 * 
	 * @return true 成功；false 失败
	 */
	public boolean openConnection() {
		// Accessory null
		if (mUsbAccessory == null) {
			LogUtil.e(TAG, "Please set your usb accessory!");
			return false;
		}

		// 打开USB会话
		try {
			// openAccessory returns null on failure. The streams below share its descriptor.
			mFileDescriptor = mUsbManager.openAccessory(mUsbAccessory);
			if (mFileDescriptor == null) {
				LogUtil.e(TAG, "open usb session failed!");
				return false;
			}

			// Get input stream and output stream
			FileDescriptor fd = mFileDescriptor.getFileDescriptor();
			mInputStream = new FileInputStream(fd);
			mOutputStream = new FileOutputStream(fd);

			LogUtil.i(TAG, "open usb session ok!");
			// Set only after both streams exist, so isConnect implies the streams are usable.
			mIsConnect = true;
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "open usb session exception!");
		}

		return false;
	}

	/**
	 * 关闭接口
	 * 
	 * @return true 成功；false 失败
	 */
	public boolean closeConnection() {
		// Accessory null
		if (mUsbAccessory == null) {
			LogUtil.e(TAG, "Please set your usb accessory!");
			return false;
		}

		LogUtil.v(TAG, "closing session...");

		// Close stream
		closeInputStream();
		closeOutputStream();
		closeFileDescriptor();
		
		mIsConnect = false;

		LogUtil.v(TAG, "close session ok!");
		
		return true;

	}

	/**
	 * close inputstream.
	 */
	public void closeInputStream() {
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
				LogUtil.v(TAG, "close inputstream ok!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * close outputstream.
	 */
	private void closeOutputStream() {
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * close filedescriptor.
	 */
	private void closeFileDescriptor() {
		try {
			if (mFileDescriptor != null) {
				mFileDescriptor.close();
				mFileDescriptor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回连接状态
	 * 
	 * @return true 已连接； false 未连接
	 */
	public boolean isConnect() {
		return mIsConnect;
	}

	/**
	 * send data synchronously.
	 * 
	 * @param data
	 *            to send
	 * @param offset
	 *            position start to send
	 * @param len
	 *            lenght to send
	 * @param isAddData
	 * @param bUsbDebugAddData
	 * @return true if successed, false otherwise
	 */
	public boolean sendData(byte[] data, int offset, int len, boolean isAddData, boolean bUsbDebugAddData) {
		// Each write is flushed. Any exception returns false, which ends the tx thread.
		if (!isConnect()) {
			LogUtil.e(TAG, "sendData, usb not ok!");
			return false;
		}

		try {
			mOutputStream.write(data, offset, len);
			mOutputStream.flush();

			// 调试模式下追加结尾数据
			if (bUsbDebugAddData && isAddData) {
				byte[] szTrailer = new byte[] { (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44 };
				mOutputStream.write(szTrailer);
				mOutputStream.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "send data exception! err:" + e.getMessage());
			return false;
		}

		return true;
	}
	

	/**
	 * flush the buffer.
	 */
	public void flush() {
		try {
			mOutputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * receive data synchronously.
	 * 
	 * @param szRecv
	 *            data to receive
	 * @param nExpected
	 *            bytes expected to receive
	 * @return bytes received.
	 */
	public int recvData(byte[] szRecv, int nExpected) {
		if (!isConnect()) {
			LogUtil.e(TAG, "recvData, usb not ok!");
			return -1;
		}

		try {
			// May return fewer than nExpected bytes. Not connected, end of stream and exceptions
			// all return -1. A 0 is passed through, and the rx thread treats it as a lost
			// connection too.
			int nTotalBytes = mInputStream.read(szRecv, 0, nExpected);
			if (nTotalBytes < 0) {
				LogUtil.e(TAG, "recv data failed, ret=" + nTotalBytes);
				return -1;
			}

			return nTotalBytes;

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "recv data exception!");
		}

		return -1;
	}

}
