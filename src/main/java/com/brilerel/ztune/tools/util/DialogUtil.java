/*
 * Shows toasts, message and warning dialogs and progress indicators on one shared Activity
 * registered through init. Most calls do nothing while no Activity is registered. Most methods
 * post their work with runOnUiThread so any thread may call them; the showRecover and showConnect
 * methods instead build and show directly on the caller's thread and return the dialog. Message,
 * warning and recover dialogs are recorded in a shared list that removeDialogs empties. A custom
 * and a platform progress dialog are each kept as a single instance: attach creates or updates it,
 * set changes its text, detach dismisses and clears it, and an optional Semaphore is released when
 * it closes.
 */
package com.brilerel.ztune.tools.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.brilerel.ztune.dialog.MessageBoxDialog;
import com.brilerel.ztune.dialog.RecoverParamsConfirmDialog;
import com.brilerel.ztune.dialog.RecoverParamsErrorDialog;
import com.brilerel.ztune.dialog.ToastDialog;
import com.brilerel.ztune.dialog.WarnDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DialogUtil {

	/**
	 * Activity that every dialog and toast is built on; init sets it, deinit clears it, and while
	 * it is null most public methods return early or return null.
	 */
	static Activity mActivity = null;
	static com.brilerel.ztune.dialog.ProgressDialog mProgressDialog = null;
	static ProgressDialog mProSysDialog = null;

	/**
	 * Dialogs shown through this class, added after show; only removeDialogs takes them out.
	 */
	private static List<Dialog> mListDialog = new ArrayList<Dialog>();

	public static void init(Activity activity) {
		mActivity = activity;
	}

	public static void deinit() {
		mActivity = null;
	}

	/**
	 * Clears dialogs only when the caller is the registered Activity, so an Activity that has
	 * since been superseded by another init call cannot close the newer one's dialogs.
	 */
	public static void removeDialogs(Activity activity) {
		if (activity == mActivity) {
			removeDialogs();
		}
	}

	public static void removeDialogs() {
		try {
			if (!CollectionUtil.isEmpty(mListDialog)) {
				// The count is taken once and the head removed on each pass, which leaves the list
				// empty; entries that are already closed are dropped without a second dismiss.
				int nCount = mListDialog.size();
				for (int i = 0; i < nCount; i++) {
					Dialog dialog = mListDialog.remove(0);
					if (null != dialog && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void toast(final int resID) {
		toast(resID, Toast.LENGTH_SHORT);
	}

	public static void toast(final int resID, final int nType) {
		if (mActivity == null) {
			return;
		}

		// Posting puts Toast.makeText on the UI thread, so worker threads may call this.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, resID, nType).show();
			}
		});
	}

	public static void toast(final String toastStr) {
		toast(toastStr, Toast.LENGTH_SHORT);
	}

	public static void toast(final String toastStr, final int nType) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, toastStr, nType).show();
			}
		});
	}

	public static void showToast(int resID) {
		if (null == mActivity) {
			return;
		}
		// The resource string is resolved on the calling thread before posting.
		showToast(mActivity.getResources().getString(resID));
	}

	public static void showToast(final String errorStr) {
		if (null == mActivity) {
			return;
		}

		// Uses the app's ToastDialog rather than a platform Toast, and it is not recorded in
		// mListDialog, so removeDialogs leaves it alone.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ToastDialog dialog = new ToastDialog(mActivity);
				dialog.setMessage(errorStr);
				dialog.show();
			}
		});
	}

	public static void showError(final int resID) {
		showError(resID, null);
	}

	public static void showError(final int resID, final View.OnClickListener positiveListener) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WarnDialog dialog = new WarnDialog(mActivity);
				dialog.setMessage(resID);
				dialog.setPositiveListener(positiveListener);
				dialog.show();
				// Recorded on the UI thread right after show so that removeDialogs can dismiss it
				// later.
				mListDialog.add(dialog);
			}
		});
	}

	public static void showMessage(int resID) {
		// -1 button IDs and null listeners mean the dialog keeps its default button text and gets
		// no custom listeners.
		showMessage(resID, -1, null, -1, null, true);
	}

	public static void showMessage(int resID, boolean isCancelable) {
		showMessage(resID, -1, null, -1, null, isCancelable);
	}

	public static void showMessage(int resID, int positiveID, int negativeID) {
		showMessage(resID, positiveID, null, negativeID, null, true);
	}

	public static void showMessage(int resID, int positiveID, int negativeID, boolean isCancelable) {
		showMessage(resID, positiveID, null, negativeID, null, isCancelable);
	}

	public static void showMessage(int resID, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		showMessage(resID, -1, positiveListener, -1, negativeListener, true);
	}

	public static void showMessage(int resID, View.OnClickListener positiveListener, View.OnClickListener negativeListener, boolean isCancelable) {
		showMessage(resID, -1, positiveListener, -1, negativeListener, isCancelable);
	}

	public static void showMessage(final int resID, final int positiveID, final View.OnClickListener positiveListener, final int negativeID, final View.OnClickListener negativeListener) {
		showMessage(resID, positiveID, positiveListener, negativeID, negativeListener, true);
	}

	public static void showMessage(final int resID, final int positiveID, final View.OnClickListener positiveListener, final int negativeID, final View.OnClickListener negativeListener, final boolean isCancelable) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Closes and forgets the custom progress dialog first; if it was showing, its
				// dismiss listener fires and releases any Semaphore given to attachProgressDialog.
				dismissProgressDialog();
				MessageBoxDialog dialog = new MessageBoxDialog(mActivity);
				dialog.setMessage(mActivity.getResources().getString(resID));
				// -1 is the marker for no custom text: only the listener is set; otherwise both
				// the text ID and the listener are passed.
				if (positiveID == -1) {
					dialog.setPositiveListener(positiveListener);
				} else {
					dialog.setPositiveListener(positiveID, positiveListener);
				}

				if (negativeID == -1) {
					dialog.setNegativeListener(negativeListener);
				} else {
					dialog.setNegativeListener(negativeID, negativeListener);
				}

				dialog.setCancelable(isCancelable);
				dialog.show();
				mListDialog.add(dialog);
			}
		});
	}

	/**
	 * Built on the calling thread instead of posted, so the dialog can be returned; it is
	 * non-cancelable, so only its buttons close it, and it returns null while no Activity is
	 * registered.
	 */
	public static RecoverParamsConfirmDialog showRecoverParamsConfirmDialog(int resID, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		RecoverParamsConfirmDialog dialog;
		if (mActivity == null) {
			LogUtil.v("", "DialogUtil.mActivity == null");
			return null;
		}

		dismissProgressDialog();
		dialog = new RecoverParamsConfirmDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(resID));
		dialog.setPositiveListener(positiveListener);
		dialog.setNegativeListener(negativeListener);
		dialog.setCancelable(false);
		dialog.show();
		mListDialog.add(dialog);

		return dialog;
	}

	/**
	 * Like the confirm dialog it is built directly and returned, but it leaves any progress dialog
	 * open and keeps its default cancelability.
	 */
	public static RecoverParamsErrorDialog showRecoverParamsErrorDialog(final int resID) {
		RecoverParamsErrorDialog dialog;
		if (mActivity == null) {
			return null;
		}

		dialog = new RecoverParamsErrorDialog(mActivity);
		dialog.setMessage(resID);
		dialog.setPositiveListener(null);
		dialog.show();
		mListDialog.add(dialog);

		return dialog;
	}

	/**
	 * Non-cancelable warning built directly on the calling thread and returned; it returns null
	 * while no Activity is registered.
	 */
	public static WarnDialog showConnectZ3UnitDialog(final int resID, final View.OnClickListener positiveListener) {
		WarnDialog dialog;
		if (mActivity == null) {
			return null;
		}

		dialog = new WarnDialog(mActivity);
		dialog.setMessage(resID);
		dialog.setPositiveListener(positiveListener);
		dialog.setCancelable(false);
		dialog.show();
		mListDialog.add(dialog);

		return dialog;
	}

	public static void attachProgressDialog(int strID) {
		if (mActivity == null) {
			return;
		}

		// Both strings are resolved here before the post, and the overload without a Semaphore
		// does the work.
		attachProgressDialog(null, mActivity.getString(strID), null);
	}

	public static void attachProgressDialog(int titleID, int msgID) {
		if (mActivity == null) {
			return;
		}

		attachProgressDialog(mActivity.getString(titleID), mActivity.getString(msgID), null);
	}

	public static void attachProgressDialog(String msgStr) {
		attachProgressDialog(null, msgStr, null);
	}

	public static void attachProgressDialog(String titleStr, String msgStr) {
		attachProgressDialog(titleStr, msgStr, null);
	}

	/**
	 * The first call creates the dialog; later calls while it exists only update its title and
	 * text and ignore their Semaphore. A blank or null string leaves that part unchanged. The
	 * dialog is non-cancelable, so it closes only through detachProgressDialog, showMessage or
	 * showRecoverParamsConfirmDialog.
	 */
	public static void attachProgressDialog(final String titleStr, final String msgStr, final Semaphore sem) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new com.brilerel.ztune.dialog.ProgressDialog(mActivity);
					if (!StringUtil.isEmptyOrNull(titleStr)) {
						mProgressDialog.setHeader(titleStr);
					}

					if (!StringUtil.isEmptyOrNull(msgStr)) {
						mProgressDialog.setMessage(msgStr);
					}
					mProgressDialog.setCancelable(false);
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							// Releasing on dismiss lets a thread blocked on this Semaphore
							// continue once the dialog closes; a null sem is allowed.
							if (null != sem) {
								sem.release();
							}

						}
					});
					mProgressDialog.show();
				} else {
					if (!StringUtil.isEmptyOrNull(titleStr)) {
						mProgressDialog.setHeader(titleStr);
					}

					if (!StringUtil.isEmptyOrNull(msgStr)) {
						mProgressDialog.setMessage(msgStr);
					}
				}
			}
		});
	}

	public static void setProgressDialog(int strID) {
		if (mActivity == null) {
			return;
		}

		setProgressDialog(mActivity.getString(strID));
	}

	public static void setProgressDialog(final String msgStr) {
		// Skipped when no dialog exists, and checked again on the UI thread because the dialog may
		// be dismissed before the posted code runs.
		if (mActivity == null || mProgressDialog == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.setMessage(msgStr);
				}
			}
		});
	}

	public static void detachProgressDialog() {
		// Posted even while the dialog is null: a creation posted before this one still runs first.
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgressDialog();
			}
		});
	}

	private static void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// Clearing the field means the next attach call creates a new dialog with its own
				// Semaphore.
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void attachSystemProgressDialog(int strID) {
		if (mActivity == null) {
			return;
		}

		attachSystemProgressDialog(mActivity.getString(strID));
	}

	/**
	 * This platform ProgressDialog is independent of the custom one: it is created once and
	 * non-cancelable, and later calls only replace its message.
	 */
	public static void attachSystemProgressDialog(final String msgStr) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProSysDialog == null) {
					mProSysDialog = new ProgressDialog(mActivity);
					mProSysDialog.setMessage(msgStr);
					mProSysDialog.setCancelable(false);
					mProSysDialog.show();
				} else {
					mProSysDialog.setMessage(msgStr);
				}
			}
		});
	}

	/**
	 * Unlike the other overload this one is cancelable, so the user can close it; any dismissal
	 * calls sem.release, so sem must be non-null.
	 */
	public static void attachSystemProgressDialog(final String msgStr, final Semaphore sem) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProSysDialog == null) {
					mProSysDialog = new ProgressDialog(mActivity);
					mProSysDialog.setMessage(msgStr);
					mProSysDialog.setCancelable(true);
					mProSysDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							sem.release();

						}
					});
					mProSysDialog.show();
				} else {
					mProSysDialog.setMessage(msgStr);
				}
			}
		});
	}

	public static void setSystemProgressDialog(final String msgStr) {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Text changes are silently dropped when no system dialog exists.
				if (mProSysDialog != null) {
					mProSysDialog.setMessage(msgStr);
				}

			}
		});
	}

	public static void detachSystemProgressDialog() {
		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProSysDialog != null) {
					mProSysDialog.dismiss();
					// Clearing the field lets the next attachSystemProgressDialog create a new
					// dialog.
					mProSysDialog = null;
				}
			}
		});
	}

}
