/*
 * Self-closing notice dialog: it shows a message and dismisses itself either when a finger lifts
 * or when a timer fires three seconds after construction.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.R;

public class ToastDialog extends BaseDialog {

	private TextView mTvToastInfo;

	public ToastDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_toast);
		initViews();
		
		initData();
	}
	
	private void initViews(){
		mTvToastInfo = (TextView) findViewById(R.id.tv_toast_info);
	}

	// Closes the dialog automatically after three seconds
	private void initData(){
		// The countdown starts in the constructor, not in show().
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dismiss();
				// Cancelling ends the timer's background thread after its single run.
				timer.cancel();
			}
		}, 3*1000);
	}
	
	public void setMessage(String msgStr){
		mTvToastInfo.setText(msgStr);
	}
	
	@Override
	public  boolean  onTouchEvent(MotionEvent event){
		
		boolean ret = false;
		// Only ACTION_UP is consumed and dismisses the dialog; every other action returns false.
		switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        	dismiss();
            ret = true;
        	break;
		}
		return ret;
	}
}
