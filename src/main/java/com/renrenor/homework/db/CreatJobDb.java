/*
 * Opens a SQLite database through the Android helper and, on first creation, builds one table,
 * createjob, keyed by a text _id with image, content, title and content-type columns; upgrades
 * change nothing.
 */
package com.renrenor.homework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CreatJobDb extends SQLiteOpenHelper {
	public CreatJobDb(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table createjob(_id varchar primary key,imgs varchar,contents varchar,title varchar,contentType integer)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
