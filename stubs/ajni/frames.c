/*
 * Stand-in replacement for the project's native AJni library: the link layer of
 * com.brilerel.ztune.jni.ParamCalc (frame packs, unit frame unpacks, PDU extraction).
 * Written from the Java callers; it is not the maker's code. Argument meanings follow the
 * callers.
 *
 * Frame: A5 5A, u16 cmd, u16 len N, N payload bytes, u16 sum of bytes [2, 6 + N);
 * all little-endian, floats as raw IEEE-754 bits.
 * Packs return the frame length, or 0 on error (never negative).
 * Re-entrant: no static state; Java arrays are bounded by GetArrayLength.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PAYLOAD 20472 /* largest N the app side accepts */
#define FD_BINS 4097
#define CO_TD 48
#define GEQ_TD 186
#define TA_CH 8
#define CHUNK 256

static jsize alen(JNIEnv *env, jarray a)
{
	return a ? (*env)->GetArrayLength(env, a) : 0;
}

/* ---- frame writing ---- */

static uint8_t *put_u8(uint8_t *p, int v)
{
	*p++ = (uint8_t)(v & 0xFF);
	return p;
}

static uint8_t *put_u16(uint8_t *p, int v)
{
	*p++ = (uint8_t)(v & 0xFF);
	*p++ = (uint8_t)((v >> 8) & 0xFF);
	return p;
}

static uint8_t *put_i32(uint8_t *p, int32_t v)
{
	uint32_t u = (uint32_t)v;
	*p++ = (uint8_t)u;
	*p++ = (uint8_t)(u >> 8);
	*p++ = (uint8_t)(u >> 16);
	*p++ = (uint8_t)(u >> 24);
	return p;
}

static uint8_t *put_f32(uint8_t *p, float f)
{
	int32_t v;
	memcpy(&v, &f, 4);
	return put_i32(p, v);
}

/* Java float[first, first + n) into p; NULL on a Java exception. */
static uint8_t *put_floats(JNIEnv *env, uint8_t *p, jfloatArray a, int nFirst, int n)
{
	jfloat arrBuf[CHUNK];
	while (n > 0) {
		int i, m = n < CHUNK ? n : CHUNK;
		(*env)->GetFloatArrayRegion(env, a, nFirst, m, arrBuf);
		if ((*env)->ExceptionCheck(env))
			return NULL;
		for (i = 0; i < m; i++)
			p = put_f32(p, arrBuf[i]);
		nFirst += m;
		n -= m;
	}
	return p;
}

static uint8_t *put_ints(JNIEnv *env, uint8_t *p, jintArray a, int n)
{
	jint arrBuf[CHUNK];
	int i;
	if (n > CHUNK)
		return NULL;
	(*env)->GetIntArrayRegion(env, a, 0, n, arrBuf);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	for (i = 0; i < n; i++)
		p = put_i32(p, arrBuf[i]);
	return p;
}

/* Buffer for a frame with an N-byte payload; the payload starts at offset 6. */
static uint8_t *frame_new(int n)
{
	return malloc((size_t)n + 8);
}

/*
 * Completes the frame (header and sum), copies it to the Java packet and frees it.
 * pEnd must be the end of the payload (NULL = failed). Returns the length or 0.
 */
static jint frame_send(JNIEnv *env, jbyteArray arrPacket, uint8_t *pFrame, uint8_t *pEnd, int nCmd, int n)
{
	jint nLen = 0;
	int i;
	unsigned nSum = 0;
	if (pFrame == NULL)
		return 0;
	if (pEnd == pFrame + 6 + n && n <= MAX_PAYLOAD && alen(env, arrPacket) >= n + 8) {
		pFrame[0] = 0xA5;
		pFrame[1] = 0x5A;
		put_u16(pFrame + 2, nCmd);
		put_u16(pFrame + 4, n);
		for (i = 2; i < 6 + n; i++)
			nSum += pFrame[i];
		put_u16(pFrame + 6 + n, nSum & 0xFFFF);
		(*env)->SetByteArrayRegion(env, arrPacket, 0, n + 8, (const jbyte *)pFrame);
		if (!(*env)->ExceptionCheck(env))
			nLen = n + 8;
	}
	free(pFrame);
	return nLen;
}

/* Frame with a payload of one u8. */
static jint pack_u8(JNIEnv *env, jbyteArray arrPacket, int nCmd, int v)
{
	uint8_t *pFrame = frame_new(1);
	return frame_send(env, arrPacket, pFrame, pFrame ? put_u8(pFrame + 6, v) : NULL, nCmd, 1);
}

/* Frame with a payload of two u8. */
static jint pack_u8x2(JNIEnv *env, jbyteArray arrPacket, int nCmd, int v1, int v2)
{
	uint8_t *pFrame = frame_new(2), *p;
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, v1);
	p = put_u8(p, v2);
	return frame_send(env, arrPacket, pFrame, p, nCmd, 2);
}

