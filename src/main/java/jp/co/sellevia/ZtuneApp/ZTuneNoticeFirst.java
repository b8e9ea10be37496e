/*
 * Shows a first-run notice with OK, Cancel and a do-not-show-again checkbox, while the menu stays
 * disabled. OK goes on to speaker settings when no speaker is set, and to the main screen
 * otherwise. Cancel and Back only close the screen, but first set the recover-UI flag while USB is
 * connected. checkShowRecoverUI() in onResume acts on that flag. A soft USB connect either shows
 * the recover dialog at once or, in the background, leaves the flag for that later check.
 */
package jp.co.sellevia.ZtuneApp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.TimerUtil;

import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;

public class ZTuneNoticeFirst extends BaseActivity {
	private CheckBox mCbDoNotShowAgain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_notice_first);
		TAG = "ZTuneNoticeFirst";
		initViews();
		// All menu flags are zero here, and initData then disables the menu anyway.
		initData(new int[5]);
	}

	@Override
	protected void initViews() {
		super.initViews();

		mCbDoNotShowAgain = (CheckBox) findViewById(R.id.cb_do_not_show_again);
		mCbDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored value is the inverse of the checkbox: checking it stores false, so
				// the notice is not needed next time.
				mApp.setNeedShowNoticeFirst(ZTuneNoticeFirst.this, !isChecked);
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		setMenuEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			procOk();
			break;
		case R.id.btn_cancel:
			procCancel();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void procBack() {
		if (isUsbConnect()) {
			mApp.setShowRecoverUI(true);
		}
		// Unlike Cancel, Back also clears both USB listeners and calls setSyncLROff() before
		// finishing. This way the closing screen gets no further status or data callbacks.
		if (null != mUsbService) {
			mUsbService.setOnUsbStatusChangedListener(null);
			mUsbService.setOnDataRecvListener(null);
		}
		mApp.setSyncLROff();
		finish();
	}

	/**
	 * 处理OK按钮点击
	 */
	private void procOk() {
		if (!mApp.isSpeakerSet(this)) {
			mApp.jump(this, Z3SpeakerSettings.class);
		} else {
			mApp.jump(this, ZTuneMain.class);
		}
		finish();
	}

	/**
	 * 处理Cancel按钮点击
	 */
	private void procCancel() {
		if (isUsbConnect()) {
			mApp.setShowRecoverUI(true);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		checkShowRecoverUI();
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		// Soft connect stops the enumeration timer. In the background only the recover flag is set,
		// and checkShowRecoverUI() in onResume shows the dialog later.
		if (USB_STATE_SOFT_CONNECT == nUsbStatus) {
			LogUtil.v(TAG, "msg: USB_STATE_SOFT_CONNECT");
			TimerUtil.killTimer(mEnumTimer);
			// No UI operation in background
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
}
