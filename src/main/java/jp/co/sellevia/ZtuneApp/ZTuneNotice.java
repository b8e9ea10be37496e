/*
 * Shows the notice screen with menu flags 1 and 2 set and flag 3 taken from the Z3 version. After
 * the base class handles a USB pull-out, it also sets the hands-free menu flag.
 */
package jp.co.sellevia.ZtuneApp;

import android.os.Bundle;
import android.view.View;

public class ZTuneNotice extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_notice);
		TAG = "ZTuneNotice";
		initViews();
		int[] arrMenuFlags = new int[5];
		arrMenuFlags[1] = 1;
		arrMenuFlags[2] = 1;
		arrMenuFlags[3] = mApp.getZ3Ver();
		initData(arrMenuFlags);
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	protected void initData(int[] arrMenuFlags) {
		super.initData(arrMenuFlags);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * The body is empty, so a notice press on this screen runs none of the base handling.
	 */
	@Override
	protected void onNoticePressed() {
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		super.onUsbStatusChanged(nUsbStatus);
		// A pull-out turns the hands-free menu flag on after the base class has handled the change.
		if (USB_STATE_PULLED_OUT == nUsbStatus) {
			setMenuFlag(MENU_POSITION_HANDS_FREE, 1);
		}
	}
}
