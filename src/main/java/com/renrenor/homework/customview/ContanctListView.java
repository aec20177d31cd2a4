/*
 * Expandable list that draws a pinned copy of the group header for the group holding the first
 * visible row, but only while that group is expanded. dispatchDraw rebuilds the header on every
 * frame through the adapter's getGroupView, reusing mHeaderView, and pushes it up as the next
 * group's row approaches. dispatchTouchEvent reads the group and offset that dispatchDraw stored.
 * It claims touches that land on the header and, on release, clicks and selects that group.
 * Pull-to-refresh and load-more come from MyExpandableListView.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录列表：下拉刷新，展开的分组标题悬停在顶部，点它收起该分组
 */
public class ContanctListView extends MyExpandableListView {
	private View mHeaderView;
	/**
	 * -1 when nothing is pinned; recomputed on every dispatchDraw.
	 */
	private int mHeaderGroup = -1;
	/**
	 * Offset at which the header was last drawn, always 0 or negative.
	 */
	private int mHeaderTop;
	/**
	 * Decided on ACTION_DOWN and kept for the rest of that gesture.
	 */
	private boolean mHeaderTouched;

	public ContanctListView(Context context) {
		super(context);
	}

	public ContanctListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 悬停标题用的分组View，由适配器的getGroupView填充 */
	public void setHeaderView(View view) {
		mHeaderView = view;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		long pos = getExpandableListPosition(first);
		int group = getPackedPositionGroup(pos);
		// Pins only when the first visible position maps to a group or child of an expanded group;
		// the refresh header row yields PACKED_POSITION_TYPE_NULL, so nothing is pinned while it
		// is first.
		mHeaderGroup = getPackedPositionType(pos) != PACKED_POSITION_TYPE_NULL
				&& isGroupExpanded(group) ? group : -1;
		if (mHeaderGroup < 0) {
			return;
		}
		mHeaderView = getExpandableListAdapter().getGroupView(group, true, mHeaderView, this);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int h = mHeaderView.getMeasuredHeight();
		mHeaderView.layout(0, 0, getWidth(), h);
		// 下一个分组顶上来时把悬停标题推上去
		View next = getChildAt(getFlatListPosition(getPackedPositionForGroup(group + 1)) - first);
		mHeaderTop = next != null && next.getTop() < h ? next.getTop() - h : 0;
		canvas.save();
		canvas.translate(0, mHeaderTop);
		mHeaderView.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The check short-circuits, so mHeaderView is never read when nothing is pinned; only
			// the visible band above mHeaderTop plus the header height counts.
			mHeaderTouched = mHeaderGroup >= 0 && ev.getY() < mHeaderTop + mHeaderView.getHeight();
		}
		if (!mHeaderTouched) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			int flat = getFlatListPosition(getPackedPositionForGroup(mHeaderGroup));
			performItemClick(mHeaderView, flat, getItemIdAtPosition(flat));
			setSelectedGroup(mHeaderGroup);
		}
		// Every event of a header gesture is consumed, so the list beneath neither scrolls nor
		// clicks from it.
		return true;
	}
}
