/*
 * Java bridge to the AJni native library: a static block tries to load it once and records the
 * result in a flag, and every other member is a native method implemented there. Array parameters
 * are allocated by the caller; because Java passes array references, the native side can write
 * results into them alongside the int each call returns.
 */
package com.brilerel.ztune.jni;

public class ParamCalc {
	
	/**
	 * Set only by the static initializer; when it is false, calling any native method here throws
	 * UnsatisfiedLinkError, so callers can check the flag first.
	 */
	public static boolean mLoadLibraryOk = false;
	
	static {
		try {
			System.loadLibrary("AJni");
			mLoadLibraryOk = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			// A missing or incompatible library is caught here so the class still loads, and only
			// the flag records the failure.
			e.printStackTrace();
			mLoadLibraryOk = false;
		}
    }

	/**
	 * In the CO gain and coefficient calls the trailing float and int arrays are the only
	 * non-scalar parameters, so results can come back only through them or the int return.
	 */
	public native int ZTuneCOGainCalc(float freq, float level, float q, float[] gain);
	
	public native int ZTuneCOGainCalcRev(float freq, float level, float q, float[] gain);
	
	public native int ZTuneCOCoefCalc(float freq, float level, float q, float band, float[] coefs);
	
	public native int ZTuneCOTDCoefCalc(float freq, float q, float band, float level, float[] coefs, int[] delayticks);
	
	
	/**
	 * ZTuneTACalc takes freq as an int, while ZTuneTACalcRev takes speed and distance in its
	 * place; each has its own output array.
	 */
	public native int ZTuneTACalc(int freq, float q, float band, float level, float gain, int[] enable);
	public native int ZTuneTACalcRev(int speed, int distance,  float q, float band, float level, float[] radio);
	
	/**
	 * The multi-band GEQ calls take a gain array and the single-band ones a scalar gain with a
	 * band index; periodtick appears in all four of these calls and delaytick in three.
	 */
	public native int ZTuneGeqMultiBandCalc(float[] gain, int cfType, int minFreq, int maxFreq, int fs, float[] freq, float[] q, float[] level, int band, int[] periodtick, int[] delaytick);
	
	public native int ZTuneGeqTDMultiBandCalc(float[] gain, int cfType, int selLevel, float[] band43, int[] periodtick, int[] delaytick);
	
	public native int ZTuneGeqSingleBandCalc(float gain, float freq, int band, float[] coefs, int cfType, int[] periodtick, int[] delaytick);
	
	public native int ZTuneGeqTDSingleBandCalc(float gain, int band, float[] coefs, int[] singletd, int[] periodtick);
	
	public native int ActiveCheckAckPack(byte[] out);
	
	/**
	 * pdu_type and out_len are int arrays, so the native side can report a type and a length
	 * together with the bytes in out.
	 */
	public native int ZTunePduGet(byte[] in, int in_len, int[] pdu_type, byte[] out, int[] out_len);
	
	public native int RecoverCMParamsPack(int channel, byte[] out);
	
	/**
	 * Each Recover...Unpack call takes a received buffer with its length and splits it into the
	 * per-field arrays that follow, which the caller allocates before the call.
	 */
	public native int RecoverCoParamsUnpack(byte[] in, int in_len,
			int[] channel, int[] band, float[] gain_db, float[] frequency, float[] q,
			float[] dist_q, float[] dist_thre, float[] dist_slope,
			float[] phase, float[] time_delay, float[] filter_sel,
			float[] spk_sel, float[] filter_bypass);
	
	public native int RecoverTAParamsUnpack(byte[] in, int in_len,
            final int channel[], final int emo[]);
	
	public native int RecoverGeqParamsUnpack(byte[] in, int in_len, final int channel[], int[] band,
            int[] band_num, float[] gain_db, float[] frequency);
	
	public native int RecoverOtherParamsUnpack(byte[] in, int in_len,
				int[] high_pass, int[] low_pass, int[] vr_threshold, int[] vr_slope,
				int[] tel_duck, int[] nav_duck, int[] mute_decay, int[] fs, int[] source_delay,
	            int[] menu_item_index);
	
	/**
	 * The CO and GEQ init and deinit calls come in pairs; nothing on the Java side tracks or
	 * enforces their order.
	 */
	public native int ZTuneCOCalcInit();
	
	public native int ZTuneCOCalcDeinit();
	
	public native int ZTuneGeqCalcInit();
	
	public native int ZTuneGeqCalcDeInit();
	
	public native int CoefInitPack(int link_index, int channel, int eeprom_band_num,
			float frequency, float q, float[] gain_pro, int dist_thre, byte[] packet);
	
	public native int GeqProTransmitStartPack(int channel, byte[] packet);
	
	/**
	 * Most FDTD variants take inputs beyond their base call, such as geq_gain_pro,
	 * eeprom_max_delay, source_delay, speaker_num or geq_time_delay.
	 */
	public native int CoefInitPackFDTD(int link_index, int channel,
			int eeprom_band_num, float frequency, float q, float[] gain_pro,
			int dist_thre, float[] geq_gain_pro,
			int eeprom_max_delay, byte[] packet);

