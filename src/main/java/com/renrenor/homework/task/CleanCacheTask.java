/*
 * Background task that walks each given directory and the app's internal and external cache
 * directories, deleting files but keeping folders. It then empties Universal-Image-Loader's memory
 * and disk caches and calls the listener on the UI thread.
 */
package com.renrenor.homework.task;

import android.content.Context;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 清除缓存：给定目录（如 MyApplication.cache_root）及应用缓存目录下的文件（目录保留），
 * 再重置图片加载器的缓存。完成后回调 listener。
 */
public class CleanCacheTask extends AsyncTask<String, Void, Void> {

	public interface CleanCacheListener {
		void onback();
	}

	private CleanCacheListener listener;
	private Context context;

	public CleanCacheTask(CleanCacheListener listener, Context context) {
		this.listener = listener;
		// The application context is stored, so the running task does not keep an Activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... dirs) {
		for (String dir : dirs) {
			deleteFiles(new File(dir));
		}
		deleteFiles(context.getCacheDir());
		deleteFiles(context.getExternalCacheDir());
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		return null;
	}

	private static void deleteFiles(File dir) {
		// A null directory, such as an unavailable external cache, or a path that listFiles cannot
		// list gives null and is skipped.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			} else {
				// Only files are deleted, and the delete result is ignored; subdirectories are
				// walked but remain in place.
				f.delete();
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onback();
	}
}
