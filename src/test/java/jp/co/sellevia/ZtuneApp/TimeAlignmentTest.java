/*
 * Drives the time-alignment screen with timed taps, holds, drags and slides on its real views.
 * Each result is checked three ways: the row text and icon pixels, the values stored through SpTa,
 * and the frames an attached unit has logged. Every test opens main with a speaker setup (main,
 * sub) and taps the time-alignment button; mTa then holds that screen, and the row helpers find
 * its eight channel rows through ROWS. Each gesture is followed by a run of the app so that posted
 * handlers fire before the asserts. The unit tests move mLogFrom forward so that each waitForFrame
 * sees only frames newer than the previous match.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.tools.view.TARejustSeatView;
import com.brilerel.ztune.tools.view.TARejustView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.sellevia.ZtuneApp.module.Z3TimeAlignment;

/**
 * Time alignment: from main's time-alignment button, as a person uses the screen
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAlignmentTest {
	/**
	 * Channel rows in channel order: index i is the channel i passed to SpTa's getters and
	 * setters. rowsPerSpeakerSetup expects 6 and 7 to be the sub-woofer rows.
	 */
	private static final int[] ROWS = { R.id.lay_tw_l, R.id.lay_tw_r, R.id.lay_wf_fl, R.id.lay_wf_fr,
			R.id.lay_wf_rl, R.id.lay_wf_rr, R.id.lay_sw_l, R.id.lay_sw_r };
	/** centre pixels of the speaker-icon sets: normal, selected, muted */
	private static final int BLUE = 0xFF3A6EA5, GREEN = 0xFF2E8B57, RED = 0xFF8B2E2E;

	/** Frames the unit receives */
	private static final int TA_DELAY = 0x4000, TA_MUTE = 0x4001, TA_DELAY_FDTD = 0x4020, TA_INIT = 0x4100,
			TA_INIT_FDTD = 0x4110, SET_VEHICLE = 0x6008;

	private final ZTuneStart s = new ZTuneStart();
	/**
	 * The activity from the latest openFromMain. It is replaced each time the screen is reopened,
	 * so views fetched before a reopen belong to the old screen (switchCmInch fetches the switch
	 * again for that reason).
	 */
	private Z3TimeAlignment mTa;
	/**
	 * Index into the unit's log where waitForFrame starts looking. It is set after opening and
	 * moved past each matched frame.
	 */
	private int mLogFrom;

	/**
	 * Runs after every test, whether it passed or failed, so each test's ZTuneStart is closed
	 * before the next one starts.
	 */
	@After
	public void tearDown() {
		s.close();
	}

	/** A returning user with this speaker setup opens time alignment from main */
	private void open(int nMain, int nSub, boolean isHelpSeen) {
		// Marks the help as seen before launch. Otherwise the help overlay opens over the screen
		// on arrival, as the help test shows.
		if (isHelpSeen) {
			SpTa.setTimeAlignmentFirstRun(s.app(), false);
		}
		s.launchMain(nMain, nSub);
		openFromMain();
	}

	/** Main with the unit of this version attached (phone's settings kept), then time alignment */
	private void openWithUnit(int nVersion) {
		SpTa.setTimeAlignmentFirstRun(s.app(), false);
		s.launchMain(2, 1);
		s.connectKeepingPhone(nVersion);
		openFromMain();
		// Taken after opening, so frames sent while connecting and opening can never satisfy a
		// later wait.
		mLogFrom = s.unit().log().size();
	}

	/** Runs the app until the unit has received this frame since the screen opened (or the last check) */
	private void waitForFrame(int nCmd) {
		// Only entries from mLogFrom on count, so a copy of this frame sent earlier for another
		// action can't end the wait.
		s.waitFor(String.format("frame 0x%04x", nCmd), 5000, () -> s.logFrom(mLogFrom).contains(nCmd));
		// Uses lastIndexOf over the whole log: the next check starts after the newest copy of this
		// frame, and any frame logged before it is skipped. So waitForFrame(SET_VEHICLE) followed
		// by waitForFrame(TA_INIT_FDTD) also requires the init to arrive after the vehicle frame.
		mLogFrom = s.unit().log().lastIndexOf(nCmd) + 1;
	}

	private void openFromMain() {
		s.tap(R.id.btn_time_alignment);
		// Returns only once the time-alignment activity has started, so the helpers below always
		// have a screen to read.
		mTa = s.runUntil(Z3TimeAlignment.class);
	}

	private TARejustView row(int nCh) {
		// Goes through ROWS, so any channel outside 0..7 throws before a view lookup is tried.
		return (TARejustView) mTa.findViewById(ROWS[nCh]);
	}

	private View rowPart(int nCh, int nId) {
		return row(nCh).findViewById(nId);
	}

	private String value(int nCh) {
		return ((TextView) rowPart(nCh, R.id.tv_value)).getText().toString();
	}

	/**
	 * Channel nCh's stored delay for memory 0 and vehicle 0. chooseVehicle shows that the second
	 * index follows the vehicle (its SUV edit is read at index 2), so this always reads the Sedan
	 * value.
	 */
	private float stored(int nCh) {
		return SpTa.getTaDelayParams(s.app(), 0, 0, nCh);
	}

	/** The colour of the speaker icon as drawn now */
	private int iconColour(int nCh) {
		ImageView iv = row(nCh).getImageView();
		// getCurrent resolves a container drawable to the image drawn now. The cast assumes that
		// image is a bitmap, and the pixel at (2,2) is taken as the colour of the icon set.
		return ((BitmapDrawable) iv.getDrawable().getCurrent()).getBitmap().getPixel(2, 2);
	}

	private TARejustSeatView seat() {
		return (TARejustSeatView) mTa.findViewById(R.id.taRejustSeatView);
	}

	/** A finger pressed at x1 and lifted at x2, on the view's upper part */
	private void slide(View view, float x1, float x2) {
		slide(view, x1, x2, MotionEvent.ACTION_UP);
	}

	/** Drags the seat to this fraction of its axis (below 0 or above 1: past its ends) */
	private void dragSeat(float fFraction) {
		TARejustSeatView seat = seat();
		// The seat's line starts after the speaker icon, so the icon's intrinsic width is part of
		// the offset.
		float fSpeakerW = mTa.getResources().getDrawable(R.drawable.icon_seat_rejust_tw_720p).getIntrinsicWidth();
		float fMin = seat.getMinLineWidth();
		// A fraction of 0 lands where the line is at its minimum width and 1 where it is at its
		// maximum; 0.5 lands midway, which changeDelayBySeat expects to read about 262.5 cm, half
		// of 525. Values outside 0..1 fall past the ends.
		float x = seat.getPaddingLeft() + fSpeakerW + fMin + fFraction * (seat.getMaxLineWidth() - fMin);
		// Pressed and lifted at the same x: the seat is expected to follow the touch position, not
		// the distance dragged.
		slide(seat, x, x);
	}

	/** Holds a button down for nMs of real time, then lifts it */
	private void hold(View view, long nMs) {
		hold(view, nMs, MotionEvent.ACTION_UP);
	}

	/** Holds a button down for nMs of real time, then the gesture ends with this action */
	private void hold(View view, long nMs, int nEndAction) {
		// All events of the gesture share the down time t. The end event's time, t + nMs, matches
		// the time actually waited.
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, t, t, 5, 5);
		// Real time passes here with the app running, which is what lets a held button repeat its
		// steps.
		s.run(nMs);
		touch(view, nEndAction, t, t + nMs, 5, 5);
		// Lets the handlers posted on release run before the caller asserts.
		s.run(200);
	}

	/** A finger pressed at x1 and moved to x2, on the view's upper part, the gesture ending with this action */
	private void slide(View view, float x1, float x2, int nEndAction) {
		// Down, one move and the end event, 20 ms apart and all at y 10, so the finger stays on
		// the view's upper part.
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, t, t, x1, 10);
		touch(view, MotionEvent.ACTION_MOVE, t, t + 20, x2, 10);
		touch(view, nEndAction, t, t + 40, x2, 10);
		s.run(100);
	}

	/** tapping a row selects it and the seat follows; a muted row can't be selected */
	@Test
	public void selectChannel() {
		// Setup 1,5 shows rows 0..3 only (see rowsPerSpeakerSetup), and row 0 starts selected
		// (state 1).
		open(1, 5, true);
		assertEquals(1, row(0).getState());

		s.tap(rowPart(3, R.id.lay_rejust));
		assertEquals(1, row(3).getState());
		assertEquals(0, row(0).getState());
		assertEquals(GREEN, iconColour(3));
		assertEquals(BLUE, iconColour(0));
		assertTrue(rowPart(3, R.id.btn_increase).isEnabled());
		assertTrue(seat().isEnabled());

		// The tap on row 2's icon mutes that row first, so the following tap on its body must
		// leave it unselected and row 3 still selected.
		s.tap(row(2).getImageView());
		s.tap(rowPart(2, R.id.lay_rejust));
		assertEquals(0, row(2).getState());
		assertEquals(1, row(3).getState());
	}

	/** ± step 0.7 cm (a press on another row selects it), a long hold 3.5; stored, dirty, main's Save lit */
	@Test
	public void changeDelayByButtons() {
		open(2, 1, true);
		assertFalse(SpTa.isNeedSaveTaParams(s.app(), 0, 0));

		// A ± tap on an unselected row both selects it and steps it: 0.0 + 0.7.
		s.tap(rowPart(4, R.id.btn_increase));
		assertEquals(1, row(4).getState());
		assertEquals("0.7 cm", value(4));
		// One step up and one down must land back on 0.7, and the value must also be stored and
		// marked as needing a save.
		s.tap(rowPart(4, R.id.btn_increase));
		s.tap(rowPart(4, R.id.btn_reduce));
		assertEquals("0.7 cm", value(4));
		assertEquals(0.7f, stored(4), 1e-4);
		assertTrue(SpTa.isNeedSaveTaParams(s.app(), 0, 0));

		// held: 0.7 per tick for six ticks, then 3.5 per tick
		hold(rowPart(6, R.id.btn_increase), 2300);
		// The number of ticks depends on real timing, so the check only asks that what remains
		// after six slow ticks is a whole number of fast ticks, at least one. Example: 4.2 + 2 ×
		// 3.5 = 11.2 gives fFast = 2.
		float fHeld = stored(6);
		float fFast = (fHeld - 6 * 0.7f) / 3.5f;
		assertTrue("held to " + fHeld, fFast >= 1 && Math.abs(fFast - Math.round(fFast)) < 1e-3);
		assertEquals(String.format("%.1f cm", fHeld), value(6));

		// Back on main, the unsaved change must enable Save there.
		s.back();
		s.runUntil(ZTuneMain.class);
		assertTrue(s.top().findViewById(R.id.btn_save).isEnabled());
	}

	/** a hold that a scrolling parent takes over (cancelled) stops stepping */
	@Test
	public void heldButtonCancelledStopsStepping() {
		open(2, 1, true);
		// Ending with ACTION_CANCEL after 800 ms: some steps have already happened, as the check
		// for a value above 0 confirms.
		hold(rowPart(6, R.id.btn_increase), 800, MotionEvent.ACTION_CANCEL);
		float fAtCancel = stored(6);
		assertTrue(fAtCancel > 0);
		// A second more with no finger down; a repeater that was still running would raise the
		// stored value.
		s.run(1000);
		assertEquals(fAtCancel, stored(6), 0);
	}

	/** dragging the seat snaps to 0.7 cm steps within 0..525, the end buttons disabled */
	@Test
	public void changeDelayBySeat() {
		open(1, 1, true);
		// The seat acts on the selected row, so row 1 is selected first.
		s.tap(rowPart(1, R.id.lay_rejust));

		dragSeat(0.5f);
		float fMid = stored(1);
		// Within one 0.7 step of half of 525, which leaves room for pixel rounding of the touch
		// point.
		assertEquals(262.5f, fMid, 0.71f);
		// The value must be a multiple of 0.7; for example, 262.5 = 375 × 0.7.
		assertEquals(Math.round(fMid / 0.7f) * 0.7f, fMid, 1e-3);
		assertEquals(String.format("%.1f cm", fMid), value(1));
		assertTrue(SpTa.isNeedSaveTaParams(s.app(), 0, 0));

		// 1.5 lies past the far end; the value clamps to 525, and only the reduce button stays
		// enabled.
		dragSeat(1.5f);
		assertEquals("525.0 cm", value(1));
		assertEquals(525f, stored(1), 0);
		assertFalse(rowPart(1, R.id.btn_increase).isEnabled());
		assertTrue(rowPart(1, R.id.btn_reduce).isEnabled());

		dragSeat(-1f);
		assertEquals("0.0 cm", value(1));
		assertFalse(rowPart(1, R.id.btn_reduce).isEnabled());
		assertTrue(rowPart(1, R.id.btn_increase).isEnabled());
		// Row 0 was never selected, so the drags must have left its stored value at 0.
		assertEquals(0f, stored(0), 0);
	}

	/** the speaker icon mutes and unmutes its channel; a muted channel ignores ± and the seat */
	@Test
	public void muteChannel() {
		open(1, 5, true);
		// Tapping the icon of the selected row 0 mutes it; the mute is stored as 1 and also marks
		// the settings as needing a save.
		s.tap(row(0).getImageView());
		assertEquals(1, SpTa.getTaMuteParams(s.app(), 0, 0, 0));
		assertTrue(SpTa.isNeedSaveTaParams(s.app(), 0, 0));
		assertEquals(RED, iconColour(0));
		assertFalse(seat().isEnabled());
		assertFalse(rowPart(0, R.id.btn_increase).isEnabled());

		// Both the drag and the ± tap must be ignored while the row is muted, so the value stays
		// at 0.0.
		dragSeat(0.5f);
		s.tap(rowPart(0, R.id.btn_increase));
		assertEquals("0.0 cm", value(0));

		s.tap(row(0).getImageView());
		assertEquals(0, SpTa.getTaMuteParams(s.app(), 0, 0, 0));
		// After unmuting, the icon shows GREEN rather than BLUE because row 0 is still the
		// selected row.
		assertEquals(GREEN, iconColour(0));
		assertTrue(seat().isEnabled());
		assertTrue(rowPart(0, R.id.btn_increase).isEnabled());
	}

	/** the switch shows the delays in inch (left) or cm (right), kept for the next visit */
	@Test
	public void switchCmInch() {
		// Set before opening, so the screen loads 254 cm, which is exactly 100 inch at 2.54 cm per
		// inch.
		SpTa.setTaDelayParams(s.app(), 0, 0, 0, 254f);
		open(1, 5, true);
		View sw = mTa.findViewById(R.id.switchView);
		assertEquals("254.0 cm", value(0));

		// Sliding from 3/4 to 1/8 of the width moves the switch to its left side, which is inch.
		slide(sw, sw.getWidth() * 3 / 4f, sw.getWidth() / 8f);
		assertEquals("100.0 inch", value(0));
		assertEquals("0.0 inch", value(1));
		assertFalse(SpTa.isTaDelayCMShow(s.app()));

		s.back();
		s.runUntil(ZTuneMain.class);
		openFromMain();
		assertEquals("100.0 inch", value(0));
		// In inch, one step shows as 0.3: 0.7 cm / 2.54 is about 0.276, so 100.0 rounds to 100.3.
		// Switching back shows 254.7 cm, which proves the stored step is still 0.7 cm.
		s.tap(rowPart(0, R.id.btn_increase));
		assertEquals("100.3 inch", value(0));

		sw = mTa.findViewById(R.id.switchView);
		slide(sw, sw.getWidth() / 4f, sw.getWidth() * 7 / 8f);
		assertEquals("254.7 cm", value(0));
		assertTrue(SpTa.isTaDelayCMShow(s.app()));
	}

	/** a drag that a scrolling parent takes over (cancelled) still ends on the side it reached */
	@Test
	public void switchDragCancelledStillSwitches() {
		open(1, 5, true);
		View sw = mTa.findViewById(R.id.switchView);
		// The drag ends with ACTION_CANCEL, yet the switch must end up on the inch side it
		// reached, and that choice must be stored.
		slide(sw, sw.getWidth() * 3 / 4f, sw.getWidth() / 8f, MotionEvent.ACTION_CANCEL);
		assertEquals("0.0 inch", value(0));
		assertFalse(SpTa.isTaDelayCMShow(s.app()));
	}

	/** the vehicle popup relabels and reloads the sedan values; edits then go to that vehicle; Sedan is ignored */
	@Test
	public void chooseVehicle() {
		// A Sedan value set before opening, so the check after choosing SUV can show that the
		// Sedan values were reloaded.
		SpTa.setTaDelayParams(s.app(), 0, 0, 0, 7f);
		open(1, 5, true);
		TextView tvVehicle = (TextView) mTa.findViewById(R.id.tv_vehicle_type);
		assertEquals("Sedan", tvVehicle.getText().toString());

		s.tap(R.id.tv_vehicle_type);
		assertNotNull(s.popup());
		// Popup row 2 is SUV. getVehicleType still reads 0 afterwards, so the choice shows only in
		// the label and in the vehicle index that edits go to.
		s.tapPopupRow(2);
		assertNull(s.popup());
		assertEquals("SUV", tvVehicle.getText().toString());
		assertEquals(0, SpTa.getVehicleType(s.app()));
		assertEquals(1, row(0).getState());
		assertEquals("7.0 cm", value(0));

		s.tap(rowPart(0, R.id.btn_increase));
		// The step is written to the SUV slot (index 2) only: 7.0 + 0.7 = 7.7 there, while Sedan
		// keeps 7.0 and stays clean.
		assertEquals(7.7f, SpTa.getTaDelayParams(s.app(), 0, 2, 0), 1e-4);
		assertEquals(7f, stored(0), 0);
		assertTrue(SpTa.isNeedSaveTaParams(s.app(), 0, 2));
		assertFalse(SpTa.isNeedSaveTaParams(s.app(), 0, 0));

		s.tap(R.id.tv_vehicle_type);
		// Popup row 0 is Sedan, which the screen ignores, so the label stays SUV.
		s.tapPopupRow(0);
		assertEquals("SUV", tvVehicle.getText().toString());
	}

	/** Default asks first; Yes sets every channel to 0.0 cm and unmuted */
	@Test
	public void setDefault() {
		// A delay on channels 0 and 3 and a mute on channel 2 give Default something to reset.
		SpTa.setTaDelayParams(s.app(), 0, 0, 0, 14f);
		SpTa.setTaDelayParams(s.app(), 0, 0, 3, 21f);
		SpTa.setTaMuteParams(s.app(), 0, 0, 2, 1);
		open(1, 5, true);
		assertEquals(RED, iconColour(2));

		s.tap(R.id.btn_default);
		// No leaves every value as it was, and nothing is marked as needing a save.
		s.tapDialog(R.id.btn_no);
		assertEquals("14.0 cm", value(0));
		assertFalse(SpTa.isNeedSaveTaParams(s.app(), 0, 0));

		s.tap(R.id.btn_default);
		assertNotNull(s.dialog());
		s.tapDialog(R.id.btn_yes);
		// All eight channels are reset, shown or not: setup 1,5 shows only rows 0..3, but rows
		// 4..7 are checked as well. At 0.0, every reduce button is disabled.
		for (int i = 0; i < 8; i++) {
			assertEquals("0.0 cm", value(i));
			assertEquals(0f, stored(i), 0);
			assertEquals(0, SpTa.getTaMuteParams(s.app(), 0, 0, i));
			assertFalse(rowPart(i, R.id.btn_reduce).isEnabled());
		}
		// Row 2 is now unmuted and not selected, so its icon shows BLUE.
		assertEquals(BLUE, iconColour(2));
		assertTrue(SpTa.isNeedSaveTaParams(s.app(), 0, 0));
	}

	/** the help opens by itself on the first visit only; a swipe shows the animated page; menu Help reopens it */
	@Test
	public void help() {
		// The help has not been seen, so its overlay must be visible on arrival.
		open(1, 5, false);
		View layHelp = mTa.findViewById(R.id.lay_help);
		assertEquals(View.VISIBLE, layHelp.getVisibility());
		// The first-run flag is cleared as soon as the help shows, not when it is closed.
		assertFalse(SpTa.isTimeAlignmentFirstRun(s.app()));

		ViewFlipper flipper = (ViewFlipper) mTa.findViewById(R.id.viewFlipper);
		// A swipe from 600 to 300 moves to the second page; the reverse swipe further down returns
		// to the first.
		slide(flipper, 600, 300);
		assertEquals(1, flipper.getDisplayedChild());
		ImageView ivHelp2 = (ImageView) mTa.findViewById(R.id.iv_help2);
		// The drawable is expected to change within 600 ms, which shows the second page is
		// animating its frames.
		Object frame = ivHelp2.getDrawable();
		s.run(600);
		assertNotSame(frame, ivHelp2.getDrawable());
		slide(flipper, 300, 600);
		assertEquals(0, flipper.getDisplayedChild());

		s.tap(R.id.btn_close);
		assertEquals(View.GONE, layHelp.getVisibility());
		assertEquals(View.GONE, mTa.findViewById(R.id.lay_cover).getVisibility());

		// Settings menu row 0 reopens the help even though the first-run flag is already cleared.
		s.tap(R.id.btn_settings);
		s.tapPopupRow(0);
		assertEquals(View.VISIBLE, layHelp.getVisibility());

		// On reopening, the flag cleared earlier keeps the help hidden.
		s.back();
		s.runUntil(ZTuneMain.class);
		openFromMain();
		assertEquals(View.GONE, mTa.findViewById(R.id.lay_help).getVisibility());
	}

	/** Limits: a step past 0 or 525 stops there exactly, and the button at that end is disabled */
	@Test
	public void delayLimits() {
		// Neither value is a multiple of 0.7, so one step crosses a limit: 524.6 + 0.7 = 525.3
		// clamps to 525, and 0.3 − 0.7 = −0.4 clamps to 0.
		SpTa.setTaDelayParams(s.app(), 0, 0, 0, 524.6f);
		SpTa.setTaDelayParams(s.app(), 0, 0, 1, 0.3f);
		open(1, 5, true);
		s.tap(rowPart(0, R.id.btn_increase));
		assertEquals("525.0 cm", value(0));
		assertEquals(525f, stored(0), 0);
		assertFalse(rowPart(0, R.id.btn_increase).isEnabled());
		s.tap(rowPart(0, R.id.btn_reduce));
		// 525 − 0.7 = 524.3: the step is taken from the clamped value, not from the 524.6 set
		// before.
		assertEquals(524.3f, stored(0), 1e-3);

		s.tap(rowPart(1, R.id.btn_reduce));
		assertEquals("0.0 cm", value(1));
		assertEquals(0f, stored(1), 0);
		assertFalse(rowPart(1, R.id.btn_reduce).isEnabled());
		assertTrue(rowPart(1, R.id.btn_increase).isEnabled());
	}

	/** Which rows each speaker setup shows (centre layout per setup), and the sub-woofer labels */
	@Test
	public void rowsPerSpeakerSetup() {
		// setup (main, sub) and the channels shown; sub 1/3 one SW, 2 digital L+R (SW-R an icon only), 4 analog L+R, 5 none
		int[][] arrCases = { { 1, 5, 0, 1, 2, 3 }, { 1, 1, 0, 1, 2, 3, 6 }, { 1, 2, 0, 1, 2, 3, 6, 7 },
				{ 1, 3, 0, 1, 2, 3, 6 }, { 1, 4, 0, 1, 2, 3, 6, 7 }, { 2, 5, 0, 1, 2, 3, 4, 5 },
				{ 2, 1, 0, 1, 2, 3, 4, 5, 6 }, { 2, 2, 0, 1, 2, 3, 4, 5, 6, 7 }, { 2, 4, 0, 1, 2, 3, 4, 5, 6, 7 },
				{ 3, 5, 0, 1, 2, 3, 4, 5 }, { 3, 1, 0, 1, 2, 3, 4, 5, 6 }, { 3, 2, 0, 1, 2, 3, 4, 5, 6, 7 } };
		// Opened once here; each case then goes back to main, changes the setup and reopens, so
		// every case reads a freshly built screen.
		open(1, 5, true);
		for (int[] arrCase : arrCases) {
			s.back();
			s.runUntil(ZTuneMain.class);
			// The setup changes while main is on top, before the time-alignment screen is
			// reopened.
			s.app().setSpeakerSettingsIdx(s.app(), arrCase[0], arrCase[1]);
			openFromMain();
			List<Integer> listShown = new ArrayList<Integer>();
			for (int i = 0; i < 8; i++) {
				// isShown also requires every parent to be visible, so rows hidden through their
				// parents count as not shown.
				if (row(i).isShown()) {
					listShown.add(i);
				}
			}
			String strCase = "setup " + arrCase[0] + "," + arrCase[1];
			List<Integer> listExpected = new ArrayList<Integer>();
			for (int i = 2; i < arrCase.length; i++) {
				listExpected.add(arrCase[i]);
			}
			assertEquals(strCase, listExpected, listShown);
			if (listShown.contains(6)) {
				TextView tvLabel = (TextView) rowPart(6, R.id.tv_label);
				// Sub 4 labels its first sub-woofer row SW-L; every other setup labels it SW.
				assertEquals(strCase, 4 == arrCase[1] ? "SW-L" : "SW", tvLabel.getText().toString());
				// A single sub-woofer row has this exact width: half the screen plus two fifths of
				// its icon's width. For example, a 720 screen and a 100 icon give 360 + 40 = 400.
				// In the other setups, the row must not have that width.
				boolean isSingle = 1 == arrCase[1] || 3 == arrCase[1];
				ViewGroup.LayoutParams params = row(6).getLayoutParams();
				assertEquals(strCase, isSingle, params.width == ZTuneApp.getScreenWidth() / 2 + row(6).getImageView().getWidth() * 2 / 5);
			}
			if (listShown.contains(7)) {
				// With sub 2, the SW-R row shows only its icon: its body (lay_rejust) must be
				// hidden. In the other setups, its body must be shown.
				assertEquals(strCase, 2 == arrCase[1], !rowPart(7, R.id.lay_rejust).isShown());
			}
		}
	}

	/** Digital L+R sub-woofer: the SW-R icon mutes SW-L, and both icons show it */
	@Test
	public void digitalSubwooferPair() {
		open(2, 2, true);
		// The tap on SW-R's icon writes the mute to channel 6, not 7, and both icons must then
		// draw it in RED.
		s.tap(row(7).getImageView());
		assertEquals(1, SpTa.getTaMuteParams(s.app(), 0, 0, 6));
		assertEquals(0, SpTa.getTaMuteParams(s.app(), 0, 0, 7));
		assertEquals(RED, iconColour(6));
		assertEquals(RED, iconColour(7));
	}

	/** Unit version 1: a step sends all eight channels (FD and TD); mute, vehicle and Default send theirs; acks free the sends */
	@Test
	public void sendsToUnitVersion1() {
		openWithUnit(1);
		s.tap(rowPart(2, R.id.btn_increase));
		// tryAcquireSend succeeds only after the unit's ack has freed the send; giving it back
		// straight away lets the next action send.
		waitForFrame(TA_DELAY_FDTD);
		s.waitFor("ack", 5000, () -> s.app().tryAcquireSend());
		s.app().releaseSemSend();
		assertEquals(0.7f, stored(2), 1e-4);
		// Version 1 must never send the single-channel delay frame.
		assertFalse(s.unit().log().contains(TA_DELAY));

		s.tap(row(2).getImageView());
		waitForFrame(TA_MUTE);

		s.tap(R.id.tv_vehicle_type);
		// Popup row 1 is a vehicle other than Sedan. The vehicle frame and then the FD/TD init
		// must follow in that order, since the second wait looks only after the first match.
		s.tapPopupRow(1);
		waitForFrame(SET_VEHICLE);
		waitForFrame(TA_INIT_FDTD);

		s.tap(R.id.btn_default);
		s.tapDialog(R.id.btn_yes);
		// Default followed by Yes must send the FD/TD init again.
		waitForFrame(TA_INIT_FDTD);
	}

	/** Unit version 0: a step or a seat drag sends that one channel; Default sends the plain init */
	@Test
	public void sendsToUnitVersion0() {
		openWithUnit(0);
		s.tap(rowPart(3, R.id.btn_increase));
		waitForFrame(TA_DELAY);
		// lastChannel reads the channel in the newest TA_DELAY frame; row 3 must send channel 3.
		assertEquals("version 0 sends the one channel", 3, s.unit().lastChannel(TA_DELAY));
		s.waitFor("ack", 5000, () -> s.app().tryAcquireSend());
		s.app().releaseSemSend();
		// Gives the app a moment after the send is freed, before the seat drag.
		s.run(200);
		dragSeat(0.5f);
		waitForFrame(TA_DELAY);
		// The whole log is searched: version 0 must never send the FD/TD delay frame.
		assertFalse(s.unit().log().contains(TA_DELAY_FDTD));

		s.tap(R.id.btn_default);
		s.tapDialog(R.id.btn_yes);
		// On version 0, Default must send the plain init rather than the FD/TD one.
		waitForFrame(TA_INIT);
	}
}
