/*
 * Stand-in replacement for the project's native AJni library: the calculators of
 * com.brilerel.ztune.jni.ParamCalc (crossover gain and filters, time alignment, graphic EQ).
 * Written from the Java callers; it is not the maker's code. Argument meanings follow the
 * callers, not the Java parameter names.
 * Re-entrant: no static state; Java arrays are bounded by GetArrayLength.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define FS 48000.0
#define FD_BINS 4097 /* bin k <-> k * 24000 / 4096 Hz */
#define GEQ_BANDS 31
#define GEQ_GAINS 33 /* band b at index b + 1, pads at 0 and 32 */
#define GEQ_TD 186   /* 31 biquads x 6 */
#define GEQ_Q 4.3185 /* one-third octave */
#define CO_TD 48     /* 8 sections x 6: 4 HPF, 4 LPF */

static jsize alen(JNIEnv *env, jarray a)
{
	return a ? (*env)->GetArrayLength(env, a) : 0;
}

static void set_f1(JNIEnv *env, jfloatArray a, float v)
{
	if (alen(env, a) >= 1)
		(*env)->SetFloatArrayRegion(env, a, 0, 1, &v);
}

static void set_i1(JNIEnv *env, jintArray a, jint v)
{
	if (alen(env, a) >= 1)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static double bin_freq(int k)
{
	return k * 24000.0 / 4096.0;
}

/* ---- crossover ---- */

/* (gain_db, min_db, max_db, out_code[1]): code = linear amplitude 10^(dB/20). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOGainCalc(JNIEnv *env,
		jobject thiz, jfloat fGain, jfloat fMin, jfloat fMax, jfloatArray arrOut)
{
	int nRet = 0;
	if (isnan(fGain) || isnan(fMin) || isnan(fMax) || fMin > fMax || alen(env, arrOut) < 1)
		return -1;
	if (fGain < fMin) {
		fGain = fMin;
		nRet = -1;
	} else if (fGain > fMax) {
		fGain = fMax;
		nRet = -1;
	}
	set_f1(env, arrOut, (float)pow(10.0, fGain / 20.0));
	return nRet;
}

/* (code, min_code, max_code, out_db[1]): back to dB on the 0.5 dB grid, -24..0. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOGainCalcRev(JNIEnv *env,
		jobject thiz, jfloat fCode, jfloat fMinCode, jfloat fMaxCode, jfloatArray arrOut)
{
	double fDb;
	if (alen(env, arrOut) < 1)
		return -1;
	if (!(fCode > 0)) {
		set_f1(env, arrOut, -24.0f);
		return -1;
	}
	if (fCode > fMaxCode * (1.0 + 1e-6)) {
		set_f1(env, arrOut, 0.0f);
		return -1;
	}
	fDb = round(20.0 * log10(fCode) * 2.0) / 2.0;
	if (fDb < -24.0)
		fDb = -24.0;
	if (fDb > 0.0)
		fDb = 0.0;
	set_f1(env, arrOut, (float)(fDb + 0.0)); /* + 0.0 turns -0 into 0 */
	return 0;
}

static int fc_ok(float fc)
{
	return fc > 0 && fc < 24000;
}

static int slope_ok(float fSlope, float fMin)
{
	return fSlope <= 0 && fSlope >= fMin && fmod(fSlope, 6.0) == 0;
}

/* Butterworth magnitude of order n; HPF when isHigh. */
static double butter_mag(double f, double fc, int n, int isHigh)
{
	double r;
	if (n == 0)
		return 1.0;
	if (isHigh) {
		if (f <= 0)
			return 0.0;
		r = fc / f;
	} else {
		r = f / fc;
	}
	return 1.0 / sqrt(1.0 + pow(r, 2.0 * n));
}

