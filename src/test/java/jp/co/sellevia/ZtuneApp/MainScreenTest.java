/*
 * Walks through the first notice, speaker setup, the main screen and its title-bar menu with
 * ZTuneStart, tapping views, popup rows and dialog buttons as a person would. It checks the next
 * screen, the settings stored on ZTuneApp and SpCo, and which buttons are enabled. Several tests
 * store an unsaved mark or value before acting, to reach the prompts main shows on a memory
 * switch, a save or back. With no unit connected, each path that would save ends in the USB
 * warning instead.
 */
package jp.co.sellevia.ZtuneApp;

import static jp.co.sellevia.ZtuneApp.ZTuneStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.view.SlideSwitch;

import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * First notice, speaker setup, the main screen and the title-bar menu, used as a person would
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final ZTuneStart mStart = new ZTuneStart();
	private final ZTuneApp mApp = mStart.app();

	@After
	public void tearDown() {
		mStart.close();
	}

	private int imageOf(int nId) {
		// The shadow gives the resource id the ImageView's drawable was made from, so tests can
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) mStart.top().findViewById(nId)).getDrawable()).getCreatedFromResId();
	}

	private boolean enabled(int nId) {
		return mStart.top().findViewById(nId).isEnabled();
	}

	@Test
	public void firstNoticeStoresDoNotShowAgainAndOkGoesToSpeakerSetup() {
		mStart.launch().runUntil(ZTuneNoticeFirst.class);
		// The check box writes the flag at once, both ways.
		mStart.tap(R.id.cb_do_not_show_again);
		assertFalse(mApp.isNeedShowNoticeFirst(mApp));
		mStart.tap(R.id.cb_do_not_show_again);
		assertTrue(mApp.isNeedShowNoticeFirst(mApp));

		mStart.tap(R.id.btn_settings);
		assertNull("the menu is disabled on the first notice", mStart.popup());

		Activity notice = mStart.top();
		// OK finishes the notice, so back from setup can't return to it.
		mStart.tap(R.id.btn_ok).runUntil(Z3SpeakerSettings.class);
		assertTrue(notice.isDestroyed());
	}

	@Test
	public void firstNoticeOkGoesToMainOnceSpeakersAreSet() {
		mApp.setSpeakerSet(mApp, true);
		mStart.launch().runUntil(ZTuneNoticeFirst.class);
		mStart.tap(R.id.btn_ok).runUntil(ZTuneMain.class);
	}

	@Test
	public void firstNoticeCancelClosesTheApp() {
		mStart.launch().runUntil(ZTuneNoticeFirst.class);
		mStart.tap(R.id.btn_cancel);
		// No activity is left on top, so cancel closed the app.
		assertNull(mStart.top());
	}

	@Test
	public void firstNoticeBackClosesTheApp() {
		mStart.launch().runUntil(ZTuneNoticeFirst.class);
		mStart.back();
		assertNull(mStart.top());
	}

	@Test
	public void speakerSetupEnablesSetOnlyOnceASubWooferIsChosen() {
		mApp.setNeedShowNoticeFirst(mApp, false);
		mStart.launch().runUntil(Z3SpeakerSettings.class);
		// The sub-woofer choices stay hidden and Set stays off until a layout is picked.
		assertEquals(View.INVISIBLE, mStart.top().findViewById(R.id.lay_sub_woofer).getVisibility());
		assertFalse(enabled(R.id.btn_set));

		mStart.tap(R.id.iv_settings3);
		assertEquals(R.drawable.icon_speaker_settings3_selected, imageOf(R.id.iv_settings3));
		assertEquals(View.VISIBLE, mStart.top().findViewById(R.id.lay_sub_woofer).getVisibility());
		// Layout 3 offers no analog sub-woofers.
		assertEquals(View.GONE, mStart.top().findViewById(R.id.iv_swf_analog_l).getVisibility());
		assertEquals(View.GONE, mStart.top().findViewById(R.id.iv_swf_analog_lr).getVisibility());
		assertFalse(enabled(R.id.btn_set));

		mStart.tap(R.id.iv_swf_lr);
		assertEquals(R.drawable.icon_swf_lr_selected, imageOf(R.id.iv_swf_lr));
		assertTrue(enabled(R.id.btn_set));

		mStart.tap(R.id.iv_settings2);
		assertEquals(View.VISIBLE, mStart.top().findViewById(R.id.iv_swf_analog_l).getVisibility());
		assertFalse("a new layout asks for a new sub-woofer choice", enabled(R.id.btn_set));
	}

	@Test
	public void speakerSetupSetStoresTheChoiceAndOpensMainOnTheFirstRun() {
		mApp.setNeedShowNoticeFirst(mApp, false);
		// Stored channels that the new layout lacks are reset: pro 5, memory 0's 4 and memory 1's
		// 7 go to 0, while memory 2's 3 is kept.
		SpGeqPro.setGeqProSpeakerType(mApp, 5);
		SpGeqUser.setGeqUserSpeakerType(mApp, 0, 4);
		SpGeqUser.setGeqUserSpeakerType(mApp, 1, 7);
		SpGeqUser.setGeqUserSpeakerType(mApp, 2, 3);
		mStart.launch().runUntil(Z3SpeakerSettings.class);

		mStart.tap(R.id.iv_settings1);
		mStart.tap(R.id.iv_swf_analog_l);
		mStart.tap(R.id.btn_set).runUntil(ZTuneMain.class);

		assertTrue(mApp.isSpeakerSet(mApp));
		// Index 0 holds the layout and index 1 the sub-woofer choice; analog L is 3.
		assertEquals(1, mApp.getSpeakerSettingsIdx(mApp)[0]);
		assertEquals(3, mApp.getSpeakerSettingsIdx(mApp)[1]);
		// layout 1 has no rear woofers (4, 5) and one sub-woofer only has position 6
		assertEquals(0, SpGeqPro.getGeqProSpeakerType(mApp));
		assertEquals(0, SpGeqUser.getGeqUserSpeakerType(mApp, 0));
		assertEquals(0, SpGeqUser.getGeqUserSpeakerType(mApp, 1));
		assertEquals(3, SpGeqUser.getGeqUserSpeakerType(mApp, 2));
	}

	@Test
	public void speakerSetupFromTheMenuRestoresTheChoiceAndReturns() {
		Activity main = mStart.launchMain(1, 1);
		// The stored choice is changed after main has opened, which shows that setup reads it when
		// it opens: layout 2 with sub-woofer 4, analog LR.
		mApp.setSpeakerSettingsIdx(mApp, 2, 4);
		mStart.tap(R.id.btn_settings);
		// Row 1 of the menu is speaker setup.
		mStart.tapPopupRow(1);
		mStart.runUntil(Z3SpeakerSettings.class);
		assertEquals(R.drawable.icon_speaker_settings2_selected, imageOf(R.id.iv_settings2));
		assertEquals(R.drawable.icon_swf_analog_lr_selected, imageOf(R.id.iv_swf_analog_lr));
		assertFalse("restoring is not a change", enabled(R.id.btn_set));

		// Disabled (5) differs from the stored 4, so Set lights; main is the same instance
		// afterwards, because setup opened on top of it.
		mStart.tap(R.id.iv_swf_disabled);
		mStart.tap(R.id.btn_set).runUntil(ZTuneMain.class);
		assertEquals(5, mApp.getSpeakerSettingsIdx(mApp)[1]);
		assertTrue("main stayed below", main == mStart.top());
	}

	@Test
	public void mainMemoryPopupSelectsTheMemory() {
		mStart.launchMain(1, 1);
		TextView tvMemory = (TextView) mStart.top().findViewById(R.id.tv_custom_memory);
		mStart.tap(tvMemory);
		PopupWindow popup = mStart.popup();
		assertNotNull(popup);
		// Row 2 is memory 3, index 2; the selected band reads 15 after the switch.
		mStart.tapPopupRow(2);
		assertFalse(popup.isShowing());
		assertEquals(2, mApp.getCurMemoryIndex());
		assertEquals(mApp.getString(R.string.label_custom_memory3), tvMemory.getText().toString());
		assertEquals(15, SpGeqUser.getGeqUserFreqSel(mApp));
	}

	@Test
	public void mainMemorySwitchWithUnsavedChangesPromptsFirst() {
		mStart.launchMain(1, 1);
		// Memory 0 channel 1 gets an unsaved mark, so leaving memory 0 asks first.
		SpCo.setNeedSaveCoParams(mApp, 0, 1, true);
		mStart.tap(R.id.tv_custom_memory);
		mStart.tapPopupRow(0);
		assertNull("the same memory changes nothing", mStart.dialog());

		mStart.tap(R.id.tv_custom_memory);
		mStart.tapPopupRow(1);
		assertEquals(mApp.getString(R.string.tip_custom_memory_changed), mStart.dialogText(R.id.tv_message));
		// Yes tries to save first; without the unit it only warns, and memory 0 stays current.
		mStart.tapDialog(R.id.btn_yes);
		assertEquals("without the unit Yes only warns", mApp.getString(R.string.error_usb_connection_no_ok), mStart.dialogText(R.id.tv_warn_info));
		assertEquals(0, mApp.getCurMemoryIndex());
		mStart.tapDialog(R.id.btn_ok);

		mStart.tap(R.id.tv_custom_memory);
		mStart.tapPopupRow(1);
		// No switches to index 1 without saving and keeps memory 0's mark.
		mStart.tapDialog(R.id.btn_no);
		assertEquals(1, mApp.getCurMemoryIndex());
		assertTrue("No keeps the old memory's changes", SpCo.isNeedSaveCoParams(mApp, 0, 1));
	}

	@Test
	public void mainLockDisablesTheEditorsAndSave() {
		mStart.launchMain(1, 1);
		// Index 2 is marked, so save lights once that memory is current; switching from memory 0,
		// which has nothing unsaved, asks nothing.
		SpCo.setNeedSaveCoParams(mApp, 2, 0, true);
		mStart.tap(R.id.tv_custom_memory);
		mStart.tapPopupRow(2);
		assertTrue(enabled(R.id.btn_save));

		mStart.tap(R.id.btn_lock_operation);
		assertEquals(R.drawable.icon_lock_locked, imageOf(R.id.btn_lock_operation));
		assertEquals(mApp.getString(R.string.tip_custom_memory3_locked), mStart.dialogText(R.id.tv_toast_info));
		// The status is 0x0f when unlocked, one bit per memory; locking index 2 clears bit 2
		// (value 4), giving 0x0f - 0x04 = 0x0b.
		assertEquals("only memory 3's bit is cleared", 0x0b, mApp.getLockStatus(mApp));
		// Every editor and save are disabled while the current memory is locked.
		for (int nId : new int[] {R.id.btn_crossover, R.id.btn_time_alignment, R.id.btn_geq, R.id.btn_custom_memory_copy, R.id.btn_save}) {
			assertFalse(enabled(nId));
		}

		mStart.tap(R.id.btn_lock_operation);
		assertEquals(R.drawable.icon_lock_unlocked, imageOf(R.id.btn_lock_operation));
		assertEquals(0x0f, mApp.getLockStatus(mApp));
		assertTrue(enabled(R.id.btn_crossover));
	}

	@Test
	public void mainIntelligentSwitchStoresAndEnablesTheButton() {
		mStart.launchMain(1, 1);
		SlideSwitch slideSwitch = (SlideSwitch) mStart.top().findViewById(R.id.btn_intelligent_tune_onoff);
		// Dragging to the right end turns intelligent tune off and disables its button; sliding
		// back to the left turns it on.
		slide(slideSwitch, slideSwitch.getWidth() - 2);
		assertFalse(mApp.getIntelligentOnOff(mApp));
		assertFalse(enabled(R.id.iv_intelligent_tune));
		slide(slideSwitch, 2);
		assertTrue(mApp.getIntelligentOnOff(mApp));
		assertTrue(enabled(R.id.iv_intelligent_tune));
	}

	/** A drag that a scrolling parent takes over (cancelled) still ends on the side it reached */
	@Test
	public void mainIntelligentSwitchDragCancelledStillSwitches() {
		mStart.launchMain(1, 1);
		SlideSwitch slideSwitch = (SlideSwitch) mStart.top().findViewById(R.id.btn_intelligent_tune_onoff);
		slide(slideSwitch, slideSwitch.getWidth() - 2, MotionEvent.ACTION_CANCEL);
		assertFalse(mApp.getIntelligentOnOff(mApp));
		assertFalse(enabled(R.id.iv_intelligent_tune));
	}

	private void slide(View view, float x) {
		slide(view, x, MotionEvent.ACTION_UP);
	}

	private void slide(View view, float x, int nEndAction) {
		long nNow = android.os.SystemClock.uptimeMillis();
		// Touches at mid-height. Every event shares the down time nNow: it starts at x = 2, moves
		// at 20 ms and ends at 40 ms, then 100 ms pass before the caller looks.
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, nNow, nNow, 2, y);
		touch(view, MotionEvent.ACTION_MOVE, nNow, nNow + 20, x, y);
		touch(view, nEndAction, nNow, nNow + 40, x, y);
		mStart.run(100);
	}

	@Test
	public void mainSaveAsksThenAsksForTheUnit() {
		SpCo.setNeedSaveCoParams(mApp, 0, 0, true);
		mStart.launchMain(1, 1);
		assertTrue(enabled(R.id.btn_save));
		mStart.tap(R.id.btn_save);
		// No closes the prompt; Yes without the unit only warns, and the mark stays.
		assertEquals(mApp.getString(R.string.tip_save_custom_memory_params), mStart.dialogText(R.id.tv_message));
		mStart.tapDialog(R.id.btn_no);
		assertNull(mStart.dialog());

		mStart.tap(R.id.btn_save);
		mStart.tapDialog(R.id.btn_yes);
		assertEquals(mApp.getString(R.string.error_usb_connection_no_ok), mStart.dialogText(R.id.tv_warn_info));
		assertTrue(SpCo.isNeedSaveCoParams(mApp, 0, 0));
	}

	@Test
	public void mainBackWithUnsavedChangesPromptsAndNoDiscardsThem() {
		// The Local value, -6 dB, is the saved one; -12 dB is an unsaved change on top of it.
		SpCo.setCoGainLLocal(mApp, 1, 2, -6.0f);
		mStart.launchMain(1, 1);
		SpCo.setCoGainL(mApp, 1, 2, -12.0f);
		SpCo.setNeedSaveCoParams(mApp, 1, 2, true);
		mStart.back();
		assertEquals(mApp.getString(R.string.tip_custom_memory_changed), mStart.dialogText(R.id.tv_message));
		// No discards: the mark is cleared, the gain goes back to the saved -6 dB and the app
		// closes.
		mStart.tapDialog(R.id.btn_no);
		mStart.run(500);
		assertNull(mStart.top());
		assertFalse(SpCo.isNeedSaveCoParams(mApp, 1, 2));
		assertEquals(-6.0f, SpCo.getCoGainL(mApp, 1, 2), 0);
	}

	@Test
	public void mainBackLeavesAtOnceWithNothingUnsaved() {
		mStart.launchMain(1, 1);
		mStart.back();
		assertNull(mStart.top());
	}

	/** A toast asked for after main has gone (a late save's result) shows nothing and does not fail */
	@Test
	public void toastsAfterMainHasGoneDoNothing() {
		mStart.launchMain(1, 1);
		mStart.back();
		// Counted beforehand, so only toasts from these two calls could change the count.
		int nToasts = ShadowToast.shownToastCount();
		DialogUtil.toast(R.string.tip_save_ok);
		DialogUtil.showToast(R.string.tip_custom_memory1_locked);
		mStart.run(100);
		assertEquals(nToasts, ShadowToast.shownToastCount());
		assertNull(mStart.dialog());
	}

	/** The screen in front keeps the screen on; away (Home) it lets go, and takes it again on return */
	@Test
	public void wakeLockHeldOnlyWhileInFront() {
		mStart.launchMain(1, 1);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		mStart.leave();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mStart.comeBack();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void menuOpensClosesAndOpensTheNotice() {
		mStart.launchMain(1, 1);
		mStart.tap(R.id.btn_settings);
		PopupWindow popup = mStart.popup();
		assertNotNull(popup);
		// A tap on the popup's root view, outside its rows, closes it.
		mStart.tap(popup.getContentView().findViewById(R.id.lay_root));
		assertFalse(popup.isShowing());

		mStart.tap(R.id.btn_settings);
		// Row 4 opens the notice; from the notice, row 1 opens speaker setup, and back from setup
		// lands on main.
		mStart.tapPopupRow(4);
		mStart.runUntil(ZTuneNotice.class);

		mStart.tap(R.id.btn_settings);
		mStart.tapPopupRow(1);
		mStart.runUntil(Z3SpeakerSettings.class);
		mStart.tap(R.id.btn_back);
		assertEquals("the notice finished when it jumped", ZTuneMain.class, mStart.runUntil(ZTuneMain.class).getClass());
	}
}
