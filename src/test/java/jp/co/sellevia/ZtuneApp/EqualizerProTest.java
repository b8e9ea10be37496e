package jp.co.sellevia.ZtuneApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;

import jp.co.sellevia.ZtuneApp.module.Z3EqualizerPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pro equalizer (the menu's "Equalizer pro"), used as a person would, and its save prompt's
 * branches
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerProTest {
	private final ZTuneStart mStart = new ZTuneStart();
	private final ZTuneApp mApp = mStart.app();

	@After
	public void tearDown() {
		mStart.close();
	}

	/** Main with speaker layout 2 and a left/right sub-woofer, then the menu's "Equalizer pro" */
	private Z3EqualizerPro openPro() {
		mApp.setNeedShowNoticeFirst(mApp, false);
		mApp.setSpeakerSet(mApp, true);
		mApp.setSpeakerSettingsIdx(mApp, 2, 4);
		mStart.launch().runUntil(ZTuneMain.class);
		pick(R.id.btn_settings, 2);
		return mStart.runUntil(Z3EqualizerPro.class);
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
}