/* (hpf_fc, hpf_slope_fd, lpf_fc, lpf_slope_fd, out_fd[4097]): magnitude per FD bin. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOCoefCalc(JNIEnv *env,
		jobject thiz, jfloat fHpfFc, jfloat fHpfSlope, jfloat fLpfFc, jfloat fLpfSlope,
		jfloatArray arrOut)
{
	int nHigh, nLow, k, nCount;
	float *arrMag;
	if (!fc_ok(fHpfFc) || !fc_ok(fLpfFc) || !slope_ok(fHpfSlope, -72) || !slope_ok(fLpfSlope, -72)
			|| arrOut == NULL)
		return -1;
	nHigh = (int)(-fHpfSlope / 6);
	nLow = (int)(-fLpfSlope / 6);
	nCount = alen(env, arrOut);
	if (nCount > FD_BINS)
		nCount = FD_BINS;
	arrMag = malloc(FD_BINS * sizeof(float));
	if (arrMag == NULL)
		return -1;
	for (k = 0; k < nCount; k++) {
		double f = bin_freq(k);
		arrMag[k] = (float)(butter_mag(f, fHpfFc, nHigh, 1) * butter_mag(f, fLpfFc, nLow, 0));
	}
	(*env)->SetFloatArrayRegion(env, arrOut, 0, nCount, arrMag);
	free(arrMag);
	return 0;
}

/* One bilinear section [b0, b1, b2, 1, a1, a2]; q <= 0 means first order. */
static void co_section(double fc, double q, int isHigh, float *c)
{
	double b0, b1, b2, a0, a1, a2;
	if (q <= 0) {
		double K = tan(M_PI * fc / FS);
		b0 = isHigh ? 1.0 / (1.0 + K) : K / (1.0 + K);
		b1 = isHigh ? -b0 : b0;
		b2 = 0;
		a0 = 1;
		a1 = (K - 1.0) / (K + 1.0);
		a2 = 0;
	} else {
		double w0 = 2.0 * M_PI * fc / FS, cw = cos(w0), alpha = sin(w0) / (2.0 * q);
		b0 = isHigh ? (1.0 + cw) / 2.0 : (1.0 - cw) / 2.0;
		b1 = isHigh ? -(1.0 + cw) : 1.0 - cw;
		b2 = b0;
		a0 = 1.0 + alpha;
		a1 = -2.0 * cw;
		a2 = 1.0 - alpha;
	}
	c[0] = (float)(b0 / a0);
	c[1] = (float)(b1 / a0);
	c[2] = (float)(b2 / a0);
	c[3] = 1.0f;
	c[4] = (float)(a1 / a0);
	c[5] = (float)(a2 / a0);
}

/* Butterworth of order n (0..8) into 4 sections; unused ones pass through. */
static void co_filter(double fc, int n, int isHigh, float *c)
{
	int i, nSec = 0;
	if (n % 2 == 1)
		co_section(fc, 0, isHigh, c + 6 * nSec++);
	for (i = 0; i < n / 2; i++)
		co_section(fc, 1.0 / (2.0 * sin((2 * i + 1) * M_PI / (2.0 * n))), isHigh, c + 6 * nSec++);
	for (; nSec < 4; nSec++) {
		float *s = c + 6 * nSec;
		s[0] = 1; s[1] = 0; s[2] = 0; s[3] = 1; s[4] = 0; s[5] = 0;
	}
}

/* (hpf_fc, hpf_slope_td, lpf_fc, lpf_slope_td, out_td[48], out_count[1]). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOTDCoefCalc(JNIEnv *env,
		jobject thiz, jfloat fHpfFc, jfloat fHpfSlope, jfloat fLpfFc, jfloat fLpfSlope,
		jfloatArray arrOut, jintArray arrCount)
{
	float arrCoef[CO_TD];
	if (!fc_ok(fHpfFc) || !fc_ok(fLpfFc) || !slope_ok(fHpfSlope, -48) || !slope_ok(fLpfSlope, -48)
			|| alen(env, arrOut) < CO_TD)
		return -1;
	co_filter(fHpfFc, (int)(-fHpfSlope / 6), 1, arrCoef);
	co_filter(fLpfFc, (int)(-fLpfSlope / 6), 0, arrCoef + 24);
	(*env)->SetFloatArrayRegion(env, arrOut, 0, CO_TD, arrCoef);
	set_i1(env, arrCount, CO_TD);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOCalcInit(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneCOCalcDeinit(JNIEnv *env, jobject thiz)
{
	return 0;
}

/* ---- time alignment ---- */

static int ta_ok(jint nMode, float fMin, float fMax, float fStep)
{
	return (nMode == 1 || nMode == 2) && !isnan(fMin) && !isnan(fMax) && fStep > 0 && fMin <= fMax;
}

