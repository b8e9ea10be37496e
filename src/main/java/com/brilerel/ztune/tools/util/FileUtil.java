/*
 * Provides a cached external-storage path, a file existence check and a read of a byte range from
 * a file into a caller buffer. The existence check and the read report failures as false instead
 * of throwing.
 */
package com.brilerel.ztune.tools.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

public class FileUtil {
	protected static final String TAG = "FileUtil";
	/**
	 * Filled on the first getSDCardPath call and reused afterwards; a blank value causes another
	 * lookup.
	 */
	private static String mStrSDCardPath = null;

	/**
	 * 获取sd卡路径
	 * 
	 * @return
	 */
	public static String getSDCardPath() {
		if (StringUtil.isEmptyOrNull(mStrSDCardPath)) {
			mStrSDCardPath = Environment.getExternalStorageDirectory().toString();
		}

		return mStrSDCardPath;
	}

	public static boolean isExists(String pathStr) {
		if (StringUtil.isEmptyOrNull(pathStr)) {
			return false;
		}

		File file = new File(pathStr);

		return file.exists();
	}

	/**
	 * 读取指定文件的指定范围内容。
	 * 
	 * @param file
	 *            被读取的文件
	 * @param szBuffer
	 *            缓冲区
	 * @param offset
	 *            开始读取的偏移量
	 * @param nReadLen
	 *            请求读取数据的长度
	 * @return 是否读取成功
	 */
	public static boolean readFile(File file, byte[] szBuffer, long offset, long nReadLen) {
		boolean result = true;
		FileInputStream fis = null;
		try {
			long fileSize = 0;
			if (!file.exists()) {
				LogUtil.e(TAG, "no file exist!");
				return false;
			}

			fileSize = file.length();
			// An offset at or past the end, including any offset into an empty file, is rejected
			// before the file is opened.
			if (offset >= fileSize) {
				LogUtil.e(TAG, "offset illegal!");
				return false;
			}

			// Clamps the length to the end of the file: with a 100-byte file, offset 90 and a
			// request for 20, it reads 10.
			if ((offset + nReadLen) > fileSize) {
				nReadLen = fileSize - offset;
			}

			fis = new FileInputStream(file);
			fis.skip(offset);
			// Data is written from index 0 of szBuffer, so the buffer needs at least nReadLen
			// bytes; the counts returned by skip and read are not checked, so true means only that
			// nothing threw.
			fis.read(szBuffer, 0, (int) nReadLen);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

}
