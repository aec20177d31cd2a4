/*
 * Keeps one article draft for each pair of myId and itemUserId in the writewenzhang table, keyed
 * by the two strings joined together, for example "u1" and "u2" give "u1u2". getInstance returns
 * one instance per process. update inserts or replaces the draft, query rebuilds a WenzhangBean
 * with images, title and content, and delete removes the draft. update and delete each open the
 * database and close it before returning.
 */
package com.renrenor.homework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrenor.homework.bean.WenzhangBean;

import java.util.ArrayList;

public class WriteWenzhangDBManage {

	/**
	 * Table name used in every statement; the database file name is CREATEJOBDBTable_NAME, passed
	 * to WriteWenzhangDb at version 1.
	 */
	private String DbName="writewenzhang";
	private static final String CREATEJOBDBTable_NAME="writewenzhangdb";
	private static WriteWenzhangDBManage dbManage;
	private WriteWenzhangDb dbsQlite;
	private SQLiteDatabase db;
	private WriteWenzhangDBManage(Context context){
		dbsQlite = new WriteWenzhangDb(context,CREATEJOBDBTable_NAME,null,1);
	}
	
	/**
	 * The Context from the first call stays bound to the instance; later Context arguments are
	 * ignored.
	 */
	public static synchronized WriteWenzhangDBManage getInstance(Context context){
		if(dbManage==null){
			dbManage = new WriteWenzhangDBManage(context);		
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
		 // An update is attempted first, with an insert as the fallback when no row has this _id.
		 // The method returns the number of updated rows or the inserted row id, which is -1 if
		 // the insert fails.
		 long ret = db.update(DbName, contentValues, "_id=?", 
				 new String[]{myId+itemUserId});
		 if(ret<=0){
			 ret = db.insert(DbName, null, contentValues);
		 }
		 db.close();
		 return ret;
		
	}
	
	/**
	 * Returns how many rows were removed: 0 or 1, since _id is the primary key.
	 */
	public int delete(String myId,String itemUserId){
		db = dbsQlite.getWritableDatabase();
		int ret = db.delete(DbName, "_id=?", new String[]{myId+itemUserId});
		db.close();
		return ret;
		
	}
	
	
	
	/**
	 * Returns null when no draft is stored for the pair.
	 */
	public WenzhangBean query(String myId,String itemUserId){
		db = dbsQlite.getReadableDatabase();
		Cursor result = db.query(DbName, null, "_id=?", new String[]{myId+itemUserId}, null, null, null);
		WenzhangBean item =null;
		if(result.moveToFirst()){
			item = new WenzhangBean();
			String imgs=result.getString(result.getColumnIndex("imgs"));
			if(!TextUtils.isEmpty(imgs)&&imgs.contains("&")){
				// split discards trailing empty strings, so "a.jpg&b.jpg&" gives [a.jpg, b.jpg]. A
				// value lacking '&' leaves the image list unset.
				String [] str =imgs.split("&");
				ArrayList<String> arrayList = new ArrayList<String>();
				for (int i = 0; i < str.length; i++) {
					arrayList.add(str[i]);
						}
						item.setImageUrls(arrayList);
				}
			
			item.setTitle(result.getString(result.getColumnIndex("title")));
			item.setContent(result.getString(result.getColumnIndex("contents")));
		
			result.close();
		}
		return item;
	}
}
