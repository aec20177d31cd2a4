/*
 * Singleton download queue for attachments. Its constructor reloads the KejianInfo rows with
 * isFinish=1 and registers those whose files are still on disk as finished tasks. addHandler
 * builds a KejianInfo and downloads into the download cache under the curriculum name. save marks
 * the row finished with its size and inserts it. deleteAllHandler cancels and forgets every task.
 */
package com.ta.util.download;

import com.renrenor.homework.activity.MyApplication;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;

import java.io.File;

/**
 * 附件下载队列：文件存到下载目录/分类名/文件名，下载完成后记入 KejianInfo 表（isFinish=1）。
 */
public class FuJianDownloadManager extends DownloadQueue<KejianInfo> {
	private static FuJianDownloadManager downloadManager;

	/**
	 * Synchronized so that concurrent first calls create one instance, whose constructor reads the
	 * database.
	 */
	public static synchronized FuJianDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new FuJianDownloadManager();
		}
		return downloadManager;
	}

	private FuJianDownloadManager() {
		TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
		for (KejianInfo info : database.query(KejianInfo.class, false, "isFinish=1", null, null, null, null)) {
			// This path must match the one built in addHandler, or restored tasks would point at a
			// different file.
			restore(info.getUrl(), info, new File(MyApplication.cache_filedown + info.getCurriculumName() + "/", info.getFileName()));
		}
		TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
	}

	public void addHandler(int lessonId, String curriculumName, int curriculumId, String fileName, String url) {
		KejianInfo info = new KejianInfo();
		info.setLessonId(lessonId);
		info.setCurriculumName(curriculumName);
		info.setCurriculumId(curriculumId);
		info.setFileName(fileName);
		info.setUrl(url);
		add(url, info, new File(MyApplication.cache_filedown + curriculumName + "/", fileName));
	}

	public void deleteAllHandler() {
		for (Task task : handlers.values()) {
			// Restored tasks are cancelled too, through their request-less handles. Downloaded
			// files and database rows are left in place.
			task.request.cancel(true);
		}
		handlers.clear();
		callback.onStop();
	}

	@Override
	void save(TASQLiteDatabase database, KejianInfo info, File file) {
		info.setIsFinish(1);
		info.setFilesize(file.length());
		// Both filesize and totalCompelete take the final file length.
		info.setTotalCompelete(file.length());
		database.insert(info);
	}
}
