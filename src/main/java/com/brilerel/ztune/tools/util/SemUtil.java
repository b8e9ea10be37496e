/*
 * Wraps a Semaphore that starts with zero or one permit, and turns interruption into a false
 * return instead of an exception.
 */
package com.brilerel.ztune.tools.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SemUtil {

	private Semaphore mSem;
	
	public SemUtil(boolean isAcquire) {
		// true starts with one permit available; false starts empty, so the first acquire waits
		// for a release.
		mSem = new Semaphore(isAcquire?1:0);
	}
	
	public boolean tryAcquire() {
		return mSem.tryAcquire();
	}
	
	public boolean tryAcquire(long timeout, TimeUnit unit) {
		boolean isAcquire = false;
		try {
			isAcquire = mSem.tryAcquire(timeout, unit);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isAcquire;
	}
	
	public boolean acquire() {
		try {
			mSem.acquire();
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void release() {
		mSem.release();
	}
	
}
