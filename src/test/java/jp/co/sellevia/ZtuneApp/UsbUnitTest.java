/*
 * Runs the app against a unit attached over the USB path and checks both sides: the dialogs and
 * stores on the phone, and the frame log and memories the unit keeps. A test either connects so
 * that the unit asks to recover (connect), or connects keeping the phone's settings
 * (connectKeepingPhone). Before acting, it notes the log size so that only later frames are
 * compared. Saves are compared frame by frame with saveFrames; recoveries are checked by their
 * progress texts and by counting RECOVER requests; failures are forced by silencing or detaching
 * the unit and waiting for the error dialog. The timing checks use wall-clock time, since waits
 * pass in real time.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.hex;
import static jp.co.sellevia.ZtuneApp.ZTuneStart.saveFrames;
import static jp.co.sellevia.ZtuneApp.ZTuneStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import com.brilerel.ztune.dialog.ProgressDialog;
import com.brilerel.ztune.dialog.RecoverParamsErrorDialog;
import com.brilerel.ztune.dialog.WarnDialog;
import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.usb.buffer.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The USB jobs through the app with the Z3 unit stand-in plugged in: connect, recover, decline,
 * timeout, stale connection, disconnect, main's saves and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbUnitTest {
	private static final int LINK_ACK = 0x0081, RECOVER = 0x0100, CM_SAVE_START = 0x1300;
	private static final int SAVE_CO_FDTD = 0x1110, TA_INIT_FDTD = 0x4110, SET_CM_SEL = 0x6000, SET_SPEAKER = 0x6001;
	private static final int SET_IT_ONOFF = 0x6002, SET_LOCK = 0x6007;

	private final ZTuneStart s = new ZTuneStart();

	@After
	public void tearDown() {
		s.close();
	}

	/** Memory nMem (0..3) with a changed crossover, time alignment and user equalizer, to be saved */
	private void changeMemory(int nMem, float fHpf, int nTaCode, float fGeq) {
		// Each group sets a value together with its own need-save flag, so Save has crossover,
		// time-alignment and user-equalizer work for memory nMem.
		SpCo.setCoHpfCutOff(s.app(), nMem, 1, fHpf);
		SpCo.setNeedSaveCoParams(s.app(), nMem, 1, true);
		// The delay is a code times 0.7 cm, and the unit reports the code back through taCodes;
		// code 10 gives 7.0 cm.
		SpTa.setTaDelayParams(s.app(), nMem, 0, 2, nTaCode * 0.7f);
		SpTa.setNeedSaveTaParams(s.app(), nMem, 0, true);
		// Only band 4 of the 31 is nonzero, so the unit's geqUser(…)[4] check pins down this one
		// value.
		float[] arrGains = new float[31];
		arrGains[4] = fGeq;
		SpGeqUser.setGeqUserFreqs(s.app(), nMem, 3, 31, arrGains);
		SpGeqUser.setNeedSaveGeqUserParams(s.app(), nMem, 3, 2);
	}

	private String str(int nId) {
		return s.app().getString(nId);
	}

	/** Taps Save on the main screen and Yes on its confirm */
	private void tapSaveYes() {
		s.tap(R.id.btn_save);
		// Checks that the open dialog is the save question before answering Yes, so a different
		// dialog can't be confirmed by mistake.
		assertEquals(str(R.string.tip_save_custom_memory_params), s.dialogText(R.id.tv_message));
		s.tapDialog(R.id.btn_yes);
	}

	/** Memory 0 changed, the unit plugged in and then silent, Save and Yes; gives where the save's frames start in the unit's log */
	private int saveToSilentUnit() {
		changeMemory(0, 200, 10, 3.5f);
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		// Taken after connecting, so the returned index covers the save's frames only.
		int nFrom = s.unit().log().size();
		// Silenced before Save: the unit still logs what it receives but answers nothing.
		s.unit().setSilent(true);
		tapSaveYes();
		return nFrom;
	}

	/** Empties every store of the app (all its SharedPreferences files) */
	private void clearStores() {
		// Assumes the shared_prefs folder exists, which holds once something has been stored.
		File dir = new File(s.app().getApplicationInfo().dataDir, "shared_prefs");
		for (String strFile : dir.list()) {
			String strName = strFile.replace(".xml", "");
			// commit writes at once, so the next read already sees the cleared store.
			s.app().getSharedPreferences(strName, 0).edit().clear().commit();
		}
	}

	/** The progress texts seen until the recovery ends */
	private List<String> recoverWatchingProgress() {
		// Yes without the harness's 250 ms of looper, to see the first steps
		touch(s.dialog().findViewById(R.id.btn_yes), SystemClock.uptimeMillis(), 1, 1);
		// Collects every progress text shown until the recovery ends.
		return s.watchProgress();
	}

	/** The recovery's progress texts, 00/58 to 57/58 */
	private List<String> loadingSteps() {
		List<String> listSteps = new ArrayList<String>();
		for (int i = 0; i < 58; i++) {
			// Two-digit step numbers, 00/58 to 57/58, passed as tip_loading's argument.
			listSteps.add(s.app().getString(R.string.tip_loading, String.format("%02d/58", i)));
		}
		return listSteps;
	}

	@Test
	public void connectShowsRecoverDialog() {
		s.launchMain(1, 1);
		// connect, unlike connectKeepingPhone, leaves the recover question open; until it is
		// answered, the unit has seen only the link ack.
		s.connect(1);
		assertEquals(str(R.string.tip_recover_custom_memory_params), s.dialogText(R.id.tv_message));
		assertEquals(Arrays.asList(LINK_ACK), s.unit().log());
		assertTrue(s.service().isConnected());
		// The soft-connect flag must be set both in memory and in the store.
		assertTrue(s.app().isUsbSoftConnect());
		assertTrue(s.app().isUsbSoftConnectSp(s.app()));
		assertEquals(1, s.app().getZ3Ver());
	}

	/** Plugged in while the app is away (Home), the unit's question waits until the app is back */
	@Test
	public void connectWhileAwayAsksOnReturn() {
		s.launchMain(1, 1);
		// The unit is attached after leaving. The link completes while the app is away, but the
		// question is held, marked by isShowRecoverUI, until comeBack.
		s.leave().attach(1);
		s.waitFor("link", 5000, () -> s.unit().isLinked() && s.app().isUsbSoftConnect());
		s.run(300);
		assertNull(s.dialog());
		assertTrue(s.app().isShowRecoverUI());
		s.comeBack();
		assertEquals(str(R.string.tip_recover_custom_memory_params), s.dialogText(R.id.tv_message));
	}

	/** The unit's active check gets one ack */
	@Test
	public void activeCheckIsAckedOnce() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		int nFrom = s.unit().log().size();
		s.unit().activeCheck();
		// Counting from nFrom, the extra 500 ms must not add a second ack.
		s.waitFor("ack", 2000, () -> s.logFrom(nFrom).contains(LINK_ACK));
		s.run(500);
		assertEquals(1, Collections.frequency(s.logFrom(nFrom), LINK_ACK));
	}

	/** After the service's end has cleared the receive queue, a late read finds no data */
	@Test
	public void receiveQueueReadAfterItsEndIsEmpty() {
		Buffer.init();
		// init then deinit with nothing read; a read afterwards must give null.
		Buffer.deinit();
		assertNull(Buffer.rxbuf_getchar());
	}

	/** Memory 3 saved to a version-0 unit, the app's stores emptied, then recovered from the unit */
	@Test
	public void recoverBringsBackWhatTheUnitKeeps() {
		// Memory index 2 is the one labelled label_custom_memory3.
		s.app().setCurMemoryIndex(2);
		changeMemory(2, 200, 10, 3.5f);
		s.launchMain(1, 1);
		s.connect(0);
		assertEquals(0, s.app().getZ3Ver());
		// No declines recovery, so memory 2's values on the phone are then saved to the unit.
		s.tapDialog(R.id.btn_no);
		tapSaveYes();
		// Save turning disabled again marks the save as done.
		s.waitFor("save", 10000, () -> !s.top().findViewById(R.id.btn_save).isEnabled());
		clearStores();
		// With every store emptied, the app falls back to memory 0 and a cutoff of 125.
		assertEquals(0, s.app().getCurMemoryIndex());
		assertEquals(125f, SpCo.getCoHpfCutOff(s.app(), 2, 1), 0);
		// Detached and attached again, so the recover question is asked anew.
		s.detach();
		s.connect(0);

		// Yes recovers from the unit: the memory index, the crossover (both stored and local
		// values), the delay and the equalizer come back, and nothing is left to save.
		s.tapDialog(R.id.btn_yes);
		s.waitFor("recovery", 10000, () -> !s.app().isLoading() && null == s.dialog());

		assertEquals(2, s.app().getCurMemoryIndex());
		assertEquals(200f, SpCo.getCoHpfCutOff(s.app(), 2, 1), 0);
		assertEquals(200f, SpCo.getCoHpfCutOffLocal(s.app(), 2, 1), 0);
		assertEquals(10 * 0.7f, SpTa.getTaDelayParams(s.app(), 2, 0, 2), 0);
		assertEquals(3.5f, SpGeqUser.getGeqUserFreqs(s.app(), 2, 3, 31)[4], 0);
		assertEquals(str(R.string.label_custom_memory3), ((TextView) s.top().findViewById(R.id.tv_custom_memory)).getText().toString());
		assertFalse(s.top().findViewById(R.id.btn_save).isEnabled());
	}

	@Test
	public void declineSendsCancelTaInitAndMemory() {
		s.app().setCurMemoryIndex(1);
		s.launchMain(1, 1);
		s.connect(1);
		s.tapDialog(R.id.btn_no);
		// Declining must send, in this order, the recover reply, the FD/TD init and the memory
		// select; the unit's other()[6] then holds the app's memory index 1.
		s.waitFor("memory select", 2000, () -> s.unit().log().size() >= 4);
		assertEquals(Arrays.asList(LINK_ACK, RECOVER, TA_INIT_FDTD, SET_CM_SEL), s.unit().log());
		assertEquals(1, s.unit().other()[6]);
		assertNull(s.dialog());
		assertFalse(s.app().isLoading());
	}

	@Test
	public void recoveryTimesOutWhenUnitStopsAnswering() {
		s.launchMain(1, 1);
		s.connect(1);
		// Silenced before Yes: progress shows, and within 7 s the error dialog replaces it, about
		// 5 s after the last frame (see watchdogRearmedByEachFrame).
		s.unit().setSilent(true);
		s.tapDialog(R.id.btn_yes);
		assertTrue(s.dialog() instanceof ProgressDialog);
		s.waitFor("error dialog", 7000, () -> s.dialog() instanceof RecoverParamsErrorDialog);
		assertEquals(str(R.string.error_recover_custom_memory_params), s.dialogText(R.id.tv_warn_info));
		assertFalse(s.app().isLoading());
	}

	/** A process that died connected left its stored flag set: the next launch warns, once */
	@Test
	public void staleSoftConnectWarnsOnce() {
		// Stored flags as a process that died while connected would leave them; the notice and
		// speaker setup are marked done so the launch goes on to main.
		s.app().setUsbSoftConnectSp(s.app(), true);
		s.app().setNeedShowNoticeFirst(s.app(), false);
		s.app().setSpeakerSet(s.app(), true);
		s.launch();
		s.waitFor("reconnect warning", 3000, () -> s.dialog() instanceof WarnDialog);
		assertEquals(str(R.string.error_reconnect_with_z3), s.dialogText(R.id.tv_warn_info));
		// The warning clears the stored flag, so only this launch warns.
		assertFalse(s.app().isUsbSoftConnectSp(s.app()));
		s.tapDialog(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);
		// After the warning, a new connect must behave normally and ask to recover.
		s.connect(1);
		assertEquals(str(R.string.tip_recover_custom_memory_params), s.dialogText(R.id.tv_message));
	}

	@Test
	public void disconnectClearsFlagsAndFailsRunningSave() {
		// the save waits for the ack of its first frame when the unit is unplugged
		int nFrom = saveToSilentUnit();
		// A size of 2 means CM_SAVE_START plus the first save frame, which waits for an ack that
		// never comes.
		s.waitFor("first save frame", 5000, () -> s.logFrom(nFrom).size() == 2);
		s.detach();
		s.waitFor("save error", 5000, () -> s.dialog() instanceof WarnDialog);
		assertEquals(str(R.string.error_save), s.dialogText(R.id.tv_warn_info));
		// Unplugging clears the connection and both soft-connect flags; Save stays enabled because
		// nothing was saved.
		assertFalse(s.service().isConnected());
		assertFalse(s.app().isUsbSoftConnect());
		assertFalse(s.app().isUsbSoftConnectSp(s.app()));
		assertTrue(s.top().findViewById(R.id.btn_save).isEnabled());
	}

	@Test
	public void saveSendsThirteenAckedFrames() {
		changeMemory(0, 200, 10, 3.5f);
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		int nFrom = s.unit().log().size();
		tapSaveYes();
		// Save becomes disabled once every frame has been acked.
		s.waitFor("save", 10000, () -> !s.top().findViewById(R.id.btn_save).isEnabled());
		List<Integer> listFrames = new ArrayList<Integer>(Arrays.asList(CM_SAVE_START));
		listFrames.addAll(saveFrames());
		// Compared as hex strings, so a mismatch prints readable frame codes.
		assertEquals(hex(listFrames), hex(s.logFrom(nFrom)));
		assertEquals(str(R.string.tip_save_ok), ShadowToast.getTextOfLatestToast());
		// Phone memory 0 lands in unit memory 1: co(1, …), taCodes(1) and geqUser(1, …).
		// backSavesEveryChangedMemory likewise puts phone memory 1 in unit memory 2.
		assertEquals(200f, s.unit().co(1, 2)[4], 0);
		assertEquals(10, s.unit().taCodes(1)[2]);
		assertEquals(3.5f, s.unit().geqUser(1, 4)[4], 0);
		// A successful save clears the need-save flag.
		assertFalse(SpCo.isNeedSaveCoParams(s.app(), 0, 1));
	}

	@Test
	public void saveThenSwitchMemory() {
		changeMemory(0, 200, 10, 3.5f);
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		int nFrom = s.unit().log().size();
		s.tap(R.id.tv_custom_memory);
		// Switching memory with unsaved changes asks first. Yes saves memory 0, then selects
		// memory index 2 and sends the init.
		s.tapPopupRow(2);
		assertEquals(str(R.string.tip_custom_memory_changed), s.dialogText(R.id.tv_message));
		s.tapDialog(R.id.btn_yes);
		s.waitFor("memory switch", 10000, () -> s.unit().other()[6] == 2);
		List<Integer> listFrames = new ArrayList<Integer>(Arrays.asList(CM_SAVE_START));
		listFrames.addAll(saveFrames());
		listFrames.addAll(Arrays.asList(SET_CM_SEL, TA_INIT_FDTD));
		// other()[6] can read 2 before the trailing init is logged, so this waits for the whole
		// list.
		s.waitFor("TA init", 2000, () -> s.logFrom(nFrom).size() == listFrames.size());
		assertEquals(hex(listFrames), hex(s.logFrom(nFrom)));
		assertEquals(200f, s.unit().co(1, 2)[4], 0);
		assertEquals(2, s.app().getCurMemoryIndex());
		assertEquals(str(R.string.label_custom_memory3), ((TextView) s.top().findViewById(R.id.tv_custom_memory)).getText().toString());
	}

	@Test
	public void backSavesEveryChangedMemory() {
		changeMemory(0, 200, 10, 3.5f);
		changeMemory(1, 160, 20, -2f);
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		int nFrom = s.unit().log().size();
		// Back with two changed memories asks once. Yes sends one CM_SAVE_START followed by both
		// memories' frames, and the app then closes.
		s.back();
		assertEquals(str(R.string.tip_custom_memory_changed), s.dialogText(R.id.tv_message));
		s.tapDialog(R.id.btn_yes);
		s.waitFor("app closed", 10000, () -> null == s.top());
		List<Integer> listFrames = new ArrayList<Integer>(Arrays.asList(CM_SAVE_START));
		listFrames.addAll(saveFrames());
		listFrames.addAll(saveFrames());
		assertEquals(hex(listFrames), hex(s.logFrom(nFrom)));
		assertEquals(200f, s.unit().co(1, 2)[4], 0);
		assertEquals(160f, s.unit().co(2, 2)[4], 0);
		assertEquals(20, s.unit().taCodes(2)[2]);
		assertEquals(-2f, s.unit().geqUser(2, 4)[4], 0);
	}

	@Test
	public void memoryLockAndIntelligentReachUnit() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		s.tap(R.id.tv_custom_memory);
		// Popup row 3 selects memory index 3, which the unit must store in other()[6].
		s.tapPopupRow(3);
		s.waitFor("memory select", 2000, () -> s.unit().other()[6] == 3);
		s.tap(R.id.btn_lock_operation);
		s.waitFor("lock", 2000, () -> s.unit().log().contains(SET_LOCK));
		assertEquals(0x07, s.unit().other()[7]);
		// The intelligent switch goes from on to off: the unit reads 0 and the stored setting
		// reads false.
		s.tap(R.id.btn_intelligent_tune_onoff);
		s.waitFor("intelligent switch", 2000, () -> s.unit().log().contains(SET_IT_ONOFF));
		assertEquals(0, s.unit().other()[0]);
		assertFalse(s.app().getIntelligentOnOff(s.app()));
	}

	@Test
	public void speakerSetReachesUnit() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		s.tap(R.id.btn_settings);
		// Settings menu row 1 opens speaker settings; the two icon taps pick a setup whose code
		// the unit stores in other()[5].
		s.tapPopupRow(1);
		s.runUntil(jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings.class);
		s.tap(R.id.iv_settings2);
		s.tap(R.id.iv_swf_lr);
		s.tap(R.id.btn_set);
		s.waitFor("speaker code", 2000, () -> s.unit().log().contains(SET_SPEAKER));
		assertEquals(20, s.unit().other()[5]);
		// Set returns to main.
		s.runUntil(ZTuneMain.class);
	}

	/** Each save frame waits for the unit's ack of the one before: a silent unit gets only the first */
	@Test
	public void saveFramesWaitForAcks() {
		int nFrom = saveToSilentUnit();
		// 1.5 s with no ack: only the start frame and the first save frame are logged, and the
		// progress dialog still shows.
		s.run(1500);
		assertEquals(hex(Arrays.asList(CM_SAVE_START, SAVE_CO_FDTD)), hex(s.logFrom(nFrom)));
		assertTrue(s.dialog() instanceof ProgressDialog);
	}

	/** The 58 frames come one per request, in order, and the progress follows them from 00 to 57 */
	@Test
	public void recoveryRunsInOrderWithProgress() {
		s.launchMain(1, 1);
		s.connect(1);
		// Every loading text must appear, in order, with none skipped.
		assertEquals(loadingSteps(), recoverWatchingProgress());
		// the start, then one request after each of the 58 frames
		s.waitFor("59 requests", 2000, () -> 59 == Collections.frequency(s.unit().log(), RECOVER));
	}

	/** Leaving during a recovery aborts it; coming back runs it again from the start to the unit's values */
	@Test
	public void recoveryAbortedOnLeaveRestartsOnReturn() {
		// A phone value that differs from the unit's, so the restarted recovery visibly overwrites
		// it with the unit's 125.
		SpCo.setCoHpfCutOff(s.app(), 0, 1, 200f);
		s.launchMain(1, 1);
		s.connect(1);
		s.tapDialog(R.id.btn_yes);
		s.waitFor("20 requests", 5000, () -> Collections.frequency(s.unit().log(), RECOVER) >= 20);
		s.leave();
		// Leaving mid-recovery stops the loading and marks a reload as needed.
		assertFalse(s.app().isLoading());
		assertTrue(s.app().isNeedReload());
		// comeBack must run the recovery again from 00/58.
		s.run(300).comeBack();

		assertEquals(loadingSteps(), s.watchProgress());
		assertEquals("the unit's value", 125f, SpCo.getCoHpfCutOff(s.app(), 0, 1), 0);
	}

	/** Every recovery frame re-arms the 5 s watchdog; it fires 5 s after the last one */
	@Test
	public void watchdogRearmedByEachFrame() {
		s.launchMain(1, 1);
		s.connect(1);
		s.tapDialog(R.id.btn_yes);
		// the unit stops after 40 requests, at least 40 frame gaps (1 s) after the start
		s.waitFor("40 requests", 5000, () -> Collections.frequency(s.unit().log(), RECOVER) >= 40);
		s.unit().setSilent(true);
		long nSilent = System.currentTimeMillis();
		assertTrue(s.app().isLoading());
		s.waitFor("error dialog", 8000, () -> s.dialog() instanceof RecoverParamsErrorDialog);
		// More than 4.5 s passes from silencing to the error. The watchdog therefore counts from
		// the last frame, not from the start of the recovery, which was at least 1 s earlier and
		// would have fired sooner.
		assertTrue(System.currentTimeMillis() - nSilent > 4500);
	}
}
