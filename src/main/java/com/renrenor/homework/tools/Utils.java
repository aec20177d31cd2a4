/*
 * Formatting helpers: a readable size from a byte count, and a lowercased user id used as the
 * per-user settings file name.
 */
package com.renrenor.homework.tools;

import java.util.Locale;

public class Utils {

	/** 字节数转 B/KB/MB/GB */
	public static String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		// Thresholds are powers of 1024, checked largest first. For example, 1536 gives "1.5 KB"
		// and 1023 gives "1023 B". Locale.CHINA fixes "." as the decimal mark.
		if (size >= gb) {
			return String.format(Locale.CHINA, "%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			return String.format(Locale.CHINA, "%.1f MB", (float) size / mb);
		} else if (size >= kb) {
			return String.format(Locale.CHINA, "%.1f KB", (float) size / kb);
		}
		return size + " B";
	}

	/** 用户 id 转小写，作为该用户设置文件的名字 */
	public static String convertLowerCaseUserId(String userId) {
		return userId.toLowerCase(Locale.ENGLISH);
	}
}
