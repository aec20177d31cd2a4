/*
 * Manages a local message database of three tables, though the methods here only read and write
 * Tab_MEESAGEV3 and Tab_MEESAGEV3WORK. Every method lazily opens one writable connection into the
 * shared db field and reuses it until closeDB closes it and clears the field. Rows are grouped by
 * user and class id, inserts replace any row with the same id, user and class, and the update
 * methods only set flag to "1". The count methods filter on flag, so callers can tally rows by
 * flag value.
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.renrenor.homework.bean.MessageBean;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static String dbName = "message.db";
	/**
	 * Raising this version makes the helper call onUpgrade on devices that hold an older database.
	 */
	private static final int dbVersion = 2;
	/**
	 * Shared connection for all methods below; when it is null or closed, the next call reopens
	 * it.
	 */
	SQLiteDatabase db = null;

	private Context context = null;

	public DBHelper(Context context) {
		super(context, dbName, null, dbVersion);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Tab_MEESAGE(id TEXT ,code TEXT,amID TEXT,amcontId TEXT,questionid TEXT,replayId TEXT,flag TEXT,userId TEXT,time TEXT)");
		db.execSQL("create table Tab_MEESAGEV3(type TEXT,id TEXT,code TEXT,classId TEXT,currId TEXT,objId TEXT,questionid TEXT,json TEXT,flag TEXT,userId TEXT)");
		db.execSQL("create table Tab_MEESAGEV3WORK(type TEXT,id TEXT,code TEXT,classId TEXT,currId TEXT,objId TEXT,json TEXT,flag TEXT,userId TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops only Tab_MEESAGE before rerunning onCreate, which issues create statements for all
		// three tables.
		if (newVersion > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + "Tab_MEESAGE");
			onCreate(db);
		}
	}

	public ArrayList<MessageBean> getMessageData(String userid, String parentId) {
		// Reopens the shared connection if it was never opened or closeDB has run; the same guard
		// starts every data method.
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		ArrayList<MessageBean> dataList = new ArrayList<MessageBean>();
		// Appending "" turns a null parentId into the text "null", so the bind array never holds a
		// null here.
		Cursor cursor = db.rawQuery(
				"select * from Tab_MEESAGEV3  where userId=? and classId=?",
				new String[] { userid, parentId + "" });
		/*
		 * 解析Cursor中的数据
		 */
		while (cursor.moveToNext()) {
			MessageBean vo = new MessageBean();
			vo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			vo.setType(cursor.getString(cursor.getColumnIndex("type")));
			vo.setId(cursor.getString(cursor.getColumnIndex("id")));
			vo.setCode(cursor.getString(cursor.getColumnIndex("code")));
			vo.setClassId(cursor.getString(cursor.getColumnIndex("classId")));
			vo.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
			vo.setObjId(cursor.getString(cursor.getColumnIndex("objId")));
			vo.setQuestionid(cursor.getString(cursor
					.getColumnIndex("questionid")));
			vo.setJson(cursor.getString(cursor.getColumnIndex("json")));
			vo.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
			dataList.add(vo);
		}
		if (cursor != null) {
			cursor.close();
		}
		return dataList;
	}

	/**
	 * Returns the number of Tab_MEESAGEV3 rows whose user, class and flag match exactly; 0 when
	 * none match.
	 */
	public int getMessageNum2Flag(String userid, String parentId, String flag) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		int num = 0;
		Cursor cursor = db
				.rawQuery(
						"select count(*) from Tab_MEESAGEV3 where userId=? and classId=? and flag=?",
						new String[] { userid, parentId, flag });
		/*
		 * 解析Cursor中的数据
		 */
		if (cursor.moveToNext()) {
			num = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return num;
	}

	public void insertMessageData(MessageBean vo) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		// Deleting by id, user and class before inserting replaces an earlier row with that key,
		// so inserting the same message twice leaves one copy holding the latest values.
		db.delete("Tab_MEESAGEV3", "id=? and userId=? and classId=?",
				new String[] { vo.getId(), vo.getUserId(), vo.getClassId() });
		ContentValues cv = new ContentValues();
		cv.put("userId", vo.getUserId());
		cv.put("type", vo.getType());
		cv.put("id", vo.getId());
		cv.put("code", vo.getCode());
		cv.put("classId", vo.getClassId());
		cv.put("currId", vo.getCurrId());
		cv.put("objId", vo.getObjId());
		cv.put("json", vo.getJson());
		cv.put("flag", vo.getFlag());
		cv.put("questionid", vo.getQuestionid());
		db.insert("Tab_MEESAGEV3", null, cv);
	}

	/**
	 * Sets flag to "1" on the rows matching user, id and class; nothing changes when none match.
	 */
	public void updateMessageData(String userId, String id, String classId) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("flag", "1");
		db.update("Tab_MEESAGEV3", cv, "userId=? and id=? and classId=?",
				new String[] { userId, id + "", classId + "" });
	}

	public void updateMessage2TopIdAndType(String userId, String classId,
			String type, String currId, String objId) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("flag", "1");
		// A null or empty objId matches on currId alone; otherwise an empty currId matches on
		// objId alone; with both set, both must match. E.g. objId "" and currId "7" flags rows
		// whose currId is "7", whatever their objId.
		if (TextUtils.isEmpty(objId)) {
			db.update("Tab_MEESAGEV3", cv,
					"userId=? and  classId=? and type=? and currId=?",
					new String[] { userId, classId, type, currId });
		} else if (TextUtils.isEmpty(currId)) {
			db.update("Tab_MEESAGEV3", cv,
					"userId=? and  classId=? and type=? and objId=?",
					new String[] { userId, classId, type, objId });
		} else {
			db.update(
					"Tab_MEESAGEV3",
					cv,
					"userId=? and  classId=? and type=? and currId=? and objId=?",
					new String[] { userId, classId, type, currId, objId });
		}

	}

	/**
	 * Sets flag to "1" on rows of this user, class and type that carry the given questionid.
	 */
	public void updateMessage2QustId(String userId, String classId,
			String type, String questionid) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("flag", "1");
		db.update(
				"Tab_MEESAGEV3",
				cv,
				"userId=? and  classId=? and type=? and questionid=?",
				new String[] { userId, classId, type, questionid });
	}

	/**
	 * Sets flag to "1" on every row of this user and class.
	 */
	public void updateAllMessageData(String userId, String classId) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("flag", "1");
		db.update("Tab_MEESAGEV3", cv, "userId=? and classId=?", new String[] {
				userId, classId });
	}

	/**
	 * Deletes every Tab_MEESAGEV3 row of this user and class.
	 */
	public void deleteAllMessageData(String userId, String classId) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		db.delete("Tab_MEESAGEV3", "userId=? and classId=?", new String[] {
				userId, classId });
	}

	public void deleteMessageData2TopIdAndType(String userId, String classId,
			String type, String currId, String objId) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		// Chooses the filter the same way as updateMessage2TopIdAndType, but deletes the matching
		// rows instead of flagging them.
		if (TextUtils.isEmpty(objId)) {
			db.delete("Tab_MEESAGEV3",
					"userId=? and classId=? and type=? and currId=?",
					new String[] { userId, classId, type, currId });
		} else if (TextUtils.isEmpty(currId)) {
			db.delete("Tab_MEESAGEV3",
					"userId=? and classId=? and type=? and objId=?",
					new String[] { userId, classId, type, objId });
		} else {
			db.delete("Tab_MEESAGEV3",
					"userId=? and classId=? and type=? and currId=? and objId=?",
					new String[] { userId, classId, type, currId, objId });
		}

	}

	/**
	 * Removes rows of this user, class and type whose questionid matches.
	 */
	public void deleteMessageData2QustId(String userId, String classId,
			String type, String questionid) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		db.delete("Tab_MEESAGEV3",
				"userId=? and classId=? and type=? and questionid=?",
				new String[] { userId, classId, type, questionid });
	}

	public void deleteMessageData2Id(String userId, String classId, String id) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		db.delete("Tab_MEESAGEV3", "userId=? and classId=? and id=?",
				new String[] { userId, classId, id });
	}

	/**
	 * Same count as getMessageNum2Flag, but on Tab_MEESAGEV3WORK and also filtered by type.
	 */
	public int getWorkJiaxiaoNum2Type(String userid, String parentId,
			String type, String flag) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		int num = 0;
		Cursor cursor = db
				.rawQuery(
						"select count(*) from Tab_MEESAGEV3WORK where userId=? and classId=? and type=? and flag=?",
						new String[] { userid, parentId, type, flag });
		/*
		 * 解析Cursor中的数据
		 */
		if (cursor.moveToNext()) {
			num = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return num;
	}

	public void insertWorkJiaxiaoData(MessageBean vo) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		// Same replace-by-key pattern as insertMessageData; this table has no questionid column,
		// so that field is not stored.
		db.delete("Tab_MEESAGEV3WORK", "id=? and userId=? and classId=?",
				new String[] { vo.getId(), vo.getUserId(), vo.getClassId() });
		ContentValues cv = new ContentValues();
		cv.put("userId", vo.getUserId());
		cv.put("type", vo.getType());
		cv.put("id", vo.getId());
		cv.put("code", vo.getCode());
		cv.put("classId", vo.getClassId());
		cv.put("currId", vo.getCurrId());
		cv.put("objId", vo.getObjId());
		cv.put("json", vo.getJson());
		cv.put("flag", vo.getFlag());
		db.insert("Tab_MEESAGEV3WORK", null, cv);
	}

	/**
	 * Removes all work rows of one type for this user and class.
	 */
	public void deleteWorkJiaxiao2Type(String userId, String classId,
			String type) {
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		db.delete("Tab_MEESAGEV3WORK",
				"userId=? and classId=? and type=?",
				new String[] { userId, classId, type });

	}

	public void closeDB() {
		// Clearing the field lets the open guard in each method start a new connection on the next
		// call.
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
