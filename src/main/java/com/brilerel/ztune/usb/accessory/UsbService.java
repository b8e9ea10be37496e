package com.brilerel.ztune.usb.accessory;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.brilerel.ztune.bean.GlobalDef;
import com.brilerel.ztune.jni.ParamCalc;
import com.brilerel.ztune.tools.util.CollectionUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.SemUtil;
import com.brilerel.ztune.usb.buffer.Buffer;
import com.brilerel.ztune.usb.buffer.OnDataRecvListener;
import com.brilerel.ztune.usb.buffer.OnDataSendListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.sellevia.ZtuneApp.ZTuneApp;

/**
 * usb连接服务，提供usb连接、断开与收发数据操作。
 */
public class UsbService extends Service implements GlobalDef {

	private static final String TAG = "UsbService";// 日志标签

	/**
	 * Action usb permission
	 */
	private static final String ACTION_USB_PERMISSION = "com.brilerel.ztune.usb.permission";

	/**
	 * usb操作工具
	 */
	private UsbUtil mUsbUtil;

	/**
	 * 发送信号量
	 */
	private SemUtil mSemSend = new SemUtil(false);

	/**
	 * 处理信号量
	 */
	private SemUtil mSemRecv = new SemUtil(false);

	/**
	 * usb广播接受者
	 */
	private UsbReceiver mUsbReceiver;

	/**
	 * Indicate the state of service whether the connection is opening
	 */
	private boolean mIsOpeningUsb;

	/**
	 * 发送队列
	 */
	private List<SendUnit> mListSend = Collections.synchronizedList(new ArrayList<SendUnit>());

	/**
	 * usb连接事件监听器
	 */
	private OnUsbStatusChangedListener mOnUsbStatusChangedListener;

	/**
	 * 数据监听器
	 */
	private OnDataRecvListener mOnDataRecvListener = null;

	/**
	 * 主应用程序
	 */
	private ZTuneApp mApp;
	
	/**
	 * 发送线程是否在工作
	 */
	private boolean mIsTxRunning;

	/**
	 * 是否退出发送线程
	 */
	private boolean mIsTxExit;
	
	/**
	 * 接收线程是否在工作
	 */
	private boolean mIsRxRunning;
	
	/**
	 * 是否退出接收线程
	 */
	private boolean mIsRxExit;
	
	/**
	 * 是否退出处理线程
	 */
	private boolean mIsProcExit;
	
	/**
	 * 接收数据线程
	 */
	private Thread mRxThread;

	/**
	 * init registers the receivers and starts the processing thread, once per service instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "UsbService onCreate");
		mApp = (ZTuneApp) getApplication();

		init();
	}

	/**
	 * 初始化
	 */
	private void init() {

		// 初始化usb
		initUsb();

		// 初始化处理线程
		initProcThread();
	}

	/**
	 * 初始化USB
	 */
	private void initUsb() {
		mUsbUtil = new UsbUtil();
		mUsbUtil.init(this);

		// 注册usb动态接收广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);

		mUsbReceiver = new UsbReceiver();
		registerReceiver(mUsbReceiver, filter);

		// Declare the intent to receive disconnect message
		filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		registerReceiver(mUsbReceiver, filter);
	}

	/**
	 * Process action of usb permission.
	 * 
	 * @param intent action of usb permission
	 */
	private void procActionUsbPermission(Intent intent) {
		// mIsOpeningUsb is cleared on every branch, including a denied permission and a missing
		// accessory. This lets the next openUsbSession proceed.
		if (mUsbUtil.getUsbAccessory() == null) {
			LogUtil.v(TAG,
					"request permission return, but accessory null");
		} else {
			boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			LogUtil.v(TAG, "request permission, result=" + result);

			if (result) {
				if(openUsbAccessory()){
					noticeMainUI(USB_STATE_SESSION_OPEN);
				}else{
					noticeMainUI(USB_STATE_SESSION_OPEN_FAILED);
				}
			}
		}

		mIsOpeningUsb = false;
	}

