/*
 * Base screen for the app's activities: it binds to UsbService, keeps a screen-on wake lock while
 * in front, shows a five-entry popup menu from the settings button, and routes USB status changes
 * and received packets. Its largest job is restoring parameters from the connected unit:
 * onLoadConfirmOk sends a request, each reply (commands 16, 32, 48) is unpacked by ParamCalc into
 * SpCo, SpGeqUser, SpGeqPro, SpTa or ZTuneApp and answered with dealWithSH0100(2), and command 2
 * ends the run. A 5-second timer, restarted on every reply, reports an error if the unit goes
 * quiet. The loading flag held in ZTuneApp gates all reply handling, so it must be set before the
 * first reply arrives. CMParamsInit and TaParamsInit go the other way, building packets from
 * stored values and sending them.
 */
package jp.co.sellevia.ZtuneApp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brilerel.ztune.adapter.PopupMenuAdapter;
import com.brilerel.ztune.bean.GlobalDef;
import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.dialog.RecoverParamsConfirmDialog;
import com.brilerel.ztune.dialog.RecoverParamsErrorDialog;
import com.brilerel.ztune.dialog.WarnDialog;
import com.brilerel.ztune.jni.ParamCalc;
import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.TimerUtil;
import com.brilerel.ztune.usb.accessory.OnUsbStatusChangedListener;
import com.brilerel.ztune.usb.accessory.UsbService;
import com.brilerel.ztune.usb.buffer.OnDataRecvListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.module.Z3EqualizerPro;
import jp.co.sellevia.ZtuneApp.module.Z3HandsFreeMode;
import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;

