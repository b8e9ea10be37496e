/*
 * Stores time alignment values for 8 channels: a reference minimum, a reference maximum and an
 * actual value for each, plus a unit type used only for display. setActual clamps its input to
 * that channel's reference range, so the references must be set first. With the default zero
 * references, every actual value becomes 0. For a channel outside 0..7, getters return -1
 * (getActualStr returns null) and setters do nothing.
 */
package com.brilerel.ztune.bean;

/**
 * Description: 时间对齐数据
 * 
 */
public class TimeAlignData {

	protected static final String TAG = "TimeAlignData";
	
	/**
	 * The constructor sets this to 1, so values display in cm by default.
	 */
	private int mMeasureType;  //测量单位 1-cm 其它-inch
	private float[] mReferMax;   //参考值最大值 
	private float[] mReferMin;   //参考值最小值 
	private float[] mActual;     //实际值
	
	public TimeAlignData(){
		mMeasureType = 1;
		mReferMax = new float[8];  //通道数目
		mReferMin = new float[8];
		mActual = new float[8];
	}
	
	public int getMeasureType() {
		return mMeasureType;
	}
	
	public void setMeasureType(int mMeasureType) {
		this.mMeasureType = mMeasureType;
	}
	
	public float getReferMax(int ch) {
		if (ch < 0 || ch >= mReferMax.length)
			return -1;
		return mReferMax[ch];
	}
	
	public void setReferMax(int ch, float dReferMax) {
		if (ch < 0 || ch >= mReferMax.length)
			return;		
		this.mReferMax[ch] = dReferMax;		
	}
	
	public float getReferMin(int ch) {
		if (ch < 0 || ch >= mReferMin.length)
			return -1;
		return mReferMin[ch];
	}
	
	public void setReferMin(int ch, float dReferMin) {
		if (ch < 0 || ch >= mReferMin.length)
			return;		
		this.mReferMin[ch] = dReferMin;		
	}
	
	public float getActual(int ch) {
		if (ch < 0 || ch >= mActual.length)
			return -1;
		return mActual[ch];
	}
	
	public String getActualStr(int ch) {
		if (ch < 0 || ch >= mActual.length)
			return null;
		if (mMeasureType == 1){
			return String.format("%.1f cm", mActual[ch]);
		}
		else {			
			// Values are stored in cm and converted only for display: a stored 25.4 gives "10.0
			// inch", while type 1 gives "25.4 cm". String.format uses the default locale, so the
			// decimal separator can vary.
			return String.format("%.1f inch", mActual[ch] / 2.54);
		}
	}
	
	public void setActual(int ch, float dActual) {
		if (ch < 0 || ch >= mActual.length)
			return;
		// With min 10 and max 100, an input of 5 stores 10, 150 stores 100, and 50 stores 50.
		if (dActual < mReferMin[ch]){
			mActual[ch] = mReferMin[ch];			
		}
		else if (dActual > mReferMax[ch]){
			mActual[ch] = mReferMax[ch];	
		}
		else {			
			mActual[ch] = dActual;
		}		
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Appends channels 0 to 7 as entries numbered 1 to 8, each with its (min, max) pair and
		// actual value. The entries are joined with no separator between channels.
		sb.append("1.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(0)).append(", ").append(getReferMax(0))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(0));
		sb.append("2.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(1)).append(", ").append(getReferMax(1))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(1));
		sb.append("3.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(2)).append(", ").append(getReferMax(2))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(2));
		sb.append("4.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(3)).append(", ").append(getReferMax(3))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(3));
		sb.append("5.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(4)).append(", ").append(getReferMax(4))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(4));
		sb.append("6.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(5)).append(", ").append(getReferMax(5))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(5));
		sb.append("7.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(6)).append(", ").append(getReferMax(6))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(6));
		sb.append("8.\ufffd\u03bf\ufffd\u05b5: (").append(getReferMin(7)).append(", ").append(getReferMax(7))
			.append(", \u02b5\ufffd\ufffd\u05b5: ").append(getActual(7));
		return sb.toString();
	}
}