	/**
	 * initialize thread for processing data received. 初始化数据处理线程
	 */
	private void initProcThread() {

		// 初始化接收缓冲区
		Buffer.init();

		// 初始化处理线程
		new Thread() {
			public void run() {
				LogUtil.v(TAG, "usb proc thread running...");

				// Each release of mSemRecv by the rx thread triggers one rxbuf_proc pass.
				// Exceptions are caught so a bad pass does not end the thread. It exits only when
				// onDestroy sets mIsProcExit and releases the semaphore.
				while (true) {
					try {
						mSemRecv.acquire();

						if (mIsProcExit) {
							mIsProcExit = false;
							break;
						}

						// The ParamCalc is created on first use and shared through the application
						// object.
						ParamCalc paramCalc = mApp.getParamCalc();
						if (paramCalc == null) {
							paramCalc = new ParamCalc();
							mApp.setParamCalc(paramCalc);
						}

						OnDataSendListener onDataSendListener=new OnDataSendListener(){

							@Override
							public void sendAck(byte[] szSrcData, int nOffset, int nDataLen,int nDataType) {

								// 回复应答
								SystemClock.sleep(200L);
								sendData(szSrcData, nOffset, nDataLen, false);

								if(nDataType==0){
									mApp.setUsbSoftConnect(true);

									//设置持久化数据
									mApp.setUsbSoftConnectSp(UsbService.this, true);

									mApp.setSyncLROff();

									// With no status listener set, the notice is recorded through
									// setShowRecoverUI(true) instead.
									if (!noticeMainUI(USB_STATE_SOFT_CONNECT)) {
										mApp.setShowRecoverUI(true);
									}
								}
							}

						};

						Buffer.rxbuf_proc(mApp,paramCalc,onDataSendListener, mOnDataRecvListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				LogUtil.i(TAG, "usb proc thread exit...");
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start re-evaluates the stored USB state, so repeated starts are expected.
		procUsbStatusChanged(ZTuneApp.isUsbAccessed());

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 当USB状态变化,断开和连接时进行处理.
	 * 
	 * @param isUsbAccessed 当前USB连接状态
	 */
	private void procUsbStatusChanged(boolean isUsbAccessed) {
		// USB_STATE_PULLED_OUT on disconnect. USB_STATE_ACCESSED only when no open is already in
		// progress.
		if (!isUsbAccessed) {
			noticeMainUI(USB_STATE_PULLED_OUT);
		} else if (!mIsOpeningUsb) {
			noticeMainUI(USB_STATE_ACCESSED);
		}

		if (!isUsbAccessed) {
			closeUsbSession();
		} else {
			openUsbSession();
		}
	}

	/**
	 * Does nothing when no accessory is set. The detach broadcast, the rx thread's exit and
	 * onStartCommand can all call this, but teardown and USB_STATE_SOFT_DISCONNECT happen only once.
	 */
	synchronized public void closeUsbSession() {
		// Check if any accessory exists
		// Disconnect
		if (mUsbUtil.getUsbAccessory() != null) {
			if (mUsbUtil.isConnect()) {
				// Must run before the accessory is cleared: closeConnection returns false without
				// closing anything when the accessory is null.
				closeUsbAccessory();
			}

			// Clearing the accessory forces the next openUsbSession to enumerate again.
			mUsbUtil.setUsbAccessory(null);
			mIsOpeningUsb = false;

			// 界面操作
			mApp.setShowRecoverUI(false);

			mApp.setNeedReload(false);
			mApp.setNeedReSave(false);
			mApp.setUsbSoftConnect(false);
			
			//设置持久化数据
			mApp.setUsbSoftConnectSp(this, false);

			noticeMainUI(USB_STATE_SOFT_DISCONNECT);
		}
	}

	/**
	 * 通知界面更新
	 * @param nUsbStatus usb连接状态
	 * @return true：成功，false：失败
	 */
	private boolean noticeMainUI(int nUsbStatus) {
		// Returns false when no listener is set, so callers can fall back.
		boolean bRet=false;
		
		// 通知界面更新
		if (mOnUsbStatusChangedListener != null) {
			mOnUsbStatusChangedListener.onUsbStatusChanged(nUsbStatus);
			bRet=true;
		}
		
		return bRet;
	}

	/**
	 * mIsOpeningUsb blocks re-entry. It is cleared on every return except the permission-request
	 * path, where procActionUsbPermission clears it once the reply arrives.
	 */
	public boolean openUsbSession() {

		// Can't open a session if usb device is getting opened
		if (mIsOpeningUsb) {
			LogUtil.v(TAG, "repeat operation!");
			return false;
		}

		mIsOpeningUsb = true;

		if (mUsbUtil.getUsbAccessory() == null) {
			UsbAccessory[] accessories = mUsbUtil.enumUsbAccessorys(this);
			if (accessories == null || accessories.length <= 0) {
				mIsOpeningUsb = false;
				return false;
			} else {
				// Only the first listed accessory is used.
				setUsbAccessory(accessories[0]);
				LogUtil.v(TAG, "set usb accessory ok!");
			}
		}

		// Check USB connection status and open USB session if it is not open
		if (!isConnected()) {
			// Get USB permission
			LogUtil.v(TAG, "check usb permission...");
			if (!hasPermission()) {
				LogUtil.v(TAG, "request usb permission...");
				requestPermission();

				noticeMainUI(USB_STATE_REQUEST_PERMISSION);

				// Returns true while permission is still pending, with mIsOpeningUsb left set.
				return true;
			}

			// Open USB IO stream
			LogUtil.v(TAG, "opening usb session...");
			boolean result = openUsbAccessory();

			mIsOpeningUsb = false;

			if (!result) {
				noticeMainUI(USB_STATE_SESSION_OPEN_FAILED);
				return false;
			}

			// 通知界面打开成功
			noticeMainUI(USB_STATE_SESSION_OPEN);
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.v(TAG, "UsbService onBind");
		return new UsbBinder();
	}

	public class UsbBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	public boolean onUnbind(Intent intent) {
		LogUtil.v(TAG, "UsbService onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Order matters. The receiver is unregistered first, and the connection is closed before
	 * deinit, because deinit clears the accessory that closeConnection requires.
	 */
	public void onDestroy() {
		super.onDestroy();

		LogUtil.v(TAG, "UsbService.onDestroy");

		// 取消注册广播接收者
		unregisterReceiver(mUsbReceiver);

		// USB设备关闭
		if (isConnected()) {
			closeUsbAccessory();
		}

		mUsbUtil.deinit();
		mUsbUtil = null;
		
		//退出处理线程
		mIsProcExit=true;
		// The flag is set before the release so the woken processing thread sees it.
		mSemRecv.release();
		
		//复原缓冲区
		Buffer.deinit();
	}

	/**
	 * 列举出所有连接的启用设备
	 * @return 设备列表
	 */
	public UsbAccessory[] enumUsbAccessorys() {
		return mUsbUtil.enumUsbAccessorys(this);
	}

	/**
	 * 当前工作的usb设备
	 * @return the mUsbDevice
	 */
	public UsbAccessory getUsbAccessory() {
		return mUsbUtil.getUsbAccessory();
	}

	/**
	 * 设置当前usb设备
	 * @param usbAccessory
	 */
	public void setUsbAccessory(UsbAccessory usbAccessory) {
		mUsbUtil.setUsbAccessory(usbAccessory);
	}

	/**
	 * usb权限判定
	 * @return 检查结果
	 */
	public boolean hasPermission() {
		return mUsbUtil.hasPermission();
	}

	/**
	 * 设置usb权限变化监听器（未使用）
	 */
	public void setOnUsbPermissionChangedListener(OnUsbPermissionChangedListener onUsbPermissionChangedListener) {
	}

	/**
	 * 请求usb权限
	 * @return true 已发出请求; false 否
	 */
	public boolean requestPermission() {
		return mUsbUtil.requestPermission(ACTION_USB_PERMISSION);
	}

	/**
	 * 打开usb连接
	 * @return true 成功；false 失败
	 */
	synchronized public boolean openUsbAccessory() {
		// 没有设置USB状态变化监听器
		if (mOnUsbStatusChangedListener == null) {
			return false;
		}

		boolean result = mUsbUtil.openConnection();

		if (result) {
			// Units queued before this connection are dropped so they are not written to the new
			// one.
			if (!CollectionUtil.isEmpty(mListSend)) {
				mListSend.clear();
			}

			// 打开发送数据线程
			startTxThread();
			
			//打开数据接收线程
			startRxThread();

		}

		return result;
	}

	/**
	 * 启动数据发送线程
	 */
	private void startTxThread() {
		// The thread polls every 500 ms, so it notices mIsTxExit and queued units even when their
		// permits were drained at startup. It ends on the first failed write.
		new Thread() {
			public void run() {
				LogUtil.v(TAG, "usb tx thread running...");
				mIsTxRunning=true;
				mIsTxExit=false;

				// reset semphone count to 0.
				while (mSemSend.tryAcquire())
					;

				while (true) {

					mSemSend.tryAcquire(500L, TimeUnit.MILLISECONDS);
					
					// 退出
					if(mIsTxExit){
						mIsTxExit=false;
						mIsTxRunning=false;
						
						// 清空队列
						clearSendQuene();						
						
						LogUtil.e(TAG, "connection active close, tx thread exit!");
						return;
					}

					if (CollectionUtil.isEmpty(mListSend)) {
						continue;
					}

					// Units are removed from the front, so writes keep their queueing order.
					SendUnit sendUnit = mListSend.remove(0);
					if (sendUnit == null) {
						continue;
					}

					boolean result = mUsbUtil.sendData(sendUnit.getData(), sendUnit.getOffset(), sendUnit.getLen(), sendUnit.isAddData(), mApp.isUsbDebugAddData());

					if (!result) {
						// 连接断开,退出线程
						break;
					}
				}

				mIsTxRunning=false;
				
				// 清空队列
				clearSendQuene();

				LogUtil.e(TAG, "connection lost, tx thread exit!");
			}
		}.start();
	}

	/**
	 * 清空发送队列
	 */
	private void clearSendQuene() {
		if (!CollectionUtil.isEmpty(mListSend)) {
			mListSend.clear();
		}
	}

	/**
	 * 启动数据接收线程
	 */
	private void startRxThread() {
		mRxThread=new Thread() {
			public void run() {
				// Each read takes up to 20 KB (20480 bytes).
				byte[] szRecvData = new byte[1024 * 20];
				int nTotalRecvBytes = 0;
				mIsRxRunning=true;
				mIsRxExit=false;

				LogUtil.v(TAG, "usb rx thread running...");

				while (true) {
					// mIsRxExit is checked only after recvData returns, so a close requested
					// mid-read takes effect once the read ends.
					nTotalRecvBytes = mUsbUtil.recvData(szRecvData, szRecvData.length);
					
					// A requested close returns here without calling closeUsbSession. A read
					// failure instead falls through and closes the session itself.
					if(mIsRxExit){
						mIsRxExit=false;
						mIsRxRunning=false;
						
						LogUtil.e(TAG, "connection active close, rx thread exit!");
						return;
					}

					if (nTotalRecvBytes <= 0) {
						break;
					}

					// 添加到缓冲区
					Buffer.rxbuf_putchar(szRecvData, nTotalRecvBytes);

					//释放线程
					mSemRecv.release();
				}
				
				mIsRxRunning=false;

				LogUtil.e(TAG, "connection lost, rx thread exit!");

				// 连接断开，关闭usb会话
				closeUsbSession();
			}
		};
		
		mRxThread.start();

	}

	/**
	 * 关闭usb连接
	 * @return true 成功；false 失败
	 */
	public boolean closeUsbAccessory() {
		boolean bRet=false;
		LogUtil.v(TAG, "close usb accessory begin...");
		
		if(mIsTxRunning){
			// 退出通知
			mIsTxExit=true;
			// Wakes the tx thread at once instead of after its 500 ms poll.
			mSemSend.release();
		}
		
		// 必须要在异步完成前第1时间执行
		if(mIsRxRunning){
			// Set before closeConnection so a read that returns after the close sees the flag and
			// takes the quiet exit, not the connection-lost path.
			mIsRxExit=true;
		}

		if (isConnected()) {
			bRet= mUsbUtil.closeConnection();
		}
		
		LogUtil.v(TAG, "close usb accessory end");
		
		return bRet;
	}

	/**
	 * 返回usb的连接状态
	 * @return 是否连接 true:已连接;false:未连接
	 */
	public boolean isConnected() {
		// mUsbUtil is null after onDestroy.
		if (mUsbUtil == null) {
			return false;
		}
		return mUsbUtil.isConnect();
	}

	/**
	 * 发送数据包，采用异步队列
	 * 
	 * @param szSendData
	 *            数据
	 */
	public void sendData(byte[] szSendData) {
		// The one- and three-argument forms mark the unit for the debug trailer. Ack replies pass
		// false.
		sendData(szSendData, 0, szSendData.length, true);
	}

	/**
	 * 发送数据包，采用异步队列
	 * @param szSendData 要发送的数据内容
	 */
	public void sendData(byte[] szSendData, int offset, int len) {
		sendData(szSendData,offset,len,true);
	}
	
	/**
	 * 发送数据包，采用异步队列
	 * 
	 * @param szSendData
	 *            数据
	 * @param nOffset
	 *            起始偏移位
	 * @param nLen
	 *            数据长度
	 */
	public void sendData(byte[] szSendData, int nOffset, int nLen,boolean isAddData) {
		// Units are queued even while disconnected. openUsbAccessory clears the queue on the next
		// successful open. One permit is released per unit.
		mListSend.add(new SendUnit(szSendData, nOffset, nLen,isAddData));

		mSemSend.release();
	}

	/**
	 * Receive data from usb,synchronous operation.
	 * 
	 * @param szRecvData
	 *            data to receive
	 * @param nExpect
	 *            expected bytes to receive
	 * @return bytes received actually.
	 */
	public int recvData(byte[] szRecvData, int nExpect) {
		return mUsbUtil.recvData(szRecvData, nExpect);
	}

	/**
	 * 接受usb连接广播
	 */
	private class UsbReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();

			if (strAction.equals(ACTION_USB_PERMISSION)) {
				// 接受到一个动态广播,操作usb连接
				procActionUsbPermission(intent);
			} else if (strAction.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
				closeUsbSession();
			}
		}

	}

	/**
	 * 设置工作状态改变监听器
	 * @param onUsbStatusChangedListener the mOnUsbStatusChangedListener to set
	 */
	public void setOnUsbStatusChangedListener(OnUsbStatusChangedListener onUsbStatusChangedListener) {
		this.mOnUsbStatusChangedListener = onUsbStatusChangedListener;
	}

	/**
	 * 设置数据接收事件监听器
	 * @param onDataRecvListener the listener to set
	 */
	public void setOnDataRecvListener(OnDataRecvListener onDataRecvListener) {
		mOnDataRecvListener = onDataRecvListener;
	}
}
