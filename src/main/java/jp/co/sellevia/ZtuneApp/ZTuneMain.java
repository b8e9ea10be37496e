/*
 * Main tuning screen for a unit connected over USB. It shows which of four custom memories is
 * active and switches between them through a popup list. It locks or unlocks the active memory,
 * which enables or disables the editing buttons. It toggles intelligent tune, and it saves changed
 * parameters to the unit. Saves run on background threads: CMSaveStart sends a start packet,
 * handleSave and isSendAvailableForSave run for each memory, and results return to the UI thread
 * through updateUI or onSaveCMDone. Shared state lives in mApp: the current memory index, the
 * per-memory lock status, and the saving, resave and pre-save flags.
 */
package jp.co.sellevia.ZtuneApp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerel.ztune.adapter.PopupListAdapter;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.TimerUtil;
import com.brilerel.ztune.tools.view.ColorTextView;
import com.brilerel.ztune.tools.view.SlideSwitch;

import java.util.ArrayList;
import java.util.List;

import jp.co.sellevia.ZtuneApp.module.Z3CrossOver;
import jp.co.sellevia.ZtuneApp.module.Z3CustomMemoryCopy;
import jp.co.sellevia.ZtuneApp.module.Z3Equalizer;
import jp.co.sellevia.ZtuneApp.module.Z3EqualizerPro;
import jp.co.sellevia.ZtuneApp.module.Z3HandsFreeMode;
import jp.co.sellevia.ZtuneApp.module.Z3IntelligentTune;
import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;
import jp.co.sellevia.ZtuneApp.module.Z3TimeAlignment;


/**
 * Fields and methods not declared here, such as mApp, mUsbService, mParamCalc, isNeedSaveParams,
 * handleSave and handleDisableSaveParams, come from CMSetActivity, so save and discard behaviour
 * depends on that class.
 */
public class ZTuneMain extends CMSetActivity {
	
