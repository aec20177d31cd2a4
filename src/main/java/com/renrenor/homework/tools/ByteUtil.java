/*
 * Voice-file cache under cache_fileaudio, keyed by the last path segment of a URL or path.
 * getVoiceName derives that name, checkFile tests whether a non-empty file is present, and getFile
 * writes downloaded bytes under the name.
 */
package com.renrenor.homework.tools;

import com.renrenor.homework.activity.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 语音文件缓存：网络语音按文件名存在 {@link MyApplication#cache_fileaudio} 下
 */
public class ByteUtil {

	/** 语音地址（或路径）的文件名，即缓存中的名字 */
	public static String getVoiceName(String url) {
		// Takes the text after the last '/', or the whole string when there is none; for example,
		// "a/b/c.amr" gives "c.amr".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean checkFile(File file) {
		// A zero-length file counts as absent.
		return file.exists() && file.length() > 0;
	}

	/** 缓存里是否已有这个名字的语音 */
	public static boolean checkFile(String name) {
		return checkFile(new File(MyApplication.cache_fileaudio, name));
	}

	/** 把下载的语音存进缓存，名字为 name */
	public static void getFile(byte[] data, String name) {
		// The name goes through getVoiceName, so passing a full URL stores the file under its last
		// segment.
		File file = new File(MyApplication.cache_fileaudio, getVoiceName(name));
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			// Errors are printed, not thrown; the caller gets no failure signal.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
