// Stand-in for ThinkAndroid's TASQLiteDatabasePool (com.ta.util.db): a pool of TASQLiteDatabase connections.
package com.ta.util.db;

import android.content.Context;

import java.util.LinkedList;

public class TASQLiteDatabasePool {
	private final Context context;
	private final LinkedList<TASQLiteDatabase> idle = new LinkedList<TASQLiteDatabase>();

	public TASQLiteDatabasePool(Context context) {
		this.context = context;
	}

	public synchronized TASQLiteDatabase getSQLiteDatabase() {
		return idle.isEmpty() ? new TASQLiteDatabase(context) : idle.pop();
	}

	public synchronized void releaseSQLiteDatabase(TASQLiteDatabase database) {
		idle.push(database);
	}
}
