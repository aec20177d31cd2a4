// Stand-in for ThinkAndroid's TASQLiteDatabase (com.ta.util.db): a small ORM over android.database.sqlite.
// A bean is stored in a table named after its class, one column per instance field.
package com.ta.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class TASQLiteDatabase {
	private static final String DB_NAME = "thinkandroid.db";
	private final Context context;
	private SQLiteDatabase db;

	public TASQLiteDatabase(Context context) {
		this.context = context;
	}

	private SQLiteDatabase open() {
		if (db == null || !db.isOpen()) {
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		}
		return db;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static boolean isInteger(Class<?> t) {
		return t == int.class || t == long.class || t == short.class || t == boolean.class
				|| t == Integer.class || t == Long.class || t == Short.class || t == Boolean.class;
	}

	private void createTable(Class<?> clazz) {
		StringBuilder sql = new StringBuilder("create table if not exists " + clazz.getSimpleName() + " (");
		for (Field f : fields(clazz)) {
			Class<?> t = f.getType();
			sql.append(f.getName()).append(isInteger(t) ? " integer," : t == double.class || t == float.class ? " real," : " text,");
		}
		sql.setCharAt(sql.length() - 1, ')');
		open().execSQL(sql.toString());
	}

	public boolean hasTable(Class<?> clazz) {
		Cursor cursor = open().rawQuery("select count(*) from sqlite_master where type='table' and name=?",
				new String[] { clazz.getSimpleName() });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	public boolean insert(Object entity) {
		createTable(entity.getClass());
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object v = f.get(entity);
				if (v instanceof Boolean) {
					v = (Boolean) v ? 1 : 0;
				}
				cv.put(f.getName(), v == null ? null : v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return open().insert(entity.getClass().getSimpleName(), null, cv) != -1;
	}

	public <T> List<T> query(Class<T> clazz, boolean distinct, String where, String groupBy, String having,
			String orderBy, String limit) {
		createTable(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = open().query(distinct, clazz.getSimpleName(), null, where, null, groupBy, having, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				T bean = clazz.newInstance();
				for (Field f : fields(clazz)) {
					int i = cursor.getColumnIndex(f.getName());
					if (i < 0 || cursor.isNull(i)) {
						continue;
					}
					Class<?> t = f.getType();
					if (t == int.class || t == Integer.class) {
						f.set(bean, cursor.getInt(i));
					} else if (t == long.class || t == Long.class) {
						f.set(bean, cursor.getLong(i));
					} else if (t == short.class || t == Short.class) {
						f.set(bean, cursor.getShort(i));
					} else if (t == boolean.class || t == Boolean.class) {
						f.set(bean, cursor.getInt(i) != 0);
					} else if (t == double.class || t == Double.class) {
						f.set(bean, cursor.getDouble(i));
					} else if (t == float.class || t == Float.class) {
						f.set(bean, cursor.getFloat(i));
					} else if (t == String.class) {
						f.set(bean, cursor.getString(i));
					}
				}
				list.add(bean);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public void delete(Class<?> clazz, String where) {
		if (hasTable(clazz)) {
			open().delete(clazz.getSimpleName(), where, null);
		}
	}

	/** Closes the connection; the next call opens it again. */
	public void free() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