/* Element count: min(count, array length, cap), at least 0. */
static int count_of(JNIEnv *env, jarray a, jint nCount, int nCap)
{
	int n = alen(env, a);
	if (n > nCount)
		n = nCount;
	if (n > nCap)
		n = nCap;
	return n < 0 ? 0 : n;
}

/* Half-open slice [first, last) clamped to [0, min(array length, cap)]. */
static void slice_of(JNIEnv *env, jarray a, jlong nFirst, jlong nLast, int nCap, int *pFirst, int *pCount)
{
	jlong n = alen(env, a);
	if (n > nCap)
		n = nCap;
	if (nFirst < 0)
		nFirst = 0;
	if (nFirst > n)
		nFirst = n;
	if (nLast > n)
		nLast = n;
	*pFirst = (int)nFirst;
	*pCount = nLast > nFirst ? (int)(nLast - nFirst) : 0;
}

/* ---- link ---- */

/* (version_echo, packet): 0x0081 kind 0. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_LinkEstablishAckPack(JNIEnv *env, jobject thiz,
		jint nVersion, jbyteArray arrPacket)
{
	return pack_u8x2(env, arrPacket, 0x0081, 0, nVersion);
}

/* (packet): 0x0081 kind 1. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ActiveCheckAckPack(JNIEnv *env, jobject thiz,
		jbyteArray arrPacket)
{
	return pack_u8x2(env, arrPacket, 0x0081, 1, 0);
}

/* (flag 3 start / 2 next / 4 cancel, packet): 0x0100. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_RecoverCMParamsPack(JNIEnv *env, jobject thiz,
		jint nFlag, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x0100, nFlag);
}

/*
 * (data, data_len, cmd_out[1], pdu_out, pdu_len_out[1]): first frame of data. 0 = found;
 * -1 = no frame start; -2 = bad frame (sum, length); -3 = incomplete, wait for more.
 * The outs are written only on 0.
 */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTunePduGet(JNIEnv *env, jobject thiz,
		jbyteArray arrData, jint nDataLen, jintArray arrCmd, jbyteArray arrPdu, jintArray arrPduLen)
{
	int n = alen(env, arrData), p, nMax, i;
	unsigned nSum = 0;
	uint8_t *pData;
	jint nCmd, nLen;
	if (n > nDataLen)
		n = nDataLen;
	if (alen(env, arrCmd) < 1 || alen(env, arrPduLen) < 1 || arrPdu == NULL)
		return -2;
	if (n <= 0)
		return -1;
	pData = malloc(n);
	if (pData == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, arrData, 0, n, (jbyte *)pData);
	for (p = 0; p + 1 < n; p++) {
		if (pData[p] == 0xA5 && pData[p + 1] == 0x5A)
			break;
	}
	if (p + 1 >= n) {
		int nRet = pData[n - 1] == 0xA5 ? -3 : -1;
		free(pData);
		return nRet;
	}
	if (n - p < 6) {
		free(pData);
		return -3;
	}
	nCmd = pData[p + 2] | (pData[p + 3] << 8);
	nLen = pData[p + 4] | (pData[p + 5] << 8);
	nMax = alen(env, arrPdu);
	if (nMax > MAX_PAYLOAD)
		nMax = MAX_PAYLOAD;
	if (nLen > nMax) {
		free(pData);
		return -2;
	}
	if (n - p < nLen + 8) {
		free(pData);
		return -3;
	}
	for (i = p + 2; i < p + 6 + nLen; i++)
		nSum += pData[i];
	if ((nSum & 0xFFFF) != (unsigned)(pData[p + 6 + nLen] | (pData[p + 7 + nLen] << 8))) {
		free(pData);
		return -2;
	}
	(*env)->SetByteArrayRegion(env, arrPdu, 0, nLen, (const jbyte *)(pData + p + 6));
	(*env)->SetIntArrayRegion(env, arrPduLen, 0, 1, &nLen);
	(*env)->SetIntArrayRegion(env, arrCmd, 0, 1, &nCmd);
	free(pData);
	return 0;
}

/* ---- unit frame payloads ---- */

/* Reads the first nNeed bytes of a payload of length nLen; -1 if it is shorter. */
static int pdu_get(JNIEnv *env, jbyteArray arrPdu, jint nLen, int nNeed, uint8_t *pBuf)
{
	if (arrPdu == NULL || nLen < nNeed || nLen > alen(env, arrPdu))
		return -1;
	(*env)->GetByteArrayRegion(env, arrPdu, 0, nNeed, (jbyte *)pBuf);
	return 0;
}

static int32_t get_i32(const uint8_t *p)
{
	return (int32_t)((uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24));
}

