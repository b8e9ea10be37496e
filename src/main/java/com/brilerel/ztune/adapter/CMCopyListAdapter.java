/*
 * Shows each CMCopyData's name as a list row and marks one selected row with a visible check icon
 * and dark green text; all other rows get a hidden icon and white text. The selected index lives
 * in the adapter and is changed through setSelPos. That call does not redraw anything, so the new
 * mark appears only when rows are next bound by getView. Rows are reused through a ViewHolder kept
 * as the row view's tag.
 */
package com.brilerel.ztune.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerel.ztune.bean.CMCopyData;
import com.brilerel.ztune.tools.util.CollectionUtil;

import java.util.List;

import jp.co.sellevia.ZtuneApp.R;

/**
 * 自设置内存考贝列表适配器
 *
 */
public class CMCopyListAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<CMCopyData> mListData;
	/**
	 * Starts at 0, so the first row is marked until setSelPos is called. No range check is made,
	 * so a value such as -1 or the count itself marks no row.
	 */
	private int mSelPos = 0; //选中位置
	
	public CMCopyListAdapter(Context context, List<CMCopyData> listData) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mListData = listData;
	}
	
	/**
	 * 设置选中位置
	 * @param nSelPos 选中位置
	 */
	public void setSelPos(int nSelPos){
		mSelPos = nSelPos;
	}

	@Override
	public int getCount() {
		// When CollectionUtil reports the list empty, the count is 0 and getView is not asked for
		// rows.
		return !CollectionUtil.isEmpty(mListData) ? mListData.size() : 0;
	}

	@Override
	public CMCopyData getItem(int position) {
		return !CollectionUtil.isEmpty(mListData) ? mListData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated once and its child views are cached in the tag; a recycled row
		// reads them back instead of searching again.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.lay_custom_memory_copy_listitem, null);
			viewHolder = new ViewHolder();			
			viewHolder.mIvChecked = (ImageView)convertView.findViewById(R.id.iv_checked);
			viewHolder.mTvItem = (TextView)convertView.findViewById(R.id.tv_item);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		CMCopyData data = mListData.get(position);
		viewHolder.mTvItem.setText(data.getName());
		// Both branches set the icon and the colour because a recycled row still carries the state
		// of the row it showed before.
		if (position == mSelPos){
			viewHolder.mIvChecked.setVisibility(View.VISIBLE);
			viewHolder.mTvItem.setTextColor(mContext.getResources().getColor(R.color.dark_green));
		}
		else {
			viewHolder.mIvChecked.setVisibility(View.INVISIBLE);
			viewHolder.mTvItem.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		return convertView;
	}
	
	class ViewHolder {
        public ImageView mIvChecked;
		public TextView mTvItem;
    }
}
