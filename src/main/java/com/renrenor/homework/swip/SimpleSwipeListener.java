package com.renrenor.homework.swip;

/**
 * SwipeLayout的回调，按需覆写
 */
public class SimpleSwipeListener {

	/** 滑开并停稳，露出底部菜单 */
	public void onOpen(SwipeLayout layout) {
	}
}
