/*
 * Lists MenuData rows by handing counting, row views and the selection to an inner
 * PopupListAdapter built over the rows' names. getItem returns the MenuData itself. The names are
 * copied once in the constructor, while mListData keeps the caller's list. If that list later
 * changes, getCount and getView still follow the copy and getItem follows the list.
 */
package com.brilerel.ztune.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilerel.ztune.bean.MenuData;

import java.util.ArrayList;
import java.util.List;

/**
 * 扬声器下拉列表适配器 (MenuData rows: name shown, flag = speaker position); the rows and the
 * selection are those of a PopupListAdapter over the names
 */
public class SpeakerListAdapter extends BaseAdapter {
	private List<MenuData> mListData;
	private PopupListAdapter mNameAdapter;

	public SpeakerListAdapter(Context context, List<MenuData> listData) {
		mListData = listData;
		List<String> listNames = new ArrayList<String>();
		// listData must not be null, because the for-each would throw. An empty list gives zero
		// rows.
		for (MenuData data : listData) {
			listNames.add(data.getMenuName());
		}
		mNameAdapter = new PopupListAdapter(context, listNames);
	}

	/**
	 * 设置选中位置 (call notifyDataSetChanged to redraw)
	 * @param nSelPos 选中位置, -1 none
	 */
	public void setSelPos(int nSelPos) {
		mNameAdapter.setSelPos(nSelPos);
	}

	public int getSelPos() {
		return mNameAdapter.getSelPos();
	}

	@Override
	public int getCount() {
		return mNameAdapter.getCount();
	}

	@Override
	public MenuData getItem(int position) {
		// Reads the caller's list directly, so a position is only valid while that list still
		// matches the copied names.
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mNameAdapter.getView(position, convertView, parent);
	}
}
