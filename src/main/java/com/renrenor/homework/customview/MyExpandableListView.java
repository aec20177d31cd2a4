/*
 * ExpandableListView with a pull-down header and a tap-to-load footer. The constructor inflates
 * both and records the height of the header's content as the refresh threshold. onTouchEvent grows
 * the header while the finger drags down at the top of the list. Releasing past the threshold sets
 * mRefreshing and calls onRefresh; releasing short of it collapses the header. A footer tap calls
 * onLoadMore once until stopLoadMore. The owner must call setXListViewListener before either can
 * fire, and call stopRefresh or stopLoadMore when its load ends.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renrenor.homework.R;

/**
 * 下拉刷新、点击底部加载更多的ExpandableListView
 */
public class MyExpandableListView extends ExpandableListView {
	private final View mHeaderView;
	private final TextView mHintView, mTimeView, mFooterView;
	/**
	 * Read once from layout params; pulling the header beyond this height arms a refresh.
	 */
	private final int mContentHeight;
	/**
	 * -1 means no gesture is being tracked; it is reset on UP or CANCEL.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mRefreshing, mPullLoading;
	private IXListViewListener mListener;

	/** 下拉刷新、加载更多的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public MyExpandableListView(Context context) {
		this(context, null);
	}

	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.mylistview_header, this, false);
		mHintView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// This is the raw layout-param height, so the layout must give that view a fixed height; a
		// wrap or match value would be negative and make any pull arm a refresh.
		mContentHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		addHeaderView(mHeaderView);
		View footer = inflater.inflate(R.layout.mylistview_footer, this, false);
		mFooterView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mPullLoading blocks repeated taps until stopLoadMore clears it.
				if (!mPullLoading) {
					mPullLoading = true;
					mFooterView.setText(R.string.xlistview_header_hint_loading);
					mListener.onLoadMore();
				}
			}
		});
		addFooterView(footer);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	/** 显示或隐藏底部“加载更多” */
	public void setnoPullLoadEnable(boolean enable) {
		mFooterView.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setfootGone() {
		mFooterView.setVisibility(GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		// mRefreshing is cleared first, so collapsing to 0 also resets the hint to its normal
		// text.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterView.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Negative heights clamp to 0, while the hint below still compares the height that was
		// requested.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
		// While refreshing, the loading hint set on release stays in place.
		if (!mRefreshing) {
			mHintView.setText(height > mContentHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The drag is damped: a 90 px finger move adds 90 / 1.8 = 50 px to the header.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Once the header is open, upward moves also pass and shrink it; setSelection(0) keeps
			// the list pinned to its top while the header resizes.
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / 1.8f));
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Example with a 60 px threshold: a release at 75 snaps to 60 and refreshes, while a
			// release at 50 collapses to 0. During a refresh a release changes nothing.
			if (mEnablePullRefresh && !mRefreshing && getHeaderHeight() > mContentHeight) {
				mRefreshing = true;
				mHintView.setText(R.string.xlistview_header_hint_loading);
				setHeaderHeight(mContentHeight);
				mListener.onRefresh();
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// The event still reaches ExpandableListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}
}
