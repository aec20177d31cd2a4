/*
 * Creates the shuoshuo table for WriteShuoShuoDBManage, with a text _id primary key and columns
 * for images, title and contents; the caller supplies the file name and version.
 */
package com.renrenor.homework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WriteShuoShuoDb extends SQLiteOpenHelper {

	public WriteShuoShuoDb(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DB_TABLE = "create table shuoshuo"
				+ "(_id varchar primary key,"
				+ "imgs varchar," + "title varchar," + "contents varchar)";
		db.execSQL(DB_TABLE);

	}

	/**
	 * No upgrade steps are defined, so raising the version keeps the existing table and data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

}
