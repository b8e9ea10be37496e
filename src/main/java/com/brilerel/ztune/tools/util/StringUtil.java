/*
 * String helpers for blank checks, GBK decoding of a byte range, and cutting a string at its first
 * NUL character.
 */
package com.brilerel.ztune.tools.util;

public class StringUtil {

	public static final boolean isEmptyOrNull(String srcStr) {
		// Because of the trim, whitespace-only strings count as empty.
		if (null == srcStr || 0 >= srcStr.trim().length()) {
			return true;
		}

		return false;
	}

	public static String encodeWithGBK(byte[] szSrcData, int nOffset, int nLen) {
		String nameStr = null;

		try {
			byte[] szTemp = new byte[nLen];
			System.arraycopy(szSrcData, nOffset, szTemp, 0, nLen);

			// An out-of-range offset or length makes arraycopy throw into the catch, so null is
			// returned.
			nameStr = new String(szTemp, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nameStr;
	}

	public static String getSubString(String srcStr) {
		// indexOf(0) finds the character with code zero, so everything from the first NUL onward
		// is cut off; srcStr must be non-null.
		int index = srcStr.indexOf(0);
		if (-1 != index) {
			return srcStr.substring(0, index);
		}

		return srcStr;
	}
}
