/*
 * Background task that adds up the byte sizes under the given directories plus the internal and
 * external cache directories. It formats the total with Utils.convertFileSize and hands the text
 * to the listener on the UI thread.
 */
package com.renrenor.homework.task;

import android.content.Context;
import android.os.AsyncTask;

import com.renrenor.homework.tools.Utils;

import java.io.File;

/**
 * 计算缓存大小：给定目录（如 MyApplication.cache_root）加应用缓存目录，
 * 结果如 "1.2 MB" 交给 listener。
 */
public class GetCacheTask extends AsyncTask<String, Void, String> {

	public interface GetCacheListener {
		void onback(String cacheSize);
	}

	private GetCacheListener listener;
	private Context context;

	public GetCacheTask(GetCacheListener listener, Context context) {
		this.listener = listener;
		this.context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... dirs) {
		long size = 0;
		for (String dir : dirs) {
			size += sizeOf(new File(dir));
		}
		// A null external cache directory counts as 0 through sizeOf.
		size += sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
		return Utils.convertFileSize(size);
	}

	/**
	 * A path that listFiles can't list counts as a file of file.length(), which is 0 if missing; a
	 * directory sums its contents, so one holding 3 KB and 5 KB files gives 8192.
	 */
	private static long sizeOf(File file) {
		if (file == null) {
			return 0;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += sizeOf(f);
		}
		return size;
	}

	@Override
	protected void onPostExecute(String size) {
		listener.onback(size);
	}
}
