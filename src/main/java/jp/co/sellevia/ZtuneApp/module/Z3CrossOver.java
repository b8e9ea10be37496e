/*
 * Drives the crossover screen for eight speaker positions, numbered 0 to 7, which form four
 * left/right pairs. Each pair has one high-pass and one low-pass cutoff and slope, and each side
 * has its own gain and phase. Input comes from touches on the trapezoid view, from the plus and
 * minus buttons (with long presses routed through myHandler), and from the phase, default and copy
 * buttons. Each change updates the arrays, writes SpCo for the current memory, flags the channel
 * as needing a save, and builds a packet through mParamCalc. That packet is either sent over
 * mUsbService or handed to setSendUnit. onCreate must call initPopSpeaker, then initViews, then
 * initData, because each step reads state that the one before it set.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.adapter.SpeakerListAdapter;
import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.tools.util.ArrayListUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.view.ColorTextView;
import com.brilerel.ztune.tools.view.CustomButton;
import com.brilerel.ztune.tools.view.LineView;
import com.brilerel.ztune.tools.view.PaddingLine;
import com.brilerel.ztune.tools.view.TrapezoidView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.CMSetActivity;
import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class Z3CrossOver extends CMSetActivity {
	private ImageButton mIbSetting, mIbCloseFront;
	private LinearLayout mLayoutUnder, mLayoutFront,mLayoutFrontLpf,mLayoutUnderLpf;
	private TextView mTvHpfFreValue, mTvLpfFreValue, mTvHpfSlopeValue,mTvLpfSlopeValue;
	private TextView mTvGainValue, mTvPhaseValue;
	private TextView mTvHpfFrequency, mTvLpfFrequency, mTvHpfSlope, mTvLpfSlope;
	private TextView mTvGain;
	private LinearLayout mLayHelp;
	private View mLayCover;
	
	/**
	 * Index of the help page that is showing, from 0 to 2. The swipe handler changes it and
	 * startAnimation reads it to pick the page dot and the frame sequence.
	 */
	private int mStatus = 0;
	private ViewFlipper mViewFlipper;
	private ImageView mIvDot1, mIvDot2, mIvDot3;
	private ImageView mIvHelp1, mIvHelp2,mIvHelp3;
	private TextView mTvHpfLabel,mTvHpfSlopeLabel, mTvHpfHz,mTvHpfDb,mTvLpfLabel,mTvLpfSlopeLabel,
			mTvLpfHz,mTvLpfDb,mTvGainLabel,mTvGainDb;

	private Button bt_NOR, bt_REV, bt_default, bt_copy, bt_left,bt_right;
	private Timer mTimer;
	private float mStartX;
	private int mAnimIdx = 0;
	private RelativeLayout rootView;
	private TrapezoidView mTrapezoidView;
	private TextView mTvOption;
	private ColorTextView mTvSpeakerType;
	private PopupWindow mPopSpeakerType;
	/**
	 * Selected speaker position from 0 to 7, where an even value is the left side of a pair and an
	 * odd value is the right side. It starts at -1, initPopSpeaker loads the real value from SpCo,
	 * and initTrapezoidView may then reset it to 0.
	 */
	private int mSpeakerSelPos = -1;
	private SpeakerListAdapter mSpeakerAdapter;
	/**
	 * Plus and minus buttons for each value. Minus is at the even index and plus at the next one:
	 * 0/1 for HPF frequency, 2/3 for HPF slope, 4/5 for LPF frequency, 6/7 for LPF slope, and 8/9
	 * for gain.
	 */
	private CustomButton[] mCustomButtons = new CustomButton[10];
	/**
	 * Per-pair cutoff indexes. The even slot holds the pair's HPF index into
	 * mListCutOffs.get(even), and the odd slot holds its LPF index into mListCutOffs.get(odd).
	 * Both sides of a pair share them.
	 */
	private int[] mFreqIdx = new int[8];
	/**
	 * Per-pair slopes, laid out like mFreqIdx: the even slot is the HPF slope and the odd slot is
	 * the LPF slope of the pair.
	 */
	private float[] mSlopes = new float[8];
	/**
	 * Gain for each speaker position, so unlike the slopes, left and right have separate entries.
	 */
	private float[] mGains = new float[8];
	/**
	 * Phase text for each speaker position, always "NOR" or "REV", as set by getPhases and the
	 * phase buttons.
	 */
	private String[] mPhases = new String[8];
	/**
	 * Values parsed back from the on-screen text of the selected position. Step handlers change
	 * them and then compare them with the limits.
	 */
	private float mFloatHpfSlopeValue, mFloatLpfSlopeValue, mFloatGainValue;
	private String mStrHpfFreq, mStrLpfFre, mStrPhase;
	/**
	 * Cutoff label lists, one per speaker position index. initData replaces them from
	 * ArrayListUtil, and each stays parallel to the float list at the same index, so one index
	 * picks both the label and the value.
	 */
	public static ArrayList<ArrayList<String>> mListStrCutOffs = new ArrayList<ArrayList<String>>();
	public static ArrayList<ArrayList<Float>> mListCutOffs = new ArrayList<ArrayList<Float>>();
	/**
	 * Tracks which side of each pair is active; exactly one of slots 2k and 2k+1 is true.
	 * setPopText uses it to turn a trapezoid pair index into a side, and updateViews draws only
	 * the active side.
	 */
	private boolean[] isClicks;
	private boolean mIsSwShow, mIsSwSingleShow, mIsSprShow;
	/**
	 * Maps a speaker position to the SpCo channel of its pair, so positions 2 and 3 both store
	 * under channel 1.
	 */
	private int[] mChannels = new int[] { 0, 0, 1, 1, 2, 2, 3, 3 };
	private int[] mAnim0ID = ArrayListUtil.getAnim0ID();
	private int[] mAnim1ID = ArrayListUtil.getAnim1ID();
	private int[] mAnim2ID = ArrayListUtil.getAnim2ID();
	private int mCurMemoryIndex = 0;

	public Z3CrossOver() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_cross_over);
		TAG = "Z3CrossOver";
		// Must run before initViews, because initTrapezoidView reads the mSpeakerSelPos that this
		// loads from SpCo.
		initPopSpeaker(ZTuneApp.getScreenWidth() / 3);
		initViews();
		// Runs after initViews because setContentValue fills the text views and buttons that
		// initViews has just looked up.
		initData(new int[] { 1, 1, 1, mApp.getZ3Ver(), 1 });
	}

	/**
	 * Channel number for each packet. Index mSpeakerSelPos (0 to 7) gives 1 to 8 for gain and
	 * phase changes on one side. Indexes 8 to 15, used by procCopy as position + 8, give the same
	 * number for both sides of a pair: position 2 and position 3 both map to 10.
	 */
	private int[] mDifChannels = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 12 };

	@Override
	protected void initViews() {
		super.initViews();
		setChannelShow();
		mTvOption = (TextView) findViewById(R.id.tv_option);

		// 主画面
		rootView = (RelativeLayout) findViewById(R.id.myview);
		PaddingLine paddingLine = new PaddingLine(this, ZTuneApp.getScreenWidth(), ZTuneApp.getScreenHeight(),
				mApp.getScreenDensity());
		rootView.addView(paddingLine);
		LineView lineView = new LineView(this, ZTuneApp.getScreenWidth(), ZTuneApp.getScreenHeight(),
				mApp.getScreenDensity());
		rootView.addView(lineView);

		mTrapezoidView = initTrapezoidView();
		rootView.addView(mTrapezoidView);

		// 算法调节画面
		initUnderLayout();
		// 参数设置画面
		initFrontLayout();
		// 帮助画面
		initHelp();

		// Shows the help overlay once. The flag is cleared first, so the overlay does not open
		// again on the next visit.
		if (SpCo.isCrossOverFirstRun(this)) {
			SpCo.setCrossOverFirstRun(this, false);
			onHelpPressed();
		}
	}

	/**
	 * Set through the trapezoid's setClickDown callback while a touch on it is held. onPause reads
	 * it.
	 */
	private boolean mIsDown = false;

	/**
	 * Reads the speaker configuration. nParams[0] == 1 hides the rear pair (positions 4 and 5);
	 * nParams[1] of 1 to 3 means a single subwoofer, and 5 hides the subwoofer positions.
	 * getSpeakerList applies the same rules to the menu.
	 */
	private void setChannelShow() {
		int[] nParams = mApp.getSpeakerSettingsIdx(this);
		// 前后是否显示
		if (nParams[0] == 1) {
			mIsSprShow = false;
		} else {
			mIsSprShow = true;
		}
		if (nParams[1] == 1 || nParams[1] == 2 || nParams[1] == 3) {
			mIsSwSingleShow = true;
		} else {
			mIsSwSingleShow = false;
		}
		if (nParams[1] == 5) {
			mIsSwShow = false;
		} else {
			mIsSwShow = true;
		}

	}

	/**
	 * Builds the trapezoid editor. Any saved selection that the current configuration hides is
	 * first reset to 0 and written back to SpCo, so the view never opens on a hidden position.
	 */
	private TrapezoidView initTrapezoidView() {
		TrapezoidView trapezoidView = new TrapezoidView(this, ZTuneApp.getScreenWidth(), ZTuneApp.getScreenHeight(),
				mApp.getScreenDensity(), mApp.isTDEnable() ? 2 : 1);
		if (!mIsSwShow && (mSpeakerSelPos == 6 || mSpeakerSelPos == 7)) {
			mSpeakerSelPos = 0;
		}
		// With a single subwoofer only position 6 exists, so a saved position 7 falls back to 0.
		if (mIsSwSingleShow && mSpeakerSelPos == 7) {
			mSpeakerSelPos = 0;
		}
		if (!mIsSprShow && (mSpeakerSelPos == 4 || mSpeakerSelPos == 5)) {
			mSpeakerSelPos = 0;
		}
		trapezoidView.setSelect(mSpeakerSelPos);
		SpCo.setCoSpeakerType(this, mApp.getCurMemoryIndex(), mSpeakerSelPos);
		trapezoidView.setTrapezoidViewCallback(new TrapezoidView.OnTrapezoidViewCallback() {

			@Override
			public void setPopText(int pos) {
				// pos is a pair index from 0 to 3, not a speaker position. isClicks chooses the
				// side: pos 1 with isClicks[2] true selects position 2, and otherwise position 3.
				if (pos >= 0 && pos <= 3) {
					// 判断LR平常是否一样
					if (isClicks[pos * 2]) {
						mTvSpeakerType.setText(mSpeakerAdapter.getItem(getSpeakerRow(pos * 2)).getMenuName());
						setContentValue(pos * 2);
						mSpeakerAdapter.setSelPos(getSpeakerRow(pos * 2));
						mSpeakerSelPos = pos * 2;
					} else {
						mTvSpeakerType.setText(mSpeakerAdapter.getItem(getSpeakerRow(pos * 2 + 1)).getMenuName());
						setContentValue(pos * 2 + 1);
						mSpeakerAdapter.setSelPos(getSpeakerRow(pos * 2 + 1));
						mSpeakerSelPos = pos * 2 + 1;
					}
					SpCo.setCoSpeakerType(Z3CrossOver.this, mApp.getCurMemoryIndex(), mSpeakerSelPos);
				}
			}

			@Override
			public void setGain(int count) {
				// The trapezoid reports gain as a count of half-decibel steps downward, so count 6
				// gives -3.0.
				if (count >= MIN_CO_GAIN_COUNT && count <= MAX_CO_GAIN_COUNT) {
					// Repeated touch events with the same count fail this test, so no duplicate
					// store or packet is sent.
					if(mFloatGainValue!=count*(-0.5f)){
						mGains[mSpeakerSelPos] = (float) (count * (-0.5)); 
						// For count 0, 0 * -0.5 gives negative zero. Because -0.0f == 0.0f, this
						// branch assigns positive zero, so the label reads "0.0" and not "-0.0".
						if(mGains[mSpeakerSelPos]==0.0f){
							mGains[mSpeakerSelPos]=0.0f;
						}
						mTvGainValue.setText(new StringBuilder().append(mGains[mSpeakerSelPos]).toString());
						mTvGain.setText(mTvGainValue.getText().toString());
						mFloatGainValue = Float.valueOf(mTvGainValue.getText().toString());

						// Even positions are the left side and odd positions the right side, so
						// the gain goes to the matching SpCo key of the pair's channel.
						if (mSpeakerSelPos % 2 == 0) {
							SpCo.setCoGainL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mGains[mSpeakerSelPos]);
						} else {
							SpCo.setCoGainR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mGains[mSpeakerSelPos]);
						}
						CoefGainPack(mDifChannels[mSpeakerSelPos], mGains[mSpeakerSelPos]);
						
						setCoParamNeed();
						setButtons(8, mFloatGainValue, MIN_CO_GAIN, MAX_CO_GAIN);
					}
				}
			}

			@Override
			public void setLeftSlope(float slope) {
				if (slope > MAX_CO_SLOPE || slope < getMinCOSlope())
					return;
				// Only whole multiples of 6 are accepted, so -18 passes and -15 is dropped.
				// mFloatHpfSlopeValue holds the current HPF slope, so an unchanged slope sends
				// nothing.
				if (slope % -6 == 0 && slope != mFloatHpfSlopeValue) {
					// Slopes are stored per pair, so the HPF slope always lives in the pair's even
					// slot, whichever side is selected.
					int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
					mSlopes[i] = slope;
					mFloatHpfSlopeValue = slope;
					updateHpfSlopeInSp(slope);

					setCoParamNeed();
					// 滤波器参数发送
					CoefParamsPack();
					String strSlope = new StringBuilder().append(slope).toString();
					mTvHpfSlopeValue.setText(strSlope);
					mTvHpfSlope.setText(strSlope);
					setButtons(2, slope, getMinCOSlope(), MAX_CO_SLOPE);
				}
			}

			@Override
			public void setRightSlope(float slope) {
				if (slope > MAX_CO_SLOPE || slope < getMinCOSlope())
					return;
				// The same 6 dB rule applies to the LPF slope, compared against
				// mFloatLpfSlopeValue.
				if (slope % -6 == 0 && slope != mFloatLpfSlopeValue) {
					int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
					mSlopes[i] = slope;
					mFloatLpfSlopeValue = slope;
					updateLpfSlopeInSp(slope);

					setCoParamNeed();
					// 滤波器参数发送
					CoefParamsPack();
					String strSlope = new StringBuilder().append(slope).toString();
					mTvLpfSlopeValue.setText(strSlope);
					mTvLpfSlope.setText(strSlope);
					setButtons(6, slope, getMinCOSlope(), MAX_CO_SLOPE);
				}
			}

			// nIdx is an index into the pair's HPF cutoff list. Negative indexes are ignored, and
			// an unchanged index sends nothing.
			@Override
			public void setLeft(int nIdx) {
				if (nIdx >= 0) {
					int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
					if (mFreqIdx[i] != nIdx) {
						mFreqIdx[i] = nIdx;
						// SpCo must hold the new cutoff before CoefParamsPack runs, because that
						// method reads the cutoff back from SpCo and not from mFreqIdx.
						SpCo.setCoHpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos],
								mListCutOffs.get(i).get(nIdx));

						setCoParamNeed();
						// 滤波器参数发送
						CoefParamsPack();
						mStrHpfFreq = mListStrCutOffs.get(i).get(nIdx);
						mTvHpfFreValue.setText(mStrHpfFreq);
						mTvHpfFrequency.setText(mStrHpfFreq);
						setButtons(0, nIdx, 0, mListCutOffs.get(i).size() - 1);
					}
				}
			}

			@Override
			public void setRight(int nIdx) {
				if (nIdx >= 0) {
					// The LPF entry is the pair's odd slot, so selecting position 2 edits
					// mFreqIdx[3].
					int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;

					if (mFreqIdx[i] != nIdx) {
						mFreqIdx[i] = nIdx;
						SpCo.setCoLpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos],
								mListCutOffs.get(i).get(nIdx));

						setCoParamNeed();
						// 滤波器参数发送
						CoefParamsPack();
						mStrLpfFre = mListStrCutOffs.get(i).get(nIdx);
						mTvLpfFreValue.setText(mStrLpfFre);
						mTvLpfFrequency.setText(mStrLpfFre);
						setButtons(4, nIdx, 0, mListCutOffs.get(i).size() - 1);
					}
				}
			}

			@Override
			public void setGainSelected() {
				// The selection callbacks below paint the matching label, unit and value texts
				// cyan and reset the others to white. setBothSelected highlights both frequency
				// columns.
				setTopView(true);
				setLeftView(false);
				setLeftTopView(false);
				setRightView(false);
				setRightTopView(false);
			}

			@Override
			public void setLeftSlopeSelected() {
				setTopView(false);
				setLeftView(false);
				setLeftTopView(true);
				setRightView(false);
				setRightTopView(false);
			}

			@Override
			public void setRightSlopeSelected() {
				setTopView(false);
				setLeftView(false);
				setLeftTopView(false);
				setRightView(false);
				setRightTopView(true);
			}

			@Override
			public void setRightSelected() {
				setTopView(false);
				setLeftView(false);
				setLeftTopView(false);
				setRightView(true);
				setRightTopView(false);
			}

			@Override
			public void setLeftSelected() {
				setTopView(false);
				setLeftView(true);
				setLeftTopView(false);
				setRightView(false);
				setRightTopView(false);
			}

			@Override
			public void setNullSelected() {
				setTopView(false);
				setLeftView(false);
				setLeftTopView(false);
				setRightView(false);
				setRightTopView(false);
			}

			@Override
			public void setBothSelected() {
				setTopView(false);
				setLeftView(true);
				setLeftTopView(false);
				setRightView(true);
				setRightTopView(false);
			}

			@Override
			public void setClickDown(boolean down) {
				mIsDown = down;
			}

		});
		return trapezoidView;
	}

	// 标记当前通道的CO参数需要保存
	private void setCoParamNeed() {
		// Flags the selected position's pair channel in the current memory as needing a save.
		// Every edit path calls it.
		SpCo.setNeedSaveCoParams(this, mCurMemoryIndex, mChannels[mSpeakerSelPos], true);
	}

	private void initUnderLayout() {
		mLayoutUnder = (LinearLayout) findViewById(R.id.under_layout);
		mTvHpfFreValue = (TextView) findViewById(R.id.fre_value);
		mTvLpfFreValue = (TextView) findViewById(R.id.fre_value02);
		mTvHpfSlopeValue = (TextView) findViewById(R.id.slope_value);
		mTvLpfSlopeValue = (TextView) findViewById(R.id.slope_value02);
		mTvGainValue = (TextView) findViewById(R.id.gain_value);
		mTvPhaseValue = (TextView) findViewById(R.id.phase_value);
		mIbSetting = (ImageButton) findViewById(R.id.setting);
		mIbSetting.setOnClickListener(this);
		mTvHpfLabel=(TextView) findViewById(R.id.HPF_Label);
		mTvHpfSlopeLabel=(TextView) findViewById(R.id.HPF_Label2);
		mTvHpfHz=(TextView) findViewById(R.id.HPF_Hz);
		mTvHpfDb=(TextView) findViewById(R.id.HPF_Db);
		mTvLpfLabel=(TextView) findViewById(R.id.LPF_Label);
		mTvLpfSlopeLabel=(TextView) findViewById(R.id.LPF_Label2);
		mTvLpfHz=(TextView) findViewById(R.id.LPF_Hz);
		mTvLpfDb=(TextView) findViewById(R.id.LPF_Db);
		mTvGainLabel=(TextView) findViewById(R.id.Gain_Label);
		mTvGainDb=(TextView) findViewById(R.id.Gain_Db);
	}

	private void initFrontLayout() {
		// The plus and minus buttons are set up first, because later code indexes mCustomButtons.
		initFreqSlopeAndGainBtns();
		mLayoutFront = (LinearLayout) findViewById(R.id.front_layout);
		mTvHpfFrequency = (TextView) findViewById(R.id.sq_text);
		mTvHpfSlope = (TextView) findViewById(R.id.sl_text);
		mTvLpfFrequency = (TextView) findViewById(R.id.sq_text02);
		mTvLpfSlope = (TextView) findViewById(R.id.sl_text02);
		mTvGain = (TextView) findViewById(R.id.gain_text);
		bt_NOR = (Button) findViewById(R.id.bt_NOR);
		bt_NOR.setOnClickListener(this);
		bt_REV = (Button) findViewById(R.id.bt_REV);
		bt_REV.setOnClickListener(this);
		bt_default = (Button) findViewById(R.id.bt_default);
		bt_default.setOnClickListener(this);
		bt_copy = (Button) findViewById(R.id.bt_copy);
		bt_copy.setOnClickListener(this);
		bt_left = (Button) findViewById(R.id.bt_left);
		bt_right = (Button) findViewById(R.id.bt_right);
		mIbCloseFront = (ImageButton) findViewById(R.id.close_front);
		mIbCloseFront.setOnClickListener(this);
		mLayoutFrontLpf=(LinearLayout) findViewById(R.id.layout_lpf);
		mLayoutUnderLpf=(LinearLayout) findViewById(R.id.lpf_layout);
		mViewFrontLpfDivider = findViewById(R.id.view);
		mViewUnderLpfDivider = findViewById(R.id.view0);
	}

	private void initFreqSlopeAndGainBtns() {
		mCustomButtons[0] = (CustomButton) findViewById(R.id.sq_min);
		// A plain click steps once and refreshes button enablement. Both long-click callbacks post
		// a message whose what equals the button index to myHandler, which steps without touching
		// enablement. onLongClickOver then sets enablement once from the final value.
		mCustomButtons[0].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(0);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(0);
			}

			@Override
			public void onLongClickOver(View view) {
				// The HPF buttons look up the pair's even slot, so the limit comes from the HPF
				// cutoff list.
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
				setButtons(0, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}

			@Override
			public void onClick(View view) {
				HpfFrequencyReduce(true);
			}
		});

		mCustomButtons[1] = (CustomButton) findViewById(R.id.sq_add);
		mCustomButtons[1].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(1);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(1);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
				setButtons(0, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}

			@Override
			public void onClick(View view) {
				HpfFrequencyIncrease(true);
			}
		});

		mCustomButtons[2] = (CustomButton) findViewById(R.id.sl_min);
		mCustomButtons[2].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(2);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(2);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
				setButtons(2, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
			}

			@Override
			public void onClick(View view) {
				HpfSlopeReduce(true);
			}
		});

		mCustomButtons[3] = (CustomButton) findViewById(R.id.sl_add);
		mCustomButtons[3].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(3);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(3);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
				setButtons(2, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
			}

			@Override
			public void onClick(View view) {
				HpfSlopeIncrease(true);
			}
		});

		mCustomButtons[4] = (CustomButton) findViewById(R.id.sq_min2);
		mCustomButtons[4].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(4);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(4);
			}

			// The LPF buttons use the pair's odd slot and that slot's own cutoff list for the
			// upper limit.
			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
				setButtons(4, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}

			@Override
			public void onClick(View view) {
				LpfFrequencyReduce(true);
			}
		});

		mCustomButtons[5] = (CustomButton) findViewById(R.id.sq_add2);
		mCustomButtons[5].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(5);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(5);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
				setButtons(4, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}

			@Override
			public void onClick(View view) {
				LpfFrequencyIncrease(true);
			}
		});

		mCustomButtons[6] = (CustomButton) findViewById(R.id.sl_min2);
		mCustomButtons[6].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(6);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(6);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
				setButtons(6, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
			}

			@Override
			public void onClick(View view) {
				LpfSlopeReduce(true);
			}
		});

		mCustomButtons[7] = (CustomButton) findViewById(R.id.sl_add2);
		mCustomButtons[7].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(7);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(7);
			}

			@Override
			public void onLongClickOver(View view) {
				int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
				setButtons(6, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
			}

			@Override
			public void onClick(View view) {
				LpfSlopeIncrease(true);
			}
		});

		mCustomButtons[8] = (CustomButton) findViewById(R.id.gain_min);
		mCustomButtons[8].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(8);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(8);
			}

			// Gain is per side, so the limit check reads mGains at the selected position itself.
			@Override
			public void onLongClickOver(View view) {
				setButtons(8, mGains[mSpeakerSelPos], MIN_CO_GAIN, MAX_CO_GAIN);
			}

			@Override
			public void onClick(View view) {
				GainReduce(true);
			}
		});

		mCustomButtons[9] = (CustomButton) findViewById(R.id.gain_add);
		mCustomButtons[9].setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onLongLongClick(View v) {
				myHandler.sendEmptyMessage(9);
			}

			@Override
			public void onLongClick(View view) {
				myHandler.sendEmptyMessage(9);
			}

			@Override
			public void onLongClickOver(View view) {
				setButtons(8, mGains[mSpeakerSelPos], MIN_CO_GAIN, MAX_CO_GAIN);
			}

			@Override
			public void onClick(View view) {
				GainIncrease(true);
			}
		});
	}

	private View mViewUnderLpfDivider, mViewFrontLpfDivider;
	private void initHelp() {
		mLayCover = findViewById(R.id.lay_cover);
		mLayHelp = (LinearLayout) findViewById(R.id.lay_help);
		findViewById(R.id.btn_close).setOnClickListener(this);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// Only the down x position and the up x position count; a move of more than 100
				// pixels either way flips a page, and a shorter move does nothing.
				case MotionEvent.ACTION_DOWN:
					mStartX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					if (event.getX() - mStartX > 100) {
						// A rightward swipe moves back one page (2 to 1, 1 to 0) with showNext.
						// Page 0 ignores it, so the index never goes below 0.
						if (mStatus != 0) {
							mViewFlipper.setInAnimation(Z3CrossOver.this, R.anim.in_leftright);
							mViewFlipper.setOutAnimation(Z3CrossOver.this, R.anim.out_leftright);
							mViewFlipper.showNext();

							if (mStatus == 1) {
								mStatus = 0;
							} else if (mStatus == 2) {
								mStatus = 1;
							}
							startAnimation();
						}
					} else if (event.getX() - mStartX < -100) {
						// A leftward swipe moves forward with showPrevious. Page 2 ignores it, so
						// mStatus stays within 0 to 2.
						if (mStatus != 2) {
							mViewFlipper.setInAnimation(Z3CrossOver.this, R.anim.in_rightleft);
							mViewFlipper.setOutAnimation(Z3CrossOver.this, R.anim.out_rightleft);
							mViewFlipper.showPrevious();

							if (mStatus == 0) {
								mStatus = 1;
							} else if (mStatus == 1) {
								mStatus = 2;
							}
							startAnimation();
						}
					}
					break;
				default:
					break;
				}
				// Returning true consumes every touch on the flipper, so the overlay below gets no
				// touches while help is shown.
				return true;
			}
		});

		mIvDot1 = (ImageView) findViewById(R.id.iv_help_dot1);
		mIvDot2 = (ImageView) findViewById(R.id.iv_help_dot2);
		mIvDot3 = (ImageView) findViewById(R.id.iv_help_dot3);

		mIvHelp1 = (ImageView) findViewById(R.id.iv_help1);
		mIvHelp2 = (ImageView) findViewById(R.id.iv_help2);
		mIvHelp3 = (ImageView) findViewById(R.id.iv_help3);
		
	}

	/**
	 * Resets the frame counter, marks the dot for the current page, and starts one timer that
	 * cycles that page's frames. The first frame comes after 300 ms and each next one every 150
	 * ms.
	 */
	private void startAnimation() {
		mAnimIdx = 0;
		if (mStatus == 0) {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_selected);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot3.setImageResource(R.drawable.icon_help_dot_normal);
		}
		if (mStatus == 1) {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_selected);
			mIvDot3.setImageResource(R.drawable.icon_help_dot_normal);
		}
		if (mStatus == 2) {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot3.setImageResource(R.drawable.icon_help_dot_selected);
		}
		
		// Any earlier timer is cancelled first, so each swipe or reopening leaves only one
		// animation running.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mStatus == 1) {
					// The timer runs off the UI thread. The frame index is advanced there and the
					// image change is posted to the view. The modulo wraps it, so with 4 frames
					// the index goes 1, 2, 3, 0.
					mAnimIdx = (mAnimIdx + 1) % mAnim1ID.length;
					mIvHelp3.post(new Runnable() {

						@Override
						public void run() {
							mIvHelp3.setImageResource(mAnim1ID[mAnimIdx]);
						}
					});
				}
				if (mStatus == 2) {
					mAnimIdx = (mAnimIdx + 1) % mAnim2ID.length;
					mIvHelp2.post(new Runnable() {

						@Override
						public void run() {
							mIvHelp2.setImageResource(mAnim2ID[mAnimIdx]);
						}
					});
				}
				if (mStatus == 0) {
					mAnimIdx = (mAnimIdx + 1) % mAnim0ID.length;
					mIvHelp1.post(new Runnable() {

						@Override
						public void run() {
							mIvHelp1.setImageResource(mAnim0ID[mAnimIdx]);
						}
					});
				}
			}
		}, 300, 150);

	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);

		// Each pair starts with its left side active. The selected position's pair is then set
		// again below.
		isClicks = new boolean[] { true, false, true, false, true, false, true, false };
		mCurMemoryIndex = mApp.getCurMemoryIndex();
		// Replaces the shared static cutoff lists before the get methods call indexOf on them.
		mListStrCutOffs = ArrayListUtil.getStringList();
		mListCutOffs = ArrayListUtil.getFloatList();

		// These loaders fill the arrays from SpCo for the memory cached just above.
		// setContentValue runs after them because it reads all four arrays.
		getCutOffs();
		getSlopes();
		getGains();
		getPhases();
		setContentValue(mSpeakerSelPos);

		// Marks the selected side active and its partner inactive; at position 5, slot 5 becomes
		// true and slot 4 false.
		if (mSpeakerSelPos % 2 == 0) {
			isClicks[mSpeakerSelPos] = true;
			isClicks[mSpeakerSelPos + 1] = false;
		} else {
			isClicks[mSpeakerSelPos] = true;
			isClicks[mSpeakerSelPos - 1] = false;
		}
		// updateViews pushes every active side into the trapezoid, and resetSemForSave runs last,
		// once the data is loaded.
		updateViews();
		resetSemForSave();
	}

	private void initPopSpeaker(final int width) {
		// Loads the saved selection and finds its row by menu flag. Row 0 is the fallback when the
		// flag is not in the list, for example when the rear pair is hidden.
		mSpeakerSelPos = SpCo.getCoSpeakerType(this, mApp.getCurMemoryIndex());

		List<MenuData> listData = getSpeakerList();
		int nSelRow = 0;
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).getMenuFlag() == mSpeakerSelPos) {
				nSelRow = i;
				break;
			}
		}
		mTvSpeakerType = (ColorTextView) findViewById(R.id.tv_speaker_type);
		mTvSpeakerType.setOnClickListener(this);
		mTvSpeakerType.setText(listData.get(nSelRow).getMenuName());

		mSpeakerAdapter = new SpeakerListAdapter(this, listData);
		mSpeakerAdapter.setSelPos(nSelRow);
		View view = getLayoutInflater().inflate(R.layout.dialog_popup_spinner, null);
		LinearLayout layRoot = (LinearLayout) view.findViewById(R.id.lay_root);
		layRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mPopSpeakerType.dismiss();
			}
		});
		ListView listBusi = (ListView) view.findViewById(R.id.lv_busi);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		listBusi.setLayoutParams(params);
		listBusi.setAdapter(mSpeakerAdapter);
		listBusi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				mPopSpeakerType.dismiss();

				// Picking the row that is already selected only closes the popup.
				if (mSpeakerAdapter.getSelPos() == position) {
					return;
				}
				mSpeakerAdapter.setSelPos(position);
				mSpeakerAdapter.notifyDataSetChanged();
				MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
				mTvSpeakerType.setText(menuData.getMenuName());

				// The menu flag is the speaker position. setContentValue refreshes the fields from
				// the arrays before the trapezoid receives the gain and slopes of the new
				// position.
				mSpeakerSelPos = menuData.getMenuFlag();
				mTrapezoidView.setSelect(mSpeakerSelPos);
				setContentValue(mSpeakerSelPos);
				mTrapezoidView.updateTop(mSpeakerSelPos, mFloatGainValue);
				mTrapezoidView.updateLeftSlope(mSpeakerSelPos, mFloatHpfSlopeValue);
				mTrapezoidView.updateRightSlope(mSpeakerSelPos, mFloatLpfSlopeValue);

				if (mSpeakerSelPos % 2 == 0) {
					isClicks[mSpeakerSelPos] = true;
					isClicks[mSpeakerSelPos + 1] = false;
				} else {
					isClicks[mSpeakerSelPos] = true;
					isClicks[mSpeakerSelPos - 1] = false;
				}
				SpCo.setCoSpeakerType(Z3CrossOver.this, mApp.getCurMemoryIndex(), mSpeakerSelPos);
			}
		});

		// A full-screen, focusable popup. A tap on its root layout outside the list closes it.
		mPopSpeakerType = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopSpeakerType.setFocusable(true);
		mPopSpeakerType.setTouchable(true);
		mPopSpeakerType.setBackgroundDrawable(new ColorDrawable(0x80000000));
		mPopSpeakerType.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Any dismiss, including a back press or an outside tap, switches the arrow back
				// to its down state.
				mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_down_selector), null);
			}
		});

	}

	/**
	 * Builds the speaker menu. Positions 0 to 3 are always present, 4 and 5 appear unless
	 * nParams[0] is 1, and nParams[1] adds position 6 alone (1 to 3), positions 6 and 7 (4), or no
	 * subwoofer entry.
	 */
	protected List<MenuData> getSpeakerList() {
		int[] nParams = mApp.getSpeakerSettingsIdx(this);
		LogUtil.v(TAG, "params[0]=" + nParams[0] + ", params[1]=" + nParams[1]);
		
		List<MenuData> listData = new ArrayList<MenuData>();
		listData.add(new MenuData(getString(R.string.label_tw_l), 0));
		listData.add(new MenuData(getString(R.string.label_tw_r), 1));
		listData.add(new MenuData(getString(R.string.label_wf_fl), 2));
		listData.add(new MenuData(getString(R.string.label_wf_fr), 3));
		if (nParams[0] != 1) {
			listData.add(new MenuData(getString(R.string.label_wf_rl), 4));
			listData.add(new MenuData(getString(R.string.label_wf_rr), 5));
		}
		if (nParams[1] == 1 || nParams[1] == 2 || nParams[1] == 3) {
			listData.add(new MenuData(getString(R.string.label_sw), 6));
		} else if (nParams[1] == 4) {
			listData.add(new MenuData(getString(R.string.label_sw_l), 6));
			listData.add(new MenuData(getString(R.string.label_sw_r), 7));
		}
		return listData;
	}

	private void getCutOffs() {
		// Default cutoff list indexes for each of the eight slots. procDefault uses the same
		// table.
		int[] nDefFreqIdx = new int[] { 12, 0, 7, 13, 7, 14, 0, 7 };

		for (int i = 0; i < 4; i++) {
			float fHpfCutOff;
			fHpfCutOff = SpCo.getCoHpfCutOff(this, mCurMemoryIndex, mChannels[i * 2]);
			// The stored float is boxed and matched by equals, so it must equal a list entry
			// exactly. Any other value gives -1.
			mFreqIdx[i * 2] = mListCutOffs.get(i * 2).indexOf(fHpfCutOff);
			// An unmatched stored cutoff is replaced with the default index, and that cutoff is
			// written back so SpCo and the index agree.
			if (mFreqIdx[i * 2] == -1) {
				mFreqIdx[i * 2] = nDefFreqIdx[i * 2];
				SpCo.setCoHpfCutOff(this, mCurMemoryIndex, mChannels[i * 2], mListCutOffs.get(i * 2).get(mFreqIdx[i * 2]));
			}
			float fLpfCutOff;
			fLpfCutOff = SpCo.getCoLpfCutOff(this, mCurMemoryIndex, mChannels[i * 2 + 1]);
			mFreqIdx[i * 2 + 1] = mListCutOffs.get(i * 2 + 1).indexOf(fLpfCutOff);
			if (mFreqIdx[i * 2 + 1] == -1) {
				mFreqIdx[i * 2 + 1] = nDefFreqIdx[i * 2 + 1];
				SpCo.setCoLpfCutOff(this, mCurMemoryIndex, mChannels[i * 2 + 1], mListCutOffs.get(i * 2 + 1).get(mFreqIdx[i * 2 + 1]));
			}
		}
	}

	private void getSlopes() {
		for (int i = 0; i < 4; i++) {
			// 斜率修正
			if (mApp.isTDEnable()) {
				float fHpfSlopeFD = SpCo.getCoHpfSlopeFD(this, mCurMemoryIndex, mChannels[i * 2]);
				float fLpfSlopeFD = SpCo.getCoLpfSlopeFD(this, mCurMemoryIndex, mChannels[i * 2 + 1]);

				float fHpfSlopeTD = SpCo.getCoHpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2]);
				float fLpfSlopeTD = SpCo.getCoLpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2 + 1]);
				if (fHpfSlopeFD != fHpfSlopeTD && (fHpfSlopeFD >= MIN_CO_SLOPE_TD || fHpfSlopeTD > MIN_CO_SLOPE_TD)) {
					SpCo.setCoHpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2], fHpfSlopeFD);
				}
				if (fLpfSlopeFD != fLpfSlopeTD && (fLpfSlopeFD >= MIN_CO_SLOPE_TD || fLpfSlopeTD > MIN_CO_SLOPE_TD)) {
					SpCo.setCoLpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2 + 1], fLpfSlopeFD);
				}

				mSlopes[i * 2] = SpCo.getCoHpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2]);
				mSlopes[i * 2 + 1] = SpCo.getCoLpfSlopeTD(this, mCurMemoryIndex, mChannels[i * 2 + 1]);
			} else {
				mSlopes[i * 2] = SpCo.getCoHpfSlopeFD(this, mCurMemoryIndex, mChannels[i * 2]);
				mSlopes[i * 2 + 1] = SpCo.getCoLpfSlopeFD(this, mCurMemoryIndex, mChannels[i * 2 + 1]);
			}
		}
	}

	/**
	 * Left gain comes from the even slot and right gain from the odd slot, both under the same
	 * pair channel.
	 */
	private void getGains() {
		for (int i = 0; i < 4; i++) {
			mGains[i * 2] = SpCo.getCoGainL(this, mCurMemoryIndex, mChannels[i * 2]);
			mGains[i * 2 + 1] = SpCo.getCoGainR(this, mCurMemoryIndex, mChannels[i * 2 + 1]);
		}
	}

	/**
	 * Any stored phase other than CO_PHASE_REV shows as "NOR".
	 */
	private void getPhases() {
		for (int i = 0; i < 4; i++) {
			if (SpCo.getCoPhaseL(this, mCurMemoryIndex, mChannels[i * 2]) == CO_PHASE_REV) {
				mPhases[i * 2] = "REV";
			} else {
				mPhases[i * 2] = "NOR";
			}
			if (SpCo.getCoPhaseR(this, mCurMemoryIndex, mChannels[i * 2 + 1]) == CO_PHASE_REV) {
				mPhases[i * 2 + 1] = "REV";
			} else {
				mPhases[i * 2 + 1] = "NOR";
			}
		}
	}

	// 给视图赋值
	private void setContentValue(int positon) {
		// Fills both panels for a position. HPF and LPF values come from the pair's even and odd
		// slots, while gain and phase come from the position itself. The float fields are then
		// parsed back from the texts, and all five button pairs are refreshed.
		setLPFVisibility(positon);
		int changePos;
		if (positon % 2 == 0) {
			changePos = positon;
		} else {
			changePos = positon - 1;
		}
		mTvHpfFreValue.setText(mListStrCutOffs.get(changePos).get(mFreqIdx[changePos]));
		mTvLpfFreValue.setText(mListStrCutOffs.get(changePos + 1).get(mFreqIdx[changePos + 1]));
		mTvHpfSlopeValue.setText(new StringBuilder().append(mSlopes[changePos]).toString());
		mTvLpfSlopeValue.setText(new StringBuilder().append(mSlopes[changePos + 1]).toString());
		mTvGainValue.setText(new StringBuilder().append(mGains[positon]).toString());
		mTvPhaseValue.setText(mPhases[positon]);

		mTvHpfFrequency.setText(mTvHpfFreValue.getText().toString());
		mTvLpfFrequency.setText(mTvLpfFreValue.getText().toString());
		mTvHpfSlope.setText(mTvHpfSlopeValue.getText().toString());
		mTvLpfSlope.setText(mTvLpfSlopeValue.getText().toString());
		mTvGain.setText(mTvGainValue.getText().toString());
		// Highlights whichever phase button matches the shown phase in cyan and greys the other.
		if (mTvPhaseValue.getText().toString().equals("NOR")) {
			bt_NOR.setTextColor(Color.CYAN);
			bt_REV.setTextColor(0xff8f8f8f);
		} else {
			bt_NOR.setTextColor(0xff8f8f8f);
			bt_REV.setTextColor(Color.CYAN);
		}
		mStrHpfFreq = mTvHpfFreValue.getText().toString();
		// The slope texts are parsed back so that mFloatHpfSlopeValue and mFloatLpfSlopeValue hold
		// the HPF and LPF slopes that the step and touch handlers compare against.
		mFloatHpfSlopeValue = Float.valueOf(mTvHpfSlopeValue.getText().toString());

		mStrLpfFre = mTvLpfFreValue.getText().toString();
		mFloatLpfSlopeValue = Float.valueOf(mTvLpfSlopeValue.getText().toString());

		mFloatGainValue = Float.valueOf(mTvGainValue.getText().toString());
		mStrPhase = mTvPhaseValue.getText().toString();
		// The copy button label is chosen per position from ArrayListUtil.
		bt_copy.setText(ArrayListUtil.getCopyId()[positon]);

		setButtons(0, mFreqIdx[changePos], 0, mListStrCutOffs.get(changePos).size() - 1);
		setButtons(4, mFreqIdx[changePos + 1], 0, mListStrCutOffs.get(changePos + 1).size() - 1);
		setButtons(2, mFloatHpfSlopeValue, getMinCOSlope(), MAX_CO_SLOPE);
		setButtons(6, mFloatLpfSlopeValue, getMinCOSlope(), MAX_CO_SLOPE);
		setButtons(8, mFloatGainValue, MIN_CO_GAIN, MAX_CO_GAIN);
		// A single subwoofer at position 6 has no partner to copy to, so the copy button is
		// removed for it.
		if (mIsSwSingleShow && mSpeakerSelPos == 6) {
			bt_copy.setVisibility(View.GONE);
			bt_left.setVisibility(View.INVISIBLE);
			bt_right.setVisibility(View.INVISIBLE);
		} else {
			bt_copy.setVisibility(View.VISIBLE);
			bt_left.setVisibility(View.GONE);
			bt_right.setVisibility(View.GONE);
		}
	}

	private void setLPFVisibility(int pos){
		boolean visibility;
		// Positions 0 and 1 have no LPF, so its rows and dividers are hidden. CoefParamsPack and
		// CoParamsInit also send them with a fixed LPF.
		if(pos==0||pos==1){
			visibility=false;
		}else{
			visibility=true;
		}
		if(visibility){
			mLayoutFrontLpf.setVisibility(View.VISIBLE);
			mLayoutUnderLpf.setVisibility(View.VISIBLE);
			mViewUnderLpfDivider.setVisibility(View.VISIBLE);
			mViewFrontLpfDivider.setVisibility(View.VISIBLE);
		}else{
			mLayoutFrontLpf.setVisibility(View.GONE);
			mLayoutUnderLpf.setVisibility(View.GONE);
			mViewUnderLpfDivider.setVisibility(View.GONE);
			mViewFrontLpfDivider.setVisibility(View.GONE);
		}
	}
	
	private void updateViews() {
		mTrapezoidView.setSprAndSwShow(mIsSprShow, mIsSwShow);
		// Only the active side of each pair is drawn. Left slope and frequency always come from
		// the even slot and right from the odd slot, so position 3 draws mSlopes[2] and
		// mSlopes[3].
		for (int i = 0; i < 8; i++) {
			if (isClicks[i]) {
				mTrapezoidView.updateTop(i, mGains[i]);
				if (i % 2 == 0) {
					mTrapezoidView.updateLeftSlope(i, mSlopes[i]);
					mTrapezoidView.updateRightSlope(i, mSlopes[i + 1]);
					mTrapezoidView.updateLeft(i, mFreqIdx[i]);
					mTrapezoidView.updateRight(i, mFreqIdx[i + 1]);
				} else {
					mTrapezoidView.updateLeftSlope(i, mSlopes[i - 1]);
					mTrapezoidView.updateRightSlope(i, mSlopes[i]);
					mTrapezoidView.updateLeft(i, mFreqIdx[i - 1]);
					mTrapezoidView.updateRight(i, mFreqIdx[i]);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_speaker_type:
			procSelectSpeakerType();
			break;
		case R.id.btn_close:
			procClose();
			break;
		case R.id.bt_NOR:
			procPhaseNor();
			break;
		case R.id.bt_REV:
			procPhaseRev();
			break;
		case R.id.bt_default:
			procDefault();
			break;
		case R.id.bt_copy:
			procCopy();
			break;
		// Leaving the setting panel re-enables trapezoid touches. Opening it disables them, so the
		// two inputs do not edit at once.
		case R.id.close_front:
			mLayoutFront.setVisibility(View.GONE);
			mLayoutUnder.setVisibility(View.VISIBLE);
			mIbSetting.setVisibility(View.VISIBLE);
			mTrapezoidView.updateViewChange();
			mTrapezoidView.setEnabled(true);
			break;

		case R.id.setting:
			mLayoutUnder.setVisibility(View.INVISIBLE);
			mIbSetting.setVisibility(View.INVISIBLE);
			mLayoutFront.setVisibility(View.VISIBLE);
			mTrapezoidView.updateViewChange();
			mTrapezoidView.setEnabled(false);
			if (mIsSwSingleShow && mSpeakerSelPos == 6) {
				bt_copy.setVisibility(View.GONE);
				bt_left.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.INVISIBLE);
			} else {
				bt_copy.setVisibility(View.VISIBLE);
				bt_left.setVisibility(View.GONE);
				bt_right.setVisibility(View.GONE);
			}

			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void procBack() {
		// The help timer is stopped only while help is visible, before the screen finishes.
		if (mLayHelp.getVisibility() == View.VISIBLE && mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		finish();
	}

	private void procClose() {
		mLayCover.setVisibility(View.GONE);
		mLayHelp.setVisibility(View.GONE);
		mLayHelp.setClickable(false);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void procSelectSpeakerType() {
		if (mPopSpeakerType.isShowing()) {
			mPopSpeakerType.dismiss();
			mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_down_selector), null);
		} else {
			mPopSpeakerType.showAsDropDown(mTvOption);
			mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_arrow_up_selector), null);
		}
	}

	/**
	 * The phase is stored on the side that is selected, and the packet uses 1 for NOR and -1 for
	 * REV.
	 */
	private void procPhaseNor() {
		bt_NOR.setTextColor(Color.CYAN);
		bt_REV.setTextColor(0xff8f8f8f);
		mStrPhase = "NOR";
		mTvPhaseValue.setText(mStrPhase);
		if (mSpeakerSelPos % 2 == 0) {
			SpCo.setCoPhaseL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], CO_PHASE_NOR);
		} else {
			SpCo.setCoPhaseR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], CO_PHASE_NOR);
		}
		mPhases[mSpeakerSelPos] = mStrPhase;
		CoefPhasePack(mDifChannels[mSpeakerSelPos], 1);
		setCoParamNeed();
	}

	private void procPhaseRev() {
		bt_NOR.setTextColor(0xff8f8f8f);
		bt_REV.setTextColor(Color.CYAN);
		mStrPhase = "REV";
		mTvPhaseValue.setText(mStrPhase);
		if (mSpeakerSelPos % 2 == 0) {
			SpCo.setCoPhaseL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], CO_PHASE_REV);
		} else {
			SpCo.setCoPhaseR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], CO_PHASE_REV);
		}
		mPhases[mSpeakerSelPos] = mStrPhase;
		CoefPhasePack(mDifChannels[mSpeakerSelPos], -1);
		setCoParamNeed();
	}

	/**
	 * The reset runs only after the dialog is confirmed. It restores the pair's cutoffs and slopes
	 * but only the selected side's gain and phase, writes them to SpCo, refreshes the panels, and
	 * sends a full init packet for the channel.
	 */
	private void procDefault() {
		DialogUtil.showMessage(R.string.tip_ta_set_default, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] nDefFreqIdx = new int[] { 12, 0, 7, 13, 7, 14, 0, 7 };
				int nPos = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;

				mFreqIdx[nPos] = nDefFreqIdx[nPos];
				mFreqIdx[nPos + 1] = nDefFreqIdx[nPos + 1];
				mSlopes[nPos] = DEFAULT_CO_SLOPE;
				mSlopes[nPos + 1] = DEFAULT_CO_SLOPE;
				mGains[mSpeakerSelPos] = DEFAULT_CO_GAIN;
				mPhases[mSpeakerSelPos] = "NOR";
				mTrapezoidView.updateTop(mSpeakerSelPos, mGains[mSpeakerSelPos]);
				mTrapezoidView.updateLeftSlope(mSpeakerSelPos, mSlopes[nPos]);
				mTrapezoidView.updateRightSlope(mSpeakerSelPos, mSlopes[nPos + 1]);
				mTrapezoidView.updateLeft(mSpeakerSelPos, mFreqIdx[nPos]);
				mTrapezoidView.updateRight(mSpeakerSelPos, mFreqIdx[nPos + 1]);

				if (mSpeakerSelPos % 2 == 0) {
					SpCo.setCoPhaseL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], DEFAULT_CO_PHASE);
					SpCo.setCoGainL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], DEFAULT_CO_GAIN);
				} else {
					SpCo.setCoPhaseR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], DEFAULT_CO_PHASE);
					SpCo.setCoGainR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], DEFAULT_CO_GAIN);
				}
				updateHpfSlopeInSp(DEFAULT_CO_SLOPE);
				updateLpfSlopeInSp(DEFAULT_CO_SLOPE);
				// Both cutoffs are written under the selected position's channel, taken from the
				// pair's HPF and LPF lists.
				SpCo.setCoHpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(nPos).get(mFreqIdx[nPos]));
				SpCo.setCoLpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(nPos + 1).get(mFreqIdx[nPos + 1]));

				// setContentValue runs before CoParamsInit, which reads everything back from SpCo
				// and so needs the writes above to be finished.
				setContentValue(mSpeakerSelPos);
				CoParamsInit();
				setCoParamNeed();
			}
		}, null);

	}

	/**
	 * Copies the selected side's gain and phase onto its partner. Packets use the shared pair
	 * number at index partner + 8, so copying from position 2 onto 3 sends channel 10.
	 */
	private void procCopy() {
		if (mSpeakerSelPos % 2 == 0) {
			int nPosL = mSpeakerSelPos;
			int nPosR = mSpeakerSelPos + 1;
			mGains[nPosR] = mGains[nPosL];
			SpCo.setCoGainR(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosR], mGains[nPosR]);
			CoefGainPack(mDifChannels[nPosR + 8], mGains[nPosR]);

			mPhases[nPosR] = mPhases[nPosL];
			// The partner's phase was set just above, so this test follows the copied phase.
			if (mPhases[mSpeakerSelPos + 1].endsWith("NOR")) {
				SpCo.setCoPhaseR(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosR], CO_PHASE_NOR);
				CoefPhasePack(mDifChannels[nPosR + 8], 1);
			} else {
				SpCo.setCoPhaseR(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosR], CO_PHASE_REV);
				CoefPhasePack(mDifChannels[nPosR + 8], -1);
			}
		} else {
			int nPosL = mSpeakerSelPos - 1;
			int nPosR = mSpeakerSelPos;
			mGains[nPosL] = mGains[nPosR];
			SpCo.setCoGainL(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosL], mGains[nPosL]);
			CoefGainPack(mDifChannels[nPosL + 8], mGains[nPosL]);

			mPhases[nPosL] = mPhases[nPosR];
			if (mPhases[mSpeakerSelPos].endsWith("NOR")) {
				SpCo.setCoPhaseL(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosL], CO_PHASE_NOR);
				CoefPhasePack(mDifChannels[nPosL + 8], 1);
			} else {
				SpCo.setCoPhaseL(Z3CrossOver.this, mCurMemoryIndex, mChannels[nPosL], CO_PHASE_REV);
				CoefPhasePack(mDifChannels[nPosL + 8], -1);
			}

		}
		setCoParamNeed();
	}

	// 相位发送
	private void CoefPhasePack(int nChannelIdx, int nPhase) {
		// Builds a phase packet only when USB is connected. If sending is not yet allowed, the
		// packet is kept with setSendUnit; otherwise it is sent and the stored unit is cleared.
		byte[] szPacket = new byte[128];
		int nPacketLen;
		LogUtil.v(TAG, "nPhase============" + nPhase);

		checkParamCalc();
		if (isUsbConnect()) {
			LogUtil.v(TAG, "CoefPhasePack");
			nPacketLen = mParamCalc.AdjustCoefPhasePack(nChannelIdx, nPhase, szPacket);
			if (!isAllowSend()) {
				setSendUnit(szPacket, nPacketLen);
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				clearSendUnit();
			}
		}

	}

	// 增益值发送
	private void CoefGainPack(int nChannelIdx, float fGain) {
		float[] fGainOut1 = new float[1];
		byte[] szPacket = new byte[128];
		int nPacketLen;
		
		checkParamCalc();
		// Nothing is sent when USB is down or when gain conversion returns non-zero. The converted
		// value, not the decibel value, goes into the packet.
		if (isUsbConnect()
				&& mParamCalc.ZTuneCOGainCalc(fGain, MIN_CO_GAIN, MAX_CO_GAIN, fGainOut1) == 0) {
			nPacketLen = mParamCalc.AdjustCoefGainPack(nChannelIdx, fGainOut1[0], szPacket);
			if (!isAllowSend()) {
				setSendUnit(szPacket, nPacketLen);
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				clearSendUnit();
			}
		}
	}

	/**
	 * Rebuilds the filter coefficients for the selected pair's channel from values read back out
	 * of SpCo. Callers must therefore store the new cutoff or slope first. Z3_FD packs the FD
	 * coefficients alone, and Z3_FDTD adds TD coefficients.
	 */
	private void CoefParamsPack() {
		byte[] szPacket = new byte[17408];
		int nPacketLen = 0;

		checkParamCalc();
		// Debug mode builds the packet even without a USB connection.
		if (isUsbConnect() || mApp.isDebug()) {
			int nMemIdx = mApp.getCurMemoryIndex();
			int nChannelIdx = mChannels[mSpeakerSelPos];
			float fCutOffHPF = SpCo.getCoHpfCutOff(this, nMemIdx, nChannelIdx);
			float fSlopeHFD = SpCo.getCoHpfSlopeFD(this, nMemIdx, nChannelIdx);
			float fCutOffLPF = SpCo.getCoLpfCutOff(this, nMemIdx, nChannelIdx);
			float fSlopeLFD = SpCo.getCoLpfSlopeFD(this, nMemIdx, nChannelIdx);
			float fSlopeHTD = SpCo.getCoHpfSlopeTD(this, nMemIdx, nChannelIdx);
			float fSlopeLTD = SpCo.getCoLpfSlopeTD(this, nMemIdx, nChannelIdx);
			// Channel 0 holds positions 0 and 1, so its LPF is sent as 20000 with zero slopes,
			// whatever is stored.
			if (nChannelIdx == 0) {
				fCutOffLPF = 20000.0f;
				fSlopeLFD = 0.0f;
				fSlopeLTD = 0.0f;
			}

			float[] arrCoFDParams = new float[MAX_CO_FD_PARAMS_COUNT];
			if (mParamCalc.ZTuneCOCoefCalc(fCutOffHPF, fSlopeHFD, fCutOffLPF, fSlopeLFD, arrCoFDParams) == 0) {

				if (mApp.getZ3Ver() == Z3_FD) {
					nPacketLen = mParamCalc.AdjustCoefParamsPack(0, MAX_CO_FD_PARAMS_COUNT, nChannelIdx + 1, arrCoFDParams, szPacket);
				} else if (mApp.getZ3Ver() == Z3_FDTD) {
					float[] arrCoTDParams = new float[MAX_CO_TD_PARAMS_COUNT];
					int[] arrTDParamsLen = new int[1];
					// A TD calculation failure drops the whole update, FD part included.
					if (mParamCalc.ZTuneCOTDCoefCalc(fCutOffHPF, fSlopeHTD, fCutOffLPF, fSlopeLTD, arrCoTDParams, arrTDParamsLen) != 0) {
						return;
					}
					nPacketLen = mParamCalc.AdjustCoefParamsPackFDTD(0, MAX_CO_FD_PARAMS_COUNT, 0, MAX_CO_TD_PARAMS_COUNT, nChannelIdx + 1, arrCoFDParams, arrCoTDParams, szPacket);
				}
				if (!isAllowSend()) {
					setSendUnit(szPacket, nPacketLen);
				} else {
					mUsbService.sendData(szPacket, 0, nPacketLen);
					clearSendUnit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A trapezoid touch that is still held when the activity pauses would never see its
		// release, so the view is told to update here.
		if (mIsDown) {
			mTrapezoidView.updateViewChange();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The calculator is shut down and the trapezoid's resources are released before the views
		// are removed. The help timer is stopped as well.
		mParamCalc.ZTuneCOCalcDeinit();
		mTrapezoidView.RecycleAllView();
		rootView.removeAllViews();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onHelpPressed() {
		// The popup menu is closed before the cover and help layers show, and the help animation
		// starts on the current page.
		if (mPopMenu != null) {
			mPopMenu.dismiss();
		}
		mLayCover.setVisibility(View.VISIBLE);
		mLayHelp.setVisibility(View.VISIBLE);
		mLayHelp.setClickable(true);
		startAnimation();
	}

	/**
	 * Rebuilds the screen in the same order as onCreate after removing the old views, so the
	 * trapezoid and line views are not added twice.
	 */
	@Override
	protected void recoverParams() {
		rootView.removeAllViews();
		initPopSpeaker(ZTuneApp.getScreenWidth() / 3);
		initViews();
		initData(new int[] { 1, 1, 1, 1, 1 });
	}

	/**
	 * Sends a full init packet for the selected channel with both sides' phase and gain and the
	 * filter coefficients, all read from SpCo. It runs only when sending is allowed or in debug
	 * mode, and goes straight to mUsbService without setSendUnit.
	 */
	private void CoParamsInit() {
		byte[] szPacket = new byte[17408];
		int nPacketLen = 0;

		if (isAllowSend() || mApp.isDebug()) {
			LogUtil.v(TAG, "CoParamsInit, nChannelIdx=" + mChannels[mSpeakerSelPos]);

			// 获取相位，获取增益值
			float fPhaseL = SpCo.getCoPhaseL(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fPhaseR = SpCo.getCoPhaseR(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fGainL = SpCo.getCoGainL(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fGainR = SpCo.getCoGainR(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			// 获取滤波参数
			float fCutOffHPF = SpCo.getCoHpfCutOff(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fSlopeHPF = SpCo.getCoHpfSlopeFD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fSlopeHPFTD = SpCo.getCoHpfSlopeTD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fCutOffLPF = SpCo.getCoLpfCutOff(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fSlopeLPF = SpCo.getCoLpfSlopeFD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			float fSlopeLPFTD = SpCo.getCoLpfSlopeTD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos]);
			// 不处理LPF
			if (mSpeakerSelPos == 0 || mSpeakerSelPos == 1) {
				fCutOffLPF = 20000.0f;
				fSlopeLPF = 0.0f;
				fSlopeLPFTD = 0.0f;
			}

			// DSP 计算滤波参数值
			float[] arrCoFDParams = new float[MAX_CO_FD_PARAMS_COUNT];
			if (mParamCalc.ZTuneCOCoefCalc(fCutOffHPF, fSlopeHPF, fCutOffLPF, fSlopeLPF, arrCoFDParams) == 0) {

				float[] arrGainL = new float[1];
				float[] arrGainR = new float[1];
				// The gain conversion results are not checked here, unlike in CoefGainPack.
				mParamCalc.ZTuneCOGainCalc(fGainL, MIN_CO_GAIN, MAX_CO_GAIN, arrGainL);
				mParamCalc.ZTuneCOGainCalc(fGainR, MIN_CO_GAIN, MAX_CO_GAIN, arrGainR);

				if (mApp.getZ3Ver() == Z3_FD) {
					nPacketLen = mParamCalc.CoefInitPack(mChannels[mSpeakerSelPos]+1,
							(int) fPhaseL,// 保存的的L通道的相位数字
							(int) fPhaseR,// 保存的的R通道的相位数字
							arrGainL[0],// 计算出来的L通道的增益
							arrGainR[0],// 计算出来的R通道的增益
							arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, szPacket);
				} else if (mApp.getZ3Ver() == Z3_FDTD) {
					float[] arrCoTDParams = new float[MAX_CO_TD_PARAMS_COUNT];
					int[] arrTDParamsLen = new int[1];
					if (mParamCalc.ZTuneCOTDCoefCalc(fCutOffHPF, fSlopeHPFTD, fCutOffLPF, fSlopeLPFTD, arrCoTDParams, arrTDParamsLen) != 0) {
						return;
					}
					nPacketLen = mParamCalc.CoefInitPackFDTD(mChannels[mSpeakerSelPos]+1,
							(int) fPhaseL,// 保存的的L通道的相位数字
							(int) fPhaseR,// 保存的的R通道的相位数字
							arrGainL[0],// 计算出来的L通道的增益
							arrGainR[0],// 计算出来的R通道的增益
							arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, arrCoTDParams, MAX_CO_TD_PARAMS_COUNT, szPacket);
				}

				LogUtil.v(TAG, "CoefInitPack, nPacketLen=" + nPacketLen);
				// The packet length depends on the version branch taken, and stays 0 if the
				// version matches neither.
				mUsbService.sendData(szPacket, 0, nPacketLen);
			}
		}
	}

	private void setTopView(boolean isSelected){
		if(isSelected){
			mTvGainLabel.setTextColor(Color.CYAN);
			mTvGainDb.setTextColor(Color.CYAN);
			mTvGainValue.setTextColor(Color.CYAN);
		}else{
			mTvGainLabel.setTextColor(Color.WHITE);
			mTvGainDb.setTextColor(Color.WHITE);
			mTvGainValue.setTextColor(Color.WHITE);
		}
	}
	private void setLeftTopView(boolean isSelected){
		if(isSelected){
			mTvHpfSlopeLabel.setTextColor(Color.CYAN);
			mTvHpfDb.setTextColor(Color.CYAN);
			mTvHpfSlopeValue.setTextColor(Color.CYAN);
		}else{
			mTvHpfSlopeLabel.setTextColor(Color.WHITE);
			mTvHpfDb.setTextColor(Color.WHITE);
			mTvHpfSlopeValue.setTextColor(Color.WHITE);
		}
	}
	private void setRightTopView(boolean isSelected){
		if(isSelected){
			mTvLpfSlopeLabel.setTextColor(Color.CYAN);
			mTvLpfDb.setTextColor(Color.CYAN);
			mTvLpfSlopeValue.setTextColor(Color.CYAN);
		}else{
			mTvLpfSlopeLabel.setTextColor(Color.WHITE);
			mTvLpfDb.setTextColor(Color.WHITE);
			mTvLpfSlopeValue.setTextColor(Color.WHITE);
		}
	}
	private void setLeftView(boolean isSelected){
		if(isSelected){
			mTvHpfLabel.setTextColor(Color.CYAN);
			mTvHpfHz.setTextColor(Color.CYAN);
			mTvHpfFreValue.setTextColor(Color.CYAN);
		}else{
			mTvHpfLabel.setTextColor(Color.WHITE);
			mTvHpfHz.setTextColor(Color.WHITE);
			mTvHpfFreValue.setTextColor(Color.WHITE);
		}
	}
	private void setRightView(boolean isSelected){
		if(isSelected){
			mTvLpfLabel.setTextColor(Color.CYAN);
			mTvLpfHz.setTextColor(Color.CYAN);
			mTvLpfFreValue.setTextColor(Color.CYAN);
		}else{
			mTvLpfLabel.setTextColor(Color.WHITE);
			mTvLpfHz.setTextColor(Color.WHITE);
			mTvLpfFreValue.setTextColor(Color.WHITE);
		}
	}
	/**
	 * Steps the HPF cutoff down one list entry when not already at index 0. The label is rewritten
	 * even without a step. rejustBtn is false on long-press repeats, so button enablement is not
	 * refreshed on each repeat.
	 */
	private void HpfFrequencyReduce(boolean rejustBtn) {
		setCoParamNeed();

		// nPos holds the pair's even (HPF) index. mSpeakerSelPos still selects the SpCo channel
		// and the trapezoid side.
		int nPos = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
		if (mFreqIdx[nPos] > 0) {
			mFreqIdx[nPos]--;
			mStrHpfFreq = mListStrCutOffs.get(nPos).get(mFreqIdx[nPos]);
			SpCo.setCoHpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(nPos).get(mFreqIdx[nPos]));
			CoefParamsPack();
			// The trapezoid takes the selected position but the pair's HPF index.
			mTrapezoidView.updateLeft(mSpeakerSelPos, mFreqIdx[nPos]);
			if (rejustBtn) {
				setButtons(0, mFreqIdx[nPos], 0, mListStrCutOffs.get(nPos).size() - 1);
			}
		}
		mTvHpfFrequency.setText(mStrHpfFreq);
		mTvHpfFreValue.setText(mStrHpfFreq);
	}

	private void HpfFrequencyIncrease(boolean rejustBtn) {
		setCoParamNeed();
		int nPos = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
		// Before the step, the current HPF cutoff is compared with the pair's LPF cutoff, and the
		// increase is refused once it has reached it. Pair 0 skips the check because it has no
		// LPF.
		if (mFreqIdx[nPos] < mListStrCutOffs.get(nPos).size() - 1) {
			// HPF不能超过LPF
			if (nPos != 0 && mListCutOffs.get(nPos).get(mFreqIdx[nPos]).floatValue()
					>= mListCutOffs.get(nPos + 1).get(mFreqIdx[nPos + 1]).floatValue()) {
				return;
			}
			mFreqIdx[nPos]++;
			mStrHpfFreq = mListStrCutOffs.get(nPos).get(mFreqIdx[nPos]);
			SpCo.setCoHpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(nPos).get(mFreqIdx[nPos]));
			CoefParamsPack();
			mTrapezoidView.updateLeft(mSpeakerSelPos, mFreqIdx[nPos]);
			if (rejustBtn) {
				setButtons(0, mFreqIdx[nPos], 0, mListStrCutOffs.get(nPos).size() - 1);
			}
		}
		mTvHpfFrequency.setText(mStrHpfFreq);
		mTvHpfFreValue.setText(mStrHpfFreq);
	}

	/**
	 * The slope bound is checked before stepping, so the value never goes below getMinCOSlope. The
	 * save flag is raised even when the value is already at the limit.
	 */
	private void HpfSlopeReduce(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatHpfSlopeValue <= getMinCOSlope()) {
			return;
		}
		int nPos = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
		mFloatHpfSlopeValue -= CO_SLOPE_STEP;
		mSlopes[nPos] = mFloatHpfSlopeValue;
		// Writes the FD slope and the TD slope, clamped to MIN_CO_SLOPE_TD, before CoefParamsPack
		// reads them back.
		updateHpfSlopeInSp(mFloatHpfSlopeValue);
		
		CoefParamsPack();
		mTvHpfSlope.setText(String.valueOf(mFloatHpfSlopeValue));
		mTvHpfSlopeValue.setText(String.valueOf(mFloatHpfSlopeValue));
		mTrapezoidView.updateLeftSlope(mSpeakerSelPos, mFloatHpfSlopeValue);
		if (rejustBtn) {
			setButtons(2, mSlopes[nPos], getMinCOSlope(), MAX_CO_SLOPE);
		}
	}

	private void HpfSlopeIncrease(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatHpfSlopeValue >= MAX_CO_SLOPE) {
			return;
		}
		int nPos = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos : mSpeakerSelPos - 1;
		mFloatHpfSlopeValue += CO_SLOPE_STEP;
		mSlopes[nPos] = mFloatHpfSlopeValue;
		updateHpfSlopeInSp(mFloatHpfSlopeValue);
		
		CoefParamsPack();
		mTvHpfSlope.setText(String.valueOf(mFloatHpfSlopeValue));
		mTvHpfSlopeValue.setText(String.valueOf(mFloatHpfSlopeValue));
		mTrapezoidView.updateLeftSlope(mSpeakerSelPos, mFloatHpfSlopeValue);
		if (rejustBtn) {
			setButtons(2, mSlopes[nPos], getMinCOSlope(), MAX_CO_SLOPE);
		}
	}

	/**
	 * Steps the LPF down only while its cutoff is strictly above the pair's HPF cutoff, so the LPF
	 * never drops below the HPF.
	 */
	private void LpfFrequencyReduce(boolean rejustBtn) {
		setCoParamNeed();

		int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
		// LPF不能低于HPF
		if (mFreqIdx[i] > 0 && mListCutOffs.get(i).get(mFreqIdx[i]).floatValue()
				> mListCutOffs.get(i - 1).get(mFreqIdx[i - 1]).floatValue()) {
			mFreqIdx[i]--;
			mStrLpfFre = mListStrCutOffs.get(i).get(mFreqIdx[i]);
			SpCo.setCoLpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(i).get(mFreqIdx[i]));
			CoefParamsPack();
			mTrapezoidView.updateRight(mSpeakerSelPos, mFreqIdx[i]);
			if (rejustBtn) {
				setButtons(4, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}
		}
		mTvLpfFrequency.setText(mStrLpfFre);
		mTvLpfFreValue.setText(mStrLpfFre);
	}

	/**
	 * The LPF increase has only the list-end limit, because the HPF check lives in the HPF
	 * handlers.
	 */
	private void LpfFrequencyIncrease(boolean rejustBtn) {
		setCoParamNeed();

		int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
		if (mFreqIdx[i] < mListStrCutOffs.get(i).size() - 1) {
			mFreqIdx[i]++;
			mStrLpfFre = mListStrCutOffs.get(i).get(mFreqIdx[i]);
			SpCo.setCoLpfCutOff(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mListCutOffs.get(i).get(mFreqIdx[i]));
			CoefParamsPack();
			mTrapezoidView.updateRight(mSpeakerSelPos, mFreqIdx[i]);
			if (rejustBtn) {
				setButtons(4, mFreqIdx[i], 0, mListStrCutOffs.get(i).size() - 1);
			}
		}
		mTvLpfFrequency.setText(mStrLpfFre);
		mTvLpfFreValue.setText(mStrLpfFre);
	}

	/**
	 * Mirrors the HPF slope decrease on the pair's odd slot, with the same bound check before the
	 * step.
	 */
	private void LpfSlopeReduce(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatLpfSlopeValue <= getMinCOSlope()) {
			return;
		}
		int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
		mFloatLpfSlopeValue -= CO_SLOPE_STEP;
		mSlopes[i] = mFloatLpfSlopeValue;
		updateLpfSlopeInSp(mFloatLpfSlopeValue);
		
		CoefParamsPack();
		mTvLpfSlope.setText(String.valueOf(mFloatLpfSlopeValue));
		mTvLpfSlopeValue.setText(String.valueOf(mFloatLpfSlopeValue));
		mTrapezoidView.updateRightSlope(mSpeakerSelPos, mFloatLpfSlopeValue);
		if (rejustBtn) {
			setButtons(6, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
		}
	}

	/**
	 * Mirrors the HPF slope increase, capped at MAX_CO_SLOPE.
	 */
	private void LpfSlopeIncrease(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatLpfSlopeValue >= MAX_CO_SLOPE) {
			return;
		}
		int i = mSpeakerSelPos % 2 == 0 ? mSpeakerSelPos + 1 : mSpeakerSelPos;
		mFloatLpfSlopeValue += CO_SLOPE_STEP;
		mSlopes[i] = mFloatLpfSlopeValue;
		updateLpfSlopeInSp(mFloatLpfSlopeValue);
		
		CoefParamsPack();
		mTvLpfSlope.setText(String.valueOf(mFloatLpfSlopeValue));
		mTvLpfSlopeValue.setText(String.valueOf(mFloatLpfSlopeValue));
		mTrapezoidView.updateRightSlope(mSpeakerSelPos, mFloatLpfSlopeValue);
		if (rejustBtn) {
			setButtons(6, mSlopes[i], getMinCOSlope(), MAX_CO_SLOPE);
		}
	}

	/**
	 * Steps the selected side's gain down by 0.5 dB when not at MIN_CO_GAIN, and writes the same
	 * value to the label, mGains, SpCo and the trapezoid.
	 */
	private void GainReduce(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatGainValue <= MIN_CO_GAIN) {
			return;
		}
		mFloatGainValue = (float) (mFloatGainValue - 0.5);
		mTvGain.setText(String.valueOf(mFloatGainValue));
		mTvGainValue.setText(String.valueOf(mFloatGainValue));
		mGains[mSpeakerSelPos] = mFloatGainValue;
		if (mSpeakerSelPos % 2 == 0) {
			SpCo.setCoGainL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mFloatGainValue);
		} else {
			SpCo.setCoGainR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mFloatGainValue);
		}
		// The gain packet uses the side-specific number mDifChannels[position], which is position
		// + 1.
		CoefGainPack(mDifChannels[mSpeakerSelPos], mFloatGainValue);
		mTrapezoidView.updateTop(mSpeakerSelPos, mFloatGainValue);
		if (rejustBtn) {
			setButtons(8, mGains[mSpeakerSelPos], MIN_CO_GAIN, MAX_CO_GAIN);
		}
	}

	/**
	 * Mirrors GainReduce upward, capped at MAX_CO_GAIN.
	 */
	private void GainIncrease(boolean rejustBtn) {
		setCoParamNeed();

		if (mFloatGainValue >= MAX_CO_GAIN) {
			return;
		}
		mFloatGainValue = (float) (mFloatGainValue + 0.5);
		mTvGain.setText(String.valueOf(mFloatGainValue));
		mTvGainValue.setText(String.valueOf(mFloatGainValue));
		mGains[mSpeakerSelPos] = mFloatGainValue;
		if (mSpeakerSelPos % 2 == 0) {
			SpCo.setCoGainL(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mFloatGainValue);
		} else {
			SpCo.setCoGainR(Z3CrossOver.this, mCurMemoryIndex, mChannels[mSpeakerSelPos], mFloatGainValue);
		}
		CoefGainPack(mDifChannels[mSpeakerSelPos], mFloatGainValue);
		mTrapezoidView.updateTop(mSpeakerSelPos, mFloatGainValue);
		if (rejustBtn) {
			setButtons(8, mGains[mSpeakerSelPos], MIN_CO_GAIN, MAX_CO_GAIN);
		}
	}

	/**
	 * Runs the long-press repeats on the UI thread. Message what equals the mCustomButtons index
	 * that posted it, and each handler is called with rejustBtn false.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HpfFrequencyReduce(false);
				break;
			case 1:
				HpfFrequencyIncrease(false);
				break;
			case 2:
				HpfSlopeReduce(false);
				break;
			case 3:
				HpfSlopeIncrease(false);
				break;
			case 4:
				LpfFrequencyReduce(false);
				break;
			case 5:
				LpfFrequencyIncrease(false);
				break;
			case 6:
				LpfSlopeReduce(false);
				break;
			case 7:
				LpfSlopeIncrease(false);
				break;
			case 8:
				GainReduce(false);
				break;
			case 9:
				GainIncrease(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * nMinusBtnIdx is the index of the minus button, and nMinusBtnIdx + 1 is its plus partner.
	 * Values are compared exactly, so the limits must be reachable values; for example, gain
	 * reaches -24 after 48 steps of 0.5.
	 */
	private void setButtons(int nMinusBtnIdx, float fCurrentValue, float fMinValue, float fMaxValue) {
		// At the minimum only plus is enabled, at the maximum only minus, and in between both are
		// enabled.
		if (fCurrentValue == fMinValue) {
			mCustomButtons[nMinusBtnIdx].setEnabled(false);
			mCustomButtons[nMinusBtnIdx + 1].setEnabled(true);
		} else if (fCurrentValue == fMaxValue) {
			mCustomButtons[nMinusBtnIdx].setEnabled(true);
			mCustomButtons[nMinusBtnIdx + 1].setEnabled(false);
		} else {
			mCustomButtons[nMinusBtnIdx].setEnabled(true);
			mCustomButtons[nMinusBtnIdx + 1].setEnabled(true);
		}
	}

	/**
	 * Turns a speaker position into its menu row. It falls back to row 0 when the position is not
	 * listed, for example position 4 when the rear pair is hidden.
	 */
	protected int getSpeakerRow(int position) {
		List<MenuData> listData = getSpeakerList();
		int nSelRow = 0;
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).getMenuFlag() == position) {
				nSelRow = i;
				break;
			}
		}
		return nSelRow;
	}

	/**
	 * TD mode uses MIN_CO_SLOPE_TD as the lower slope limit; otherwise the FD limit applies.
	 */
	private float getMinCOSlope() {
		return mApp.isTDEnable() ? MIN_CO_SLOPE_TD : MIN_CO_SLOPE_FD;
	}

	/**
	 * Stores the slope under the selected position's pair channel. The TD copy is raised to
	 * MIN_CO_SLOPE_TD when the FD value is below it, which is the state getSlopes leaves
	 * unchanged.
	 */
	private void updateHpfSlopeInSp(float fSlope) {
		SpCo.setCoHpfSlopeFD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos], fSlope);
		SpCo.setCoHpfSlopeTD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos], fSlope < MIN_CO_SLOPE_TD ? MIN_CO_SLOPE_TD : fSlope);
	}

	/**
	 * Same as updateHpfSlopeInSp, for the pair's LPF slope keys.
	 */
	private void updateLpfSlopeInSp(float fSlope) {
		SpCo.setCoLpfSlopeFD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos], fSlope);
		SpCo.setCoLpfSlopeTD(this, mCurMemoryIndex, mChannels[mSpeakerSelPos], fSlope < MIN_CO_SLOPE_TD ? MIN_CO_SLOPE_TD : fSlope);
	}
}
