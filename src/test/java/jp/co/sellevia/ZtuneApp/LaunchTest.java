/*
 * Checks which screen launch leads to, depending on the stored flags, by reading the activity
 * history from ZTuneStart.screens(). It also checks that ParamCalc's mLoadLibraryOk stays false
 * when its native library can't load.
 */
package jp.co.sellevia.ZtuneApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.brilerel.ztune.jni.ParamCalc;

import jp.co.sellevia.ZtuneApp.module.Z3SpeakerSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Launch routing: after the welcome screen's second, the first notice, the speaker setup or main
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final ZTuneStart mStart = new ZTuneStart();

	@After
	public void tearDown() {
		mStart.close();
	}

	@Test
	public void firstRunShowsTheWelcomeScreenForASecondThenTheNotice() {
		// 700 ms is short of the welcome screen's second, so that screen is still on top.
		mStart.launch().run(700);
		assertEquals(ZTuneLoadActivity.class, mStart.top().getClass());

		mStart.runUntil(ZTuneNoticeFirst.class);
		// The history holds exactly these two screens, so nothing else opened on the way.
		assertEquals(Arrays.asList("ZTuneLoadActivity", "ZTuneNoticeFirst"), mStart.screens());
	}

	@Test
	public void routingGoesToSpeakerSetupUntilItIsDone() {
		ZTuneApp app = mStart.app();
		// With the notice turned off and no speakers set, launch goes to speaker setup.
		app.setNeedShowNoticeFirst(app, false);
		mStart.launch().runUntil(Z3SpeakerSettings.class);
		assertTrue(mStart.screens().contains("ZTuneLoadActivity"));
		assertFalse(mStart.screens().contains("ZTuneNoticeFirst"));
	}

	/** A native library that can't be loaded (here: already taken by another class loader) leaves the flag off */
	@Test
	public void paramCalcWithoutItsLibraryLoadsWithTheFlagOff() throws Exception {
		URL classes = new File("target/classes").toURI().toURL();
		// A null parent makes each loader define its own ParamCalc from target/classes and run its
		// static initializer. The JVM lets only one class loader hold a given native library, so
		// the second load can't succeed.
		Class<?> first = Class.forName(ParamCalc.class.getName(), true, new URLClassLoader(new URL[] { classes }, null));
		Class<?> second = Class.forName(ParamCalc.class.getName(), true, new URLClassLoader(new URL[] { classes }, null));
		assertNotSame(first, second);
		// The field is static, so it is read with a null receiver.
		assertFalse(second.getField("mLoadLibraryOk").getBoolean(null));
	}

	@Test
	public void returningUserGoesStraightToMain() {
		mStart.launchMain(1, 1);
		assertEquals(Arrays.asList("ZTuneLoadActivity", "ZTuneMain"), mStart.screens());
	}
}
