/*
 * Binds a left-side time-alignment row's child views by position and restyles them from its state,
 * speaker status and enabled flag. initViews must run after the children exist and before any
 * other call, because the inherited fields stay null until it assigns them. setState and
 * setEnabled both choose the row background and the label and value colours. A speaker status of 0
 * lets the selected look show, and any other status greys the text.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.sellevia.ZtuneApp.R;

public class TARejustViewL extends TARejustView {



	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TARejustViewL(Context context) {
		this(context, null);
	}

	public TARejustViewL(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TARejustViewL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initViews() {
		// Expects child 0 to be the label, child 1 the adjust layout holding the reduce button,
		// value text and increase button in that order, and child 2 the speaker image; any other
		// layout order fails these casts.
		mTvLabel = (TextView) getChildAt(0);
		mLayRejust = (LinearLayout) getChildAt(1);
		mBtnReduce = (CustomButton) mLayRejust.getChildAt(0);
		mTvValue = (TextView) mLayRejust.getChildAt(1);
		setTextWidth(mTvValue);
		mBtnIncrease = (CustomButton) mLayRejust.getChildAt(2);
		mBtnSpeaker = (ImageView) getChildAt(2);
	}

	@Override
	public void setState(int state) {
		// Only states 0 and 1 change the visuals; any other value is stored with no restyling.
		// setSpeakerStatus does not restyle, so call this afterwards to apply a new speaker
		// status.
		super.setState(state);
		if (state == 0) {
			mLayRejust
					.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_normal);
			mBtnReduce
					.setBackgroundResource(R.drawable.btn_ta_reduce_normal_selector);
			mBtnIncrease
					.setBackgroundResource(R.drawable.btn_ta_increase_normal_selector);
			if (this.getSpeakerStatus()==0) {
				setLabelAndValue(0);
			} else {
				setLabelAndValue(-1);
			}
			setButtonEnabled(false);
		} else if (state == 1) {
			if (this.getSpeakerStatus() == 0) {
				mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_selected);
				setLabelAndValue(1);
			} else {
				mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_normal);
				setLabelAndValue(-1);
			}
			mBtnReduce
					.setBackgroundResource(R.drawable.btn_ta_reduce_selected_selector);
			mBtnIncrease
					.setBackgroundResource(R.drawable.btn_ta_increase_selected_selector);
			setButtonEnabled(true);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(!enabled){
			mLayRejust
			.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_normal);
			setLabelAndValue(-1);
		}else{
			if(this.getState()==1){
				mLayRejust
				.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_selected);
				setLabelAndValue(1);
			}else{
				mLayRejust
				.setBackgroundResource(R.drawable.bg_time_alignment_listitem_left_normal);
				setLabelAndValue(0);
			}
		}
	}

}
