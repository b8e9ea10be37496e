/*
 * Two-button confirmation dialog: callers set the message and optional yes/no listeners, with
 * optional button text, and a click on either button runs its listener, if one is set, then
 * dismisses the dialog.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.sellevia.ZtuneApp.R;

public class MessageBoxDialog extends BaseDialog {

	private TextView mTvMessage;
	private Button mBtnYes;
	private Button mBtnNo;

	private View.OnClickListener mPositiveListener;
	private View.OnClickListener mNegativeListener;

	public MessageBoxDialog(Context context) {
		super(context);
		// The layout must be set before initViews, because findViewById only finds views inside
		// the content view.
		this.setContentView(R.layout.dialog_messagebox);
		initViews();
	}

	private void initViews(){
		mTvMessage = (TextView) findViewById(R.id.tv_message);

		mBtnYes = (Button) findViewById(R.id.btn_yes);
		// Both buttons report to this dialog's onClick, which routes the click by view id.
		mBtnYes.setOnClickListener(this);
		mBtnNo = (Button) findViewById(R.id.btn_no);
		mBtnNo.setOnClickListener(this);
	}

	public void setMessage(String msgStr){
		mTvMessage.setText(msgStr);
	}

	public void setPositiveListener(View.OnClickListener l){
		mPositiveListener = l;
	}

	public void setPositiveListener(String yesStr, View.OnClickListener l){
		mBtnYes.setText(yesStr);
		mPositiveListener = l;
	}
	public void setPositiveListener(int resID, View.OnClickListener l){
		mBtnYes.setText(resID);
		mPositiveListener = l;
	}

	public void setNegativeListener(View.OnClickListener l){
		mNegativeListener = l;
	}

	public void setNegativeListener(String noStr, View.OnClickListener l){
		mBtnNo.setText(noStr);
		mNegativeListener = l;
	}
	
	public void setNegativeListener(int resID, View.OnClickListener l){
		mBtnNo.setText(resID);
		mNegativeListener = l;
	}

	@Override
    public void show()
    {
	    super.show();
	    // The resize runs after super.show(), once the window is on screen.
	    rejustWH();
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btn_yes:
			procYes(view);
			break;
		case R.id.btn_no:
			procNo(view);
			break;
		}
	}

	/**
	 * The listener runs before dismiss, so it sees the dialog still open; with no listener set,
	 * the click only dismisses.
	 */
	private void procYes(View view){
		if(mPositiveListener != null)
			mPositiveListener.onClick(view);

		this.dismiss();
	}

	private void procNo(View view){
		if(mNegativeListener != null)
			mNegativeListener.onClick(view);

		this.dismiss();
	}
}
