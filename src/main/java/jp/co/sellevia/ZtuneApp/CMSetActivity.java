/*
 * Paces the parameter packets sent over USB and saves tuning memories to the device. Packets are
 * held in two single-entry pending slots (current and opposite channel) guarded by mSemOpr. A
 * packet goes out only when the 180 ms spacing and the app's send permit allow it; otherwise a 300
 * ms timer flushes both slots, and an arriving ack sends the opposite slot before the current one.
 * handleSave packs crossover, delay/mute and graphic EQ settings with ParamCalc and sends each
 * packet after waiting up to 30 s for a permit.
 */
package jp.co.sellevia.ZtuneApp;

import android.os.SystemClock;

import com.brilerel.ztune.sp.SpCo;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.sp.SpTa;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.SemUtil;
import com.brilerel.ztune.usb.accessory.SendUnit;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CMSetActivity extends BaseActivity {

	/**
	 * Guards both pending slots, which are also read and cleared on the flush timer's thread.
	 */
	private SemUtil mSemOpr = new SemUtil(true);
	/**
	 * Holds only the latest unsent packet for the current channel; a new packet replaces it rather
	 * than queuing behind it.
	 */
	private SendUnit mSendUnit = null;
	private SendUnit mSendUnitOppo = null;
	/**
	 * Null whenever no flush is armed.
	 */
	private Timer mSendTimer = null;

	protected boolean isDigital2Ch() {
		int[] nRes = mApp.getSpeakerSettingsIdx(CMSetActivity.this);
		if (nRes[1] == SW_DIGITAL_2CH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when setting 0 is 1 or 2 and setting 1 is below 4, or when setting 0 is 3 and
	 * setting 1 is below 3. For example, {3, 2} gives true and {3, 3} gives false.
	 */
	protected boolean isNeedCopy2SwR() {
		int[] nRes = mApp.getSpeakerSettingsIdx(CMSetActivity.this);
		if (nRes[0] == 1 || nRes[0] == 2) {
			if (nRes[1] < 4) {
				return true;
			}
		} else if (nRes[0] == 3) {
			if (nRes[1] < 3) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean isAllowSend() {
		return isAllowSend(true);
	}
	
	/**
	 * Outside USB debug only-send mode, this refuses a send made under 180 ms after the last one
	 * (when isCheckTime is set) or when no permit can be taken, and each refusal arms the flush
	 * timer. A call 120 ms after the last send is therefore refused. On success it cancels the
	 * timer and stamps the send time.
	 */
	protected boolean isAllowSend(boolean isCheckTime) {
		if (!mApp.isUsbDebugOnlySend()) {
			if (isCheckTime && (System.currentTimeMillis() - mApp.getLastSendTime()) < 180L) {
				LogUtil.e(TAG, "no permit1");
				resetSendTimer();
				return false;
			}
			if (!mApp.tryAcquireSend()) {
				LogUtil.e(TAG, "no permit2");
				resetSendTimer();
				return false;
			}
		}
		killSendTimer();
		mApp.setLastSendTime(System.currentTimeMillis());
		return true;
	}
	
	/**
	 * Replaces any armed timer so only one flush is pending. After 300 ms it sends the current
	 * slot, waits another 300 ms, then sends the opposite slot, skipping the isAllowSend checks.
	 */
	private void resetSendTimer() {
		killSendTimer();
		mSendTimer = new Timer();
		mSendTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				LogUtil.v(TAG, "300ms timeout...");
				sendLastData();
				SystemClock.sleep(300);
				sendLastDataOppo();
			}
			
		}, 300);
	}
	
	private void killSendTimer() {
		if (mSendTimer != null) {
			mSendTimer.cancel();
			mSendTimer = null;
		}
	}
	
	/**
	 * The opposite slot goes first and skips the spacing check, and the current slot is tried only
	 * when the opposite slot is empty. A slot is cleared only once permission is granted, so a
	 * refused packet stays for the timer to flush.
	 */
	@Override
	protected void procAckArrive() {
		super.procAckArrive();
		SendUnit sendUnit = getSendUnitOppo();
		if (sendUnit != null) {
			if (isAllowSend(false)) {
				clearSendUnitOppo();
				LogUtil.v(TAG, TAG + ": send oppo channel");
				mUsbService.sendData(sendUnit.getData(), sendUnit.getOffset(),
						sendUnit.getLen());
				LogUtil.v(TAG, "spd ok");
			}
		} else {
			sendUnit = getSendUnit();
			if (sendUnit != null) {
				if (isAllowSend(true)) {
					clearSendUnit();
					LogUtil.v(TAG, TAG + ": send cur channel");
					mUsbService.sendData(sendUnit.getData(), sendUnit.getOffset(),
							sendUnit.getLen());
					LogUtil.v(TAG, "spd ok");
				}
			}
		}
	}

	/**
	 * Clears the slot before sending so that a later ack or flush does not pick up the same unit
	 * again.
	 */
	protected void sendLastData() {
		SendUnit sendUnit = getSendUnit();
		if (sendUnit != null) {
			LogUtil.v(TAG, "send last data");
			clearSendUnit();
			mUsbService.sendData(sendUnit.getData(), sendUnit.getOffset(),
					sendUnit.getLen());
		}
	}

	/**
	 * The returned unit may be cleared or replaced by another thread right after the lock is
	 * released.
	 */
	protected SendUnit getSendUnit() {
		SendUnit sendUnit;
		mSemOpr.acquire();
		sendUnit = mSendUnit;
		mSemOpr.release();
		return sendUnit;
	}

	/**
	 * The unit covers szPacket from offset 0 for nPacketLen bytes.
	 */
	protected void setSendUnit(byte[] szPacket, int nPacketLen) {
		mSemOpr.acquire();
		if (mSendUnit != null) {
			mSendUnit = null;
		}
		mSendUnit = new SendUnit(szPacket, 0, nPacketLen);
		mSemOpr.release();
	}

	protected void clearSendUnit() {
		mSemOpr.acquire();
		mSendUnit = null;
		mSemOpr.release();
	}
	
	protected void sendLastDataOppo() {
		SendUnit sendUnit = getSendUnitOppo();
		if (sendUnit != null) {
			LogUtil.v(TAG, "send last data oppo");
			clearSendUnitOppo();
			mUsbService.sendData(sendUnit.getData(), sendUnit.getOffset(),
					sendUnit.getLen());
		}
	}
	
	protected SendUnit getSendUnitOppo() {
		SendUnit sendUnit;
		mSemOpr.acquire();
		sendUnit = mSendUnitOppo;
		mSemOpr.release();
		return sendUnit;
	}

	protected void setSendUnitOppo(byte[] szPacket, int nPacketLen) {
		mSemOpr.acquire();
		if (mSendUnitOppo != null) {
			mSendUnitOppo = null;
		}
		mSendUnitOppo = new SendUnit(szPacket, 0, nPacketLen);
		mSemOpr.release();
	}

	protected void clearSendUnitOppo() {
		mSemOpr.acquire();
		mSendUnitOppo = null;
		mSemOpr.release();
	}
	
	protected boolean handleSave(int nMemIdx) {
		return handleSave(nMemIdx, true);
	}

	/**
	 * Saves one memory in a fixed order: crossover for channels 0-3, then delay/mute, then graphic
	 * EQ for channels 0-7. Each channel's need-save flag is cleared as its step succeeds, and the
	 * save stops at the first failure. It returns true only if isNeedSaveParams afterwards reports
	 * nothing left.
	 */
	protected boolean handleSave(int nMemIdx, boolean isNeedReset) {
		if(isNeedReset) {
			resetSemForSave();
		}
		for (int i = 0; i < 4; i++) {
			if (handleSaveCoParams(nMemIdx, i)) {
				SpCo.setNeedSaveCoParams(CMSetActivity.this, nMemIdx, i, false);
			} else {
				return false;
			}
		}
		if (handleSaveTaParams(nMemIdx)) {
			for (int i = 0; i < 8; i++) {
				if (handleSaveGeqParams(nMemIdx, i)) {
					SpGeqUser.setNeedSaveGeqUserParams(CMSetActivity.this,
							nMemIdx, i, 0);
				} else {
					return false;
				}
			}
			if (!isNeedSaveParams(nMemIdx)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Memory and channel are sent 1-based, so memory 0 channel 2 goes out as 1 and 3. The packet
	 * layout depends on whether the device version is Z3_FD or Z3_FDTD.
	 */
	private boolean handleSaveCoParams(int nMemIdx, int nChannelIdx) {
		byte[] szPacket = new byte[17408];
		int nPacketLen = 0;
		checkParamCalc();
		float fPhaseL = SpCo.getCoPhaseL(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fPhaseR = SpCo.getCoPhaseR(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fGainL = SpCo.getCoGainL(CMSetActivity.this, nMemIdx, nChannelIdx);
		float fGainR = SpCo.getCoGainR(CMSetActivity.this, nMemIdx, nChannelIdx);
		float fCutOffH = SpCo.getCoHpfCutOff(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fSlopeH = SpCo.getCoHpfSlopeFD(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fCutOffL = SpCo.getCoLpfCutOff(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fSlopeL = SpCo.getCoLpfSlopeFD(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fSlopeHTD = SpCo.getCoHpfSlopeTD(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		float fSlopeLTD = SpCo.getCoLpfSlopeTD(CMSetActivity.this, nMemIdx,
				nChannelIdx);
		// Channel 0 always uses a 20000 cutoff and zero low-pass slopes whatever is stored, and
		// these overridden values are what gets saved locally and sent.
		if (nChannelIdx == 0) {
			fCutOffL = 20000;
			fSlopeL = 0;
			fSlopeLTD = 0;
		}
		float[] arrGainL = new float[1];
		float[] arrGainR = new float[1];
		mParamCalc.ZTuneCOGainCalc(fGainL, MIN_CO_GAIN, MAX_CO_GAIN, arrGainL);
		mParamCalc.ZTuneCOGainCalc(fGainR, MIN_CO_GAIN, MAX_CO_GAIN, arrGainR);
		float[] arrCoFDParams = new float[MAX_CO_FD_PARAMS_COUNT];
		// A nonzero result fails this channel before anything is stored or sent.
		if (mParamCalc.ZTuneCOCoefCalc(fCutOffH, fSlopeH, fCutOffL, fSlopeL,
						arrCoFDParams) != 0) {
			return false;
		}
		float[] arrCoTDParams = new float[MAX_CO_TD_PARAMS_COUNT];
		if (mApp.getZ3Ver() == Z3_FDTD) {
			if (mParamCalc.ZTuneCOTDCoefCalc(fCutOffH, fSlopeHTD, fCutOffL,
					fSlopeLTD, arrCoTDParams, new int[1]) != 0) {
				return false;
			}
		}
		if (SpCo.isNeedSaveCoParams(this, nMemIdx, nChannelIdx)) {
			SpCo.setCoPhaseLLocal(this, nMemIdx, nChannelIdx, fPhaseL);
			SpCo.setCoPhaseRLocal(this, nMemIdx, nChannelIdx, fPhaseR);
			SpCo.setCoGainLLocal(this, nMemIdx, nChannelIdx, fGainL);
			SpCo.setCoGainRLocal(this, nMemIdx, nChannelIdx, fGainR);
			SpCo.setCoHpfCutOffLocal(this, nMemIdx, nChannelIdx, fCutOffH);
			SpCo.setCoHpfSlopeFDLocal(this, nMemIdx, nChannelIdx, fSlopeH);
			SpCo.setCoLpfCutOffLocal(this, nMemIdx, nChannelIdx, fCutOffL);
			SpCo.setCoLpfSlopeFDLocal(this, nMemIdx, nChannelIdx, fSlopeL);
			if (mApp.getZ3Ver() == Z3_FDTD) {
				SpCo.setCoHpfSlopeTDLocal(this, nMemIdx, nChannelIdx, fSlopeHTD);
				SpCo.setCoLpfSlopeTDLocal(this, nMemIdx, nChannelIdx, fSlopeLTD);
			}
		}
		// Without a USB connection nothing is sent, yet the channel still counts as saved.
		if (mUsbService != null && mUsbService.isConnected()) {
			if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.SaveCoParamsPack(nMemIdx + 1,
						nChannelIdx + 1, arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, fPhaseL, fPhaseR,
						arrGainL[0], arrGainR[0], fCutOffH, fSlopeH, fCutOffL,
						fSlopeL, szPacket);
			} else if (mApp.getZ3Ver() == Z3_FDTD) {
				nPacketLen = mParamCalc.SaveCoParamsPackFDTD(nMemIdx + 1,
						nChannelIdx + 1, arrCoFDParams, MAX_CO_FD_PARAMS_COUNT, arrCoTDParams,
						MAX_CO_TD_PARAMS_COUNT, fPhaseL, fPhaseR, arrGainL[0], arrGainR[0],
						fCutOffH, fSlopeH, fCutOffL, fSlopeL, fSlopeHTD,
						fSlopeLTD, szPacket);
			}
			// Local storage has already been updated by this point, so a timeout or save-exit here
			// skips only the send.
			if (!isSendAvailableForSave()) {
				return false;
			}
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
		return true;
	}

	/**
	 * Blocks for up to 30 s for a send permit. A pending save-exit request is consumed (reset to
	 * false) and reported as unavailable, which ends the surrounding save.
	 */
	protected boolean isSendAvailableForSave() {
		boolean isAvailable = false;
		if (!mApp.tryAcquireSend(30000L, TimeUnit.MILLISECONDS)) {
			LogUtil.v(TAG, "wait timeout!");
		} else {
			if (mApp.isSaveExit()) {
				LogUtil.v(TAG, "save exit!");
				mApp.setSaveExit(false);
			} else {
				isAvailable = true;
			}
		}
		return isAvailable;
	}

	/**
	 * Only group 0 is processed (j < 1), with eight outputs. Flagged values are copied to local
	 * storage, then the delays are converted with ZTuneTACalc mode 1.
	 */
	private boolean handleSaveTaParams(int nMemIdx) {
		byte[] szPacket = new byte[512];
		int nPacketLen = 0;
		checkParamCalc();
		int i, j;
		for (j = 0; j < 1; j++) {
			if (SpTa.isNeedSaveTaParams(this, nMemIdx, j)) {
				for (i = 0; i < 8; i++) {
					float fDlyParam = SpTa.getTaDelayParams(this, nMemIdx, j, i);
					SpTa.setTaDelayParamsLocal(this, nMemIdx, j, i, fDlyParam);
					int nMuteParam = SpTa.getTaMuteParams(this, nMemIdx, j, i);
					SpTa.setTaMuteParamsLocal(this, nMemIdx, j, i, nMuteParam);
				}
				SpTa.setNeedSaveTaParams(this, nMemIdx, j, false);
			}
		}
		// Only slots 0-7 are filled, and the remaining 32 entries stay 0.
		int[] arrFDDlyParams = new int[40];
		int[] arrMuteParams = new int[40];
		int[] arrTDDlyParams = new int[40];
		int[] nDlyParam = new int[1];
		for (j = 0; j < 1; j++) {
			for (i = 0; i < 8; i++) {
				mParamCalc.ZTuneTACalc(
						1,
						SpTa.getTaDelayParams(CMSetActivity.this, nMemIdx, j, i),
						MIN_DELAY_CM, MAX_DELAY_CM, DELAY_STEP, nDlyParam);
				arrFDDlyParams[j * 8 + i] = nDlyParam[0];
				arrMuteParams[j * 8 + i] = SpTa.getTaMuteParams(
						CMSetActivity.this, nMemIdx, j, i);
			}
		}
		if (mApp.getZ3Ver() == Z3_FDTD) {
			// The largest stored delay becomes the upper bound for the mode-2 conversion; for
			// example, delays 0, 35.5 and 12 give a bound of 35.5.
			float fMaxDlyParam = -1;
			for (i = 0; i < 8; i++) {
				float fDlyParam = SpTa.getTaDelayParams(CMSetActivity.this,
						nMemIdx, 0, i);
				if (fDlyParam > fMaxDlyParam) {
					fMaxDlyParam = fDlyParam;
				}
			}
			for (j = 0; j < 1; j++) {
				for (i = 0; i < 8; i++) {
					mParamCalc.ZTuneTACalc(
							2,
							SpTa.getTaDelayParams(CMSetActivity.this, nMemIdx,
									j, i), MIN_DELAY_CM, fMaxDlyParam, DELAY_STEP, nDlyParam);
					arrTDDlyParams[j * 8 + i] = nDlyParam[0];
				}
			}
		}
		if (mUsbService != null && mUsbService.isConnected()) {
			if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.SaveTaParamsPack(nMemIdx + 1,
						arrFDDlyParams, arrMuteParams, szPacket);
			} else if (mApp.getZ3Ver() == Z3_FDTD) {
				nPacketLen = mParamCalc.SaveTaParamsPackFDTD(nMemIdx + 1,
						arrFDDlyParams, arrMuteParams, arrTDDlyParams, szPacket);
			}
			if (!isSendAvailableForSave()) {
				return false;
			}
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
		return true;
	}

	/**
	 * User gains are stored locally only when the need-save state is 2. They are then increased
	 * band by band by the pro gains, so the coefficients and the packet carry the sum.
	 */
	private boolean handleSaveGeqParams(int nMemIdx, int nChannelIdx) {
		byte[] szPacket = new byte[18432];
		int nPacketLen = 0;
		checkParamCalc();
		float[] arrGeqFreqs = SpGeqUser.getGeqUserFreqs(CMSetActivity.this,
				nMemIdx, nChannelIdx, MAX_LINE_COUNT);
		if (SpGeqUser.isNeedSaveGeqUserParams(CMSetActivity.this, nMemIdx,
				nChannelIdx) == 2) {
			SpGeqUser.setGeqUserFreqsLocal(CMSetActivity.this, nMemIdx,
					nChannelIdx, MAX_LINE_COUNT, arrGeqFreqs);
		}
		float[] arrGeqFreqsPro = SpGeqPro.getGeqProFreqs(CMSetActivity.this,
				nChannelIdx, MAX_LINE_COUNT);
		for (int i = 0; i < MAX_LINE_COUNT; i++) {
			arrGeqFreqs[i] += arrGeqFreqsPro[i];
		}
		// Gains sit from index 1 of a 33-entry zero-filled array, and the FD params start at 1.0
		// before the native call fills them.
		float[] arrEqGain = new float[33];
		float[] arrGeqFDParams = new float[MAX_PARAM_COUNT];
		Arrays.fill(arrEqGain, 0.0f);
		Arrays.fill(arrGeqFDParams, 1.0f);
		System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1, arrGeqFreqs.length);
		mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain,
				33,
				31, 0, 30,
				new float[33],
				new float[33], arrGeqFDParams,
				MAX_PARAM_COUNT, new int[1], new int[1]);
		float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
		if (mApp.getZ3Ver() == Z3_FDTD) {
			System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1, arrGeqFreqs.length);
			mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams,
					new int[1], new int[1]);
		}
		if (mUsbService != null && mUsbService.isConnected()) {
			if (mApp.getZ3Ver() == Z3_FD) {
				nPacketLen = mParamCalc.SaveGeqParamsPack(0, nMemIdx + 1,
						nChannelIdx + 1, arrGeqFreqs,
						MAX_LINE_COUNT, arrGeqFDParams, MAX_PARAM_COUNT,
						szPacket);
			} else if (mApp.getZ3Ver() == Z3_FDTD) {
				nPacketLen = mParamCalc.SaveGeqParamsPackFDTD(0, nMemIdx + 1,
						nChannelIdx + 1, arrGeqFreqs,
						MAX_LINE_COUNT, arrGeqFDParams, MAX_PARAM_COUNT,
						arrGeqTDParams, MAX_GEQ_TD_PARAMS_COUNT, szPacket);
			}
			if (!isSendAvailableForSave()) {
				return false;
			}
			mUsbService.sendData(szPacket, 0, nPacketLen);
		}
		return true;
	}

	@Override
	public void onUsbStatusChanged(int status) {
		super.onUsbStatusChanged(status);
		// Unplugging USB sets the hands-free menu flag to 1 after the base class has handled the
		// change.
		if (status == USB_STATE_PULLED_OUT) {
			setMenuFlag(MENU_POSITION_HANDS_FREE, 1);
		}
	}
}