public class BaseActivity extends Activity implements GlobalDef,
		View.OnClickListener, OnUsbStatusChangedListener, OnDataRecvListener {
	/**
	 * Protected and non-final so subclasses can set their own tag, which every log line and the
	 * onResume/onPause traces use.
	 */
	protected String TAG = "BaseActivity";

	protected ZTuneApp mApp;

	private ImageView mBtnSettings;

	protected UsbService mUsbService;

	protected ParamCalc mParamCalc;

	private PopupMenuAdapter mMenuAdapter;
	protected PopupWindow mPopMenu;
	/**
	 * Read only by procMenuOperation; when false, the settings button neither opens nor closes the
	 * popup.
	 */
	private boolean mIsMenuEnabled = true;

	/**
	 * Start time of the current restore, set only by startRecoverTimer(false) and kept across
	 * resets, so onRecoverDoneCallback logs the whole run's duration.
	 */
	private long mRecoverTime;
	/**
	 * Watchdog for a restore; non-null only while a 5-second timeout is pending.
	 */
	protected Timer mRecoverTimer;

	protected RecoverParamsErrorDialog mRecoverParamsErrorDialog;
	protected RecoverParamsConfirmDialog mRecoverParamsConfirmDialog;
	protected WarnDialog mConnectZ3Dialog;

	private PowerManager.WakeLock mWakelock = null;

	/**
	 * One-shot timer started when the accessory is accessed; if nothing kills it first, it shows
	 * the connect-unit dialog.
	 */
	protected Timer mEnumTimer = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to UsbService.UsbBinder, so this connection only works with that
			// service's binder.
			UsbService usbService = ((UsbService.UsbBinder) service).getService();
			onUsbServiceConnected(usbService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the shared reference in ZTuneApp is cleared; mUsbService in this activity keeps
			// the old object.
			mApp.setUsbService(null);
			LogUtil.v(TAG, "usb service disconnect!");
		}

	};

	/**
	 * Makes this activity the status and data listener and publishes the service in ZTuneApp, so
	 * later screens can pick it up in onResume without binding again.
	 */
	protected void onUsbServiceConnected(UsbService usbService) {
		if (usbService != null) {
			mUsbService = usbService;
			mUsbService.setOnUsbStatusChangedListener(this);
			mUsbService.setOnDataRecvListener(this);

			mApp.setUsbService(usbService);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApp = (ZTuneApp) this.getApplication();

		DialogUtil.init(this);

		// start usb service & bind
		Intent intent = new Intent(BaseActivity.this, UsbService.class);
		// BIND_AUTO_CREATE starts the service if needed; the matching unbindService is in
		// onDestroy, and mUsbService stays null until onServiceConnected runs.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void acquireWakelock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on, and ACQUIRE_CAUSES_WAKEUP turns it on when acquired;
		// it is taken in onResume and released in onPause.
		mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeLock");
		if (mWakelock != null) {
			mWakelock.acquire();
		}
	}

	protected void initViews() {
		this.findViewById(R.id.btn_back).setOnClickListener(this);

		mBtnSettings = (ImageView) findViewById(R.id.btn_settings);
		mBtnSettings.setOnClickListener(this);
	}

	/**
	 * Must run before the menu or any packet code is used, since it creates mPopMenu and
	 * mMenuAdapter. arrMenuFlags needs at least five entries, one per menu row. The menu width is
	 * screen width / 2.5, e.g. 1080 / 2.5 = 432 px. The ParamCalc instance is shared through
	 * ZTuneApp, so every screen uses the same one.
	 */
	protected void initData(int[] arrMenuFlags) {
		initPopMenu((int) (ZTuneApp.getScreenWidth() / 2.5), arrMenuFlags);

		// init & set paramcalc
		mParamCalc = mApp.getParamCalc();
		if (mParamCalc == null) {
			mParamCalc = new ParamCalc();
			mApp.setParamCalc(mParamCalc);
		}
	}

	/**
	 * Row order here sets the positions that procMenuSelected switches on: help 0, speaker setting
	 * 1, EQ 2, hands-free 3, notice 4.
	 */
	private void initPopMenu(int width, int[] arrMenuFlags) {
		List<MenuData> listData = new ArrayList<MenuData>();
		listData.add(new MenuData(this.getString(R.string.label_help),
				arrMenuFlags[0]));
		listData.add(new MenuData(
				this.getString(R.string.label_speaker_setting),
				arrMenuFlags[1]));
		listData.add(new MenuData(this.getString(R.string.label_eq_first_set),
				arrMenuFlags[2]));
		listData.add(new MenuData(
				this.getString(R.string.label_hands_free_mode),
				arrMenuFlags[3]));
		listData.add(new MenuData(this.getString(R.string.label_notice),
				arrMenuFlags[4]));

		mMenuAdapter = new PopupMenuAdapter(this, listData);

		View view = getLayoutInflater().inflate(R.layout.dialog_popup_menu, null);

		LinearLayout layRoot = (LinearLayout) view.findViewById(R.id.lay_root);
		// The popup fills the whole window, so tapping the root layout outside the list closes the
		// menu.
		layRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
			}
		});

		ListView listBusi = (ListView) view.findViewById(R.id.lv_busi);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listBusi.setLayoutParams(params);
		listBusi.setAdapter(mMenuAdapter);
		listBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				procMenuSelected(position);
			}
		});

		mPopMenu = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Focusable so the popup takes key and touch input while shown, including the back key.
		mPopMenu.setFocusable(true);
		mPopMenu.setTouchable(true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0x80000000));
		mPopMenu.setOnDismissListener(null);
	}

	/**
	 * Positions come from the row order in initPopMenu. The hands-free case uses
	 * MENU_POSITION_HANDS_FREE, which selects the hands-free row only if it equals 3.
	 */
	private void procMenuSelected(int position) {
		switch (position) {
		case 0:
			onHelpPressed();
			break;

		case 1:
			onSpeakerSettingPressed();
			break;

		case 2:
			onEqualizerProPressed();
			break;

		case MENU_POSITION_HANDS_FREE:
			onHandsFreeModePressed();
			break;

		case 4:
			onNoticePressed();
			break;
		}
	}

	/**
	 * Hook left empty here: the help row does nothing, and the menu stays open, unless a subclass
	 * overrides it.
	 */
	protected void onHelpPressed() {
	}

	/**
	 * Each navigation handler dismisses the popup before leaving, then finishes this screen so it
	 * is not kept under the next one.
	 */
	protected void onSpeakerSettingPressed() {
		mPopMenu.dismiss();
		mApp.jump(BaseActivity.this, Z3SpeakerSettings.class);

		finish();
	}

	protected void onNoticePressed() {
		mPopMenu.dismiss();
		mApp.jump(BaseActivity.this, ZTuneNotice.class);

		finish();
	}

	protected void onEqualizerProPressed() {
		mPopMenu.dismiss();
		mApp.jump(BaseActivity.this, Z3EqualizerPro.class);

		finish();
	}

	protected void onUsbTestPressed() {
		mPopMenu.dismiss();
	}

	/**
	 * On any unit version other than Z3_FDTD the tap is ignored and the menu stays open.
	 */
	protected void onHandsFreeModePressed() {
		if (mApp.getZ3Ver() == Z3_FDTD) {
			mPopMenu.dismiss();
			mApp.jump(BaseActivity.this, Z3HandsFreeMode.class);

			finish();
		}
	}

	private boolean isMenuEnabled() {
		return mIsMenuEnabled;
	}

	protected void setMenuEnabled(boolean isMenuEnabled) {
		mIsMenuEnabled = isMenuEnabled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			procBack();
			break;

		case R.id.btn_settings:
			procMenuOperation();
			break;
		}
	}

	protected void procBack() {
		finish();
	}

	/**
	 * Toggles the popup under the settings button, but only while the menu is enabled.
	 */
	private void procMenuOperation() {
		if (isMenuEnabled()) {
			if (mPopMenu.isShowing()) {
				mPopMenu.dismiss();
			} else {
				mPopMenu.showAsDropDown(mBtnSettings);
			}
		}
	}

	/**
	 * Gets the service from ZTuneApp rather than from its own binding, because the binding
	 * callback may not have run yet. It re-registers this activity as the listener each time it
	 * comes to the front, then restarts any restore that onPause cut short.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.v(TAG, TAG + ".onResume");

		DialogUtil.init(this);
		acquireWakelock();
		mUsbService = mApp.getUsbService();

		if (mUsbService != null) {
			mUsbService.setOnUsbStatusChangedListener(this);
			mUsbService.setOnDataRecvListener(this);
		}

		checkNeedReload();
	}

	/**
	 * The flag is cleared before the dialog is shown, so the confirm dialog appears once per
	 * request even if this is called again.
	 */
	protected void checkShowRecoverUI() {
		if (mApp.isShowRecoverUI()) {
			mApp.setShowRecoverUI(false);
			showRecoverConfirmDialog();
		}
	}

	/**
	 * Set by onPause when it aborted a restore. The restore restarts only if the USB link is fully
	 * up; otherwise the request is dropped, because the flag is already cleared.
	 */
	private void checkNeedReload() {
		if (mApp.isNeedReload()) {
			mApp.setNeedReload(false);
			if (isUsbConnect()) {
				onLoadConfirmOk();
			}
		}
	}

	/**
	 * When a restore is running, it is aborted: loading is cleared and needReload set so onResume
	 * can restart it, flag 4 is sent to the unit, and the progress dialog and timer are removed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.v(TAG, TAG + ".onPause");
		releaseWakelock();

		if (mApp.isLoading()) {
			mApp.setLoading(false);
			mApp.setNeedReload(true);
			dealWithSH0100(4);
			DialogUtil.detachProgressDialog();
			killRecoverTimer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.v(TAG, TAG + ".onDestroy");

		DialogUtil.removeDialogs(this);
		unbindService(mServiceConnection);
		System.gc();
	}

	private void releaseWakelock() {
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
		}
	}

	/**
	 * The back key goes through procBack, the same path as the on-screen back button, and is
	 * reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			procBack();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	/**
	 * ACCESSED (and SESSION_OPEN, which recurses into it) starts a fresh enumeration timeout.
	 * REQUEST_PERMISSION, SOFT_CONNECT and PULLED_OUT kill it, so the connect dialog appears only
	 * if none of these follows within ENUM_USB_ACCESSORY_TIMEOUT.
	 */
	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		if (nUsbStatus == USB_STATE_ACCESSED) {
			TimerUtil.killTimer(mEnumTimer);

			mEnumTimer = TimerUtil.startTimer(new TimerTask() {
				@Override
				public void run() {
					// The timer task runs on the timer's thread, so showing the dialog is posted
					// to the UI thread.
					BaseActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mConnectZ3Dialog = DialogUtil
									.showConnectZ3UnitDialog(
											R.string.error_usb_connection_no_ok,
											null);
						}
					});
				}
			}, ENUM_USB_ACCESSORY_TIMEOUT);

		} else if (nUsbStatus == USB_STATE_REQUEST_PERMISSION) {
			TimerUtil.killTimer(mEnumTimer);
		} else if (nUsbStatus == USB_STATE_SESSION_OPEN) {
			onUsbStatusChanged(USB_STATE_ACCESSED);
		} else if (nUsbStatus == USB_STATE_SOFT_CONNECT) {
			LogUtil.v(TAG, "msg: USB_STATE_SOFT_CONNECT");
			TimerUtil.killTimer(mEnumTimer);

			// This screen finishes and leaves a flag in ZTuneApp; a screen that later calls
			// checkShowRecoverUI shows the restore prompt.
			mApp.setShowRecoverUI(true);
			finish();
		} else if (nUsbStatus == USB_STATE_PULLED_OUT) {
			TimerUtil.killTimer(mEnumTimer);

			mApp.setZ3Ver(Z3_FDTD);
		} else if (nUsbStatus == USB_STATE_SOFT_DISCONNECT) {
			// On soft disconnect any send waiting on the semaphore is released, and the error path
			// runs. That path dismisses the confirm dialog if no restore is running, or shows the
			// restore error if one is.
			mApp.setSaveExit(true);
			mApp.releaseSemSend();
			showRecoverErrorDialog();

		}
	}

	/**
	 * For each custom memory with a pending flag, handleDisableSaveParams copies the Local values
	 * over the plain ones. For GEQ Pro channels 0..7 with the flag set, only the frequencies are
	 * copied from Local to plain, and the flag is left as it is.
	 */
	protected void recoverAllParams() {
		// CO
		for (int i = 0; i <= MAX_CUSTOM_MEMORY_IDX; i++) {
			if (isNeedSaveParams(i)) {
				handleDisableSaveParams(i);
			}
		}

		// GEQ Pro
		for (int i = 0; i <= 7; i++) {
			if (SpGeqPro.isNeedSaveGeqProParams(this, i)) {
				float[] arrGeqFreqs = SpGeqPro.getGeqProFreqsLocal(this, i,
						MAX_LINE_COUNT);
				SpGeqPro.setGeqProFreqs(this, i, MAX_LINE_COUNT, arrGeqFreqs);
			}
		}
	}

	/**
	 * True if any CO flag for channels 0..3, the TA flag at index 0, or a GEQ user flag equal to 2
	 * for channels 0..7 is set for this memory. Later groups are skipped once one flag is found.
	 */
	protected boolean isNeedSaveParams(int nMemIdx) {
		boolean bResult = false;

		for (int i = 0; i < 4; i++) {
			if (SpCo.isNeedSaveCoParams(this, nMemIdx, i)) {
				bResult = true;
				break;
			}
		}

		if (!bResult) {
			for (int i = 0; i < 1; i++) {
				if (SpTa.isNeedSaveTaParams(this, nMemIdx, i)) {
					bResult = true;
					break;
				}
			}
		}

		if (!bResult) {
			for (int i = 0; i < 8; i++) {
				if (SpGeqUser.isNeedSaveGeqUserParams(this, nMemIdx, i) == 2) {
					bResult = true;
					break;
				}
			}
		}

		return bResult;
	}

	/**
	 * Posted to the UI thread so it can be called from USB callbacks. Any error, connect or
	 * earlier confirm dialog is closed first, so only one dialog is on screen.
	 */
	protected void showRecoverConfirmDialog() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissRecoverErrorParamsDialog();
				dismissConnectZ3Dialog();
				dismissRecoverParamsConfirmDialog();

				DialogUtil.init(BaseActivity.this);
				mRecoverParamsConfirmDialog = DialogUtil
						.showRecoverParamsConfirmDialog(
								R.string.tip_recover_custom_memory_params,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										LogUtil.v(TAG, "user pressed yes!");
										onLoadConfirmOk();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										LogUtil.v(TAG, "user pressed no!");
										onLoadConfirmCancel();
									}
								});
			}
		});
	}

	protected void dismissRecoverErrorParamsDialog() {
		if (mRecoverParamsErrorDialog != null) {
			if (mRecoverParamsErrorDialog.isShowing()) {
				mRecoverParamsErrorDialog.dismiss();
			}
			mRecoverParamsErrorDialog = null;
		}
	}

	protected void dismissConnectZ3Dialog() {
		if (mConnectZ3Dialog != null) {
			if (mConnectZ3Dialog.isShowing()) {
				mConnectZ3Dialog.dismiss();
			}
			mConnectZ3Dialog = null;
		}
	}

	/**
	 * Starts a restore: the progress shows 00/58, flag 3 is sent, loading is set so onDataRecv
	 * accepts replies, and the 5-second watchdog starts with the start time recorded.
	 */
	protected void onLoadConfirmOk() {
		DialogUtil.attachProgressDialog(getProgressStr(0));
		dealWithSH0100(3);

		mApp.setLoading(true);
		startRecoverTimer(false);
	}

	/**
	 * On decline, flag 4 is sent, and the stored TA values and the current memory selection are
	 * re-sent for the current memory.
	 */
	protected void onLoadConfirmCancel() {
		dealWithSH0100(4);
		TaParamsInit(mApp.getCurMemoryIndex());
		dealWithSH6000_SetCustomMemorySel(mApp.getCurMemoryIndex());
	}

	/**
	 * Formats the step as two digits over a fixed total of 58, e.g. 7 gives "07/58".
	 */
	protected String getProgressStr(int nCur) {
		return getString(R.string.tip_loading, String.format("%02d/%02d", nCur,
				58));
	}

	/**
	 * With isReset true, a pending timer is cancelled and a new one scheduled, keeping
	 * mRecoverTime. With false, the start time is reset, but a timer that is already pending is
	 * kept rather than rescheduled.
	 */
	protected void startRecoverTimer(boolean isReset) {
		if (isReset) {
			killRecoverTimer();
		} else {
			mRecoverTime = System.currentTimeMillis();
		}
		if (mRecoverTimer == null) {
			mRecoverTimer = new Timer();
			mRecoverTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					LogUtil.v(TAG, "recover timer timeout!");
					showRecoverErrorDialog();
				}
			}, 5000L); // 5s
		}
	}

	protected void killRecoverTimer() {
		if (mRecoverTimer != null) {
			mRecoverTimer.cancel();
			mRecoverTimer = null;
		}
	}

	/**
	 * Called from the timer thread and USB callbacks, so the work is posted to the UI thread.
	 */
	protected void showRecoverErrorDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onLoadError();
			}
		});
	}

	/**
	 * If no restore is running, only the confirm dialog is closed. During a restore, loading is
	 * cleared first, so replies that arrive later are ignored by onDataRecv.
	 */
	protected void onLoadError() {
		if (!mApp.isLoading()) {
			dismissRecoverParamsConfirmDialog();
		} else {
			mApp.setLoading(false);
			DialogUtil.detachProgressDialog();

			mRecoverParamsErrorDialog = DialogUtil
					.showRecoverParamsErrorDialog(R.string.error_recover_custom_memory_params);

			killRecoverTimer();
		}
	}

	protected void dismissRecoverParamsConfirmDialog() {
		if (mRecoverParamsConfirmDialog != null) {
			if (mRecoverParamsConfirmDialog.isShowing()) {
				mRecoverParamsConfirmDialog.dismiss();
			}
			mRecoverParamsConfirmDialog = null;
		}
	}

	/**
	 * The packet is built by ParamCalc into a 256-byte buffer and sent with no connection check,
	 * unlike dealWithSH6000_SetCustomMemorySel. The return value is always true.
	 */
	protected boolean dealWithSH0100(int nFlag) {
		byte[] szPacket = new byte[256];

		checkParamCalc();

		int nPacketLen = mParamCalc.RecoverCMParamsPack(nFlag, szPacket);
		mUsbService.sendData(szPacket, 0, nPacketLen, false);

		return true;
	}

	/**
	 * Sends the memory selection only when the link is fully up or debug mode is on.
	 */
	protected void dealWithSH6000_SetCustomMemorySel(int position) {
		byte[] szPacket = new byte[256];

		LogUtil.v(TAG, "CM Sel.");

		checkParamCalc();

		if (isUsbConnect() || mApp.isDebug()) {
			int nPacketLen = mParamCalc.SetCustomMemorySelPack(position,
					szPacket);
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}

	/**
	 * Command 1 releases the send semaphore whatever the state. Commands 16, 32 and 48 restart the
	 * watchdog and store one block each. Command 2 stops the timer, stores the TA block and ends
	 * the restore. All but command 1 are ignored unless a restore is running.
	 */
	@Override
	public void onDataRecv(int nCmd, byte[] szRecvData, int nRecvLen) {
		switch (nCmd) {
		case 1:
			procAckArrive();
			break;

		case 2:// 完成读取
			if (mApp.isLoading()) {
				killRecoverTimer();
				proc0002(szRecvData, nRecvLen);
				mApp.releaseSemSend();
				onRecoverDoneCallback();
			}
			break;

		case 16:// 1.读取最新参数数据流程
			if (mApp.isLoading()) {
				startRecoverTimer(true);
				proc0010(szRecvData, nRecvLen);
			}
			break;

		case 32:// 3.读取co最新参数数据流程
			if (mApp.isLoading()) {
				startRecoverTimer(true);
				proc0020(szRecvData, nRecvLen);
			}
			break;

		case 48:// 4.读取其他最新参数数据流程
			if (mApp.isLoading()) {
				startRecoverTimer(true);
				proc0030(szRecvData, nRecvLen);
			}
			break;
		}
	}

	protected void procAckArrive() {
		LogUtil.v(TAG, "ack arrive");
		mApp.releaseSemSend();
	}

	/**
	 * The TA block is unpacked into 160-entry arrays, but only entries 0..31 are read, at 32*k +
	 * 8*j + i with k only 0. For example, j = 2 and i = 5 gives index 21. j fills the first SpTa
	 * index, k the second and i the third. Delay values go back through ZTuneTACalcRev into
	 * distances, and both the plain and Local copies are written so they agree.
	 */
	private void proc0002(byte[] szPdu, int nPduLen) {
		int[] arrDlyParams = new int[160];
		int[] arrMuteParams = new int[160];

		int nRet = mParamCalc.RecoverTAParamsUnpack(szPdu, nPduLen,
				arrDlyParams, arrMuteParams);
		if (nRet != -1) {
			for (int k = 0; k < 1; k++) {
				for (int j = 0; j < 4; j++) {
					for (int i = 0; i < 8; i++) {
						float[] fDistOut = new float[1];
						mParamCalc.ZTuneTACalcRev(1,
								arrDlyParams[32 * k + 8 * j + i], MIN_DELAY_CM,
								MAX_DELAY_CM, DELAY_STEP, fDistOut);
						SpTa.setTaDelayParams(this, j, k, i, fDistOut[0]);
						SpTa.setTaMuteParams(this, j, k, i,
								arrMuteParams[32 * k + 8 * j + i]);

						SpTa.setTaDelayParamsLocal(this, j, k, i, fDistOut[0]);
						SpTa.setTaMuteParamsLocal(this, j, k, i,
								arrMuteParams[32 * k + 8 * j + i]);
					}
				}
			}

			// Step 57 of 58, then flag 2 answers the unit as every stored block does.
			DialogUtil.setProgressDialog(getProgressStr(57));
			dealWithSH0100(2);
		}
	}

	/**
	 * nTempIdx is the same array as nChannelIdx, so the progress uses the channel index as
	 * received. Only the actual index used for storage is one lower.
	 */
	private void proc0010(byte[] szPdu, int nPduLen) {
		int[] nGeqFlag = new int[1];
		int[] nMemIdx = new int[1];
		int[] nChannelIdx = new int[1];
		float[] arrGeqParams = new float[MAX_PARAM_COUNT];
		float[] arrGeqFreqs = new float[MAX_LINE_COUNT];

		int[] nTempIdx;
		int i = 0;

		int nRet = mParamCalc.RecoverGeqParamsUnpack(szPdu, nPduLen, nGeqFlag,
				nMemIdx, nChannelIdx, arrGeqParams, arrGeqFreqs);
		if (nRet != -1) {
			nTempIdx = nChannelIdx;
			// check if is geq pro
			int nActChlIdx = getActualChannelIdx(nChannelIdx[0]);
			// A GEQ user block is stored as the difference from the stored GEQ Pro curve for that
			// channel, and its memory index is made zero-based. With memory 2 and channel 3
			// received, progress is 1*8 + 8 + 3 = 19.
			if (nGeqFlag[0] != 1) { // GEQ User
				// save local
				float[] arrGeqPreqsPro = SpGeqPro.getGeqProFreqsLocal(this,
						nActChlIdx, MAX_LINE_COUNT);
				for (i = 0; i < MAX_LINE_COUNT; i++) {
					arrGeqFreqs[i] -= arrGeqPreqsPro[i];
				}

				nMemIdx[0] -= 1;
				SpGeqUser.setGeqUserFreqs(this, nMemIdx[0], nActChlIdx,
						MAX_LINE_COUNT, arrGeqFreqs);
				SpGeqUser.setGeqUserFreqsLocal(this, nMemIdx[0], nActChlIdx,
						MAX_LINE_COUNT, arrGeqFreqs);

				DialogUtil.setProgressDialog(getProgressStr(nMemIdx[0] * 8 + 8
						+ nTempIdx[0]));

			} else {
				// A GEQ Pro block is stored as received, and progress uses the raw channel index.
				SpGeqPro.setGeqProFreqs(this, nActChlIdx, MAX_LINE_COUNT,
						arrGeqFreqs);
				SpGeqPro.setGeqProFreqsLocal(this, nActChlIdx,
						MAX_LINE_COUNT, arrGeqFreqs);

				DialogUtil.setProgressDialog(getProgressStr(nTempIdx[0]));
			}

			dealWithSH0100(2);
		}

	}

	/**
	 * Both indices arrive one-based and are made zero-based first. The time-domain slopes are then
	 * corrected, per-channel cutoffs are reset when the HPF cutoff is above the LPF cutoff, and
	 * the gains go back through ZTuneCOGainCalcRev over 0.0..1.0 before being stored.
	 */
	private void proc0020(byte[] szPdu, int nPduLen) {
		int[] nMemIdx = new int[1];
		int[] nChannelIdx = new int[1];
		float[] arrCoParams = new float[MAX_PARAM_COUNT];
		float[] pPhaseL = new float[1];
		float[] pPhaseR = new float[1];
		float[] pGainL = new float[1];
		float[] pGainR = new float[1];
		float[] pCutOffH = new float[1];
		float[] pSlopeH = new float[1];
		float[] pCutOffL = new float[1];
		float[] pSlopeL = new float[1];
		float[] pSlopeHTD = new float[1];
		float[] pSlopeLTD = new float[1];

		int nResult = mParamCalc.RecoverCoParamsUnpack(szPdu, nPduLen,
				nMemIdx, nChannelIdx, arrCoParams, pPhaseL, pPhaseR, pGainL,
				pGainR, pCutOffH, pSlopeH, pCutOffL, pSlopeL, pSlopeHTD,
				pSlopeLTD);

		if (nResult != -1) {
			nMemIdx[0] -= 1;
			nChannelIdx[0] -= 1;
			// if time domain params is nan or >0,save frequency domain params
			if (new Float(pSlopeHTD[0]).isNaN() || pSlopeHTD[0] > 0) {
				pSlopeHTD[0] = pSlopeH[0];
			}
			if (new Float(pSlopeLTD[0]).isNaN() || pSlopeLTD[0] > 0) {
				pSlopeLTD[0] = pSlopeL[0];
			}
			// time domain params sometimes is least than -48db,reset -48db to
			// avoid errors
			if (pSlopeLTD[0] < MIN_CO_SLOPE_TD) {
				pSlopeLTD[0] = MIN_CO_SLOPE_TD;
			}
			if (pSlopeHTD[0] < MIN_CO_SLOPE_TD) {
				pSlopeHTD[0] = MIN_CO_SLOPE_TD;
			}
			// channel 0: lpf slope time domain params reset 0; other channels:
			// reset cut off values when hpf is above lpf
			if (nChannelIdx[0] == 0) {
				pSlopeLTD[0] = 0;
			} else if (nChannelIdx[0] == 1) {
				if (pCutOffH[0] > pCutOffL[0]) {
					pCutOffH[0] = 125;
					pCutOffL[0] = 5000;
				}
			} else if (nChannelIdx[0] == 2) {
				if (pCutOffH[0] > pCutOffL[0]) {
					pCutOffH[0] = 125;
					pCutOffL[0] = 6300;
				}
			} else if (nChannelIdx[0] == 3) {
				if (pCutOffH[0] > pCutOffL[0]) {
					pCutOffH[0] = 20;
					pCutOffL[0] = 125;
				}
			}
			// subgain
			mParamCalc.ZTuneCOGainCalcRev(pGainL[0], (float) 0.0,
					(float) 1.0, pGainL);
			mParamCalc.ZTuneCOGainCalcRev(pGainR[0], (float) 0.0,
					(float) 1.0, pGainR);

			SpCo.setCoPhaseL(this, nMemIdx[0], nChannelIdx[0], pPhaseL[0]);
			SpCo.setCoPhaseR(this, nMemIdx[0], nChannelIdx[0], pPhaseR[0]);
			SpCo.setCoGainL(this, nMemIdx[0], nChannelIdx[0], pGainL[0]);
			SpCo.setCoGainR(this, nMemIdx[0], nChannelIdx[0], pGainR[0]);
			SpCo.setCoHpfCutOff(this, nMemIdx[0], nChannelIdx[0], pCutOffH[0]);
			SpCo.setCoHpfSlopeFD(this, nMemIdx[0], nChannelIdx[0], pSlopeH[0]);
			SpCo.setCoLpfCutOff(this, nMemIdx[0], nChannelIdx[0], pCutOffL[0]);
			SpCo.setCoLpfSlopeFD(this, nMemIdx[0], nChannelIdx[0], pSlopeL[0]);

			SpCo.setCoPhaseLLocal(this, nMemIdx[0], nChannelIdx[0], pPhaseL[0]);
			SpCo.setCoPhaseRLocal(this, nMemIdx[0], nChannelIdx[0], pPhaseR[0]);
			SpCo.setCoGainLLocal(this, nMemIdx[0], nChannelIdx[0], pGainL[0]);
			SpCo.setCoGainRLocal(this, nMemIdx[0], nChannelIdx[0], pGainR[0]);
			SpCo.setCoHpfCutOffLocal(this, nMemIdx[0], nChannelIdx[0],
					pCutOffH[0]);
			SpCo.setCoHpfSlopeFDLocal(this, nMemIdx[0], nChannelIdx[0],
					pSlopeH[0]);
			SpCo.setCoLpfCutOffLocal(this, nMemIdx[0], nChannelIdx[0],
					pCutOffL[0]);
			SpCo.setCoLpfSlopeFDLocal(this, nMemIdx[0], nChannelIdx[0],
					pSlopeL[0]);

			// The time-domain slopes are stored only for a Z3_FDTD unit; on other versions they
			// are corrected but dropped.
			if (mApp.getZ3Ver() == Z3_FDTD) {
				SpCo.setCoHpfSlopeTD(this, nMemIdx[0], nChannelIdx[0],
						pSlopeHTD[0]);
				SpCo.setCoLpfSlopeTD(this, nMemIdx[0], nChannelIdx[0],
						pSlopeLTD[0]);
				SpCo.setCoHpfSlopeTDLocal(this, nMemIdx[0], nChannelIdx[0],
						pSlopeHTD[0]);
				SpCo.setCoLpfSlopeTDLocal(this, nMemIdx[0], nChannelIdx[0],
						pSlopeLTD[0]);

			}
			// Progress is memory*4 + 40 + channel with zero-based indices, e.g. memory 0 and
			// channel 1 give 41.
			DialogUtil.setProgressDialog(getProgressStr(nMemIdx[0]
					* 4 + 5 * 8 + nChannelIdx[0]));
			dealWithSH0100(2);
		}
	}

	/**
	 * Writes the intelligent settings, speaker layout, lock status, vehicle type and TD switch.
	 * Before the received memory selection replaces the current one, pending edits of the old
	 * memory are settled.
	 */
	private void proc0030(byte[] szPdu, int nPduLen) {
		int[] nItOnOff = new int[1];
		int[] nItSR = new int[1];
		int[] nItVB = new int[1];
		int[] nItRC = new int[1];
		int[] nItTF = new int[1];
		int[] nSpSet = new int[1];
		int[] nCmSel = new int[1];
		int[] nLockSts = new int[1];
		int[] nVehicleType = new int[1];
		int[] nTDOnOff = new int[1];

		int nRet = mParamCalc.RecoverOtherParamsUnpack(szPdu, nPduLen,
				nItOnOff, nItSR, nItVB, nItRC, nItTF, nSpSet, nCmSel,
				nLockSts, nVehicleType, nTDOnOff);
		if (nRet != -1) {
			mApp.setIntelligentOnOff(this, nItOnOff[0] == 1);
			mApp.setIntelligentParams(this, 0, nItSR[0]);
			mApp.setIntelligentParams(this, 1, nItVB[0]);
			mApp.setIntelligentParams(this, 2, nItRC[0]);
			mApp.setIntelligentParams(this, 3, nItTF[0]);

			// The received code is mapped to two indices; unknown codes give {0, 0}.
			int[] nParam = getSpeakerSettingIdx(nSpSet[0]);
			mApp.setSpeakerSettingsIdx(this, nParam[0], nParam[1]);
			handleDisableSaveParams(mApp.getCurMemoryIndex());
			mApp.setCurMemoryIndex(nCmSel[0]);
			mApp.setLockStatus(this, nLockSts[0]);
			SpTa.setVehicleType(this, nVehicleType[0]);
			mApp.setTDEnable(nTDOnOff[0] == 1);

			DialogUtil.setProgressDialog(getProgressStr(56));
			dealWithSH0100(2);
		}
	}

	/**
	 * For one memory, the Local values of every flagged CO, TA and GEQ user entry are copied over
	 * the plain ones, and those flags are cleared.
	 */
	protected void handleDisableSaveParams(int nMemIdx) {
		handleDisableSaveCOParams(nMemIdx);
		handleDisableSaveTAParams(nMemIdx);
		handleDisableSaveGeqParams(nMemIdx);
	}

	/**
	 * Covers CO channels 0..7; each flagged channel copies all ten values from Local to plain,
	 * then clears its flag.
	 */
	private void handleDisableSaveCOParams(int nMemIdx) {
		for (int i = 0; i < 8; i++) {
			if (SpCo.isNeedSaveCoParams(this, nMemIdx, i)) {
				float fPhaseL = SpCo.getCoPhaseLLocal(this, nMemIdx, i);
				SpCo.setCoPhaseL(this, nMemIdx, i, fPhaseL);

				float fPhaseR = SpCo.getCoPhaseRLocal(this, nMemIdx, i);
				SpCo.setCoPhaseR(this, nMemIdx, i, fPhaseR);

				float fGainL = SpCo.getCoGainLLocal(this, nMemIdx, i);
				SpCo.setCoGainL(this, nMemIdx, i, fGainL);

				float fGainR = SpCo.getCoGainRLocal(this, nMemIdx, i);
				SpCo.setCoGainR(this, nMemIdx, i, fGainR);

				float fCutOffH = SpCo.getCoHpfCutOffLocal(this, nMemIdx, i);
				SpCo.setCoHpfCutOff(this, nMemIdx, i, fCutOffH);

				float fSlopeH = SpCo.getCoHpfSlopeFDLocal(this, nMemIdx, i);
				SpCo.setCoHpfSlopeFD(this, nMemIdx, i, fSlopeH);

				float fCutOffL = SpCo.getCoLpfCutOffLocal(this, nMemIdx, i);
				SpCo.setCoLpfCutOff(this, nMemIdx, i, fCutOffL);

				float fSlopeL = SpCo.getCoLpfSlopeFDLocal(this, nMemIdx, i);
				SpCo.setCoLpfSlopeFD(this, nMemIdx, i, fSlopeL);

				float fSlopeHTD = SpCo.getCoHpfSlopeTDLocal(this, nMemIdx, i);
				SpCo.setCoHpfSlopeTD(this, nMemIdx, i, fSlopeHTD);

				float fSlopeLTD = SpCo.getCoLpfSlopeTDLocal(this, nMemIdx, i);
				SpCo.setCoLpfSlopeTD(this, nMemIdx, i, fSlopeLTD);

				SpCo.setNeedSaveCoParams(this, nMemIdx, i, false);
			}
		}
	}

	/**
	 * Covers TA indices 0..4 in the second position, copying delay and mute for all eight entries
	 * of each flagged index.
	 */
	private void handleDisableSaveTAParams(int nMemIdx) {
		for (int i = 0; i < 5; i++) {
			if (SpTa.isNeedSaveTaParams(this, nMemIdx, i)) {
				for (int j = 0; j < 8; j++) {
					float fDlyParam = SpTa.getTaDelayParamsLocal(this, nMemIdx,
							i, j);
					SpTa.setTaDelayParams(this, nMemIdx, i, j, fDlyParam);

					int nMuteParam = SpTa.getTaMuteParamsLocal(this, nMemIdx, i,
							j);
					SpTa.setTaMuteParams(this, nMemIdx, i, j, nMuteParam);
				}

				SpTa.setNeedSaveTaParams(this, nMemIdx, i, false);
			}
		}
	}

	/**
	 * The GEQ user flag is an int. Only value 2 triggers the copy, and it is reset to 0
	 * afterwards.
	 */
	private void handleDisableSaveGeqParams(int nMemIdx) {
		for (int i = 0; i < 8; i++) {
			if (SpGeqUser.isNeedSaveGeqUserParams(this, nMemIdx, i) == 2) {
				float[] arrGeqFreqs = SpGeqUser.getGeqUserFreqsLocal(this,
						nMemIdx, i, MAX_LINE_COUNT);
				SpGeqUser.setGeqUserFreqs(this, nMemIdx, i, MAX_LINE_COUNT,
						arrGeqFreqs);
				SpGeqUser.setNeedSaveGeqUserParams(this, nMemIdx, i, 0);
			}
		}
	}

	/**
	 * Ends a restore: loading and all save flags are cleared, and the duration since mRecoverTime
	 * is logged. The recoverParams hook is posted to the UI thread so overrides can update views.
	 */
	protected void onRecoverDoneCallback() {
		mApp.setLoading(false);
		disableSaveFlags();
		DialogUtil.detachProgressDialog();

		LogUtil.v(TAG,
				"recover params in "
						+ (System.currentTimeMillis() - mRecoverTime) + " ms");

		BaseActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recoverParams();
			}
		});
	}

	/**
	 * Clears flags for memories 0..3: CO channels 0..7, TA indices 0..4 and GEQ user channels
	 * 0..7, then the eight GEQ Pro channels.
	 */
	protected void disableSaveFlags() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				SpCo.setNeedSaveCoParams(this, i, j, false);
			}
			for (int j = 0; j < 5; j++) {
				SpTa.setNeedSaveTaParams(this, i, j, false);
			}
			for (int j = 0; j < 8; j++) {
				SpGeqUser.setNeedSaveGeqUserParams(this, i, j, 0);
			}
		}

		disableSaveGeqProFlags();
	}

	protected void disableSaveGeqProFlags() {
		for (int j = 0; j < 8; j++) {
			SpGeqPro.setNeedSaveGeqProParams(this, j, false);
		}
	}

	/**
	 * Hook called on the UI thread after a restore; empty here.
	 */
	protected void recoverParams() {
	}

	/**
	 * Example: code 7 gives {3, 5} and code 18 gives {1, 2}; the result is passed to
	 * setSpeakerSettingsIdx.
	 */
	private int[] getSpeakerSettingIdx(int nSpSet) {
		int[] nParam = new int[2];
		switch (nSpSet) {
		case 1:
			nParam[0] = 1;
			nParam[1] = 5;
			break;
		case 3:
			nParam[0] = 2;
			nParam[1] = 5;
			break;
		case 2:
			nParam[0] = 1;
			nParam[1] = 1;
			break;
		case 4:
			nParam[0] = 2;
			nParam[1] = 1;
			break;
		case 7:
			nParam[0] = 3;
			nParam[1] = 5;
			break;
		case 8:
			nParam[0] = 3;
			nParam[1] = 1;
			break;
		case 5:
			nParam[0] = 1;
			nParam[1] = 3;
			break;
		case 6:
			nParam[0] = 2;
			nParam[1] = 3;
			break;
		case 21:
			nParam[0] = 1;
			nParam[1] = 4;
			break;
		case 24:
			nParam[0] = 3;
			nParam[1] = 2;
			break;
		case 22:
			nParam[0] = 2;
			nParam[1] = 4;
			break;
		case 20:
			nParam[0] = 2;
			nParam[1] = 2;
			break;
		case 18:
			nParam[0] = 1;
			nParam[1] = 2;
			break;

		default:
			break;
		}

		return nParam;
	}

	/**
	 * Lazily creates the shared ParamCalc and stores it in ZTuneApp, for packet code that can run
	 * before initData.
	 */
	protected void checkParamCalc() {
		if (mParamCalc == null) {
			mParamCalc = new ParamCalc();
			mApp.setParamCalc(mParamCalc);
		}
	}

	/**
	 * Needs all three: a service, its connection reported up, and the soft-connect flag in
	 * ZTuneApp. The first failing check is logged.
	 */
	protected boolean isUsbConnect() {
		boolean bConnected = false;

		if (mUsbService == null) {
			LogUtil.e(TAG, "usb service null!");
		} else if (!mUsbService.isConnected()) {
			LogUtil.e(TAG, "usb no connect!");
		} else if (!mApp.isUsbSoftConnect()) {
			LogUtil.e(TAG, "usb soft no connect!");
		} else {
			bConnected = true;
		}

		return bConnected;
	}

	/**
	 * Inverse pair: a list position p becomes channel p + 1, and getActualChannelIdx turns channel
	 * 1 back into 0.
	 */
	protected int getProChannelIdx(int nSelPos) {
		return nSelPos + 1;
	}

	protected int getActualChannelIdx(int nProChannelIdx) {
		return nProChannelIdx - 1;
	}

	/*************************************************
	 * 功能描述：CM参数初始化
	 *************************************************/
	protected void CMParamsInit() {
		// Creates ParamCalc first because CoParamsInit uses mParamCalc without checking it.
		// Nothing is sent unless the link is up or debug mode is on.
		checkParamCalc();

		if (isUsbConnect() || mApp.isDebug()) {
			int nMemIdx = mApp.getCurMemoryIndex();
			CoParamsInit(nMemIdx);
			TaParamsInit(nMemIdx);
		}
	}

	/*************************************************
	 * 函 数 名：CoParamsInit
	 * 功能描述：CO各参数计算并打包发送
	 *************************************************/
	private void CoParamsInit(int nMemIdx) {
		byte[] szPacket = new byte[17408];
		int nPacketLen = 0;
		float[] arrGainL = null;
		float[] arrGainR = null;
		float[] arrCoFDParams = null;
		float[] arrCoTDParams = null;
		int[] arrTDParamsLen = null;

		// The coefficient work for channels 0..3 runs between ZTuneCOCalcInit and
		// ZTuneCOCalcDeinit. A nonzero result from either coefficient call returns at once, so
		// that channel and any later ones are not sent.
		mParamCalc.ZTuneCOCalcInit();

		for (int nChannelIdx = 0; nChannelIdx < 4; nChannelIdx++) {
			LogUtil.v(TAG, "CoParamsInit, nChannelIdx=" + nChannelIdx);

			float fPhaseL = SpCo.getCoPhaseL(this, nMemIdx, nChannelIdx);
			float fPhaseR = SpCo.getCoPhaseR(this, nMemIdx, nChannelIdx);
			float fGainL = SpCo.getCoGainL(this, nMemIdx, nChannelIdx);
			float fGainR = SpCo.getCoGainR(this, nMemIdx, nChannelIdx);
			float fCutOffHPF = SpCo.getCoHpfCutOff(this, nMemIdx, nChannelIdx);
			float fSlopeHPF = SpCo.getCoHpfSlopeFD(this, nMemIdx, nChannelIdx);
			float fCutOffLPF = SpCo.getCoLpfCutOff(this, nMemIdx, nChannelIdx);
			float fSlopeLPF = SpCo.getCoLpfSlopeFD(this, nMemIdx, nChannelIdx);

			// Channel 0 always gets an LPF cutoff of 20000 and slope 0, whatever is stored.
			if (nChannelIdx == 0) {
				fCutOffLPF = 20000.0f;
				fSlopeLPF = 0.0f;
			}

			arrCoFDParams = new float[MAX_CO_FD_PARAMS_COUNT];
			int nResult = mParamCalc.ZTuneCOCoefCalc(fCutOffHPF, fSlopeHPF,
					fCutOffLPF, fSlopeLPF, arrCoFDParams);
			if (nResult != 0) {
				return;
			}

			arrGainL = new float[1];
			arrGainR = new float[1];

			mParamCalc.ZTuneCOGainCalc(fGainL, MIN_CO_GAIN, MAX_CO_GAIN,
					arrGainL);
			mParamCalc.ZTuneCOGainCalc(fGainR, MIN_CO_GAIN, MAX_CO_GAIN,
					arrGainR);

			if (mApp.getZ3Ver() == Z3_FDTD) {
				float fSlopeHPFTD = SpCo.getCoHpfSlopeTD(this, nMemIdx,
						nChannelIdx);
				float fSlopeLPFTD = SpCo.getCoLpfSlopeTD(this, nMemIdx,
						nChannelIdx);

				if (nChannelIdx == 0) {
					fSlopeLPFTD = 0.0f;
				}

				arrCoTDParams = new float[MAX_CO_TD_PARAMS_COUNT];
				arrTDParamsLen = new int[1];

				nResult = mParamCalc.ZTuneCOTDCoefCalc(fCutOffHPF, fSlopeHPFTD,
						fCutOffLPF, fSlopeLPFTD, arrCoTDParams, arrTDParamsLen);
				if (nResult != 0) {
					return;
				}

				// Channels are sent one-based, and phases are cast to int, dropping any fraction.
				// FDTD units get both the FD and TD coefficients; FD units get FD only.
				nPacketLen = mParamCalc.CoefInitPackFDTD(nChannelIdx + 1,
						(int) fPhaseL, (int) fPhaseR, arrGainL[0], arrGainR[0],
						arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, arrCoTDParams,
						MAX_CO_TD_PARAMS_COUNT, szPacket);
			} else if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.CoefInitPack(nChannelIdx + 1,
						(int) fPhaseL, (int) fPhaseR, arrGainL[0], arrGainR[0],
						arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, szPacket);
			}

			LogUtil.v(TAG, "CoefInitPack, nPacketLen=" + nPacketLen);
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}

		mParamCalc.ZTuneCOCalcDeinit();
	}

	/*************************************************
	 * 函 数 名：TaParamsInit 功能描述：TA参数计算并打包
	 *************************************************/
	protected void TaParamsInit(int nMemIdx) {
		byte[] szPacket = new byte[256];
		int nPacketLen = 0;

		LogUtil.v(TAG, "TA params init.");

		checkParamCalc();

		// Each of the eight delay distances is converted in mode 1 over MIN_DELAY_CM..MAX_DELAY_CM
		// for the FD packet, using the stored vehicle type as the second index.
		if (isUsbConnect() || mApp.isDebug()) {
			int nVehicleType = SpTa.getVehicleType(this);
			int[] arrMuteParmas = new int[8];
			float[] arrDistances = new float[8];
			int[] arrFDDlyParams = new int[8];

			for (int i = 0; i < 8; i++) {
				arrMuteParmas[i] = SpTa.getTaMuteParams(this, nMemIdx,
						nVehicleType, i);

				arrDistances[i] = SpTa.getTaDelayParams(this, nMemIdx,
						nVehicleType, i);

				int[] nDlyParam = new int[1];
				mParamCalc.ZTuneTACalc(1, arrDistances[i], MIN_DELAY_CM, MAX_DELAY_CM,
						DELAY_STEP, nDlyParam);
				arrFDDlyParams[i] = nDlyParam[0];
			}

			// For FDTD the mode-2 range ends at the largest stored distance, e.g. distances 10, 30
			// and 20 give 30 as the upper bound for all eight.
			if (mApp.getZ3Ver() == Z3_FDTD) {
				float fMaxDist = -1f;
				for (int i = 0; i < 8; i++) {
					float fTaDelay = SpTa.getTaDelayParams(this, nMemIdx,
							nVehicleType, i);
					if (fTaDelay > fMaxDist) {
						fMaxDist = fTaDelay;
					}
				}

				int[] arrTDDlyParams = new int[8];
				for (int i = 0; i < 8; i++) {

					int[] nDlyParam = new int[1];
					mParamCalc.ZTuneTACalc(2, arrDistances[i], MIN_DELAY_CM, fMaxDist,
							DELAY_STEP, nDlyParam);
					arrTDDlyParams[i] = nDlyParam[0];
				}

				nPacketLen = mParamCalc.TaParamsInitPackFDTD(arrMuteParmas,
						arrFDDlyParams, arrTDDlyParams, szPacket);
			} else if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.TaParamsInitPack(arrMuteParmas,
						arrFDDlyParams, szPacket);
			}

			CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');

			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}

	/**
	 * Releases any send waiting on the semaphore and clears the save-exit flag that soft
	 * disconnect sets.
	 */
	protected void resetSemForSave() {
		mApp.releaseSemSend();
		mApp.setSaveExit(false);
	}

	/**
	 * Needs initData to have run, since it uses the adapter built there; the list is refreshed so
	 * the new flag is shown at once.
	 */
	protected void setMenuFlag(int nPos, int nMenuFlag) {
		mMenuAdapter.setMenuFlag(nPos, nMenuFlag);
		mMenuAdapter.notifyDataSetChanged();
	}
}
