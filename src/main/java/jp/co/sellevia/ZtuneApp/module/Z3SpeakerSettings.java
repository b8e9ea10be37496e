/*
 * An Android screen where the user picks one of three speaker layouts and then a subwoofer option.
 * The pair is turned into a speaker index, sent as a USB packet, and saved; stored equalizer
 * speaker types that no longer fit are then reset. initData restores a saved pair by calling
 * procChangeSettings before the matching procSwf handler, because each handler branches on the
 * layout index that procChangeSettings stores. mSettingsIdx, mSettingsSubIdx and mSpIdx are shared
 * between the click handlers and procSet. Choosing a layout disables Set, and choosing a subwoofer
 * option enables it again.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.TimerUtil;
import com.brilerel.ztune.tools.view.ColorTextView;

import jp.co.sellevia.ZtuneApp.BaseActivity;
import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;
import jp.co.sellevia.ZtuneApp.ZTuneMain;

public class Z3SpeakerSettings extends BaseActivity {
	private ImageView mIvSettings1, mIvSettings2, mIvSettings3;
	private ImageView mIvSettings1Arrow, mIvSettings2Arrow, mIvSettings3Arrow;
	private ColorTextView mBtnBack;
	private Button mBtnSet;
	private LinearLayout mLaySubWoofer;
	private ImageView mIvSwfL, mIvSwfLR, mIvSwfAnalogL, mIvSwfAnalogLR, mIvSwfDisabled;
	/**
	 * mSettingsIdx is 0 until a layout is chosen, then 1, 2 or 3; mSettingsSubIdx holds one of the
	 * SW_ codes and is saved alongside the layout.
	 */
	private int mSettingsIdx = 0, mSettingsSubIdx = 0;
	/**
	 * Derived from the layout and subwoofer pair by the procSwf handlers and passed to
	 * SetSpeakerSettingsPack; for example layout 2 with digital 2ch gives 20, and it stays 0 if no
	 * handler has run.
	 */
	private int mSpIdx;//speaker index

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_speaker_settings);
		TAG = "Z3SpeakerSettings";

		initViews();

		// Five menu flags: slots 2 and 4 are set to 1, slot 3 carries the Z3 version, and slots 0
		// and 1 stay 0.
		int[] arrMenuFlags = new int[5];
		arrMenuFlags[2] = 1;
		arrMenuFlags[3] = mApp.getZ3Ver();
		arrMenuFlags[4] = 1;
		initData(arrMenuFlags);
	}

	@Override
	protected void initViews() {
		super.initViews();
		findViewById(R.id.iv_digital_speaker).setOnClickListener(this);
		findViewById(R.id.iv_analog_speaker).setOnClickListener(this);
		mIvSettings1 = (ImageView) findViewById(R.id.iv_settings1);
		mIvSettings1.setOnClickListener(this);
		mIvSettings2 = (ImageView) findViewById(R.id.iv_settings2);
		mIvSettings2.setOnClickListener(this);
		mIvSettings3 = (ImageView) findViewById(R.id.iv_settings3);
		mIvSettings3.setOnClickListener(this);
		mIvSettings1Arrow = (ImageView) findViewById(R.id.iv_settings1_arrow);
		mIvSettings1Arrow.setVisibility(View.INVISIBLE);
		mIvSettings2Arrow = (ImageView) findViewById(R.id.iv_settings2_arrow);
		mIvSettings2Arrow.setVisibility(View.INVISIBLE);
		mIvSettings3Arrow = (ImageView) findViewById(R.id.iv_settings3_arrow);
		mIvSettings3Arrow.setVisibility(View.INVISIBLE);

		mLaySubWoofer = (LinearLayout) findViewById(R.id.lay_sub_woofer);
		mLaySubWoofer.setVisibility(View.INVISIBLE);
		mIvSwfL = (ImageView) findViewById(R.id.iv_swf_l);
		mIvSwfL.setOnClickListener(this);
		mIvSwfLR = (ImageView) findViewById(R.id.iv_swf_lr);
		mIvSwfLR.setOnClickListener(this);
		mIvSwfAnalogL = (ImageView) findViewById(R.id.iv_swf_analog_l);
		mIvSwfAnalogL.setOnClickListener(this);
		mIvSwfAnalogLR = (ImageView) findViewById(R.id.iv_swf_analog_lr);
		mIvSwfAnalogLR.setOnClickListener(this);
		mIvSwfDisabled = (ImageView) findViewById(R.id.iv_swf_disabled);
		mIvSwfDisabled.setOnClickListener(this);

		mBtnBack = (ColorTextView) findViewById(R.id.btn_back);
		mBtnSet = (Button) findViewById(R.id.btn_set);
		mBtnSet.setOnClickListener(this);
		mBtnSet.setEnabled(false);
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		// Before the first setup is done, the back icon is replaced with a transparent one and the
		// menu is disabled, and procBack will not finish the screen.
		if(!mApp.isSpeakerSet(this)) {
			mBtnBack.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_back_transparent), null, null, null);
			setMenuEnabled(false);
			mIvSettings1.setImageResource(R.drawable.icon_speaker_settings1_selected);
		}
		// nParams[0] is the saved layout index, or -1 when none exists; nParams[1] is the saved
		// SW_ code.
		int[] nParams = mApp.getSpeakerSettingsIdx(this);
		if (nParams[0] == -1) {
			mBtnBack.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_back_transparent), null, null, null);
			setMenuEnabled(false);
			mIvSettings1.setImageResource(R.drawable.icon_speaker_settings1_selected);
		} else {
			procChangeSettings(nParams[0]);
			// An nParams[1] that matches no SW_ code selects no subwoofer button, so mSpIdx stays
			// unset.
			if (nParams[1] == SW_DIGITAL_1CH) {
				procSwfL();
			} else if (nParams[1] == SW_DIGITAL_2CH) {
				procSwfLR();
			} else if (nParams[1] == SW_ANALOG_1CH) {
				procSwfAnalogL();
			} else if (nParams[1] == SW_ANALOG_2CH) {
				procSwfAnalogLR();
			} else if (nParams[1] == SW_NONE) {
				procSwfDisabled();
			}
			// The restoring procSwf call enables Set, so it is disabled again; the saved choice
			// can only be sent again after the user makes a new selection.
			mBtnSet.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps on the same view id are dropped before dispatch.
		if (! ButtonUtil.isFastDoubleClick(v.getId())) {
			switch(v.getId()) {
				case R.id.iv_settings1 :
					procChangeSettings(1);
					break;

				case R.id.iv_settings2 :
					procChangeSettings(2);
					break;

				case R.id.iv_settings3 :
					procChangeSettings(3);
					break;

				case R.id.iv_swf_l :
					procSwfL();
					break;

				case R.id.iv_swf_lr :
					procSwfLR();
					break;

				case R.id.iv_swf_analog_l :
					procSwfAnalogL();
					break;

				case R.id.iv_swf_analog_lr :
					procSwfAnalogLR();
					break;

				case R.id.iv_swf_disabled :
					procSwfDisabled();
					break;

				case R.id.btn_set :
					procSet();
					break;

				default :
					// Ids not handled here, such as the digital and analog speaker images, fall
					// through to the base activity.
					super.onClick(v);
					break;
			}
		}
	}

	@Override
	protected void procBack() {
		// Back does nothing until a speaker setup has been saved once.
		if(mApp.isSpeakerSet(this)) {
			finish();
		}
	}

	private void procChangeSettings(int index) {
		// Resizes the subwoofer panel before any images change, then marks the chosen layout with
		// its selected icon and arrow.
		setMargin(index);
		if (index == 1) {
			mIvSettings1.setImageResource(R.drawable.icon_speaker_settings1_selected);
			mIvSettings2.setImageResource(R.drawable.btn_settings2_selector);
			mIvSettings3.setImageResource(R.drawable.btn_settings3_selector);
			mIvSettings1Arrow.setVisibility(View.VISIBLE);
			mIvSettings2Arrow.setVisibility(View.INVISIBLE);
			mIvSettings3Arrow.setVisibility(View.INVISIBLE);
			
			
		} else if (index == 2) {
			mIvSettings1.setImageResource(R.drawable.btn_settings1_selector);
			mIvSettings2.setImageResource(R.drawable.icon_speaker_settings2_selected);
			mIvSettings3.setImageResource(R.drawable.btn_settings3_selector);			
			mIvSettings1Arrow.setVisibility(View.INVISIBLE);
			mIvSettings2Arrow.setVisibility(View.VISIBLE);
			mIvSettings3Arrow.setVisibility(View.INVISIBLE);
		} else if (index == 3) {
			mIvSettings1.setImageResource(R.drawable.btn_settings1_selector);
			mIvSettings2.setImageResource(R.drawable.btn_settings2_selector);
			mIvSettings3.setImageResource(R.drawable.icon_speaker_settings3_selected);
			mIvSettings1Arrow.setVisibility(View.INVISIBLE);
			mIvSettings2Arrow.setVisibility(View.INVISIBLE);
			mIvSettings3Arrow.setVisibility(View.VISIBLE);			
		}

		// The index is stored even when it is outside 1 to 3; in that case no layout icon is
		// changed.
		mSettingsIdx = index;
		// Resets every subwoofer button to its unselected state, so a previous subwoofer choice no
		// longer shows.
		initSwf(mSettingsIdx);

		// Disables Set so that a subwoofer option has to be picked for the new layout.
		mBtnSet.setEnabled(false);
	}

	private void initSwf(int nSettingsIdx) {
		// Shows the panel with every option unselected; layout 3 offers no analog options.
		mLaySubWoofer.setVisibility(View.VISIBLE);

		mIvSwfL.setVisibility(View.VISIBLE);
		mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
		mIvSwfLR.setVisibility(View.VISIBLE);
		mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);		
		mIvSwfDisabled.setVisibility(View.VISIBLE);
		mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
		
		if (nSettingsIdx != 3) {
			mIvSwfAnalogL.setVisibility(View.VISIBLE);
			mIvSwfAnalogL.setImageResource(R.drawable.btn_swf_analog_l_selector);
			mIvSwfAnalogLR.setVisibility(View.VISIBLE);
			mIvSwfAnalogLR.setImageResource(R.drawable.btn_swf_analog_lr_selector);
		} else {
			// GONE rather than INVISIBLE, so the hidden analog buttons take up no space in layout
			// 3.
			mIvSwfAnalogL.setVisibility(View.GONE);
			mIvSwfAnalogLR.setVisibility(View.GONE);
		}
	}

	/**
	 * Digital 1ch maps layout 1 to 2, layout 2 to 4 and layout 3 to 8.
	 */
	private void procSwfL() {
		mSettingsSubIdx = SW_DIGITAL_1CH;

		mBtnSet.setEnabled(true);
		// Layouts 1 and 2 also reset the analog buttons; layout 3 skips them because initSwf hid
		// them.
		if (mSettingsIdx == 1 || mSettingsIdx == 2) {
			mIvSwfL.setImageResource(R.drawable.icon_swf_l_selected);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfAnalogL.setImageResource(R.drawable.btn_swf_analog_l_selector);
			mIvSwfAnalogLR.setImageResource(R.drawable.btn_swf_analog_lr_selector);
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			
			if (mSettingsIdx ==  1) {
				mSpIdx = 2;
			} else {
				mSpIdx = 4;
			}
		} else if (mSettingsIdx == 3) {
			mIvSwfL.setImageResource(R.drawable.icon_swf_l_selected);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			mSpIdx = 8;
		}
	}

	/**
	 * Digital 2ch maps layout 1 to 18, layout 2 to 20 and layout 3 to 24.
	 */
	private void procSwfLR() {
		mSettingsSubIdx = SW_DIGITAL_2CH;

		mBtnSet.setEnabled(true);
		if (mSettingsIdx == 1 || mSettingsIdx == 2) {
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.icon_swf_lr_selected);					
			mIvSwfAnalogL.setImageResource(R.drawable.btn_swf_analog_l_selector);
			mIvSwfAnalogLR.setImageResource(R.drawable.btn_swf_analog_lr_selector);
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			if (mSettingsIdx == 1) {
				mSpIdx = 18;
			} else {
				mSpIdx = 20;
			}
		} else if (mSettingsIdx == 3) {
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.icon_swf_lr_selected);
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			mSpIdx = 24;
		}
	}

	/**
	 * Analog 1ch maps layout 1 to 5 and layout 2 to 6; with layout 3 it sets the SW_ code and
	 * enables Set but leaves mSpIdx at its previous value.
	 */
	private void procSwfAnalogL() {
		mSettingsSubIdx = SW_ANALOG_1CH;

		mBtnSet.setEnabled(true);
		if (mSettingsIdx == 1 || mSettingsIdx == 2) {	
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfAnalogL.setImageResource(R.drawable.icon_swf_analog_l_selected);
			mIvSwfAnalogLR.setImageResource(R.drawable.btn_swf_analog_lr_selector);	
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			if (mSettingsIdx == 1) {
				mSpIdx = 5;
			} else {
				mSpIdx = 6;
			}
		}
	}

	/**
	 * Analog 2ch maps layout 1 to 21 and layout 2 to 22, with the same layout 3 behavior as analog
	 * 1ch.
	 */
	private void procSwfAnalogLR() {
		mSettingsSubIdx = SW_ANALOG_2CH;

		mBtnSet.setEnabled(true);
		if (mSettingsIdx == 1 || mSettingsIdx == 2) {	
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfAnalogL.setImageResource(R.drawable.btn_swf_analog_l_selector);
			mIvSwfAnalogLR.setImageResource(R.drawable.icon_swf_analog_lr_selected);		
			mIvSwfDisabled.setImageResource(R.drawable.btn_swf_disabled_selector);
			if (mSettingsIdx == 1) {
				mSpIdx = 21;
			} else {
				mSpIdx = 22;
			}
		}
	}

	/**
	 * No subwoofer maps layout 1 to 1, layout 2 to 3 and layout 3 to 7.
	 */
	private void procSwfDisabled() {
		mSettingsSubIdx = SW_NONE;

		mBtnSet.setEnabled(true);
		if (mSettingsIdx == 1 || mSettingsIdx == 2) {	
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfAnalogL.setImageResource(R.drawable.btn_swf_analog_l_selector);
			mIvSwfAnalogLR.setImageResource(R.drawable.btn_swf_analog_lr_selector);
			mIvSwfDisabled.setImageResource(R.drawable.icon_swf_disabled_selected);
			if (mSettingsIdx == 1) {
				mSpIdx = 1;
			} else {
				mSpIdx = 3;
			}
		} else if (mSettingsIdx == 3) {
			mIvSwfL.setImageResource(R.drawable.btn_swf_l_selector);
			mIvSwfLR.setImageResource(R.drawable.btn_swf_lr_selector);
			mIvSwfDisabled.setImageResource(R.drawable.icon_swf_disabled_selected);
			mSpIdx = 7;
		}
	}

	private void procSet() {
		LogUtil.v(TAG,"set speaker settings, mSettingsIdx=" + mSettingsIdx + ", mSettingsSubIdx=" + mSettingsSubIdx);
		// The packet goes out first, using the mSpIdx value left by the last subwoofer handler.
		dealWithSH6000(mSpIdx);
		resetSpeakerType();
		// isSpeakerSet is read before setSpeakerSet marks setup as done, so the jump to the main
		// screen happens only on the first save.
		mApp.setSpeakerSettingsIdx(this, mSettingsIdx, mSettingsSubIdx);
		if(!mApp.isSpeakerSet(this)) {
			mApp.setSpeakerSet(this, true);
			mApp.jump(this, ZTuneMain.class);
		}
		finish();
	}

	// resets stored speaker types that do not fit the new speaker settings
	private void resetSpeakerType() {
		// Types below 4 are kept. Types 4 and 5 are reset to 0 under layout 1, type 6 is reset
		// when there is no subwoofer, and type 7 survives only with analog 2ch.
		int nSpeakerType = SpGeqPro.getGeqProSpeakerType(this);
		if (nSpeakerType >= 4) {
			switch (nSpeakerType) {
				case 4 :
				case 5 :
					if (mSettingsIdx == 1) {
						SpGeqPro.setGeqProSpeakerType(this, 0);
					}
					break;
					
				case 6:
					if (mSettingsSubIdx == SW_NONE) {
						SpGeqPro.setGeqProSpeakerType(this, 0);
					}
					break;
					
				case 7:
					if (mSettingsSubIdx != SW_ANALOG_2CH) {
						SpGeqPro.setGeqProSpeakerType(this, 0);
					}
					break;
			}
		}

		int nMemIdx;
		// Applies the same rules to every user memory from 0 through MAX_CUSTOM_MEMORY_IDX
		// inclusive.
		for (nMemIdx = 0; nMemIdx <= MAX_CUSTOM_MEMORY_IDX; nMemIdx++) {
			nSpeakerType = SpGeqUser.getGeqUserSpeakerType(this, nMemIdx);
			if (nSpeakerType >= 4) {
				switch (nSpeakerType) {
					case 4 :
					case 5 :
						if (mSettingsIdx == 1) {
							SpGeqUser.setGeqUserSpeakerType(this, nMemIdx, 0);
						}
						break;
					
					case 6:
						if (mSettingsSubIdx == SW_NONE) {
							SpGeqUser.setGeqUserSpeakerType(this, nMemIdx, 0);
						}
						break;
						
					case 7:
						if (mSettingsSubIdx != SW_ANALOG_2CH) {
							SpGeqUser.setGeqUserSpeakerType(this, nMemIdx, 0);
						}
						break;
				}
			}
		}
	}

	private boolean dealWithSH6000(int nSpIdx) {
		boolean bSent = false;

		// The packet is built into a fixed 128-byte buffer, and only the length returned by
		// SetSpeakerSettingsPack is sent.
		byte[] szPacket = new byte[128];
		// checkParamCalc runs before mParamCalc is used.
		checkParamCalc();
		// Without a USB connection nothing is sent and the method returns false, but procSet still
		// saves the settings.
		if(isUsbConnect()) {
			int nPacketLen = mParamCalc.SetSpeakerSettingsPack(nSpIdx, szPacket);
			mUsbService.sendData(szPacket, 0, nPacketLen);
			bSent = true;
		}

		return bSent;
	}

	@Override
	protected void onNoticePressed() {
		// Both branches forward to the base handler, so navigation happens whether or not Set is
		// enabled.
		if (!mBtnSet.isEnabled()) {			
			jump2Notice();
		} else {
			jump2Notice();
		}
	}

	private void jump2Notice() {
		super.onNoticePressed();
	}

	/**
	 * The empty body means pressing the speaker settings menu item does nothing on this screen.
	 */
	@Override
	protected void onSpeakerSettingPressed() {
	}

	@Override
	public void onEqualizerProPressed() {
		// As with the notice menu, both branches forward to the base handler.
		if (!mBtnSet.isEnabled()) {			
			jump2EqualizerPro();
		} else {
			jump2EqualizerPro();
		}
	}

	private void jump2EqualizerPro() {
		super.onEqualizerProPressed();
	}

	@Override
	protected void onUsbTestPressed() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		// Back always closes the screen here, unlike procBack. If setup is incomplete, it first
		// flags the recover UI when USB is connected and detaches this screen's listeners from the
		// USB service.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mApp.isSpeakerSet(this)) {
				if(isUsbConnect()) {
					mApp.setShowRecoverUI(true);
				}
				if(mUsbService != null) {
					mUsbService.setOnUsbStatusChangedListener(null);
					mUsbService.setOnDataRecvListener(null);
				}
			}
			finish();
		} else {
			// All keys other than back are handled by the base activity.
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}

	private void setMargin(int index) {
		// Layouts 1 and 2 use the screen width minus 100, and layout 3 uses four fifths of it. For
		// a 1080 px screen that is 980 and 864; any other index leaves the width unchanged.
		ViewGroup.LayoutParams layoutParams = mLaySubWoofer.getLayoutParams();
		if (index == 1) {
			layoutParams.width = ZTuneApp.getScreenWidth() - 100;
		}
		if (index == 2) {
			layoutParams.width = ZTuneApp.getScreenWidth() - 100;
		}
		if (index == 3) {
			layoutParams.width = ZTuneApp.getScreenWidth() * 4/5;
		}
		mLaySubWoofer.setLayoutParams(layoutParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The recover check runs only while speaker setup has not been saved.
		if(!mApp.isSpeakerSet(this)) {
			checkShowRecoverUI();
		}
	}
	
	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		if (USB_STATE_SOFT_CONNECT == nUsbStatus) {
			LogUtil.v(TAG, "msg: USB_STATE_SOFT_CONNECT");
			// Stops the enumeration timer once the soft connect arrives.
			TimerUtil.killTimer(mEnumTimer);
			// In the foreground, an unset speaker shows the recover dialog immediately and clears
			// the flag; in the background, only the flag is set. Once setup is saved, the screen
			// sets the flag and closes.
			if(!mApp.isSpeakerSet(this)) {
				if(!mApp.isBackground(this)) {
					mApp.setShowRecoverUI(false);
					showRecoverConfirmDialog();
				} else {
					mApp.setShowRecoverUI(true);
				}
			} else {
				mApp.setShowRecoverUI(true);
				finish();
			}
		} else {
			super.onUsbStatusChanged(nUsbStatus);
			// A pull-out also sets the hands-free menu flag after the base class has handled it.
			if(nUsbStatus == USB_STATE_PULLED_OUT) {
				setMenuFlag(MENU_POSITION_HANDS_FREE, 1);
			}
		}
	}
}
