/*
 * Renders MenuData entries as popup menu rows. An entry whose flag is 1 gets the selector
 * background and white text; any other flag gets the disabled background and grey text.
 * ZTuneApp.is720P() picks the 720p drawable variants. setMenuFlag changes the MenuData object held
 * in the list passed to the constructor, so the caller's list sees the change too. Rows show it
 * only when they are next bound.
 */
package com.brilerel.ztune.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.tools.util.CollectionUtil;

import java.util.List;

import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

/**
 * 头部弹出菜单适配器
 *
 */
public class PopupMenuAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<MenuData> mListData;
	
	public PopupMenuAdapter(Context context, List<MenuData> listData) {
		mLayoutInflater = LayoutInflater.from(context);
		mListData = listData;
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
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.dialog_popup_menu_listitem, null);
			viewHolder = new ViewHolder();			
			viewHolder.mLayItem = (LinearLayout)convertView.findViewById(R.id.lay_item);
			viewHolder.mTvItem = (TextView)convertView.findViewById(R.id.tv_item);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		MenuData data = mListData.get(position);
		// Only exactly 1 counts as enabled; 0, or any other value such as 2, gets the disabled
		// look.
		if (data.getMenuFlag() == 1){
			viewHolder.mLayItem.setBackgroundResource(ZTuneApp.is720P() ? 
					R.drawable.pop_listitem_selector_720p : 
					R.drawable.pop_listitem_selector);
			viewHolder.mTvItem.setTextColor(Color.WHITE);
		}
		else{
			viewHolder.mLayItem.setBackgroundResource(ZTuneApp.is720P() ? 
					R.drawable.bg_listitem_disabled_720p : 
					R.drawable.bg_listitem_disabled);
			// A fixed opaque colour for disabled text, given directly rather than from resources.
			viewHolder.mTvItem.setTextColor(0xFF414141);
		}
		viewHolder.mTvItem.setText(data.getMenuName());
		
		return convertView;
	}
	
	/**
	 * 设置菜单标识
	 * @param nPos 菜单位置
	 * @param nMenuFlag 菜单标识
	 */
	public void setMenuFlag(int nPos, int nMenuFlag){
		// No bounds check is made, so an nPos outside the list throws from List.get.
		mListData.get(nPos).setMenuFlag(nMenuFlag);
	}
		
	class ViewHolder {
        public LinearLayout mLayItem;
		public TextView mTvItem;
    }
}
