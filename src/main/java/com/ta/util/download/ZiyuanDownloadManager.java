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
 * 资源下载队列：按 url 管理下载任务，同时下载 3 个，其余等待；
 * 文件存到 FILE_ROOT/分类名/文件名，下载完成后记入 ZiyuanInfo 表（isFinish=1）。
 */
public class ZiyuanDownloadManager {
	public static final String FILE_ROOT = MyApplication.cache_filedown;
	private static ZiyuanDownloadManager downloadManager;

	private final AsyncHttpClient client = new AsyncHttpClient();
	private final HashMap<String, Task> handlers = new HashMap<String, Task>();
	private DownLoadCallback callback = new DownLoadCallback();

	private ZiyuanDownloadManager() {
		client.setThreadPool(Executors.newFixedThreadPool(3));
	}

	public static synchronized ZiyuanDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new ZiyuanDownloadManager();
		}
		return downloadManager;
	}

	public void setDownLoadCallback(DownLoadCallback callback) {
		this.callback = callback;
	}

	public void addHandler(String topName, int id, String fileName, String url, int resourceId, int commentNum, int classId) {
		ZiyuanInfo info = new ZiyuanInfo();
		info.setTopName(topName);
		info.setId(id);
		info.setFileName(fileName);
		info.setUrl(url);
		info.setResourceId(resourceId);
		info.setCommentNum(commentNum);
		info.setClassId(classId);
		Task task = new Task(info);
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

	public void deleteHandler(String url) {
		Task task = handlers.remove(url);
		if (task != null) {
			task.request.cancel(true);
			callback.onStop();
		}
	}

	private class Task extends FileHttpResponseHandler {
		private final ZiyuanInfo info;
		private RequestHandle request;
		private long startTime;

		Task(ZiyuanInfo info) {
			super(new File(FILE_ROOT + info.getTopName() + "/", info.getFileName()));
			this.info = info;
		}

		void start() {
			state = HandleState.waiting;
			downloadSize = 0;
			getFile().getParentFile().mkdirs();
			request = client.get(info.getUrl(), this);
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
			callback.onLoading(info.getUrl(), downloadSize, totalSize, time > 0 ? downloadSize * 1000 / time : 0);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			super.onSuccess(statusCode, headers, file);
			info.setIsFinish(1);
			info.setFilesize(file.length());
			TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
			database.delete(ZiyuanInfo.class, "url='" + info.getUrl().replace("'", "''") + "'");
			database.insert(info);
			TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
			callback.onSuccess(info.getUrl());
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			super.onFailure(statusCode, headers, throwable, file);
			callback.onFailure(info.getUrl(), String.valueOf(throwable));
		}

		@Override
		public void onFinish() {
			callback.onFinish(info.getUrl());
		}
	}
}