static float get_f32(const uint8_t *p)
{
	int32_t v = get_i32(p);
	float f;
	memcpy(&f, &v, 4);
	return f;
}

static int outs_ok(JNIEnv *env, jarray *arrOuts, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		if (alen(env, arrOuts[i]) < 1)
			return 0;
	}
	return 1;
}

/* (pdu, len, kind[1], unit_version[1], td_state[1]): 0x0001 LINK; kind -1 on error. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_LinkEstablishUnpack(JNIEnv *env, jobject thiz,
		jbyteArray arrPdu, jint nLen, jintArray arrKind, jintArray arrVersion, jintArray arrTdState)
{
	uint8_t arrBuf[3];
	jint v;
	jarray arrOuts[] = { arrKind, arrVersion, arrTdState };
	if (!outs_ok(env, arrOuts, 3) || pdu_get(env, arrPdu, nLen, 3, arrBuf) != 0) {
		v = -1;
		if (alen(env, arrKind) >= 1)
			(*env)->SetIntArrayRegion(env, arrKind, 0, 1, &v);
		return -1;
	}
	v = arrBuf[0];
	(*env)->SetIntArrayRegion(env, arrKind, 0, 1, &v);
	v = arrBuf[1];
	(*env)->SetIntArrayRegion(env, arrVersion, 0, 1, &v);
	v = arrBuf[2];
	(*env)->SetIntArrayRegion(env, arrTdState, 0, 1, &v);
	return 0;
}

/* (pdu, len, kind[1], mem[1], ch[1], table (unused), gains[31]): 0x0010 GEQ_RECOVER. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_RecoverGeqParamsUnpack(JNIEnv *env, jobject thiz,
		jbyteArray arrPdu, jint nLen, jintArray arrKind, jintArray arrMem, jintArray arrCh,
		jfloatArray arrTable, jfloatArray arrGains)
{
	uint8_t arrBuf[4 + 4 * 255];
	jfloat arrG[255];
	jint nKind, nMem, nCh;
	int i, n;
	jarray arrOuts[] = { arrKind, arrMem, arrCh };
	if (!outs_ok(env, arrOuts, 3) || arrGains == NULL || pdu_get(env, arrPdu, nLen, 4, arrBuf) != 0)
		return -1;
	nKind = arrBuf[0];
	nMem = arrBuf[1];
	nCh = arrBuf[2];
	n = arrBuf[3];
	if (nKind > 1 || nCh < 1 || nCh > 8 || (nKind == 0 && (nMem < 1 || nMem > 4))
			|| n > alen(env, arrGains) || nLen != 4 + 4 * n)
		return -1;
	pdu_get(env, arrPdu, nLen, nLen, arrBuf);
	for (i = 0; i < n; i++)
		arrG[i] = get_f32(arrBuf + 4 + 4 * i);
	(*env)->SetIntArrayRegion(env, arrKind, 0, 1, &nKind);
	(*env)->SetIntArrayRegion(env, arrMem, 0, 1, &nMem);
	(*env)->SetIntArrayRegion(env, arrCh, 0, 1, &nCh);
	(*env)->SetFloatArrayRegion(env, arrGains, 0, n, arrG);
	return 0;
}

/*
 * (pdu, len, mem[1], ch[1], table (unused), then float[1] each: phaseL, phaseR, gainL_code,
 *  gainR_code, hpf_fc, hpf_slope_fd, lpf_fc, lpf_slope_fd, hpf_slope_td, lpf_slope_td):
 * 0x0020 CO_RECOVER.
 */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_RecoverCoParamsUnpack(JNIEnv *env, jobject thiz,
		jbyteArray arrPdu, jint nLen, jintArray arrMem, jintArray arrCh, jfloatArray arrTable,
		jfloatArray arrPhaseL, jfloatArray arrPhaseR, jfloatArray arrGainL, jfloatArray arrGainR,
		jfloatArray arrHpfFc, jfloatArray arrHpfSlope, jfloatArray arrLpfFc, jfloatArray arrLpfSlope,
		jfloatArray arrHpfSlopeTd, jfloatArray arrLpfSlopeTd)
{
	uint8_t arrBuf[42];
	jint nMem, nCh;
	int i;
	jarray arrOuts[] = { arrMem, arrCh, arrPhaseL, arrPhaseR, arrGainL, arrGainR, arrHpfFc,
			arrHpfSlope, arrLpfFc, arrLpfSlope, arrHpfSlopeTd, arrLpfSlopeTd };
	if (!outs_ok(env, arrOuts, 12) || pdu_get(env, arrPdu, nLen, 42, arrBuf) != 0)
		return -1;
	nMem = arrBuf[0];
	nCh = arrBuf[1];
	if (nMem < 1 || nMem > 4 || nCh < 1 || nCh > 4)
		return -1;
	(*env)->SetIntArrayRegion(env, arrMem, 0, 1, &nMem);
	(*env)->SetIntArrayRegion(env, arrCh, 0, 1, &nCh);
	for (i = 0; i < 10; i++) {
		jfloat f = get_f32(arrBuf + 2 + 4 * i);
		(*env)->SetFloatArrayRegion(env, arrOuts[2 + i], 0, 1, &f);
	}
	return 0;
}

