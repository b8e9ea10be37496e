package com.brilerel.ztune.tools.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerel.ztune.tools.util.DisplayUtil;

/**
 * Row of a label, a reduce/value/increase group and a speaker icon. The view fields stay null
 * until a subclass's initViews binds them, so calling any setter before that throws
 * NullPointerException.
 */
public class TARejustView extends RelativeLayout {

	protected LinearLayout mLayRejust;

	protected CustomButton mBtnReduce;

	protected TextView mTvValue;

	protected CustomButton mBtnIncrease;

	protected TextView mTvLabel;

	protected ImageView mBtnSpeaker;

	/**
	 * Stored as given. Subclasses treat 0 as normal and 1 as selected, and ignore other values in
	 * their setState.
	 */
	protected int mState = 0;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TARejustView(Context context) {
		super(context);
	}


	public TARejustView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public TARejustView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing here. Subclasses bind the child views by position, and this must run before any
	 * other method that touches a view field.
	 */
	public void initViews(){
		
	}
	/**
	 * Get the state of time alignment view.
	 * 
	 * @return the value of state.
	 */
	public int getState() {
		return this.mState;
	}

	/**
	 * Set the state of time alignment view.
	 * 
	 * @param state
	 * the value will be set to the state of time alignment view.
	 */
	public void setState(int state) {
		mState = state;
	}

	public void setReduceButton(boolean isEnable) {
		mBtnReduce.setEnabled(isEnable);
	}

	public void setIncreaseButton(boolean isEnable) {
		mBtnIncrease.setEnabled(isEnable);
	}

	public void setLabel(int nText) {
		mTvLabel.setText(nText);
	}

	public void setLabel(String strText) {
		mTvLabel.setText(strText);
	}

	// disable/enable speaker - start
	private int mSpeakerStatus;
	
	public int getSpeakerStatus(){
		return mSpeakerStatus;
	}
	
	public void setSpeakerStatus(int nStatus){
		mSpeakerStatus = nStatus; 
	}
	
	public void setSpeakerResource(int resId) {
		mBtnSpeaker.setImageResource(resId);
	}
	
	public void setButtonEnabled(boolean enabled) {
		// use button enabled
		mBtnReduce.setEnabled(enabled);
		mBtnIncrease.setEnabled(enabled);
	}
	
	/**
	 * Set listener for LinearLayout
	 * 
	 * @param onSelectedListener
	 */
	public void setOnSelectedListener(OnClickListener onSelectedListener) {
		mLayRejust.setOnClickListener(onSelectedListener);
	}

	/**
	 * Register OnCustomCLickListener for Reduce button.
	 * 
	 * @param onRecuceListener
	 */
	public void setOnReduceListener(
			CustomButton.OnCustomClickListener onRecuceListener) {
		mBtnReduce.setOnCustomClickListener(onRecuceListener);
	}

	/**
	 * Register OnCustomCLickListener for Increase button.
	 * 
	 * @param onIncreaseListener
	 */
	public void setOnIncreaseListener(
			CustomButton.OnCustomClickListener onIncreaseListener) {
		mBtnIncrease.setOnCustomClickListener(onIncreaseListener);
	}

	/**
	 * Register OnCLickListener for Speaker button.
	 * 
	 * @param onClickListener
	 */
	public void setOnSpeakerClickListener(OnClickListener onClickListener) {
		mBtnSpeaker.setOnClickListener(onClickListener);
	}

	/**
	 * Set the value to the time alignment status value.
	 * 
	 * @param strValue
	 */
	public void setValue(String strValue) {
		mTvValue.setText(strValue);
	}

	/**
	 * Set color for label and value
	 * 
	 * @param nState
	 */
	public void setLabelAndValue(int nState) {
		// 1 highlights both texts and 0 shows them normal. -1 dims them, using a darker grey for
		// the label than for the value. Any other value leaves the colours unchanged.
		if (nState == 1) {
			mTvLabel.setTextColor(Color.parseColor("#0fffff"));
			mTvValue.setTextColor(Color.parseColor("#0fffff"));
		} else if (nState == 0) {
			mTvLabel.setTextColor(Color.parseColor("#ffffff"));
			mTvValue.setTextColor(Color.parseColor("#ffffff"));
		} else if (nState == -1) {
			mTvLabel.setTextColor(Color.parseColor("#212121"));
			mTvValue.setTextColor(Color.parseColor("#5f5f5f"));
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the label, the value and the two buttons follow the row; the speaker icon keeps its
		// own enabled state.
		super.setEnabled(enabled);
		mTvLabel.setEnabled(enabled);
		mTvValue.setEnabled(enabled);
		mBtnReduce.setEnabled(enabled);
		mBtnIncrease.setEnabled(enabled);
	}
	
	
	public ImageView getImageView(){
		return this.mBtnSpeaker;
	}

	public void setBackgroundNull(){
		
	}
	public void setTextWidth(TextView textView) {

		// The context is cast to Activity, so this view must be inflated with an Activity context
		// or this throws ClassCastException.
		int size[] = DisplayUtil.getScreenParams((Activity)getContext());
		// Widening applies only when size[1] is within 19 of 1100, size[0] is within 9 of 1830, or
		// the device is a tablet. Otherwise the text view's layout is left untouched.
		if (Math.abs(size[1] - 1100) < 20  ||
				Math.abs(size[0] - 1830) < 10  || DisplayUtil.isTablet(this.getContext())	) {
			// UNSPECIFIED specs measure the text at its natural width, free of any parent limit.
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			textView.measure(w, h);
			int width = textView.getMeasuredWidth();
			// Fresh LinearLayout params, because the value's parent is the adjust LinearLayout.
			// Any margins or weight set in XML are replaced.
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
			// A measured width of 40 px becomes 60 px. The width is measured before the text size
			// changes to 22, so it reflects the old size.
			lParams.width = (int)(width*1.5);
			textView.setLayoutParams(lParams);
			textView.setTextSize(22);
		}
	
	}
}
