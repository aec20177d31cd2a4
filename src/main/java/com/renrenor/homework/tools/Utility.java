/*
 * Device and file-name helpers: whether external storage is mounted, a short toast, and an
 * extension-based image check.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.util.Locale;

public class Utility {

	public static boolean isSDcardOK() {
		// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 按扩展名判断是否图片 */
	public static boolean isImage(String fileName) {
		// Locale.ENGLISH keeps lowercasing independent of the device locale. Only the name suffix
		// is checked, never the file content.
		String name = fileName.toLowerCase(Locale.ENGLISH);
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
				|| name.endsWith(".bmp") || name.endsWith(".gif") || name.endsWith(".webp");
	}
}