/*
 * (pdu, len, then int[1] each: it_onoff, it_sr, it_vb, it_rc, it_tf, speaker_code, cur_mem,
 *  lock_mask, vehicle, td_enable): 0x0030 OTHER_RECOVER.
 */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_RecoverOtherParamsUnpack(JNIEnv *env, jobject thiz,
		jbyteArray arrPdu, jint nLen, jintArray arrOnOff, jintArray arrSR, jintArray arrVB,
		jintArray arrRC, jintArray arrTF, jintArray arrSpeaker, jintArray arrCurMem,
		jintArray arrLock, jintArray arrVehicle, jintArray arrTdEnable)
{
	uint8_t arrBuf[10];
	int i;
	jarray arrOuts[] = { arrOnOff, arrSR, arrVB, arrRC, arrTF, arrSpeaker, arrCurMem,
			arrLock, arrVehicle, arrTdEnable };
	if (!outs_ok(env, arrOuts, 10) || pdu_get(env, arrPdu, nLen, 10, arrBuf) != 0 || arrBuf[6] > 3)
		return -1;
	for (i = 0; i < 10; i++) {
		jint v = arrBuf[i];
		(*env)->SetIntArrayRegion(env, arrOuts[i], 0, 1, &v);
	}
	return 0;
}

/* (pdu, len, fd_codes[160], mutes[160]): 0x0002 TA_RECOVER, memory m channel c at 8m + c. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_RecoverTAParamsUnpack(JNIEnv *env, jobject thiz,
		jbyteArray arrPdu, jint nLen, jintArray arrCodes, jintArray arrMutes)
{
	uint8_t arrBuf[2 + 5 * 4 * 8];
	jint arrC[4 * 8], arrM[4 * 8];
	int nMems, nChs, nCodes, nMutes, m, c;
	if (arrCodes == NULL || arrMutes == NULL || pdu_get(env, arrPdu, nLen, 2, arrBuf) != 0)
		return -1;
	nMems = arrBuf[0];
	nChs = arrBuf[1];
	if (nMems > 4 || nChs > 8 || pdu_get(env, arrPdu, nLen, 2 + 5 * nMems * nChs, arrBuf) != 0)
		return -1;
	nCodes = count_of(env, arrCodes, 4 * 8, 4 * 8);
	nMutes = count_of(env, arrMutes, 4 * 8, 4 * 8);
	(*env)->GetIntArrayRegion(env, arrCodes, 0, nCodes, arrC);
	(*env)->GetIntArrayRegion(env, arrMutes, 0, nMutes, arrM);
	for (m = 0; m < nMems; m++) {
		for (c = 0; c < nChs; c++) {
			int i = m * nChs + c;
			arrC[8 * m + c] = get_i32(arrBuf + 2 + 4 * i);
			arrM[8 * m + c] = arrBuf[2 + 4 * nMems * nChs + i];
		}
	}
	(*env)->SetIntArrayRegion(env, arrCodes, 0, nCodes, arrC);
	(*env)->SetIntArrayRegion(env, arrMutes, 0, nMutes, arrM);
	return 0;
}

/* ---- command packs, app -> unit ---- */

