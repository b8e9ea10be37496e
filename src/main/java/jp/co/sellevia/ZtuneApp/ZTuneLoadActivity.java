/*
 * Launch screen that records display metrics, waits one second, then chooses what happens next: a
 * reconnect error, a recovery prompt, opening the USB session, or going straight on. The
 * one-second wait is a Handler message that runs procLoad. Later USB status callbacks and the
 * recovery callbacks from the base class all end in jumpToOthers, which picks the notice, speaker
 * setup or main screen and finishes this one.
 */
package jp.co.sellevia.ZtuneApp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.DisplayUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.TimerUtil;

import java.util.TimerTask;

import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;

/**
 * 启动Activity，判断是否显示欢迎界面，是否显示设置
 *
 */
public class ZTuneLoadActivity extends BaseActivity {

	private TextView mTvVer;

	/**
	 * 消息机制
	 */
	private Handler mHandler = new Handler() {
		// Only message 1 is acted on; any other what value is ignored.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 载入
			case 1:
				procLoad();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置Content View
		setContentView(R.layout.lay_welcome);
		// 初始化第一次数据
		initFirst();
		// 初始化View
		initViews();
		// 设置载入
		final Message msg = mHandler.obtainMessage(1);
		// The delayed load is removed in onDestroy if the screen goes away first.
		mHandler.sendMessageDelayed(msg, 1000);// 停留1秒
	}

	/**
	 * 初始化第一次数据
	 */
	private void initFirst() {
		TAG = "ZTuneLoadActivity";

		// 取得屏幕宽度和高度
		int[] params = DisplayUtil.getScreenParams(this);
		Resources resources = getResources();
		if (DisplayUtil.isTablet(this)) {
			// On tablets the stored size excludes the main layout padding, e.g. a width of 1280
			// with 24 px on each side stores 1232, while phones store the raw size; the 720P flag
			// below uses the raw width, so 1280 counts as 720P and 1920 does not.
			mApp.setScreenWidth(params[0]
					- resources.getDimensionPixelSize(R.dimen.lay_main_paddingLeft)
					- resources.getDimensionPixelSize(R.dimen.lay_main_paddingRight));
			mApp.setScreenHeight(params[1]
					- resources.getDimensionPixelSize(R.dimen.lay_main_paddingTop)
					- resources.getDimensionPixelSize(R.dimen.lay_main_paddingBottom));
		} else {
			mApp.setScreenWidth(params[0]);
			mApp.setScreenHeight(params[1]);
		}

		// 取得屏幕密度
		float density = DisplayUtil.getScreenDendity(this);
		mApp.setScreenDensity(density);

		// 判断是tablet, 720P, 还是phone, WVGA
		mApp.set720P(params[0] <= 1280);

		// Debug Message
		DialogUtil.toast(String.format("%d*%d", params[0], params[1]));
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initViews() {
		// 获取版本号
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// 版本显示
			mTvVer = (TextView) this.findViewById(R.id.tv_version);
			mTvVer.setText(info.versionName);
			// The version text is filled in but kept invisible.
			mTvVer.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still pending would open the next screen after this one is gone.
		mHandler.removeMessages(1);
	}

	/**
	 * 载入消息处理
	 */
	private void procLoad() {
		// Soft connect false in memory but true in preferences means the process restarted after a
		// soft connection, so the marker is cleared and the user is asked to reconnect before
		// moving on.
		if (!mApp.isUsbSoftConnect()) {
			if (mApp.isUsbSoftConnectSp(this)) {
				mApp.setUsbSoftConnectSp(this, false);
				DialogUtil.showError(R.string.error_reconnect_with_z3, new View.OnClickListener() {
					public void onClick(View v) {
						jumpToOthers();
					}
				});
				return;
			}
		} else {
			// 如果是软连接
			if (mApp.isShowRecoverUI()) {
				mApp.setShowRecoverUI(false);
				showRecoverConfirmDialog();
				return;
			}
		}

		// Usb服务存在，并访问Usb，则打开Usb
		if (mUsbService != null && mUsbService.getUsbAccessory() != null && mUsbService.hasPermission()) {
			// 打开Usb会话
			mUsbService.openUsbSession();
		} else {
			// 跳转到其他界面
			jumpToOthers();
		}
	}

	/**
	 * 取消恢复参数，跳转到其他界面
	 */
	@Override
	protected void onLoadConfirmCancel() {
		// Both calls run before leaving, the second with the memory index currently saved in
		// preferences.
		dealWithSH0100(4);
		dealWithSH6000_SetCustomMemorySel(mApp.getCurMemoryIndex());
		jumpToOthers();
	}

	/**
	 * 超时或者其他失败跳转其他界面
	 */
	@Override
	protected void onLoadError() {
		dismissRecoverParamsConfirmDialog();
		// If a parameter load was in progress, its progress dialog and recovery timer are torn
		// down and an error is shown before moving on; otherwise it moves on at once.
		if (mApp.isLoading()) {
			mApp.setLoading(false);
			DialogUtil.detachProgressDialog();
			DialogUtil.showError(R.string.error_recover_custom_memory_params,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpToOthers();
						}
					});
			killRecoverTimer();
		} else {
			jumpToOthers();
		}
	}

	/**
	 * 从此Activity跳转到其他
	 */
	private void jumpToOthers() {
		// Checks run in this order: notice first, then speaker setup, then main; finish keeps this
		// launch screen out of the back stack.
		if (mApp.isNeedShowNoticeFirst(this)) {
			// 第一次显示
			mApp.jump(this, ZTuneNoticeFirst.class);
		} else if (!mApp.isSpeakerSet(this)) {
			// 第一次speaker初始化设定
			mApp.jump(this, Z3SpeakerSettings.class);
		} else {
			// 跳转到主界面
			mApp.jump(this, ZTuneMain.class);
		}
		// 结束此界面
		this.finish();
	}

	@Override
	protected void onRecoverDoneCallback() {
		super.onRecoverDoneCallback();
		
		jumpToOthers();
	}

	/**
	 * 此界面不处理recover UI
	 */
	@Override
	protected void checkShowRecoverUI() {
	}

	@Override
	public void onUsbStatusChanged(int nUsbStatus) {
		// A failed session open still leads on to the next screen.
		if (USB_STATE_SESSION_OPEN_FAILED == nUsbStatus) {
			// 已连接
			jumpToOthers();
		} else if (USB_STATE_SESSION_OPEN == nUsbStatus) {
			// 枚举中，3秒后提示连接失败
			TimerUtil.killTimer(mEnumTimer);
			// Any earlier timer is killed first so only one is pending; if no other status arrives
			// before the timeout, the failure dialog is posted to the UI thread because TimerTask
			// runs on a timer thread.
			mEnumTimer = TimerUtil.startTimer(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(
											R.string.error_usb_connection_no_ok,
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													jumpToOthers();
												}
											});
						}
					});
				}
			}, ENUM_USB_ACCESSORY_TIMEOUT);
		} else if (USB_STATE_SOFT_CONNECT == nUsbStatus) {
			// 软连接
			LogUtil.v(TAG, "msg: USB_STATE_SOFT_CONNECT");

			// Stopping the enumeration timer here keeps the connection-failure dialog from
			// appearing after the soft connection.
			TimerUtil.killTimer(mEnumTimer);

			mApp.setShowRecoverUI(false);
			showRecoverConfirmDialog();
		} else {
			// Any other status is handled by the base class.
			super.onUsbStatusChanged(nUsbStatus);
		}
	}
}
