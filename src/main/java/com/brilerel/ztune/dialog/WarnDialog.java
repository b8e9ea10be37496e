/*
 * Single-button warning dialog: a message with an OK button whose click runs an optional listener
 * and then dismisses, unless dismissal has been turned off.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.sellevia.ZtuneApp.R;

public class WarnDialog extends BaseDialog {

	private TextView mTvWarnInfo;
	private Button mBtnOK;

	private View.OnClickListener mPositiveListener;
	/**
	 * Defaults to true, so OK closes the dialog unless setDismissEnable(false) has been called.
	 */
	private boolean mIsDismissEnable = true;

	public WarnDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_warn);
		initViews();
	}

	private void initViews(){
		mTvWarnInfo = (TextView) findViewById(R.id.tv_warn_info);
		mBtnOK = (Button) findViewById(R.id.btn_ok);
		mBtnOK.setOnClickListener(this);
	}

	public void setMessage(int resID){
		mTvWarnInfo.setText(resID);
	}

	public void setMessage(String msgStr){
		mTvWarnInfo.setText(msgStr);
	}

	/**
	 * Each overload replaces any earlier listener; the overloads that take text or a resource also
	 * relabel the OK button.
	 */
	public void setPositiveListener(View.OnClickListener positiveListener){
		this.mPositiveListener = positiveListener;
	}

	public void setPositiveListener(String okStr, View.OnClickListener positiveListener){
		mBtnOK.setText(okStr);
		this.mPositiveListener = positiveListener;
	}

	public void setPositiveListener(int resID, View.OnClickListener positiveListener){
		mBtnOK.setText(resID);
		this.mPositiveListener = positiveListener;
	}
	
	public boolean isDissmissEnable() {
		return mIsDismissEnable;
	}


	public void setDismissEnable(boolean isDismissEnable) {
		this.mIsDismissEnable = isDismissEnable;
	}


	@Override
    public void show()
    {
	    super.show();
	    
	    rejustWH();
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btn_ok:
			procOk(view);
			break;
		}
	}

	/**
	 * The listener always runs first; when dismissal is disabled, the dialog stays open after OK
	 * and has to be dismissed elsewhere.
	 */
	private void procOk(View view){
		if(mPositiveListener != null)
			mPositiveListener.onClick(view);
		
		if(isDissmissEnable())
			this.dismiss();
	}
}
