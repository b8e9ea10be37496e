/*
 * Drives the crossover screen under Robolectric through ZTuneStart. Each test stores starting
 * values through SpCo, launches the main screen with a speaker setup and taps its crossover
 * button. It then works through taps, popup picks and touch drags on the trapezoid view. Checks
 * compare both the screen's texts and what SpCo reads back with first index 0. Popup rows pair up
 * on SpCo channels as the asserts show: rows 2 and 3 are channel 1, with the even row on the L
 * side and the odd row on the R side. GAIN_STEP works out to about 7.14 px, so 48 steps span about
 * 342.9 px below TOP.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.tools.view.TrapezoidView;

import jp.co.sellevia.ZtuneApp.module.Z3CrossOver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The crossover screen: its jobs as a person does them, from the main screen's
 * crossover button, then the rules they rest on. The trapezoids are drawn in screen pixels:
 * 1280x720, the top line at 300, x = 1280 * (log10(Hz) - 0.5) / 4.5.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossOverTest {
	/**
	 * The y where the trapezoids' top corners and the gain handle are grabbed.
	 */
	private static final float TOP = 300f;
	/** One 0.5 dB step of the top handle: (720 / 2 - 60 * density / 7) / 48 */
	private static final float GAIN_STEP = (360f - 120f / 7f) / 48f;

	/**
	 * JUnit builds a new test instance for each test, so every test starts with its own fresh app
	 * and stored values.
	 */
	private final ZTuneStart s = new ZTuneStart();
	/**
	 * Set by openCrossover. text, enabled, shown and trapezoid read from it, so they need a
	 * crossover to have been opened. After back it still points at the old screen until
	 * openCrossover runs again.
	 */
	private Z3CrossOver mCo;

	@After
	public void tearDown() {
		s.close();
	}

	/** A returning user with this speaker setup opens the crossover from the main screen */
	private void open(int nMain, int nSub, boolean isFirstVisit) {
		// Stored before launch so the screen reads it when created; false keeps the help overlay
		// from covering the controls.
		SpCo.setCrossOverFirstRun(s.app(), isFirstVisit);
		s.launchMain(nMain, nSub);
		openCrossover();
	}

	private void openCrossover() {
		s.tap(R.id.btn_crossover);
		// Waits until the crossover screen is on top and keeps it for the helpers.
		mCo = s.runUntil(Z3CrossOver.class);
	}

	private String text(int nId) {
		return ((TextView) mCo.findViewById(nId)).getText().toString();
	}

	private boolean enabled(int nId) {
		return mCo.findViewById(nId).isEnabled();
	}

	private int shown(int nId) {
		return mCo.findViewById(nId).getVisibility();
	}

	/** Opens the speaker popup and taps its row */
	private void choose(int nRow) {
		s.pick(R.id.tv_speaker_type, nRow);
	}

	private TrapezoidView trapezoid() {
		// Takes the first TrapezoidView child of R.id.myview. A null result would make drag throw,
		// so the layout must hold one.
		ViewGroup root = (ViewGroup) mCo.findViewById(R.id.myview);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof TrapezoidView) {
				return (TrapezoidView) root.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * A finger down at (x0, y0), moved in steps to (x1, y1), and up; the screen is drawn first, as
	 * the device does after each change: the trapezoid finds its handles by what it drew
	 */
	private void drag(float x0, float y0, float x1, float y1) {
		s.draw();
		TrapezoidView view = trapezoid();
		// Every event uses the same time as both down time and event time, so the moves form one
		// gesture.
		long nDown = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, nDown, nDown, x0, y0);
		// Four equal steps: from x 100 to x 140 the finger passes 110, 120, 130 and 140.
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, nDown, nDown, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(view, MotionEvent.ACTION_UP, nDown, nDown, x1, y1);
		// Lets the screen's work after the gesture run before the test reads any values.
		s.run(250);
	}

	private void tapAt(float x, float y) {
		// Down, four moves on the same spot, then up, so the view sees a touch that does not move.
		drag(x, y, x, y);
	}

	private static float x(float fHz) {
		// Log scale across the screen: 10^0.5 Hz maps to 0 and 100 kHz to 1280. For example,
		// x(125) is about 454.2 and x(5000) is about 909.9.
		return (float) (1280 * (Math.log10(fHz) - 0.5) / 4.5);
	}

	/** x of the bottom of an edge leaning by this slope, from its top corner at x0 */
	private static float lean(float fSlope) {
		// Edge angle from vertical is 37 plus half the slope. For -12 that gives 31 degrees, and
		// 420 * tan 31 is about 252.4 px, so the edge's middle (y 510) lies about 126.2 px left of
		// its top corner.
		return (float) ((720 - TOP) * Math.tan(Math.toRadians(0.5 * fSlope + 37)));
	}

	private float hpf(int nChannel) {
		// The stored high-pass cut-off of an SpCo channel, which holds the two sides of a pair.
		return SpCo.getCoHpfCutOff(s.app(), 0, nChannel);
	}

	private float lpf(int nChannel) {
		return SpCo.getCoLpfCutOff(s.app(), 0, nChannel);
	}

	private boolean dirty(int nChannel) {
		// SpCo's need-save flag for the channel, which the main screen uses to enable Save.
		return SpCo.isNeedSaveCoParams(s.app(), 0, nChannel);
	}

	// ---- the jobs

	@Test
	public void choosesTheSpeakerInThePopupOrByTappingItsTrapezoid() {
		// The first row, a tweeter, opens the screen and has no low-pass controls.
		open(2, 4, false);
		assertEquals("TW-L", text(R.id.tv_speaker_type));
		assertEquals(View.GONE, shown(R.id.lpf_layout));

		// Row 2 is the left side of channel 1 and shows both cut-offs; its copy button names the
		// partner row.
		choose(2);
		assertEquals("WF-FL", text(R.id.tv_speaker_type));
		assertEquals("125", text(R.id.fre_value));
		assertEquals("5k", text(R.id.fre_value02));
		assertEquals(View.VISIBLE, shown(R.id.lpf_layout));
		assertEquals("To WF-FR", text(R.id.bt_copy));
		assertEquals(2, SpCo.getCoSpeakerType(s.app(), 0));

		// The sub-woofer's trapezoid (20..125 Hz) alone covers x 150 near the bottom
		tapAt(150, 650);
		assertEquals("SW-L", text(R.id.tv_speaker_type));
		assertEquals("20", text(R.id.fre_value));
		assertEquals("125", text(R.id.fre_value02));
		assertEquals(6, SpCo.getCoSpeakerType(s.app(), 0));
		// Only choosing a speaker, by popup or by tap, marks nothing as needing a save.
		assertFalse(dirty(1) || dirty(3));
	}

	@Test
	public void stepsCutOffsAndSlopesWithTheButtonsAndMainOffersSave() {
		open(2, 4, false);
		choose(2);
		// Opens the parameter panel, whose plus and minus buttons step one value each.
		s.tap(R.id.setting);
		// Four steps in turn: the high-pass goes 125 to 160, its slope -12 to -18, the low-pass 5k
		// to 4k, and its slope -12 to -6.
		s.tap(R.id.sq_add);
		s.tap(R.id.sl_min);
		s.tap(R.id.sq_min2);
		s.tap(R.id.sl_add2);
		assertEquals("160", text(R.id.sq_text));
		assertEquals("160", text(R.id.fre_value));
		assertEquals("-18.0", text(R.id.sl_text));
		assertEquals("4k", text(R.id.sq_text02));
		assertEquals("-6.0", text(R.id.slope_value02));
		assertEquals(160f, hpf(1), 0);
		assertEquals(-18f, SpCo.getCoHpfSlopeFD(s.app(), 0, 1), 0);
		// Within -48 the time-domain slope follows the frequency-domain one.
		assertEquals(-18f, SpCo.getCoHpfSlopeTD(s.app(), 0, 1), 0);
		assertEquals(4000f, lpf(1), 0);
		assertEquals(-6f, SpCo.getCoLpfSlopeFD(s.app(), 0, 1), 0);
		assertTrue(dirty(1));

		// On the main screen the channel's need-save flag enables Save.
		s.back();
		s.runUntil(ZTuneMain.class);
		assertTrue(s.top().findViewById(R.id.btn_save).isEnabled());
	}

	@Test
	public void dragsTheCutOffAndSlopeHandles() {
		open(2, 4, false);
		choose(2);
		// HPF edge of WF-FL: 125 Hz at the top, -12 dB/oct; its handle sits mid-edge
		float xTop = x(125);
		// About 454.2 - 126.2 = 328.1; a drag of 40 px to the right lands on the list entry 160.
		float xMid = xTop - lean(-12) / 2;
		drag(xMid, 510, xMid + 40, 510);
		assertEquals("160", text(R.id.fre_value));
		assertEquals(160f, hpf(1), 0);

		// A slope: tap the top corner, then drag the edge's handle
		xTop = x(160);
		xMid = xTop - lean(-12) / 2;
		// A tap on the top corner selects the edge so that its handle then sets the slope.
		tapAt(xTop, TOP);
		// the edge lights up over 500 ms before its handle takes the drag
		s.draw();
		s.run(600);
		// Moving the handle toward the corner makes the edge steeper, and here the slope ends at
		// -24.
		drag(xMid, 510, xMid + 60, 510);
		assertEquals("-24.0", text(R.id.slope_value));
		assertEquals(-24f, SpCo.getCoHpfSlopeFD(s.app(), 0, 1), 0);
		assertTrue(dirty(1));
	}

	@Test
	public void stepsGainInHalfDecibelsAndSetsThePhase() {
		open(2, 4, false);
		// Row 3 is the right side of channel 1, so only the R gain and phase change. Gain starts
		// at its top, 0, so plus is disabled.
		choose(3);
		s.tap(R.id.setting);
		assertFalse(enabled(R.id.gain_add));
		s.tap(R.id.gain_min);
		s.tap(R.id.gain_min);
		s.tap(R.id.gain_min);
		s.tap(R.id.gain_add);
		// Three steps down and one up: 0 - 1.5 + 0.5 = -1.0.
		assertEquals("-1.0", text(R.id.gain_text));
		assertEquals("-1.0", text(R.id.gain_value));
		assertEquals(-1f, SpCo.getCoGainR(s.app(), 0, 1), 0);
		assertEquals(0f, SpCo.getCoGainL(s.app(), 0, 1), 0);

		s.tap(R.id.bt_REV);
		assertEquals("REV", text(R.id.phase_value));
		// The stored phase is -1 for REV and 1 for NOR.
		assertEquals(-1f, SpCo.getCoPhaseR(s.app(), 0, 1), 0);
		s.tap(R.id.bt_NOR);
		assertEquals("NOR", text(R.id.phase_value));
		assertEquals(1f, SpCo.getCoPhaseR(s.app(), 0, 1), 0);
		assertTrue(dirty(1));
	}

	@Test
	public void copiesGainAndPhaseToThePartnerSide() {
		open(2, 4, false);
		choose(4);
		s.tap(R.id.setting);
		s.tap(R.id.gain_min);
		s.tap(R.id.bt_REV);
		// Row 4 is the left side of channel 2; the copy writes its gain and phase to the R side of
		// the same channel.
		s.tap(R.id.bt_copy);
		assertEquals(-0.5f, SpCo.getCoGainR(s.app(), 0, 2), 0);
		assertEquals(-1f, SpCo.getCoPhaseR(s.app(), 0, 2), 0);

		choose(5);
		assertEquals("WF-RR", text(R.id.tv_speaker_type));
		assertEquals("-0.5", text(R.id.gain_value));
		assertEquals("REV", text(R.id.phase_value));
		assertEquals("To WF-RL", text(R.id.bt_copy));
	}

	@Test
	public void hidesTheCopyForASingleSubWoofer() {
		// A setup with one sub-woofer, where row 4 shows SW and has no partner to copy to.
		open(1, 1, false);
		choose(4);
		assertEquals("SW", text(R.id.tv_speaker_type));
		s.tap(R.id.setting);
		assertEquals(View.GONE, shown(R.id.bt_copy));
		choose(3);
		assertEquals(View.VISIBLE, shown(R.id.bt_copy));
	}

	@Test
	public void resetsThePairToDefaultsAfterConfirming() {
		open(2, 4, false);
		choose(2);
		s.tap(R.id.setting);
		s.tap(R.id.sq_add);
		s.tap(R.id.sl_min2);
		s.tap(R.id.gain_min);
		s.tap(R.id.bt_REV);

		// The reset asks first. No keeps the edited values, such as the high-pass at 160.
		s.tap(R.id.bt_default);
		assertNotNull(s.dialog());
		s.tapDialog(R.id.btn_no);
		assertEquals(160f, hpf(1), 0);

		s.tap(R.id.bt_default);
		// Yes closes the dialog and puts the pair's cut-offs, slopes, gain and phase back to their
		// defaults.
		s.tapDialog(R.id.btn_yes);
		assertNull(s.dialog());
		assertEquals("125", text(R.id.sq_text));
		assertEquals("-12.0", text(R.id.sl_text02));
		assertEquals("0.0", text(R.id.gain_text));
		assertEquals("NOR", text(R.id.phase_value));
		assertEquals(125f, hpf(1), 0);
		assertEquals(5000f, lpf(1), 0);
		assertEquals(-12f, SpCo.getCoLpfSlopeFD(s.app(), 0, 1), 0);
		assertEquals(0f, SpCo.getCoGainL(s.app(), 0, 1), 0);
		assertEquals(1f, SpCo.getCoPhaseL(s.app(), 0, 1), 0);
	}

	@Test
	public void opensAndClosesTheParameterPanel() {
		open(2, 4, false);
		assertEquals(View.GONE, shown(R.id.front_layout));
		s.tap(R.id.setting);
		assertEquals(View.VISIBLE, shown(R.id.front_layout));
		assertEquals(View.INVISIBLE, shown(R.id.under_layout));
		// While the panel is open, the area under it is hidden and the trapezoid takes no touches.
		assertFalse(trapezoid().isEnabled());
		s.tap(R.id.close_front);
		assertEquals(View.GONE, shown(R.id.front_layout));
		assertEquals(View.VISIBLE, shown(R.id.under_layout));
		assertTrue(trapezoid().isEnabled());
	}

	@Test
	public void showsTheHelpOnTheFirstVisitAndPagesBySwipes() {
		open(2, 4, true);
		assertEquals(View.VISIBLE, shown(R.id.lay_help));
		// The flag is cleared once the help has been shown, so the next visit skips it.
		assertFalse(SpCo.isCrossOverFirstRun(s.app()));
		ViewFlipper flipper = (ViewFlipper) mCo.findViewById(R.id.viewFlipper);

		// A page dot is checked by the resource its drawable was created from.
		assertEquals(R.drawable.icon_help_dot_selected, image(R.id.iv_help_dot1));
		// A left swipe pages on (the code steps the flipper backwards: child 0, 2, 1)
		swipe(flipper, -200);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.iv_help3));
		assertEquals(R.drawable.icon_help_dot_selected, image(R.id.iv_help_dot2));
		swipe(flipper, -200);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.iv_help2));
		assertEquals(R.drawable.icon_help_dot_selected, image(R.id.iv_help_dot3));
		// After 500 ms the iv_help2 image is no longer the one created from the first sliding
		// frame.
		s.run(500);
		assertTrue(image(R.id.iv_help2) != R.drawable.anim_co_help2_sliding1);
		// A left swipe on the last page stays on that page.
		swipe(flipper, -200);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.iv_help2));
		// A right swipe goes back one page and turns the third dot back to normal.
		swipe(flipper, 200);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.iv_help3));
		assertEquals(R.drawable.icon_help_dot_normal, image(R.id.iv_help_dot3));

		s.tap(R.id.btn_close);
		assertEquals(View.GONE, shown(R.id.lay_help));
		assertEquals(View.GONE, shown(R.id.lay_cover));

		s.back();
		s.runUntil(ZTuneMain.class);
		openCrossover();
		assertEquals(View.GONE, shown(R.id.lay_help));
	}

	// ---- the rules

	@Test
	public void cutOffsStayInTheirListsAndTheHighPassBelowTheLowPass() {
		// Stored before launch: 12500 is one step below the tweeter list's last entry 16k, 4000 is
		// channel 1's high-pass, and 26 is a value the sub-woofer's list lacks.
		SpCo.setCoHpfCutOff(s.app(), 0, 0, 12500f);
		SpCo.setCoHpfCutOff(s.app(), 0, 1, 4000f);
		SpCo.setCoHpfCutOff(s.app(), 0, 3, 26f);
		open(2, 4, false);
		// A stored cut-off the list lacks becomes the default, stored back
		assertEquals(20f, hpf(3), 0);
		s.tap(R.id.setting);

		// The tweeter has no low-pass: its high-pass runs to the end of its list
		s.tap(R.id.sq_add);
		assertEquals("16k", text(R.id.sq_text));
		assertFalse(enabled(R.id.sq_add));
		// A tap on the disabled button changes nothing; the value stays at 16000.
		s.tap(R.id.sq_add);
		assertEquals(16000f, hpf(0), 0);

		choose(2);
		s.tap(R.id.sq_add);
		// 4000 steps to 5000, which equals the low-pass. The next sq_add and the low-pass's
		// sq_min2 both leave the two values at 5k.
		assertEquals(5000f, hpf(1), 0);
		s.tap(R.id.sq_add);
		s.tap(R.id.sq_min2);
		assertEquals("5k", text(R.id.sq_text));
		assertEquals("5k", text(R.id.sq_text02));
		assertEquals(5000f, hpf(1), 0);
		assertEquals(5000f, lpf(1), 0);

		// Row 6 sits at its list's first entry, 20, so only plus is enabled.
		choose(6);
		assertEquals("20", text(R.id.sq_text));
		assertFalse(enabled(R.id.sq_min));
		assertTrue(enabled(R.id.sq_add));
	}

	@Test
	public void slopesStepBySixWithinTheirBounds() {
		// Stored before launch: channel 1's high-pass at -66 and low-pass at -6, and channel 2's
		// low-pass at -24 in the frequency domain but -48 in the time domain.
		SpCo.setCoHpfSlopeFD(s.app(), 0, 1, -66f);
		SpCo.setCoLpfSlopeFD(s.app(), 0, 1, -6f);
		SpCo.setCoLpfSlopeFD(s.app(), 0, 2, -24f);
		SpCo.setCoLpfSlopeTD(s.app(), 0, 2, -48f);
		open(2, 4, false);
		choose(2);
		s.tap(R.id.setting);
		// -66 steps to the bottom, -72, which disables minus; the extra tap below changes nothing.
		s.tap(R.id.sl_min);
		assertEquals("-72.0", text(R.id.sl_text));
		assertFalse(enabled(R.id.sl_min));
		s.tap(R.id.sl_min);
		// The time-domain copy stops at -48
		assertEquals(-72f, SpCo.getCoHpfSlopeFD(s.app(), 0, 1), 0);
		assertEquals(-48f, SpCo.getCoHpfSlopeTD(s.app(), 0, 1), 0);
		// -6 steps to the top, 0, which disables plus.
		s.tap(R.id.sl_add2);
		assertEquals("0.0", text(R.id.sl_text02));
		assertFalse(enabled(R.id.sl_add2));
		s.tap(R.id.sl_add2);
		assertEquals(0f, SpCo.getCoLpfSlopeFD(s.app(), 0, 1), 0);

		// With the time-domain filters on, the screen shows the time-domain slopes, floored at -48,
		// and brings those that differ from the frequency-domain ones in line (but a clamped one)
		s.back();
		s.runUntil(ZTuneMain.class);
		// Switched on before the screen is reopened, because the screen reads it when created.
		s.app().setTDEnable(true);
		openCrossover();
		assertEquals("-48.0", text(R.id.slope_value));
		// Channel 1 stays at -48 because its frequency-domain -72 was clamped there. Channel 2's
		// -48 differed from -24 and is set to -24.
		assertEquals(-48f, SpCo.getCoHpfSlopeTD(s.app(), 0, 1), 0);
		assertEquals(-24f, SpCo.getCoLpfSlopeTD(s.app(), 0, 2), 0);
		s.tap(R.id.setting);
		// In the time domain -48 is the floor, so minus starts disabled. One step up gives -42 and
		// enables it again.
		assertFalse(enabled(R.id.sl_min));
		s.tap(R.id.sl_add);
		assertEquals("-42.0", text(R.id.sl_text));
		assertTrue(enabled(R.id.sl_min));
	}

	@Test
	public void handlesMapToTheNearestValueAndStopAtTheirLimits() {
		// With the time-domain filters on, the slope floor for the handles is -48.
		s.app().setTDEnable(true);
		open(2, 4, false);
		choose(2);
		// Slope = 2 * (edge angle from vertical) - 74, to the nearest 6; steeper than the
		// floor (-48 with the time-domain filters) is refused
		float xTop = x(125);
		float xMid = xTop - lean(-12) / 2;
		tapAt(xTop, TOP);
		s.draw();
		s.run(600);
		// 192 px past the mid-edge point asks for steeper than -48, so the slope ends at the
		// floor.
		drag(xMid, 510, xMid + 192, 510);
		assertEquals(-48f, SpCo.getCoHpfSlopeFD(s.app(), 0, 1), 0);
		// Past 35.5 degrees the edge lies flat: slope 0
		xMid = xTop - lean(-48) / 2;
		tapAt(xTop, TOP);
		s.draw();
		s.run(600);
		drag(xMid, 510, xMid - 200, 510);
		assertEquals("0.0", text(R.id.slope_value));
		assertEquals(0f, SpCo.getCoHpfSlopeFD(s.app(), 0, 1), 0);

		// Gain: 0.5 dB per whole step down, within -24..0
		float xGain = (x(125) + x(5000)) / 2;
		// 3.5 steps (about 25 px) count as 3 whole steps, which gives -1.5.
		drag(xGain, TOP, xGain, TOP + 3.5f * GAIN_STEP);
		assertEquals("-1.5", text(R.id.gain_value));
		// The drag starts where the handle now sits. Going down to 720 covers about 58.8 steps,
		// more than 48, so the gain stops at -24.
		drag(xGain, TOP + 3 * GAIN_STEP, xGain, 720);
		assertEquals(-24f, SpCo.getCoGainL(s.app(), 0, 1), 0);
		// From the handle at -24 up to y 100, above the top line, the gain stops at 0.
		drag(xGain, TOP + 48 * GAIN_STEP, xGain, 100);
		assertEquals("0.0", text(R.id.gain_value));

		// Cut-off: the list entry nearest on the log scale; the high-pass corner stops at the
		// low-pass one. The flat edge's handle sits halfway to the screen's edge.
		drag(xTop / 2, TOP, xTop / 2 + 1000, TOP);
		assertEquals("5k", text(R.id.fre_value));
		assertEquals(5000f, hpf(1), 0);
	}

	@Test
	public void sendsEachEditToTheAttachedUnitWhichAcksIt() {
		SpCo.setCrossOverFirstRun(s.app(), false);
		s.launchMain(2, 4);
		// Attaches the unit, keeping the phone's stored settings, so edits are sent as frames.
		s.connectKeepingPhone(1);
		openCrossover();
		choose(2);
		s.tap(R.id.setting);

		// The log's size now; only frames logged after this mark are checked.
		int nFrom = s.unit().log().size();
		s.tap(R.id.sq_add);
		s.waitFor("cut-off frame", 5000, () -> s.logFrom(nFrom).contains(0x2110));
		// the unit's ack gives back the send permit the frame took
		s.waitFor("ack", 5000, () -> s.app().tryAcquireSend());
		// The permit taken to prove the ack arrived is handed back, or the next send would wait
		// for it.
		s.app().releaseSemSend();

		// the copy's gain and phase frames: the second waits its turn
		s.tap(R.id.bt_copy);
		s.waitFor("copy frames", 5000, () -> s.logFrom(nFrom).containsAll(Arrays.asList(0x2200, 0x2300)));
		s.waitFor("ack", 5000, () -> s.app().tryAcquireSend());
		// WF-FL's cut-off goes to CO channel 2; its copy names both sides of that pair, code 10
		assertEquals(2, s.unit().lastChannel(0x2110));
		assertEquals(10, s.unit().lastChannel(0x2200));
		assertEquals(10, s.unit().lastChannel(0x2300));
	}

	private int image(int nId) {
		// The resource id that Robolectric recorded when the image's drawable was loaded.
		return shadowOf(((ImageView) mCo.findViewById(nId)).getDrawable()).getCreatedFromResId();
	}

	private void swipe(View view, float dx) {
		long nDown = SystemClock.uptimeMillis();
		// Down and up 200 px apart with no moves between them, read as a fling; the 400 ms lets
		// the flipper finish changing pages.
		touch(view, MotionEvent.ACTION_DOWN, nDown, nDown, 400, 100);
		touch(view, MotionEvent.ACTION_UP, nDown, nDown, 400 + dx, 100);
		s.run(400);
	}
}
