// Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics): records and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Umeng's agent switches its log output on or off with this flag; this stub ignores the flag
	 * and logs nothing.
	 */
	public static void setDebugMode(boolean debug) {
	}

	public static void setSessionContinueMillis(long millis) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
