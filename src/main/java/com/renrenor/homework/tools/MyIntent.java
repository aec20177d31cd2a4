/*
 * Builds ACTION_VIEW intents that ask another app to open a local file. Each public getter fixes
 * the MIME type and hands off to the shared view helpers. Path-based getters turn the path into a
 * file Uri, and only the text getter can take a Uri string instead. Every intent carries
 * FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-Activity context.
 */
package com.renrenor.homework.tools;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** 用其他应用打开本地文件的 Intent */
public class MyIntent {

	/**
	 * Uri.fromFile only builds the file Uri, so the file does not have to exist when the intent is
	 * made.
	 */
	private static Intent view(String path, String type) {
		return view(Uri.fromFile(new File(path)), type);
	}

	/**
	 * The data and type are set in one call because setData alone clears the type and setType
	 * alone clears the data.
	 */
	private static Intent view(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		return intent;
	}

	public static Intent getImageFileIntent(String path) {
		return view(path, "image/*");
	}

	public static Intent getHtmlFileIntent(String path) {
		return view(path, "text/html");
	}

	public static Intent getApkFileIntent(String path) {
		return view(path, "application/vnd.android.package-archive");
	}

	public static Intent getAudioFileIntent(String path) {
		return view(path, "audio/*");
	}

	public static Intent getVideoFileIntent(String path) {
		return view(path, "video/*");
	}

	/** isFile 为 true 时 path 是本地文件路径，否则是 Uri 字符串 */
	public static Intent getTextFileIntent(String path, boolean isFile) {
		return view(isFile ? Uri.fromFile(new File(path)) : Uri.parse(path), "text/plain");
	}

	public static Intent getPdfFileIntent(String path) {
		return view(path, "application/pdf");
	}

	public static Intent getWordFileIntent(String path) {
		return view(path, "application/msword");
	}

	public static Intent getExcelFileIntent(String path) {
		return view(path, "application/vnd.ms-excel");
	}

	public static Intent getPptFileIntent(String path) {
		return view(path, "application/vnd.ms-powerpoint");
	}
}
