/*
 * Holds a custom memory's display name and its flag string; both are fixed at construction and
 * have no setters.
 */
package com.brilerel.ztune.bean;

/**
 * 自设置内存考贝数据
 *
 */
public class CMCopyData {
	
	private String mStrName;  //自设置内存名称
	private String mStrFlag;  //自设置内存标识
	
	public CMCopyData(String strName, String strFlag){
		mStrName = strName;
		mStrFlag = strFlag;
	}

	public String getName() {
		return mStrName;
	}
	
	public String getFlag() {
		return mStrFlag;
	}

}
