/*
 * Runs a 31-band graphic equalizer screen. Touch callbacks from GeqStandardView, four step buttons
 * and a speaker popup change the per-band gains in mGeqData, and also in the partner channel's
 * mOppoGeqData while L/R sync is on. Each change redraws the bars, goes through mParamCalc to fill
 * parameter arrays, and is packed for USB by dealWithSH3000 or dealWithSH3010, chosen by
 * mApp.getZ3Ver(). A horizontal sweep gathers gains in mArrEqGain between onReset and
 * onSlidingHorizontalDone and sends them as one multi-band change. Vertical drags and gain buttons
 * send single-band changes at once. initViews must come before initData, because initData reads
 * mGeqView and builds the adapter that every send path uses to find the channel.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.adapter.SpeakerListAdapter;
import com.brilerel.ztune.bean.GeqData;
import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.module.help.EqualizerHelp;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.view.ColorTextView;
import com.brilerel.ztune.tools.view.CustomButton;
import com.brilerel.ztune.tools.view.GeqStandardView;
import com.brilerel.ztune.tools.view.GeqTextView;
import com.brilerel.ztune.tools.view.ZTuneHorizontalScrollView;
import com.brilerel.ztune.tools.view.ZTuneScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.CMSetActivity;
import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

/**
 * Registers itself with mGeqView as its callback, so the drag, click and reset events below come
 * from that view. It also handles clicks in the speaker popup list and on the buttons bound in
 * initViews.
 */
