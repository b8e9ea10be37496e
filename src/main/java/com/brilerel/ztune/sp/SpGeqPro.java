/*
 * Persists graphic EQ pro settings in SharedPreferences. It stores a sync flag shared by each pair
 * of channels, and per-channel arrays of band values kept in two preference files, sp_geq_pro and
 * sp_geq_pro_local, which use parallel key schemes. It also stores the selected frequency, the
 * speaker type, a first-run flag and a per-channel need-save flag. Every setter writes with
 * commit(), which blocks the calling thread until the write completes. Getters return defaults for
 * missing keys: 0 for values, 15 for the frequency selection, true for first run and false for
 * flags.
 */
package com.brilerel.ztune.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerel.ztune.bean.GlobalDef;

public class SpGeqPro {
	private static final String SP_NAME_GEQ_PRO = "sp_geq_pro";

	private static final String SP_NAME_GEQ_PRO_LOCAL = "sp_geq_pro_local";

	private static final String KEY_GEQ_PRO_FIRST_RUN = "key_is_geq_pro_first_run";

	private static final String KEY_GEQ_PRO_SPEAKER_SELECT = "key_geq_pro_speaker_select";

	private static final String KEY_GEQ_PRO_FREQ_SELECT = "key_geq_pro_freq_select";

	private static final String KEY_GEQ_PRO_FREQS = "key_geq_pro_freqs";

	private static final String KEY_GEQ_PRO_FREQS_LOCAL = "key_geq_pro_freqs_local";

	private static final String KEY_IS_NEED_SAVE_GEQ_PRO = "key_is_need_save_geq_pro";

	private static final String KEY_IS_SYNC_OPEN_GEQ_PRO = "key_is_sync_open_geq_pro";

	public static void setSyncOpen(Context context, int nChannelIdx,
			boolean isSyncOpen) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Integer division binds before string concatenation, so channels share a flag in pairs.
		// Channels 0 and 1 use key_is_sync_open_geq_pro0, and channels 2 and 3 use
		// key_is_sync_open_geq_pro1.
		edit.putBoolean(KEY_IS_SYNC_OPEN_GEQ_PRO + nChannelIdx / 2, isSyncOpen);

