/*
 * Persists graphic-EQ user settings in Android SharedPreferences through static getter/setter
 * pairs, with no state kept between calls. Flags, speaker choices, frequency selection, save
 * states and sync flags sit in the single "sp_geq_user" file. Per-band gain arrays go into one
 * file per memory index, and a parallel "_local" file family holds a second copy of the same
 * gains. Each setter opens the file, writes through an editor and commits synchronously, so a
 * later getter sees the value. Memory index, speaker type and gain limits come from the inherited
 * checkMemoryIdx, checkSpeakerType, MIN_GEQ_GAIN and MAX_GEQ_GAIN.
 */
package com.brilerel.ztune.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SpGeqUser extends SpBase {
	private static final String SP_NAME_GEQ_USER = "sp_geq_user";
	private static final String SP_NAME_GEQ_USER_LOCAL = "sp_geq_user_local";
	private static final String KEY_IS_GEQ_USER_FIRST_RUN = "key_is_geq_user_first_run";
	private static final String KEY_IS_SYNC_OPEN_GEQ_USER = "key_is_sync_open_geq_user";
	private static final String KEY_GEQ_USER_SPEAKER_SELECT = "key_geq_user_speaker_select";
	private static final String KEY_GEQ_USER_FREQS = "key_geq_user_freqs";
	private static final String KEY_GEQ_USER_FREQS_LOCAL = "key_geq_user_freqs_local";
	private static final String KEY_GEQ_USER_FREQ_SELECT = "key_geq_user_freq_select";
	private static final String KEY_IS_NEED_SAVE_GEQ_USER = "key_is_need_save_geq_user";
	

	public static boolean isGeqUserFirstRun(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		// Defaults to true when the key has never been written, so a fresh install reads as a
		// first run until setGeqUserFirstRun stores false.
		return shared.getBoolean(KEY_IS_GEQ_USER_FIRST_RUN, true);
	}

	public static void setGeqUserFirstRun(Context context, boolean isFirstRun) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean(KEY_IS_GEQ_USER_FIRST_RUN, isFirstRun);
		editor.commit();
	}

	public static int getGeqUserSpeakerType(Context context, int nMemIdx) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		// The checked memory index is appended directly to the key, giving one entry per memory;
		// unset entries read as 0.
		return shared.getInt(KEY_GEQ_USER_SPEAKER_SELECT + checkMemoryIdx(nMemIdx), 0);
	}

	public static void setGeqUserSpeakerType(Context context, int nMemIdx, int nSpeakerType) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = shared.edit();
		// Both the index and the stored speaker type go through the SpBase checks before writing.
		editor.putInt(KEY_GEQ_USER_SPEAKER_SELECT + checkMemoryIdx(nMemIdx), checkSpeakerType(nSpeakerType));
		editor.commit();
	}

	public static int getGeqUserFreqSel(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		// 15 is the default both for an unset key and for a negative value given to the setter.
		return shared.getInt(KEY_GEQ_USER_FREQ_SELECT, 15);
	}

	public static void setGeqUserFreqSel(Context context, int nFreqSel) {
		// Negative selections are replaced with the same 15 the getter returns for an unset key.
		if (nFreqSel < 0) {
			nFreqSel = 15;
		}

		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt(KEY_GEQ_USER_FREQ_SELECT, nFreqSel);
		editor.commit();
	}

	public static float[] getGeqUserFreqs(Context context, int nMemIdx, int nChannelIdx, int nMaxLineCnt) {
		// Each memory index gets its own preference file named by plain concatenation, e.g. memory
		// 3 opens "sp_geq_user3", separate from the shared "sp_geq_user" file.
		String strSpName = SP_NAME_GEQ_USER + nMemIdx;
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);

		float[] arrGeqFreqs = new float[nMaxLineCnt];
		for (int i = 0; i < nMaxLineCnt; i++) {
			// Keys pack channel and band as two zero-padded fields: channel 1, band 12 gives
			// "key_geq_user_freqs0112"; bands with no stored value read as 0.0f. A zero count
			// returns an empty array, a negative count makes the allocation throw
			// NegativeArraySizeException.
			String strKey = KEY_GEQ_USER_FREQS + String.format("%02d%02d", nChannelIdx, i);
			arrGeqFreqs[i] = shared.getFloat(strKey, 0.0f);
		}

		return arrGeqFreqs;
	}

	/**
	 * Precondition: arrGeqFreqs has at least nMaxLineCnt entries, otherwise indexing throws
	 * ArrayIndexOutOfBoundsException before commit and nothing is written.
	 */
	public static void setGeqUserFreqs(Context context, int nMemIdx, int nChannelIdx, int nMaxLineCnt, float[] arrGeqFreqs) {
		String strSpName = SP_NAME_GEQ_USER + nMemIdx;
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();

		for (int i = 0; i < nMaxLineCnt; i++) {
			String strKey = KEY_GEQ_USER_FREQS + String.format("%02d%02d", nChannelIdx, i);
			// Out-of-range gains are reset to 0.0f in the caller's own array, so the caller sees
			// the changed values after the call.
			if (arrGeqFreqs[i] < MIN_GEQ_GAIN || arrGeqFreqs[i] > MAX_GEQ_GAIN) {
				arrGeqFreqs[i] = 0.0f;
			}

			editor.putFloat(strKey, arrGeqFreqs[i]);
		}

		// One commit after the loop writes every band of the channel together.
		editor.commit();
	}

	public static float[] getGeqUserFreqsLocal(Context context, int nMemIdx, int nChannelIdx, int nMaxLineCnt) {
		// Same key layout as getGeqUserFreqs, but in the "sp_geq_user_local" file family with the
		// _local key prefix, so the two copies never overwrite each other.
		String strSpName = SP_NAME_GEQ_USER_LOCAL + nMemIdx;
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);

		float[] arrGeqFreqs = new float[nMaxLineCnt];
		for (int i = 0; i < nMaxLineCnt; i++) {
			String strKey = KEY_GEQ_USER_FREQS_LOCAL + String.format("%02d%02d", nChannelIdx, i);
			arrGeqFreqs[i] = shared.getFloat(strKey, 0.0f);
		}

		return arrGeqFreqs;
	}

	public static void setGeqUserFreqsLocal(Context context, int nMemIdx, int nChannelIdx, int nMaxLineCnt, float[] arrGeqFreqs) {
		String strSpName = SP_NAME_GEQ_USER_LOCAL + nMemIdx;
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();

		for (int i = 0; i < nMaxLineCnt; i++) {
			String strKey = KEY_GEQ_USER_FREQS_LOCAL + String.format("%02d%02d", nChannelIdx, i);
			// Same clamping as setGeqUserFreqs: out-of-range entries become 0.0f in the passed
			// array.
			if (arrGeqFreqs[i] < MIN_GEQ_GAIN || arrGeqFreqs[i] > MAX_GEQ_GAIN) {
				arrGeqFreqs[i] = 0.0f;
			}

			editor.putFloat(strKey, arrGeqFreqs[i]);
		}

		editor.commit();
	}

	public static int isNeedSaveGeqUserParams(Context context, int nMemIdx, int nChannelIdx) {
		// Key packs memory then channel, e.g. memory 2, channel 5 gives suffix "0205"; unset
		// states read as 0.
		String strKey = KEY_IS_NEED_SAVE_GEQ_USER + String.format("%02d%02d", nMemIdx, nChannelIdx);
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		return shared.getInt(strKey, 0);
	}

	public static void setNeedSaveGeqUserParams(Context context, int nMemIdx, int nChannelIdx, int nSaveState) {
		// Only 0, 1 and 2 are stored; any other value becomes 0, the same as the getter's default.
		if (nSaveState != 0 && nSaveState != 1 && nSaveState != 2) {
			nSaveState = 0;
		}

		String strKey = KEY_IS_NEED_SAVE_GEQ_USER + String.format("%02d%02d", nMemIdx, nChannelIdx);
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt(strKey, nSaveState);
		editor.commit();
	}

	// Two adjacent channels share one sync flag
	public static boolean isSyncOpen(Context context, int nChannelIdx) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		// Integer division runs before string concatenation, so channels 4 and 5 both read key
		// "key_is_sync_open_geq_user2"; unset pairs read as false.
		return shared.getBoolean(KEY_IS_SYNC_OPEN_GEQ_USER + nChannelIdx / 2, false);
	}

	public static void setSyncOpen(Context context, int nChannelIdx, boolean isSyncOpen) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_GEQ_USER, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Setting either channel of a pair changes the flag for both, since they map to the same
		// key.
		editor.putBoolean(KEY_IS_SYNC_OPEN_GEQ_USER + nChannelIdx / 2, isSyncOpen);
		editor.commit();
	}
}
