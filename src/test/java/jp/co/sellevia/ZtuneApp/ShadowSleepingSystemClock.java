/*
 * Replaces Robolectric's SystemClock.sleep so that a call waits on the host's wall clock. All
 * other behaviour comes from the paused clock it extends.
 */
package jp.co.sellevia.ZtuneApp;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock: sleep blocks the calling thread for real, as on Android, where
 * Robolectric would move its clock on at once; ZTuneStart.run moves the clock with real time
 */
@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		// The deadline is fixed on wall time, so a wakeup that comes early or is interrupted waits
		// only for what is left.
		long nEnd = System.currentTimeMillis() + ms;
		boolean isInterrupted = false;
		// When ms is zero or negative, the loop never runs and the method returns at once.
		for (long nLeft = ms; nLeft > 0; nLeft = nEnd - System.currentTimeMillis()) {
			try {
				Thread.sleep(nLeft);
			} catch (InterruptedException e) {
				isInterrupted = true;
			}
		}
		// An interrupt never cuts the wait short. The flag is set again afterwards so the caller
		// can still see it.
		if (isInterrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
