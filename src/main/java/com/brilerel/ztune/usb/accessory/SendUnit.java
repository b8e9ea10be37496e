package com.brilerel.ztune.usb.accessory;

/**
 * One queued write: mLen bytes of mSendData starting at mOffset. The array is kept by reference,
 * not copied, so callers must not change it before the send thread has written it.
 */
public class SendUnit {
	private byte[] mSendData;
	private int mOffset;
	private int mLen;
	private boolean mIsAddData;//是否在数据后追加结尾数据

	public SendUnit(byte[] szSendData, int nOffset, int nLen) {
		this(szSendData,nOffset,nLen,false);
	}

	public SendUnit(byte[] szSendData, int nOffset, int nLen,boolean isAddData) {
		mSendData = szSendData;
		mOffset = nOffset;
		mLen = nLen;
		mIsAddData = isAddData;
	}

	/**
	 * @return the mSendData
	 */
	public byte[] getData() {
		return mSendData;
	}

	/**
	 * @return the mOffset
	 */
	public int getOffset() {
		return mOffset;
	}

	/**
	 * @return the mLen
	 */
	public int getLen() {
		return mLen;
	}

	/**
	 * @return the isAddData
	 */
	public boolean isAddData() {
		return mIsAddData;
	}

	/**
	 * @param isAddData the mIsAddData to set
	 */
	public void setAddData(boolean isAddData) {
		this.mIsAddData = isAddData;
	}


}