/* (mem 0..3, packet): 0x6000. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetCustomMemorySelPack(JNIEnv *env, jobject thiz,
		jint nMem, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6000, nMem);
}

/* (speaker code, packet): 0x6001. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetSpeakerSettingsPack(JNIEnv *env, jobject thiz,
		jint nCode, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6001, nCode);
}

/* (on 1 / off 0, packet): 0x6002. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetIntelligentOnOffPack(JNIEnv *env, jobject thiz,
		jint nOn, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6002, nOn);
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustIntelligentSRPack(JNIEnv *env, jobject thiz,
		jint nIdx, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6003, nIdx);
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustIntelligentVBPack(JNIEnv *env, jobject thiz,
		jint nIdx, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6004, nIdx);
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustIntelligentReverbControlPack(JNIEnv *env,
		jobject thiz, jint nIdx, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6005, nIdx);
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustIntelligentToneFilterPack(JNIEnv *env,
		jobject thiz, jint nIdx, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6006, nIdx);
}

/* (unlock mask, packet): 0x6007, i32. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetLockStatusPack(JNIEnv *env, jobject thiz,
		jint nMask, jbyteArray arrPacket)
{
	uint8_t *pFrame = frame_new(4);
	return frame_send(env, arrPacket, pFrame, pFrame ? put_i32(pFrame + 6, nMask) : NULL, 0x6007, 4);
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetVehicleTypePack(JNIEnv *env, jobject thiz,
		jint nVehicle, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6008, nVehicle);
}

/* (mode 1 TD on / 0 off, packet): 0x6009. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_FIR_1IIR_1ModeSwitchPack(JNIEnv *env, jobject thiz,
		jint nMode, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x6009, nMode);
}

/* (src_mem, dst_mem, packet): 0x600A; the first argument is the memory copied from. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SetMemoryCopyPack(JNIEnv *env, jobject thiz,
		jint nSrc, jint nDst, jbyteArray arrPacket)
{
	return pack_u8x2(env, arrPacket, 0x600A, nSrc, nDst);
}

/* (last dirty memory 1..4, packet): 0x1300. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_CMSaveStartPack(JNIEnv *env, jobject thiz,
		jint nMem, jbyteArray arrPacket)
{
	return pack_u8(env, arrPacket, 0x1300, nMem);
}

/* (changed pro channel mask or 0, packet): 0x1400, i32. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_GeqProTransmitStartPack(JNIEnv *env, jobject thiz,
		jint nValue, jbyteArray arrPacket)
{
	uint8_t *pFrame = frame_new(4);
	return frame_send(env, arrPacket, pFrame, pFrame ? put_i32(pFrame + 6, nValue) : NULL, 0x1400, 4);
}

/* (ch_code 1..12, gain code (linear), packet): 0x2200. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustCoefGainPack(JNIEnv *env, jobject thiz,
		jint nCh, jfloat fCode, jbyteArray arrPacket)
{
	uint8_t *pFrame = frame_new(8), *p;
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nCh);
	p = put_u8(p, 0);
	p = put_u16(p, 0);
	p = put_f32(p, fCode);
	return frame_send(env, arrPacket, pFrame, p, 0x2200, 8);
}

/* (ch_code 1..12, phase +-1, packet): 0x2300. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustCoefPhasePack(JNIEnv *env, jobject thiz,
		jint nCh, jint nPhase, jbyteArray arrPacket)
{
	return pack_u8x2(env, arrPacket, 0x2300, nCh, nPhase);
}

/* (ta_ch 0..7, fd code, packet): 0x4000. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustTaDelayParamsPack(JNIEnv *env, jobject thiz,
		jint nCh, jint nCode, jbyteArray arrPacket)
{
	uint8_t *pFrame = frame_new(8), *p;
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nCh);
	p = put_u8(p, 0);
	p = put_u16(p, 0);
	p = put_i32(p, nCode);
	return frame_send(env, arrPacket, pFrame, p, 0x4000, 8);
}

/* (ta_ch 0..7, mute, packet): 0x4001. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustTaMuteParamsPack(JNIEnv *env, jobject thiz,
		jint nCh, jint nMute, jbyteArray arrPacket)
{
	return pack_u8x2(env, arrPacket, 0x4001, nCh, nMute);
}

/* (n_ch, fd_codes[], fd_count, td_codes[], td_count, packet): 0x4020. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustTaDelayParamsPackFDTD(JNIEnv *env,
		jobject thiz, jint nChs, jintArray arrFd, jint nFd, jintArray arrTd, jint nTd, jbyteArray arrPacket)
{
	int n, nF, nT;
	uint8_t *pFrame, *p;
	if (arrFd == NULL || arrTd == NULL)
		return 0;
	nF = count_of(env, arrFd, nFd, 255);
	nT = count_of(env, arrTd, nTd, 255);
	n = 4 + 4 * (nF + nT);
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nChs);
	p = put_u8(p, nF);
	p = put_u8(p, nT);
	p = put_u8(p, 0);
	p = put_ints(env, p, arrFd, nF);
	if (p != NULL)
		p = put_ints(env, p, arrTd, nT);
	return frame_send(env, arrPacket, pFrame, p, 0x4020, n);
}

/*
 * TA tables (0x1200/0x1210 save, 0x4100/0x4110 init): u8 mem, u8 8, u8 has_td, u8 0,
 * i32 fd[8], i32 mute[8], [i32 td[8]]. Uses the first 8 elements of each array.
 */