	private TextView mTvOption;
	private ColorTextView mTvCustomMemory;
	/**
	 * Built once in initPopCustomMemory; procSelectCustomMemory toggles it, and its dismiss
	 * listener resets the arrow icon.
	 */
	private PopupWindow mPopCustomMemory;
	private ImageView mBtnCrossOver;
	private ImageView mBtnTimeAlignment;
	private ImageView mBtnGEQ;
	private Button mBtnMemoryCopy;
	private Button mBtnSave;
	private ImageView mBtnLockOpr;
	private ImageView mBtnIntelligentTune;
	private SlideSwitch mSlideSwitch;
	/**
	 * Holds the four memory labels; its selected position must match mApp's current memory index,
	 * which handleCMChanged and updateCM keep in step.
	 */
	private PopupListAdapter mMemoryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_main);

        initFirst();
		// initViews must run before initData, because initData writes to views found here
		// (mTvCustomMemory, mBtnLockOpr, mSlideSwitch).
		initViews();

		// Index 3 (MENU_POSITION_HANDS_FREE) carries the unit version and is refreshed later through
		// setMenuFlag.
		int[] arrMenuFlags = new int[]{0, 1, 1, mApp.getZ3Ver(), 1};
		initData(arrMenuFlags);
	}

    private void initFirst() {
        TAG = "ZTuneMain";

    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvOption = (TextView) findViewById(R.id.tv_option);

		mTvCustomMemory = (ColorTextView) findViewById(R.id.tv_custom_memory);
		mTvCustomMemory.setOnClickListener(this);

		mBtnCrossOver = (ImageView) findViewById(R.id.btn_crossover);
		mBtnCrossOver.setOnClickListener(this);

		mBtnTimeAlignment = (ImageView) findViewById(R.id.btn_time_alignment);
		mBtnTimeAlignment.setOnClickListener(this);

		mBtnGEQ = (ImageView) findViewById(R.id.btn_geq);
		mBtnGEQ.setOnClickListener(this);

		mBtnMemoryCopy = (Button) findViewById(R.id.btn_custom_memory_copy);
		mBtnMemoryCopy.setOnClickListener(this);

		mBtnSave = (Button) findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(this);

		mBtnLockOpr = (ImageView) findViewById(R.id.btn_lock_operation);
		mBtnLockOpr.setOnClickListener(this);


		mBtnIntelligentTune = (ImageView) findViewById(R.id.iv_intelligent_tune);
		mBtnIntelligentTune.setOnClickListener(this);

		mSlideSwitch = (SlideSwitch) findViewById(R.id.btn_intelligent_tune_onoff);
		// Each toggle enables or disables the intelligent-tune screen button, stores the state in
		// mApp, and sends it to the unit.
		mSlideSwitch.setOnChangedListener(new SlideSwitch.OnChangedListener() {
			@Override
			public void OnChanged(SlideSwitch obj, boolean checkState) {
				mBtnIntelligentTune.setEnabled(checkState);
				mApp.setIntelligentOnOff(ZTuneMain.this, checkState);

 				dealWithSH6000_SetIntelligentOnOff(checkState ? 0x01 : 0x00);
			}
		});
	}

 	/**
 	 * Sends the on/off value only when USB is connected; otherwise the change is just stored in
 	 * mApp. SetIntelligentOnOffPack returns the number of bytes it wrote, and only that prefix of
 	 * the 256-byte buffer is sent.
 	 */
 	private void dealWithSH6000_SetIntelligentOnOff(int nItOnOff)
	{
		byte[] szPacket = new byte[256];
		int nPacketLen = 0;

		checkParamCalc();

		if (isUsbConnect())
		{
			nPacketLen = mParamCalc.SetIntelligentOnOffPack(nItOnOff, szPacket);
			CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		// The popup list is screen width divided by 2.5, truncated; for example, a 1080-pixel-wide
		// screen gives 432.
		initPopCustomMemory((int) (ZTuneApp.getScreenWidth() / 2.5));
		initLockStatus();
		initIntelligentTuneStatus();
	}

	/**
	 * Label order gives memory indexes 0 to 3, so the current memory index must be in that range
	 * or listData.get throws IndexOutOfBoundsException.
	 */
	private void initPopCustomMemory(int width) {
		final List<String> listData = new ArrayList<String>();
		listData.add(getString(R.string.label_custom_memory1));
		listData.add(getString(R.string.label_custom_memory2));
		listData.add(getString(R.string.label_custom_memory3));
		listData.add(getString(R.string.label_custom_memory4));

		int nCurMem = mApp.getCurMemoryIndex();
		mTvCustomMemory.setText(listData.get(nCurMem));

		mMemoryAdapter = new PopupListAdapter(this, listData);
		mMemoryAdapter.setSelPos(nCurMem);

		View view = getLayoutInflater().inflate(R.layout.dialog_popup_spinner, null);
		LinearLayout layRoot = (LinearLayout) view.findViewById(R.id.lay_root);
		// The popup fills the screen, so a tap anywhere outside the list lands on this root and
		// closes it.
		layRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopCustomMemory.dismiss();
			}
		});

		ListView listBusi = (ListView) view.findViewById(R.id.lv_busi);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				width, LinearLayout.LayoutParams.WRAP_CONTENT);
		listBusi.setLayoutParams(params);

		listBusi.setAdapter(mMemoryAdapter);
		listBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									final int pos, long l) {
				mPopCustomMemory.dismiss();
				procCustomMemoryChanged(pos);
			}
		});

		mPopCustomMemory = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPopCustomMemory.setFocusable(true);
		mPopCustomMemory.setTouchable(true);
		// Alpha 0x80 gives a half-transparent black that dims the screen behind the list.
		mPopCustomMemory.setBackgroundDrawable(new ColorDrawable(0x80000000));
		// Restores the down arrow however the popup closes: by an item tap, an outside tap, or
		// back.
		mPopCustomMemory.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTvCustomMemory.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						getResources().getDrawable(
								R.drawable.btn_arrow_down_selector),
						null
				);
			}
		});
	}

	/**
	 * Picking the active memory again does nothing. If the active memory has unsaved changes, the
	 * user is asked first. Yes saves it and then switches (request type 1), or shows the connect
	 * dialog when USB is absent. No switches without saving.
	 */
	private void procCustomMemoryChanged(final int position) {
		if (position != mApp.getCurMemoryIndex()) {
			if (isNeedSaveParams(mApp.getCurMemoryIndex())) {
				DialogUtil.showMessage(R.string.tip_custom_memory_changed,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!isUsbConnect()) {
									// Flags a pending save in mApp before asking the user to
									// connect, because the save cannot be sent now.
									mApp.setPreSaveData(true);
									mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
								} else {
									procSave(mApp.getCurMemoryIndex(), 1, position);
								}
							}
						},
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mApp.setPreSaveData(false);
								handleCMChanged(position);
							}
						});
			} else {
				handleCMChanged(position);
			}
		}
	}

	/**
	 * The index is stored in mApp before initLockStatus and the save check, because both read the
	 * current memory from mApp rather than from position.
	 */
	private void handleCMChanged(int position) {
		dealWithSH6000_SetCustomMemorySel(position);

		TaParamsInit(position);
		mTvCustomMemory.setText(mMemoryAdapter.getItem(position));
		mMemoryAdapter.setSelPos(position);
		mMemoryAdapter.notifyDataSetChanged();

		mApp.setCurMemoryIndex(position);
		initLockStatus();

		// lock status 1 means unlocked
		if (mApp.getLockStatus(this, mApp.getCurMemoryIndex()) == 1) {
			mBtnSave.setEnabled(isNeedSaveParams(mApp.getCurMemoryIndex()));
		} else {
			mBtnSave.setEnabled(false);
		}

		// Each memory switch resets the stored GEQ user frequency selection to 15.
		SpGeqUser.setGeqUserFreqSel(this, 15);
	}

	/**
	 * Lock status 1 means unlocked: it shows the open icon and enables the editing buttons; any
	 * other value locks them.
	 */
	private void initLockStatus() {
		if (mApp.getLockStatus(this, mApp.getCurMemoryIndex()) == 1) {
			mBtnLockOpr.setImageResource(R.drawable.icon_lock_unlocked);
			setButtonStatus(true);
		} else {
			mBtnLockOpr.setImageResource(R.drawable.icon_lock_locked);
			setButtonStatus(false);
		}
	}

	private void initIntelligentTuneStatus() {
		mBtnIntelligentTune.setEnabled(mApp.getIntelligentOnOff(this));
		mSlideSwitch.setChecked(mApp.getIntelligentOnOff(this));
	}

	/**
	 * Save is enabled only when the memory is unlocked and the current memory has unsaved changes.
	 */
	private void setButtonStatus(boolean enabled) {
		mBtnCrossOver.setEnabled(enabled);
		mBtnTimeAlignment.setEnabled(enabled);
		mBtnGEQ.setEnabled(enabled);
		mBtnMemoryCopy.setEnabled(enabled);

		if (!enabled) {
			mBtnSave.setEnabled(enabled);
		} else {
			mBtnSave.setEnabled(isNeedSaveParams(mApp.getCurMemoryIndex()));
		}
	}

	@Override
	public void onClick(View v) {
		// Drops repeated taps on the same view that ButtonUtil reports as too fast, so a double
		// tap cannot start two saves or two screens.
		if (ButtonUtil.isFastDoubleClick(v.getId())) {
			return;
		}

		switch (v.getId()) {
			case R.id.btn_save:
				procSave();
				break;
			case R.id.tv_custom_memory:
				procSelectCustomMemory();
				break;
			case R.id.btn_crossover:
				mApp.jump(this, Z3CrossOver.class);
				break;
			case R.id.btn_time_alignment:
				mApp.jump(this, Z3TimeAlignment.class);
				break;
			case R.id.btn_geq:
				mApp.jump(this, Z3Equalizer.class);
				break;
			case R.id.btn_custom_memory_copy:
				mApp.jump(this, Z3CustomMemoryCopy.class);
				break;
			case R.id.btn_lock_operation:
				procLockOperation();
				break;
			case R.id.iv_intelligent_tune:
				mApp.jump(this, Z3IntelligentTune.class);
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * If none of the four memories has unsaved changes, the screen closes at once. Otherwise the
	 * user chooses between saving all changed memories and discarding them. The discard path runs
	 * on a thread because disableSaveParams shows a progress dialog while it works, and it closes
	 * the screen through updateUI(1).
	 */
	@Override
	protected void procBack() {
		if (!isNeedSaveParams() ) {
			if (isUsbConnect()) {
				mApp.setShowRecoverUI(true);
			}

			mApp.setSyncLROff();
			
			finish();
		} else {
			DialogUtil.showMessage(R.string.tip_custom_memory_changed,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isUsbConnect()) {
								mApp.setPreSaveData(true);
								mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
							} else {
								procSaveForBack();
							}
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new Thread() {
								@Override
								public void run() {
									mApp.setPreSaveData(false);
									disableSaveParams();
									
									if (isUsbConnect()) {
										mApp.setShowRecoverUI(true);
									}

									mApp.setSyncLROff();
									
									updateUI(1);
								}
							}.start();
						}
					});
		}
	}

	/**
	 * Discards unsaved changes of each memory 0 to 3 that has any, under a progress dialog.
	 */
	private void disableSaveParams() {
		DialogUtil.attachProgressDialog(R.string.tip_procing);
		for (int i = 0; i < 4; i++) {
			if (isNeedSaveParams(i)) {
				handleDisableSaveParams(i);
			}
		}
		DialogUtil.detachProgressDialog();
	}

    /**
     * Returns true as soon as any memory from 0 to 3 has unsaved changes.
     */
    private boolean isNeedSaveParams() {
        for (int i = 0; i < 4; i++) {
            if (isNeedSaveParams(i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves every changed memory in one run after a single start packet. The first failure in
     * handleSave or isSendAvailableForSave stops the loop, shows an error, and keeps the screen
     * open. Full success closes it.
     */
    private void procSaveForBack() {
		mApp.setPreSaveData(false);

		new Thread() {
			@Override
			public void run() {
				DialogUtil.attachProgressDialog(R.string.tips_saving,
						R.string.tip_saving_current_settings);

				boolean result = true;

				CMSaveStart();
				
				for (int i = 0; i <= MAX_CUSTOM_MEMORY_IDX; i++) {
					if (isNeedSaveParams(i)) {
						if (!handleSave(i)) {
							result = false;
							break;
						}
						if (!isSendAvailableForSave()) {
							result = false;
							break;
						}
					}
				}
				
				DialogUtil.detachProgressDialog();

				if (result) {
					if (isUsbConnect()) {
						mApp.setShowRecoverUI(true);
					}

					mApp.setSyncLROff();
					
					updateUI(1);
				} else {
					DialogUtil.showError(R.string.error_save);
				}
			}
		}.start();
	}

	// Tells the unit a save begins, passing the 1-based index of the last memory that needs saving
	private void CMSaveStart(){
  		// Stays 1 when no memory needs saving. Otherwise it ends as one more than the highest
  		// changed index; for example, if memories 0 and 2 changed, it becomes 3.
  		int nLastMemIdx = 0x01;
		byte[] szPacket = new byte[128];
		int nPacketLen = 0;

		for (int i = 0; i <= MAX_CUSTOM_MEMORY_IDX; i++) {
	 		if (isNeedSaveParams(i)) {
				nLastMemIdx = i + 1;
			}
		}

  		checkParamCalc();
    	nPacketLen = mParamCalc.CMSaveStartPack(nLastMemIdx, szPacket);
  		CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
  		mUsbService.sendData(szPacket, 0, nPacketLen);

  		// Waits 100 ms so the parameter packets that follow are not sent immediately after the
  		// start packet.
  		SystemClock.sleep(100);
  	}
	
	// nFlag: 1 finishes the activity, 2 disables the save button
	private void updateUI(final int nFlag) {
		// Posted to the UI thread because the save and discard threads call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (nFlag == 1) {
					finish();
				} else if (nFlag == 2) {
					mBtnSave.setEnabled(false);
				}
			}
		});
	}
	
	private void procSelectCustomMemory() {
		if (mPopCustomMemory.isShowing()) {
			mPopCustomMemory.dismiss();
			mTvCustomMemory.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(
							R.drawable.btn_arrow_down_selector),
					null
			);
		} else {
			// The list drops below mTvOption and the arrow flips up while it is open.
			mPopCustomMemory.showAsDropDown(mTvOption);
			mTvCustomMemory.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					getResources().getDrawable(
							R.drawable.btn_arrow_up_selector),
					null
			);
		}
	}

	/**
	 * Asks before saving the active memory; debug mode skips the USB check so the save path can
	 * run without a unit.
	 */
	private void procSave() {
		LogUtil.v(TAG, "procSave");
		DialogUtil.showMessage(R.string.tip_save_custom_memory_params,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isUsbConnect() && !mApp.isDebug()) {
							mApp.setPreSaveData(true);
							mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
						} else {
							procSave(mApp.getCurMemoryIndex(), 2, 0);
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mApp.setPreSaveData(false);
					}
				});
	}

	// nRequestType: 1 switches to memory nNextMemIdx after saving, 2 only saves
	private void procSave(final int nMemIdx, final int nRequestType, final int nNextMemIdx) {
		// The save now proceeds, so the pending-save flag set while disconnected is cleared.
		mApp.setPreSaveData(false);

		new Thread() {
			@Override
			public void run() {
				DialogUtil.attachProgressDialog(R.string.tips_saving,
						R.string.tip_saving_current_settings);

				int nSaveResult = 1;
				// The saving flag lets onPause detect this thread if the screen is left mid-save.
				mApp.setSaving(true);
				long time = System.currentTimeMillis();

				CMSaveStart();
				
				boolean result = handleSave(nMemIdx);
				if (result) {
					result = isSendAvailableForSave();
				}

				long end = System.currentTimeMillis();
				LogUtil.e(TAG, "save cm params in " + (end - time) + " ms");

				mApp.setSaving(false);
				DialogUtil.detachProgressDialog();

				// If onPause set the resave flag meanwhile, the outcome is dropped: no error, no
				// toast and no memory switch. onResume then clears the flag.
				if (!mApp.isNeedReSave()) {
					if (!result) {
						nSaveResult = 0;
					}
					onSaveCMDone(nRequestType, nNextMemIdx, nSaveResult);
				}
			}
		}.start();
	}

	/**
	 * A result of 0 shows the error. On success, type 1 switches to nNextMemIdx on the UI thread,
	 * and type 2 disables Save because nothing is left to save.
	 */
	private void onSaveCMDone(int nRequestType, final int nNextMemIdx, int nSaveResult) {
		if (nSaveResult == 0) {
			DialogUtil.showError(R.string.error_save);		
		} else if (nSaveResult == 1) {
			if (nRequestType == 1) {
				DialogUtil.toast(R.string.tip_save_ok);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleCMChanged(nNextMemIdx);
					}
				});
			} else if (nRequestType == 2) {
				DialogUtil.toast(R.string.tip_save_ok);
				updateUI(2);
			}
		}
	}

	/**
	 * Flips the active memory between unlocked (1) and locked (0). The tip arrays are indexed by
	 * memory index, so it must be 0 to 3. The buttons then follow the status read back from mApp.
	 */
	private void procLockOperation() {
		int nMemIdx = mApp.getCurMemoryIndex();
		int nLockStatus = mApp.getLockStatus(this, nMemIdx);
		if (nLockStatus == 1) {
			mApp.setLockStatus(this, nMemIdx, 0);
			mBtnLockOpr.setImageResource(R.drawable.icon_lock_locked);
			int[] arrTips = new int[] {
					R.string.tip_custom_memory1_locked,
					R.string.tip_custom_memory2_locked,
					R.string.tip_custom_memory3_locked,
					R.string.tip_custom_memory4_locked
			};
			DialogUtil.showToast(arrTips[nMemIdx]);
 			dealWithSH6000_SetLockStatus();
		} else {
			mApp.setLockStatus(this, nMemIdx, 1);
			mBtnLockOpr.setImageResource(R.drawable.icon_lock_unlocked);
			int[] arrTips = new int[] {
					R.string.tip_custom_memory1_unlocked,
					R.string.tip_custom_memory2_unlocked,
					R.string.tip_custom_memory3_unlocked,
					R.string.tip_custom_memory4_unlocked
			};
			DialogUtil.showToast(arrTips[nMemIdx]);
 			dealWithSH6000_SetLockStatus();
		}

		boolean enabled = mApp.getLockStatus(this, nMemIdx) == 1;

		setButtonStatus(enabled);

	}
	
	private void dealWithSH6000_SetLockStatus()
	{
		byte[] szPacket = new byte[256];
		int nPacketLen = 0;

		checkParamCalc();
		
		if (isUsbConnect())
		{
			// Sends the value from the single-argument getLockStatus overload, not the per-memory
			// value read in procLockOperation.
			nPacketLen = mParamCalc.SetLockStatusPack(mApp.getLockStatus(this), szPacket);
			CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}
	
	/**
	 * On return from a sub-screen, an unlocked memory only refreshes Save. A locked one refreshes
	 * the lock UI and discards the current memory's unsaved changes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		int nMemIdx = mApp.getCurMemoryIndex();
		if (mApp.getLockStatus(this, nMemIdx) == 1) {
			mBtnSave.setEnabled(isNeedSaveParams(nMemIdx));
		} else {
			initLockStatus();
			disableSaveParams(nMemIdx);
		}

		// Clears the resave flag so later saves report their results again.
		if (mApp.isNeedReSave()) {
			mApp.setNeedReSave(false);
		}

		checkShowRecoverUI();
	}

	@Override
	public void onPause() {
		super.onPause();

		// A save thread is still running. The exit flag, set before the same semaphore an ack
		// releases, makes it stop at its next wait, and the resave flag makes it drop its result
		// dialog and any memory switch.
		if (mApp.isSaving()) {
			mApp.setNeedReSave(true);
			mApp.setSaveExit(true);
			mApp.releaseSemSend();
			DialogUtil.detachProgressDialog();
		}
	}

	private void disableSaveParams(int nMemIdx) {
		handleDisableSaveParams(nMemIdx);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUsbService != null) {
			mUsbService.setOnUsbStatusChangedListener(null);
			mUsbService.setOnDataRecvListener(null);
		}
		DialogUtil.deinit();
	}

	/**
	 * After recovery, it refreshes the memory label, lock state and intelligent switch from mApp,
	 * turns Save off, and updates the hands-free menu entry from the unit version.
	 */
	@Override
	protected void recoverParams() {
		updateCM();
		initLockStatus();
		initIntelligentTuneStatus();
		mBtnSave.setEnabled(false);
		setMenuFlag(MENU_POSITION_HANDS_FREE, mApp.getZ3Ver());
	}

	private void updateCM() {
		int nMemIdx = mApp.getCurMemoryIndex();
		mMemoryAdapter.setSelPos(nMemIdx);
		mMemoryAdapter.notifyDataSetChanged();
		mTvCustomMemory.setText(mMemoryAdapter.getItem(nMemIdx));
	}

	@Override
	protected void procAckArrive() {
		LogUtil.v(TAG, "ack arrive");
		mApp.releaseSemSend();
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		// 4: USB soft connect
		if (USB_STATE_SOFT_CONNECT == nUsbStatus) {
			LogUtil.v(TAG, "msg: USB_STATE_SOFT_CONNECT");
			// The soft connect ends the enumeration timer. In the foreground the recover dialog is
			// shown now; in the background the show-recover flag is set instead.
			TimerUtil.killTimer(mEnumTimer);
			if (!mApp.isBackground(this)) {
				mApp.setShowRecoverUI(false);
				showRecoverConfirmDialog();
			} else {
				mApp.setShowRecoverUI(true);
			}
		} else {
			super.onUsbStatusChanged(nUsbStatus);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.z3_player_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSpeakerSettingPressed() {
		mPopMenu.dismiss();
		mApp.jump(this, Z3SpeakerSettings.class);
	}
	
	@Override
	protected void onNoticePressed() {
		mPopMenu.dismiss();
		mApp.jump(this, ZTuneNotice.class);
	}

	@Override
	protected void onEqualizerProPressed() {
		mPopMenu.dismiss();
		mApp.jump(this, Z3EqualizerPro.class);
	}

	@Override
	protected void onHandsFreeModePressed() {
		// The hands-free screen opens only when the unit version equals Z3_FDTD; otherwise the
		// menu stays open and nothing happens.
		if (mApp.getZ3Ver() == Z3_FDTD){
			mPopMenu.dismiss();
			mApp.jump(this, Z3HandsFreeMode.class);
		}
	}

	@Override
	protected void onLoadConfirmOk() {
		super.onLoadConfirmOk();
		// Re-reads the unit version for the hands-free menu entry after the load is confirmed.
		setMenuFlag(MENU_POSITION_HANDS_FREE, mApp.getZ3Ver());
	}

	@Override
	protected void onLoadConfirmCancel() {
		super.onLoadConfirmCancel();
		// The same refresh runs when the load is cancelled, so the menu entry follows the version
		// either way.
		setMenuFlag(MENU_POSITION_HANDS_FREE, mApp.getZ3Ver());
	}
}