		edit.commit();
	}

	public static boolean isSyncOpen(Context context, int nChannelIdx) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_IS_SYNC_OPEN_GEQ_PRO + nChannelIdx / 2, false);
	}

	public static void setGeqProFreqsLocal(Context context, int nChannelIdx,
			int nMaxLineCnt, float[] arrFreqs) {
		SharedPreferences sp = context.getSharedPreferences(
				SP_NAME_GEQ_PRO_LOCAL, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		// arrFreqs must hold at least nMaxLineCnt entries.
		for (int i = 0; i < nMaxLineCnt; i++) {
			// Each key is the prefix plus a two-digit channel and a two-digit band. For example,
			// channel 1, band 12 gives key_geq_pro_freqs_local0112.
			String strKey = KEY_GEQ_PRO_FREQS_LOCAL
					+ String.format("%02d%02d", nChannelIdx, i);

			// A value outside the GEQ gain range is zeroed in the caller's array as well as in
			// storage, because the array is modified in place.
			if (arrFreqs[i] < GlobalDef.MIN_GEQ_GAIN || arrFreqs[i] > GlobalDef.MAX_GEQ_GAIN) {
				arrFreqs[i] = 0.f;
			}

			edit.putFloat(strKey, arrFreqs[i]);
		}
		edit.commit();
	}

	public static float[] getGeqProFreqsLocal(Context context,
			int nChannelIdx, int nMaxLineCnt) {
		SharedPreferences sp = context.getSharedPreferences(
				SP_NAME_GEQ_PRO_LOCAL, Context.MODE_PRIVATE);
		float[] arrGeqParams = new float[nMaxLineCnt];

		for (int i = 0; i < nMaxLineCnt; i++) {
			String strKey = KEY_GEQ_PRO_FREQS_LOCAL
					+ String.format("%02d%02d", nChannelIdx, i);
			// A band that was never stored reads as 0.
			arrGeqParams[i] = sp.getFloat(strKey, 0.f);
		}

		return arrGeqParams;
	}

	public static void setGeqProFreqs(Context context, int nChannelIdx,
			int nMaxLineCnt, float[] arrFreqs) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		for (int i = 0; i < nMaxLineCnt; i++) {
			// Same key layout as the local file, but with the key_geq_pro_freqs prefix, in
			// sp_geq_pro.
			String strKey = KEY_GEQ_PRO_FREQS
					+ String.format("%02d%02d", nChannelIdx, i);

			// Out-of-range values are reset to 0 in the passed array and in storage.
			if (arrFreqs[i] < GlobalDef.MIN_GEQ_GAIN || arrFreqs[i] > GlobalDef.MAX_GEQ_GAIN) {
				arrFreqs[i] = 0.f;
			}

			edit.putFloat(strKey, arrFreqs[i]);
		}
		edit.commit();
	}

	public static float[] getGeqProFreqs(Context context, int nChannelIdx,
			int nMaxLineCnt) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		float[] arrGeqParams = new float[nMaxLineCnt];

		for (int i = 0; i < nMaxLineCnt; i++) {
			String strKey = KEY_GEQ_PRO_FREQS
					+ String.format("%02d%02d", nChannelIdx, i);
			arrGeqParams[i] = sp.getFloat(strKey, 0.f);
		}

		return arrGeqParams;
	}

	public static void setGeqProFreqSel(Context context, int nFreqSel) {
		int newFreqSel = nFreqSel;
		// A negative selection is stored as 15, the same value the getter returns when nothing is
		// stored. There is no upper bound check.
		if (newFreqSel < 0) {
			newFreqSel = 15;
		}
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(KEY_GEQ_PRO_FREQ_SELECT, newFreqSel);

		edit.commit();
	}

	public static int getGeqProFreqSel(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);

		return sp.getInt(KEY_GEQ_PRO_FREQ_SELECT, 15);
	}

	public static void setGeqProSpeakerType(Context context, int nSpeakerType) {
		int newSpeakerType = nSpeakerType;
		// A negative speaker type is stored as 0. Unlike SpBase.checkSpeakerType, no upper bound
		// is applied here.
		if (newSpeakerType < 0) {
			newSpeakerType = 0;
		}
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(KEY_GEQ_PRO_SPEAKER_SELECT, newSpeakerType);

		edit.commit();
	}

	public static int getGeqProSpeakerType(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);

		return sp.getInt(KEY_GEQ_PRO_SPEAKER_SELECT, 0);
	}

	public static boolean isGeqProFirstRun(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);

		// Defaults to true, so first run is reported until setGeqProFirstRun stores false.
		return sp.getBoolean(KEY_GEQ_PRO_FIRST_RUN, true);
	}

	public static void setGeqProFirstRun(Context context, boolean isFirstRun) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(KEY_GEQ_PRO_FIRST_RUN, isFirstRun);

		edit.commit();
	}

	public static void setNeedSaveGeqProParams(Context context,
			int nChannelIdx, boolean isSaveGeqPro) {
		// Uses a two-digit channel suffix, so channel 3 gives key_is_need_save_geq_pro03. Unlike
		// the sync flag, each channel has its own entry.
		String strKey = KEY_IS_NEED_SAVE_GEQ_PRO
				+ String.format("%02d", nChannelIdx);
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(strKey, isSaveGeqPro);

		edit.commit();
	}

	/** 是否需要保存对应Channel的参数 */
	public static boolean isNeedSaveGeqProParams(Context context,
			int nChannelIdx) {
		String strKey = KEY_IS_NEED_SAVE_GEQ_PRO
				+ String.format("%02d", nChannelIdx);
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_GEQ_PRO,
				Context.MODE_PRIVATE);
		// A channel whose flag was never set reads as not needing a save.
		return sp.getBoolean(strKey, false);
	}
}
