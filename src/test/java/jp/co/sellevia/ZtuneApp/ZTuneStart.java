/*
 * Drives the app under Robolectric by acting as the Android host. Every looper step ends in
 * hostStep, which turns the service and activity starts the app recorded into one UsbService
 * controller and an activity stack, and tears down activities that finish. run() is the clock: it
 * sleeps in 10 ms steps and idles the main looper by the real time that has passed, so the app's
 * timers keep pace with the unit's socket threads. The USB helpers plug a Z3Unit in behind
 * ShadowZ3UsbManager and send the system's broadcasts. The tap, wait and progress helpers all end
 * in run(), so what they trigger gets processed. Each new front screen is recorded in mScreens,
 * and it is drawn to a PNG only when start() has set mShots.
 */
package jp.co.sellevia.ZtuneApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerel.ztune.dialog.ProgressDialog;
import com.brilerel.ztune.dialog.RecoverParamsConfirmDialog;
import com.brilerel.ztune.usb.accessory.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import z3unit.ShadowZ3UsbManager;
import z3unit.Z3Unit;

/**
 * The start: runs the app under Robolectric as Android would, and does the host's part that
 * Robolectric leaves undone (creating and binding the UsbService the app starts, launching each
 * activity it starts, finishing those it finishes, running the main looper in real time).
 * Run with `mvn test -Dtest=ZTuneStart`; -Dztune.seconds sets how long it runs, -Dztune.unit=1 (or 0)
 * plugs in the Z3 unit stand-in of that version as the app starts. Each screen it reaches is printed
 * and drawn to target/screens/. The tests drive the app through it too, with the host's helpers
 * (a returning user's launch, waits, taps on list rows, the unit's log, leaving and coming back).
 */
@RunWith(RobolectricTestRunner.class)
public class ZTuneStart {
	/**
	 * Step size of every run loop: each step sleeps this long, then idles the looper by the time
	 * actually elapsed, which is usually a little more.
	 */
	private static final long STEP_MS = 10;
	/** Frames the unit receives */
	private static final int SAVE_GEQ_FDTD = 0x1010, SAVE_CO_FDTD = 0x1110, SAVE_TA_FDTD = 0x1210;
	/**
	 * Only used to build the expected frame lists (GEQ_PRO_START) and to detect the end of a
	 * declined recovery (SET_CM_SEL).
	 */
	private static final int GEQ_PRO_START = 0x1400, SET_CM_SEL = 0x6000;

	private final ZTuneApp mApp;
	private ServiceController<UsbService> mService;
	/**
	 * Start id of the last onStartCommand; it is pre-incremented, so the first start gets 1.
	 */
	private int mStartId;
	/**
	 * Bound plus unbound connection count seen at the previous hostStep; the difference tells how
	 * many queued service intents came from binds.
	 */
	private int mBinds;
	/**
	 * Back stack of activity controllers, with the front one last; only startActivity adds to it
	 * and hostStep, close and the finish handling remove from it.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Class names of the front screens in the order they came up, including returns to a screen
	 * below, so duplicates are expected.
	 */
	private final List<String> mScreens = new ArrayList<String>();
	/**
	 * Only start() sets this, so tests that drive the app through the helpers print screens but
	 * write no PNGs.
	 */
	private boolean mShots;
	private Z3Unit mUnit;
	private UsbAccessory mAccessory;
	/**
	 * Drawing surface reused by draw() and save(); it is recreated only when the decor view's size
	 * changes.
	 */
	private Bitmap mFrame;

