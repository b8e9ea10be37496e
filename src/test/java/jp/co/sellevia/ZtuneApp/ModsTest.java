/*
 * Drives intelligent tune, hands-free mode and custom memory copy from the main screen with
 * ZTuneStart. It checks what the app stores and which frame codes reach the unit's log. With the
 * unit connected, a test takes the log size before acting and compares only the later frames via
 * logFrom; the unit's other(), co() and geqUser() arrays show what it received. Longer jobs are
 * awaited with waitFor, on a condition with a time limit, then run a little longer. Without the
 * unit, tests check stored choices, defaults and what the screens allow.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.hex;
import static jp.co.sellevia.ZtuneApp.ZTuneStart.proSaveFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerel.ztune.dialog.ProgressDialog;
import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.co.sellevia.ZtuneApp.module.Z3CustomMemoryCopy;
import jp.co.sellevia.ZtuneApp.module.Z3HandsFreeMode;
import jp.co.sellevia.ZtuneApp.module.Z3IntelligentTune;

/**
 * Intelligent tune, hands-free mode and custom memory copy, driven from the main screen, with the
 * Z3 unit stand-in plugged in for the jobs and without it for the rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {
	/**
	 * Frame codes as they appear in the unit's log; tests compare only their order and count.
	 */
	private static final int IT_SR = 0x6003, IT_VB = 0x6004, IT_RC = 0x6005, IT_TF = 0x6006;
	private static final int FIR_IIR = 0x6009, MEMORY_COPY = 0x600A, GEQ_PRO_START = 0x1400, SAVE_CO_FDTD = 0x1110;

	private final ZTuneStart s = new ZTuneStart();

	@After
	public void tearDown() {
		s.close();
	}

	/** The rows' names, the checked one marked with a star */
	private String rows(ListView lvList) {
		// Reads only the rows the list has laid out; for example, "On;*Off;" means two rows with
		// Off checked.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lvList.getChildCount(); i++) {
			View row = lvList.getChildAt(i);
			boolean isChecked = View.VISIBLE == row.findViewById(R.id.iv_checked).getVisibility();
			sb.append(isChecked ? "*" : "").append(((TextView) row.findViewById(R.id.tv_item)).getText()).append(';');
		}
		return sb.toString();
	}

	private boolean isSelected(int nId) {
		// A button counts as selected when its text is dark green.
		int nColor = ((Button) s.top().findViewById(nId)).getCurrentTextColor();
		return s.app().getResources().getColor(R.color.dark_green) == nColor;
	}

	/** Main with the unit plugged in (phone's settings kept), then hands-free mode from the menu, On picked */
	private void openHandsFreeOn() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		s.tap(R.id.btn_settings);
		s.tapPopupRow(3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		// Row 0 of the mode list is On.
		s.tapRow((ListView) hf.findViewById(R.id.lv_busi), 0);
	}

	/** The first tap of a group sends even its selected button; a repeat of the selection sends nothing */
	@Test
	public void intelligentTuneStoresAndSendsEachChoice() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		s.tap(R.id.iv_intelligent_tune);
		s.runUntil(Z3IntelligentTune.class);
		// Frames before this point belong to launch and connect; logFrom(nFrom) leaves them out.
		int nFrom = s.unit().log().size();
		assertTrue(isSelected(R.id.btn_virtual_bass_off));
		// The first tap on the already selected off button still sends IT_VB; its repeat sends
		// nothing, as does the second vintage2 tap.
		s.tap(R.id.btn_virtual_bass_off);
		s.tap(R.id.btn_virtual_bass_off);
		s.tap(R.id.btn_sound_restorer_high);
		s.tap(R.id.btn_virtual_bass_low);
		s.tap(R.id.btn_reverb_control_mid);
		s.tap(R.id.btn_tone_filter_vintage2);
		s.tap(R.id.btn_tone_filter_vintage2);

		s.waitFor("tone filter", 2000, () -> s.logFrom(nFrom).contains(IT_TF));
		s.run(200);
		// VB from the first tap, then SR (high), VB (low), RC (mid) and TF (vintage2).
		assertEquals(hex(Arrays.asList(IT_VB, IT_SR, IT_VB, IT_RC, IT_TF)), hex(s.logFrom(nFrom)));
		// Elements 1 to 4 of the unit's array and params 0 to 3 both run sound restorer, virtual
		// bass, reverb, tone filter, with high = 3, low = 1, mid = 2 and vintage2 = 4.
		assertEquals("[3, 1, 2, 4]", Arrays.toString(Arrays.copyOfRange(s.unit().other(), 1, 5)));
		assertEquals(3, s.app().getIntelligentParams(s.app(), 0));
		assertEquals(1, s.app().getIntelligentParams(s.app(), 1));
		assertEquals(2, s.app().getIntelligentParams(s.app(), 2));
		assertEquals(4, s.app().getIntelligentParams(s.app(), 3));
		assertTrue(isSelected(R.id.btn_sound_restorer_high));
		assertFalse(isSelected(R.id.btn_sound_restorer_off));
		assertTrue(isSelected(R.id.btn_tone_filter_vintage2));
		assertFalse(isSelected(R.id.btn_tone_filter_off));

		s.tap(R.id.btn_back);
		s.runUntil(ZTuneMain.class);
	}

	/** Stored values are narrowed to a byte, then out-of-range ones fall back (tone filter to "off"); TD on hides two rows */
	@Test
	public void intelligentTuneDefaultsClampsAndTdRows() {
		// 259 narrowed to a byte is 259 - 256 = 3, which is high. Reverb 4 and tone filter 7 are
		// out of range and fall back to off, as does virtual bass with nothing stored.
		s.app().setIntelligentParams(s.app(), 0, 259);
		s.app().setIntelligentParams(s.app(), 2, 4);
		s.app().setIntelligentParams(s.app(), 3, 7);
		s.app().setTDEnable(true);
		s.launchMain(1, 1);
		s.tap(R.id.iv_intelligent_tune);
		s.runUntil(Z3IntelligentTune.class);

		assertTrue(isSelected(R.id.btn_sound_restorer_high));
		assertTrue(isSelected(R.id.btn_virtual_bass_off));
		assertTrue(isSelected(R.id.btn_reverb_control_off));
		assertTrue(isSelected(R.id.btn_tone_filter_off));
		// TD on hides the reverb and tone filter rows but keeps their space.
		assertEquals(View.VISIBLE, s.top().findViewById(R.id.btn_virtual_bass_off).getVisibility());
		assertEquals(View.INVISIBLE, s.top().findViewById(R.id.linearlayout_reverb_control).getVisibility());
		assertEquals(View.INVISIBLE, s.top().findViewById(R.id.linearlayout_tone_filter).getVisibility());
		// unplugged, a choice is still stored
		s.tap(R.id.btn_virtual_bass_mid);
		assertEquals(2, s.app().getIntelligentParams(s.app(), 1));
	}

	/** A unit that needs TD data gets the full save (start, 4 memories, 8 pro channels), then the wait */
	@Test
	public void handsFreeOnSendsTdDataAndWaits() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		// After connecting, the send-TD flag is on, so On sends the full save.
		assertTrue(s.app().getSendTdFlag());
		s.tap(R.id.btn_settings);
		s.tapPopupRow(3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		ListView lvModes = (ListView) hf.findViewById(R.id.lv_busi);
		assertEquals("On;*Off;", rows(lvModes));
		// OK is off until a mode is picked.
		assertFalse(hf.findViewById(R.id.btn_ok).isEnabled());
		s.tapRow(lvModes, 0);
		assertEquals("*On;Off;", rows(lvModes));
		assertTrue(hf.findViewById(R.id.btn_ok).isEnabled());
		int nFrom = s.unit().log().size();
		s.tap(R.id.btn_ok);

		// 61 frames make the whole save; the progress dialog then shows step 11 of 12, while TD
		// still reads off.
		s.waitFor("pro channels", 10000, () -> s.logFrom(nFrom).size() == 61);
		assertTrue(s.dialog() instanceof ProgressDialog);
		assertEquals(s.app().getString(R.string.tip_saving_percent, "11/12"), s.dialogText(R.id.tv_info));
		assertFalse(s.app().isTDEnable());
		s.runUntil(ZTuneMain.class);
		assertEquals(hex(proSaveFrames()), hex(s.logFrom(nFrom)));
		// The unit's element 9 follows the mode: 1 after On, 0 after Off (see
		// handsFreeModeSwitchOnly). Once done, TD is on and the send flag is cleared.
		assertEquals(1, s.unit().other()[9]);
		assertTrue(s.app().isTDEnable());
		assertFalse(s.app().getSendTdFlag());
	}

	/** Away and back while a done save waits, nothing starts the wait of an interrupted save */
	@Test
	public void handsFreeReturnAfterTheSaveStartsNoSecondWait() {
		openHandsFreeOn();
		int nFrom = s.unit().log().size();
		s.tap(R.id.btn_ok);
		// Waits until all 61 frames are out and the app is no longer saving.
		s.waitFor("the save's end", 10000, () -> s.logFrom(nFrom).size() == 61 && !s.app().isSaving());
		// the save thread reports its result just after it stops saving
		s.run(200);

		// Coming back shows the finished save's last step, 11/12, rather than a restarted wait,
		// and main follows.
		s.leave().comeBack().run(300);
		assertEquals(s.app().getString(R.string.tip_saving_percent, "11/12"), s.dialogText(R.id.tv_info));
		s.runUntil(ZTuneMain.class);
	}

	/** Off, or On with the unit's TD data in place, only switches the mode */
	@Test
	public void handsFreeModeSwitchOnly() {
		s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		int nFrom = s.unit().log().size();
		s.tap(R.id.btn_settings);
		s.tapPopupRow(3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		// With the send flag cleared, On needs no TD data and only switches the mode.
		s.app().setSendTdFlag(false);
		s.tapRow((ListView) hf.findViewById(R.id.lv_busi), 0);
		s.tap(R.id.btn_ok);
		assertEquals(s.app().getString(R.string.tip_saving_current_settings), s.dialogText(R.id.tv_info));
		s.runUntil(ZTuneMain.class);
		assertEquals(1, s.unit().other()[9]);
		assertTrue(s.app().isTDEnable());

		// The flag is on again, but Off is chosen, so no TD data goes either; the whole log since
		// nFrom is two FIR_IIR frames, one per switch.
		s.app().setSendTdFlag(true);
		s.tap(R.id.btn_settings);
		s.tapPopupRow(3);
		hf = s.runUntil(Z3HandsFreeMode.class);
		s.tapRow((ListView) hf.findViewById(R.id.lv_busi), 1);
		s.tap(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);
		assertEquals(hex(Arrays.asList(FIR_IIR, FIR_IIR)), hex(s.logFrom(nFrom)));
		assertEquals(0, s.unit().other()[9]);
		assertFalse(s.app().isTDEnable());
	}

	/** Leaving while the memories are sent stops the save; coming back sends it all again */
	@Test
	public void handsFreeInterruptedApplyResumes() {
		openHandsFreeOn();
		int nFrom = s.unit().log().size();
		// A silent unit answers nothing, so the save stops after its first two frames.
		s.unit().setSilent(true);
		s.tap(R.id.btn_ok);
		s.waitFor("first save frame", 3000, () -> s.logFrom(nFrom).size() == 2);

		// Leaving for 500 ms stops the save, and coming back restarts it from GEQ_PRO_START with
		// all 61 frames. The log therefore holds the first try's 2 frames followed by the full
		// save.
		s.leave().run(500).comeBack();
		s.unit().setSilent(false);
		s.waitFor("progress again", 2000, () -> s.dialog() instanceof ProgressDialog);
		s.runUntil(ZTuneMain.class);
		List<Integer> listLog = s.logFrom(nFrom);
		assertEquals(hex(Arrays.asList(GEQ_PRO_START, SAVE_CO_FDTD, GEQ_PRO_START)), hex(listLog.subList(0, 3)));
		assertEquals(2 + 61, listLog.size());
		assertTrue(s.app().isTDEnable());
	}

	/** Unplugged: TD on preselects On, the choice is kept in memory only; version 0 keeps the item shut */
	@Test
	public void handsFreeWithoutUnit() {
		s.app().setTDEnable(true);
		s.launchMain(1, 1);
		// each screen's bind runs the service's start here, which reports "unplugged" and sets version 1
		s.run(100);
		// Version 0 keeps row 3 shut: main stays on top and the menu stays open.
		s.app().setZ3Ver(0);
		s.tap(R.id.btn_settings);
		s.tapPopupRow(3);
		assertSame(ZTuneMain.class, s.top().getClass());
		assertNotNull(s.popup());

		s.app().setZ3Ver(1);
		s.tapPopupRow(3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		ListView lvModes = (ListView) hf.findViewById(R.id.lv_busi);
		// TD on preselects On, though no unit is connected.
		assertEquals("*On;Off;", rows(lvModes));
		s.tapRow(lvModes, 1);
		s.tap(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);
		assertFalse(s.app().isTDEnable());
	}

	/** Memory 4 saved, then memory 1 chosen on main: memory 4 copied into memory 1, in the app and the unit */
	@Test
	public void memoryCopyCopiesTheChosenMemory() {
		// Memory 4 (index 3) is current, with an unsaved CO change (HPF cut-off 200) and a GEQ
		// curve with 4.5 dB at band 5 of channel 6.
		s.app().setCurMemoryIndex(3);
		SpCo.setCoHpfCutOff(s.app(), 3, 1, 200f);
		SpCo.setNeedSaveCoParams(s.app(), 3, 1, true);
		float[] arrCurve = new float[31];
		arrCurve[5] = 4.5f;
		SpGeqUser.setGeqUserFreqs(s.app(), 3, 6, 31, arrCurve);
		SpGeqUser.setNeedSaveGeqUserParams(s.app(), 3, 6, 2);
		ZTuneMain main = s.launchMain(1, 1);
		s.connectKeepingPhone(1);
		s.tap(R.id.tv_custom_memory);
		// Choosing memory 1 prompts. Yes, with the unit connected, saves memory 4 and switches;
		// the wait ends once both the unit's element 6 and the app show index 0.
		s.tapPopupRow(0);
		s.tapDialog(R.id.btn_yes);
		s.waitFor("memory switch", 10000, () -> 0 == s.unit().other()[6] && 0 == s.app().getCurMemoryIndex());
		s.run(300);
		assertFalse(main.findViewById(R.id.btn_save).isEnabled());
		int nFrom = s.unit().log().size();

		s.tap(R.id.btn_custom_memory_copy);
		Z3CustomMemoryCopy copy = s.runUntil(Z3CustomMemoryCopy.class);
		assertEquals(s.app().getString(R.string.tip_custom_memory_copy1),
				((TextView) copy.findViewById(R.id.tv_tips)).getText().toString());
		ListView lvMemories = (ListView) copy.findViewById(R.id.lv_busi);
		// The list offers the other three memories, with the first preselected; row 2 is memory 4.
		assertEquals("*Custom memory 2;Custom memory 3;Custom memory 4;", rows(lvMemories));
		s.tapRow(lvMemories, 2);
		assertEquals("Custom memory 2;Custom memory 3;*Custom memory 4;", rows(lvMemories));
		s.tap(R.id.btn_ok);
		assertEquals(s.app().getString(R.string.tip_saving_current_settings), s.dialogText(R.id.tv_info));

		s.runUntil(ZTuneMain.class);
		// The whole copy goes as one MEMORY_COPY frame.
		assertEquals(hex(Arrays.asList(MEMORY_COPY)), hex(s.logFrom(nFrom)));
		// The unit's accessors count memory and channel from 1, so app memory 0 channel 1 is co(1,
		// 2), and GEQ channel 6 is geqUser(1, 7).
		assertEquals(200f, s.unit().co(1, 2)[4], 0f);
		assertEquals(4.5f, s.unit().geqUser(1, 7)[5], 0f);
		assertEquals(200f, SpCo.getCoHpfCutOff(s.app(), 0, 1), 0f);
		assertEquals(4.5f, SpGeqUser.getGeqUserFreqs(s.app(), 0, 6, 31)[5], 0f);
		// The copied values are unsaved in memory 1, so save lights again.
		assertTrue(main.findViewById(R.id.btn_save).isEnabled());
	}

	/**
	 * The copy takes the source's saved values, not its unsaved edits; TD slopes only for unit
	 * version 1; every CO channel, TA vehicle and GEQ channel of the current memory is marked.
	 */
	@Test
	public void memoryCopyTakesSavedValuesAndMarksEverything() {
		// Memory 2 (index 1), the first row, is the default source. Its saved Local values
		// (cut-off 400, TD slope -24, a TA mute) differ from its current cut-off of 800.
		SpCo.setCoHpfCutOffLocal(s.app(), 1, 2, 400f);
		SpCo.setCoHpfCutOff(s.app(), 1, 2, 800f);
		SpCo.setCoHpfSlopeTDLocal(s.app(), 1, 0, -24f);
		SpCo.setCoHpfSlopeTD(s.app(), 0, 0, -36f);
		SpTa.setTaMuteParamsLocal(s.app(), 1, 4, 7, 1);
		s.launchMain(1, 1);
		s.tap(R.id.btn_custom_memory_copy);
		s.runUntil(Z3CustomMemoryCopy.class);
		// after the screen's bind has set version 1 (see handsFreeWithoutUnit)
		s.run(100);
		// With version 0 the TD slope is not copied, so memory 0 keeps its -36.
		s.app().setZ3Ver(0);
		s.tap(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);

		assertEquals(400f, SpCo.getCoHpfCutOff(s.app(), 0, 2), 0f);
		assertEquals(-36f, SpCo.getCoHpfSlopeTD(s.app(), 0, 0), 0f);
		assertEquals(1, SpTa.getTaMuteParams(s.app(), 0, 4, 7));
		// 17 marks: 4 CO channels, 5 TA vehicles and 8 GEQ channels, with the GEQ ones at 2.
		boolean[] arrMarks = new boolean[17];
		for (int i = 0; i < 4; i++) {
			arrMarks[i] = SpCo.isNeedSaveCoParams(s.app(), 0, i);
		}
		for (int i = 0; i < 5; i++) {
			arrMarks[4 + i] = SpTa.isNeedSaveTaParams(s.app(), 0, i);
		}
		for (int i = 0; i < 8; i++) {
			arrMarks[9 + i] = 2 == SpGeqUser.isNeedSaveGeqUserParams(s.app(), 0, i);
		}
		boolean[] arrAll = new boolean[17];
		Arrays.fill(arrAll, true);
		assertTrue(Arrays.equals(arrAll, arrMarks));
	}
}
