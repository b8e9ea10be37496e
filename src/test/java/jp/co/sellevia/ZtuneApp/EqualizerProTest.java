/*
 * Drives the pro equalizer under Robolectric through ZTuneStart. It is opened from row 2 of the
 * main screen's settings menu, and gains are edited with the on-screen buttons. Tests check
 * SpGeqPro's stored 31-band curves and need-save flags, and the save and exit prompts with their
 * Yes and No branches. With a unit attached, they also check the command codes the unit logs.
 * curve builds an array with one non-zero band, and savedCurve seeds channel 0 so a No answer can
 * be seen to restore it. Log checks slice from a size recorded earlier, so only later frames
 * count.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.proSaveFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brilerel.ztune.dialog.ProgressDialog;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;

import jp.co.sellevia.ZtuneApp.module.Z3EqualizerPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pro equalizer (the menu's "Equalizer pro"), used as a person would, and its save prompt's
 * branches
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerProTest {
	/**
	 * Command codes matched by value against the unit's log.
	 */
	private static final int ADJUST_GEQ_FDTD = 0x3010, GEQ_PRO_START = 0x1400;
	private final ZTuneStart mStart = new ZTuneStart();
	/**
	 * Taken once from mStart, so every check reads the same app object.
	 */
	private final ZTuneApp mApp = mStart.app();

	@After
	public void tearDown() {
		mStart.close();
	}

	/** Main with speaker layout 2 and a left/right sub-woofer, then the menu's "Equalizer pro" */
	private Z3EqualizerPro openPro() {
		mStart.launchMain(2, 4);
		return reopen();
	}

	private Z3EqualizerPro reopen() {
		// Row 2 of the settings menu opens the pro equalizer.
		mStart.pick(R.id.btn_settings, 2);
		return mStart.runUntil(Z3EqualizerPro.class);
	}

	/** Main with the unit stand-in plugged in (keeping the phone's settings), then the pro EQ once its 8 curves went out */
	private void openProWithUnit() {
		mStart.launchMain(2, 4);
		mStart.connectKeepingPhone(1);
		reopen();
		// Waits until exactly 8 curve frames have gone out and no dialog remains, so the screen's
		// sending on entry has ended before the test acts.
		mStart.waitFor("entry", 5000, () -> 8 == frames(ADJUST_GEQ_FDTD) && null == mStart.dialog());
	}

	private int frames(int nCmd) {
		// Counts over the whole log, not from a mark, so callers record a count first when they
		// need a difference.
		return Collections.frequency(mStart.unit().log(), nCmd);
	}

	private String gain() {
		return ((TextView) mStart.top().findViewById(R.id.tv_gain)).getText().toString();
	}

	private boolean saveEnabled() {
		return mStart.top().findViewById(R.id.btn_save).isEnabled();
	}

	private float[] pro(int nChannel) {
		return SpGeqPro.getGeqProFreqs(mApp, nChannel, 31);
	}

	private static float[] curve(int nBand, float fGain) {
		float[] arrGains = new float[31];
		// Every other band stays 0; curve(15, 2f) has +2 on band 15 only.
		arrGains[nBand] = fGain;
		return arrGains;
	}

	/** Pro curve of channel 0 saved (and current) at +2 dB on band 15 */
	private void savedCurve() {
		// Saved and current curves match, so nothing counts as unsaved when the screen opens.
		SpGeqPro.setGeqProFreqs(mApp, 0, 31, curve(15, 2f));
		SpGeqPro.setGeqProFreqsLocal(mApp, 0, 31, curve(15, 2f));
	}

	@Test
	public void editsMarkTheProCurvesUnsavedAndEnableSave() {
		openPro();
		assertFalse(saveEnabled());
		// Band 15 is the one edited at start; one step is 0.5 dB.
		mStart.tap(R.id.iv_gain_increase);
		assertEquals("0.5 dB", gain());
		assertTrue(saveEnabled());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));

		mStart.pick(R.id.tv_speaker_type, 2);
		assertArrayEquals("the edited curve is kept when the channel changes", curve(15, 0.5f), pro(0), 0f);
		assertEquals(2, SpGeqPro.getGeqProSpeakerType(mApp));
		// Sync marks only the partner channel 3 as unsaved, not the channel shown; Flat then marks
		// channel 2.
		mStart.tap(R.id.btn_sync_lr);
		assertTrue(SpGeqPro.isSyncOpen(mApp, 3));
		assertTrue("Sync marks the partner", SpGeqPro.isNeedSaveGeqProParams(mApp, 3));
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 2));
		mStart.tap(R.id.btn_flat);
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 2));
		assertEquals("user curves are not touched", 0, SpGeqUser.isNeedSaveGeqUserParams(mApp, 0, 0));
	}

	@Test
	public void saveAsksFirstAndWithoutTheUnitOnlyWarns() {
		openPro();
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.btn_save);
		assertEquals(mApp.getString(R.string.tip_save_equalizer_pro), mStart.dialogText(R.id.tv_message));
		// No closes the prompt without saving, so Save stays enabled.
		mStart.tapDialog(R.id.btn_no);
		assertNull(mStart.dialog());
		assertFalse(mApp.isPreSaveData());
		assertTrue(saveEnabled());

		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		// Yes without a unit only warns, yet it sets the pre-save flag and leaves the curve
		// unsaved.
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), mStart.dialogText(R.id.tv_warn_info));
		assertTrue(mApp.isPreSaveData());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void backWithUnsavedChangesAsksAndNoRestoresTheSavedCurve() {
		savedCurve();
		openPro();
		mStart.tap(R.id.iv_gain_increase);
		mStart.back();
		assertEquals(mApp.getString(R.string.tip_exit_equalizer_pro), mStart.dialogText(R.id.tv_message));
		// After No the main screen opens, and the progress shown while leaving must go before the
		// curve is checked.
		mStart.tapDialog(R.id.btn_no).runUntil(ZTuneMain.class);
		mStart.waitFor("the progress to go", 2000, () -> null == mStart.dialog());
		// The edit is dropped and channel 0 is back at the saved +2 on band 15.
		assertArrayEquals(curve(15, 2f), pro(0), 0f);
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void aMenuJumpWithUnsavedChangesAsksAndNoRestoresThenJumps() {
		savedCurve();
		openPro();
		mStart.tap(R.id.iv_gain_recude);
		// Row 4 of the menu is a jump that leaves the pro screen, so it asks the same question as
		// back.
		mStart.pick(R.id.btn_settings, 4);
		assertEquals(mApp.getString(R.string.tip_exit_equalizer_pro), mStart.dialogText(R.id.tv_message));
		mStart.tapDialog(R.id.btn_no).runUntil(ZTuneNotice.class);
		assertArrayEquals(curve(15, 2f), pro(0), 0f);
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void leavingAsksOnlyWithUnsavedChangesAndYesWithoutTheUnitStays() throws InterruptedException {
		savedCurve();
		Activity pro = openPro();
		// the UI thread runs the leaving thread's posts only after it ends, as when it is busy
		pro.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Real time for the leaving thread to end, so its posts run only once runUntil drains the
		// queue.
		Thread.sleep(300);
		mStart.runUntil(ZTuneMain.class);
		assertTrue("nothing edited: no question", pro.isDestroyed());
		mStart.waitFor("the progress to go", 2000, () -> null == mStart.dialog());

		mStart.pick(R.id.btn_settings, 2);
		pro = mStart.runUntil(Z3EqualizerPro.class);
		// From the seeded +2, one step gives 2.5 dB.
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.btn_back);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), mStart.dialogText(R.id.tv_warn_info));
		assertTrue(mApp.isPreSaveData());
		// After the warning the pro screen stays on top with the edit kept, for back and for a
		// menu jump alike.
		mStart.tapDialog(R.id.btn_ok);
		assertSame(pro, mStart.top());

		mStart.pick(R.id.btn_settings, 1);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), mStart.dialogText(R.id.tv_warn_info));
		mStart.tapDialog(R.id.btn_ok);
		assertSame("a menu jump stays too", pro, mStart.top());
		assertEquals("2.5 dB", gain());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void entryAndLeaveSendEveryChannelEachAfterTheAckOfTheOneBefore() {
		openProWithUnit();
		int nFrom = mStart.unit().log().size();
		// Leaving sends all 8 curve frames, each only after the ack of the frame before.
		mStart.tap(R.id.btn_back).runUntil(ZTuneMain.class);
		assertEquals("leaving sends pro + user curves", Collections.nCopies(8, ADJUST_GEQ_FDTD), mStart.logFrom(nFrom));

		mStart.unit().setSilent(true);
		reopen();
		// A unit that never acks gets only the first frame after 1500 ms, so the count from the
		// mark is 9.
		mStart.run(1500);
		assertEquals("a silent unit gets only the first", Collections.nCopies(9, ADJUST_GEQ_FDTD), mStart.logFrom(nFrom));
		// Unplugging ends the wait for the ack, which takes the progress dialog away.
		mStart.detach();
		mStart.waitFor("unplugging to end the wait", 2000, () -> !(mStart.dialog() instanceof ProgressDialog));
	}

	@Test
	public void saveSendsTheMemoriesAndTheProCurvesWithProgress() {
		// Seeds one memory's user curve at -1 on band 15. With the pro edit of +1, that memory's
		// frames come out at 0 and an untouched one at 1.
		SpGeqUser.setGeqUserFreqs(mApp, 2, 1, 31, curve(15, -1f));
		openProWithUnit();
		mStart.pick(R.id.tv_speaker_type, 1);
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.iv_gain_increase);
		int nFrom = mStart.unit().log().size();
		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		List<String> listSeen = mStart.watchProgress();

		List<String> listSteps = new ArrayList<String>();
		// The progress shows 0/12 through 11/12; no 12/12 step is seen.
		for (int i = 0; i < 12; i++) {
			listSteps.add(mApp.getString(R.string.tip_saving_percent, i + "/12"));
		}
		assertEquals(listSteps, listSeen);
		assertEquals(proSaveFrames(), mStart.logFrom(nFrom));
		assertEquals("each memory's user curve goes out on top of the pro curve", 0f, mStart.unit().geqUser(3, 2)[15], 0f);
		assertEquals(1f, mStart.unit().geqUser(1, 2)[15], 0f);
		// the save thread turns Save off after it takes the progress down
		mStart.waitFor("Save off", 2000, () -> !saveEnabled());
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 1));
		// After the save, the current curve equals the saved one, so the channel is no longer
		// unsaved.
		assertArrayEquals(curve(15, 1f), SpGeqPro.getGeqProFreqsLocal(mApp, 1, 31), 0f);
		assertNull(mStart.dialog());
	}

	/** A save after an edit of the last channel (SW-R) tells the unit, in the start frame, that it changed */
	@Test
	public void saveOfTheLastChannelMarksItInTheStartFrame() {
		// Opens on channel 7, the last one, so the edit marks channel 7.
		SpGeqPro.setGeqProSpeakerType(mApp, 7);
		openProWithUnit();
		mStart.tap(R.id.iv_gain_increase);
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 7));
		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		mStart.watchProgress();
		// The start frame's channel value read by the unit is 0x80 when the last channel changed.
		assertEquals(0x80, mStart.unit().lastChannel(GEQ_PRO_START));
	}

	@Test
	public void anInterruptedSaveRestartsOnReturn() {
		openProWithUnit();
		mStart.tap(R.id.iv_gain_increase);
		int nFrom = mStart.unit().log().size();
		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		// More than 5 frames means the save is under way when the screen is left.
		mStart.waitFor("the first memory", 5000, () -> mStart.logFrom(nFrom).size() > 5);
		mStart.leave();
		mStart.waitFor("the interrupted save to stop", 5000, () -> !mApp.isSaving());
		mStart.run(300);
		assertNull("the progress goes with the screen", mStart.dialog());
		int nSent = mStart.logFrom(nFrom).size();
		// The first run sent only part of a save before it stopped.
		assertTrue(nSent < proSaveFrames().size());
		mStart.comeBack();
		mStart.watchProgress();

		List<Integer> listFrames = new ArrayList<Integer>(mStart.logFrom(nFrom).subList(0, nSent));
		listFrames.addAll(proSaveFrames());
		// On return the whole save is sent again after the partial one, not resumed.
		assertEquals("the save starts again", listFrames, mStart.logFrom(nFrom));
		assertFalse(saveEnabled());
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
		assertEquals(0.5f, mStart.unit().geqUser(1, 1)[15], 0f);
	}

	@Test
	public void withTheUnitYesSavesBeforeLeavingOrJumping() {
		openProWithUnit();
		mStart.tap(R.id.iv_gain_increase);
		int nFrom = mStart.unit().log().size();
		mStart.back();
		mStart.tapDialog(R.id.btn_yes).runUntil(ZTuneMain.class);
		assertEquals(proSaveFrames(), mStart.logFrom(nFrom));
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));

		// Recorded before reopening, because frames counts the whole log and the entry adds 8
		// more.
		int nAdjusted = frames(ADJUST_GEQ_FDTD);
		reopen();
		mStart.waitFor("entry", 5000, () -> nAdjusted + 8 == frames(ADJUST_GEQ_FDTD) && null == mStart.dialog());
		mStart.tap(R.id.iv_gain_increase);
		int nFromJump = mStart.unit().log().size();
		mStart.pick(R.id.btn_settings, 4);
		// Yes on a menu jump saves before the jump, so the second edit makes band 15 +1 in both
		// the stored curve and the unit.
		mStart.tapDialog(R.id.btn_yes).runUntil(ZTuneNotice.class);
		assertEquals(proSaveFrames(), mStart.logFrom(nFromJump));
		assertArrayEquals(curve(15, 1f), SpGeqPro.getGeqProFreqsLocal(mApp, 0, 31), 0f);
		assertEquals(1f, mStart.unit().geqUser(1, 1)[15], 0f);
	}
}