static jint pack_ta(JNIEnv *env, jbyteArray arrPacket, int nCmd, int nMem, jintArray arrFd,
		jintArray arrMute, jintArray arrTd)
{
	int isTd = nCmd == 0x1210 || nCmd == 0x4110;
	int n = 4 + 4 * TA_CH * (isTd ? 3 : 2);
	uint8_t *pFrame, *p;
	if (alen(env, arrFd) < TA_CH || alen(env, arrMute) < TA_CH || (isTd && alen(env, arrTd) < TA_CH))
		return 0;
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nMem);
	p = put_u8(p, TA_CH);
	p = put_u8(p, isTd);
	p = put_u8(p, 0);
	p = put_ints(env, p, arrFd, TA_CH);
	if (p != NULL)
		p = put_ints(env, p, arrMute, TA_CH);
	if (p != NULL && isTd)
		p = put_ints(env, p, arrTd, TA_CH);
	return frame_send(env, arrPacket, pFrame, p, nCmd, n);
}

/* (mutes[8], fd_codes[8], packet): mutes first. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_TaParamsInitPack(JNIEnv *env, jobject thiz,
		jintArray arrMute, jintArray arrFd, jbyteArray arrPacket)
{
	return pack_ta(env, arrPacket, 0x4100, 0, arrFd, arrMute, NULL);
}

/* (mutes[8], fd_codes[8], td_codes[8], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_TaParamsInitPackFDTD(JNIEnv *env, jobject thiz,
		jintArray arrMute, jintArray arrFd, jintArray arrTd, jbyteArray arrPacket)
{
	return pack_ta(env, arrPacket, 0x4110, 0, arrFd, arrMute, arrTd);
}

/* (mem 1..4, fd_codes[], mutes[], packet): delays first. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveTaParamsPack(JNIEnv *env, jobject thiz,
		jint nMem, jintArray arrFd, jintArray arrMute, jbyteArray arrPacket)
{
	return pack_ta(env, arrPacket, 0x1200, nMem, arrFd, arrMute, NULL);
}

/* (mem 1..4, fd_codes[], mutes[], td_codes[], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveTaParamsPackFDTD(JNIEnv *env, jobject thiz,
		jint nMem, jintArray arrFd, jintArray arrMute, jintArray arrTd, jbyteArray arrPacket)
{
	return pack_ta(env, arrPacket, 0x1210, nMem, arrFd, arrMute, arrTd);
}

/*
 * Table slices (0x2100/0x2110 CO, 0x3000/0x3010 GEQ): u8 ch, u8 0, u16 fd_first, u16 fd_count,
 * u16 td_first, u16 td_count, u16 0, f32 fd[fd_count], f32 td[td_count]. Ranges are half-open,
 * in floats, clamped to the arrays.
 */
static jint pack_slices(JNIEnv *env, jbyteArray arrPacket, int nCmd, int nCh, jfloatArray arrFd,
		jlong nFdFirst, jlong nFdLast, jfloatArray arrTd, jlong nTdFirst, jlong nTdLast, int nTdCap)
{
	int nF0, nF, nT0 = 0, nT = 0, n;
	uint8_t *pFrame, *p;
	if (arrFd == NULL || (nTdCap > 0 && arrTd == NULL))
		return 0;
	slice_of(env, arrFd, nFdFirst, nFdLast, FD_BINS, &nF0, &nF);
	if (nTdCap > 0)
		slice_of(env, arrTd, nTdFirst, nTdLast, nTdCap, &nT0, &nT);
	n = 12 + 4 * (nF + nT);
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nCh);
	p = put_u8(p, 0);
	p = put_u16(p, nF0);
	p = put_u16(p, nF);
	p = put_u16(p, nT0);
	p = put_u16(p, nT);
	p = put_u16(p, 0);
	p = put_floats(env, p, arrFd, nF0, nF);
	if (p != NULL)
		p = put_floats(env, p, arrTd, nT0, nT);
	return frame_send(env, arrPacket, pFrame, p, nCmd, n);
}

/* (fd_first, fd_last, co_ch 1..4, fd[4097], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustCoefParamsPack(JNIEnv *env, jobject thiz,
		jint nFirst, jint nLast, jint nCh, jfloatArray arrFd, jbyteArray arrPacket)
{
	return pack_slices(env, arrPacket, 0x2100, nCh, arrFd, nFirst, nLast, NULL, 0, 0, 0);
}

/* (fd_first, fd_last, td_first, td_last (floats), co_ch, fd[4097], td[48], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustCoefParamsPackFDTD(JNIEnv *env,
		jobject thiz, jint nFdFirst, jint nFdLast, jint nTdFirst, jint nTdLast, jint nCh,
		jfloatArray arrFd, jfloatArray arrTd, jbyteArray arrPacket)
{
	return pack_slices(env, arrPacket, 0x2110, nCh, arrFd, nFdFirst, nFdLast, arrTd, nTdFirst, nTdLast, CO_TD);
}

/* (fd_first, fd_last, geq_ch 1..8, fd[4097], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustGeqParamsPack(JNIEnv *env, jobject thiz,
		jint nFirst, jint nLast, jint nCh, jfloatArray arrFd, jbyteArray arrPacket)
{
	return pack_slices(env, arrPacket, 0x3000, nCh, arrFd, nFirst, nLast, NULL, 0, 0, 0);
}

/* (fd_first, fd_last, td_first, td_last (pairs of floats), geq_ch, fd[4097], td[186], packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_AdjustGeqParamsPackFDTD(JNIEnv *env,
		jobject thiz, jint nFdFirst, jint nFdLast, jint nTdFirst, jint nTdLast, jint nCh,
		jfloatArray arrFd, jfloatArray arrTd, jbyteArray arrPacket)
{
	return pack_slices(env, arrPacket, 0x3010, nCh, arrFd, nFdFirst, nFdLast, arrTd,
			2 * (jlong)nTdFirst, 2 * (jlong)nTdLast, GEQ_TD);
}

/*
 * CO init (0x2000/0x2010): u8 co_ch, i8 phaseL, i8 phaseR, u8 0, f32 gainL_code, f32 gainR_code,
 * u16 nFd, u16 nTd, f32 fd[nFd], f32 td[nTd].
 */
