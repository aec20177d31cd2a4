// Stand-in for ThinkAndroid's TAApplication (com.ta): the application object that hands out its SQLite database pool.
package com.ta;

import android.app.Application;

import com.ta.util.db.TASQLiteDatabasePool;

public class TAApplication extends Application {
	private static TAApplication application;
	private TASQLiteDatabasePool sqliteDatabasePool;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
	}

	public static TAApplication getApplication() {
		return application;
	}

	public TASQLiteDatabasePool getSQLiteDatabasePool() {
		if (sqliteDatabasePool == null) {
			sqliteDatabasePool = new TASQLiteDatabasePool(this);
		}
		return sqliteDatabasePool;
	}
}
