/*
 * Singleton that, once init has run, becomes the process-wide default handler for uncaught
 * exceptions. It logs the thread name and full stack trace through LogUtil, then passes the
 * exception to the handler that was default before. This keeps the platform's usual crash
 * behaviour after the log is written.
 */
package com.brilerel.ztune.tools.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler it replaced
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this as the default uncaught-exception handler
	 */
	public void init(Context context) {
		// Without this guard a second init would store this handler as its own predecessor, and
		// uncaughtException would call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e(TAG, "uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(ex));
		// With no earlier default handler, the exception is only logged.
		if (null != mDefaultHandler) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
