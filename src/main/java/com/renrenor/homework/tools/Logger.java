/*
 * Writes debug logs; a null message is logged as the text null.
 */
package com.renrenor.homework.tools;

import android.util.Log;

public class Logger {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