	public ZTuneStart() {
		mApp = (ZTuneApp) RuntimeEnvironment.getApplication();
		// A new process: the app's static USB state starts unplugged
		ZTuneApp.setUsbAccessed(false);
		// Android calls onServiceDisconnected only when the service's process dies, not on unbind
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@Test
	public void start() throws Exception {
		mShots = true;
		try {
			launch();
			if (null != System.getProperty("ztune.unit")) {
				// Integer.getInteger falls back to 1 when the property is present but empty or not
				// a number, so a bare -Dztune.unit plugs in version 1.
				attach(Integer.getInteger("ztune.unit", 1));
			}
			// Four seconds of real time unless -Dztune.seconds says otherwise.
			long nEnd = System.currentTimeMillis() + 1000L * Long.getLong("ztune.seconds", 4);
			// runs on while the app and the unit are still talking
			while ((System.currentTimeMillis() < nEnd || (null != mUnit && mUnit.isTalking())) && !mStack.isEmpty()) {
				run(100);
			}
			if (!mStack.isEmpty()) {
				// the last screen as it stands, with any dialog on it
				save(String.format("%02d_%s_last", mScreens.size(), top().getClass().getSimpleName()));
			}
			if (null != mUnit) {
				System.out.println("Unit received: " + mUnit.log().size() + " frames, unit state " + Arrays.toString(mUnit.other()));
			}
			close();
		} catch (Throwable e) {
			System.out.println("Stopped by: " + e);
			for (Throwable cause = e.getCause(); null != cause; cause = cause.getCause()) {
				System.out.println("  caused by: " + cause);
			}
		}
		System.out.println("Screens: " + mScreens);
	}

	/**
	 * Ends the process: destroys the activities and the service, which stops its threads
	 */
	public void close() {
		// a save still waiting for an ack gives up now, and shows it while its screen is up
		mApp.setSaveExit(true);
		mApp.releaseSemSend();
		// Gives the abandoned save 200 ms of looper time to reach the screen before the activities
		// go.
		run(200);
		// Front to back, the reverse of how they were started.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			mStack.get(i).pause().stop().destroy();
		}
		mStack.clear();
		if (null != mService) {
			mService.destroy();
			mService = null;
		}
		if (null != mUnit) {
			// Unplugged before the unit closes, so an openAccessory during shutdown gets
			// Robolectric's default instead of a socket.
			ShadowZ3UsbManager.plug(null);
			mUnit.close();
		}
	}

