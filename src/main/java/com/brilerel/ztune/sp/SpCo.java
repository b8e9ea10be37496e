/*
 * Persists crossover settings in Android SharedPreferences, one value per memory slot and channel,
 * through pairs of static getters and setters. Every per-channel key is a fixed prefix followed by
 * the memory index and the channel index, each formatted to two digits after passing through
 * checkMemoryIdx and checkCOChannelIdx from SpBase. Two preference files hold parallel sets of
 * values: sp_co, and sp_co_local, whose keys carry a "_local" suffix, so the two copies never
 * overwrite each other. Setters pass numeric values through the SpBase check helpers before
 * storing and commit at once, and most getters run the same check on the stored or default value.
 * The class itself holds no state, so calls may come in any order.
 */
package com.brilerel.ztune.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All members are static, so callers pass a Context instead of creating an instance; the
 * DEFAULT_CO_* constants and the check helpers are inherited from SpBase.
 */
public class SpCo extends SpBase {

	/**
	 * Preference file for the first-run flag, the speaker types, the need-save flags and the
	 * non-local crossover parameters.
	 */
	private static final String SP_NAME_CO = "sp_co";
	/**
	 * A single key for the whole app, not tied to any memory slot or channel, unlike most keys
	 * here.
	 */
	private static final String KEY_IS_CO_FIRST_RUN = "key_is_co_first_run";

	/**
	 * Second preference file, read and written only by the *Local accessors; it holds a parallel
	 * copy of phase, gain, cut-off and slope values, which can therefore differ from those in
	 * sp_co.
	 */
	private static final String SP_NAME_CO_LOCAL = "sp_co_local";

