/*
 * A GridView that reports the full height of all its rows, so it can sit inside a ScrollView.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ScrollView里的GridView：按全部内容的高度测量，不再自己滚动
 */
public class GrideViewForScrollView extends GridView {

	public GrideViewForScrollView(Context context) {
		super(context);
	}

	public GrideViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size a measure spec holds, since its two high bits carry
		// the mode; AT_MOST lets the grid grow to its content.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