/* (mode 1 FD / 2 TD, value_cm, min_cm, max_cm, step_cm, out_code[1]). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneTACalc(JNIEnv *env, jobject thiz,
		jint nMode, jfloat fValue, jfloat fMin, jfloat fMax, jfloat fStep, jintArray arrOut)
{
	double v, fCode;
	if (!ta_ok(nMode, fMin, fMax, fStep) || isnan(fValue)) {
		set_i1(env, arrOut, 0);
		return -1;
	}
	v = fValue < fMin ? fMin : (fValue > fMax ? fMax : fValue);
	fCode = floor((v - fMin) / fStep + 0.5);
	set_i1(env, arrOut, fCode < 2147483647.0 ? (jint)fCode : 2147483647);
	return 0;
}

/* (mode, code, min_cm, max_cm, step_cm, out_cm[1]): float arithmetic, as Java's n * 0.7f. */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneTACalcRev(JNIEnv *env, jobject thiz,
		jint nMode, jint nCode, jfloat fMin, jfloat fMax, jfloat fStep, jfloatArray arrOut)
{
	volatile float fProd; /* keeps the product rounded to float (no fused multiply-add) */
	float fDist;
	if (!ta_ok(nMode, fMin, fMax, fStep)) {
		set_f1(env, arrOut, 0.0f);
		return -1;
	}
	fProd = (float)nCode * fStep;
	fDist = fProd + fMin;
	if (fDist < fMin)
		fDist = fMin;
	if (fDist > fMax)
		fDist = fMax;
	set_f1(env, arrOut, fDist);
	return 0;
}

/* ---- graphic EQ ---- */

static double band_fc(int b)
{
	return 1000.0 * pow(2.0, (b - 17) / 3.0);
}

/* Octave distance of bin k from band b's centre (-inf at DC). */
static double band_x(int b, int k)
{
	return k == 0 ? -INFINITY : log2(bin_freq(k) / band_fc(b));
}

static int band_has(int b, int k)
{
	double x = band_x(b, k);
	return (b == 0 && x <= 0) || (b == GEQ_BANDS - 1 && x >= 0) || fabs(x) < 1.0 / 3.0;
}

/* Weight of band b at bin k: raised cosine over +-1/3 octave; the ends stay flat outwards. */
static double band_w(int b, int k)
{
	double x = band_x(b, k);
	if ((b == 0 && x <= 0) || (b == GEQ_BANDS - 1 && x >= 0))
		return 1.0;
	if (fabs(x) < 1.0 / 3.0)
		return 0.5 * (1.0 + cos(3.0 * M_PI * x));
	return 0.0;
}

/* Bins [lo, hi) where band b has weight. */
static void band_support(int b, int *pLo, int *pHi)
{
	int k = (int)floor(band_fc(b) * pow(2.0, -1.0 / 3.0) * 4096.0 / 24000.0);
	if (k < 0)
		k = 0;
	if (k >= FD_BINS)
		k = FD_BINS - 1;
	while (k > 0 && band_has(b, k - 1))
		k--;
	while (k < FD_BINS && !band_has(b, k))
		k++;
	*pLo = k;
	while (k < FD_BINS && band_has(b, k))
		k++;
	*pHi = k;
}

/*
 * Multiplies table[0..nCount) by 10^(sum_b arrDelta[b] * w_b / 20) over the bands with a
 * non-zero delta; writes the changed bin range to first/last (-1/-1 if none).
 */
