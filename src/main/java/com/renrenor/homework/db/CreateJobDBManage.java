/*
 * Keeps one createjob row per class and user through a single shared instance. Each method opens
 * the database, does one write or read and closes it again. The row key is the class id followed
 * directly by the user id, e.g. "12" and "34" give "1234".
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrenor.homework.bean.HomeWork;

import java.util.ArrayList;

public class CreateJobDBManage {
	private String DbName = "createjob";
	private static final String CREATEJOBDBTable_NAME = "createjobdb";
	private CreatJobDb dbsQlite;
	private SQLiteDatabase db;
	private static CreateJobDBManage dbManage;

	private CreateJobDBManage(Context ctx) {
		dbsQlite = new CreatJobDb(ctx, CREATEJOBDBTable_NAME, null, 1);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the Context from the
	 * first call is the one kept.
	 */
	public synchronized static CreateJobDBManage getInstance(Context ctx) {
		if (dbManage == null) {
			dbManage = new CreateJobDBManage(ctx);
		}
		return dbManage;
	}

	public long update(String clazzId, String userid,
			ArrayList<String> urlimgs, String contents, String title,
			int contentType) {
		db = dbsQlite.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Each URL is followed by "&", so ["a","b"] is stored as "a&b&"; a null or empty list
		// stores an empty string.
		String s = "";
		if (urlimgs != null && urlimgs.size() != 0) {
			for (int i = 0; i < urlimgs.size(); i++) {
				s += urlimgs.get(i) + "&";
			}
			if (TextUtils.isEmpty(s)) {
				s = s.substring(0, s.length() - 1);
			}
		}
		cv.put("imgs", s);
		cv.put("_id", clazzId+userid);
		cv.put("contents", contents);
		cv.put("title", title);
		cv.put("contentType", contentType);
		String where = "_id=?";
		String[] whereValue = { clazzId+userid };
		// Updates the keyed row first and inserts only when nothing matched, so the result is
		// either a row count or the new row id, which is -1 when the insert fails.
		long update = db.update(DbName, cv, where, whereValue);
		if (update <= 0) {
			update = db.insert(DbName, null, cv);
		}
		db.close();
		return update;
	}

	public int delete(String clazzId, String userid) {
		db = dbsQlite.getWritableDatabase();
		int delete = db.delete(DbName, "_id=?", new String[] { clazzId+userid });
		db.close();
		return delete;
	}

	public HomeWork query(String clazzId, String userid) {
		db = dbsQlite.getReadableDatabase();
		Cursor query = db.query(DbName, null, "_id=?",
				new String[] { clazzId+userid }, null, null, null);
		if (query.moveToFirst()) {
			HomeWork homeWork = new HomeWork();
			String imgs = query.getString(query.getColumnIndex("imgs"));
			// Split drops trailing empty parts, so "a&b&" becomes [a, b]; a value without "&"
			// leaves the image list unset.
			if (!TextUtils.isEmpty(imgs) && imgs.contains("&")) {
				String[] parts = imgs.split("&");
				ArrayList<String> urlimgs = new ArrayList<String>();
				for (int j = 0; j < parts.length; j++) {
					urlimgs.add(parts[j]);
				}
				homeWork.setImageUrls(urlimgs);
			}
			homeWork.setContentType(query.getInt(query
					.getColumnIndex("contentType")));
			homeWork.setAmContent(query.getString(query
					.getColumnIndex("contents")));
			homeWork.setTitle(query.getString(query.getColumnIndex("title")));
			query.close();
			return homeWork;
		}
		query.close();

		return null;

	}

}