	/**
	 * Returns true until setCrossOverFirstRun has stored false, because a missing key falls back
	 * to true.
	 */
	public static boolean isCrossOverFirstRun(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_IS_CO_FIRST_RUN, true);
	}

	public static void setCrossOverFirstRun(Context context, boolean isFirstRun) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_IS_CO_FIRST_RUN, isFirstRun);
		// commit() writes synchronously, unlike apply(), and its boolean result is not checked
		// here or in any other setter.
		editor.commit();
	}

	/**
	 * Key for the speaker type, followed directly by the checked memory index with no padding and
	 * no channel index, e.g. "key_co_speak_select3" when checkMemoryIdx returns 3.
	 */
	private static final String KEY_CO_SPEAK_SELECT = "key_co_speak_select";

	/**
	 * Returns 0 when nothing is stored for the slot; a stored value is returned as is, without
	 * checkSpeakerType.
	 */
	public static int getCoSpeakerType(Context context, int nMemIdx) {

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		return sp.getInt(KEY_CO_SPEAK_SELECT + checkMemoryIdx(nMemIdx), 0);
	}

	/**
	 * Stores the result of checkSpeakerType rather than nSpeakerType itself, so a later read
	 * returns whatever that helper made of the argument.
	 */
	public static void setCoSpeakerType(Context context, int nMemIdx, int nSpeakerType) {

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putInt(KEY_CO_SPEAK_SELECT + checkMemoryIdx(nMemIdx), checkSpeakerType(nSpeakerType));
		editor.commit();
	}

	/**
	 * Prefix for left phase keys; with memory 2 and channel 1 after the checks, the key is
	 * "key_co_phase_l0201".
	 */
	private static final String KEY_CO_PHASE_L = "key_co_phase_l";

	/**
	 * Reads sp_co, falls back to DEFAULT_CO_PHASE for a missing key, and passes the result through
	 * checkCOPhase, so stored and default values get the same check the setter applies.
	 */
	public static float getCoPhaseL(Context context, int nMemIdx, int nChannelIdx) {

		// The getter and setter of each pair must build exactly the same string, or writes would
		// never be seen by reads.
		String strKey = KEY_CO_PHASE_L +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fPhase = sp.getFloat(strKey, DEFAULT_CO_PHASE);

		return checkCOPhase(fPhase);
	}

	/**
	 * Counterpart of getCoPhaseL; its key is built the same way.
	 */
	public static void setCoPhaseL(Context context, int nMemIdx, int nChannelIdx, float fPhase) {

		String strKey = KEY_CO_PHASE_L +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		// Only the checked phase is written, so the stored value is whatever checkCOPhase returns
		// for fPhase.
		editor.putFloat(strKey, checkCOPhase(fPhase));
		editor.commit();
	}

	/**
	 * Right phase has its own prefix, so left and right values for the same slot and channel are
	 * independent.
	 */
	private static final String KEY_CO_PHASE_R = "key_co_phase_r";

	/**
	 * Same read path as getCoPhaseL: default DEFAULT_CO_PHASE, then checkCOPhase.
	 */
	public static float getCoPhaseR(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_PHASE_R +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fPhase = sp.getFloat(strKey, DEFAULT_CO_PHASE);

		return checkCOPhase(fPhase);
	}

	public static void setCoPhaseR(Context context, int nMemIdx, int nChannelIdx, float fPhase) {

		String strKey = KEY_CO_PHASE_R +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOPhase(fPhase));
		editor.commit();
	}

	/**
	 * Left gain prefix; the key layout matches the phase keys, e.g. "key_co_gain_l0003" for memory
	 * 0 and channel 3.
	 */
	private static final String KEY_CO_GAIN_L = "key_co_gain_l";

	/**
	 * Missing values fall back to DEFAULT_CO_GAIN, and both stored and default values go through
	 * checkCOGain before being returned.
	 */
	public static float getCoGainL(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_GAIN_L +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fGain = sp.getFloat(strKey, DEFAULT_CO_GAIN);

		return checkCOGain(fGain);
	}

	/**
	 * Stores checkCOGain(fGain), the same check its getter applies on read.
	 */
	public static void setCoGainL(Context context, int nMemIdx, int nChannelIdx, float fGain) {

		String strKey = KEY_CO_GAIN_L +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOGain(fGain));
		editor.commit();
	}

	/**
	 * Right gain is kept apart from left gain under its own prefix.
	 */
	private static final String KEY_CO_GAIN_R = "key_co_gain_r";

	public static float getCoGainR(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_GAIN_R +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fGain = sp.getFloat(strKey, DEFAULT_CO_GAIN);

		return checkCOGain(fGain);
	}

	public static void setCoGainR(Context context, int nMemIdx, int nChannelIdx, float fGain) {

		String strKey = KEY_CO_GAIN_R +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOGain(fGain));
		editor.commit();
	}

	/**
	 * High-pass cut-off prefix; unlike phase and gain, the default here depends on the channel.
	 */
	private static final String KEY_CO_HPF_CUTOFF = "key_co_hpf_cutoff";

	/**
	 * The checked channel index is kept in a variable because it is needed both in the key and to
	 * choose the default.
	 */
	public static float getCoHpfCutOff(Context context, int nMemIdx, int nChannelIdx) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_HPF_CUTOFF +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		// Defaults by checked channel: 0 gives 5000, 1 and 2 give 125, 3 gives 20, and any other
		// value gives 0; e.g. with nothing stored, channel 3 reads 20.0. A stored value is
		// returned without checkCOCutOffHpf.
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		// default cut-off depends on the channel
		return (nCheckedChIdx == 0) ? sp.getFloat(strKey, 5000.0F) :
			   (nCheckedChIdx == 1) ? sp.getFloat(strKey, 125.0F) :
			   (nCheckedChIdx == 2) ? sp.getFloat(strKey, 125.0F) :
			   (nCheckedChIdx == 3) ? sp.getFloat(strKey, 20.0F) :
									  sp.getFloat(strKey, 0.0F);
	}

	/**
	 * checkCOCutOffHpf receives the checked channel index as well as the value.
	 */
	public static void setCoHpfCutOff(Context context, int nMemIdx, int nChannelIdx, float fCutOffHpf) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_HPF_CUTOFF +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOCutOffHpf(nCheckedChIdx, fCutOffHpf));
		editor.commit();
	}

	/**
	 * Low-pass cut-off prefix, with per-channel defaults like the high-pass one.
	 */
	private static final String KEY_CO_LPF_CUTOFF = "key_co_lpf_cutoff";

	/**
	 * Defaults by checked channel: 0 gives 20000, 1 gives 5000, 2 gives 6300, 3 gives 125, and any
	 * other value gives 0. So with nothing stored, channel 1 reads 125 as its high-pass and 5000
	 * as its low-pass cut-off. Stored values are returned without checkCOCutOffLpf.
	 */
	public static float getCoLpfCutOff(Context context, int nMemIdx, int nChannelIdx) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_LPF_CUTOFF +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		// default cut-off depends on the channel
		return (nCheckedChIdx == 0) ? sp.getFloat(strKey, 20000.0F) :
			   (nCheckedChIdx == 1) ? sp.getFloat(strKey, 5000.0F) :
			   (nCheckedChIdx == 2) ? sp.getFloat(strKey, 6300.0F) :
			   (nCheckedChIdx == 3) ? sp.getFloat(strKey, 125.0F) :
									  sp.getFloat(strKey, 0.0F);
	}

	/**
	 * checkCOCutOffLpf receives the checked channel index as well as the value.
	 */
	public static void setCoLpfCutOff(Context context, int nMemIdx, int nChannelIdx, float fCutOffLpf) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_LPF_CUTOFF +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOCutOffLpf(nCheckedChIdx, fCutOffLpf));
		editor.commit();
	}

	/**
	 * FD high-pass slope; the TD variant uses a separate key, so both slopes are stored side by
	 * side for each slot and channel.
	 */
	private static final String KEY_CO_HPF_SLOPE = "key_co_hpf_slope";

	/**
	 * Falls back to DEFAULT_CO_SLOPE and checks with checkCOSlope(..., 1). Every FD accessor
	 * passes 1 and every TD accessor passes 2, so a value is checked the same way only when it is
	 * read by the variant that wrote it.
	 */
	public static float getCoHpfSlopeFD(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_HPF_SLOPE +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 1);
	}

	/**
	 * Writes checkCOSlope(fSlope, 1), the same check its getter applies.
	 */
	public static void setCoHpfSlopeFD(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_HPF_SLOPE +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 1));
		editor.commit();
	}

	/**
	 * FD low-pass slope, with the same default and check as the FD high-pass slope.
	 */
	private static final String KEY_CO_LPF_SLOPE = "key_co_lpf_slope";

	public static float getCoLpfSlopeFD(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_LPF_SLOPE +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 1);
	}

	public static void setCoLpfSlopeFD(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_LPF_SLOPE +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 1));
		editor.commit();
	}

	/**
	 * The "_td" suffix keeps this key apart from KEY_CO_HPF_SLOPE for the same slot and channel.
	 */
	private static final String KEY_CO_HPF_SLOPE_TD = "key_co_hpf_slope_td";

	public static float getCoHpfSlopeTD(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_HPF_SLOPE_TD +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		// The second argument 2 is all that sets the TD check apart from the FD one; the default
		// is the same DEFAULT_CO_SLOPE.
		return checkCOSlope(fSlope, 2);
	}

	/**
	 * Passes 2 like getCoHpfSlopeTD, so write and read apply the same check.
	 */
	public static void setCoHpfSlopeTD(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_HPF_SLOPE_TD +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 2));
		editor.commit();
	}

	/**
	 * TD low-pass slope key, checked with 2 like the TD high-pass slope.
	 */
	private static final String KEY_CO_LPF_SLOPE_TD = "key_co_lpf_slope_td";

	public static float getCoLpfSlopeTD(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_LPF_SLOPE_TD +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 2);
	}

	public static void setCoLpfSlopeTD(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_LPF_SLOPE_TD +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 2));
		editor.commit();
	}

	/**
	 * Local copy of the left phase in sp_co_local; the key layout is that of KEY_CO_PHASE_L with a
	 * "_local" suffix.
	 */
	private static final String KEY_CO_PHASE_L_LOCAL = "key_co_phase_l_local";

	/**
	 * Matches getCoPhaseL except for the file and the key prefix, so a change to the phase default
	 * or check affects both only if made in both.
	 */
	public static float getCoPhaseLLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_PHASE_L_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		// Reads sp_co_local, so values written by setCoPhaseL are not seen here.
		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fPhase = sp.getFloat(strKey, DEFAULT_CO_PHASE);

		return checkCOPhase(fPhase);
	}

	public static void setCoPhaseLLocal(Context context, int nMemIdx, int nChannelIdx, float fPhase) {

		String strKey = KEY_CO_PHASE_L_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOPhase(fPhase));
		editor.commit();
	}

	/**
	 * Local right phase, independent of both the local left phase and the sp_co right phase.
	 */
	private static final String KEY_CO_PHASE_R_LOCAL = "key_co_phase_r_local";

	public static float getCoPhaseRLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_PHASE_R_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fPhase = sp.getFloat(strKey, DEFAULT_CO_PHASE);

		return checkCOPhase(fPhase);
	}

	public static void setCoPhaseRLocal(Context context, int nMemIdx, int nChannelIdx, float fPhase) {

		String strKey = KEY_CO_PHASE_R_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOPhase(fPhase));
		editor.commit();
	}

	/**
	 * Local left gain, with the same default and check as getCoGainL.
	 */
	private static final String KEY_CO_GAIN_L_LOCAL = "key_co_gain_l_local";

	public static float getCoGainLLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_GAIN_L_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fGain = sp.getFloat(strKey, DEFAULT_CO_GAIN);

		return checkCOGain(fGain);
	}

	public static void setCoGainLLocal(Context context, int nMemIdx, int nChannelIdx, float fGain) {

		String strKey = KEY_CO_GAIN_L_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOGain(fGain));
		editor.commit();
	}

	/**
	 * Local right gain, stored only in sp_co_local.
	 */
	private static final String KEY_CO_GAIN_R_LOCAL = "key_co_gain_r_local";

	public static float getCoGainRLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_GAIN_R_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fGain = sp.getFloat(strKey, DEFAULT_CO_GAIN);

		return checkCOGain(fGain);
	}

	public static void setCoGainRLocal(Context context, int nMemIdx, int nChannelIdx, float fGain) {

		String strKey = KEY_CO_GAIN_R_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOGain(fGain));
		editor.commit();
	}

	/**
	 * Local high-pass cut-off, with the same per-channel defaults as getCoHpfCutOff: 5000, 125,
	 * 125, 20, otherwise 0.
	 */
	private static final String KEY_CO_HPF_CUTOFF_LOCAL = "key_co_hpf_cutoff_local";

	/**
	 * As in the non-local getter, a stored value is returned without checkCOCutOffHpf.
	 */
	public static float getCoHpfCutOffLocal(Context context, int nMemIdx, int nChannelIdx) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_HPF_CUTOFF_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		// default cut-off depends on the channel
		return (nCheckedChIdx == 0) ? sp.getFloat(strKey, 5000.0F) :
			   (nCheckedChIdx == 1) ? sp.getFloat(strKey, 125.0F) :
			   (nCheckedChIdx == 2) ? sp.getFloat(strKey, 125.0F) :
			   (nCheckedChIdx == 3) ? sp.getFloat(strKey, 20.0F) :
									  sp.getFloat(strKey, 0.0F);
	}

	public static void setCoHpfCutOffLocal(Context context, int nMemIdx, int nChannelIdx, float fCutOffHpf) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_HPF_CUTOFF_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOCutOffHpf(nCheckedChIdx, fCutOffHpf));
		editor.commit();
	}

	/**
	 * Local low-pass cut-off; by checked channel the defaults are 20000, 5000, 6300, 125,
	 * otherwise 0.
	 */
	private static final String KEY_CO_LPF_CUTOFF_LOCAL = "key_co_lpf_cutoff_local";

	public static float getCoLpfCutOffLocal(Context context, int nMemIdx, int nChannelIdx) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_LPF_CUTOFF_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		// default cut-off depends on the channel
		return (nCheckedChIdx == 0) ? sp.getFloat(strKey, 20000.0F) :
			   (nCheckedChIdx == 1) ? sp.getFloat(strKey, 5000.0F) :
			   (nCheckedChIdx == 2) ? sp.getFloat(strKey, 6300.0F) :
			   (nCheckedChIdx == 3) ? sp.getFloat(strKey, 125.0F) :
									  sp.getFloat(strKey, 0.0F);
	}

	/**
	 * Stores checkCOCutOffLpf(nCheckedChIdx, fCutOffLpf) in sp_co_local.
	 */
	public static void setCoLpfCutOffLocal(Context context, int nMemIdx, int nChannelIdx, float fCutOffLpf) {

		int nCheckedChIdx = checkCOChannelIdx(nChannelIdx);

		String strKey = KEY_CO_LPF_CUTOFF_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), nCheckedChIdx);

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOCutOffLpf(nCheckedChIdx, fCutOffLpf));
		editor.commit();
	}

	/**
	 * Local FD high-pass slope; "key_co_hpf_slope_local" differs from the local TD key
	 * "key_co_hpf_slope_td_local", so the two never collide.
	 */
	private static final String KEY_CO_HPF_SLOPE_LOCAL = "key_co_hpf_slope_local";

	public static float getCoHpfSlopeFDLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_HPF_SLOPE_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 1);
	}

	public static void setCoHpfSlopeFDLocal(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_HPF_SLOPE_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 1));
		editor.commit();
	}

	/**
	 * Local FD low-pass slope, checked with 1.
	 */
	private static final String KEY_CO_LPF_SLOPE_LOCAL = "key_co_lpf_slope_local";

	public static float getCoLpfSlopeFDLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_LPF_SLOPE_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 1);
	}

	public static void setCoLpfSlopeFDLocal(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_LPF_SLOPE_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 1));
		editor.commit();
	}

	/**
	 * Local TD high-pass slope, checked with 2.
	 */
	private static final String KEY_CO_HPF_SLOPE_TD_LOCAL = "key_co_hpf_slope_td_local";

	public static float getCoHpfSlopeTDLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_HPF_SLOPE_TD_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 2);
	}

	public static void setCoHpfSlopeTDLocal(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_HPF_SLOPE_TD_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 2));
		editor.commit();
	}

	/**
	 * Local TD low-pass slope, checked with 2.
	 */
	private static final String KEY_CO_LPF_SLOPE_TD_LOCAL = "key_co_lpf_slope_td_local";

	public static float getCoLpfSlopeTDLocal(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_CO_LPF_SLOPE_TD_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE);

		float fSlope = sp.getFloat(strKey, DEFAULT_CO_SLOPE);

		return checkCOSlope(fSlope, 2);
	}

	public static void setCoLpfSlopeTDLocal(Context context, int nMemIdx, int nChannelIdx, float fSlope) {

		String strKey = KEY_CO_LPF_SLOPE_TD_LOCAL +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO_LOCAL, Context.MODE_PRIVATE).edit();

		editor.putFloat(strKey, checkCOSlope(fSlope, 2));
		editor.commit();
	}


	/**
	 * A boolean per slot and channel, kept in sp_co next to the non-local parameters rather than
	 * in sp_co_local.
	 */
	private static final String KEY_IS_NEED_SAVE_CO = "key_is_need_save_co";

	/**
	 * Returns false when no flag has been stored for that slot and channel.
	 */
	public static boolean isNeedSaveCoParams(Context context, int nMemIdx, int nChannelIdx) {

		String strKey = KEY_IS_NEED_SAVE_CO +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences sp = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE);

		return sp.getBoolean(strKey, false);
	}

	/**
	 * Stores isSaveCo unchanged; the key follows the parameter keys, e.g.
	 * "key_is_need_save_co0102" for memory 1 and channel 2 after the checks.
	 */
	public static void setNeedSaveCoParams(Context context, int nMemIdx, int nChannelIdx, boolean isSaveCo) {

		String strKey = KEY_IS_NEED_SAVE_CO +
			String.format("%02d%02d", checkMemoryIdx(nMemIdx), checkCOChannelIdx(nChannelIdx));

		SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME_CO, Context.MODE_PRIVATE).edit();

		// As with every setter here, commit() writes synchronously, so the flag is written before
		// the method returns.
		editor.putBoolean(strKey, isSaveCo);
		editor.commit();
	}

}
