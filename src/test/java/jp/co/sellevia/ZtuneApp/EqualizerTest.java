/*
 * Drives the user equalizer screen as a person would, through ZTuneStart. Each test may store
 * starting curves with SpGeqUser or SpGeqPro, then opens main and taps its EQ button. It then taps
 * buttons, picks rows and sends touch gestures to the GeqStandardView. It checks the shown text
 * and, after going back to main, the stored curves and save flags. The gesture helpers turn a band
 * index into a pixel column of the 31-band view, so the view must have been drawn before any
 * gesture. Stored curves are read after leaving the screen, where an edited channel's flag has
 * moved from 1 to 2; one test connects the unit and counts ADJUST_GEQ_FDTD frames in its log.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.view.GeqStandardView;

import jp.co.sellevia.ZtuneApp.module.Z3Equalizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The user equalizer (main's EQ button), used as a person would, and the rules its jobs rest on
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
	/**
	 * Frame code counted in the unit's log; only how often it occurs is checked, never the frame's
	 * contents.
	 */
	private static final int ADJUST_GEQ_FDTD = 0x3010;
	/**
	 * JUnit makes a new instance for every test, so each test gets its own ZTuneStart and app,
	 * closed again in tearDown.
	 */
	private final ZTuneStart mStart = new ZTuneStart();
	private final ZTuneApp mApp = mStart.app();

	@After
	public void tearDown() {
		// @After runs even when the test has failed, so a failing test still gets its close.
		mStart.close();
	}

	/** Main with speaker layout 2 and a left/right sub-woofer (positions 0..7) */
	private void openMain(boolean isFirstVisit) {
		// The first-run flag is stored before main opens: true shows the help on the equalizer
		// (see the first test), false leaves it shut.
		SpGeqUser.setGeqUserFirstRun(mApp, isFirstVisit);
		mStart.launchMain(2, 4);
	}

	/** Main, then its EQ button */
	private Z3Equalizer openEq(boolean isFirstVisit) {
		openMain(isFirstVisit);
		return reopen();
	}

	private int adjustFrames() {
		// Counts over the whole log since the connect, so once anything has been sent, tests
		// compare against a count taken earlier rather than against zero.
		return Collections.frequency(mStart.unit().log(), ADJUST_GEQ_FDTD);
	}

	/** Main's EQ button; the screen is drawn once before anything is touched */
	private Z3Equalizer reopen() {
		Z3Equalizer eq = mStart.tap(R.id.btn_geq).runUntil(Z3Equalizer.class);
		// Drawing lays the screen out, so geq() has a width and block bases before bandX or
		// getBlockBase are used.
		mStart.draw();
		return eq;
	}

	private GeqStandardView geq() {
		// Looked up on the top activity each time, so after reopen() this is the new screen's
		// view, not the old one's.
		return (GeqStandardView) mStart.top().findViewById(R.id.geqView);
	}

	private float bandX(int nBand) {
		// Centre of band nBand's column when the width is split into 31 equal columns. For
		// example, a 620 px view has 20 px columns and puts band 15 at (15 + 0.5) * 620 / 31 =
		// 310. The width is read on every call, so after a zoom doubles it the points move with
		// it.
		return (nBand + 0.5f) * geq().getWidth() / 31f;
	}

	/** One touch gesture on the view: points {x, y} 100 ms apart, down on the first, up on the last */
	private void gesture(View view, float[]... arrPoints) {
		mStart.draw();
		// Every event carries the same down time, which ties them into one gesture, while event
		// times step by 100 ms.
		long nDown = SystemClock.uptimeMillis();
		for (int i = 0; i < arrPoints.length; i++) {
			// The first point is a DOWN, the last an UP and the rest MOVEs; a single point
			// therefore sends only a DOWN and never ends the gesture.
			int nAction = 0 == i ? MotionEvent.ACTION_DOWN
					: i == arrPoints.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(view, nAction, nDown, nDown + 100 * i, arrPoints[i][0], arrPoints[i][1]);
		}
		// Gives the app 250 ms to act on the gesture before the caller reads the screen.
		mStart.run(250);
	}

	/** Drags a band's dot by nDy pixels (negative is up) */
	private void drag(int nBand, int nDy) {
		float x = bandX(nBand);
		int y = geq().getBlockBase(nBand);
		// Starts on the dot, moves halfway and then to the end, and ends with an UP at that same
		// place, so the last MOVE has already carried the full distance. For nDy = -60 the y
		// values are y, y - 30, y - 60, y - 60; nDy / 2 is integer division, so odd values round
		// toward zero.
		gesture(geq(), new float[] { x, y }, new float[] { x, y + nDy / 2 }, new float[] { x, y + nDy },
				new float[] { x, y + nDy });
	}

	/** Sweeps across bands nFirst..nLast, nDy pixels below 0 dB */
	private void sweep(int nFirst, int nLast, int nDy) {
		// Height of the 0 dB line, then nDy pixels lower; a positive nDy means a cut.
		float y = geq().getLinePadding() + geq().getLineHeight() / 2 + nDy;
		// One point per band plus one more, which repeats the last band's point so that band is
		// reached by a MOVE and the UP lands on it. For sweep(3, 6, 80) that is 6 - 3 + 2 = 5
		// points: bands 3, 4, 5, 6 and 6 again.
		float[][] arrPoints = new float[nLast - nFirst + 2][];
		for (int i = nFirst; i <= nLast; i++) {
			arrPoints[i - nFirst] = new float[] { bandX(i), y };
		}
		arrPoints[arrPoints.length - 1] = arrPoints[arrPoints.length - 2];
		gesture(geq(), arrPoints);
	}

	/** A quick tap (down and up 50 ms apart) on a band away from its dot */
	private void tapBand(int nBand, long nDown) {
		// 80 px below the block base keeps the tap off the dot, so it selects the band instead of
		// starting a drag.
		touch(geq(), nDown, bandX(nBand), geq().getBlockBase(nBand) + 80);
	}

	private void doubleTapBand(int nBand) {
		mStart.draw();
		long nDown = SystemClock.uptimeMillis();
		tapBand(nBand, nDown);
		// The second tap comes down 100 ms after the first, well inside Android's default 300 ms
		// double-tap timeout, so the two taps count as one double tap.
		tapBand(nBand, nDown + 100);
		// Waits past that timeout before the caller checks the zoom.
		mStart.run(400);
	}

	private String text(int nId) {
		return ((TextView) mStart.top().findViewById(nId)).getText().toString();
	}

	private boolean enabled(int nId) {
		return mStart.top().findViewById(nId).isEnabled();
	}

	private int visibility(int nId) {
		return mStart.top().findViewById(nId).getVisibility();
	}

	/** The help image shows a frame of the named sequence */
	private void assertFrame(int nId, String strSequence) {
		// The shadow gives the resource id the shown drawable was made from; only the entry name's
		// prefix is compared, since the sequence keeps changing frames.
		int nFrame = shadowOf(((ImageView) mStart.top().findViewById(nId)).getDrawable()).getCreatedFromResId();
		assertTrue(mApp.getResources().getResourceEntryName(nFrame).startsWith(strSequence));
	}

	private float[] user(int nChannel) {
		// Memory 0's stored 31-band curve for nChannel.
		return SpGeqUser.getGeqUserFreqs(mApp, 0, nChannel, 31);
	}

	private static float[] curve(int nBand, float fGain) {
		// Every band is 0 dB except nBand; for example, curve(15, 0.5f) is a single half-step
		// boost at band 15.
		float[] arrGains = new float[31];
		arrGains[nBand] = fGain;
		return arrGains;
	}

	@Test
	public void helpOpensOnTheFirstVisitAndSwipesToItsSecondPage() {
		openEq(true);
		assertEquals(View.VISIBLE, visibility(R.id.lay_help));
		assertEquals(View.VISIBLE, visibility(R.id.lay_cover));
		// Lets the help animation show a frame before its image is read.
		mStart.run(400);
		assertFrame(R.id.iv_help1, "anim_geq_help1_sliding");
		ViewFlipper flipper = (ViewFlipper) mStart.top().findViewById(R.id.viewFlipper);
		// The two points make a DOWN at x 400 and an UP at x 200, a 200 px swipe to the left that
		// moves the flipper to child 1.
		gesture(flipper, new float[] { 400, 100 }, new float[] { 200, 100 });
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(R.drawable.icon_help_dot_selected,
				shadowOf(((ImageView) mStart.top().findViewById(R.id.iv_help_dot2)).getDrawable()).getCreatedFromResId());
		mStart.run(400);
		assertFrame(R.id.iv_help2, "anim_geq_help2_step");

		mStart.tap(R.id.btn_close);
		assertEquals(View.GONE, visibility(R.id.lay_help));
		assertEquals(View.GONE, visibility(R.id.lay_cover));

		mStart.back().runUntil(ZTuneMain.class);
		reopen();
		assertEquals("only the first visit opens it", View.GONE, visibility(R.id.lay_help));
	}

	@Test
	public void choosingAChannelStoresTheEditedOneAndShowsTheChosenCurve() {
		// Channel 3 gets 4.5 dB at band 15 before opening, while channel 0 (TW-L, shown first)
		// stays flat; the next tap raises channel 0's selected band 15 by 0.5 dB.
		SpGeqUser.setGeqUserFreqs(mApp, 0, 3, 31, curve(15, 4.5f));
		openEq(false);
		assertEquals("TW-L", text(R.id.tv_speaker_type));
		mStart.tap(R.id.iv_gain_increase);

		// Row 3 is WF-FR, so the screen now shows channel 3's 4.5 dB. Channel 0's edit has already
		// been stored with flag 2, though the screen was never left.
		mStart.pick(R.id.tv_speaker_type, 3);
		assertEquals("WF-FR", text(R.id.tv_speaker_type));
		assertEquals("4.5 dB", text(R.id.tv_gain));
		assertEquals(3, SpGeqUser.getGeqUserSpeakerType(mApp, 0));
		assertArrayEquals(curve(15, 0.5f), user(0), 0f);
		assertEquals(2, SpGeqUser.isNeedSaveGeqUserParams(mApp, 0, 0));
	}

	@Test
	public void bandStepsTapsAndDoubleTapZoom() {
		openEq(false);
		// 630Hz is band 15, selected when nothing else is stored; each arrow moves one band, so
		// band 16 is 800Hz and band 14 is 500Hz.
		assertEquals("630Hz", text(R.id.tv_freq));
		mStart.tap(R.id.iv_freq_increase);
		assertEquals("800Hz", text(R.id.tv_freq));
		mStart.tap(R.id.iv_freq_recude);
		mStart.tap(R.id.iv_freq_recude);
		assertEquals("500Hz", text(R.id.tv_freq));

		mStart.draw();
		// A single tap on band 20 (2kHz) selects it.
		tapBand(20, SystemClock.uptimeMillis());
		mStart.run(400);
		assertEquals("2kHz", text(R.id.tv_freq));
		assertEquals(20, geq().getLineSelected());

		// Double taps zoom to twice the width and back without moving the selection, which is
		// still 20 when stored on leaving.
		int nWidth = geq().getWidth();
		doubleTapBand(24);
		assertTrue(geq().isZoomed());
		assertEquals(2 * nWidth, geq().getWidth());
		doubleTapBand(24);
		assertFalse(geq().isZoomed());
		assertEquals(nWidth, geq().getWidth());

		mStart.back().runUntil(ZTuneMain.class);
		assertEquals(20, SpGeqUser.getGeqUserFreqSel(mApp));
	}

	@Test
	public void gainChangesBySteppingDraggingAndSweeping() {
		openEq(false);
		// One tap is one 0.5 dB step.
		mStart.tap(R.id.iv_gain_increase);
		assertEquals("0.5 dB", text(R.id.tv_gain));

		// 60 px up must give at least 8 half steps.
		drag(15, -60);
		float fDragged = Float.parseFloat(text(R.id.tv_gain).replace(" dB", ""));
		assertTrue("60 px up is several 0.5 dB steps", fDragged >= 4f);

		// The sweep sets bands 3 to 6 to one gain and leaves the last band touched, 6 (80Hz),
		// selected; bands 2 and 7 lie outside it and stay at 0.
		sweep(3, 6, 80);
		assertEquals("80Hz", text(R.id.tv_freq));
		float fSwept = Float.parseFloat(text(R.id.tv_gain).replace(" dB", ""));
		assertTrue(fSwept <= -4f);

		mStart.back().runUntil(ZTuneMain.class);
		float[] arrGains = user(0);
		assertEquals(fDragged, arrGains[15], 0f);
		for (int i = 3; i <= 6; i++) {
			assertEquals(fSwept, arrGains[i], 0f);
		}
		assertEquals(0f, arrGains[2], 0f);
		assertEquals(0f, arrGains[7], 0f);
	}

	@Test
	public void syncLinksTheLeftAndRightCurves() {
		openEq(false);
		// Row 1 is TW-R, channel 1. It is raised to 0.5 dB before sync is on and to 1 dB after;
		// white text marks sync as on.
		mStart.pick(R.id.tv_speaker_type, 1);
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.btn_sync_lr);
		assertEquals(0xFFFFFFFF, ((TextView) mStart.top().findViewById(R.id.btn_sync_lr)).getCurrentTextColor());
		assertTrue(SpGeqUser.isSyncOpen(mApp, 0));
		mStart.tap(R.id.iv_gain_increase);

		mStart.back().runUntil(ZTuneMain.class);
		// Channel 0 was never edited on screen, yet it ends with channel 1's final curve and is
		// also marked with flag 2.
		assertArrayEquals(curve(15, 1f), user(1), 0f);
		assertArrayEquals("TW-R's partner is TW-L", curve(15, 1f), user(0), 0f);
		assertEquals(2, SpGeqUser.isNeedSaveGeqUserParams(mApp, 0, 0));
	}

	@Test
	public void flatZerosEveryBand() {
		float[] arrGains = curve(3, -4f);
		arrGains[15] = 6f;
		SpGeqUser.setGeqUserFreqs(mApp, 0, 0, 31, arrGains);
		openEq(false);
		// The screen opens on band 15 and shows its 6 dB; flat also zeroes band 3's -4 dB, as the
		// stored curve shows.
		assertEquals("6.0 dB", text(R.id.tv_gain));
		mStart.tap(R.id.btn_flat);
		assertEquals("0.0 dB", text(R.id.tv_gain));

		mStart.back().runUntil(ZTuneMain.class);
		assertArrayEquals(new float[31], user(0), 0f);
	}

	@Test
	public void leavingStoresTheCurveAsUnsavedSoMainsSaveLights() {
		openEq(false);
		mStart.back().runUntil(ZTuneMain.class);
		// With nothing edited, leaving sets no flag and save stays off.
		assertFalse("nothing edited", enabled(R.id.btn_save));

		reopen();
		mStart.tap(R.id.iv_gain_recude);
		// While the screen is open an edit is flag 1; leaving by the back button turns it into 2,
		// stores -0.5 dB and lights main's save.
		assertEquals(1, SpGeqUser.isNeedSaveGeqUserParams(mApp, 0, 0));
		mStart.tap(R.id.btn_back).runUntil(ZTuneMain.class);
		assertEquals(2, SpGeqUser.isNeedSaveGeqUserParams(mApp, 0, 0));
		assertArrayEquals(curve(15, -0.5f), user(0), 0f);
		assertTrue(enabled(R.id.btn_save));
	}

	@Test
	public void gainStaysWithinTwelveDecibelsInHalfSteps() {
		// Bands 29 and 30 start half a step inside the range of plus or minus 12 dB, with band 29
		// selected.
		float[] arrGains = curve(29, 11.5f);
		arrGains[30] = -11.5f;
		SpGeqUser.setGeqUserFreqs(mApp, 0, 0, 31, arrGains);
		SpGeqUser.setGeqUserFreqSel(mApp, 29);
		openEq(false);
		// One step reaches 12 dB and disables the button; a further tap and a 200 px drag up both
		// leave it at 12.
		mStart.tap(R.id.iv_gain_increase);
		assertEquals("12.0 dB", text(R.id.tv_gain));
		assertFalse(enabled(R.id.iv_gain_increase));
		mStart.tap(R.id.iv_gain_increase);
		drag(29, -200);
		assertEquals("12.0 dB", text(R.id.tv_gain));

		// Band 30 (20kHz) is the last band, so the band arrow disables; one step down reaches -12
		// dB, and dragging down keeps it there.
		mStart.tap(R.id.iv_freq_increase);
		assertEquals("20kHz", text(R.id.tv_freq));
		assertFalse(enabled(R.id.iv_freq_increase));
		mStart.tap(R.id.iv_gain_recude);
		assertEquals("-12.0 dB", text(R.id.tv_gain));
		assertFalse(enabled(R.id.iv_gain_recude));
		drag(30, 200);
		assertEquals("-12.0 dB", text(R.id.tv_gain));

		mStart.back().runUntil(ZTuneMain.class);
		assertEquals(12f, user(0)[29], 0f);
		assertEquals(-12f, user(0)[30], 0f);
	}

	@Test
	public void choosingASyncedChannelCopiesItsCurveOntoADifferingPartnerAndASingleSubWooferHasNone() {
		// Memory 0 opens on channel 2; memory 1's channels 2 and 3 differ at band 5, with 3 dB
		// against -1 dB.
		SpGeqUser.setGeqUserSpeakerType(mApp, 0, 2);
		SpGeqUser.setGeqUserFreqs(mApp, 1, 2, 31, curve(5, 3f));
		SpGeqUser.setGeqUserFreqs(mApp, 1, 3, 31, curve(5, -1f));
		openEq(false);
		// Sync is switched on while memory 0 is shown; memory 1 is then chosen on main without
		// saving, and sync is still on there.
		mStart.tap(R.id.btn_sync_lr);
		mStart.back().runUntil(ZTuneMain.class);
		mStart.pick(R.id.tv_custom_memory, 1);
		mStart.tapDialog(R.id.btn_no);
		assertEquals(1, mApp.getCurMemoryIndex());

		reopen();
		// Choosing row 3 (WF-FR) copies its curve onto channel 2 and marks only channel 2 as
		// edited (flag 1); leaving turns that flag into 2.
		mStart.pick(R.id.tv_speaker_type, 3);
		assertArrayEquals("WF-FR's partner is WF-FL", curve(5, -1f), SpGeqUser.getGeqUserFreqs(mApp, 1, 2, 31), 0f);
		assertEquals(1, SpGeqUser.isNeedSaveGeqUserParams(mApp, 1, 2));
		assertEquals(0, SpGeqUser.isNeedSaveGeqUserParams(mApp, 1, 3));

		mStart.back().runUntil(ZTuneMain.class);
		assertEquals(2, SpGeqUser.isNeedSaveGeqUserParams(mApp, 1, 2));
		// Layout 2 with sub-woofer choice 1 has a single sub-woofer on row 6, which has no
		// partner, so the sync and reversed buttons are not shown.
		mApp.setSpeakerSettingsIdx(mApp, 2, 1);
		reopen();
		mStart.pick(R.id.tv_speaker_type, 6);
		assertEquals("SW", text(R.id.tv_speaker_type));
		assertEquals(View.GONE, visibility(R.id.btn_sync_lr));
		assertEquals(View.INVISIBLE, visibility(R.id.btn_reversed1));
		assertEquals(View.INVISIBLE, visibility(R.id.btn_reversed2));
	}

	@Test
	public void userCurveIsKeptApartFromTheProCurveItIsAddedTo() {
		// The pro curve has 3 dB at band 15, yet the screen shows and steps only the user gain,
		// and leaving stores the user curve alone.
		SpGeqPro.setGeqProFreqs(mApp, 0, 31, curve(15, 3f));
		openEq(false);
		assertEquals("0.0 dB", text(R.id.tv_gain));
		mStart.tap(R.id.iv_gain_increase);
		assertEquals("0.5 dB", text(R.id.tv_gain));

		mStart.back().runUntil(ZTuneMain.class);
		assertArrayEquals(curve(15, 0.5f), user(0), 0f);
		assertArrayEquals(curve(15, 3f), SpGeqPro.getGeqProFreqs(mApp, 0, 31), 0f);
	}

	@Test
	public void withTheUnitEachChangeReachesItAndIsAcked() {
		openMain(false);
		mStart.connectKeepingPhone(1);
		reopen();
		assertEquals("opening sends nothing", 0, adjustFrames());

		// Each gain step sends one frame; the drag sends at least one more, and the 400 ms wait
		// lets late frames arrive before the count is taken.
		mStart.tap(R.id.iv_gain_increase);
		mStart.waitFor("the change", 1000, () -> 1 == adjustFrames());
		drag(15, -60);
		mStart.waitFor("the drag", 1000, () -> adjustFrames() >= 2);
		mStart.run(400);
		int nFrames = adjustFrames();
		// Turning sync on sends the partner's curve once; flat with sync on sends two frames, one
		// per linked channel.
		mStart.tap(R.id.btn_sync_lr);
		mStart.waitFor("the partner's curve", 1000, () -> nFrames + 1 == adjustFrames());
		mStart.tap(R.id.btn_flat);
		mStart.waitFor("both flat curves", 1500, () -> nFrames + 3 == adjustFrames());
		// After another 400 ms no further frame has come.
		mStart.run(400);
		assertEquals(nFrames + 3, adjustFrames());
		assertTrue("the last frame's ack freed the send permit", mApp.tryAcquireSend());
	}
}
