package jp.co.sellevia.ZtuneApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerel.ztune.dialog.ProgressDialog;
import com.brilerel.ztune.dialog.RecoverParamsConfirmDialog;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;

import jp.co.sellevia.ZtuneApp.module.Z3EqualizerPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The pro equalizer (the menu's "Equalizer pro"), used as a person would, and its save prompt's
 * branches
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerProTest {
	private static final int ADJUST_GEQ_FDTD = 0x3010, SAVE_GEQ_FDTD = 0x1010, SAVE_CO_FDTD = 0x1110;
	private static final int SAVE_TA_FDTD = 0x1210, GEQ_PRO_TX_START = 0x1400, SET_CM_SEL = 0x6000;
	private final ZTuneStart mStart = new ZTuneStart();
	private final ZTuneApp mApp = mStart.app();

	@After
	public void tearDown() {
		mStart.close();
	}

	/** Main with speaker layout 2 and a left/right sub-woofer */
	private void openMain() {
		mApp.setNeedShowNoticeFirst(mApp, false);
		mApp.setSpeakerSet(mApp, true);
		mApp.setSpeakerSettingsIdx(mApp, 2, 4);
		mStart.launch().runUntil(ZTuneMain.class);
	}

	/** Main, then the menu's "Equalizer pro" */
	private Z3EqualizerPro openPro() {
		openMain();
		return reopen();
	}

	private Z3EqualizerPro reopen() {
		pick(R.id.btn_settings, 2);
		return mStart.runUntil(Z3EqualizerPro.class);
	}

	/** Main with the unit stand-in plugged in (keeping the phone's settings), then the pro EQ once its 8 curves went out */
	private Z3EqualizerPro openProWithUnit() {
		openMain();
		mStart.attach(1);
		waitFor("recover dialog", 5000, () -> mStart.dialog() instanceof RecoverParamsConfirmDialog);
		mStart.tapDialog(R.id.btn_no);
		waitFor("decline", 2000, () -> mStart.unit().log().contains(SET_CM_SEL));
		Z3EqualizerPro pro = reopen();
		waitFor("entry", 5000, () -> 8 == frames(ADJUST_GEQ_FDTD) && null == mStart.dialog());
		return pro;
	}

	/** Runs the looper until the condition holds; fails after nMs */
	private void waitFor(String strWhat, long nMs, BooleanSupplier cond) {
		long nEnd = System.currentTimeMillis() + nMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > nEnd) {
				throw new AssertionError("no " + strWhat + " within " + nMs + " ms");
			}
			mStart.run(10);
		}
	}

	/**
	 * The instrumentation Robolectric drives the activities with (androidx.test's registry is on the
	 * test run's class path only), to leave the screen and come back as the Home key and the
	 * launcher do
	 */
	private static Instrumentation instrumentation() {
		try {
			return (Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
					.getMethod("getInstrumentation").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private int frames(int nCmd) {
		return Collections.frequency(mStart.unit().log(), nCmd);
	}

	/** The frames of a pro save: the start, 13 for each memory, the 8 pro curves */
	private static List<Integer> saveFrames() {
		List<Integer> listFrames = new ArrayList<Integer>(Arrays.asList(GEQ_PRO_TX_START));
		for (int i = 0; i < 4; i++) {
			listFrames.addAll(Collections.nCopies(4, SAVE_CO_FDTD));
			listFrames.add(SAVE_TA_FDTD);
			listFrames.addAll(Collections.nCopies(8, SAVE_GEQ_FDTD));
		}
		listFrames.addAll(Collections.nCopies(8, SAVE_GEQ_FDTD));
		return listFrames;
	}

	private List<Integer> logFrom(int nFrom) {
		List<Integer> listLog = mStart.unit().log();
		return listLog.subList(nFrom, listLog.size());
	}

	/** The progress texts seen until the progress dialog goes */
	private List<String> watchProgress() {
		List<String> listSeen = new ArrayList<String>();
		long nEnd = System.currentTimeMillis() + 15000;
		while (listSeen.isEmpty() || mStart.dialog() instanceof ProgressDialog) {
			Dialog dialog = mStart.dialog();
			if (dialog instanceof ProgressDialog) {
				String strInfo = ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString();
				if (listSeen.isEmpty() || !listSeen.get(listSeen.size() - 1).equals(strInfo)) {
					listSeen.add(strInfo);
				}
			}
			assertTrue("the save ends", System.currentTimeMillis() < nEnd);
			mStart.run(10);
		}
		return listSeen;
	}

	/** Opens the list under the view with this id and picks row nPos */
	private void pick(int nId, int nPos) {
		mStart.tap(nId);
		ListView listView = (ListView) mStart.popup().getContentView().findViewById(R.id.lv_busi);
		listView.performItemClick(listView.getAdapter().getView(nPos, null, listView), nPos, nPos);
		mStart.run(250);
	}

	private String dialogText(int nId) {
		return ((TextView) mStart.dialog().findViewById(nId)).getText().toString();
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
		arrGains[nBand] = fGain;
		return arrGains;
	}

	/** Pro curve of channel 0 saved (and current) at +2 dB on band 15 */
	private void savedCurve() {
		SpGeqPro.setGeqProFreqs(mApp, 0, 31, curve(15, 2f));
		SpGeqPro.setGeqProFreqsLocal(mApp, 0, 31, curve(15, 2f));
	}

	@Test
	public void editsMarkTheProCurvesUnsavedAndEnableSave() {
		openPro();
		assertFalse(saveEnabled());
		mStart.tap(R.id.iv_gain_increase);
		assertEquals("0.5 dB", gain());
		assertTrue(saveEnabled());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));

		pick(R.id.tv_speaker_type, 2);
		assertArrayEquals("the edited curve is kept when the channel changes", curve(15, 0.5f), pro(0), 0f);
		assertEquals(2, SpGeqPro.getGeqProSpeakerType(mApp));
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
		assertEquals(mApp.getString(R.string.tip_save_equalizer_pro), dialogText(R.id.tv_message));
		mStart.tapDialog(R.id.btn_no);
		assertNull(mStart.dialog());
		assertFalse(mApp.isPreSaveData());
		assertTrue(saveEnabled());

		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), dialogText(R.id.tv_warn_info));
		assertTrue(mApp.isPreSaveData());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void backWithUnsavedChangesAsksAndNoRestoresTheSavedCurve() {
		savedCurve();
		openPro();
		mStart.tap(R.id.iv_gain_increase);
		mStart.back();
		assertEquals(mApp.getString(R.string.tip_exit_equalizer_pro), dialogText(R.id.tv_message));
		mStart.tapDialog(R.id.btn_no).runUntil(ZTuneMain.class);
		assertArrayEquals(curve(15, 2f), pro(0), 0f);
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void aMenuJumpWithUnsavedChangesAsksAndNoRestoresThenJumps() {
		savedCurve();
		openPro();
		mStart.tap(R.id.iv_gain_recude);
		pick(R.id.btn_settings, 4);
		assertEquals(mApp.getString(R.string.tip_exit_equalizer_pro), dialogText(R.id.tv_message));
		mStart.tapDialog(R.id.btn_no).runUntil(ZTuneNotice.class);
		assertArrayEquals(curve(15, 2f), pro(0), 0f);
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void leavingAsksOnlyWithUnsavedChangesAndYesWithoutTheUnitStays() {
		savedCurve();
		Activity pro = openPro();
		mStart.tap(R.id.btn_back).runUntil(ZTuneMain.class);
		assertTrue("nothing edited: no question", pro.isDestroyed());

		pick(R.id.btn_settings, 2);
		pro = mStart.runUntil(Z3EqualizerPro.class);
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.btn_back);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), dialogText(R.id.tv_warn_info));
		assertTrue(mApp.isPreSaveData());
		mStart.tapDialog(R.id.btn_ok);
		assertSame(pro, mStart.top());

		pick(R.id.btn_settings, 1);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), dialogText(R.id.tv_warn_info));
		mStart.tapDialog(R.id.btn_ok);
		assertSame("a menu jump stays too", pro, mStart.top());
		assertEquals("2.5 dB", gain());
		assertTrue(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));
	}

	@Test
	public void entryAndLeaveSendEveryChannelEachAfterTheAckOfTheOneBefore() {
		openProWithUnit();
		int nFrom = mStart.unit().log().size();
		mStart.tap(R.id.btn_back).runUntil(ZTuneMain.class);
		assertEquals("leaving sends pro + user curves", Collections.nCopies(8, ADJUST_GEQ_FDTD), logFrom(nFrom));

		mStart.unit().setSilent(true);
		reopen();
		mStart.run(1500);
		assertEquals("a silent unit gets only the first", Collections.nCopies(9, ADJUST_GEQ_FDTD), logFrom(nFrom));
		mStart.detach();
		waitFor("unplugging to end the wait", 2000, () -> !(mStart.dialog() instanceof ProgressDialog));
	}

	@Test
	public void saveSendsTheMemoriesAndTheProCurvesWithProgress() {
		SpGeqUser.setGeqUserFreqs(mApp, 2, 1, 31, curve(15, -1f));
		openProWithUnit();
		pick(R.id.tv_speaker_type, 1);
		mStart.tap(R.id.iv_gain_increase);
		mStart.tap(R.id.iv_gain_increase);
		int nFrom = mStart.unit().log().size();
		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		List<String> listSeen = watchProgress();

		List<String> listSteps = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			listSteps.add(mApp.getString(R.string.tip_saving_percent, i + "/12"));
		}
		assertEquals(listSteps, listSeen);
		assertEquals(saveFrames(), logFrom(nFrom));
		assertEquals("each memory's user curve goes out on top of the pro curve", 0f, mStart.unit().geqUser(3, 2)[15], 0f);
		assertEquals(1f, mStart.unit().geqUser(1, 2)[15], 0f);
		assertFalse(saveEnabled());
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 1));
		assertArrayEquals(curve(15, 1f), SpGeqPro.getGeqProFreqsLocal(mApp, 1, 31), 0f);
		assertNull(mStart.dialog());
	}

	@Test
	public void anInterruptedSaveRestartsOnReturn() {
		Z3EqualizerPro pro = openProWithUnit();
		mStart.tap(R.id.iv_gain_increase);
		int nFrom = mStart.unit().log().size();
		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		waitFor("the first memory", 5000, () -> logFrom(nFrom).size() > 5);
		instrumentation().callActivityOnPause(pro);
		waitFor("the interrupted save to stop", 5000, () -> !mApp.isSaving());
		mStart.run(300);
		assertNull("the progress goes with the screen", mStart.dialog());
		int nSent = logFrom(nFrom).size();
		assertTrue(nSent < saveFrames().size());
		instrumentation().callActivityOnResume(pro);
		watchProgress();

		List<Integer> listFrames = new ArrayList<Integer>(logFrom(nFrom).subList(0, nSent));
		listFrames.addAll(saveFrames());
		assertEquals("the save starts again", listFrames, logFrom(nFrom));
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
		assertEquals(saveFrames(), logFrom(nFrom));
		assertFalse(SpGeqPro.isNeedSaveGeqProParams(mApp, 0));

		int nAdjusted = frames(ADJUST_GEQ_FDTD);
		reopen();
		waitFor("entry", 5000, () -> nAdjusted + 8 == frames(ADJUST_GEQ_FDTD) && null == mStart.dialog());
		mStart.tap(R.id.iv_gain_increase);
		int nFromJump = mStart.unit().log().size();
		pick(R.id.btn_settings, 4);
		mStart.tapDialog(R.id.btn_yes).runUntil(ZTuneNotice.class);
		assertEquals(saveFrames(), logFrom(nFromJump));
		assertArrayEquals(curve(15, 1f), SpGeqPro.getGeqProFreqsLocal(mApp, 0, 31), 0f);
		assertEquals(1f, mStart.unit().geqUser(1, 1)[15], 0f);
	}
}
