/*
 * Holds current values for a fixed number of EQ channels. Min, max and step are static, so setting
 * them on one instance changes them for every instance. setCur silently ignores a bad channel or
 * an out-of-range value. getCur falls back to channel 0 for a bad index, which throws when the
 * count is 0.
 */
package com.brilerel.ztune.bean;

/**
 * Description: Graphic EQ数据
 * 
 */
public class GeqData {
	
	private static float mMaxValue; //最大值
	private static float mMinValue; //最小值
	private static float mStep;     //步长
	private int mCount;          //通道数
	private float[] mCurValue;   //通道当前值
	
	public GeqData(int count) {
		mCount = count;
		mCurValue = new float[count];
	}
	public int getCount() {
		return mCount;
	}
	
	public float getMin() {
		return mMinValue;
	}

	public void setMin(float fMinValue) {
		mMinValue = fMinValue;
	}

	public float getMax() {
		return mMaxValue;
	}

	public void setMax(float fMaxValue) {
		mMaxValue = fMaxValue;
	}

	public float getCur(int ch) {
		if (ch < 0 || ch > mCount - 1) {
			return mCurValue[0];
		}
		return mCurValue[ch];
	}

	public void setCur(int ch, float fCurValue) {
		if (ch < 0 || ch > mCount - 1){
			return;
		}
		// Before setMin and setMax are called, both bounds are 0, so only 0 is stored.
		if (fCurValue < mMinValue || fCurValue > mMaxValue){
			return;
		}
		mCurValue[ch] = fCurValue;
	}
	
	public float getStep() {
		return mStep;
	}

	public void setStep(float fStep) {
		mStep = fStep;
	}
}
