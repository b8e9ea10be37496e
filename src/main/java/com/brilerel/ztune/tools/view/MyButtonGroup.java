/*
 * Makes a set of Buttons, found by id in an Activity or a parent View, act as a single-choice
 * group. Each constructor gives every button a click handler that marks the clicked button as
 * selected and the others as unselected, records the clicked id in mCurBtnID, and then reports the
 * previous and clicked ids to an optional listener. The Activity constructors keep the Activity
 * for the methods without a View parameter. The View constructor keeps the parent view for its
 * handlers, and callers use the View overloads with it. The six-argument form also maps each id to
 * a value that getValue returns.
 */
package com.brilerel.ztune.tools.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.co.sellevia.ZtuneApp.R;

/***
 * 按钮组的封装类
 */
public class MyButtonGroup {
	
	/**
	 * Id of the selected button, or 0 when none is selected; the click handlers compare against it
	 * and getValue looks it up.
	 */
	private int mCurBtnID;

	/** ID数组 */
	private int[] mBtnIDs;
	
	/** 选中图*/
	private int mResIDSel = -1;
	
	/** 未选中图*/
	private int mResID = -1;
	
	/** 所在的Activity */
	private Activity mActivity;
	
	/** 点击事件监听器 */
	private ButtonGroupClickListener mListener;
	
	/** 所在的父控件 */
	private View parentView;
	
	/**
	 * Called after styling is updated, with the id selected before the click and the clicked id;
	 * the two are equal when the selected button is clicked again.
	 */
	public interface ButtonGroupClickListener {
		public void onClick(int originId, int curId);
	}

	/**
	 * Keys are button ids as decimal strings; only the six-argument constructor fills this map, so
	 * with the other constructors it stays null.
	 */
	private Map<String, String> mListData = null;
	