	/**
	 * Plugs in the Z3 unit stand-in of this version (0 or 1) as the system does: the accessory listed
	 * and permitted, then the USB_STATE (connected) and USB_ACCESSORY_ATTACHED broadcasts. A unit
	 * plugged in before comes back as it was, with what it keeps.
	 */
	public ZTuneStart attach(int nVersion) {
		// The unit object is reused across detach/attach, which is what keeps its stored state; a
		// later call with another version still reuses the first unit.
		if (null == mUnit) {
			mUnit = new Z3Unit(nVersion);
		}
		ShadowZ3UsbManager.plug(mUnit);
		mAccessory = new UsbAccessory("Z3", "Z3 unit", "unit stand-in", String.valueOf(nVersion), null, "1");
		ShadowUsbManager usb = shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE));
		usb.setAttachedUsbAccessory(mAccessory);
		usb.grantPermission(mAccessory);
		mApp.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
		// USB_STATE goes first, then ACCESSORY_ATTACHED, and run(100) gives the app's receivers
		// looper time to handle both.
		mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory));
		return run(100);
	}

	/**
	 * Unplugs the unit as the system does: the link ends, the accessory leaves the list, then the
	 * USB_STATE (not connected) and USB_ACCESSORY_DETACHED broadcasts
	 */
	public ZTuneStart detach() {
		// The socket route is removed before the unit closes, so nothing can reopen the link while
		// it goes down.
		ShadowZ3UsbManager.plug(null);
		mUnit.close();
		ShadowUsbManager usb = shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE));
		// Requires a prior attach: mUnit and mAccessory are null otherwise.
		usb.revokePermission(mAccessory, mApp.getPackageName());
		usb.setAttachedUsbAccessory(null);
		mApp.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
		mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory));
		return run(100);
	}

	/**
	 * The unit stand-in last attached, or null
	 */
	public Z3Unit unit() {
		return mUnit;
	}

	/**
	 * Launches the app as the launcher would: its launch intent from the PackageManager
	 */
	public ZTuneStart launch() {
		// Handles service or activity starts that are already queued, so they go on the stack
		// before the launch intent.
		hostStep();
		Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		startActivity(intent);
		return this;
	}

	public ZTuneApp app() {
		return mApp;
	}

	public UsbService service() {
		return null == mService ? null : mService.get();
	}

	/**
	 * The activity in front, or null when the app has closed
	 */
	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	public List<String> screens() {
		return mScreens;
	}

	/**
	 * Runs the main looper and the host for nMs of real time
	 */
	public ZTuneStart run(long nMs) {
		long nLast = System.currentTimeMillis();
		long nEnd = nLast + nMs;
		// A do-while, so even run(0) does one step; run(100) is about ten steps, each idling the
		// looper by e.g. 10–12 ms of measured time.
		do {
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// the looper's clock follows real time
			long nNow = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nNow - nLast));
			nLast = nNow;
			hostStep();
		} while (nLast < nEnd);
		return this;
	}

	/**
	 * Runs until the activity in front is of the given class; fails after 10 s
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T runUntil(Class<T> cls) {
		long nEnd = System.currentTimeMillis() + 10000;
		// The class must match exactly; a subclass of cls does not count.
		while (null == top() || top().getClass() != cls) {
			if (System.currentTimeMillis() > nEnd) {
				throw new AssertionError("expected " + cls.getSimpleName() + " in front, screens " + mScreens);
			}
			run(STEP_MS);
		}
		return (T) top();
	}

	/**
	 * A tap on the view, as touch events, then the looper runs
	 */
	public ZTuneStart tap(View view) {
		// Tap at the view's centre: down now and up 50 ms later on the uptime clock; the 250 ms
		// run then lets click handlers post and run.
		touch(view, SystemClock.uptimeMillis(), view.getWidth() / 2f, view.getHeight() / 2f);
		return run(250);
	}

	/**
	 * A tap on the view with this id in the activity in front
	 */
	public ZTuneStart tap(int nId) {
		View view = top().findViewById(nId);
		if (null == view) {
			throw new AssertionError("no view " + nId + " on " + top().getClass().getSimpleName());
		}
		return tap(view);
	}

	/**
	 * The hardware Back key on the activity in front
	 */
	public ZTuneStart back() {
		Activity activity = top();
		// Calls onKeyDown directly rather than dispatching, so onKeyUp is never called.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		return run(250);
	}

	/**
	 * The dialog showing last, or null
	 */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed; that case reads as no dialog.
		return null != dialog && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Taps the view with this id in the dialog showing last
	 */
	public ZTuneStart tapDialog(int nId) {
		Dialog dialog = dialog();
		if (null == dialog) {
			throw new AssertionError("no dialog showing on " + top().getClass().getSimpleName());
		}
		return tap(dialog.findViewById(nId));
	}

	/**
	 * The popup window showing last, or null
	 */
	public PopupWindow popup() {
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		return null != popup && popup.isShowing() ? popup : null;
	}

	/**
	 * A returning user: past the first notice, the speakers set to (nMain, nSub), the app launched
	 * and run until the main screen is in front
	 */
	public ZTuneMain launchMain(int nMain, int nSub) {
		// These settings are stored before launch so that the launch reads them; run until
		// ZTuneMain is in front or 10 s pass.
		mApp.setNeedShowNoticeFirst(mApp, false);
		mApp.setSpeakerSet(mApp, true);
		mApp.setSpeakerSettingsIdx(mApp, nMain, nSub);
		return launch().runUntil(ZTuneMain.class);
	}

	/** Runs the app until the condition holds; fails after nMs, with the unit's log when one is attached */
	public ZTuneStart waitFor(String strWhat, long nMs, BooleanSupplier cond) {
		long nEnd = System.currentTimeMillis() + nMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > nEnd) {
				throw new AssertionError("no " + strWhat + " within " + nMs + " ms"
						+ (null == mUnit ? "" : "; unit log " + hex(mUnit.log())));
			}
			run(STEP_MS);
		}
		return this;
	}

	/** Plugs in the unit of this version and runs until its recover dialog asks and the unit has the link ack */
	public ZTuneStart connect(int nVersion) {
		attach(nVersion);
		// Both must hold: the RecoverParamsConfirmDialog is showing and the unit reports the link.
		return waitFor("recover dialog", 5000, () -> dialog() instanceof RecoverParamsConfirmDialog && mUnit.isLinked());
	}

	/** Plugs in the unit and keeps the phone's settings: No on the recover dialog, run until the memory select is sent */
	public ZTuneStart connectKeepingPhone(int nVersion) {
		connect(nVersion).tapDialog(R.id.btn_no);
		return waitFor("decline", 5000, () -> mUnit.log().contains(SET_CM_SEL));
	}

	/** The command numbers the unit received from index nFrom on */
	public List<Integer> logFrom(int nFrom) {
		List<Integer> listLog = mUnit.log();
		// A start index past the end is clamped, giving an empty list rather than an exception.
		return listLog.subList(Math.min(nFrom, listLog.size()), listLog.size());
	}

	/** Command numbers in hex, one after another */
	public static String hex(List<Integer> listLog) {
		StringBuilder sb = new StringBuilder();
		for (int nCmd : listLog) {
			// Four hex digits with zero padding and a trailing space, e.g. 0x1010 becomes "1010 ".
			sb.append(String.format("%04X ", nCmd));
		}
		return sb.toString();
	}

	/** The 13 frames of one memory's save (unit version 1): 4 crossover, 1 time alignment, 8 equalizer */
	public static List<Integer> saveFrames() {
		// Order matters when compared against the log: 4 crossover, then 1 time alignment, then 8
		// equalizer, 13 in all.
		List<Integer> listFrames = new ArrayList<Integer>(Collections.nCopies(4, SAVE_CO_FDTD));
		listFrames.add(SAVE_TA_FDTD);
		listFrames.addAll(Collections.nCopies(8, SAVE_GEQ_FDTD));
		return listFrames;
	}

	/** The frames of a save with the pro curves: the start, 13 for each memory, the 8 pro curves */
	public static List<Integer> proSaveFrames() {
		// 1 start frame + 4 × 13 + 8 = 61 frames.
		List<Integer> listFrames = new ArrayList<Integer>(Arrays.asList(GEQ_PRO_START));
		for (int i = 0; i < 4; i++) {
			listFrames.addAll(saveFrames());
		}
		listFrames.addAll(Collections.nCopies(8, SAVE_GEQ_FDTD));
		return listFrames;
	}

	/** The text of the view with this id in the dialog showing last */
	public String dialogText(int nId) {
		return ((TextView) dialog().findViewById(nId)).getText().toString();
	}

	/** The progress texts shown, each once, until the progress dialog goes; fails after 15 s */
	public List<String> watchProgress() {
		final List<String> listSeen = new ArrayList<String>();
		Dialog dlgWatched = null;
		long nEnd = System.currentTimeMillis() + 15000;
		// Ends only after at least one text has been seen and no progress dialog is showing; if
		// none ever appears, this times out after 15 s.
		while (listSeen.isEmpty() || dialog() instanceof ProgressDialog) {
			// Each new ProgressDialog instance gets its own watcher; an instance already watched
			// is not hooked again.
			if (dialog() instanceof ProgressDialog && dialog() != dlgWatched) {
				// every text the dialog is given, however soon it goes
				dlgWatched = dialog();
				TextView tvInfo = (TextView) dialog().findViewById(R.id.tv_info);
				addSeen(listSeen, tvInfo.getText().toString());
				tvInfo.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int nStart, int nCount, int nAfter) {
					}

					public void onTextChanged(CharSequence s, int nStart, int nBefore, int nCount) {
					}

					public void afterTextChanged(Editable s) {
						addSeen(listSeen, s.toString());
					}
				});
			}
			if (System.currentTimeMillis() > nEnd) {
				throw new AssertionError("no end of the progress within 15000 ms, seen " + listSeen);
			}
			// Until a dialog is hooked, the looper runs one task at a time so that a short-lived
			// dialog is caught; after that the watcher records changes, so ordinary 10 ms steps
			// are enough.
			if (null == dlgWatched) {
				runOneTask();
			} else {
				run(STEP_MS);
			}
		}
		return listSeen;
	}

	/** Runs the main looper's next task that is due, so that a dialog is seen as soon as it shows */
	private void runOneTask() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// With nothing due, the clock moves on 1 ms so delayed tasks come due; otherwise exactly
		// one task runs.
		if (looper.isIdle()) {
			SystemClock.sleep(1);
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		} else {
			looper.runOneTask();
		}
		hostStep();
	}

	private static void addSeen(List<String> listSeen, String strInfo) {
		// Only consecutive repeats collapse: A, A, B, A gives [A, B, A].
		if (listSeen.isEmpty() || !listSeen.get(listSeen.size() - 1).equals(strInfo)) {
			listSeen.add(strInfo);
		}
	}

	/** One touch event at (x, y) in the view, without running the looper */
	public static void touch(View view, int nAction, long nDown, long nTime, float x, float y) {
		// Meta state is 0; the event is recycled right after dispatch, so listeners must not keep
		// it.
		MotionEvent event = MotionEvent.obtain(nDown, nTime, nAction, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Touch down at nDown and up 50 ms later at (x, y) in the view, without running the looper */
	public static void touch(View view, long nDown, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, nDown, nDown, x, y);
		// The up event carries the same down time, so the pair reads as one gesture.
		touch(view, MotionEvent.ACTION_UP, nDown, nDown + 50, x, y);
	}

	/**
	 * A tap on a list row: touch events on the list at the row's centre. The list clicks after its
	 * pressed-state time on the looper's clock, so this runs until that clock has moved on.
	 */
	public ZTuneStart tapRow(ListView lvList, int nPos) {
		// Child indexes are relative to the first visible row, so the row must be on screen;
		// otherwise row is null and this throws.
		View row = lvList.getChildAt(nPos - lvList.getFirstVisiblePosition());
		long nDown = SystemClock.uptimeMillis();
		touch(lvList, nDown, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		// The wait is on the looper's uptime clock, which run() advances, so the list's delayed
		// click runs once 250 ms have passed there.
		while (SystemClock.uptimeMillis() < nDown + 250) {
			run(STEP_MS);
		}
		return this;
	}

	/** A tap on row nPos of the list in the popup showing (the menu and the speaker, vehicle and memory lists) */
	public ZTuneStart tapPopupRow(int nPos) {
		return tapRow((ListView) popup().getContentView().findViewById(R.id.lv_busi), nPos);
	}

	/** Opens the popup list under the view with this id and taps its row nPos */
	public ZTuneStart pick(int nId, int nPos) {
		return tap(nId).tapPopupRow(nPos);
	}

	/**
	 * Draws the activity in front once, as the device does between input events: views that lay out
	 * their touch areas while they draw (TrapezoidView, GeqStandardView) can then be touched
	 */
	public ZTuneStart draw() {
		View decor = top().getWindow().getDecorView();
		// At least 1×1, because createBitmap rejects a zero width or height, as happens before the
		// first layout.
		int nWidth = Math.max(1, decor.getWidth());
		int nHeight = Math.max(1, decor.getHeight());
		if (null == mFrame || mFrame.getWidth() != nWidth || mFrame.getHeight() != nHeight) {
			mFrame = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		}
		decor.draw(new Canvas(mFrame));
		return this;
	}

	/**
	 * The user leaves the app (Home): the screen in front is paused and stopped, and the process
	 * ranks below visible (kept by its started service, else cached), as the system does
	 */
	public ZTuneStart leave() {
		mStack.get(mStack.size() - 1).pause().stop();
		// SERVICE if the UsbService was ever created here, otherwise CACHED.
		setImportance(null != mService ? RunningAppProcessInfo.IMPORTANCE_SERVICE : RunningAppProcessInfo.IMPORTANCE_CACHED);
		return this;
	}

	/** The user comes back to the app: the screen in front is restarted and resumed, as the system does */
	public ZTuneStart comeBack() {
		setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Restart before resume, as Android brings a stopped activity back.
		mStack.get(mStack.size() - 1).restart().resume();
		return this;
	}

	private void setImportance(int nImportance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(mApp.getPackageName(), android.os.Process.myPid(), null);
		info.importance = nImportance;
		// Replaces the whole process list with this single entry.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/**
	 * The host's part: the services and activities the app started or finished
	 */
	private void hostStep() {
		Intent intent;
		// Robolectric records each bindService as a started service too: that many only bind
		int nBinds = shadowOf(mApp).getBoundServiceConnections().size() + shadowOf(mApp).getUnboundServiceConnections().size();
		int nStarted = 0;
		while (null != (intent = shadowOf(mApp).getNextStartedService())) {
			if (++nStarted > nBinds - mBinds) {
				startService(intent);
			}
		}
		mBinds = nBinds;
		boolean isChanged = true;
		// Repeats until a pass neither starts nor finishes anything, because resuming or starting
		// one activity may start or finish another.
		while (isChanged) {
			isChanged = false;
			while (null != (intent = shadowOf(mApp).getNextStartedActivity())) {
				startActivity(intent);
				isChanged = true;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = mStack.get(i);
				if (controller.get().isFinishing()) {
					// Only when the finished activity was in front does the one below come back
					// (pause old, resume new); a finished activity lower down is just stopped and
					// destroyed.
					boolean isTop = i == mStack.size() - 1;
					mStack.remove(i);
					if (isTop) {
						controller.pause();
						if (!mStack.isEmpty()) {
							// This also sets the process importance to FOREGROUND.
							comeBack();
							shot();
						}
					}
					// Stop and destroy come after the new front has resumed, following Android's
					// order.
					controller.stop().destroy();
					isChanged = true;
				}
			}
		}
	}

	private void startService(Intent intent) {
		if (null == mService) {
			// Created once with the first intent; later starts reuse the same instance, and onBind
			// also sees only that first intent.
			mService = Robolectric.buildService(UsbService.class, intent).create();
			shadowOf(mApp).setComponentNameAndServiceForBindService(
					new ComponentName(mApp, UsbService.class), mService.get().onBind(intent));
		}
		// Every start, including the first, goes through onStartCommand with flags 0 and a fresh
		// start id.
		mService.withIntent(intent).startCommand(0, ++mStartId);
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		try {
			// Only explicit intents work: the class is loaded from the component's class name.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
			if (null != below) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			mStack.add(controller);
			// setup() takes the new activity through create, start and resume before the one below
			// is stopped.
			controller.setup();
			// A finishing activity below is left paused; the finish pass in hostStep stops and
			// destroys it.
			if (null != below && !below.get().isFinishing()) {
				below.stop();
			}
			shot();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prints the screen in front and, in the start, draws it to target/screens/
	 */
	private void shot() {
		Activity activity = top();
		String strName = activity.getClass().getSimpleName();
		mScreens.add(strName);
		System.out.println("Screen " + mScreens.size() + ": " + strName);
		// Every screen is printed, but PNGs are written only during start().
		if (mShots) {
			save(String.format("%02d_%s", mScreens.size(), strName));
		}
	}

	/**
	 * Draws the activity in front, with its dialog, to target/screens/strName.png
	 */
	public void save(String strName) {
		draw();
		Dialog dialog = dialog();
		if (null != dialog) {
			View dialogView = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(mFrame);
			// The dialog's decor is drawn centred on the activity's frame.
			canvas.translate((mFrame.getWidth() - dialogView.getWidth()) / 2f, (mFrame.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, strName + ".png"))) {
			// PNG is lossless, so the quality argument is ignored.
			mFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
