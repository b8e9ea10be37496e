/*
 * Lets the user turn hands-free mode on or off and applies the choice to the device. When OK is
 * pressed with USB connected or in debug mode, it either sends one FIR/IIR mode-switch packet or,
 * if the app's send-TD flag is set and "on" is chosen, runs a 12-step save on a worker thread: a
 * transmit-start packet, four CM parameter sets, then eight GEQ Pro channels. Without a connection
 * the choice is only stored in mApp. The worker thread and onPause/onResume share
 * mSendGeqProStatus, mIsSaveInterrupted and mOnSendDoneTime, and use them to abandon, redo or
 * finish an interrupted save.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.brilerel.ztune.adapter.CMCopyListAdapter;
import com.brilerel.ztune.bean.CMCopyData;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.sellevia.ZtuneApp.CMSetActivity;
import jp.co.sellevia.ZtuneApp.R;

/**
 * 免提模式
 */
public class Z3HandsFreeMode extends CMSetActivity {
	/**
	 * 发送状态：-1 未发送，0 发送中，1 已发送
	 */
	private int mSendGeqProStatus = -1;
	/**
	 * Set by onPause while a save runs; it stops the worker from reporting a result and is cleared
	 * once that worker ends.
	 */
	private boolean mIsSaveInterrupted = false;
	/**
	 * Time the GEQ channels were first sent, used by delayEnoughTimeForSave; only the first
	 * completion sets it, because it is written only while still 0.
	 */
	private long mOnSendDoneTime = 0;
	private ListView mLvBusi;
	private Button mBtnOk;
	/**
	 * 1 for on, 0 for off, taken from the selected row's flag; it stays 0 until a row is clicked.
	 */
	private int mMode;
	private CMCopyListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_hands_free_mode);
		TAG = "Z3HandsFreeMode";
		
		initViews();
		initData(new int[] { 0, 1, 1, 0, 1 });
	}

	@Override
	protected void onHandsFreeModePressed() {
	}

	@Override
	protected void initViews() {
		super.initViews();
		mLvBusi = (ListView) findViewById(R.id.lv_busi);
		mLvBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The OK button is enabled only here, so procSave always runs after the user has
				// picked a row.
				mAdapter.setSelPos(position);
				mAdapter.notifyDataSetChanged();
				mBtnOk.setEnabled(true);
				mMode = Integer.parseInt(mAdapter.getItem(position).getFlag());
				LogUtil.d(TAG, "select mode=" + mMode);
			}
		});
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);
		mBtnOk.setEnabled(false);
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		refreshListView();
	}

	private void refreshListView() {
		List<CMCopyData> listData = new ArrayList<CMCopyData>();
		listData.add(new CMCopyData(getString(R.string.label_on), "1"));
		listData.add(new CMCopyData(getString(R.string.label_off), "0"));
		mAdapter = new CMCopyListAdapter(this, listData);
		// Row 0 carries flag "1" (on) and row 1 carries "0" (off), so this preselects the row that
		// matches the stored TD state.
		mAdapter.setSelPos(mApp.isTDEnable() ? 0 : 1);
		mLvBusi.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Clicks that come too quickly after one on the same view id are dropped, so OK cannot
		// start two saves at once.
		if (ButtonUtil.isFastDoubleClick(v.getId())) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_ok: {
			procSave();
			break;
		}
		default:
			super.onClick(v);
		}
	}

	private void procSave() {
		LogUtil.d(TAG, "mMode="+mMode);
		// The full GEQ save runs only when switching on with the send-TD flag set; switching off
		// or a cleared flag sends just the mode switch.
		if (isUsbConnect() || mApp.isDebug()) {
			if (mApp.getSendTdFlag() && mMode == 1) {
				proSendTdData();
			} else {
				proNoSendTdData();
			}
		} else {
			// With no USB link, nothing is sent and only the app-level state changes.
			mApp.setTDEnable(mMode==1);
			finish();
		}
	}

	private void proNoSendTdData() {
		new Thread() {
			@Override
			public void run() {
				DialogUtil.attachProgressDialog(R.string.tips_saving,
						R.string.tip_saving_current_settings);
				FDTDSwitch(mMode);
				// Keeps the progress dialog up for 1.5 s after the switch packet before the screen
				// closes.
				SystemClock.sleep(1500);
				DialogUtil.detachProgressDialog();
				handleSaveOk();
			}
		}.start();
	}

	private void proSendTdData() {
		mApp.setPreSaveData(false);
		// Status 0 tells onPause that the channels are not all sent yet, so the whole save is
		// redone on resume.
		mSendGeqProStatus = 0;
		new Thread() {
			@Override
			public void run() {
				DialogUtil.attachProgressDialog(
						getString(R.string.tips_saving),
						getString(R.string.tip_saving_percent,
								String.format("%d/%d", 0, 12)));
				mApp.setSaving(true);
				boolean result = geqProTransmitStart();
				if (result) {
					result = handleSaveCMParams();
				}

				if (result) {
					result = handleSaveGeqProParams();
					// Status becomes 1 even when the GEQ send failed, so onResume may later wait
					// out the delay and finish the screen.
					mSendGeqProStatus = 1;
					if (mOnSendDoneTime == 0) {
						mOnSendDoneTime = System.currentTimeMillis();
					}
					LogUtil.i(TAG, "Set Geq Pro Status =  1");
				}

				if (result) {
					result = isSendAvailableForSave();
				}
				if (result) {
					disableSaveGeqProFlags();
				}
				resetSemForSave();
				mApp.setSaving(false);
				LogUtil.i(TAG, "set saving false");
				// If onPause asked for a resave or marked the save interrupted, the status is left
				// at 0 or 1 so onResume can redo it or finish it.
				if (!mApp.isNeedReSave() && !mIsSaveInterrupted) {
					onSaveGeqProOk(result ? 1 : 0);
					// Reported here, so a later onResume has no save left to finish.
					mSendGeqProStatus = -1;
					LogUtil.i(TAG, "Set Geq Pro Status =  -1");
				}

				mIsSaveInterrupted = false;

			}
		}.start();
	}

	private void onSaveGeqProOk(final int nSaveResult) {
		LogUtil.i(TAG, "SaveResult = " + String.valueOf(nSaveResult));
		// On failure the error is shown and the screen stays open; on success a 6 s wait runs
		// before the TD state is stored and the screen closes.
		if (nSaveResult == 0) {
			DialogUtil.detachProgressDialog();
			DialogUtil.showError(R.string.error_save);
		} else {
			new Thread() {
				@Override
				public void run() {
					SystemClock.sleep(6 * 1000);
					DialogUtil.detachProgressDialog();
					mApp.setSendTdFlag(false);
					mApp.setTDEnable(mMode==1);
					handleSaveOk();
				}
			}.start();
		}
	}

	private boolean geqProTransmitStart() {
		final int isFIR = 0;
		byte[] szPacket = new byte[128];
		int nPacketLen;

		checkParamCalc();

		// isFIR is always 0 here, and the method always returns true, so this first step never
		// stops the save.
		nPacketLen = mParamCalc.GeqProTransmitStartPack(isFIR, szPacket);
		CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');

		resetSemForSave();
		mUsbService.sendData(szPacket, 0, nPacketLen);

		return true;
	}

	private boolean handleSaveCMParams() {
		boolean result = false;

		for (int i = 0; i < 4; i++) {
			DialogUtil.setProgressDialog(getString(R.string.tip_saving_percent,
					String.format("%d/%d", i, 12)));

			// A failed set stops the loop at once, and the later sets are not sent.
			if (!handleSave(i, false)) {
				return result;
			}

		}
		result = true;
		return result;
	}

	private boolean handleSaveGeqProParams() {
		for (int i = 0; i < 8; i++) {
			DialogUtil.setProgressDialog(getString(R.string.tip_saving_percent,
					String.format("%d/%d", 4 + i, 12)));
			// The band values are copied to indexes 1 onward, so getGeqProFreqs must return at
			// most 32 values or the copy throws.
			float[] arrEqGain = new float[33]; // 31个频段，首尾各一个0值
			float[] arrGeqFDParams = new float[MAX_PARAM_COUNT];
			Arrays.fill(arrEqGain, 0);
			// The FD parameter array starts filled with 1 before the multiband calculation works
			// on it.
			Arrays.fill(arrGeqFDParams, 1);
			float[] arrGeqFreqs = SpGeqPro.getGeqProFreqs(this, i, MAX_LINE_COUNT);
			System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1, arrGeqFreqs.length); // 拷贝到arrEqGain中间

			mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain, 33, 31, 0, 30,
					new float[33], new float[33], arrGeqFDParams, MAX_PARAM_COUNT,
					new int[1], new int[1]);
			// For a Z3 version that is neither FD nor FDTD, nothing is sent for the channel and
			// the loop continues.
			if (mApp.getZ3Ver() == Z3_FD) {
				if (!dealWithSH1000(getProChannelIdx(i), arrGeqFreqs, MAX_LINE_COUNT,
						arrGeqFDParams, MAX_PARAM_COUNT)) {
					return false;
				}
			} else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				// The gain array is zeroed and refilled before the TD calculation, so that
				// calculation starts from the same padded values as the FD one.
				Arrays.fill(arrEqGain, 0);
				System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1,
						arrGeqFreqs.length);
				mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30,
						arrGeqTDParams, new int[1], new int[1]);
				if (!dealWithSH1010(getProChannelIdx(i), arrGeqFreqs, MAX_LINE_COUNT,
						arrGeqFDParams, MAX_PARAM_COUNT, arrGeqTDParams, MAX_GEQ_TD_PARAMS_COUNT)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean dealWithSH1000(int nProChlIdx, float[] arrGeqFreqs,
			int nFreqsLen, float[] arrGeqParams, int nParamsLen) {
		boolean result = false;
		byte[] szPacket = new byte[18432];
		int nPacketLen;
		checkParamCalc();
		// Returns false without sending when there is no USB link, or when, outside debug mode,
		// isSendAvailableForSave returns false; either case aborts the GEQ loop.
		if (isUsbConnect() || mApp.isDebug()) {
			nPacketLen = mParamCalc.SaveGeqParamsPack(1, 0, nProChlIdx,
					arrGeqFreqs, nFreqsLen, arrGeqParams, nParamsLen, szPacket);

			if (mApp.isDebug() || isSendAvailableForSave()) {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				result = true;
			}
		}

		return result;
	}

	private boolean dealWithSH1010(int nProChlIdx, float[] arrGeqFreqs,
			int nFreqsLen, float[] arrGeqFDParams, int nFDParamsLen,
			float[] arrGeqTDParams, int nTDParamsLen) {
		byte[] szPacket = new byte[18432];
		int nPacketLen;
		boolean result = false;

		checkParamCalc();

		if (isUsbConnect() || mApp.isDebug()) {
			// Packet type 2 carries both FD and TD parameters, where the FD-only packet in
			// dealWithSH1000 uses type 1.
			nPacketLen = mParamCalc.SaveGeqParamsPackFDTD(2, 0, nProChlIdx,
					arrGeqFreqs, nFreqsLen, arrGeqFDParams, nFDParamsLen,
					arrGeqTDParams, nTDParamsLen, szPacket);

			if (mApp.isDebug() || isSendAvailableForSave()) {
				mUsbService.sendData(szPacket, 0, nPacketLen);

				result = true;
			}
		}

		return result;

	}

	/**
	 * Sends the FIR/IIR switch packet for nMode and stores TD enabled only for mode 1.
	 */
	protected void FDTDSwitch(int nMode) {
		byte[] szPacket = new byte[64];
		int nPacketLen;

		checkParamCalc();

		nPacketLen = mParamCalc.FIR_IIR_ModeSwitchPack(nMode, szPacket);
		CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');

		mUsbService.sendData(szPacket, 0, nPacketLen);
		mApp.setTDEnable(nMode==1);
	}

	private void handleSaveOk() {
		// Called from worker threads, so finish is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		});
	}

	private void delayEnoughTimeForSave() {
		new Thread() {
			@Override
			public void run() {
				long curTime = System.currentTimeMillis();
				// Waits until 28 s after the first send finished, and at least 1.5 s: done at T
				// and resumed at T+10000 gives 18000 ms; resumed at T+27000 gives 1000, raised to
				// 1500.
				long timeInterval = 28000 - (curTime - mOnSendDoneTime);
				if (timeInterval < 1500) {
					timeInterval = 1500;
				}
				DialogUtil.attachProgressDialog(R.string.tips_saving,
						R.string.tip_saving_current_settings);
				LogUtil.i(TAG, "send all data sleep ="
						+ String.valueOf(timeInterval));
				SystemClock.sleep(timeInterval);
				DialogUtil.detachProgressDialog();
				mApp.setSendTdFlag(false);
				mApp.setTDEnable(mMode==1);
				handleSaveOk();
			}
		}.start();
	}

	@Override
	protected void recoverParams() {
		super.recoverParams();
		// Rebuilds the list so the selection again matches the stored TD state.
		refreshListView();
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		super.onUsbStatusChanged(nUsbStatus);
		if (nUsbStatus == USB_STATE_PULLED_OUT) {
			DialogUtil.detachProgressDialog();
			// Resetting to -1 means a later onResume neither redoes nor finishes the save.
			mSendGeqProStatus = -1;
		}
	}

	@Override
	public void onPause() {
		// A save counts as interrupted only while mApp reports saving. Status 0 means the GEQ
		// channels are not yet all sent, so the whole send is redone on resume. The exit flag is set
		// before the send semaphore is released, so a worker blocked on it wakes to stop.
		super.onPause();
		if (mApp.isSaving()) {
			mIsSaveInterrupted = true;
			if (0 == mSendGeqProStatus) {
				mApp.setNeedReSave(true);
			}
			mApp.setSaveExit(true);
			mApp.releaseSemSend();
			DialogUtil.detachProgressDialog();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// A resave flagged in onPause restarts the whole send; otherwise status 1 means the
		// channels were sent but no result was reported, so the screen closes after the remaining
		// delay.
		if (mApp.isNeedReSave()) {
			mApp.setNeedReSave(false);
			proSendTdData();
		} else {
			if (1 == mSendGeqProStatus) {
				LogUtil.i(TAG, "app saving");
				delayEnoughTimeForSave();
			} else {
				LogUtil.i(TAG, "no app saving");
			}
		}
	}
}
