/*
 * Implements a time-alignment screen where the user sets a delay distance and a mute state for up
 * to eight speaker channels and picks a vehicle type, then sends the matching parameter packets
 * over USB. Plus/minus taps, held-button messages through mHandler and drags on the seat view all
 * go through updateDelayParams, which updates mTAData, the bar label and SpTa storage. After that,
 * dealWithSH4000 or dealWithSH4020 builds a packet, chosen by mApp.getZ3Ver(). The bar array
 * mTARejustView, mTAData and mSelPos are shared by every path. A bar's state (1 selected, 0 not)
 * and speaker status (0 enabled, 1 muted) decide its icon, its buttons and the seat view.
 * initViews creates the bars, initData loads their values and hides them, and setSpeakers in
 * onResume decides which ones show; in digital 2-channel mode channel 7 mirrors channel 6.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.adapter.PopupListAdapter;
import com.brilerel.ztune.bean.TimeAlignData;
import com.brilerel.ztune.module.help.TAHelp;
import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.view.ColorTextView;
import com.brilerel.ztune.tools.view.CustomButton;
import com.brilerel.ztune.tools.view.TARejustSeatView;
import com.brilerel.ztune.tools.view.TARejustView;
import com.brilerel.ztune.tools.view.TASlideSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.CMSetActivity;
import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

/**
 * 	@brief	时间校正主界面
 */
public class Z3TimeAlignment extends CMSetActivity {
	/**
	 * Handler message codes: reduce and increase at DELAY_STEP, and the _FAST pair at a fixed step
	 * of 3.5.
	 */
	private final static int MSG_REDUCE 		= 1;
	private final static int MSG_INCREASE 		= 2;
	private final static int MSG_REDUCE_FAST 	= 3;
	private final static int MSG_INCREASE_FAST 	= 4;
	
	/**时间校正界面数据*/
	private TimeAlignData mTAData = new TimeAlignData();
	/**Data For TA Rejust View*/
	private TARejustView[] mTARejustView;
	/**当前被选中的TA调节条ID*/
	private int mSelPos = -1;
	/**TA滑块开关*/
	private TASlideSwitch mSwitchView;
	/**下拉菜单*/
	private TextView mTvOption;
	/**车型选项*/
	private ColorTextView mTvVehicleType;
	/**扬声器未选中图标*/
	private int mSpeakerNormal[] = {R.drawable.iv_speaker_tw_left_normal_selector				// TW L
									, R.drawable.iv_speaker_tw_right_normal_selector			// TW R
									, R.drawable.iv_speaker_wf_left_normal_selector			// WF FL
									, R.drawable.iv_speaker_wf_right_normal_selector			// WF FR
									, R.drawable.iv_speaker_wf_left_normal_selector			// WF RL
									, R.drawable.iv_speaker_wf_right_normal_selector			// WF RR
									, R.drawable.iv_speaker_sw_left_normal_selector			// SW L
									, R.drawable.iv_speaker_sw_right_normal_selector			// SW R
	};
	/**扬声器选中图标*/
	private int mSpeakerSelected[] = {R.drawable.iv_speaker_tw_left_selected_selector		// TW L
									, R.drawable.iv_speaker_tw_right_selected_selector		// TW R
									, R.drawable.iv_speaker_wf_left_selected_selector			// WF FL
									, R.drawable.iv_speaker_wf_right_selected_selector		// WF FR
									, R.drawable.iv_speaker_wf_left_selected_selector			// WF RL
									, R.drawable.iv_speaker_wf_right_selected_selector		// WF RR
									, R.drawable.iv_speaker_sw_left_selected_selector			// SW L
									, R.drawable.iv_speaker_sw_right_selected_selector		// SW R
	};
	/**扬声器禁用图标*/
	private int mSpeakerDisabled[] = {R.drawable.iv_speaker_tw_left_disabled_selector		// TW L
									, R.drawable.iv_speaker_tw_right_disabled_selector		// TW R
									, R.drawable.iv_speaker_wf_left_disabled_selector			// WF FL
									, R.drawable.iv_speaker_wf_right_disabled_selector		// WF FR
									, R.drawable.iv_speaker_wf_left_disabled_selector			// WF RL
									, R.drawable.iv_speaker_wf_right_disabled_selector		// WF RR
									, R.drawable.iv_speaker_sw_left_disabled_selector			// SW L
									, R.drawable.iv_speaker_sw_right_disabled_selector		// SW R
	};
	/**车型下拉菜单*/
	private PopupWindow mPopVehicleType;
	/**车型列表*/
	private PopupListAdapter mVehicleAdapter;
	/**调节条布局容器*/
	private RelativeLayout mRelativeLayout;
	/**调校座位*/
	private TARejustSeatView mTaSeat;
	/**帮助提示覆盖层*/
	private View mLayCover;
	/**帮助提示*/
	private LinearLayout mLayHelp;
	/**帮助实现类*/
	private TAHelp mTAHelp;
	/**帮助动画（初次进入）*/
	private ViewFlipper mViewFlipper;
	/**帮助提示点1*/
	private ImageView mIvDot1;
	/**帮助提示点2*/
	private ImageView mIvDot2;
	/** 帮助动画（DEMO）*/
	private ImageView mIvHelp2;
	
    /**
     * Each message performs exactly one step on the channel carried in msg.obj. It passes
     * rejustBtn false, so the buttons are not re-evaluated during a held press, and checkTime
     * false.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REDUCE:
				// sendMessage stores the channel index as a String, so it is parsed back to an int
				// here.
				procReduce(Integer.parseInt((String) msg.obj), DELAY_STEP, false, false);
				break;
			case MSG_INCREASE:
				procIncrease(Integer.parseInt((String) msg.obj), DELAY_STEP, false, false);
				break;
			case MSG_REDUCE_FAST:
				procReduce(Integer.parseInt((String) msg.obj), 3.5f, false, false);
				break;
			case MSG_INCREASE_FAST:
				procIncrease(Integer.parseInt((String) msg.obj), 3.5f, false, false);
				break;
			}
			
		}
	};
	
	/**
	 * Queues a new Message on mHandler instead of stepping directly, so the step runs later from
	 * the handler's queue rather than inside the button listener.
	 */
	private void sendMessage(int msgID, int nPos) {
		Message msg = new Message();
		msg.what 	= msgID;
		msg.obj 	= String.valueOf(nPos);
		mHandler.sendMessage(msg);
	}
	

	/**
	 * The order here matters: the content view must be set before initViews looks up views, and
	 * initViews must create the bars before initData fills them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lay_time_alignment);
		TAG 		= "Z3TimeAlignment";
		
		initViews();
		// The fourth flag carries the device version from mApp.getZ3Ver(); the other flags are
		// fixed at 1.
		initData(new int[] { 
				1
		  	  , 1
		  	  , 1
		  	  , mApp.getZ3Ver()
		  	  , 1
		});
	}
	
	/**
	 * initAllChannels must run before initSwitchView, because the switch listener iterates
	 * mTARejustView to relabel every bar.
	 */
	protected void initViews() {
		super.initViews();

		mTvOption 	= (TextView) findViewById(R.id.tv_option);
		mTvVehicleType 	= (ColorTextView) findViewById(R.id.tv_vehicle_type);
		mTvVehicleType.setOnClickListener(this);
		
		findViewById(R.id.btn_default).setOnClickListener(this);
		
		// 初始化调节bar
		mTARejustView = new TARejustView[8];
		// Fills the eight-slot array allocated just above, one entry per channel in the order TW
		// L, TW R, WF FL, WF FR, WF RL, WF RR, SW L, SW R.
		initAllChannels();
		
		initSwitchView();
		
		initSeat();
		
		initHelp();
	}

