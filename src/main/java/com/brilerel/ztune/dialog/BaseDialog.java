/*
 * Base for the app's dialogs: it sets a transparent style, stops cancel on an outside tap, and
 * gives subclasses a no-op click handler and a window-resize helper.
 */
package com.brilerel.ztune.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class BaseDialog extends Dialog implements View.OnClickListener {

	public BaseDialog(Context context) {
        super(context, R.style.transparent_dialog);
        setCanceledOnTouchOutside(false);
    }

	@Override
	public void onClick(View view) {
		
	}

	/**
	 * Sets the window to 80% of the screen width and 60% of its height; for example, 1080x1920
	 * gives 864x1152, since the int cast truncates.
	 */
	protected void rejustWH(){
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = (int) (ZTuneApp.getScreenWidth() * 0.8f);
		lp.height = (int) (ZTuneApp.getScreenHeight() * 0.6f);
		this.getWindow().setAttributes(lp);
	}
}