	public native int TaParamsInitPack(final int spk_delay_array[],
			final int delay_mute_array[], byte[] packet);
	
	public native int TaParamsInitPackFDTD(final int spk_delay_array[],
			final int delay_mute_array[], final int source_delay[], byte[] packet);
	
	public native int SaveCoParamsPack(int link_index, int channel,
			float gain_pro[], int eeprom_band_num, float frequency, float q, float phase,
			float dist_q, float dist_thre, float dist_slope, float time_delay,
			float filter_sel_eeprom, byte[] packet);
	
	public native int SaveCoParamsPackFDTD(int link_index, int channel,
			float gain_pro[], final int eeprom_band_num, final float geq_gain_pro[],
			final int is_lowpass_filter, final float gain_db, final float frequency, final float q,
			final float dist_q, final float dist_thre, final float dist_slope,
			final float time_delay, final float filter_sel_eeprom,
			final float filter_bypass, final float geq_time_delay, byte[] packet);
	
	public native int SaveGeqParamsPack(int link_index, int channel,
			int eeprom_band_num, float gain_pro[], final int band_sel_eeprom,
			final float q[], final int eeprom_channel,
			byte[] packet);
	
	public native int SaveGeqParamsPackFDTD(int link_index, int channel,
			int eeprom_band_num, float gain_pro[], final int band_sel_eeprom,
			final float q[], final int eeprom_channel, final float geq_time_delay[],
			final int speaker_num, byte[] packet);
	
	/**
	 * Each packer from here through CMSaveStartPack takes a single int and the packet buffer, with
	 * no link_index.
	 */
	public native int SetCustomMemorySelPack(int channel, byte[] packet);
	
	public native int SetSpeakerSettingsPack(int level, byte[] packet);
	
	public native int SetIntelligentOnOffPack(int on_off, byte[] packet);
	
	public native int AdjustIntelligentSRPack(int sr, byte[] packet);
	
	public native int SetVehicleTypePack(int vehicle_type, byte[] packet);
	
	public native int AdjustIntelligentVBPack(int vb, byte[] packet);
	
	public native int AdjustIntelligentReverbControlPack(int reverb_control, byte[] packet);
	
	public native int AdjustIntelligentToneFilterPack(int tone_filter, byte[] packet);
	
	public native int SetLockStatusPack(int lock, byte[] packet);
	
	public native int FIR_IIR_ModeSwitchPack(int fir_iir_mode, byte[] packet);
	
	public native int CMSaveStartPack(int channel, byte[] packet);
	
	public native int SetMemoryCopyPack(int target_channel, int source_channel, byte[] packet);
	
	public native int SaveTaParamsPack(int link_index, final int spk_delay_array[],
			final int delay_mute_array[], byte[] packet);

	public native int SaveTaParamsPackFDTD(int link_index, final int spk_delay_array[],
            final int delay_mute_array[], final int source_delay[], byte[] packet);
	
	public native int LinkEstablishAckPack(int auto_offset_supply_spec, byte[] packet);
	
	/**
	 * Reads in_len bytes of in into the package_type, serial_num and result arrays.
	 */
	public native int LinkEstablishUnpack(byte[] in, int in_len, final int package_type[],
            final int serial_num[], final int result[]);
	
	/**
	 * The Adjust packers from here down take link_index first and write into out_data rather than
	 * packet.
	 */
	public native int AdjustCoefParamsPack(int link_index, int channel, int band,
            float gain_pro[], byte[] out_data);
	
	public native int AdjustCoefParamsPackFDTD(int link_index, int channel, int band,
            int speaker_num, int eeprom_band_num, float gain_pro[], float geq_gain_pro[], byte[] out_data);
	
	public native int AdjustCoefGainPack(int link_index, float gain_db_code_adjust,
            byte[] out_data);
	
	public native int AdjustCoefPhasePack(int link_index, int phase_code, byte[] out_data);
	
	public native int AdjustTaDelayParamsPack(int link_index, int delay, byte[] out_data);
	
	public native int AdjustTaMuteParamsPack(int link_index, int lrtp, byte[] out_data);
	
	public native int AdjustGeqParamsPack(int link_index, int channel, int band,
            float gain_pro[], byte[] out_data);
	
	public native int AdjustGeqParamsPackFDTD(int link_index, int channel, int cur_band,
            int speaker_num, int eeprom_band_num, float gain_pro[],
            float[] gain_db_code_adjust, byte[] out_data);
	
	/**
	 * Unlike AdjustTaDelayParamsPack, this takes arrays of delays and flags together with their
	 * counts, delay_num and flag_num.
	 */
	public native int AdjustTaDelayParamsPackFDTD(int link_index, final int cur_delay[], int delay_num,
            final int in_flags[], int flag_num, byte[] out_data);
}