	/**
	 * Picks the centre layout from the speaker settings. When nParams[1] is 5, nParams[0] 1 gives
	 * center1 and 2 or 3 give center3. Otherwise the digital 2-channel case gives center4 and
	 * every other case center2. It then binds all eight bars from that layout.
	 */
	private void initAllChannels() {
		LinearLayout linearLayout = null;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		
		int[] nParams = mApp.getSpeakerSettingsIdx(this);
		if (nParams[1] == 5) {
			if (nParams[0] == 1) {
				linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.lay_time_alignment_center1, null);
			} else if (nParams[0] == 2 || nParams[0] == 3) {
				linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.lay_time_alignment_center3, null);
			}
			
		} else {
			if (isDigital2Ch()) {
				linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.lay_time_alignment_center4, null);
			} else {
				linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.lay_time_alignment_center2, null);
			}
		}
		linearLayout.setLayoutParams(layoutParams);
		
		mRelativeLayout = (RelativeLayout) findViewById(R.id.lay_center); 
		// Clearing the container first lets recoverParams call this again without stacking a
		// second layout; the bar references are replaced by the fresh lookups below.
		mRelativeLayout.removeAllViews();
		mRelativeLayout.addView(linearLayout);
		
		// 初始化Channel
		int[][] resID = new int[][] {
				  {R.id.lay_tw_l, R.string.label_tw_l}
				, {R.id.lay_tw_r, R.string.label_tw_r}
				, {R.id.lay_wf_fl, R.string.label_wf_fl}
				, {R.id.lay_wf_fr, R.string.label_wf_fr}
				, {R.id.lay_wf_rl, R.string.label_wf_rl}
				, {R.id.lay_wf_rr, R.string.label_wf_rr}
				, {R.id.lay_sw_l, R.string.label_sw_l}
				, {R.id.lay_sw_r, R.string.label_sw_r}
				
		};
		
		// Row i of resID holds the layout id and label string for channel i, so the row order must
		// match the channel order used by the icon arrays and by SpTa.
		for (int i = 0; i < mTARejustView.length; i++) {
			mTARejustView[i] = (TARejustView) findViewById(resID[i][0]);
			initChannel(mTARejustView[i], resID[i][1], i);
		}
	}
	
	/**
	 * Binds one bar's label and its four kinds of listener. nPos is captured by every callback, so
	 * each bar always acts on its own channel index.
	 */
	private void initChannel(final TARejustView view, int resID, final int nPos) {
		view.initViews();
		view.setLabel(resID);
		
		// Channel Selected Listener
		if (!(nPos == 7 && isDigital2Ch())) {
			// In digital 2-channel mode channel 7 gets no selection listener, so tapping that bar
			// cannot select it; it only mirrors channel 6.
			setOnSelectedListener(view, nPos);
		}
		
		// Channel Reduce Listener
		view.setOnReduceListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View v) {
				// A single tap steps by DELAY_STEP, refreshes the buttons and passes checkTime
				// true.
				procReduce(nPos, true);
			}
			
			@Override
			public void onLongClick(View v) {
				// A long press queues normal-speed steps and a longer press queues fast steps;
				// each message moves the value by one step.
				sendMessage(MSG_REDUCE, nPos);
			}

			@Override
			public void onLongLongClick(View v) {
				sendMessage(MSG_REDUCE_FAST, nPos);
			}

			@Override
			public void onLongClickOver(View v) {
				// Because the handler steps skip the button refresh, the enabled state of reduce
				// and increase is recomputed once the press ends.
				setRejustButton(nPos);
			}
		});
		
		// Channel Increase Listener
		view.setOnIncreaseListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View v) {
				procIncrease(nPos, true);
			}
			
			@Override
			public void onLongClick(View v) {
				sendMessage(MSG_INCREASE, nPos);
			}

			@Override
			public void onLongLongClick(View v) {
				sendMessage(MSG_INCREASE_FAST, nPos);
			}

			@Override
			public void onLongClickOver(View v) {
				setRejustButton(nPos);
			}
		});
		
		// Channel Speaker Listener
		view.setOnSpeakerClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the speaker icon toggles mute. Channel 7 in digital 2-channel mode
				// redirects to channel 6, and updateSpeakerStatus then copies channel 6's icon
				// onto channel 7.
				if (nPos == 7 && isDigital2Ch()) {
					// 默认操作SwfL
					setTaMuteParams(6);
				} else {
					setTaMuteParams(nPos);
				}
			}
		});
	}
	
	private void setOnSelectedListener(TARejustView view, final int nPos) {
		view.setOnSelectedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A muted bar (speaker status 1) ignores taps, so a muted channel can only become
				// selected through a plus/minus press or setSelected calls.
				if (mTARejustView[nPos].getSpeakerStatus() != 1) {
					setSelected(nPos);
				}
			}
		});
	}
	
	/**
	 * Records the selection, then walks every bar so exactly one shows state 1 and its icon and
	 * button enabling match. The subwoofer pair is synced before the seat view is redrawn for the
	 * new channel.
	 */
	private void setSelected(int nSelPos) {
		mSelPos = nSelPos;
		for (int i = 0; i < mTARejustView.length; i++) {
			setViewSelected(i, i == nSelPos);
			setRejustButton(i);
		}
		
		if (isDigital2Ch()) {
			// 同步SwfL SwfR speaker status
			syncSwSpeakerStatus();
		}
		setRejustSeat(nSelPos);
	}
	
	/**
	 * A muted channel shows the disabled icon whether selected or not; an enabled channel shows
	 * the selected icon when selected and the normal icon otherwise.
	 */
	private void setViewSelected(int nPos, boolean selected) {
		if (selected) {
			mTARejustView[nPos].setState(1);
			if (mTARejustView[nPos].getSpeakerStatus() == 0) {
				mTARejustView[nPos].setSpeakerResource(mSpeakerSelected[nPos]);
			} else {
				mTARejustView[nPos].setSpeakerResource(mSpeakerDisabled[nPos]);
			}
		} else if (!selected) {
			mTARejustView[nPos].setState(0);
			if (mTARejustView[nPos].getSpeakerStatus() == 0) {
				mTARejustView[nPos].setSpeakerResource(mSpeakerNormal[nPos]);
			} else {
				mTARejustView[nPos].setSpeakerResource(mSpeakerDisabled[nPos]);
			}
		}
	}
	
	/**
	 * SwfL/SwfR同步扬声器状态
	 */
	private void syncSwSpeakerStatus() {
		// Channel 7 copies both speaker status and icon variant from channel 6, and channel 6's
		// selected state picks selected or normal. For example, if channel 6 is selected and
		// enabled, channel 7 gets status 0 and the selected icon.
		if (mTARejustView[6].getState() == 1) {
			if (mTARejustView[6].getSpeakerStatus() == 0) {
				// SwfL Normal, 同步SwfR状态
				mTARejustView[7].setSpeakerStatus(0);
				mTARejustView[7].setSpeakerResource(mSpeakerSelected[7]);
				
			} else {
				// SwfL Disabled, 同步SwfR状态
				mTARejustView[7].setSpeakerStatus(1);
				mTARejustView[7].setSpeakerResource(mSpeakerDisabled[7]);
			}
		} else {
			if (mTARejustView[6].getSpeakerStatus() == 0) {
				// SwfL Normal, 同步SwfR状态
				mTARejustView[7].setSpeakerStatus(0);
				mTARejustView[7].setSpeakerResource(mSpeakerNormal[7]);
				
			} else {
				// SwfL Disabled, 同步SwfR状态
				mTARejustView[7].setSpeakerStatus(1);
				mTARejustView[7].setSpeakerResource(mSpeakerDisabled[7]);
			}
		}
	}
	
	/**
	 * 设置禁言开关
	 * @param nPos channel idx, 0-7
	 */
	private void setTaMuteParams(int nPos) {
		// Toggles mute for one channel and persists the result under the current memory index and
		// vehicle type. The four branches cover selected or unselected combined with enabled or
		// muted; only the icon variant differs between the selected and unselected branches.
		int nMemIdx 	= mApp.getCurMemoryIndex();
		int nVehicleType = mVehicleAdapter.getSelPos();
		int nState = mTARejustView[nPos].getState();
		if (nState == 1) {
			int nSpeakerStatus = mTARejustView[nPos].getSpeakerStatus();
			// 选中，不禁用 -> 选中，禁用
			if (nSpeakerStatus == 0) {
				// Enabled to muted: the bar is disabled and shows the disabled icon.
				updateSpeakerStatus(nPos, false, mSpeakerDisabled[nPos]);
				
				// The seat view is greyed out only when the channel being muted is the one on
				// display.
				if (mSelPos != -1 && mSelPos == nPos) {
					mTaSeat.setEnabled(false);
					// The background image depends on whether the 720p resource set is in use.
					mTaSeat.setDrawableBg(getResources().getDrawable((!ZTuneApp.is720P()) ? R.drawable.bg_seat_rejust_bg_disabled : R.drawable.bg_seat_rejust_bg_disabled_720p));
				}
				
				// Storage, the device packet and the unsaved mark are all handled by
				// updateMuteParams.
				updateMuteParams(nMemIdx, nVehicleType, nPos, TA_MUTE_ON);
			// 选中，禁用 -> 选中，不禁用
			} else if (nSpeakerStatus == 1){
				updateSpeakerStatus(nPos, true, mSpeakerSelected[nPos]);
				// After unmuting, the buttons are recomputed from the stored distance, so a
				// channel sitting at the minimum or maximum gets only one direction.
				setRejustButton(nPos);
				
				if (mSelPos != -1 && mSelPos == nPos) {
					mTaSeat.setEnabled(true);
					
					mTaSeat.setDrawableBg(getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_bg_normal_720p : R.drawable.bg_seat_rejust_bg_normal));
				}
				
				updateMuteParams(nMemIdx, nVehicleType, nPos, TA_MUTE_OFF);
			}
		} else if (nState == 0) {
			int nSpeakerStatus = mTARejustView[nPos].getSpeakerStatus();
			// 未选中，不禁用 -> 未选中，禁用
			if (nSpeakerStatus == 0) {
				updateSpeakerStatus(nPos, false, mSpeakerDisabled[nPos]);
				
				if (mSelPos != -1 && mSelPos == nPos) {
					mTaSeat.setEnabled(false);
					mTaSeat.setDrawableBg(getResources().getDrawable((!ZTuneApp.is720P()) ? R.drawable.bg_seat_rejust_bg_disabled : R.drawable.bg_seat_rejust_bg_disabled_720p));
				}
				
				updateMuteParams(nMemIdx, nVehicleType, nPos, TA_MUTE_ON);
				
			// 未选中，禁用 -> 未选中，不禁用
			} else if (nSpeakerStatus == 1){
				// Same as the selected unmute path, but the bar is unselected, so it returns to
				// the normal icon.
				updateSpeakerStatus(nPos, true, mSpeakerNormal[nPos]);
				setRejustButton(nPos);
				
				if (mSelPos != -1 && mSelPos == nPos) {
					mTaSeat.setEnabled(true);
					
					mTaSeat.setDrawableBg(getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_bg_normal_720p : R.drawable.bg_seat_rejust_bg_normal));
				}
				
				updateMuteParams(nMemIdx, nVehicleType, nPos, TA_MUTE_OFF);
			}
		}
		
	}
	
	/**
	 * Sets the enabled flag and the matching status (enabled gives 0, muted gives 1) and the icon.
	 * For channel 6 in digital 2-channel mode, only the icon is mirrored to channel 7; channel 7's
	 * status is synced separately in syncSwSpeakerStatus.
	 */
	private void updateSpeakerStatus(final int nPos, boolean enabled, int resID) {
		mTARejustView[nPos].setEnabled(enabled);
		mTARejustView[nPos].setSpeakerStatus((enabled) ? 0 : 1);
		mTARejustView[nPos].setSpeakerResource(resID);
		if (nPos == 6 && isDigital2Ch()) {
			// resID is compared with the current slot-6 entries, which the subwoofer setup methods
			// may have replaced with analog variants, so the mirror follows whichever set is
			// active.
			if (resID == mSpeakerDisabled[6]) {
				mTARejustView[7].setSpeakerResource(mSpeakerDisabled[7]);
			} else if (resID == mSpeakerNormal[6]) {
				mTARejustView[7].setSpeakerResource(mSpeakerNormal[7]);
			} else if (resID == mSpeakerSelected[6]) {
				mTARejustView[7].setSpeakerResource(mSpeakerSelected[7]);
			}
		}
	}
	
	/**
	 * The order is: store the mute value, send it to the device, then mark the parameters for this
	 * memory and vehicle type as needing a save.
	 */
	private void updateMuteParams(int nMemIdx, int nVehicleType, int nPos, int nMuteOnOff) {
		// Update Mute Parameters
		SpTa.setTaMuteParams(this, nMemIdx, nVehicleType, nPos, nMuteOnOff);
		
		// Adjust Ta Mute Parameters, nMuteOnOff[0开, 1关]
		dealWithSH4001(nPos, nMuteOnOff);
		
		// Mark Need Save ID
		SpTa.setNeedSaveTaParams(this, nMemIdx, nVehicleType, true);
	}
	
	/**
	 * Builds the mute packet in a 128-byte buffer and logs it as hex. It is sent only while USB is
	 * connected, with no debug-mode path, and the send time is recorded in mApp.
	 */
	private void dealWithSH4001(int nChannelIdx, int nMuteOnOff) {
		byte[] 		szPacket = new byte[128];
		checkParamCalc();
		
		if (isUsbConnect()) {
			int nPacketLen = mParamCalc.AdjustTaMuteParamsPack(nChannelIdx, nMuteOnOff, szPacket);
			CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
			mUsbService.sendData(szPacket, 0, nPacketLen);
			mApp.setLastSendTime(System.currentTimeMillis());
		}
	}
	
	/**
	 * Redraws the seat view for one channel. The background follows that channel's speaker status.
	 * The speaker image pair (dim and lit) follows the channel group, with analog art for the rear
	 * woofers when nParams[0] is 3 and for the subwoofers when nParams[1] is 3 or 4.
	 */
	private void setRejustSeat(int nPos) {
		int resIDTotal[][] 	= { 
				{ 
				  R.drawable.bg_seat_rejust_bg_normal						//[0] 全背景
				, R.drawable.bg_seat_rejust_bg_disabled					//[1] 全背景禁用
				, R.drawable.icon_seat_rejust_tw							//[2] TW(L R)不可用
				, R.drawable.icon_seat_rejust_tw_light						//[3] TW(L R)可用
				, R.drawable.icon_seat_rejust_wf							//[4] WF(FL、FR、RL、RR)不可用
				, R.drawable.icon_seat_rejust_wf_light					//[5] WF(FL、FR、RL、RR)可用
				, R.drawable.icon_seat_rejust_wf_analog					//[6] WF(FL、FR、RL、RR)不可用
				, R.drawable.icon_seat_rejust_wf_analog_light			//[7] WF(FL、FR、RL、RR)可用
				, R.drawable.icon_seat_rejust_sw_left_analog				//[8] SWF(L R)不可用
				, R.drawable.icon_seat_rejust_sw_left_analog_light		//[9] SWF(L R)可用
				, R.drawable.icon_seat_rejust_sw							//[10] SWF(L R)不可用
				, R.drawable.icon_seat_rejust_sw_light					//[11] SWF(L R)可用
				},
				{ 
				  R.drawable.bg_seat_rejust_bg_normal_720p						//[0] 全背景
				, R.drawable.bg_seat_rejust_bg_disabled_720p					//[1] 全背景禁用
				, R.drawable.icon_seat_rejust_tw_720p							//[2] TW(L R)不可用
				, R.drawable.icon_seat_rejust_tw_light_720p						//[3] TW(L R)可用
				, R.drawable.icon_seat_rejust_wf_720p							//[4] WF(FL、FR、RL、RR)不可用
				, R.drawable.icon_seat_rejust_wf_light_720p					//[5] WF(FL、FR、RL、RR)可用
				, R.drawable.icon_seat_rejust_wf_analog_720p					//[6] WF(FL、FR、RL、RR)不可用
				, R.drawable.icon_seat_rejust_wf_analog_light_720p			//[7] WF(FL、FR、RL、RR)可用
				, R.drawable.icon_seat_rejust_sw_left_analog_720p				//[8] SWF(L R)不可用
				, R.drawable.icon_seat_rejust_sw_left_analog_light_720p		//[9] SWF(L R)可用
				, R.drawable.icon_seat_rejust_sw_720p							//[10] SWF(L R)不可用
				, R.drawable.icon_seat_rejust_sw_light_720p					//[11] SWF(L R)可用
				},				
		};
		
		// Row 1 of the table holds the 720p art and row 0 the default art; both rows share the
		// same index layout.
		int resID[] = ZTuneApp.is720P() ? resIDTotal[1] : resIDTotal[0];
		Resources resources = getResources();
		if (mTARejustView[nPos].getSpeakerStatus() == 0) {
			mTaSeat.setEnabled(true);
			
			mTaSeat.setDrawableBg(resources.getDrawable(resID[0]));
		} else {
			mTaSeat.setEnabled(false);

			mTaSeat.setDrawableBg(resources.getDrawable(resID[1]));
		}
		
		LogUtil.v(TAG, "seat enabled: " + mTaSeat.isEnabled());
		
		switch (nPos) {
		case 0:	// TWL
		case 1:	// TWR
			mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[2]));
			mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[3]));
			break;
		case 2:	// WFFL
		case 3: // WFFR
			mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[4]));
			mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[5]));
			break;
		case 4: // WFRL
		case 5: // WFRR
			int[] nParams 	= mApp.getSpeakerSettingsIdx(this);
			// Only a speaker setting of 3 uses the analog rear-woofer images; every other value
			// reuses the front woofer images at indexes 4 and 5.
			if (nParams[0] == 3) {	// 3-analog
				mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[6]));
				mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[7]));
			} else {				// 2, 3-digital
				mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[4]));
				mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[5]));
			}
			break;
		case 6: // SWFL
		case 7: // SWFR
			int[] nParams2 	= mApp.getSpeakerSettingsIdx(this);
			if (nParams2[1] == 3 // analog
				|| nParams2[1] == 4) { // analog
				mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[8]));
				mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[9]));
			} else {
				mTaSeat.setDrawableSpeaker(resources.getDrawable(resID[10]));
				mTaSeat.setDrawableSpeakerLight(resources.getDrawable(resID[11]));
			}
			break;
		}
		// Passing the data and the channel lets the seat view place its marker for that channel's
		// value; invalidate forces the redraw.
		mTaSeat.setTAData(mTAData, nPos);
		mTaSeat.invalidate();
	}
	
	/**
	 * Tap entry point: one DELAY_STEP, with the buttons refreshed right away.
	 */
	private void procReduce(int nChannelIdx, boolean checkTime) {
		procReduce(nChannelIdx, DELAY_STEP, true, checkTime);
	}
	
	/**
	 * Selects the channel first so the seat view follows it, and does nothing while the channel is
	 * muted. It subtracts fStep unless the value already equals the channel's lower reference. For
	 * example, a fast step moves 20 to 16.5. Z3_FD devices then get a packet for this channel
	 * only, Z3_FDTD devices get all eight channels, and other versions only store the value.
	 */
	private void procReduce(int nChannelIdx, float fStep, boolean rejustBtn, boolean checkTime) {
		if (mSelPos != nChannelIdx) {
			setSelected(nChannelIdx);
		}
		
		int nSpeakerStatus = mTARejustView[nChannelIdx].getSpeakerStatus();
		
		if (nSpeakerStatus != 1) {
			float fActual = mTAData.getActual(nChannelIdx);
			// The guard uses exact equality with the lower reference, so the step is skipped only
			// when the value sits on it exactly.
			if (fActual != mTAData.getReferMin(nChannelIdx)) {
				updateDelayParams(nChannelIdx, fActual - fStep, rejustBtn);
				
				refreshSeatPos(nChannelIdx);
				if (mApp.getZ3Ver() == Z3_FD) {
					dealWithSH4000(nChannelIdx, checkTime);
					
				} else if (mApp.getZ3Ver() == Z3_FDTD) {
					dealWithSH4020(checkTime);
				}
			}
		}
	}
	
	/**
	 * Only moves the seat marker; the background and speaker images set by setRejustSeat stay as
	 * they are.
	 */
	private void refreshSeatPos(int nSelPos) {
		mTaSeat.setTAData(mTAData, nSelPos);
		mTaSeat.invalidate();
	}
	
	/**
	 * Converts the channel's distance into one device delay value with ZTuneTACalc mode 1 over
	 * MIN_DELAY_CM..MAX_DELAY_CM, written into a one-element out array. It then packs that value
	 * for this channel. In debug mode the conversion runs even without a USB connection.
	 */
	private void dealWithSH4000(int nChannelIdx, boolean checkTime) {
		byte[] 	szPacket 	= new byte[128];
		
		LogUtil.v(TAG, "adjust 4000");
		
		checkParamCalc();
		
		if (isUsbConnect() || mApp.isDebug()) {
			// 距离
			float 	fDelay = mTAData.getActual(nChannelIdx);
			// 时延
			int[] arrDlyParams = new int[1];
			mParamCalc.ZTuneTACalc(1, fDelay, MIN_DELAY_CM, MAX_DELAY_CM, DELAY_STEP, arrDlyParams);
			
			// Adjust Ta Delay Parameters
			int nPacketLen 		= mParamCalc.AdjustTaDelayParamsPack(nChannelIdx, arrDlyParams[0], szPacket);
			// When isAllowSend(checkTime) refuses, the packet is handed to setSendUnit instead of
			// being sent; a direct send clears any held packet.
			if (!isAllowSend(checkTime)) {
				setSendUnit(szPacket, nPacketLen);
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				clearSendUnit();
			}
		}
	}
	
	/**
	 * Rebuilds delay data for all eight channels, because the second value set depends on every
	 * channel. Mode 1 uses the fixed MIN..MAX range, and mode 2 uses MIN up to the largest current
	 * distance.
	 */
	private void dealWithSH4020(boolean checkTime) {
		byte[] 	szPacket 	= new byte[128];
		
		LogUtil.v(TAG, "adjust 4020");
		
		checkParamCalc();
		
		if (isUsbConnect() || mApp.isDebug()) {
			int[] 	arrFDDlyParams = new int[8];
			int[] 	arrTDDlyParams = new int[8];
			
			int[] 	arrDlyParams = new int[1];
			// The upper bound is computed once, before the loop, so all eight mode-2 values share
			// the same maximum. For example, with distances 10, 35 and 20 the bound is 35.
			float 	fMaxDelay = getTaDelayMax();
			for (int i = 0; i < 8; i++) {
				// 距离
				float 	fDelay = mTAData.getActual(i);
				// 时延
				mParamCalc.ZTuneTACalc(1, fDelay, MIN_DELAY_CM, MAX_DELAY_CM, DELAY_STEP, arrDlyParams);
				arrFDDlyParams[i] = arrDlyParams[0];
				
				// 圈数
				mParamCalc.ZTuneTACalc(2, fDelay, MIN_DELAY_CM, fMaxDelay, DELAY_STEP, arrDlyParams);
				arrTDDlyParams[i] = arrDlyParams[0];
			}
			// Adjust Ta Delay Parameters FDTD
			int nPacketLen = mParamCalc.AdjustTaDelayParamsPackFDTD(8, arrFDDlyParams, arrFDDlyParams.length, arrTDDlyParams, arrTDDlyParams.length, szPacket);

			if (!isAllowSend(checkTime)) {
				setSendUnit(szPacket, nPacketLen);
				return;
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				clearSendUnit();
			}
		}
	}
	
	/**
	 * Tap entry point for increase, mirroring procReduce(int, boolean).
	 */
	private void procIncrease(int nChannelIdx, boolean checkTime) {
		procIncrease(nChannelIdx, DELAY_STEP, true, checkTime);
	}
	
	private void procIncrease(int nChannelIdx, float fStep, boolean rejustBtn, boolean checkTime) {
		if (mSelPos != nChannelIdx) {
			setSelected(nChannelIdx);
		}
		
		int nSpeakerStatus = mTARejustView[nChannelIdx].getSpeakerStatus();
		
		if (nSpeakerStatus != 1) {
			float fActual = mTAData.getActual(nChannelIdx);
			// Upper counterpart of the reduce guard, comparing with the channel's upper reference
			// for exact equality.
			if (fActual != mTAData.getReferMax(nChannelIdx)) {
				updateDelayParams(nChannelIdx, fActual + fStep, rejustBtn);
				
				refreshSeatPos(nChannelIdx);
				
				if (mApp.getZ3Ver() == Z3_FD) {
					dealWithSH4000(nChannelIdx, checkTime);
					
				} else if (mApp.getZ3Ver() == Z3_FDTD) {
					dealWithSH4020(checkTime);
				}
			}
		}
	}
	
	/**
	 * The checked switch means measure type 2 and the distance-in-cm display turned off; unchecked
	 * means type 1 and cm display on. Every bar is relabeled because getActualStr formats by the
	 * current measure type.
	 */
	private void initSwitchView() {
		mSwitchView = (TASlideSwitch) findViewById(R.id.switchView);
		mSwitchView.setOnChangedListener(new TASlideSwitch.OnChangedListener() {
			
			@Override
			public void OnChanged(TASlideSwitch slideSwitch, boolean isChecked) {
				if (isChecked) {
					mTAData.setMeasureType(2);
					SpTa.setTaDelayCMShow(Z3TimeAlignment.this, false);
				} else {
					mTAData.setMeasureType(1);
					SpTa.setTaDelayCMShow(Z3TimeAlignment.this, true);
				}
				
				for (int i = 0; i < mTARejustView.length; i++) {
					mTARejustView[i].setValue(mTAData.getActualStr(i));
				}
			}
		});
		// The stored preference is applied after the listener is attached. setMeasureType is then
		// set explicitly, so mTAData matches the preference whether or not setChecked triggers the
		// listener.
		boolean isCMShow = SpTa.isTaDelayCMShow(this);
		mSwitchView.setChecked(!isCMShow);
		mTAData.setMeasureType((!isCMShow) ? 2 : 1);
	}
	
	/**
	 * Turns a drag on the seat view into a new value for the selected channel. Nothing happens
	 * while mSelPos is -1.
	 */
	private void initSeat() {
		mTaSeat = (TARejustSeatView) findViewById(R.id.taRejustSeatView);
		mTaSeat.setOnSeatPositionChangedListener(new TARejustSeatView.OnSeatPositionChangedListener() {
			@Override
			public void onSeatPositionChanged(boolean isEnd, float fCurPos, float fMaxPos) {
				if (mSelPos != -1) {
					// Maps the drag fraction onto 0..referMax. For example, referMax 300 at
					// position 50 of 200 gives 75.
					float fNewValue = mTAData.getReferMax(mSelPos) * fCurPos / fMaxPos;
					// Rounds to the nearest multiple of DELAY_STEP: the cast truncates, so adding
					// 0.5 rounds halves upward for non-negative values. With a step of 2, 75.3
					// becomes (int)(37.65+0.5)=38, which gives 76.
					fNewValue = (int) ((fNewValue / DELAY_STEP) + 0.5) * DELAY_STEP;
					float fOldValue = mTAData.getActual(mSelPos);
					
					if (fNewValue != fOldValue) {
						// Drag updates skip the button refresh; it happens once, when isEnd
						// reports the drag finished.
						updateDelayParams(mSelPos, fNewValue, false);
						
						if (mApp.getZ3Ver() == Z3_FD) {
							dealWithSH4000(mSelPos, true);
							
						} else if (mApp.getZ3Ver() == Z3_FDTD) {
							dealWithSH4020(true);
						}
					}
					
					if (isEnd) {
						setRejustButton(mSelPos);
					}
				}
			}
		});
	}
	
	/**
	 * Writes a new distance into the model, the bar label and SpTa storage under the current
	 * memory index and vehicle type, and marks the parameters unsaved. It sends nothing itself;
	 * every caller follows it with the device packet.
	 */
	private void updateDelayParams(int nChanIdx, float fDlyParams, boolean rejustBtn) {
		mTAData.setActual(nChanIdx, fDlyParams);

		// Refresh UI
		mTARejustView[nChanIdx].setValue(mTAData.getActualStr(nChanIdx));
		if (rejustBtn) {
			setRejustButton(nChanIdx);
		}
		
		// Update Local Parameters
		int nMemIdx 	= mApp.getCurMemoryIndex();
		int nVehicleType = mVehicleAdapter.getSelPos();
		SpTa.setTaDelayParams(this, nMemIdx, nVehicleType, nChanIdx, mTAData.getActual(nChanIdx));
		
		// Mark Need Save ID
		SpTa.setNeedSaveTaParams(this, nMemIdx, nVehicleType, true);
	}
	
	/**
	 * Wires the help overlay. A horizontal swipe of more than 100 pixels moves between the two
	 * help pages, and the touch listener returns true, so the flipper consumes every touch.
	 */
	private void initHelp() {
		mLayCover = findViewById(R.id.lay_cover);
		mLayHelp = (LinearLayout) findViewById(R.id.lay_help);
				
		// 帮助
		findViewById(R.id.btn_close).setOnClickListener(this);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTAHelp.setDownX(event.getX());
					break;
				case MotionEvent.ACTION_UP:
					// A rightward swipe advances only from page 1 (isInAnim1 false). A leftward
					// swipe goes back only from page 2, so each swipe matches one valid page
					// change.
					if (event.getX() - mTAHelp.getDownX() > 100) {
						if (!mTAHelp.isInAnim1()) {
							mViewFlipper
									.setInAnimation(Z3TimeAlignment.this, R.anim.in_leftright);
							mViewFlipper
									.setOutAnimation(Z3TimeAlignment.this, R.anim.out_leftright);
							mViewFlipper.showNext();
							
							// The ternary simply negates the flag, marking which page is now
							// showing before startAnimation reads it.
							mTAHelp.setIsInAnim1(!mTAHelp.isInAnim1() ? true : false);
							startAnimation();
						}
					} else if (event.getX() - mTAHelp.getDownX() < -100) {
						if (mTAHelp.isInAnim1()) {
							mViewFlipper
									.setInAnimation(Z3TimeAlignment.this, R.anim.in_rightleft);
							mViewFlipper
									.setOutAnimation(Z3TimeAlignment.this, R.anim.out_rightleft);
							mViewFlipper.showPrevious();
							
							mTAHelp.setIsInAnim1(!mTAHelp.isInAnim1() ? true : false);
							startAnimation();
						}
					}
					break;
				}
				
				return true;
			}
		});
		
		mIvHelp2 = (ImageView) findViewById(R.id.iv_help2);
		mIvDot1 	= (ImageView) findViewById(R.id.iv_help_dot1);
		mIvDot2 	= (ImageView) findViewById(R.id.iv_help_dot2);
	}
	
	/**
	 * Init Data For Activity.
	 */
	protected void initData(int[] arrMenuFlags) {
		// Builds the vehicle popup and adapter first, because the loop reads
		// mVehicleAdapter.getSelPos() as the storage key. Each channel's range, stored distance
		// and mute status are then loaded, with every bar left unselected and hidden until
		// setSpeakers runs.
		super.initData(arrMenuFlags);
		
		// Pop View For VehicleType
		initPopVehicle((int) (ZTuneApp.getScreenWidth() / 2.5));
		
		int nMemIdx = mApp.getCurMemoryIndex();
		// This is -1 when no vehicle type has been chosen, and it is used as the storage key
		// unchanged.
		int nVehicleType = mVehicleAdapter.getSelPos();
		// Init Rejust Bar
		for (int i = 0; i < mTARejustView.length; i++) {
			mTAData.setReferMax(i, MAX_DELAY_CM);
			mTAData.setReferMin(i, MIN_DELAY_CM);
			
			// Init TA Delay Parameters
			float fDist = SpTa.getTaDelayParams(this, nMemIdx, nVehicleType, i);
			mTAData.setActual(i, fDist);
			
			if (i == 7 && isDigital2Ch()) {
				// In digital 2-channel mode the channel 7 bar loses its background, as
				// setDigitalSwfR also does.
				mTARejustView[i].setBackgroundNull();
			}
			mTARejustView[i].setState(0);
			setRejustButton(i);
			
			// Init Speaker Status
			int nStatus = SpTa.getTaMuteParams(this, nMemIdx, nVehicleType, i);
			mTARejustView[i].setSpeakerStatus(nStatus);
			if (nStatus == 0) {		// 扬声器启用
				mTARejustView[i].setEnabled(true);
				mTARejustView[i].setSpeakerResource(mSpeakerNormal[i]);
			} else if (nStatus == 1) { // 扬声器禁用
				mTARejustView[i].setEnabled(false);
				mTARejustView[i].setSpeakerResource(mSpeakerDisabled[i]);
			}
			mTARejustView[i].setValue(mTAData.getActualStr(i));
			
			// INVISIBLE keeps each bar's layout space; setSpeakers, called from onResume, decides
			// which bars show.
			mTARejustView[i].setVisibility(View.INVISIBLE);
		}
		// Called after the loop, so the selected icon for channel 0 reflects its loaded mute
		// status.
		setSelected(0);
		
		mTARejustView[0].setEnabled((mTARejustView[0].getSpeakerStatus() == 0) ? true : false);
		setRejustButton(0);
		
		// Init Help For First Run
		if (SpTa.isTimeAlignmentFirstRun(this)) {
			// The flag is cleared before the help opens, so the automatic help appears on the
			// first run only.
			SpTa.setTimeAlignmentFirstRun(this, false);
			onHelpPressed();
		}
		
		resetSemForSave();
	}

	/**
	 * A muted channel has both buttons off. At MAX_DELAY_CM only reduce is enabled, at
	 * MIN_DELAY_CM only increase, and anywhere between both. The comparison is with the constants,
	 * which initData also uses as every channel's reference range.
	 */
	private void setRejustButton(int nChannelIdx) {
		
		if (mTARejustView[nChannelIdx].getSpeakerStatus() == 1) {
			mTARejustView[nChannelIdx].setReduceButton(false);
			mTARejustView[nChannelIdx].setIncreaseButton(false);
		} else {
			float fDist = mTAData.getActual(nChannelIdx);
			if (fDist == MAX_DELAY_CM) {
				mTARejustView[nChannelIdx].setReduceButton(true);
				mTARejustView[nChannelIdx].setIncreaseButton(false);
			} else if (fDist == MIN_DELAY_CM) {
				mTARejustView[nChannelIdx].setReduceButton(false);
				mTARejustView[nChannelIdx].setIncreaseButton(true);
			} else {
				mTARejustView[nChannelIdx].setReduceButton(true);
				mTARejustView[nChannelIdx].setIncreaseButton(true);
			}
		}
	}
	
	/**
	 * Fills the vehicle list with five labels at positions 0 to 4 and shows the stored choice, or
	 * a placeholder for -1. It then builds a full-screen popup whose list is sized to the given
	 * width.
	 */
	private void initPopVehicle(int width) {
		List<String> listData = new ArrayList<String>();
		
		listData.add(getString(R.string.label_vehicle_sedan));
		listData.add(getString(R.string.label_vehicle_minivan));
		listData.add(getString(R.string.label_vehicle_suv));
		listData.add(getString(R.string.label_vehicle_compact));
		listData.add(getString(R.string.label_vehicle_wagon));
		int nVehicleType = SpTa.getVehicleType(this);
		if (nVehicleType == -1) {
			mTvVehicleType.setText(R.string.label_vehicle_type);
		} else {
			mTvVehicleType.setText(listData.get(nVehicleType));
		}
		mVehicleAdapter = new PopupListAdapter(this, listData);		
		mVehicleAdapter.setSelPos(nVehicleType);
		
		View view = getLayoutInflater().inflate(R.layout.dialog_popup_spinner, null);
		LinearLayout layRoot 	= (LinearLayout) view.findViewById(R.id.lay_root);
		layRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the popup root outside the list closes it.
				mPopVehicleType.dismiss();
			}
		});
		
		ListView listBusi = (ListView) view.findViewById(R.id.lv_busi);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		listBusi.setLayoutParams(params);
		listBusi.setAdapter(mVehicleAdapter);
		listBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				mPopVehicleType.dismiss();
				
				// Picking the already stored type does nothing beyond closing the popup.
				if (position != SpTa.getVehicleType(Z3TimeAlignment.this)) {
					mTvVehicleType.setText(mVehicleAdapter.getItem(position));
					mVehicleAdapter.setSelPos(position);
					mVehicleAdapter.notifyDataSetChanged();
					
					// Update Local Parameters
					int nMemIdx = mApp.getCurMemoryIndex();
					SpTa.setVehicleType(Z3TimeAlignment.this, position);
					
					// Refresh UI
					refreshUI(nMemIdx, SpTa.getVehicleType(Z3TimeAlignment.this));
					setSelected(0);
					
					sendVehicleType();
					TaParamsInit();
				}
			}
		});
		
		// The -1 sizes are MATCH_PARENT, so the popup covers the screen; the translucent black
		// background dims the screen behind the list.
		mPopVehicleType = new PopupWindow(view, -1, -1);
		mPopVehicleType.setFocusable(true);
		mPopVehicleType.setTouchable(true);
		mPopVehicleType.setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));
		
		// Every dismissal, including outside taps and item picks, resets the arrow on the vehicle
		// label to point down.
		mPopVehicleType.setOnDismissListener(new PopupWindow.OnDismissListener() {  
            public void onDismiss() {
            	mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_down_selector), null);  
            }
        });
	}
	
	/**
	 * Sends the stored vehicle type as a packet in a 64-byte buffer, only while USB is connected.
	 */
	private void sendVehicleType() {
		byte[] 	szPacket = new byte[64];
		
		if (isUsbConnect()) {
			int nVehicleType = SpTa.getVehicleType(this);
			LogUtil.v(TAG, "nVehicleType=" + nVehicleType);
			// Set Vehicle Type
			int nPacketLen = mParamCalc.SetVehicleTypePack(nVehicleType, szPacket);
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}
	
	/**
	 * Repeated fast taps on the same view id are dropped; unknown ids go to the base class
	 * handler.
	 */
	@Override
	public void onClick(View v) {
		if (ButtonUtil.isFastDoubleClick(v.getId())) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.btn_close:
			procClose();
			break;
		case R.id.tv_vehicle_type:
			procSelectVehicle();
			break;
		case R.id.btn_default:
			procSetDefault();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * The help timer is stopped before finishing, but only when the help panel is visible.
	 */
	protected void procBack() {
		if (mLayHelp.getVisibility() == View.VISIBLE) {
			mTAHelp.killTimer();
		}
		finish();
	}
	
	/**
	 * Toggles the vehicle popup below mTvOption and flips the arrow to match.
	 */
	private void procSelectVehicle() {
		if (mPopVehicleType.isShowing()) {
			mPopVehicleType.dismiss();
			mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_down_selector), null);
		} else {
			mPopVehicleType.showAsDropDown(mTvOption);
			mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_up_selector), null);
		}
	}

	/**
	 * After the user confirms, every channel is reset to the default distance for the current
	 * vehicle type and unmuted, with storage, labels, icons and buttons updated. The seat view is
	 * then re-enabled and redrawn, a full init packet is sent, and the parameters are marked
	 * unsaved.
	 */
	private void procSetDefault() {
		DialogUtil.showMessage(R.string.tip_ta_set_default, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nMemIdx = mApp.getCurMemoryIndex();
				int nVehicleType = mVehicleAdapter.getSelPos();
				for (int i = 0; i < mTARejustView.length; i++) {
					// Default distances are looked up by vehicle type and channel only; the memory
					// index plays no part.
					mTAData.setActual(i, 
						SpTa.getDefaultTaDelayParams(mVehicleAdapter.getSelPos(), i)
					);
					SpTa.setTaDelayParams(Z3TimeAlignment.this, nMemIdx, nVehicleType, i, mTAData.getActual(i));
					mTARejustView[i].setValue(mTAData.getActualStr(i));
					mTARejustView[i].setEnabled(true);
					mTARejustView[i].setSpeakerStatus(0);
					setRejustButton(i);
					int nSelectedState;
					// In digital 2-channel mode channel 7 takes its icon variant from channel 6's
					// selected state, matching setSpeakerStatus.
					if (i == 7 && isDigital2Ch()) {
						nSelectedState = mTARejustView[6].getState();
					} else {
						nSelectedState = mTARejustView[i].getState();
					}
					mTARejustView[i].setSpeakerResource((nSelectedState == 1) ? mSpeakerSelected[i] : mSpeakerNormal[i]);
					SpTa.setTaMuteParams(Z3TimeAlignment.this, nMemIdx, nVehicleType, i, TA_MUTE_OFF);
				}
				
				if (mSelPos != -1) {
					mTaSeat.setEnabled(true);
					mTaSeat.setDrawableBg(getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_bg_normal_720p : R.drawable.bg_seat_rejust_bg_normal));
					refreshSeatPos(mSelPos);
				}
				
				TaParamsInit();
				
				// Mark Need Save ID
				SpTa.setNeedSaveTaParams(Z3TimeAlignment.this, nMemIdx, nVehicleType, true);
			}
		}, null);
	}
	
	/**
	 * Sends the complete set of mute and delay values in one packet of up to 256 bytes. Z3_FD
	 * devices get mute plus mode-1 delays; Z3_FDTD devices also get mode-2 values bounded by the
	 * largest current distance. The packet goes out without the isAllowSend check used for single
	 * steps.
	 */
	private void TaParamsInit() {
		byte[] 	szPacket = new byte[256];
		int nPacketLen = 0;
		checkParamCalc();
		
		if (mApp.isDebug() || isUsbConnect()) {
			int nMemIdx = mApp.getCurMemoryIndex();
			int nVehicleType = mVehicleAdapter.getSelPos();
			int arrMuteParams[] = new int[8];
			int arrFDDlyParams[] = new int[8];
			
			for (int i = 0; i < 8; i++) {
				// Mute flags come from storage rather than from the bars, so they reflect the last
				// persisted state.
				arrMuteParams[i] = SpTa.getTaMuteParams(this, nMemIdx, nVehicleType, i);
				// 时延
				int[] 	nDlyParam = new int[1];
				mParamCalc.ZTuneTACalc(1, mTAData.getActual(i), MIN_DELAY_CM, MAX_DELAY_CM, DELAY_STEP, nDlyParam);
				arrFDDlyParams[i] = nDlyParam[0];
			}
			
			LogUtil.v(TAG, "TA params init.");
			// Ta Parameters Init
			if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.TaParamsInitPack(arrMuteParams, arrFDDlyParams, szPacket);
				
			} else if (mApp.getZ3Ver() == Z3_FDTD) {
				float 	fMaxDist = getTaDelayMax();
				int[] 	arrTDDlyParams = new int[8];
				for (int i = 0; i < 8; i++) {
					// 圈数
					int[] 	nDlyParam = new int[1];
					mParamCalc.ZTuneTACalc(2, mTAData.getActual(i), MIN_DELAY_CM, fMaxDist, DELAY_STEP, nDlyParam);
					arrTDDlyParams[i] = nDlyParam[0];
				}
				nPacketLen = mParamCalc.TaParamsInitPackFDTD(arrMuteParams, arrFDDlyParams, arrTDDlyParams, szPacket);
			}
			CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
	}
	
	/**
	 * Hides the cover and the help panel, makes the panel unclickable and stops the page-2 frame
	 * timer.
	 */
	private void procClose() {
		mLayCover.setVisibility(View.GONE);
		mLayHelp.setVisibility(View.GONE);
		mLayHelp.setClickable(false);
		mTAHelp.killTimer();
	}

	/**
	 * Speaker settings are re-read on every resume, so bar visibility and icon sets follow the
	 * current configuration.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		setSpeakers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Help page 2's timer would keep posting frames to this screen's views.
		if (mTAHelp != null) {
			mTAHelp.killTimer();
		}
	}
	
	/**
	 * Hides all eight bars, then shows the set that matches params[0]: 1 for digital 2-channel, 2
	 * for digital 3-channel, 3 for analog 3-channel. Any other value leaves every bar hidden.
	 */
	private void setSpeakers() {
		// init
		for (int i = 0; i < mTARejustView.length; i++) {
			mTARejustView[i].setVisibility(View.INVISIBLE);
		}
		
		int[] params = mApp.getSpeakerSettingsIdx(this);
		LogUtil.v(TAG, "params[0]=" + params[0] + ", params[1]=" + params[1]);
		if (params[0] == 1) {
			setDigitalSpeakers2Ch(params);
		} else if (params[0] == 2) {
			setDigitalSpeakers3Ch(params);
		} else if (params[0] == 3) {
			setAnalogSpeakers3Ch(params);
		}
	}
	
	/**
	 * Shows the four front bars. params[1] then adds the subwoofers: 1 a single digital bar
	 * labeled SW and widened, 2 a digital pair, 3 a single analog bar widened, 4 an analog pair,
	 * and 5 no subwoofer.
	 */
	private void setDigitalSpeakers2Ch(int[] params) {
		if (params[1] == 1) {
			setSpeakerVisible(4);
			
			setDigitalSwfL(true);
			
			setRejustWidth();
			
		} else if (params[1] == 2) {
			setSpeakerVisible(4);
			
			setDigitalSwfL(true);
			
			setDigitalSwfR();
			
		} else if (params[1] == 3) {
			setSpeakerVisible(4);
			
			setAnalogSwfL(true);
			setRejustWidth();
			
		} else if (params[1] == 4) {
			setSpeakerVisible(4);
			
			setAnalogSwfL(false);
			setAnalogSwfR();
		} else if (params[1] == 5) {
			setSpeakerVisible(4);
		}
	}
	
	/**
	 * Makes the first nCount bars visible, relying on the channel order: 4 covers tweeters and
	 * front woofers, and 6 adds the rear woofers.
	 */
	private void setSpeakerVisible(int nCount) {
		for (int i = 0; i < nCount; i++) {
			mTARejustView[i].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets slot 6 of all three icon arrays to the digital images, since an earlier analog setup
	 * may have replaced them. It then labels the bar SW for a single sub or SW L for a pair and
	 * refreshes its icon.
	 */
	private void setDigitalSwfL(boolean isSingle) {
		mTARejustView[6].setVisibility(View.VISIBLE);
		mTARejustView[6].setLabel((isSingle) ? getString(R.string.label_sw) :  getString(R.string.label_sw_l));
		mSpeakerNormal[6] = R.drawable.iv_speaker_sw_left_normal_selector;
		mSpeakerSelected[6] = R.drawable.iv_speaker_sw_left_selected_selector;
		mSpeakerDisabled[6] = R.drawable.iv_speaker_sw_left_disabled_selector;
		setSpeakerStatus(mTARejustView[6], 6);
	}
	
	/**
	 * Shows the right subwoofer with digital images and removes its bar background, as in the
	 * digital 2-channel setup.
	 */
	private void setDigitalSwfR() {
		mTARejustView[7].setVisibility(View.VISIBLE);
		mTARejustView[7].setBackgroundNull();
		mSpeakerNormal[7] = R.drawable.iv_speaker_sw_right_normal_selector;
		mSpeakerSelected[7] = R.drawable.iv_speaker_sw_right_selected_selector;
		mSpeakerDisabled[7] = R.drawable.iv_speaker_sw_right_disabled_selector;
		setSpeakerStatus(mTARejustView[7], 7);
	}
	
	/**
	 * Analog counterpart of setDigitalSwfL; it swaps the slot-6 images for the analog variants.
	 */
	private void setAnalogSwfL(boolean isSingle) {
		mTARejustView[6].setVisibility(View.VISIBLE);
		mTARejustView[6].setLabel((isSingle) ? getString(R.string.label_sw) :  getString(R.string.label_sw_l));
		mSpeakerNormal[6] = R.drawable.iv_speaker_sw_left_analog_normal_selector;
		mSpeakerSelected[6] = R.drawable.iv_speaker_sw_left_analog_selected_selector;
		mSpeakerDisabled[6] = R.drawable.iv_speaker_sw_left_analog_disabled_selector;
		setSpeakerStatus(mTARejustView[6], 6);
	}
	
	/**
	 * Analog counterpart of setDigitalSwfR; the bar background is kept.
	 */
	private void setAnalogSwfR() {
		mTARejustView[7].setVisibility(View.VISIBLE);
		mSpeakerNormal[7] = R.drawable.iv_speaker_sw_right_analog_normal_selector;
		mSpeakerSelected[7] = R.drawable.iv_speaker_sw_right_analog_selected_selector;
		mSpeakerDisabled[7] = R.drawable.iv_speaker_sw_right_analog_disabled_selector;
		setSpeakerStatus(mTARejustView[7], 7);
	}
	
	/**
	 * Measures the channel 6 image with unconstrained specs to get its natural width. The bar is
	 * then set to half the screen plus two fifths of that width; for example, a 1280 screen and a
	 * 100 image give 640 + 40 = 680. The -1 height is MATCH_PARENT.
	 */
	private void setRejustWidth() {
		ImageView imageView = mTARejustView[6].getImageView();
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		imageView.measure(w, h);
		int width = imageView.getMeasuredWidth();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
		layoutParams.width = ZTuneApp.getScreenWidth() / 2 + (width * 2 / 5);
		mTARejustView[6].setLayoutParams(layoutParams);
	}
	
	/**
	 * Chooses the icon from the current speaker status and selected state. Channel 7 in digital
	 * 2-channel mode reads both from channel 6, so the pair always looks the same.
	 */
	private void setSpeakerStatus(TARejustView view, int nPos) {
		int nSpeakerStatus;
		int nSelectedState;
		if (nPos == 7 && isDigital2Ch()) {
			nSelectedState = mTARejustView[6].getState();
			nSpeakerStatus = mTARejustView[6].getSpeakerStatus();
		} else {
			nSelectedState = view.getState();
			nSpeakerStatus = view.getSpeakerStatus();
		}
		LogUtil.v(TAG, "nSpeakerStatus=" + nSpeakerStatus);
		if (nSpeakerStatus == 1) {
			view.setSpeakerResource(mSpeakerDisabled[nPos]);
		} else if (nSpeakerStatus == 0) {
			if (nSelectedState == 1) {
				view.setSpeakerResource(mSpeakerSelected[nPos]);
			} else {
				view.setSpeakerResource(mSpeakerNormal[nPos]);
			}
		}
	}
	
	/**
	 * Same subwoofer choices as the 2-channel case, but with six bars, adding the rear woofers.
	 */
	private void setDigitalSpeakers3Ch(int[] params) {
		if (params[1] == 1) {
			setSpeakerVisible(6);
			
			setDigitalSwfL(true);
			
			setRejustWidth();
			
		} else if (params[1] == 2) {
			setSpeakerVisible(6);
			
			setDigitalSwfL(true);
			
			setDigitalSwfR();
			
		} else if (params[1] == 3) {
			setSpeakerVisible(6);
			
			setAnalogSwfL(true);
			setRejustWidth();
			
		} else if (params[1] == 4) {
			setSpeakerVisible(6);
			
			setAnalogSwfL(false);
			setAnalogSwfR();
		} else if (params[1] == 5) {
			setSpeakerVisible(6);
		}
		
	}
	
	/**
	 * Shows six bars with analog rear-woofer images. params[1] 1 and 2 add a digital single or
	 * pair; 3 and 4 have no branch here.
	 */
	private void setAnalogSpeakers3Ch(int[] params) {
		if (params[1] == 1) {
			setSpeakerVisible(6);
			
			setAnalogSpRl();
			setAnalogSpRr();
			setDigitalSwfL(true);
			setRejustWidth();
			
		} else if (params[1] == 2) {
			setSpeakerVisible(6);
			
			setAnalogSpRl();
			setAnalogSpRr();
			setDigitalSwfL(true);
			setDigitalSwfR();
			
		} else if (params[1] == 5) {
			setSpeakerVisible(6);
			
			setAnalogSpRl();
			setAnalogSpRr();
		}
	}
	
	/**
	 * Swaps slot 4 to the analog rear-left images and refreshes the icon, so later selection
	 * changes keep using them.
	 */
	private void setAnalogSpRl() {
		mSpeakerNormal[4] = R.drawable.iv_speaker_wf_left_analog_normal_selector;
		mSpeakerSelected[4] = R.drawable.iv_speaker_wf_left_analog_selected_selector;
		mSpeakerDisabled[4] = R.drawable.iv_speaker_wf_left_analog_disabled_selector;
		setSpeakerStatus(mTARejustView[4], 4);
	}
	
	/**
	 * Rear-right counterpart of setAnalogSpRl for slot 5.
	 */
	private void setAnalogSpRr() {
		mSpeakerNormal[5] = R.drawable.iv_speaker_wf_right_analog_normal_selector;
		mSpeakerSelected[5] = R.drawable.iv_speaker_wf_right_analog_selected_selector;
		mSpeakerDisabled[5] = R.drawable.iv_speaker_wf_right_analog_disabled_selector;
		setSpeakerStatus(mTARejustView[5], 5);
	}

	@Override
	protected void onHelpPressed() {
		// Closes the options menu, shows the help overlay, creates the help helper on first use,
		// and starts the behaviour for whichever page is current.
		mPopMenu.dismiss();
		
		mLayCover.setVisibility(View.VISIBLE);
		mLayHelp.setVisibility(View.VISIBLE);
		mLayHelp.setClickable(true);
		
		if (mTAHelp == null) {
			mTAHelp = new TAHelp();
		}
		startAnimation();
	}
	
	/**
	 * Page 1 marks the first dot, resets the frame index and stops the timer. Page 2 marks the
	 * second dot and starts a timer that advances the animation frames.
	 */
	private void startAnimation() {
		if (mTAHelp.isInAnim1()) {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_selected);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_normal);
			
			mTAHelp.resetAnimIdx();
			mTAHelp.killTimer();
		} else {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_selected);
			
			mTAHelp.resetAnimIdx();
			mTAHelp.startTimer(new TimerTask() {
				public void run() {
					// Each timer tick hands the frame change to mIvHelp2.post, so the image is
					// updated on the UI thread; the index advances after each frame is shown.
					mIvHelp2.post(new Runnable() {
						@Override
						public void run() {
							int nAnimIdx = mTAHelp.getAnimIdx();
							mIvHelp2.setImageResource(mTAHelp.getAnimResource(nAnimIdx));
							mTAHelp.setAnimIdx();
						}
					});
				}
			});
		}
	}
	
	/**
	 * The USB test menu action does nothing on this screen.
	 */
	protected void onUsbTestPressed() {
	}

	@Override
	protected void recoverParams() {
		// Selection is reset to channel 0 before anything is rebuilt, matching the setSelected(0)
		// at the end.
		mSelPos = 0;
		int nMemIdx = mApp.getCurMemoryIndex();
		int nVehicleType = SpTa.getVehicleType(this);
		
		mVehicleAdapter.setSelPos(nVehicleType);
		mVehicleAdapter.notifyDataSetChanged();
		
		mTvVehicleType.setText(mVehicleAdapter.getItem(nVehicleType));

		// Re-inflates the layout and re-binds the bars before setSpeakers and refreshUI act on
		// them, since initAllChannels replaces every bar reference.
		initAllChannels();
		setSpeakers();
		
		refreshUI(nMemIdx, nVehicleType);
		
		setSelected(0);
		
		mTARejustView[0].setEnabled((mTARejustView[0].getSpeakerStatus() == 0) ? true : false);
		setRejustButton(0);
	}
	
	/**
	 * Reloads distances and mute flags for one memory index and vehicle type. Icons keep each
	 * bar's selected state, channel 7 in digital 2-channel mode takes channel 6's stored mute
	 * flag, and the seat marker is redrawn for channel 0.
	 */
	private void refreshUI(int nMemIdx, int nVehicleType) {
		
		for (int i = 0; i < 8; i++) {
			// Init TA Delay Parameters
			float fDist = SpTa.getTaDelayParams(this, nMemIdx, nVehicleType, i);
			mTAData.setActual(i, fDist);
			mTARejustView[i].setValue(mTAData.getActualStr(i));
			setRejustButton(i);
			int nSelectedState;
			int nSpeakerStatus;
			if (i == 7 && isDigital2Ch()) {
				nSelectedState = mTARejustView[6].getState();
				nSpeakerStatus = SpTa.getTaMuteParams(this, nMemIdx, nVehicleType, 6);
			} else {
				nSelectedState = mTARejustView[i].getState();
				nSpeakerStatus = SpTa.getTaMuteParams(this, nMemIdx, nVehicleType, i);
			}
			
			if (nSpeakerStatus == 0) {
				mTARejustView[i].setSpeakerStatus(0);
				mTARejustView[i].setSpeakerResource((nSelectedState == 1) ? mSpeakerSelected[i] : mSpeakerNormal[i]);
			} else if (nSpeakerStatus == 1) {
				mTARejustView[i].setSpeakerStatus(1);
				mTARejustView[i].setSpeakerResource(mSpeakerDisabled[i]);
			}
		}
		refreshSeatPos(0);
	}
	
	/**
	 * Returns the largest current distance across all eight channels. It starts from -1, so any
	 * non-negative value replaces it; for example, 10, 35 and 20 return 35.
	 */
	private float getTaDelayMax() {
		float 	fMaxDist = -1.f;
		
		for (int i = 0; i < mTARejustView.length; i++) {
			// 距离
			float fActual = mTAData.getActual(i);
			if (fActual > fMaxDist) {
				fMaxDist = fActual;
			}
		}
		
		return fMaxDist;
	}
}
