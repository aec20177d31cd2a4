/*
 * Singleton download queue for resources, built like the attachment queue. Its constructor
 * restores the finished ZiyuanInfo rows whose files exist under FILE_ROOT/topName/fileName.
 * addHandler records the resource ids and comment count and starts the download, and deleteHandler
 * cancels and forgets one URL. On completion, save replaces any existing row for the URL with one
 * marked finished and sized.
 */
package com.ta.util.download;

import com.renrenor.homework.activity.MyApplication;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;

import java.io.File;

/**
 * 资源下载队列：文件存到 FILE_ROOT/分类名/文件名，下载完成后记入 ZiyuanInfo 表（isFinish=1）。
 */
public class ZiyuanDownloadManager extends DownloadQueue<ZiyuanInfo> {
	/**
	 * Read once at class load from MyApplication.cache_filedown.
	 */
	public static final String FILE_ROOT = MyApplication.cache_filedown;
	private static ZiyuanDownloadManager downloadManager;

	public static synchronized ZiyuanDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new ZiyuanDownloadManager();
		}
		return downloadManager;
	}

	private ZiyuanDownloadManager() {
		TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
		for (ZiyuanInfo info : database.query(ZiyuanInfo.class, false, "isFinish=1", null, null, null, null)) {
			restore(info.getUrl(), info, new File(FILE_ROOT + info.getTopName() + "/", info.getFileName()));
		}
		TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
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
		add(url, info, new File(FILE_ROOT + topName + "/", fileName));
	}

	public void deleteHandler(String url) {
		// An unknown url is ignored, and the callback hears onStop only when a task was actually
		// removed.
		Task task = handlers.remove(url);
		if (task != null) {
			task.request.cancel(true);
			callback.onStop();
		}
	}

	@Override
	void save(TASQLiteDatabase database, ZiyuanInfo info, File file) {
		info.setIsFinish(1);
		info.setFilesize(file.length());
		// Deleting by url before the insert keeps one row per url here. Single quotes are doubled
		// so the url stays inside the SQL literal, e.g. a'b becomes 'a''b'.
		database.delete(ZiyuanInfo.class, "url='" + info.getUrl().replace("'", "''") + "'");
		database.insert(info);
	}
}