static jint pack_co_init(JNIEnv *env, jbyteArray arrPacket, int nCmd, int nCh, int nPhaseL, int nPhaseR,
		float fGainL, float fGainR, jfloatArray arrFd, jint nFd, jfloatArray arrTd, jint nTd)
{
	int nF, nT = 0, n;
	uint8_t *pFrame, *p;
	if (arrFd == NULL || (nCmd == 0x2010 && arrTd == NULL))
		return 0;
	nF = count_of(env, arrFd, nFd, 65535);
	if (nCmd == 0x2010)
		nT = count_of(env, arrTd, nTd, 65535);
	n = 16 + 4 * (nF + nT);
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nCh);
	p = put_u8(p, nPhaseL);
	p = put_u8(p, nPhaseR);
	p = put_u8(p, 0);
	p = put_f32(p, fGainL);
	p = put_f32(p, fGainR);
	p = put_u16(p, nF);
	p = put_u16(p, nT);
	p = put_floats(env, p, arrFd, 0, nF);
	if (p != NULL)
		p = put_floats(env, p, arrTd, 0, nT);
	return frame_send(env, arrPacket, pFrame, p, nCmd, n);
}

/* (co_ch 1..4, phaseL, phaseR, gainL_code, gainR_code, fd[], fd_count, packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_CoefInitPack(JNIEnv *env, jobject thiz,
		jint nCh, jint nPhaseL, jint nPhaseR, jfloat fGainL, jfloat fGainR, jfloatArray arrFd, jint nFd,
		jbyteArray arrPacket)
{
	return pack_co_init(env, arrPacket, 0x2000, nCh, nPhaseL, nPhaseR, fGainL, fGainR, arrFd, nFd, NULL, 0);
}

/* (co_ch, phaseL, phaseR, gainL_code, gainR_code, fd[], fd_count, td[], td_count, packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_CoefInitPackFDTD(JNIEnv *env, jobject thiz,
		jint nCh, jint nPhaseL, jint nPhaseR, jfloat fGainL, jfloat fGainR, jfloatArray arrFd, jint nFd,
		jfloatArray arrTd, jint nTd, jbyteArray arrPacket)
{
	return pack_co_init(env, arrPacket, 0x2010, nCh, nPhaseL, nPhaseR, fGainL, fGainR, arrFd, nFd, arrTd, nTd);
}

/*
 * CO save (0x1100/0x1110): u8 mem, u8 co_ch, u16 nFd, u16 nTd, u16 0, f32 x 10 (arrVal),
 * f32 fd[nFd], f32 td[nTd].
 */
static jint pack_co_save(JNIEnv *env, jbyteArray arrPacket, int nCmd, int nMem, int nCh,
		jfloatArray arrFd, jint nFd, jfloatArray arrTd, jint nTd, const float *arrVal)
{
	int nF, nT = 0, n, i;
	uint8_t *pFrame, *p;
	if (arrFd == NULL || (nCmd == 0x1110 && arrTd == NULL))
		return 0;
	nF = count_of(env, arrFd, nFd, 65535);
	if (nCmd == 0x1110)
		nT = count_of(env, arrTd, nTd, 65535);
	n = 48 + 4 * (nF + nT);
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nMem);
	p = put_u8(p, nCh);
	p = put_u16(p, nF);
	p = put_u16(p, nT);
	p = put_u16(p, 0);
	for (i = 0; i < 10; i++)
		p = put_f32(p, arrVal[i]);
	p = put_floats(env, p, arrFd, 0, nF);
	if (p != NULL)
		p = put_floats(env, p, arrTd, 0, nT);
	return frame_send(env, arrPacket, pFrame, p, nCmd, n);
}

