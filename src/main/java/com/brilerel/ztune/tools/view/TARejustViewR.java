/*
 * Binds a right-side time-alignment row's child views by position and restyles them from its
 * state, speaker status and enabled flag, using right-edge drawables. Every change to the adjust
 * layout's background is gated on mIsShowBg. After setBackgroundNull the layout keeps whatever
 * background it last had, while text colours and button styles still follow the state. initViews
 * must run before the other calls, because the inherited fields stay null until it assigns them.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.sellevia.ZtuneApp.R;

public class TARejustViewR extends TARejustView {

	// whether the background of the adjust layout is updated
	boolean mIsShowBg = true;
	public TARejustViewR(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TARejustViewR(Context context) {
		this(context, null);
	}

	public TARejustViewR(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void initViews() {
		// Child 0 is taken as the label, child 1 as the layout with reduce button, value text and
		// increase button, and child 2 as the speaker image.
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
		super.setState(state);

		// A state other than 0 or 1 is stored but leaves the view unchanged.
		if (state == 0) {
			if(mIsShowBg){
				mLayRejust
					.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_normal);
			}
			mBtnReduce
					.setBackgroundResource(R.drawable.btn_ta_reduce_normal_selector);
			mBtnIncrease
					.setBackgroundResource(R.drawable.btn_ta_increase_normal_selector);
			if (this.getSpeakerStatus() == 0) {
				setLabelAndValue(0);

			} else {
				setLabelAndValue(-1);
			}
			setButtonEnabled(false);
		} else if (state == 1) {
			if (this.getSpeakerStatus() == 0) {
				if(mIsShowBg){
					mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_selected);
				}
				setLabelAndValue(1);
			} else {
				if(mIsShowBg){
					mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_normal);
				}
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
		if (!enabled) {
			if(mIsShowBg){
				mLayRejust
					.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_normal);
			}
			setLabelAndValue(-1);
		} else {
			if (this.getState() == 1) {
				if(mIsShowBg){
					mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_selected);
				}
				setLabelAndValue(1);
			} else {
				if(mIsShowBg){
					mLayRejust
						.setBackgroundResource(R.drawable.bg_time_alignment_listitem_right_normal);
				}
				
				setLabelAndValue(0);
			}
		}
	}
	
	
	@Override
	public void setBackgroundNull(){
		// This class only ever clears the flag, so no later call here turns background updates
		// back on.
		mIsShowBg = false;
	}
}
