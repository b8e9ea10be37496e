package com.brilerel.ztune.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.tools.util.CollectionUtil;

import java.util.List;

/**
 * 扬声器下拉列表适配器 (MenuData rows: name shown, flag = speaker position)
 */
public class SpeakerListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<MenuData> mListData;
	private int mSelPos = -1; //选中位置, -1 none

	public SpeakerListAdapter(Context context, List<MenuData> listData) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mListData = listData;
	}

	/**
	 * 设置选中位置 (call notifyDataSetChanged to redraw)
	 * @param nSelPos 选中位置, -1 none
	 */
	public void setSelPos(int nSelPos) {
		mSelPos = nSelPos;
	}

	public int getSelPos() {
		return mSelPos;
	}

	@Override
	public int getCount() {
		return !CollectionUtil.isEmpty(mListData) ? mListData.size() : 0;
	}

	@Override
	public MenuData getItem(int position) {
		return !CollectionUtil.isEmpty(mListData) ? mListData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return PopupListAdapter.bindRow(mContext, mLayoutInflater, convertView,
				getItem(position).getMenuName(), position == mSelPos);
	}
}
