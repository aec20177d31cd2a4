/*
 * Counts background tasks using the database and runs the close action once the screen has closed
 * and no acquired task remains; every method is synchronized.
 */
package com.renrenor.homework.db;

/**
 * 界面关闭时关库：还有后台任务在用库，就等最后一个任务用完再关。
 */
public class DBCloser {
	private final Runnable close;
	private int tasks = 0;
	private boolean closed = false;

	public DBCloser(Runnable close) {
		this.close = close;
	}

	/** 任务开始用库；界面已关闭时返回 false，不能再用 */
	public synchronized boolean acquire() {
		if (closed) {
			return false;
		}
		tasks++;
		return true;
	}

	public synchronized void release() {
		// When this is the last release after close(), it runs the close action.
		tasks--;
		if (closed && tasks == 0) {
			close.run();
		}
	}

	public synchronized void close() {
		closed = true;
		if (tasks == 0) {
			close.run();
		}
	}
}
