/*
 * Base for the download managers: keeps one Task per URL in handlers. Each Task is a file response
 * handler that downloads into its File through a shared AsyncHttpClient limited to three worker
 * threads. add registers and starts a task, restore registers an already-downloaded file as a
 * succeeded task with no request, and continueHandler restarts an existing task. Task relays
 * start, progress, success, failure and finish to the current DownLoadCallback. On success it
 * takes a pooled database, calls the subclass save, and releases the database before reporting
 * success.
 */
package com.ta.util.download;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.http.FileHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * 下载队列：按 url 管理下载任务，同时下载 3 个，其余等待；
 * 下载完成后由 {@link #save} 把记录（isFinish=1）存进数据库。
 */
abstract class DownloadQueue<I> {
	private final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Keyed by URL: adding the same URL again replaces the earlier Task in the map without
	 * cancelling its request.
	 */
	final HashMap<String, Task> handlers = new HashMap<String, Task>();
	/**
	 * A default callback exists so tasks can report before setDownLoadCallback is called. Tasks
	 * read this field at each event, so replacing it also redirects running downloads.
	 */
	DownLoadCallback callback = new DownLoadCallback();

	DownloadQueue() {
		// A fixed pool of three threads caps concurrent downloads; further requests wait in the
		// pool.
		client.setThreadPool(Executors.newFixedThreadPool(3));
	}

	/** 下载完成：记录存库 */
	abstract void save(TASQLiteDatabase database, I info, File file);

	void add(String url, I info, File file) {
		Task task = new Task(url, info, file);
		handlers.put(url, task);
		// onAdd is called before start, so observers hear about the addition before any onStart.
		callback.onAdd(url, true);
		task.start();
	}

	public void setDownLoadCallback(DownLoadCallback callback) {
		this.callback = callback;
	}

	public DownLoadCallback getDownLoadCallback() {
		return callback;
	}

	/** 库里记着的已完成下载：文件还在的，记为成功的任务 */
	void restore(String url, I info, File file) {
		// A record whose file no longer exists is skipped and never enters handlers.
		if (file.exists()) {
			handlers.put(url, new Task(url, info, file).finished());
		}
	}

	public FileHttpResponseHandler getHandler(String url) {
		return handlers.get(url);
	}

	public boolean hasHandler(String url) {
		return handlers.containsKey(url);
	}

	public int getTotalhandlerCount() {
		return handlers.size();
	}

	/** 重新开始（失败/暂停的）任务 */
	public void continueHandler(String url) {
		// An unknown url makes get return null, so this throws. start resets the state and size
		// and issues a fresh request into the same file.
		handlers.get(url).start();
		callback.onContinue(url);
	}

	class Task extends FileHttpResponseHandler {
		private final String url;
		private final I info;
		RequestHandle request;
		private long startTime;

		Task(String url, I info, File file) {
			super(file);
			this.url = url;
			this.info = info;
		}

		void start() {
			state = HandleState.waiting;
			downloadSize = 0;
			// Creates the destination directory first. The subclasses build files as File(dir,
			// name), so getParentFile is non-null.
			getFile().getParentFile().mkdirs();
			request = client.get(url, this);
		}

		/** 已完成的任务：没有请求可取消 */
		Task finished() {
			// A handle with no request lets restored tasks accept cancel(true) just like live
			// ones.
			request = new RequestHandle(null);
			state = HandleState.success;
			// Both sizes come from the file length, so progress reads as complete.
			downloadSize = totalSize = getFile().length();
			return this;
		}

		@Override
		public void onStart() {
			super.onStart();
			startTime = System.currentTimeMillis();
			callback.onStart();
		}

		@Override
		public void onProgress(int bytesWritten, int total) {
			super.onProgress(bytesWritten, total);
			long time = System.currentTimeMillis() - startTime;
			// Speed is in bytes per second: downloadSize*1000/elapsed ms. For example, 512000
			// bytes after 2000 ms gives 256000. Zero elapsed time reports 0 instead of dividing by
			// zero.
			callback.onLoading(url, downloadSize, totalSize, time > 0 ? downloadSize * 1000 / time : 0);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			super.onSuccess(statusCode, headers, file);
			TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
			save(database, info, file);
			TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
			callback.onSuccess(url);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			super.onFailure(statusCode, headers, throwable, file);
			// String.valueOf turns a null throwable into "null" rather than throwing.
			callback.onFailure(url, String.valueOf(throwable));
		}

		@Override
		public void onFinish() {
			callback.onFinish(url);
		}
	}
}
