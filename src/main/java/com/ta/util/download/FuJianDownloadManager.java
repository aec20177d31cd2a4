package com.ta.util.download;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.renrenor.homework.activity.MyApplication;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.http.FileHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * 附件下载队列：按 url 管理下载任务，同时下载 3 个，其余等待；
 * 文件存到下载目录/分类名/文件名，下载完成后记入 KejianInfo 表（isFinish=1）。
 */
public class FuJianDownloadManager {
	private static FuJianDownloadManager downloadManager;

	private final AsyncHttpClient client = new AsyncHttpClient();
	private final HashMap<String, Task> handlers = new HashMap<String, Task>();
	private DownLoadCallback callback = new DownLoadCallback();

	private FuJianDownloadManager() {
		client.setThreadPool(Executors.newFixedThreadPool(3));
	}

	public static synchronized FuJianDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new FuJianDownloadManager();
		}
		return downloadManager;
	}

	public void setDownLoadCallback(DownLoadCallback callback) {
		this.callback = callback;
	}

	public void addHandler(int lessonId, String curriculumName, int curriculumId, String fileName, String url) {
		KejianInfo info = new KejianInfo();
		info.setLessonId(lessonId);
		info.setCurriculumName(curriculumName);
		info.setCurriculumId(curriculumId);
		info.setFileName(fileName);
		info.setUrl(url);
		Task task = new Task(info, url, new File(MyApplication.cache_filedown + curriculumName + "/", fileName));
		handlers.put(url, task);
		callback.onAdd(url, true);
		task.start();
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
		handlers.get(url).start();
		callback.onContinue(url);
	}

	public void deleteAllHandler() {
		for (Task task : handlers.values()) {
			task.request.cancel(true);
		}
		handlers.clear();
		callback.onStop();
	}

	private class Task extends FileHttpResponseHandler {
		private final KejianInfo info;
		private final String url;
		private RequestHandle request;
		private long startTime;

		Task(KejianInfo info, String url, File file) {
			super(file);
			this.info = info;
			this.url = url;
		}

		void start() {
			state = HandleState.waiting;
			downloadSize = 0;
			getFile().getParentFile().mkdirs();
			request = client.get(url, this);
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
			callback.onLoading(url, downloadSize, totalSize, time > 0 ? downloadSize * 1000 / time : 0);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			super.onSuccess(statusCode, headers, file);
			info.setIsFinish(1);
			info.setFilesize(file.length());
			info.setTotalCompelete(file.length());
			TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
			database.insert(info);
			TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
			callback.onSuccess(url);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			super.onFailure(statusCode, headers, throwable, file);
			callback.onFailure(url, String.valueOf(throwable));
		}

		@Override
		public void onFinish() {
			callback.onFinish(url);
		}
	}
}