static int geq_apply(JNIEnv *env, const double *arrDelta, jfloatArray arrTable, int nCount,
		jintArray arrFirst, jintArray arrLast)
{
	int b, k, nFirst = -1, nLast = -1;
	double *arrSum;
	float *arrVal;
	for (b = 0; b < GEQ_BANDS; b++) {
		int nLo, nHi;
		if (arrDelta[b] == 0)
			continue;
		band_support(b, &nLo, &nHi);
		if (nHi > nCount)
			nHi = nCount;
		if (nLo >= nHi)
			continue;
		if (nFirst < 0 || nLo < nFirst)
			nFirst = nLo;
		if (nHi > nLast)
			nLast = nHi;
	}
	if (nFirst >= 0) {
		arrSum = calloc(nLast - nFirst, sizeof(double));
		arrVal = malloc((nLast - nFirst) * sizeof(float));
		if (arrSum == NULL || arrVal == NULL) {
			free(arrSum);
			free(arrVal);
			return -1;
		}
		for (b = 0; b < GEQ_BANDS; b++) {
			int nLo, nHi;
			if (arrDelta[b] == 0)
				continue;
			band_support(b, &nLo, &nHi);
			for (k = nLo; k < nHi && k < nLast; k++)
				arrSum[k - nFirst] += arrDelta[b] * band_w(b, k);
		}
		(*env)->GetFloatArrayRegion(env, arrTable, nFirst, nLast - nFirst, arrVal);
		for (k = 0; k < nLast - nFirst; k++)
			arrVal[k] = (float)(arrVal[k] * pow(10.0, arrSum[k] / 20.0));
		(*env)->SetFloatArrayRegion(env, arrTable, nFirst, nLast - nFirst, arrVal);
		free(arrSum);
		free(arrVal);
	}
	set_i1(env, arrFirst, nFirst);
	set_i1(env, arrLast, nLast);
	return 0;
}

static int table_count(JNIEnv *env, jfloatArray arrTable, jint nTableLen)
{
	int n = alen(env, arrTable);
	if (n > nTableLen)
		n = nTableLen;
	if (n > FD_BINS)
		n = FD_BINS;
	return n < 0 ? 0 : n;
}

static int geq_touched(float g)
{
	return isfinite(g) && fabsf(g) < 100.0f; /* 255 = band untouched */
}

/*
 * (gains[33], gains_len, n_bands=31, start_band, end_band, old_totals[33], new_totals[33] out,
 *  fd_table[4097] in/out, table_len, first_bin[1], last_bin[1]). Incremental: the table is
 * multiplied by the change of each band's total.
 */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqMultiBandCalc(JNIEnv *env,
		jobject thiz, jfloatArray arrGains, jint nGainsLen, jint nBands, jint nStart, jint nEnd,
		jfloatArray arrOld, jfloatArray arrNew, jfloatArray arrTable, jint nTableLen,
		jintArray arrFirst, jintArray arrLast)
{
	float arrG[GEQ_GAINS], arrO[GEQ_GAINS], arrN[GEQ_GAINS];
	double arrDelta[GEQ_BANDS];
	int b;
	if (nGainsLen < GEQ_GAINS || alen(env, arrGains) < GEQ_GAINS || nBands != GEQ_BANDS
			|| alen(env, arrOld) < GEQ_GAINS || alen(env, arrNew) < GEQ_GAINS || arrTable == NULL
			|| alen(env, arrFirst) < 1 || alen(env, arrLast) < 1
			|| nStart < 0 || nStart >= GEQ_BANDS || nEnd < 0 || nEnd >= GEQ_BANDS)
		return -1;
	if (nStart > nEnd) {
		int t = nStart;
		nStart = nEnd;
		nEnd = t;
	}
	(*env)->GetFloatArrayRegion(env, arrGains, 0, GEQ_GAINS, arrG);
	(*env)->GetFloatArrayRegion(env, arrOld, 0, GEQ_GAINS, arrO);
	for (b = 0; b < GEQ_BANDS; b++) {
		float g = arrG[b + 1], fNew = arrO[b + 1];
		if (b >= nStart && b <= nEnd) {
			if (geq_touched(g)) {
				fNew = g;
			} else {
				/* untouched inside the range: between touched neighbours, interpolate */
				int l = b - 1, r = b + 1;
				while (l >= nStart && !geq_touched(arrG[l + 1]))
					l--;
				while (r <= nEnd && !geq_touched(arrG[r + 1]))
					r++;
				if (l >= nStart && r <= nEnd) {
					double v = arrG[l + 1] + (arrG[r + 1] - arrG[l + 1]) * (double)(b - l) / (r - l);
					fNew = (float)(round(v * 2.0) / 2.0 + 0.0);
				}
			}
		}
		arrN[b + 1] = fNew;
		arrDelta[b] = fNew != arrO[b + 1] ? (double)fNew - arrO[b + 1] : 0.0;
	}
	arrN[0] = arrO[0];
	arrN[GEQ_GAINS - 1] = arrO[GEQ_GAINS - 1];
	(*env)->SetFloatArrayRegion(env, arrNew, 0, GEQ_GAINS, arrN);
	return geq_apply(env, arrDelta, arrTable, table_count(env, arrTable, nTableLen), arrFirst, arrLast);
}

