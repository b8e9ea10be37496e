/*
 * Lets the user pick another custom memory and copies its crossover, time-alignment and GEQ values
 * into the current memory. The list holds the other three of memories 0 to 3, each tagged with its
 * index as a string. The first row starts selected, and mDestPos holds the tagged index of the
 * selected row. OK starts a worker thread that sends a memory-copy packet when USB is connected,
 * copies the stored values with the current index as target and marks them for saving. The thread
 * keeps the progress dialog up for at least four seconds, then finishes the screen on the UI
 * thread.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerel.ztune.adapter.CMCopyListAdapter;
import com.brilerel.ztune.bean.CMCopyData;
import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.co.sellevia.ZtuneApp.BaseActivity;
import jp.co.sellevia.ZtuneApp.R;

public class Z3CustomMemoryCopy extends BaseActivity {
	private Context mContext;

	private TextView mTvTips;
	private ListView mLvBusi;
	private Button mBtnOk;

	private List<CMCopyData> mListData;
	private CMCopyListAdapter mAdapter;

	/**
	 * Memory index (0 to 3) chosen in the list. The copy reads from this memory and writes into
	 * the current one.
	 */
	private int mDestPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_custom_memory_copy);
		TAG = "Z3CustomMemoryCopy";
		mContext = this;
		initViews();
		int[] arrMenuFlags = new int[5];
		arrMenuFlags[1] = 1;
		arrMenuFlags[2] = 1;
		arrMenuFlags[3] = mApp.getZ3Ver();
		arrMenuFlags[4] = 1;
		initData(arrMenuFlags);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mTvTips = (TextView) findViewById(R.id.tv_tips);
		mLvBusi = (ListView) findViewById(R.id.lv_busi);
		mLvBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelPos(position);
				mAdapter.notifyDataSetChanged();
				// The index comes from the row's flag, not its position. With current memory 1 the
				// rows are 0, 2 and 3, so tapping position 1 gives mDestPos 2.
				mDestPos = Integer.parseInt(mAdapter.getItem(position).getFlag());
				LogUtil.d(TAG, "mDestPos=" + mDestPos);
			}
		});
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnOk.setOnClickListener(this);
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		updateCMTips();
		getCMList();
		refreshListView();
	}

	/**
	 * Update CM tips
	 */
	private void updateCMTips() {
		int nCurMem = mApp.getCurMemoryIndex();
		// Memories 1 to 3 map to tips 2 to 4; 0 and any other value fall through to tip 1.
		if (nCurMem == 1) {
			mTvTips.setText(R.string.tip_custom_memory_copy2);
		} else if (nCurMem == 2) {
			mTvTips.setText(R.string.tip_custom_memory_copy3);
		} else if (nCurMem == 3) {
			mTvTips.setText(R.string.tip_custom_memory_copy4);
		} else {
			// CM0
			mTvTips.setText(R.string.tip_custom_memory_copy1);
		}
	}

	/**
	 * Get CM list (exclude current CM)
	 */
	private void getCMList() {
		mListData = new ArrayList<CMCopyData>();
		int nCurCM = mApp.getCurMemoryIndex();
		// Each branch sets mDestPos to the first row's flag, matching the adapter's initial
		// selection of position 0. For current memory 0 that gives 1. An index outside 0 to 3
		// leaves the list empty and mDestPos unchanged.
		if (nCurCM == 0) {
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory2), "1"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory3), "2"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory4), "3"));
			mDestPos = 1;
		} else if (nCurCM == 1) {
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory1), "0"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory3), "2"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory4), "3"));
			mDestPos = 0;
		} else if (nCurCM == 2) {
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory1), "0"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory2), "1"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory4), "3"));
			mDestPos = 0;
		} else if (nCurCM == 3) {
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory1), "0"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory2), "1"));
			mListData.add(new CMCopyData(getString(R.string.label_custom_memory3), "2"));
			mDestPos = 0;
		}
	}

	/**
	 * Refresh list view
	 */
	private void refreshListView() {
		mAdapter = new CMCopyListAdapter(this, mListData);
		// Each rebuild resets the selection to the first row, which getCMList has already mirrored
		// in mDestPos.
		mAdapter.setSelPos(0);
		mLvBusi.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// When ButtonUtil reports a fast double click on this id, the tap is dropped, so one tap
		// cannot start two save threads.
		if (ButtonUtil.isFastDoubleClick(v.getId())) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_ok:
			procSave();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	protected void procOk() {
		DialogUtil.showMessage(R.string.tip_custom_memory_copy_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				procSave();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Save params
	 */
	private void procSave() {
		LogUtil.d(TAG, "mDestPos=" + mDestPos + ", mSrcPos=" + mApp.getCurMemoryIndex());
		checkParamCalc();
		new Thread() {
			@Override
			public void run() {
				DialogUtil.attachProgressDialog(R.string.tip_saving_current_settings);
				long beforetime = System.currentTimeMillis();
				// The current index is read once and used both as the packet argument and as the
				// copy target.
				int nMemIdx = mApp.getCurMemoryIndex();
				if (isUsbConnect()) {
					byte[] szPacket = new byte[128];
					// SetMemoryCopyPack fills the 128-byte buffer and returns the byte count,
					// which bounds both the hex log and the send.
					int nPacketLen = mParamCalc.SetMemoryCopyPack(mDestPos, nMemIdx, szPacket);
					CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
					mUsbService.sendData(szPacket, 0, nPacketLen);
				}
				// The stored values are copied whether or not USB is connected, so the local
				// settings change even when no packet is sent.
				copyCOParams(nMemIdx);
				copyTAParams(nMemIdx);
				copyGeqParams(nMemIdx);
				long aftertime = System.currentTimeMillis();
				// Pads the run to at least four seconds. If the work took 1500 ms, the thread
				// sleeps 2500 ms; at 4000 ms or more there is no sleep. An interrupt only cuts the
				// wait short.
				if (aftertime - beforetime < 1000 * 4) {
					try {
						Thread.sleep(1000 * 4 - (aftertime - beforetime));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				DialogUtil.detachProgressDialog();
				// Posts finish() to the UI thread, since this code runs on the worker thread.
				handleSaveOk();
			}
		}.start();
	}

	/**
	 * Copy CO filter params
	 * 
	 * @param nMemIdx
	 */
	private void copyCOParams(int nMemIdx) {
		// Copies four crossover channels. For each one, the FD values are always copied, the TD
		// slopes only when the version is Z3_FDTD, and the channel is then flagged as needing
		// save.
		for (int i = 0; i < 4; i++) {
			float fPhaseL = SpCo.getCoPhaseLLocal(mContext, mDestPos, i);
			SpCo.setCoPhaseL(mContext, nMemIdx, i, fPhaseL);
			float fPhaseR = SpCo.getCoPhaseRLocal(mContext, mDestPos, i);
			SpCo.setCoPhaseR(mContext, nMemIdx, i, fPhaseR);
			float fGainL = SpCo.getCoGainLLocal(mContext, mDestPos, i);
			SpCo.setCoGainL(mContext, nMemIdx, i, fGainL);
			float fGainR = SpCo.getCoGainRLocal(mContext, mDestPos, i);
			SpCo.setCoGainR(mContext, nMemIdx, i, fGainR);
			float fHpfCutOff = SpCo.getCoHpfCutOffLocal(mContext, mDestPos, i);
			SpCo.setCoHpfCutOff(mContext, nMemIdx, i, fHpfCutOff);
			float fHpfSlope = SpCo.getCoHpfSlopeFDLocal(mContext, mDestPos, i);
			SpCo.setCoHpfSlopeFD(mContext, nMemIdx, i, fHpfSlope);
			float fLpfCutOff = SpCo.getCoLpfCutOffLocal(mContext, mDestPos, i);
			SpCo.setCoLpfCutOff(mContext, nMemIdx, i, fLpfCutOff);
			float fLpfSlope = SpCo.getCoLpfSlopeFDLocal(mContext, mDestPos, i);
			SpCo.setCoLpfSlopeFD(mContext, nMemIdx, i, fLpfSlope);
			if (mApp.getZ3Ver() == Z3_FDTD) {
				float fHpfSlopeTD = SpCo.getCoHpfSlopeTDLocal(mContext, mDestPos, i);
				SpCo.setCoHpfSlopeTD(mContext, nMemIdx, i, fHpfSlopeTD);
				float fLpfSlopeTD = SpCo.getCoLpfSlopeTDLocal(mContext, mDestPos, i);
				SpCo.setCoLpfSlopeTD(mContext, nMemIdx, i, fLpfSlopeTD);
			}
			SpCo.setNeedSaveCoParams(mContext, nMemIdx, i, true);
		}
	}

	/**
	 * Copy TA filter params
	 * 
	 * @param nMemIdx
	 */
	private void copyTAParams(int nMemIdx) {
		// Copies five groups of eight delay and mute values. The need-save flag is set per group,
		// after its eight entries are copied.
		for (int j = 0; j < 5; j++) {
			for (int i = 0; i < 8; i++) {
				float fDlyParam = SpTa.getTaDelayParamsLocal(mContext, mDestPos, j, i);
				SpTa.setTaDelayParams(mContext, nMemIdx, j, i, fDlyParam);
				int nMuteParam = SpTa.getTaMuteParamsLocal(mContext, mDestPos, j, i);
				SpTa.setTaMuteParams(mContext, nMemIdx, j, i, nMuteParam);
			}
			SpTa.setNeedSaveTaParams(mContext, nMemIdx, j, true);
		}
	}

	/**
	 * Copy GEQ filter params
	 * 
	 * @param nMemIdx
	 */
	private void copyGeqParams(int nMemIdx) {
		for (int i = 0; i < 8; i++) {
			// Each of the eight GEQ entries copies an array of MAX_LINE_COUNT frequencies. Its
			// need-save marker is set to the int 2 rather than to a boolean.
			float[] arrGeqFreqs = SpGeqUser.getGeqUserFreqsLocal(mContext, mDestPos, i, MAX_LINE_COUNT);
			SpGeqUser.setGeqUserFreqs(mContext, nMemIdx, i, MAX_LINE_COUNT, arrGeqFreqs);
			SpGeqUser.setNeedSaveGeqUserParams(mContext, nMemIdx, i, 2);
		}
	}

	/**
	 * Handle save OK
	 */
	private void handleSaveOk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onUsbTestPressed() {
		byte[] szPacket = new byte[256];
		// Builds a gain-adjust packet with fixed arguments and only logs its bytes in hex; nothing
		// is sent.
		int nPacketLen = mParamCalc.AdjustCoefGainPack(1, 1.0f, szPacket);
		for (int i = 0; i < nPacketLen; i++) {
			LogUtil.v(TAG, String.format("szPacket[%d] = %02x", i, szPacket[i]));
		}
	}

	@Override
	protected void recoverParams() {
		super.recoverParams();
		// Rebuilding the list here also resets the selection to the first row and mDestPos to that
		// row's flag.
		updateCMTips();
		getCMList();
		refreshListView();
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		super.onUsbStatusChanged(nUsbStatus);
		// After the base class handles a pull-out, the hands-free menu flag is set to 1.
		if (USB_STATE_PULLED_OUT == nUsbStatus) {
			setMenuFlag(MENU_POSITION_HANDS_FREE, 1);
		}
	}
}