/*
 * (mem 1..4, co_ch 1..4, fd[], fd_count, phaseL, phaseR, gainL_code, gainR_code, hpf_fc,
 *  hpf_slope_fd, lpf_fc, lpf_slope_fd, packet); the TD slopes travel as NaN.
 */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveCoParamsPack(JNIEnv *env, jobject thiz,
		jint nMem, jint nCh, jfloatArray arrFd, jint nFd, jfloat fPhaseL, jfloat fPhaseR,
		jfloat fGainL, jfloat fGainR, jfloat fHpfFc, jfloat fHpfSlope, jfloat fLpfFc, jfloat fLpfSlope,
		jbyteArray arrPacket)
{
	float arrVal[10] = { fPhaseL, fPhaseR, fGainL, fGainR, fHpfFc, fHpfSlope, fLpfFc, fLpfSlope,
			NAN, NAN };
	return pack_co_save(env, arrPacket, 0x1100, nMem, nCh, arrFd, nFd, NULL, 0, arrVal);
}

/* (mem, co_ch, fd[], fd_count, td[], td_count, the 8 values above, hpf_slope_td, lpf_slope_td, packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveCoParamsPackFDTD(JNIEnv *env, jobject thiz,
		jint nMem, jint nCh, jfloatArray arrFd, jint nFd, jfloatArray arrTd, jint nTd,
		jfloat fPhaseL, jfloat fPhaseR, jfloat fGainL, jfloat fGainR, jfloat fHpfFc, jfloat fHpfSlope,
		jfloat fLpfFc, jfloat fLpfSlope, jfloat fHpfSlopeTd, jfloat fLpfSlopeTd, jbyteArray arrPacket)
{
	float arrVal[10] = { fPhaseL, fPhaseR, fGainL, fGainR, fHpfFc, fHpfSlope, fLpfFc, fLpfSlope,
			fHpfSlopeTd, fLpfSlopeTd };
	return pack_co_save(env, arrPacket, 0x1110, nMem, nCh, arrFd, nFd, arrTd, nTd, arrVal);
}

/*
 * GEQ save (0x1000/0x1010): u8 kind, u8 mem, u8 ch, u8 nG, u16 nFd, u16 nTd, f32 gains[nG],
 * f32 fd[nFd], f32 td[nTd].
 */
static jint pack_geq_save(JNIEnv *env, jbyteArray arrPacket, int nCmd, int nKind, int nMem, int nCh,
		jfloatArray arrGains, jint nGains, jfloatArray arrFd, jint nFd, jfloatArray arrTd, jint nTd)
{
	int nG, nF, nT = 0, n;
	uint8_t *pFrame, *p;
	if (arrGains == NULL || arrFd == NULL || (nCmd == 0x1010 && arrTd == NULL))
		return 0;
	nG = count_of(env, arrGains, nGains, 255);
	nF = count_of(env, arrFd, nFd, 65535);
	if (nCmd == 0x1010)
		nT = count_of(env, arrTd, nTd, 65535);
	n = 8 + 4 * (nG + nF + nT);
	pFrame = frame_new(n);
	if (pFrame == NULL)
		return 0;
	p = put_u8(pFrame + 6, nKind);
	p = put_u8(p, nMem);
	p = put_u8(p, nCh);
	p = put_u8(p, nG);
	p = put_u16(p, nF);
	p = put_u16(p, nT);
	p = put_floats(env, p, arrGains, 0, nG);
	if (p != NULL)
		p = put_floats(env, p, arrFd, 0, nF);
	if (p != NULL)
		p = put_floats(env, p, arrTd, 0, nT);
	return frame_send(env, arrPacket, pFrame, p, nCmd, n);
}

/* (kind 0 user / 1 pro / 2 pro from hands-free, mem, ch 1..8, gains[], n, fd[], fd_count, packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveGeqParamsPack(JNIEnv *env, jobject thiz,
		jint nKind, jint nMem, jint nCh, jfloatArray arrGains, jint nGains, jfloatArray arrFd, jint nFd,
		jbyteArray arrPacket)
{
	return pack_geq_save(env, arrPacket, 0x1000, nKind, nMem, nCh, arrGains, nGains, arrFd, nFd, NULL, 0);
}

/* (kind, mem, ch, gains[], n, fd[], fd_count, td[], td_count, packet). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_SaveGeqParamsPackFDTD(JNIEnv *env, jobject thiz,
		jint nKind, jint nMem, jint nCh, jfloatArray arrGains, jint nGains, jfloatArray arrFd, jint nFd,
		jfloatArray arrTd, jint nTd, jbyteArray arrPacket)
{
	return pack_geq_save(env, arrPacket, 0x1010, nKind, nMem, nCh, arrGains, nGains, arrFd, nFd, arrTd, nTd);
}
