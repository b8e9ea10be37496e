package jp.co.sellevia.ZtuneApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.sellevia.ZtuneApp.module.Z3CustomMemoryCopy;
import jp.co.sellevia.ZtuneApp.module.Z3HandsFreeMode;
import jp.co.sellevia.ZtuneApp.module.Z3IntelligentTune;

/**
 * Intelligent tune, hands-free mode and custom memory copy, driven from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {
	private final ZTuneStart s = new ZTuneStart();

	@After
	public void tearDown() {
		s.close();
	}

	/** A returning user: past the first notice and the speaker setup, on the main screen */
	private ZTuneMain startMain() {
		s.app().setNeedShowNoticeFirst(s.app(), false);
		s.app().setSpeakerSet(s.app(), true);
		s.app().setSpeakerSettingsIdx(s.app(), 1, 1);
		s.launch();
		return s.runUntil(ZTuneMain.class);
	}

	/**
	 * A tap on a list row: touch events on the list at the row's centre. The list clicks after its
	 * pressed-state time on the looper's clock, so this runs until that clock has moved on.
	 */
	private void tapRow(ListView lvList, int nPos) {
		View row = lvList.getChildAt(nPos - lvList.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long nDown = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(nDown, nDown, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(nDown, nDown + 50, MotionEvent.ACTION_UP, x, y, 0);
		lvList.dispatchTouchEvent(down);
		lvList.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		while (SystemClock.uptimeMillis() < nDown + 250) {
			s.run(10);
		}
	}

	/** The rows' names and which one carries the check mark */
	private String rows(ListView lvList) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lvList.getChildCount(); i++) {
			View row = lvList.getChildAt(i);
			boolean isChecked = View.VISIBLE == row.findViewById(R.id.iv_checked).getVisibility();
			sb.append(isChecked ? "*" : "").append(((TextView) row.findViewById(R.id.tv_item)).getText()).append(';');
		}
		return sb.toString();
	}

	private boolean isSelected(int nId) {
		int nColor = ((Button) s.top().findViewById(nId)).getCurrentTextColor();
		return s.app().getResources().getColor(R.color.dark_green) == nColor;
	}

	@Test
	public void intelligentTuneStoresEachChoice() {
		startMain();
		s.tap(R.id.iv_intelligent_tune);
		s.runUntil(Z3IntelligentTune.class);
		assertTrue(isSelected(R.id.btn_sound_restorer_off));
		assertTrue(isSelected(R.id.btn_tone_filter_off));

		s.tap(R.id.btn_sound_restorer_high);
		s.tap(R.id.btn_virtual_bass_low);
		s.tap(R.id.btn_reverb_control_mid);
		s.tap(R.id.btn_tone_filter_vintage2);

		assertTrue(isSelected(R.id.btn_sound_restorer_high));
		assertFalse(isSelected(R.id.btn_sound_restorer_off));
		assertTrue(isSelected(R.id.btn_tone_filter_vintage2));
		assertFalse(isSelected(R.id.btn_tone_filter_off));
		assertEquals(3, s.app().getIntelligentParams(s.app(), 0));
		assertEquals(1, s.app().getIntelligentParams(s.app(), 1));
		assertEquals(2, s.app().getIntelligentParams(s.app(), 2));
		assertEquals(4, s.app().getIntelligentParams(s.app(), 3));

		s.tap(R.id.btn_back);
		s.runUntil(ZTuneMain.class);
	}

	/**
	 * Stored values are narrowed to a byte and clamped (tone filter to "off"); the first tap on the
	 * already selected button still stores it; with TD on the reverb and tone rows are hidden.
	 */
	@Test
	public void intelligentTuneDefaultsClampsAndTdRows() {
		s.app().setIntelligentParams(s.app(), 0, 259);
		s.app().setIntelligentParams(s.app(), 1, 4);
		s.app().setIntelligentParams(s.app(), 2, 255);
		s.app().setIntelligentParams(s.app(), 3, 7);
		s.app().setTDEnable(true);
		startMain();
		s.tap(R.id.iv_intelligent_tune);
		s.runUntil(Z3IntelligentTune.class);

		assertTrue(isSelected(R.id.btn_sound_restorer_high));
		assertTrue(isSelected(R.id.btn_virtual_bass_off));
		assertTrue(isSelected(R.id.btn_reverb_control_off));
		assertTrue(isSelected(R.id.btn_tone_filter_off));
		assertEquals(View.VISIBLE, s.top().findViewById(R.id.btn_virtual_bass_off).getVisibility());
		assertEquals(View.INVISIBLE, s.top().findViewById(R.id.linearlayout_reverb_control).getVisibility());
		assertEquals(View.INVISIBLE, s.top().findViewById(R.id.linearlayout_tone_filter).getVisibility());

		s.tap(R.id.btn_virtual_bass_off);
		assertEquals(0, s.app().getIntelligentParams(s.app(), 1));
		assertEquals(259, s.app().getIntelligentParams(s.app(), 0));
	}

	@Test
	public void handsFreeModeAppliesTheChosenRow() {
		startMain();
		s.tap(R.id.btn_settings);
		assertNotNull(s.popup());
		tapRow((ListView) s.popup().getContentView().findViewById(R.id.lv_busi), 3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		ListView lvModes = (ListView) hf.findViewById(R.id.lv_busi);
		assertEquals("On;*Off;", rows(lvModes));
		assertFalse(hf.findViewById(R.id.btn_ok).isEnabled());

		tapRow(lvModes, 0);
		assertEquals("*On;Off;", rows(lvModes));
		assertTrue(hf.findViewById(R.id.btn_ok).isEnabled());
		s.tap(R.id.btn_ok);

		s.runUntil(ZTuneMain.class);
		assertTrue(s.app().isTDEnable());
	}

	/** With TD on, On is preselected; choosing Off then clears TD; version 0 keeps the menu item shut */
	@Test
	public void handsFreeModePreselectionAndVersion() {
		s.app().setTDEnable(true);
		startMain();
		// each screen's bind runs the service's start here, which reports "unplugged" and sets version 1
		s.run(100);
		s.app().setZ3Ver(0);
		s.tap(R.id.btn_settings);
		ListView lvMenu = (ListView) s.popup().getContentView().findViewById(R.id.lv_busi);
		tapRow(lvMenu, 3);
		assertSame(ZTuneMain.class, s.top().getClass());
		assertNotNull(s.popup());

		s.app().setZ3Ver(1);
		tapRow(lvMenu, 3);
		Z3HandsFreeMode hf = s.runUntil(Z3HandsFreeMode.class);
		ListView lvModes = (ListView) hf.findViewById(R.id.lv_busi);
		assertEquals("*On;Off;", rows(lvModes));
		tapRow(lvModes, 1);
		s.tap(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);
		assertFalse(s.app().isTDEnable());
	}

	@Test
	public void memoryCopyCopiesTheChosenMemory() {
		s.app().setCurMemoryIndex(1);
		SpCo.setCoGainLLocal(s.app(), 2, 1, -6.5f);
		SpTa.setTaDelayParamsLocal(s.app(), 2, 0, 3, 120f);
		float[] arrCurve = new float[31];
		arrCurve[5] = 4.5f;
		SpGeqUser.setGeqUserFreqsLocal(s.app(), 2, 6, 31, arrCurve);
		ZTuneMain main = startMain();
		assertFalse(main.findViewById(R.id.btn_save).isEnabled());

		s.tap(R.id.btn_custom_memory_copy);
		Z3CustomMemoryCopy copy = s.runUntil(Z3CustomMemoryCopy.class);
		assertEquals(s.app().getString(R.string.tip_custom_memory_copy2),
				((TextView) copy.findViewById(R.id.tv_tips)).getText().toString());
		ListView lvMemories = (ListView) copy.findViewById(R.id.lv_busi);
		assertEquals("*Custom memory 1;Custom memory 3;Custom memory 4;", rows(lvMemories));
		tapRow(lvMemories, 1);
		assertEquals("Custom memory 1;*Custom memory 3;Custom memory 4;", rows(lvMemories));
		s.tap(R.id.btn_ok);
		assertEquals(s.app().getString(R.string.tip_saving_current_settings),
				((TextView) s.dialog().findViewById(R.id.tv_info)).getText().toString());

		s.runUntil(ZTuneMain.class);
		assertEquals(-6.5f, SpCo.getCoGainL(s.app(), 1, 1), 0f);
		assertEquals(120f, SpTa.getTaDelayParams(s.app(), 1, 0, 3), 0f);
		assertEquals(4.5f, SpGeqUser.getGeqUserFreqs(s.app(), 1, 6, 31)[5], 0f);
		assertTrue(main.findViewById(R.id.btn_save).isEnabled());
	}

	/**
	 * The copy takes the source's saved values, not its unsaved edits; TD slopes only for unit
	 * version 1; every CO channel, TA vehicle and GEQ channel of the current memory is marked.
	 */
	@Test
	public void memoryCopyTakesSavedValuesAndMarksEverything() {
		SpCo.setCoHpfCutOffLocal(s.app(), 1, 2, 400f);
		SpCo.setCoHpfCutOff(s.app(), 1, 2, 800f);
		SpCo.setCoHpfSlopeTDLocal(s.app(), 1, 0, -24f);
		SpCo.setCoHpfSlopeTD(s.app(), 0, 0, -36f);
		SpTa.setTaMuteParamsLocal(s.app(), 1, 4, 7, 1);
		startMain();
		s.tap(R.id.btn_custom_memory_copy);
		s.runUntil(Z3CustomMemoryCopy.class);
		s.run(100);
		s.app().setZ3Ver(0);
		s.tap(R.id.btn_ok);
		s.runUntil(ZTuneMain.class);

		assertEquals(400f, SpCo.getCoHpfCutOff(s.app(), 0, 2), 0f);
		assertEquals(-36f, SpCo.getCoHpfSlopeTD(s.app(), 0, 0), 0f);
		assertEquals(1, SpTa.getTaMuteParams(s.app(), 0, 4, 7));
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
