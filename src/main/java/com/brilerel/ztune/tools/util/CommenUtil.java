/*
 * Logs a byte array as space-separated, two-digit lowercase hex. The public overloads split the
 * range into lines of at most 500 bytes. The private one formats each line and sends it to LogUtil
 * at the level chosen by a letter.
 */
package com.brilerel.ztune.tools.util;

public class CommenUtil {

	public static void printHexArray(byte[] szSrcData, int nLen, String tagStr, char chLogType) {
		printHexArray(szSrcData, 0, nLen, tagStr, chLogType);
	}

	public static void printHexArray(byte[] szSrcData, int nOffset, int nLen, String tagStr, char chLogType) {
		if (null == szSrcData) {
			return;
		}

		final int MAXSIZE = 500;
		// This is ceiling division: nLen 1200 gives 1199/500+1 = 3 lines of 500, 500 and 200
		// bytes, while nLen 0 still gives one empty line.
		int nLogNum = (nLen - 1) / MAXSIZE + 1;
		for (int i = 0; i < nLogNum; i++) {
			int nTempLen = nLen - (MAXSIZE * i);
			if (nTempLen >= MAXSIZE) {
				nTempLen = MAXSIZE;
			}
			printHexArray(tagStr, chLogType, szSrcData, i * MAXSIZE + nOffset, nTempLen);
		}
	}

	private static void printHexArray(String tagStr, char chLogType, byte[] szSrcData, int nOffset, int nLen) {
		StringBuffer buff = new StringBuffer();
		for (int i = nOffset; i < (nOffset + nLen); i++) {
			// Masking with 0xFF maps negative bytes to 0..255, and single-digit results get a
			// leading zero, so 10 prints as 0a.
			String tempstr = Integer.toHexString(szSrcData[i] & 0xFF);
			if (tempstr.length() == 1) {
				tempstr = '0' + tempstr;
			}

			buff.append(tempstr);
			buff.append(" ");
		}

		// Any letter other than i, d, v or w logs at error level.
		if (chLogType == 'i') {
			LogUtil.i(tagStr, buff.toString());
		} else if (chLogType == 'd') {
			LogUtil.d(tagStr, buff.toString());
		} else if (chLogType == 'v') {
			LogUtil.v(tagStr, buff.toString());
		} else if (chLogType == 'w') {
			LogUtil.w(tagStr, buff.toString());
		} else {
			LogUtil.e(tagStr, buff.toString());
		}
	}
}
