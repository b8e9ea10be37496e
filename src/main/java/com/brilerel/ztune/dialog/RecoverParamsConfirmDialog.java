/*
 * Confirmation dialog that keeps the two-button message box behavior unchanged.
 */
package com.brilerel.ztune.dialog;

import android.content.Context;

public class RecoverParamsConfirmDialog extends MessageBoxDialog {

	public RecoverParamsConfirmDialog(Context context) {
		super(context);
	}

}
