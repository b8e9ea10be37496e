/*
 * Pairs a menu name with an enable flag that can be changed later; PopupMenuAdapter treats 1 as
 * enabled and any other value as disabled.
 */
package com.brilerel.ztune.bean;

/**
 * 下拉式菜单数据
 *
 */
public class MenuData {
	
	private String mStrMenuName;  //菜单名称
	private int mMenuFlag; 		  //1--使能 0--禁止
	
	public MenuData(String strMenuName, int nMenuFlag){
		mStrMenuName = strMenuName;
		mMenuFlag = nMenuFlag;
	}

	public String getMenuName() {
		return mStrMenuName;
	}

	public int getMenuFlag() {
		return mMenuFlag;
	}

	public void setMenuFlag(int mMenuFlag) {
		this.mMenuFlag = mMenuFlag;
	}
}
