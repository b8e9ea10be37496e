/*
 * Error dialog that keeps the single-button warning dialog behavior unchanged.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;

public class RecoverParamsErrorDialog extends WarnDialog {

	public RecoverParamsErrorDialog(Context context) {
		super(context);
	}

}
