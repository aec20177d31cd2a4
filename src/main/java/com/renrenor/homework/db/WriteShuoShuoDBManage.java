/*
 * Keeps one draft post for each pair of myId and itemUserId in the shuoshuo table, keyed by the
 * two strings joined together, for example "u1" and "u2" give "u1u2". getInstance returns a single
 * instance per process. update inserts or replaces the row, query rebuilds a ShuoShuoBean and
 * delete removes the row. update and delete each open the database and close it again before
 * returning.
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrenor.homework.bean.ShuoShuoBean;

import java.util.ArrayList;

public class WriteShuoShuoDBManage {

	/**
	 * Table name used in the statements; the database file name is CREATEJOBDBTable_NAME, passed
	 * to WriteShuoShuoDb at version 1.
	 */
	private String DbName="shuoshuo";
	private static final String CREATEJOBDBTable_NAME="shuoshuodb";
	private static WriteShuoShuoDBManage dbManage;
	private WriteShuoShuoDb dbsQlite;
	private SQLiteDatabase db;
	private WriteShuoShuoDBManage(Context context){
		dbsQlite = new WriteShuoShuoDb(context,CREATEJOBDBTable_NAME,null,1);
	}
	
	/**
	 * Only the first call's Context is kept; later Context arguments have no effect.
	 */
	public static synchronized WriteShuoShuoDBManage getInstance(Context context){
		if(dbManage==null){
			dbManage = new WriteShuoShuoDBManage(context);		
		}
		return dbManage;
	}
	
	public long update(String myId,String itemUserId,ArrayList<String> imgs,String  title,String  contents){
		db = dbsQlite.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		 // image paths are stored joined by '&'
		 if(imgs!=null&&imgs.size()!=0){
			 String img ="";
			 for (int i = 0; i < imgs.size(); i++) {
				 img+=imgs.get(i)+"&";
			}
			 if(TextUtils.isEmpty(img)){
				 img=img.substring(0, img.length()-1);
			 }
			 contentValues.put("imgs",img);
		 } else {
			 contentValues.put("imgs", "");
		 }
		 contentValues.put("_id", myId+itemUserId);
		 contentValues.put("title", title);
		 contentValues.put("contents", contents);
		 // Updates the row with this _id if one exists; when none does, it inserts one. The result
		 // is the count of changed rows or the new row id, and -1 means the insert failed.
		 long ret = db.update(DbName, contentValues, "_id=?", 
				 new String[]{myId+itemUserId});
		 if(ret<=0){
			 ret = db.insert(DbName, null, contentValues);
		 }
		 db.close();
		 return ret;
		
	}
	
	/**
	 * Returns the number of rows deleted, which is at most 1 because _id is the primary key.
	 */
	public int delete(String myId,String itemUserId){
		db = dbsQlite.getWritableDatabase();
		int ret = db.delete(DbName, "_id=?", new String[]{myId+itemUserId});
		db.close();
		return ret;
		
	}
	
	
	
	/**
	 * Returns null when no row exists. Only the images and contents are copied into the bean; the
	 * title column is stored but not read back here.
	 */
	public ShuoShuoBean query(String myId,String itemUserId){
		db = dbsQlite.getReadableDatabase();
		Cursor result = db.query(DbName, null, "_id=?", new String[]{myId+itemUserId}, null, null, null);
		ShuoShuoBean item =null;
		if(result.moveToFirst()){
			item = new ShuoShuoBean();
			String imgs=result.getString(result.getColumnIndex("imgs"));
			if(!TextUtils.isEmpty(imgs)&&imgs.contains("&")){
				// Trailing empty pieces are dropped by split, so "a.jpg&b.jpg&" becomes [a.jpg,
				// b.jpg]. Text without '&' leaves the images unset.
				String [] str =imgs.split("&");
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < str.length; i++) {
					arrayList.add(str[i]);
						}
						item.setImgs(arrayList);
				}
			item.setContent(result.getString(result.getColumnIndex("contents")));
		result.close();
		}
		return item;
	}
}