	/**
	 * 初始化各个变量
	 * 
	 * @param act 所在的Activity
	 * @param nBtnIDs 各个按钮的id
	 * @param resID 按钮处于未选中状态的背景图
	 * @param resIDSel 按钮处于选中状态的背景图
	 * @throws Exception 按钮id数组为空，或找不到对应的Button时抛出
	 */
	public MyButtonGroup(Activity act, final int[] nBtnIDs, int resID, int resIDSel) throws Exception {
		// A missing id, or a view that is not a Button, aborts construction with an Exception;
		// handlers already attached to earlier buttons stay attached.
		if (nBtnIDs == null || nBtnIDs.length == 0) {
			throw new Exception("");
		}
		mCurBtnID = 0;
		View v;
		for (int i = 0; i < nBtnIDs.length; i++) {
			v = act.findViewById(nBtnIDs[i]);
			if (v == null || !(v instanceof Button)) {
				throw new Exception("");
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The previous id is saved first because checkButtonStatus overwrites
					// mCurBtnID. For example, with A selected, clicking B restyles the group and
					// reports (A, B); clicking B again skips restyling and reports (B, B).
					final int nTempID = mCurBtnID;
					/**
					 * 把那些没有被点击的Button设置成未选中状态
					 */
					if (v.getId() != mCurBtnID) {
						checkButtonStatus(v.getId());						
					}
					// The listener is read at click time, so setClickListener may be called after
					// construction.
					if (mListener != null) {
						mListener.onClick(nTempID, v.getId());
					}
				}
			});	
		}
		
		mBtnIDs = nBtnIDs;
		mResID = resID;
		mResIDSel = resIDSel;
		mActivity = act;
	}
	
	public MyButtonGroup(Activity act, final int[] nBtnIDs, String[] strValues, String[] strBtnTexts, int resID, int resIDSel) throws Exception {
		if (nBtnIDs == null || nBtnIDs.length == 0
				|| strBtnTexts == null || strBtnTexts.length == 0
				|| strValues == null || strValues.length == 0) {
			throw new Exception("");
		}
		
		// All three arrays must be the same length, because index i pairs a button with its label
		// and its value.
		if (nBtnIDs.length != strBtnTexts.length
				|| strBtnTexts.length != strValues.length) {
			throw new Exception("");
		}
		mListData = new HashMap<String, String>();
		mCurBtnID = 0;
		View v;
		for (int i = 0; i < nBtnIDs.length; i++) {
			v = act.findViewById(nBtnIDs[i]);
			if (v == null || !(v instanceof Button)) {
				throw new Exception("");
			}
			((Button) v).setText(strBtnTexts[i]);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int nTempID = mCurBtnID;
					/**
					 * 把那些没有被点击的Button设置成未选中状态
					 */
					if (v.getId() != mCurBtnID) {
						checkButtonStatus(v.getId());						
					}
					if (mListener != null) {
						mListener.onClick(nTempID, v.getId());
					}
				}
			});
			// Stored under String.valueOf of the id, the same key form getValue uses.
			mListData.put(String.valueOf(nBtnIDs[i]), strValues[i]);
		}
		
		mBtnIDs = nBtnIDs;
		mResID = resID;
		mResIDSel = resIDSel;
		mActivity = act;
	}
	
	public MyButtonGroup(View parentView, final int[] nBtnIDs, int resID, int resIDSel) throws Exception {
		if (nBtnIDs == null || nBtnIDs.length == 0) {
			throw new Exception("");
		}
		mCurBtnID = 0;
		View v;
		for (int i = 0; i < nBtnIDs.length; i++) {
			v = parentView.findViewById(nBtnIDs[i]);
			if (v == null || !(v instanceof Button)) {
				throw new Exception("");
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int nTempID = mCurBtnID;

					/**
					 * 把那些没有被点击的Button设置成未选中状态
					 */
					if (v.getId() != mCurBtnID) {
						// Uses the stored parent view, since this constructor does not set
						// mActivity.
						checkButtonStatus(MyButtonGroup.this.parentView, v.getId());						
					}
					if (mListener != null) {
						mListener.onClick(nTempID, v.getId());
					}
				}
			});	
		}
		
		mBtnIDs = nBtnIDs;
		mResID = resID;
		mResIDSel = resIDSel;
		this.parentView = parentView;
	}
	
	public MyButtonGroup(Activity act, final int[] nBtnIDs) throws Exception {
		// Passing -1 for both resources means selection changes only the text colour, not the
		// backgrounds.
		this(act, nBtnIDs, -1, -1);
	}
	
	/**
	 * 检查对应的Button控件的状态，完成2个动作，一是将参数代表的Button的状态设置为已选中，二是将mBtnIDs种其它Button的状态设置为未选中
	 * @param nBtnID
	 */
	private void checkButtonStatus(int nBtnID) {
		Button btn;
		// Finds each button through mActivity, so this depends on one of the Activity
		// constructors.
		for (int nCurID : mBtnIDs) {
			btn = (Button) mActivity.findViewById(nCurID);
			if (nCurID == nBtnID) {
				if (mResIDSel != -1) {
					btn.setBackgroundResource(mResIDSel);					
				}
				btn.setTextColor(mActivity.getResources().getColor(R.color.dark_green));
			} else {
				if (mResID != -1) {
					btn.setBackgroundResource(mResID);					
				}
				btn.setTextColor(mActivity.getResources().getColor(R.color.brown));
			}
		}
		
		mCurBtnID = nBtnID;
	}

	/**
	 * 获取当前选择的按钮的值
	 * @return
	 */
	public String getValue() throws Exception {
		if (mListData == null || mListData.size() == 0)
			throw new Exception("");
		
		// HashMap.get returns null when nothing is selected (id 0) or the id has no mapping.
		return mListData.get(String.valueOf(mCurBtnID));
	}
	/**
	 * 根据下标选中Button
	 * @param nIndex 被选中的Button的下标
	 */
	public void setSelected(int nIndex) {
		Button btn;
		// An index outside 0..length-1 marks every button unselected but leaves mCurBtnID
		// unchanged.
		for (int i = 0; i < mBtnIDs.length; i++) {
			btn = (Button) mActivity.findViewById(mBtnIDs[i]);
			if (i == nIndex) {
				mCurBtnID = mBtnIDs[i];
				if (mResIDSel != -1) {
					btn.setBackgroundResource(mResIDSel);					
				}
				btn.setTextColor(mActivity.getResources().getColor(R.color.dark_green));
			} else {
				if (mResID != -1) {
					btn.setBackgroundResource(mResID);					
				}
				btn.setTextColor(mActivity.getResources().getColor(R.color.brown));				
			}
		}
	}
	
	/**
	 * 清空选中状态，将所有按钮设置为未选中状态
	 */
	public void clearSelection() {
		// Resets to 0, the no-selection id; text turns black here, not the unselected colour that
		// checkButtonStatus uses.
		mCurBtnID = 0;
		for (int nCurID : mBtnIDs) {			
			Button btn = (Button) mActivity.findViewById(nCurID);
			if (mResID != -1) {
				btn.setBackgroundResource(mResID);
			}
			btn.setTextColor(Color.BLACK);
		}
	}
	
	public void setClickListener(ButtonGroupClickListener listener) {
		mListener = listener;
	}
	
	private void checkButtonStatus(View parentView, int nBtnID) {
		Button btn;
		// Unlike the Activity variant, this applies both background resources without checking for
		// -1.
		for (int nCurID : mBtnIDs) {
			btn = (Button) parentView.findViewById(nCurID);
			if (nCurID == nBtnID) {
				btn.setBackgroundResource(mResIDSel);
				btn.setTextColor(Color.parseColor(""));
			} else {
				btn.setBackgroundResource(mResID);
				btn.setTextColor(Color.BLACK);
			}
		}
		
		mCurBtnID = nBtnID;
	}
	
	/**
	 * 根据下标选中Button
	 * @param index 被选中的Button的下标
	 */
	public void setSelected(View parentView, int index) {
		Button btn;
		for (int i = 0; i < mBtnIDs.length; i++) {
			btn = (Button) parentView.findViewById(mBtnIDs[i]);
			if (i == index) {
				mCurBtnID = mBtnIDs[i];
				btn.setBackgroundResource(mResIDSel);
				btn.setTextColor(Color.parseColor(""));
			} else {
				btn.setBackgroundResource(mResID);
				btn.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * 清空选中状态，将所有按钮设置为未选中状态
	 */
	public void clearSelection(View parentView) {
		// Same reset as clearSelection(), but it finds the buttons under the given view.
		mCurBtnID = 0;
		for (int nCurID : mBtnIDs) {			
			Button btn = (Button) parentView.findViewById(nCurID);
			btn.setBackgroundResource(mResID);	
			btn.setTextColor(Color.BLACK);
		}
	}
}
