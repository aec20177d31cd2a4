/*
 * Stores contacts in one SQLite table, Tab_Contacts, in the file home.db. Each row belongs to an
 * owner given by myId and is identified within that owner by userId. Every public method opens a
 * writable handle on first use and caches it in the db field, so the methods can be called in any
 * order; closeDB releases the handle and the next call reopens it. insertOneContactsData counts
 * the existing rows through getOneContactsNum and then either delegates to updateContacts or
 * inserts a new row. The read methods copy each column of the matching rows back into ContactsBean
 * objects.
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrenor.homework.bean.ContactsBean;

import java.util.ArrayList;

public class HomeDBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper creates this file in the app's database directory.
	 */
	private static String dbName = "home.db";
	/**
	 * Handle shared by every method; a null or closed handle makes the next call fetch it again
	 * through getWritableDatabase.
	 */
	SQLiteDatabase db = null;

	private Context context = null;

	/**
	 * Raising this above the installed version makes SQLiteOpenHelper call onUpgrade, which drops
	 * every stored contact.
	 */
	private static final int dbVersion = 1;

	public HomeDBHelper(Context context) {
		super(context, dbName, null, dbVersion);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The table has no primary key or unique constraint, so a myId and userId pair stays
		// single only through the count check in insertOneContactsData.
		String subjectTA = "create table Tab_Contacts(myId TEXT,userId TEXT,userIcon TEXT,username TEXT,className TEXT,classId integer,subject TEXT,role TEXT,qq TEXT,userTel TEXT,mail TEXT,isScreen integer,type integer)";
		database.execSQL(subjectTA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// A same or lower version keeps the existing table; only a real upgrade drops the table
		// and recreates it, and that loses all rows.
		if (newVersion <= oldVersion) {
			return;
		}

		database.execSQL("drop table if exists Tab_Contacts");
		onCreate(database);

	}

	/**
	 * Writes the bean under owner myId. If exactly one row already has this myId and the bean's
	 * userId, updateContacts overwrites it; otherwise a new row is inserted with all thirteen
	 * columns. The declared Exception comes from getOneContactsNum.
	 */
	public void insertOneContactsData(ContactsBean bean, String myId)
			throws Exception {

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		int count = getOneContactsNum(myId, bean.getUserId());
		if (count == 1) {
			updateContacts(myId, bean);
		} else {

			ContentValues cv = new ContentValues();
			cv.put("myId", myId);
			cv.put("userId", bean.getUserId());
			cv.put("userIcon", bean.getUserIcon());
			cv.put("username", bean.getUsername());
			cv.put("className", bean.getClassName());
			cv.put("classId", bean.getClassId());
			cv.put("subject", bean.getSubject());
			cv.put("role", bean.getRole());
			cv.put("qq", bean.getQq());
			cv.put("userTel", bean.getUserTel());
			cv.put("mail", bean.getMail());
			cv.put("isScreen", bean.getIsScreen());
			cv.put("type", bean.getType());

			db.insert("Tab_Contacts", null, cv);

		}
	}

	/**
	 * Returns the contacts stored under myId in the order SQLite yields them, or an empty list
	 * when no row matches.
	 */
	public ArrayList<ContactsBean> getAllContactsData(String myId) {

		ArrayList<ContactsBean> list = new ArrayList<ContactsBean>();

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		String sql = "select * from Tab_Contacts where myId=?";
		// String.valueOf turns a null myId into the text "null", so a null owner matches only rows
		// whose myId holds that literal text.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(myId) });
		while (cursor.moveToNext()) {
			ContactsBean bean = new ContactsBean();
			bean.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			bean.setUserIcon(cursor.getString(cursor
					.getColumnIndex("userIcon")));

			bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			bean.setClassName(cursor.getString(cursor.getColumnIndex("className")));
			bean.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
			bean.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			bean.setRole(cursor.getString(cursor.getColumnIndex("role")));
			bean.setQq(cursor.getString(cursor.getColumnIndex("qq")));
			bean.setUserTel(cursor.getString(cursor.getColumnIndex("userTel")));
			bean.setMail(cursor.getString(cursor.getColumnIndex("mail")));
			bean.setIsScreen(cursor.getInt(cursor.getColumnIndex("isScreen")));
			bean.setType(cursor.getInt(cursor.getColumnIndex("type")));

			list.add(bean);
		}
		if (cursor != null)
			cursor.close();

		return list;
	}

	/**
	 * Filters the owner's contacts by class and type. The two integers are written into the SQL
	 * text, while myId is bound as a parameter.
	 */
	public ArrayList<ContactsBean> getQunContactsData(String myId,int classId,int type) {

		ArrayList<ContactsBean> list = new ArrayList<ContactsBean>();

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		String sql = "";
		// types from 10000 upwards are matched as a range
		if(type>=10000){
			// For example, classId 7 with type 10002 returns the rows of class 7 whose type is
			// 10002 or higher.
			sql = "select * from Tab_Contacts where myId=? and classId="+classId+" and type>="+type;
		}else{
			// Below 10000 the match is exact, so type 3 returns only rows whose type equals 3.
			sql = "select * from Tab_Contacts where myId=? and classId="+classId+" and type="+type;
		}
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(myId) });
		while (cursor.moveToNext()) {
			ContactsBean bean = new ContactsBean();
			bean.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			bean.setUserIcon(cursor.getString(cursor
					.getColumnIndex("userIcon")));

			bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			bean.setClassName(cursor.getString(cursor.getColumnIndex("className")));
			bean.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
			bean.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			bean.setRole(cursor.getString(cursor.getColumnIndex("role")));
			bean.setQq(cursor.getString(cursor.getColumnIndex("qq")));
			bean.setUserTel(cursor.getString(cursor.getColumnIndex("userTel")));
			bean.setMail(cursor.getString(cursor.getColumnIndex("mail")));
			bean.setIsScreen(cursor.getInt(cursor.getColumnIndex("isScreen")));
			bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
			
			list.add(bean);
		}
		if (cursor != null)
			cursor.close();

		return list;
	}
	
	/**
	 * Returns the contact for the pair, or null when no row matches; if several rows match, the
	 * loop keeps the bean built from the last one.
	 */
	public ContactsBean getOneContactsData(String myId,String userId) {

		ContactsBean bean = null;

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		String sql = "select * from Tab_Contacts where myId=? and userId=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(myId), String.valueOf(userId) });
		while (cursor.moveToNext()) {
			bean = new ContactsBean();
			bean.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			bean.setUserIcon(cursor.getString(cursor
					.getColumnIndex("userIcon")));
			
			bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			bean.setClassName(cursor.getString(cursor.getColumnIndex("className")));
			bean.setClassId(cursor.getInt(cursor.getColumnIndex("classId")));
			bean.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			bean.setRole(cursor.getString(cursor.getColumnIndex("role")));
			bean.setQq(cursor.getString(cursor.getColumnIndex("qq")));
			bean.setUserTel(cursor.getString(cursor.getColumnIndex("userTel")));
			bean.setMail(cursor.getString(cursor.getColumnIndex("mail")));
			bean.setIsScreen(cursor.getInt(cursor.getColumnIndex("isScreen")));
			bean.setType(cursor.getInt(cursor.getColumnIndex("type")));

		}
		if (cursor != null)
			cursor.close();

		return bean;
	}
	
	/**
	 * Reads only the isScreen flag for the pair. The result is 0 both when no row exists and when
	 * the stored value is 0.
	 */
	public int getOneContactsIsScreen(String myId,String userId) {

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}

		int isScreen=0;
		
		String sql = "select * from Tab_Contacts where myId=? and userId=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(myId), String.valueOf(userId) });
		while (cursor.moveToNext()) {
			isScreen = cursor.getInt(cursor.getColumnIndex("isScreen"));
		}
		if (cursor != null)
			cursor.close();

		return isScreen;
	}
	
	public void updateContactsIsScreen(String myId,String userId,int isScreen){
		
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		
		// isScreen is written into the statement as an integer literal, while myId and userId are
		// bound; if no row matches, nothing changes.
		String sql="update Tab_Contacts set isScreen="+isScreen+"  where myId=? and userId=?";
		
		db.execSQL(sql, new Object[] { String.valueOf(myId), String.valueOf(userId) });
		
	}
	
	/**
	 * Overwrites every column of the rows that match myId and the bean's userId, including those
	 * two key columns. It never creates a row, which is why insertOneContactsData counts the rows
	 * first.
	 */
	public void updateContacts(String myId,ContactsBean bean) {
		
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		
		ContentValues cv = new ContentValues();
		
		cv.put("myId", myId);
		cv.put("userId", bean.getUserId());
		cv.put("userIcon", bean.getUserIcon());
		cv.put("username", bean.getUsername());
		cv.put("className", bean.getClassName());
		cv.put("classId", bean.getClassId());
		cv.put("subject", bean.getSubject());
		cv.put("role", bean.getRole());
		cv.put("qq", bean.getQq());
		cv.put("userTel", bean.getUserTel());
		cv.put("mail", bean.getMail());
		cv.put("isScreen", bean.getIsScreen());
		cv.put("type", bean.getType());

		db.update("Tab_Contacts", cv, "myId=? and userId=?", new String[] {myId,bean.getUserId()});
	}

	public void deleteOneContacts(String myId,String userId) {

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		// A null userId deletes every row in the table, for all owners and not only for myId.
		if (userId == null) {
			db.delete("Tab_Contacts", null, null);
		} else {
			db.delete("Tab_Contacts", "myId=? and userId=?", new String[] {myId,
					userId });
		}
		
		
	}

	public void deleteContacts(String myId) {

		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		// A null myId empties the whole table; otherwise only that owner's contacts are removed.
		if (myId == null) {
			db.delete("Tab_Contacts", null, null);
		} else {
			db.delete("Tab_Contacts", "myId=?", new String[] {myId });
		}
	}

	/**
	 * count(*) always yields exactly one row, so the result is the number of rows for the pair, or
	 * 0 when there are none. Unlike the other queries, the arguments are bound without
	 * String.valueOf.
	 */
	public int getOneContactsNum(String myId,String userId) throws Exception {
		int result = 0;
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		Cursor cursor = db
				.rawQuery(
						"select count(*) from Tab_Contacts where myId=? and userId=?",
						new String[] { myId,userId });
		if (cursor.moveToNext()) {
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Clearing the field after close makes the next method open a fresh handle instead of reusing
	 * a closed one.
	 */
	public void closeDB() {

		if (db != null) {
			db.close();
			db = null;
		}
	}

}