/* (old_db, new_db, band 0..30, fd_table[4097] in/out, table_len, first_bin[1], last_bin[1]). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqSingleBandCalc(JNIEnv *env,
		jobject thiz, jfloat fOld, jfloat fNew, jint nBand, jfloatArray arrTable, jint nTableLen,
		jintArray arrFirst, jintArray arrLast)
{
	double arrDelta[GEQ_BANDS] = { 0 };
	if (!isfinite(fOld) || !isfinite(fNew) || nBand < 0 || nBand >= GEQ_BANDS || arrTable == NULL
			|| alen(env, arrFirst) < 1 || alen(env, arrLast) < 1)
		return -1;
	arrDelta[nBand] = (double)fNew - fOld;
	return geq_apply(env, arrDelta, arrTable, table_count(env, arrTable, nTableLen), arrFirst, arrLast);
}

/* RBJ peaking biquad of band b, normalised: [b0, b1, b2, 1, a1, a2]. */
static void geq_peak(int b, double fGain, float *c)
{
	double A = pow(10.0, fGain / 40.0), w0 = 2.0 * M_PI * band_fc(b) / FS;
	double cw = cos(w0), alpha = sin(w0) / (2.0 * GEQ_Q), a0 = 1.0 + alpha / A;
	c[0] = (float)((1.0 + alpha * A) / a0);
	c[1] = (float)(-2.0 * cw / a0);
	c[2] = (float)((1.0 - alpha * A) / a0);
	c[3] = 1.0f;
	c[4] = (float)(-2.0 * cw / a0);
	c[5] = (float)((1.0 - alpha / A) / a0);
}

static int geq_td_gain_ok(float g)
{
	return !isnan(g) && fabsf(g) <= 48.0f;
}

/* (abs_gain_db, band, td[186], first_pair[1], last_pair[1]). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqTDSingleBandCalc(JNIEnv *env,
		jobject thiz, jfloat fGain, jint nBand, jfloatArray arrTd, jintArray arrFirst, jintArray arrLast)
{
	float arrCoef[6];
	if (!geq_td_gain_ok(fGain) || nBand < 0 || nBand >= GEQ_BANDS || alen(env, arrTd) < 6 * nBand + 6)
		return -1;
	geq_peak(nBand, fGain, arrCoef);
	(*env)->SetFloatArrayRegion(env, arrTd, 6 * nBand, 6, arrCoef);
	set_i1(env, arrFirst, 3 * nBand);
	set_i1(env, arrLast, 3 * nBand + 3);
	return 0;
}

/* (gains[33] absolute dB, start_band, end_band, td[186], first_pair[1], last_pair[1]). */
JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqTDMultiBandCalc(JNIEnv *env,
		jobject thiz, jfloatArray arrGains, jint nStart, jint nEnd, jfloatArray arrTd,
		jintArray arrFirst, jintArray arrLast)
{
	float arrG[GEQ_GAINS], arrCoef[GEQ_TD];
	int b;
	if (nStart > nEnd) {
		int t = nStart;
		nStart = nEnd;
		nEnd = t;
	}
	if (nStart < 0 || nEnd >= GEQ_BANDS || alen(env, arrGains) < nEnd + 2
			|| alen(env, arrTd) < 6 * nEnd + 6)
		return -1;
	(*env)->GetFloatArrayRegion(env, arrGains, 0, nEnd + 2, arrG);
	for (b = nStart; b <= nEnd; b++) {
		if (!geq_td_gain_ok(arrG[b + 1]))
			return -1;
	}
	for (b = nStart; b <= nEnd; b++)
		geq_peak(b, arrG[b + 1], arrCoef + 6 * b);
	(*env)->SetFloatArrayRegion(env, arrTd, 6 * nStart, 6 * (nEnd - nStart + 1), arrCoef + 6 * nStart);
	set_i1(env, arrFirst, 3 * nStart);
	set_i1(env, arrLast, 3 * (nEnd + 1));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqCalcInit(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilerel_ztune_jni_ParamCalc_ZTuneGeqCalcDeInit(JNIEnv *env, jobject thiz)
{
	return 0;
}
