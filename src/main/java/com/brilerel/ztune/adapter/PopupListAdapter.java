/*
 * Binds one text row per string and marks at most one row as selected, with a check image and
 * green text, while every other row gets white text and a hidden check. The caller sets the index
 * with setSelPos and then calls notifyDataSetChanged so that the rows are rebound. getView reuses
 * convertView and always sets both the colour and the check visibility. A recycled row therefore
 * never keeps the look of the row it last showed.
 */
package com.brilerel.ztune.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerel.ztune.tools.util.CollectionUtil;

import java.util.List;

import jp.co.sellevia.ZtuneApp.R;

/**
 * 下拉列表适配器 (one string per row, the selected row marked)
 */
public class PopupListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<String> mListData;
	/**
	 * Compared only for equality with a row position, so any value outside 0..count-1 marks no
	 * row.
	 */
	private int mSelPos = -1; //选中位置, -1 none

	public PopupListAdapter(Context context, List<String> listData) {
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
		// A null list counts as zero rows, so the adapter may be built before any data exists.
		return !CollectionUtil.isEmpty(mListData) ? mListData.size() : 0;
	}

	@Override
	public String getItem(int position) {
		// Returns null only when the list is null or empty; a position out of range on a non-empty
		// list throws from List.get.
		return !CollectionUtil.isEmpty(mListData) ? mListData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so layout parameters from the item layout's root are
			// not applied.
			convertView = mLayoutInflater.inflate(R.layout.dialog_popup_spinner_listitem, null);
		}
		TextView tvItem = (TextView) convertView.findViewById(R.id.tv_item);
		ImageView ivChecked = (ImageView) convertView.findViewById(R.id.iv_checked);
		// The selected row shows the check mark and the selected colour
		boolean isSel = position == mSelPos;
		tvItem.setText(getItem(position));
		tvItem.setTextColor(mContext.getResources().getColor(isSel ? R.color.dark_green : R.color.white));
		// INVISIBLE rather than GONE keeps the image's space, so the text sits at the same place
		// whether or not a row is selected.
		ivChecked.setVisibility(isSel ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
