/*
 * Static validators that bring parameter values into range before use, with limits and defaults
 * taken from GlobalDef; the class implements GlobalDef so it can use those constants unqualified.
 * The index validators and the delay check clamp a value to the nearest bound. The CO phase, gain,
 * cutoff and slope checks and the mute check instead replace any invalid value with a fixed
 * default.
 */
package com.brilerel.ztune.sp;

import com.brilerel.ztune.bean.GlobalDef;

/** 共通参数管理 */
public class SpBase implements GlobalDef {
	/** 解析当前的Memory Index */
	protected static int checkMemoryIdx(int nMemIdx) {
		if (nMemIdx < MIN_CUSTOM_MEMORY_IDX) {
			nMemIdx = MIN_CUSTOM_MEMORY_IDX;
		} else if (nMemIdx > MAX_CUSTOM_MEMORY_IDX) {
			nMemIdx = MAX_CUSTOM_MEMORY_IDX;
		}
		return nMemIdx;
	}

	/** 解析当前的SpeakerType */
	protected static int checkSpeakerType(int nSpeakerType) {
		// The speaker type is clamped to 0..7: for example, 9 becomes 7 and -1 becomes 0.
		if (nSpeakerType < 0) {
			nSpeakerType = 0;
		} else if (nSpeakerType > 7) {
			nSpeakerType = 7;
		}
		return nSpeakerType;
	}

	/** 解析当前的COChannelIndex */
	protected static int checkCOChannelIdx(int nChannelIdx) {
		if (nChannelIdx < 0) {
			nChannelIdx = 0;
		} else if (nChannelIdx > 3) {
			nChannelIdx = 3;
		}
		return nChannelIdx;
	}

	/**
	 * 相位校验
	 * 
	 * @param fPhase
	 *            当前参数
	 */
	public static float checkCOPhase(float fPhase) {
		// Only the two defined phase values are kept; any other value becomes DEFAULT_CO_PHASE.
		if (fPhase != CO_PHASE_NOR && fPhase != CO_PHASE_REV) {
			fPhase = DEFAULT_CO_PHASE;
		}
		return fPhase;
	}

	/**
	 * @param fGain
	 *            当前参数
	 */
	public static float checkCOGain(float fGain) {
		if (fGain < MIN_CO_GAIN || fGain > MAX_CO_GAIN) {
			fGain = DEFAULT_CO_GAIN;
		}

		// 仅允许0.5dB步进
		if (fGain % CO_GAIN_STEP != 0) {
			fGain = DEFAULT_CO_GAIN;
		}

		return fGain;
	}

	/**
	 * @param nChannelIdx
	 *            Channel索引
	 * @param fCutOffHpf
	 *            当前参数
	 */
	public static float checkCOCutOffHpf(int nChannelIdx, float fCutOffHpf) {
		// Each channel has its own range and default. Channel indexes outside 0..3 return the
		// value unchanged. For example, channel 3 with 100 is above 80, so it becomes 20.
		if (nChannelIdx == 0) {
			if (fCutOffHpf < 315 || fCutOffHpf > 16000) {
				fCutOffHpf = 5000;
			}
		} else if (nChannelIdx == 1) {
			if (fCutOffHpf < 25 || fCutOffHpf > 10000) {
				fCutOffHpf = 125;
			}
		} else if (nChannelIdx == 2) {
			if (fCutOffHpf < 25 || fCutOffHpf > 10000) {
				fCutOffHpf = 125;
			}
		} else if (nChannelIdx == 3) {
			if (fCutOffHpf < 20 || fCutOffHpf > 80) {
				fCutOffHpf = 20;
			}
		}

		return fCutOffHpf;
	}

	/**
	 * @param nChannelIdx
	 *            Channel索引（0不做校验）
	 * @param fCutOffLpf
	 *            当前参数
	 */
	public static float checkCOCutOffLpf(int nChannelIdx, float fCutOffLpf) {
		// Channel 0 and indexes outside 1..3 return the value unchanged. For example, channel 2
		// with 200 is below 250, so it becomes 6300.
		if (nChannelIdx != 0) {
			if (nChannelIdx == 1) {
				if (fCutOffLpf < 250 || fCutOffLpf > 16000) {
					fCutOffLpf = 5000;
				}
			} else if (nChannelIdx == 2) {
				if (fCutOffLpf < 250 || fCutOffLpf > 16000) {
					fCutOffLpf = 6300;
				}
			} else if (nChannelIdx == 3) {
				if (fCutOffLpf < 25 || fCutOffLpf > 250) {
					fCutOffLpf = 125;
				}
			}
		}

		return fCutOffLpf;
	}

	/** 坡度校验 */
	public static float checkCOSlope(float fSlope, int nMode) {
		float fMinSlope = MIN_CO_SLOPE_TD;

		// Mode 1 uses MIN_CO_SLOPE_FD as its lower bound; any other mode uses MIN_CO_SLOPE_TD.
		if (nMode == 1) {
			fMinSlope = MIN_CO_SLOPE_FD;
		}

		if (fSlope < fMinSlope) {
			fSlope = DEFAULT_CO_SLOPE;
		}

		if (fSlope > MAX_CO_SLOPE) {
			fSlope = DEFAULT_CO_SLOPE;
		}

		// A slope that is below the minimum, above the maximum or not a multiple of the step falls
		// back to DEFAULT_CO_SLOPE rather than being clamped.
		if (fSlope % CO_SLOPE_STEP != 0) {
			fSlope = DEFAULT_CO_SLOPE;
		}

		return fSlope;
	}

	/** 解析当前的Vehicle Index */
	public static int checkVehicleIdx(int nVehicleIdx) {
		if (nVehicleIdx < 0) {
			nVehicleIdx = 0;
		} else if (nVehicleIdx > 4) {
			nVehicleIdx = 4;
		}
		return nVehicleIdx;
	}

	/** Delay Param参数校验 */
	public static float checkTADelayParams(float fDlyParam) {
		if (fDlyParam < MIN_DELAY_CM) {
			fDlyParam = MIN_DELAY_CM;
		} else if (fDlyParam > MAX_DELAY_CM) {
			fDlyParam = MAX_DELAY_CM;
		}
		return fDlyParam;
	}

	/** 静音参数校验 */
	public static int checkTAMuteParam(int nMuteParam) {
		// Any value other than the two defined mute states becomes TA_MUTE_OFF.
		if (nMuteParam != TA_MUTE_OFF && nMuteParam != TA_MUTE_ON) {
			nMuteParam = TA_MUTE_OFF;
		}
		return nMuteParam;
	}
}