public class Z3EqualizerBase extends CMSetActivity implements
		GeqStandardView.OnGeqViewCallback, AdapterView.OnItemClickListener {
	/**
	 * Message codes posted by the long-press callbacks of the four step buttons. mHandler runs one
	 * step per message and passes false, so button enablement is not recomputed while a press
	 * lasts.
	 */
	protected static final int MSG_FREQ_REDUCE = 0;
	protected static final int MSG_FREQ_INCREASE = 1;
	protected static final int MSG_GAIN_REDUCE = 2;
	protected static final int MSG_GAIN_INCREASE = 3;
	protected ViewFlipper mViewFlipper;
	protected CustomButton mBtnFreqReduce, mBtnFreqIncrease;
	protected CustomButton mBtnGainReduce, mBtnGainIncrease;
	protected ColorTextView mTvSpeakerType;
	protected TextView mTvOption;
	protected TextView mTvFreq, mTvGain;
	protected PopupWindow mPopSpeakerType;

	protected EqualizerHelp mGeqHelp;
	protected GeqStandardView mGeqView;
	protected GeqTextView mGeqTextView;
	/**
	 * mGeqData holds the gains of the channel selected in mSpeakerAdapter. mOppoGeqData holds the
	 * gains of its partner channel mOppoPos, which is drawn and edited alongside while sync is on.
	 */
	protected GeqData mGeqData, mOppoGeqData;

	protected ImageView mIvHelp1, mIvHelp2, mIvDot1, mIvDot2;
	protected ZTuneScrollView mVrScrollView;
	protected ZTuneHorizontalScrollView mHzScrollView;
	protected Button mBtnSyncLR;
	/**
	 * mIsSyncLROpen is flipped only by procSyncLR. mIsWaitDoubleClick is true during the 200 ms
	 * after a first tap, while checkDoubleClick waits for a second one.
	 */
	protected boolean mIsSyncLROpen = false, mIsWaitDoubleClick;
	protected Timer mTimer;
	protected SpeakerListAdapter mSpeakerAdapter;
	protected LinearLayout mLayHelp;
	protected View mLayCover;
	/**
	 * Band last passed to onSingleClick. procSwitch uses it as the band to centre when zooming,
	 * and the single-click timer selects it.
	 */
	protected int mZoomPos;
	/**
	 * Menu flag of the partner channel, set in setOppoGeqData from the selected speaker. It is
	 * used as the channel for every mirrored send.
	 */
	protected int mOppoPos;

	/**
	 * Frequency labels indexed by band, 0 to 30. setFreqButtons and the step methods rely on 30
	 * being the last index.
	 */
	protected final String[] mStrFreq = { "20", "25", "31.5", "40", "50", "63",
			"80", "100", "125", "160", "200", "250", "315", "400", "500",
			"630", "800", "1k", "1.25k", "1.6k", "2k", "2.5k", "3.15k", "4k",
			"5k", "6.3k", "8k", "10k", "12.5k", "16k", "20k" };

	/**
	 * Band i is kept at index i + 1, and slots 0 and 32 are set to 0 by onReset. In mArrEqGain the
	 * value 255 marks a band not swept since the last onReset. The Total arrays keep the current
	 * gains of the selected channel and of its partner.
	 */
	protected float[] mArrEqGain = new float[33],
			mArrEqGainTotal = new float[33],
			mArrEqGainTotalOppo = new float[33];
	/**
	 * MAX_PARAM_COUNT (4097) entries; procFlat sends the range 0..4097 to cover the whole table.
	 */
	protected float[] mArrGeqParams = new float[MAX_PARAM_COUNT],
			mArrGeqParamsOppo = new float[MAX_PARAM_COUNT];

	/**
	 * Created on the activity's thread, so each long-press step runs on the UI thread, one message
	 * per step.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FREQ_REDUCE: {
				procFreqReduce(false);
				break;
			}
			case MSG_FREQ_INCREASE: {
				procFreqIncrease(false);
				break;
			}
			case MSG_GAIN_REDUCE: {
				procGainReduce(false);
				break;
			}
			case MSG_GAIN_INCREASE: {
				procGainIncrease(false);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Finds and wires the option text, the speaker selector, the graph, the step buttons, the sync
	 * and flat buttons and the help overlay. The sync button starts with the disabled icon to
	 * match mIsSyncLROpen being false.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		mTvOption = (TextView) findViewById(R.id.tv_option);
		mTvSpeakerType = (ColorTextView) findViewById(R.id.tv_speaker_type);
		mTvSpeakerType.setOnClickListener(this);
		initGeqView();
		mTvFreq = (TextView) findViewById(R.id.tv_freq);
		mTvGain = (TextView) findViewById(R.id.tv_gain);
		initFreqAndGainBtns();
		mBtnSyncLR = (Button) findViewById(R.id.btn_sync_lr);
		mBtnSyncLR.setOnClickListener(this);
		mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_sync_lr_disabled), null, null,
				null);
		findViewById(R.id.btn_flat).setOnClickListener(this);
		initHelp();
	}

	/**
	 * Both scroll views start with touch off because the graph starts unzoomed; procSwitch and the
	 * click callbacks turn touch on and off from then on. The visible line range is set to the
	 * full 0..MAX_LINE_COUNT.
	 */
	private void initGeqView() {
		mHzScrollView = (ZTuneHorizontalScrollView) findViewById(R.id.hz_scrollview);
		mHzScrollView.setTouchEnabled(false);
		mVrScrollView = (ZTuneScrollView) findViewById(R.id.vr_scrollview);
		mVrScrollView.setTouchEnabled(false);
		mGeqView = (GeqStandardView) findViewById(R.id.geqView);
		mGeqView.setMaxLineCount(MAX_LINE_COUNT);
		mGeqView.setLinePos(0, MAX_LINE_COUNT);
		mGeqView.setSyncLROpened(false);
		mGeqView.setGeqViewCallback(this);
		mGeqTextView = (GeqTextView) findViewById(R.id.geqTextView);
		mGeqTextView.setFreqDesc(mStrFreq);
	}

	/**
	 * Called at the start of a horizontal sweep. Every band is marked unswept with 255, and the
	 * two padding slots are cleared. The start band is set to 30 and the end band to 0, which are
	 * deliberately inverted so that the first onSlidingHorizontal call pulls both to the band it
	 * touches.
	 */
	@Override
	public void onReset() {
		LogUtil.v(TAG, "onReset");
		Arrays.fill(mArrEqGain, 255f);
		mArrEqGain[0] = 0f;
		mArrEqGain[mArrEqGain.length - 1] = 0f;
		mGeqView.setStartBand(30);
		mGeqView.setEndBand(0);
	}

	/**
	 * Shows the newly selected band's frequency and gain and updates all four buttons. In zoomed
	 * mode it turns scroll-view touch off so a following drag moves the bar rather than the view.
	 */
	@Override
	public void onSingleBandSel() {
		int nLineSel = mGeqView.getLineSelected();
		mTvFreq.setText(new StringBuilder(mStrFreq[nLineSel])
				.append("Hz").toString());
		updateTvGain(mGeqData.getCur(nLineSel));
		setFreqButtons(nLineSel);
		setGainButtons(mGeqData, mGeqData.getCur(nLineSel));
		if (mGeqView.isZoomed()) {
			mHzScrollView.setTouchEnabled(false);
			mVrScrollView.setTouchEnabled(false);
		}
	}

	/**
	 * Reads the gain from the bar position under the finger, shows it, and records it in
	 * mArrEqGain so onSlidingHorizontalDone knows this band was swept. The start and end bands
	 * grow to cover it; for example, sweeping bands 7, 8 and 9 gives a start of 7 and an end of 9.
	 */
	@Override
	public void onSlidingHorizontal(int nPos) {
		calcDBM(nPos);
		mTvFreq.setText(new StringBuilder(mStrFreq[nPos])
				.append("Hz").toString());
		updateTvGain(mGeqData.getCur(nPos));
		setFreqButtons(nPos);
		setGainButtons(mGeqData, mGeqData.getCur(nPos));
		mArrEqGain[nPos + 1] = mGeqData.getCur(nPos);
		if (mGeqView.getStartBand() > nPos)
			mGeqView.setStartBand(nPos);
		if (mGeqView.getEndBand() < nPos)
			mGeqView.setEndBand(nPos);
	}

	private void updateTvGain(float fGain) {
		mTvGain.setText(new StringBuilder(String.valueOf(fGain))
				.append(" dB").toString());
	}

	/**
	 * Quantises the dragged bar into mGeqData with calcDBM. The rest runs only when the quantised
	 * gain changed, so small drags inside one 0.5 dB step send nothing.
	 */
	@Override
	public void onSlidingVertical(int nPos) {
		float fEqGainOld = mGeqData.getCur(nPos);
		calcDBM(nPos);
		float fEqGain = mGeqData.getCur(nPos);
		if (fEqGain != fEqGainOld) {
			// Moves the block back to the exact position of the quantised gain, so the bar snaps
			// to the step grid rather than staying under the finger.
			getLinePos(nPos);
			mGeqView.setGainValue(fEqGain);
			mGeqView.invalidate();
			updateTvGain(mGeqData.getCur(nPos));
			setGainButtons(mGeqData, mGeqData.getCur(nPos));
			mArrEqGainTotal[nPos + 1] = fEqGain;
			int nChannelIdx;
			if (mIsSyncLROpen) {
				// calcDBM has already mirrored the gain into mOppoGeqData while sync is on; this
				// keeps the partner's totals array in step with it.
				mArrEqGainTotalOppo[nPos + 1] = fEqGain;
			}
			MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter
					.getSelPos());
			nChannelIdx = menuData.getMenuFlag();
			// One-element arrays act as out-parameters. They are preset to -1 by
			// SingleBandAdjustCalc, and whatever the calculation leaves in them is passed on as
			// the parameter range to pack.
			int[] arrFDScFirst = new int[1];
			int[] arrFDScLast = new int[1];
			LogUtil.v(TAG, "EqGainOld=" + fEqGainOld + ", EqGain=" + fEqGain);
			SingleBandAdjustCalc(nChannelIdx, fEqGainOld, fEqGain, nPos,
					arrFDScFirst, arrFDScLast, mArrGeqParams);
			if (mApp.getZ3Ver() == Z3_FD)
				dealWithSH3000(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
						arrFDScLast[0], mArrGeqParams, false);
			else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				int[] arrTDScFirst = new int[1];
				int[] arrTDScLast = new int[1];
				SingleBandTDAdjustCalc(nChannelIdx, fEqGain, nPos, arrTDScFirst,
						arrTDScLast, arrGeqTDParams);
				dealWithSH3010(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
						arrFDScLast[0], mArrGeqParams, arrTDScFirst[0],
						arrTDScLast[0], arrGeqTDParams, false);
			}

			// The partner channel receives the same change only while sync is on. The exception is
			// when the selected channel flag is 6 and isNeedCopy2SwR() holds. The same arrays are
			// reused, so the partner's range overwrites the one already sent.
			if (mIsSyncLROpen
					&& ! ((nChannelIdx == 6) && (isNeedCopy2SwR()))) {
				SingleBandAdjustCalc(mOppoPos, fEqGainOld, fEqGain, nPos,
						arrFDScFirst, arrFDScLast, mArrGeqParamsOppo);
				if (mApp.getZ3Ver() == Z3_FD)
					dealWithSH3000(getProChannelIdx(mOppoPos),
							arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
							true);
				else if (mApp.getZ3Ver() == Z3_FDTD) {
					float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
					int[] arrTDScFirst = new int[1];
					int[] arrTDScLast = new int[1];
					SingleBandTDAdjustCalc(mOppoPos, fEqGain, nPos,
							arrTDScFirst, arrTDScLast, arrGeqTDParams);
					dealWithSH3010(getProChannelIdx(mOppoPos),
							arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
							arrTDScFirst[0], arrTDScLast[0], arrGeqTDParams,
							true);
				}
			}
			setNeedSave();
		}
		// In zoomed mode, a drag that comes within five line paddings of the visible top or bottom
		// scrolls half a padding that way. With a padding of 20 px and a visible top of 100, a
		// block base at or below 200 scrolls up 10 px.
		if (mGeqView.isZoomed()) {
			Rect rect = new Rect();
			mVrScrollView.getLocalVisibleRect(rect);
			int nBlockBase = mGeqView.getBlockBase(nPos);
			if (nBlockBase <= rect.top + mGeqView.getLinePadding() * 5) {
				mVrScrollView
						.scrollBy(0, (int) (-0.5 * mGeqView.getLinePadding()));
			} else if (nBlockBase >= rect.bottom - mGeqView.getLinePadding()
					* 5) {
				mVrScrollView
						.scrollBy(0, (int) (0.5 * mGeqView.getLinePadding()));
			}
		}
	}

	/**
	 * Ends a horizontal sweep. The collected mArrEqGain, together with the start and end bands
	 * from mGeqView, goes into one multi-band calculation for the selected channel, and for the
	 * partner channel too under the same sync rule as single-band edits.
	 */
	@Override
	public void onSlidingHorizontalDone(int nLastPos) {
		LogUtil.v(TAG, String.format("onSlidingHorizontalDone(%d, %d)",
				mGeqView.getStartBand(), mGeqView.getEndBand()));
		int nChannelIdx = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos())
				.getMenuFlag();
		int[] arrFDScFirst = new int[1];
		int[] arrFDScLast = new int[1];
		MultiBandAdjustCalc(nChannelIdx, mArrEqGain, mArrEqGainTotal,
				arrFDScFirst, arrFDScLast, mArrGeqParams);
		if (mApp.getZ3Ver() == Z3_FD)
			dealWithSH3000(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, false);
		else if (mApp.getZ3Ver() == Z3_FDTD) {
			float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
			int[] arrTDScFirst = new int[1];
			int[] arrTDScLast = new int[1];
			MultiBandTDAdjustCalc(nChannelIdx, mArrEqGainTotal, arrTDScFirst,
					arrTDScLast, arrGeqTDParams);
			dealWithSH3010(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, arrTDScFirst[0],
					arrTDScLast[0], arrGeqTDParams, false);
		}

		if (mIsSyncLROpen
				&& ! ((nChannelIdx == 6) && (isNeedCopy2SwR()))) {
			MultiBandAdjustCalc(mOppoPos, mArrEqGain, mArrEqGainTotalOppo,
					arrFDScFirst, arrFDScLast, mArrGeqParamsOppo);
			if (mApp.getZ3Ver() == Z3_FD)
				dealWithSH3000(getProChannelIdx(mOppoPos), arrFDScFirst[0],
						arrFDScLast[0], mArrGeqParamsOppo, true);
			else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				int[] arrTDScFirst = new int[1];
				int[] arrTDScLast = new int[1];
				MultiBandTDAdjustCalc(mOppoPos, mArrEqGainTotalOppo,
						arrTDScFirst, arrTDScLast, arrGeqTDParams);
				dealWithSH3010(getProChannelIdx(mOppoPos), arrFDScFirst[0],
						arrFDScLast[0], mArrGeqParamsOppo, arrTDScFirst[0],
						arrTDScLast[0], arrGeqTDParams, true);
			}
		}
		// Bands left at 255 in mArrEqGain were not swept. If their entry in mArrEqGainTotal after
		// the calculation is not 255, that value is pulled back into mGeqData, and into
		// mOppoGeqData while sync is on.
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			if ((mArrEqGain[i + 1] == 255 && mArrEqGainTotal[i + 1] != 255)) {
				// Rounds up to the 0.5 dB grid, with a 0.1 tolerance so values already on the grid
				// stay put. For 3.3: (15.3 - 0.1) / 0.5 + 1 = 31.4, which truncates to 31, and 31
				// * 0.5 - 12 gives 3.5. For 3.0: 29.8 + 1 truncates to 30, which gives 3.0.
				float dbM = (int) (((mArrEqGainTotal[i + 1] + 12) - 0.1f) / 0.5f + 1);
				dbM = dbM * 0.5f - 12;
				mGeqData.setCur(i, dbM);
				if (mIsSyncLROpen)
					mOppoGeqData.setCur(i, dbM);
			}
			// Every band's block position is recomputed, swept or not, so the whole graph matches
			// the stored gains before it is redrawn.
			getLinePos(i);
			if (mIsSyncLROpen)
				getLinePosOppo(i);
		}
		mGeqView.invalidate();
		setNeedSave();
	}

	@Override
	public void onSlidingVerticalDone() {
		LogUtil.v(TAG, "onSlidingVerticalDone");
		if (mGeqView.isZoomed()) {
			mHzScrollView.setTouchEnabled(true);
			mVrScrollView.setTouchEnabled(true);
		}
	}

	/**
	 * Records the tapped band before checkDoubleClick decides whether this was a single tap or the
	 * second half of a double tap.
	 */
	@Override
	public void onSingleClick(int nZoomPos) {
		mZoomPos = nZoomPos;
		if (mGeqView.isZoomed()) {
			mHzScrollView.setTouchEnabled(true);
			mVrScrollView.setTouchEnabled(true);
		}
		checkDoubleClick();
	}

	/**
	 * Converts a band's gain into its block's pixel position and stores it in the view. Zero dB
	 * lands at padding + height / 2, and higher gains move up. With a range of 24, a height of 400
	 * and a padding of 10, a gain of 6 gives a rate of 0.25 and 10 + 200 - 100 = 110.
	 */
	protected int getLinePos(int nPos) {
		double rate = mGeqData.getCur(nPos)
				/ (mGeqData.getMax() - mGeqData.getMin());
		int total = mGeqView.getLineHeight();
		int nCurBlockBase = (int) (mGeqView.getLinePadding() + total / 2 - total
				* rate);
		mGeqView.setBlockBase(nPos, nCurBlockBase);
		return nCurBlockBase;
	}

	/**
	 * Same formula for the partner channel's overlay blocks. Nothing is returned, because the
	 * callers do not scroll by the partner's position.
	 */
	protected void getLinePosOppo(int nPos) {
		double rate = mOppoGeqData.getCur(nPos)
				/ (mOppoGeqData.getMax() - mOppoGeqData.getMin());

		int total = mGeqView.getLineHeight();
		mGeqView.setBlockBaseOppo(nPos, (int) (mGeqView.getLinePadding()
				+ total / 2 - total * rate));
	}

	/**
	 * Empty here; every path that sends a change calls it afterwards, and setOppoGeqData calls the
	 * channel form for the partner.
	 */
	protected void setNeedSave() {

	}

	protected void setNeedSave(int nChannelID) {

	}

	/**
	 * Maps the block's pixel offset onto one of nSteps equal slices and rounds to the nearer slice
	 * edge. With 48 steps over 480 px, an offset of 24 lies in slice 2 below its midpoint of 25
	 * and gives (24 - 2) * 0.5 = 11. An offset of 25 rounds to the next edge and gives 10.5.
	 */
	private void calcDBM(int nPos) {
		int nSteps = (int) ((mGeqData.getMax() - mGeqData.getMin()) / mGeqData
				.getStep());
		int nCurPos = mGeqView.getBlockBase(nPos) - mGeqView.getLinePadding();
		int nTotalHeight = mGeqView.getLineHeight();
		boolean calcFlag = false;
		for (int i = 0; i < nSteps; i++) {
			if (nCurPos >= (i * nTotalHeight / nSteps)
					&& nCurPos < ((i + 1) * nTotalHeight / nSteps)) {
				if (nCurPos < (i + 0.5) * nTotalHeight / nSteps) {
					mGeqData.setCur(nPos, (24 - i) * 0.5f);
					if (mIsSyncLROpen)
						mOppoGeqData.setCur(nPos, mGeqData.getCur(nPos));
				} else {
					mGeqData.setCur(nPos, (24 - (i + 1)) * 0.5f);
					if (mIsSyncLROpen)
						mOppoGeqData.setCur(nPos, mGeqData.getCur(nPos));
				}
				calcFlag = true;
				break;
			}
		}
		// An offset outside every slice, above the top or at or below the bottom, falls back to
		// the minimum gain.
		if (!calcFlag) {
			mGeqData.setCur(nPos, mGeqData.getMin());
			if (mIsSyncLROpen)
				mOppoGeqData.setCur(nPos, mGeqData.getMin());
		}
	}

	/**
	 * Band 0 disables the frequency-down button and band 30 disables the up button. Values outside
	 * that range are treated as the nearer end.
	 */
	private void setFreqButtons(int nLinePos) {
		if (nLinePos <= 0) {
			mBtnFreqReduce.setEnabled(false);
			mBtnFreqIncrease.setEnabled(true);
		} else if (nLinePos >= 30) {
			mBtnFreqReduce.setEnabled(true);
			mBtnFreqIncrease.setEnabled(false);
		} else {
			mBtnFreqReduce.setEnabled(true);
			mBtnFreqIncrease.setEnabled(true);
		}
	}

	/**
	 * Gains at or beyond either limit disable the button that would move further past it.
	 */
	private void setGainButtons(GeqData data, float fGain) {
		if (fGain <= data.getMin()) {
			mBtnGainReduce.setEnabled(false);
			mBtnGainIncrease.setEnabled(true);
		} else if (fGain >= data.getMax()) {
			mBtnGainReduce.setEnabled(true);
			mBtnGainIncrease.setEnabled(false);
		} else {
			mBtnGainReduce.setEnabled(true);
			mBtnGainIncrease.setEnabled(true);
		}
	}

	/**
	 * The first tap starts a 200 ms one-shot timer. If it fires without a second tap, the band in
	 * mZoomPos is selected on the UI thread.
	 */
	private void checkDoubleClick() {
		if (!mIsWaitDoubleClick) {
			mIsWaitDoubleClick = true;
			final Timer timer = new Timer();
			mTimer = timer;
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Its one task has run, so the timer's thread can end.
					timer.cancel();
					mIsWaitDoubleClick = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGeqView.setLineSelected(mZoomPos);
							mGeqView.invalidate();
							onSingleBandSel();
						}
					});
				}
			}, 200);
		} else {
			// A second tap within the window cancels the pending single-tap selection and toggles
			// zoom instead.
			cancelTimer();
			mIsWaitDoubleClick = false;
			procSwitch();
		}
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Zooming doubles the graph's size and the label strip's width. It clears both sets of block
	 * positions so they are rebuilt at the new scale, and enables scroll-view touch. Unzooming
	 * halves the sizes, disables touch and scrolls back to the start.
	 */
	private void procSwitch() {
		if (!mGeqView.isZoomed()) {
			mHzScrollView.setTouchEnabled(true);
			mVrScrollView.setTouchEnabled(true);
			mGeqView.setZoomed(true);
			mGeqView.setLayoutParams(new FrameLayout.LayoutParams(mGeqView
					.getWidth() * 2, mGeqView.getHeight() * 2));
			mGeqView.clearBlockBase();
			mGeqView.clearBlockBaseOppo();
			mGeqView.invalidate();
			mGeqTextView.setZoomed(true);
			ViewGroup.LayoutParams params = mGeqTextView.getLayoutParams();
			params.width = mGeqTextView.getWidth() * 2;
			mGeqTextView.setLayoutParams(params);
			mGeqTextView.invalidate();
			// Posted 100 ms after the new layout params are set, so getWidth is read at that later
			// time.
			mHzScrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					int nStartPos;
					// Puts the zoom band five columns from the left edge, clamped to 0..21. Band 3
					// gives column 0, band 15 gives 10, and band 28 gives 21.
					if (mZoomPos < 5)
						nStartPos = 0;
					else if (mZoomPos > 26)
						nStartPos = 21;
					else
						nStartPos = mZoomPos - 5;
					mHzScrollView.scrollTo(mGeqView.getWidth()
							/ MAX_LINE_COUNT * nStartPos, 0);
				}
			}, 100);
		} else {
			mHzScrollView.setTouchEnabled(false);
			mVrScrollView.setTouchEnabled(false);
			mGeqView.setZoomed(false);
			mGeqView.setLayoutParams(new FrameLayout.LayoutParams(mGeqView
					.getWidth() / 2, mGeqView.getHeight() / 2));
			mGeqView.clearBlockBase();
			mGeqView.clearBlockBaseOppo();
			mGeqView.invalidate();
			mGeqTextView.setZoomed(false);
			ViewGroup.LayoutParams params = mGeqTextView.getLayoutParams();
			params.width = mGeqTextView.getWidth() / 2;
			mGeqTextView.setLayoutParams(params);
			mGeqTextView.invalidate();
			mHzScrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHzScrollView.scrollTo(0, 0);
				}
			}, 100);
		}
	}

	/**
	 * Runs the single-band calculation on the given parameter array, which is updated in place.
	 * The first/last pair is preset to -1 before the call.
	 */
	private void SingleBandAdjustCalc(int nChannelIdx, float fEqGainOld,
			float fEqGain, int nCurBand, int[] arrScFirst, int[] arrScLast,
			float[] arrGeqParams) {
		checkParamCalc();
		arrScFirst[0] = -1;
		arrScLast[0] = -1;
		mParamCalc.ZTuneGeqSingleBandCalc(fEqGainOld, fEqGain, nCurBand,
				arrGeqParams, MAX_PARAM_COUNT,
				arrScFirst, arrScLast);
	}

	protected void SingleBandTDAdjustCalc(int nChannelIdx, float fEqGain,
			int nCurBand, int[] arrTDScFirst, int[] arrTDScLast,
			float[] arrGeqTDParams) {
		checkParamCalc();
		arrTDScFirst[0] = -1;
		arrTDScLast[0] = -1;
		mParamCalc.ZTuneGeqTDSingleBandCalc(fEqGain, nCurBand, arrGeqTDParams,
				arrTDScFirst, arrTDScLast);
	}

	/**
	 * Gives the calculation private copies of the swept gains and of the old totals, while
	 * arrEqGainTotal itself is passed as the array of new totals. The length 33 is passed as the
	 * array size and 31 (33 - 2) as the band count.
	 */
	private void MultiBandAdjustCalc(int nChannelIdx, float[] arrEqGainIn,
			float[] arrEqGainTotal, int[] arrScFirst, int[] arrScLast,
			float[] arrGeqParams) {
		checkParamCalc();
		float[] arrEqGain = new float[arrEqGainIn.length];
		float[] arrEqGainTotalOld = new float[arrEqGainTotal.length];
		System.arraycopy(arrEqGainIn, 0, arrEqGain, 0, arrEqGainIn.length);
		System.arraycopy(arrEqGainTotal, 0, arrEqGainTotalOld, 0,
				arrEqGainTotal.length);
		arrScFirst[0] = -1;
		arrScLast[0] = -1;
		mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain, arrEqGain.length,
				arrEqGain.length - 2, mGeqView.getStartBand(),
				mGeqView.getEndBand(), arrEqGainTotalOld, arrEqGainTotal,
				arrGeqParams, MAX_PARAM_COUNT, arrScFirst, arrScLast);
	}

	/**
	 * Time-domain counterpart used only on the Z3_FDTD path. It copies the totals and passes the
	 * sweep's start and end bands from mGeqView.
	 */
	protected void MultiBandTDAdjustCalc(int nChannelIdx, float[] arrEqGainIn,
			int[] arrTDScFirst, int[] arrTDScLast, float[] arrGeqTDParams) {
		checkParamCalc();
		float[] arrEqGain = new float[arrEqGainIn.length];
		System.arraycopy(arrEqGainIn, 0, arrEqGain, 0, arrEqGainIn.length);
		arrTDScFirst[0] = -1;
		arrTDScLast[0] = -1;
		mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, mGeqView.getStartBand(),
				mGeqView.getEndBand(), arrGeqTDParams, arrTDScFirst,
				arrTDScLast);
	}

	/**
	 * Does nothing unless USB is connected or the app is in debug mode. The parameter range is
	 * packed into szPacket, and nPacketLen bytes are then either sent now or kept as a pending
	 * unit.
	 */
	protected void dealWithSH3000(int nChannelIdx, int nScFirst, int nScLast,
			float[] arrGeqParams, boolean isOppo) {
		byte[] szPacket = new byte[17408];
		LogUtil.v(TAG, "adjust 3000, nChannelIdx=" + nChannelIdx);
		if (isUsbConnect() || mApp.isDebug()) {
			int nPacketLen = mParamCalc.AdjustGeqParamsPack(nScFirst,
					nScLast,
					nChannelIdx,
					arrGeqParams,
					szPacket);
			LogUtil.v(TAG, "AdjustGeqParamsPack, len=" + nPacketLen);
			// When isAllowSend, called with !isOppo, refuses, the packet is stored through
			// setSendUnit or setSendUnitOppo rather than sent. A successful send clears the
			// matching pending unit.
			if (!isAllowSend(!isOppo)) {
				if (!isOppo) {
					setSendUnit(szPacket, nPacketLen);
					LogUtil.v(TAG, "set geq unit ok");
				} else {
					setSendUnitOppo(szPacket, nPacketLen);
					LogUtil.v(TAG, "set geq oppo unit ok");
				}
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				if (!isOppo) {
					LogUtil.v(TAG, "send geq ok");
					clearSendUnit();
				} else {
					LogUtil.v(TAG, "send geq oppo ok");
					clearSendUnitOppo();
				}
			}
		}
	}

	/**
	 * Same flow as dealWithSH3000, but it packs the frequency-domain and time-domain ranges
	 * together into one packet.
	 */
	protected void dealWithSH3010(int nChannelIdx, int nFDScFirst,
			int nFDScLast, float[] arrGeqFDParams, int nTDScFirst,
			int nTDScLast, float[] arrGeqTDParams, boolean isOppo) {
		byte[] szPacket = new byte[18432];
		LogUtil.v(TAG, "adjust 3010, nChannelIdx=" + nChannelIdx);
		if (isUsbConnect() || mApp.isDebug()) {
			int nPacketLen = mParamCalc.AdjustGeqParamsPackFDTD(nFDScFirst,
					nFDScLast,
					nTDScFirst,
					nTDScLast,
					nChannelIdx,
					arrGeqFDParams,
					arrGeqTDParams,
					szPacket);
			LogUtil.v(TAG, "AdjustGeqParamsPack, len=" + nPacketLen);
			if (!isAllowSend(!isOppo)) {
				if (!isOppo) {
					setSendUnit(szPacket, nPacketLen);
					LogUtil.v(TAG, "set geq unit ok");
				} else {
					setSendUnitOppo(szPacket, nPacketLen);
					LogUtil.v(TAG, "set geq oppo unit ok");
				}
			} else {
				mUsbService.sendData(szPacket, 0, nPacketLen);
				if (!isOppo) {
					LogUtil.v(TAG, "send geq ok");
					clearSendUnit();
				} else {
					LogUtil.v(TAG, "send geq oppo ok");
					clearSendUnitOppo();
				}
			}
		}
	}

	/**
	 * Maps channel flag pairs (0/1, 2/3, 4/5, 6/7) to 9, 10, 11 and 12. Any other flag keeps the
	 * default of 9.
	 */
	protected int getSyncLRPos() {
		MenuData menuData = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos());
		int nSelPos = menuData.getMenuFlag(), nSyncLRPos = 9;
		switch (nSelPos) {
		case 0:
		case 1:
			nSyncLRPos = 9;
			break;
		case 2:
		case 3:
			nSyncLRPos = 10;
			break;
		case 4:
		case 5:
			nSyncLRPos = 11;
			break;
		case 6:
		case 7:
			nSyncLRPos = 12;
			break;
		default:
			break;
		}
		return nSyncLRPos;
	}

	/**
	 * Moves the selection one band down and shows that band's values. Frequency buttons are
	 * recomputed only for single clicks; long presses pass false and leave that to
	 * onLongClickOver.
	 */
	private void procFreqReduce(boolean rejustBtn) {
		int nPos = mGeqView.getLineSelected();
		if (nPos > 0) {
			mTvFreq.setText(new StringBuilder(mStrFreq[nPos - 1])
					.append("Hz").toString());
			updateTvGain(mGeqData.getCur(nPos - 1));
			if (rejustBtn)
				setFreqButtons(nPos - 1);
			setGainButtons(mGeqData, mGeqData.getCur(nPos - 1));
			mGeqView.setLineSelected(nPos - 1);
			mGeqView.invalidate();
			// In zoomed mode the view follows the selection, keeping it five columns from the
			// left. Targets below band 5 do not scroll.
			if (mGeqView.isZoomed()) {
				if (nPos -1 >= 5)
					mHzScrollView.scrollTo(mGeqView.getWidth() / MAX_LINE_COUNT * (nPos - 1 - 5), 0);
			}
		}
	}

	/**
	 * Mirror of procFreqReduce one band up, stopping at band 30. When zoomed, targets up to band
	 * 26 scroll; band 8, for example, scrolls by three column widths.
	 */
	private void procFreqIncrease(boolean rejustBtn) {
		int nPos = mGeqView.getLineSelected();
		if (nPos < 30) {
			mTvFreq.setText(new StringBuilder(mStrFreq[nPos + 1])
					.append("Hz").toString());
			updateTvGain(mGeqData.getCur(nPos + 1));
			if (rejustBtn)
				setFreqButtons(nPos + 1);
			setGainButtons(mGeqData, mGeqData.getCur(nPos + 1));
			mGeqView.setLineSelected(nPos + 1);
			mGeqView.invalidate();
			if (mGeqView.isZoomed()) {
				if (nPos +1 <= 26)
					mHzScrollView.scrollTo(mGeqView.getWidth() / MAX_LINE_COUNT * (nPos + 1 - 5), 0);
			}
		}
	}

	/**
	 * Lowers the selected band by one GEQ_GAIN_STEP unless it is already at the minimum. The step
	 * also goes into the Total arrays, onto the graph, and through the same calculation and send
	 * path as a vertical drag, with the old and new gains both passed.
	 */
	private void procGainReduce(boolean rejustBtn) {
		int nPos = mGeqView.getLineSelected();
		float curValue = mGeqData.getCur(nPos);
		if (curValue <= mGeqData.getMin())
			return;
		mGeqData.setCur(nPos, curValue - GEQ_GAIN_STEP);
		mArrEqGainTotal[nPos + 1] = mGeqData.getCur(nPos);
		updateTvGain(mGeqData.getCur(nPos));
		if (rejustBtn)
			setGainButtons(mGeqData, mGeqData.getCur(nPos));
		int nCurBlockBase = getLinePos(nPos);
		if (mIsSyncLROpen) {
			mOppoGeqData.setCur(nPos, curValue - GEQ_GAIN_STEP);
			mArrEqGainTotalOppo[nPos + 1] = mOppoGeqData.getCur(nPos);
			getLinePosOppo(nPos);
		}
		// When zoomed, the vertical scroll is set so the moved block sits five line paddings below
		// the top of the view.
		if (mGeqView.isZoomed())
			mVrScrollView.scrollTo(0, nCurBlockBase
				 - mGeqView.getLinePadding() * 5);
		mGeqView.invalidate();
		int[] arrFDScFirst = new int[1];
		int[] arrFDScLast = new int[1];
		int nChannelIdx = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos()).getMenuFlag();
		SingleBandAdjustCalc(nChannelIdx, curValue, curValue - GEQ_GAIN_STEP, nPos,
				arrFDScFirst, arrFDScLast, mArrGeqParams);
		if (mApp.getZ3Ver() == Z3_FD)
			dealWithSH3000(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, false);
		else if (mApp.getZ3Ver() == Z3_FDTD) {
			float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
			int[] arrTDScFirst = new int[1];
			int[] arrTDScLast = new int[1];
			SingleBandTDAdjustCalc(nChannelIdx, curValue - GEQ_GAIN_STEP, nPos,
					arrTDScFirst, arrTDScLast, arrGeqTDParams);
			dealWithSH3010(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, arrTDScFirst[0],
					arrTDScLast[0], arrGeqTDParams, false);
		}
		// Same sync rule as the drag path: the partner is skipped when channel 6 is selected and
		// isNeedCopy2SwR() holds.
		if (mIsSyncLROpen
				&& ! ((nChannelIdx == 6) && (isNeedCopy2SwR()))) {
			SingleBandAdjustCalc(mOppoPos, curValue, curValue - GEQ_GAIN_STEP, nPos,
					arrFDScFirst, arrFDScLast, mArrGeqParamsOppo);
			if (mApp.getZ3Ver() == Z3_FD)
				dealWithSH3000(getProChannelIdx(mOppoPos),
						arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
						true);
			else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				int[] arrTDScFirst = new int[1];
				int[] arrTDScLast = new int[1];
				SingleBandTDAdjustCalc(mOppoPos, curValue - GEQ_GAIN_STEP, nPos,
						arrTDScFirst, arrTDScLast, arrGeqTDParams);
				dealWithSH3010(getProChannelIdx(mOppoPos),
						arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
						arrTDScFirst[0], arrTDScLast[0], arrGeqTDParams,
						true);
			}
		}
		setNeedSave();
	}

	/**
	 * Mirror of procGainReduce upward, stopping at the maximum gain.
	 */
	private void procGainIncrease(boolean rejustBtn) {
		int nPos = mGeqView.getLineSelected();
		float curValue = mGeqData.getCur(nPos);
		if (curValue >= mGeqData.getMax())
			return;
		mGeqData.setCur(nPos, curValue + GEQ_GAIN_STEP);
		mArrEqGainTotal[nPos + 1] = mGeqData.getCur(nPos);
		updateTvGain(mGeqData.getCur(nPos));
		if (rejustBtn)
			setGainButtons(mGeqData, mGeqData.getCur(nPos));
		int nCurBlockBase = getLinePos(nPos);
		if (mIsSyncLROpen) {
			mOppoGeqData.setCur(nPos, curValue + GEQ_GAIN_STEP);
			mArrEqGainTotalOppo[nPos + 1] = mOppoGeqData.getCur(nPos);
			getLinePosOppo(nPos);
		}
		if (mGeqView.isZoomed())
			mVrScrollView.scrollTo(0, nCurBlockBase
					 - mGeqView.getLinePadding() * 5);
		mGeqView.invalidate();
		int nChannelIdx = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos()).getMenuFlag();
		int[] arrFDScFirst = new int[1];
		int[] arrFDScLast = new int[1];
		SingleBandAdjustCalc(nChannelIdx, curValue, curValue + GEQ_GAIN_STEP, nPos,
				arrFDScFirst, arrFDScLast, mArrGeqParams);
		if (mApp.getZ3Ver() == Z3_FD)
			dealWithSH3000(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, false);
		else if (mApp.getZ3Ver() == Z3_FDTD) {
			float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
			int[] arrTDScFirst = new int[1];
			int[] arrTDScLast = new int[1];
			SingleBandTDAdjustCalc(nChannelIdx, curValue + GEQ_GAIN_STEP, nPos,
					arrTDScFirst, arrTDScLast, arrGeqTDParams);
			dealWithSH3010(getProChannelIdx(nChannelIdx), arrFDScFirst[0],
					arrFDScLast[0], mArrGeqParams, arrTDScFirst[0],
					arrTDScLast[0], arrGeqTDParams, false);
		}
		if (mIsSyncLROpen
				&& ! ((nChannelIdx == 6) && (isNeedCopy2SwR()))) {
			SingleBandAdjustCalc(mOppoPos, curValue, curValue + GEQ_GAIN_STEP, nPos,
					arrFDScFirst, arrFDScLast, mArrGeqParamsOppo);
			if (mApp.getZ3Ver() == Z3_FD)
				dealWithSH3000(getProChannelIdx(mOppoPos),
						arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
						true);
			else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				int[] arrTDScFirst = new int[1];
				int[] arrTDScLast = new int[1];
				SingleBandTDAdjustCalc(mOppoPos, curValue + GEQ_GAIN_STEP, nPos,
						arrTDScFirst, arrTDScLast, arrGeqTDParams);
				dealWithSH3010(getProChannelIdx(mOppoPos),
						arrFDScFirst[0], arrFDScLast[0], mArrGeqParamsOppo,
						arrTDScFirst[0], arrTDScLast[0], arrGeqTDParams,
						true);
			}
		}
		setNeedSave();
	}

	/**
	 * Single clicks step once with button updates. Long and long-long clicks each post one message
	 * to mHandler. onLongClickOver restores the button enablement that the message steps skipped.
	 */
	private void initFreqAndGainBtns() {
		mBtnFreqReduce = (CustomButton) findViewById(R.id.iv_freq_recude);
		mBtnFreqReduce.setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View view) {
				procFreqReduce(true);
			}

			@Override
			public void onLongClick(View view) {
				mHandler.sendEmptyMessage(MSG_FREQ_REDUCE);
			}

			@Override
			public void onLongLongClick(View v) {
				mHandler.sendEmptyMessage(MSG_FREQ_REDUCE);
			}

			@Override
			public void onLongClickOver(View view) {
				setFreqButtons(mGeqView.getLineSelected());
			}
		});
		mBtnFreqIncrease = (CustomButton) findViewById(R.id.iv_freq_increase);
		mBtnFreqIncrease.setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View view) {
				procFreqIncrease(true);
			}

			@Override
			public void onLongClick(View view) {
				mHandler.sendEmptyMessage(MSG_FREQ_INCREASE);
			}

			@Override
			public void onLongLongClick(View v) {
				mHandler.sendEmptyMessage(MSG_FREQ_INCREASE);
			}

			@Override
			public void onLongClickOver(View view) {
				setFreqButtons(mGeqView.getLineSelected());
			}
		});
		mBtnGainReduce = (CustomButton) findViewById(R.id.iv_gain_recude);
		mBtnGainReduce.setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View view) {
				procGainReduce(true);
			}

			@Override
			public void onLongClick(View view) {
				mHandler.sendEmptyMessage(MSG_GAIN_REDUCE);
			}

			@Override
			public void onLongLongClick(View v) {
				mHandler.sendEmptyMessage(MSG_GAIN_REDUCE);
			}

			@Override
			public void onLongClickOver(View view) {
				setGainButtons(mGeqData,
						mGeqData.getCur(mGeqView.getLineSelected()));
			}
		});
		mBtnGainIncrease = (CustomButton) findViewById(R.id.iv_gain_increase);
		mBtnGainIncrease.setOnCustomClickListener(new CustomButton.OnCustomClickListener() {
			@Override
			public void onClick(View view) {
				procGainIncrease(true);
			}

			@Override
			public void onLongClick(View view) {
				mHandler.sendEmptyMessage(MSG_GAIN_INCREASE);
			}

			@Override
			public void onLongLongClick(View v) {
				mHandler.sendEmptyMessage(MSG_GAIN_INCREASE);
			}

			@Override
			public void onLongClickOver(View view) {
				setGainButtons(mGeqData,
						mGeqData.getCur(mGeqView.getLineSelected()));
			}
		});
	}

	/**
	 * Wires the help overlay. Swipes on the flipper switch between its two pages, and the close
	 * button hides the overlay. mGeqHelp is created by onHelpPressed, which shows the overlay.
	 */
	private void initHelp() {
		mLayCover = findViewById(R.id.lay_cover);
		mLayHelp = (LinearLayout) findViewById(R.id.lay_help);
		findViewById(R.id.btn_close).setOnClickListener(this);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mGeqHelp.setDownX(event.getX());
					break;
				case MotionEvent.ACTION_UP:
					// A swipe of more than 100 px to the right shows the next page only while the
					// second page is up. A swipe of more than 100 px to the left shows the
					// previous page only while the first is up. Each switch flips isInAnim1 and
					// restarts the frame animation.
					if (event.getX() - mGeqHelp.getDownX() > 100) {
						if (!mGeqHelp.isInAnim1()) {
							mViewFlipper.setInAnimation(
									Z3EqualizerBase.this, R.anim.in_leftright);
							mViewFlipper
									.setOutAnimation(Z3EqualizerBase.this,
											R.anim.out_leftright);
							mViewFlipper.showNext();
							mGeqHelp.setIsInAnim1(!mGeqHelp.isInAnim1());
							startAnimation();
						}
					} else if (event.getX() - mGeqHelp.getDownX() < -100) {
						if (mGeqHelp.isInAnim1()) {
							mViewFlipper.setInAnimation(Z3EqualizerBase.this,
									R.anim.in_rightleft);
							mViewFlipper.setOutAnimation(
									Z3EqualizerBase.this, R.anim.out_rightleft);
							mViewFlipper.showPrevious();
							mGeqHelp.setIsInAnim1(!mGeqHelp.isInAnim1());
							startAnimation();
						}
					}
					break;
				default:
					break;
				}
				// The touch is always consumed, so the flipper gets the down and up events this
				// switch relies on.
				return true;
			}
		});
		mIvHelp1 = (ImageView) findViewById(R.id.iv_help1);
		mIvHelp2 = (ImageView) findViewById(R.id.iv_help2);
		mIvDot1 = (ImageView) findViewById(R.id.iv_help_dot1);
		mIvDot2 = (ImageView) findViewById(R.id.iv_help_dot2);
	}

	/**
	 * initPopSpeaker must run first because it creates mSpeakerAdapter, which setGeqData and
	 * setOppoGeqData read. Both data objects are sized by the view's line count and share the same
	 * min, max and step.
	 */
	@Override
	protected void initData(final int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
		initPopSpeaker(ZTuneApp.getScreenWidth() / 3);
		mGeqData = new GeqData(mGeqView.getLineCount());
		mGeqData.setMin(MIN_GEQ_GAIN);
		mGeqData.setMax(MAX_GEQ_GAIN);
		mGeqData.setStep(GEQ_GAIN_STEP);
		setGeqData(true);
		mOppoGeqData = new GeqData(mGeqView.getLineCount());
		mOppoGeqData.setMin(MIN_GEQ_GAIN);
		mOppoGeqData.setMax(MAX_GEQ_GAIN);
		mOppoGeqData.setStep(GEQ_GAIN_STEP);
		setOppoGeqData(true);
		checkFirstRun();
		resetSemForSave();
	}

	/**
	 * Selects a band programmatically and refreshes the frequency, gain and button state, as a
	 * user tap would.
	 */
	protected void setLineSelected(int nLineSel) {
		mGeqView.setLineSelected(nLineSel);
		mGeqView.invalidate();
		mTvFreq.setText(new StringBuilder(mStrFreq[nLineSel])
				.append("Hz").toString());
		updateTvGain(mGeqData.getCur(nLineSel));
		setFreqButtons(nLineSel);
		setGainButtons(mGeqData, mGeqData.getCur(nLineSel));
	}

	/**
	 * Selects the list position whose menu flag equals the stored speaker, falling back to
	 * position 0 when none matches. It builds the adapter and a full-screen popup holding the list
	 * at the given width.
	 */
	protected void initPopSpeaker(int width) {
		int nSelChannel = getSelectedSpeaker(mApp.getCurMemoryIndex());
		List<MenuData> listData = getSpeakerList();

		int nSelPos = 0;
		LogUtil.v(TAG, "get speaker type=" + nSelChannel);
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).getMenuFlag() == nSelChannel) {
				nSelPos = i;
				break;
			}
		}
		String strSpeakerName = listData.get(nSelPos).getMenuName();
		mTvSpeakerType.setText(strSpeakerName);
		// A speaker labelled label_sw disables the sync button.
		if (strSpeakerName.equals(getString(R.string.label_sw)))
			enableSyncButton(false);
		mSpeakerAdapter = new SpeakerListAdapter(this, listData);
		mSpeakerAdapter.setSelPos(nSelPos);

		View view = getLayoutInflater().inflate(R.layout.dialog_popup_spinner,
				null);
		LinearLayout layRoot = (LinearLayout) view.findViewById(R.id.lay_root);
		// Tapping anywhere in the popup's root dismisses it.
		layRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopSpeakerType.dismiss();
			}
		});
		ListView listBusi = (ListView) view.findViewById(R.id.lv_busi);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		listBusi.setLayoutParams(params);
		listBusi.setAdapter(mSpeakerAdapter);
		listBusi.setOnItemClickListener(this);
		mPopSpeakerType = new PopupWindow(view,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopSpeakerType.setFocusable(true);
		mPopSpeakerType.setTouchable(true);
		mPopSpeakerType.setBackgroundDrawable(new ColorDrawable(
				Integer.MIN_VALUE));
		// However the popup closes, the selector arrow returns to the down icon.
		mPopSpeakerType.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null,
						null, getResources().getDrawable(
								R.drawable.btn_arrow_down_selector), null);
			}
		});
	}

	protected int getSelectedSpeaker(int nMemIdx) {
		return 0;
	}

	/**
	 * Front tweeters and front woofers (flags 0 to 3) are always listed. Rear woofers (4 and 5)
	 * are listed unless nParams[0] is 1. nParams[1] values 1 to 3 add one subwoofer entry with
	 * flag 6, 4 adds left and right subwoofers with flags 6 and 7, and any other value adds none.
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
		if (nParams[1] == 1 || nParams[1] == 2 || nParams[1] == 3)
			listData.add(new MenuData(getString(R.string.label_sw), 6));
		else if (nParams[1] == 4) {
			listData.add(new MenuData(getString(R.string.label_sw_l), 6));
			listData.add(new MenuData(getString(R.string.label_sw_r), 7));
		}
		return listData;
	}

	protected void enableSyncButton(boolean enabled) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	protected void checkFirstRun() {

	}

	/**
	 * Loads the selected channel's gains from getGeqFreqs into mGeqData and hands them to
	 * calcCoefParams. On the first call the data object is attached to the view; later calls only
	 * recompute block positions, because the view already holds it.
	 */
	private void setGeqData(boolean isFirstSet) {
		MenuData menuData = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos());
		float[] arrGeqFreqs = getGeqFreqs(menuData.getMenuFlag());
		int i;
		for (i = 0; i < MAX_LINE_COUNT; i++)
			mGeqData.setCur(i, arrGeqFreqs[i]);
		if (isFirstSet)
			mGeqView.setGeqData(mGeqData);
		else {
			for (i = 0; i < MAX_LINE_COUNT; i++)
				getLinePos(i);
		}
		calcCoefParams(arrGeqFreqs);
	}

	protected float[] getGeqFreqs(int nChannelID) {
		return null;
	}

	protected void setGeqFreqs(int nChannelID, float[] arrGeqFreqs) {

	}

	protected void calcCoefParams(float[] arrGeqFreqs) {

	}

	/**
	 * Finds the partner of the selected channel, then loads its gains for the overlay and for
	 * calcCoefParamsOppo.
	 */
	private void setOppoGeqData(boolean isFirstSet) {
		// left/right partner channel of each speaker channel
		int[] nOppoPos = new int[8];
		// Index 1 is left at the array's default of 0, which gives channel 1 the partner 0.
		nOppoPos[0] = 1;
		nOppoPos[2] = 3;
		nOppoPos[3] = 2;
		nOppoPos[4] = 5;
		nOppoPos[5] = 4;
		nOppoPos[6] = 7;
		nOppoPos[7] = 6;
		MenuData menuData = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos());
		mOppoPos = nOppoPos[menuData.getMenuFlag()];
		float[] arrGeqFreqs;
		int i;
		// With sync on, any band differing from the selected channel by more than 0.1 dB makes the
		// partner take over the selected channel's whole gain array, and the partner is marked for
		// saving.
		if (mIsSyncLROpen) {
			MenuData menuDataOrg = mSpeakerAdapter.getItem(mSpeakerAdapter
					.getSelPos());
			arrGeqFreqs = getGeqFreqs(menuDataOrg.getMenuFlag());
			float[] arrGeqFreqsOppo = getGeqFreqs(mOppoPos);
			for (i = 0; i < MAX_LINE_COUNT; i++) {
				if (Math.abs(arrGeqFreqsOppo[i] - arrGeqFreqs[i]) > 0.1) {
					setGeqFreqs(mOppoPos, arrGeqFreqs);
					setNeedSave(mOppoPos);
					break;
				}
			}
		}
		arrGeqFreqs = getGeqFreqs(mOppoPos);
		for (i = 0; i < MAX_LINE_COUNT; i++)
			mOppoGeqData.setCur(i, arrGeqFreqs[i]);
		if (isFirstSet)
			mGeqView.setOppositeGeqData(mOppoGeqData);
		else {
			for (i = 0; i < MAX_LINE_COUNT; i++)
				getLinePosOppo(i);
		}
		calcCoefParamsOppo(arrGeqFreqs);
	}

	protected void calcCoefParamsOppo(float[] arrGeqFreqs) {

	}

	/**
	 * Switches the screen to the speaker at this list position: it updates the label and adapter,
	 * enables sync unless the speaker is the label_sw entry, reloads both gain sets and refreshes
	 * the gain display if a band is selected.
	 */
	protected void reinitGeqView(int position) {
		String strSpeakerName = mSpeakerAdapter.getItem(position).getMenuName();
		mTvSpeakerType.setText(strSpeakerName);
		mSpeakerAdapter.setSelPos(position);
		mSpeakerAdapter.notifyDataSetChanged();
		enableSyncButton(!strSpeakerName.equals(getString(R.string.label_sw)));
		setGeqData(false);
		setOppoGeqData(false);
		mGeqView.invalidate();
		int nLineSel = mGeqView.getLineSelected();
		// A selection of -1 means no band is selected, so the gain text and buttons are left as
		// they are.
		if (nLineSel != -1) {
			updateTvGain(mGeqData.getCur(nLineSel));
			setGainButtons(mGeqData, mGeqData.getCur(nLineSel));
		}
	}

	/**
	 * Handles the four buttons wired in this class and passes every other id to the superclass.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_speaker_type:
			procSelectSpeaker();
			break;
		case R.id.btn_close:
			procClose();
			break;
		case R.id.btn_sync_lr:
			procSyncLR();
			break;
		case R.id.btn_flat:
			procFlat();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Toggles the speaker popup below the option text and swaps the arrow icon to match.
	 */
	private void procSelectSpeaker() {
		if (mPopSpeakerType.isShowing()) {
			mPopSpeakerType.dismiss();
			mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(
							R.drawable.btn_arrow_down_selector), null);
		} else {
			mPopSpeakerType.showAsDropDown(mTvOption);
			mTvSpeakerType.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources()
							.getDrawable(R.drawable.btn_arrow_up_selector),
					null);
		}
	}

	/**
	 * Flips sync, restyles the button and tells the graph to draw or hide the partner overlay.
	 * Partner gains are reloaded only by setOppoGeqData, when the speaker changes.
	 */
	protected void procSyncLR() {
		if (mIsSyncLROpen) {
			mIsSyncLROpen = false;
			mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.icon_sync_lr_disabled), null, null,
					null);
			mBtnSyncLR.setTextColor(getResources().getColor(
					R.color.sync_lr_gray));
		} else {
			mIsSyncLROpen = true;
			mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.icon_sync_lr_enabled), null, null,
					null);
			mBtnSyncLR.setTextColor(Color.WHITE);
		}
		mGeqView.setSyncLROpened(mIsSyncLROpen);
		mGeqView.invalidate();
	}

	/**
	 * Sets every band to 0 dB and redraws, and does the same for the partner while sync is on.
	 * Both gain buttons are enabled because 0 dB is treated as lying between the limits.
	 */
	private void procFlat() {
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			mGeqData.setCur(i, 0);
			getLinePos(i);
			if (mIsSyncLROpen) {
				mOppoGeqData.setCur(i, 0);
				getLinePosOppo(i);
			}
			mGeqView.invalidate();
		}
		int nSelPos = mGeqView.getLineSelected();
		if (nSelPos != -1) {
			mBtnGainReduce.setEnabled(true);
			mBtnGainIncrease.setEnabled(true);
			updateTvGain(mGeqData.getCur(nSelPos));
		} else
			mTvGain.setText(R.string.label_no_value);
		// resetCoefParams fills the time-domain array for the flat curve. The whole frequency
		// parameter range from 0 to MAX_PARAM_COUNT is then sent, not just a changed span.
		float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
		resetCoefParams(arrGeqTDParams);
		MenuData menuData = mSpeakerAdapter
				.getItem(mSpeakerAdapter.getSelPos());
		if (mApp.getZ3Ver() == Z3_FD)
			dealWithSH3000(getProChannelIdx(menuData.getMenuFlag()), 0, MAX_PARAM_COUNT,
					mArrGeqParams, false);
		else if (mApp.getZ3Ver() == Z3_FDTD)
			dealWithSH3010(getProChannelIdx(menuData.getMenuFlag()), 0, MAX_PARAM_COUNT,
					mArrGeqParams, 0, 93, arrGeqTDParams, false);
		// The partner reuses the same time-domain array, now refilled by resetCoefParamsOppo.
		if (mIsSyncLROpen) {
			resetCoefParamsOppo(arrGeqTDParams);
			if (mApp.getZ3Ver() == Z3_FD)
				dealWithSH3000(getProChannelIdx(mOppoPos), 0, MAX_PARAM_COUNT,
						mArrGeqParamsOppo, true);
			else if (mApp.getZ3Ver() == Z3_FDTD)
				dealWithSH3010(getProChannelIdx(mOppoPos), 0, MAX_PARAM_COUNT,
						mArrGeqParamsOppo, 0, 93, arrGeqTDParams, true);
		}
		setNeedSave();
	}

	protected void resetCoefParams(float[] arrGeqTDParams) {

	}

	protected void resetCoefParamsOppo(float[] arrGeqTDParams) {

	}

	/**
	 * Hides the help overlay and stops its frame timer.
	 */
	private void procClose() {
		mLayCover.setVisibility(View.GONE);
		mLayHelp.setVisibility(View.GONE);
		mLayHelp.setClickable(false);
		mGeqHelp.killTimer();
	}

	/**
	 * Closes the options menu, shows the help overlay and creates the help helper on first use
	 * before the animation starts.
	 */
	@Override
	protected void onHelpPressed() {
		mPopMenu.dismiss();
		mLayCover.setVisibility(View.VISIBLE);
		mLayHelp.setVisibility(View.VISIBLE);
		mLayHelp.setClickable(true);
		if (mGeqHelp == null)
			mGeqHelp = new EqualizerHelp();
		startAnimation();
	}

	/**
	 * Highlights the dot for the visible page, then restarts the frame timer from the first frame,
	 * passing 150 to startTimer.
	 */
	private void startAnimation() {
		if (mGeqHelp.isInAnim1()) {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_selected);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_normal);
		} else {
			mIvDot1.setImageResource(R.drawable.icon_help_dot_normal);
			mIvDot2.setImageResource(R.drawable.icon_help_dot_selected);
		}
		mGeqHelp.resetAnimIdx();
		mGeqHelp.killTimer();
		mGeqHelp.startTimer(new TimerTask() {
			@Override
			public void run() {
				// The timer runs off the UI thread, so it reads and advances the frame index here
				// and posts only the image change to the visible page's ImageView.
				final int nAnimIdx = mGeqHelp.getAnimIdx();
				final int resID = mGeqHelp.getAnimResource(nAnimIdx);
				mGeqHelp.setAnimIdx();
				if (mGeqHelp.isInAnim1()) {
					mIvHelp1.post(new Runnable() {
						@Override
						public void run() {
							mIvHelp1.setImageResource(resID);
						}
					});
				} else {
					mIvHelp2.post(new Runnable() {
						@Override
						public void run() {
							mIvHelp2.setImageResource(resID);
						}
					});
				}
			}
		}, 150);
	}

	/**
	 * Rebuilds the speaker popup and reloads the graph for the currently selected speaker.
	 */
	@Override
	protected void recoverParams() {
		initPopSpeaker(ZTuneApp.getScreenWidth() / 3);
		reinitGeqView(mSpeakerAdapter.getSelPos());
	}
}
