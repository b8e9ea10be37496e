/*
 * Persists time-alignment settings in Android SharedPreferences through static getter/setter
 * pairs. Global flags and the per-memory, per-vehicle save flags live in the "sp_ta" file. Each
 * memory and vehicle pair gets its own file holding delay and mute values per channel, in two key
 * sets, one plain and one with a _local suffix. Indexes pass through the inherited checkMemoryIdx,
 * checkVehicleIdx and checkSpeakerType before forming names and keys, and setters pass stored
 * values through checkTADelayParams or checkTAMuteParam. Every setter commits synchronously, so a
 * later getter with the same indexes reads the new value.
 */
package com.brilerel.ztune.sp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SpTa extends SpBase {
	private static final String SP_NAME_TA = "sp_ta";
	private static final String KEY_IS_TA_FIRST_RUN = "key_is_ta_first_run";
	private static final String KEY_IS_TA_DELAY_CM_SHOW = "key_is_ta_delay_cm_show";
	private static final String KEY_TA_VEHICLE_TYPE = "key_ta_vehicle";
	private static final String KEY_TA_DELAY_PARAMS = "key_ta_delay_params";
	private static final String KEY_TA_MUTE_PARAMS = "key_ta_mute_status";
	private static final String KEY_TA_DELAY_PARAMS_LOCAL = "key_ta_delay_params_local";
	private static final String KEY_TA_MUTE_PARAMS_LOCAL = "key_ta_mute_status_local";
	private static final String KEY_IS_NEED_SAVE_TA = "key_is_need_save_ta";

	/**
	 * One row of eight zeros, indexed by the checked channel, supplies the default delay for any
	 * channel with no stored value; the checked channel must fall in 0 to 7 for this lookup.
	 */
	private static final float[][] DEFAULT_TA_DELAY = { { 0, 0, 0, 0, 0, 0, 0, 0 } };

	public static boolean isTimeAlignmentFirstRun(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		// Defaults to true until setTimeAlignmentFirstRun stores false.
		return shared.getBoolean(KEY_IS_TA_FIRST_RUN, true);
	}

	public static void setTimeAlignmentFirstRun(Context context, boolean isFirstRun) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean(KEY_IS_TA_FIRST_RUN, isFirstRun);
		editor.commit();
	}

	public static boolean isTaDelayCMShow(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		// Defaults to true when never set.
		return shared.getBoolean(KEY_IS_TA_DELAY_CM_SHOW, true);
	}

	public static void setTaDelayCMShow(Context context, boolean isCMShow) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putBoolean(KEY_IS_TA_DELAY_CM_SHOW, isCMShow);
		editor.commit();
	}

	public static int getVehicleType(Context context) {
		return 0;
	}

	public static void setVehicleType(Context context, int nVehicleType) {
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt(KEY_TA_VEHICLE_TYPE, 0);
		editor.commit();
	}

	public static float getDefaultTaDelayParams(int nVehicleIdx, int nChannelIdx) {
		return 0.0f;
	}

	public static float getTaDelayParams(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx) {
		// Vehicle and channel are checked first, and the checked values are reused both for the
		// file name and for indexing DEFAULT_TA_DELAY.
		nVehicleIdx = checkVehicleIdx(nVehicleIdx);
		nChannelIdx = checkSpeakerType(nChannelIdx);
		// File name packs memory and vehicle as two-digit fields: memory 1, vehicle 0 opens
		// "sp_ta0100", and channel 3 then reads key "key_ta_delay_params3".
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), nVehicleIdx);
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		return shared.getFloat(KEY_TA_DELAY_PARAMS + nChannelIdx, DEFAULT_TA_DELAY[0][nChannelIdx]);
	}

	public static void setTaDelayParams(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx, float fDlyParam) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// The channel is checked for the key and the delay passes through checkTADelayParams; the
		// getter applies no value check of its own.
		editor.putFloat(KEY_TA_DELAY_PARAMS + checkSpeakerType(nChannelIdx), checkTADelayParams(fDlyParam));
		editor.commit();
	}

	public static int getTaMuteParams(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		// An unset channel reads as TA_MUTE_OFF from SpBase.
		return shared.getInt(KEY_TA_MUTE_PARAMS + checkSpeakerType(nChannelIdx), TA_MUTE_OFF);
	}

	public static void setTaMuteParams(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx, int nMuteParam) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// The mute value passes through checkTAMuteParam before it is stored.
		editor.putInt(KEY_TA_MUTE_PARAMS + checkSpeakerType(nChannelIdx), checkTAMuteParam(nMuteParam));
		editor.commit();
	}

	public static float getTaDelayParamsLocal(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx) {
		nVehicleIdx = checkVehicleIdx(nVehicleIdx);
		nChannelIdx = checkSpeakerType(nChannelIdx);
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), nVehicleIdx);
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		// Reads the _local key from the same per-memory, per-vehicle file as getTaDelayParams, so
		// both copies share a file but never a key, e.g. "key_ta_delay_params_local3" beside
		// "key_ta_delay_params3".
		return shared.getFloat(KEY_TA_DELAY_PARAMS_LOCAL + nChannelIdx, DEFAULT_TA_DELAY[0][nChannelIdx]);
	}

	public static void setTaDelayParamsLocal(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx, float fDlyParam) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Same checks as setTaDelayParams, written under the _local key.
		editor.putFloat(KEY_TA_DELAY_PARAMS_LOCAL + checkSpeakerType(nChannelIdx), checkTADelayParams(fDlyParam));
		editor.commit();
	}

	public static int getTaMuteParamsLocal(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		// Local mute copy; an unset channel reads as TA_MUTE_OFF, like getTaMuteParams.
		return shared.getInt(KEY_TA_MUTE_PARAMS_LOCAL + checkSpeakerType(nChannelIdx), TA_MUTE_OFF);
	}

	public static void setTaMuteParamsLocal(Context context, int nMemIdx, int nVehicleIdx, int nChannelIdx, int nMuteParam) {
		String strSpName = SP_NAME_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(strSpName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Same mute check as setTaMuteParams, stored under the _local key.
		editor.putInt(KEY_TA_MUTE_PARAMS_LOCAL + checkSpeakerType(nChannelIdx), checkTAMuteParam(nMuteParam));
		editor.commit();
	}

	public static boolean isNeedSaveTaParams(Context context, int nMemIdx, int nVehicleIdx) {
		// Save flags sit in the shared "sp_ta" file keyed by checked memory and vehicle, e.g.
		// suffix "0100" for memory 1, vehicle 0; unset pairs read as false.
		String strKey = KEY_IS_NEED_SAVE_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		return shared.getBoolean(strKey, false);
	}

	public static void setNeedSaveTaParams(Context context, int nMemIdx, int nVehicleIdx, boolean isSaveTa) {
		String strKey = KEY_IS_NEED_SAVE_TA + String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkVehicleIdx(nVehicleIdx));
		SharedPreferences shared = context.getSharedPreferences(SP_NAME_TA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// One flag per memory and vehicle pair; channels are not part of the key, unlike the GEQ
		// save state.
		editor.putBoolean(strKey, isSaveTa);
		editor.commit();
	}
}
