/*
 * Reads this app's own PackageInfo and returns its versionCode or versionName. The fallbacks are 0
 * and an empty string when the lookup fails.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** 本应用的版本号、版本名 */
public class APkUtil {
	public static int getVerCode(Context context) {
		PackageInfo info = getInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVerName(Context context) {
		PackageInfo info = getInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * Flags 0 ask for no extra package data; a NameNotFoundException becomes null for the callers'
	 * fallbacks.
	 */
	private static PackageInfo getInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
