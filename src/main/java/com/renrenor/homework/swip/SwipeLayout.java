/*
 * A list row whose top child slides left to uncover a menu beneath it. The last child is the
 * draggable surface, and the one before it is the menu, which onLayout pins to the right edge; the
 * layout needs at least these two children. A ViewDragHelper captures only the surface, keeps its
 * left between minus the menu width and 0, and settles it open or closed on release, while
 * computeScroll drives that settling. A gesture detector turns taps into closing, clicking or
 * double-click reports.
 */
package com.renrenor.homework.swip;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 左滑露出菜单的列表行：最后一个子View是表层，它下面的一个是靠右的底部菜单（如删除按钮）
 */
public class SwipeLayout extends FrameLayout {
	private final ViewDragHelper mDragHelper;
	private final GestureDetector mGestureDetector;
	private final List<SimpleSwipeListener> mListeners = new ArrayList<SimpleSwipeListener>();
	private DoubleClickListener mDoubleClickListener;

	public interface DoubleClickListener {
		/** surface：双击的是否是表层 */
		void onDoubleClick(SwipeLayout layout, boolean surface);
	}

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				return child == getSurfaceView();
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return getBottomView().getWidth();
			}

			@Override
			public int clampViewPositionHorizontal(View child, int left, int dx) {
				// Example with a menu 200 wide: a drag to left −250 stops at −200, and one to 30
				// stops at 0.
				return Math.max(-getBottomView().getWidth(), Math.min(0, left));
			}

			@Override
			public void onViewReleased(View child, float xvel, float yvel) {
				int width = getBottomView().getWidth();
				// With no fling speed the halfway point decides: with width 200, left −120 is past
				// −100 and opens, while −80 closes. Otherwise a leftward fling opens and a
				// rightward one closes.
				boolean open = xvel == 0 ? child.getLeft() < -width / 2 : xvel < 0;
				mDragHelper.settleCapturedViewAt(open ? -width : 0, 0);
				ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
			}

			@Override
			public void onViewDragStateChanged(int state) {
				// Idle with the surface off 0 means it has settled open, since settling only
				// targets 0 or minus the menu width.
				if (state == ViewDragHelper.STATE_IDLE && getSurfaceView().getLeft() != 0) {
					for (SimpleSwipeListener l : mListeners) {
						l.onOpen(SwipeLayout.this);
					}
				}
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A tap on an open row only closes it.
				if (getSurfaceView().getLeft() != 0) {
					close();
				} else if (!performClick()) {
					// 没有点击监听时当作列表项点击
					AdapterView<?> list = (AdapterView<?>) getParent();
					// performClick returned false, so no click listener ran. The parent is cast to
					// an AdapterView, so the row must sit directly inside one.
					int position = list.getPositionForView(SwipeLayout.this);
					list.performItemClick(SwipeLayout.this, position, list.getItemIdAtPosition(position));
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The tap counts as on the surface when its x lies in [left, right) of the
				// surface, which moves as it slides.
				View surface = getSurfaceView();
				if (mDoubleClickListener != null)
					mDoubleClickListener.onDoubleClick(SwipeLayout.this,
							e.getX() >= surface.getLeft() && e.getX() < surface.getRight());
				return true;
			}
		});
	}

	private View getSurfaceView() {
		return getChildAt(getChildCount() - 1);
	}

	private View getBottomView() {
		return getChildAt(getChildCount() - 2);
	}

	public void addSwipeListener(SimpleSwipeListener listener) {
		mListeners.add(listener);
	}

	public void setOnDoubleClickListener(DoubleClickListener listener) {
		mDoubleClickListener = listener;
	}

	/** 平滑收起表层 */
	public void close() {
		mDragHelper.smoothSlideViewTo(getSurfaceView(), 0, 0);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View menu = getBottomView();
		// Moves the menu so its right edge meets the layout's: in a row 1080 wide, a menu laid out
		// at 0–200 moves right by 880.
		menu.offsetLeftAndRight(getWidth() - menu.getRight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mDragHelper.processTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// Returning true keeps the whole gesture coming here, after the helper and the detector
		// have each seen every event.
		return true;
	}

	@Override
	public void computeScroll() {
		// Each frame advances the settle animation and asks for another frame until it ends.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
