/*
 * Status dialog with an optional header and an info line; it registers no click handling and is
 * resized to a fraction of the screen when shown.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.sellevia.ZtuneApp.R;

public class ProgressDialog extends BaseDialog {
	
	private TextView mTvTitle;
	private TextView mTvInfo;

	public ProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_progress);
		initViews();
	}

	private void initViews(){
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvInfo = (TextView) findViewById(R.id.tv_info);
	}

	public void setHeader(String titleStr){
		mTvTitle.setText(titleStr);
		// Only this call makes the header visible; its starting visibility comes from the layout.
		mTvTitle.setVisibility(View.VISIBLE);
	}

	public void setMessage(String infoStr){
	    mTvInfo.setText(infoStr);
    }

	@Override
    public void show()
    {
	    super.show();
	    
	    rejustWH();
    }

}
