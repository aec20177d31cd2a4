/*
 * TextView that plays a 500 ms slide-up on every setText call: the new text starts one view height
 * lower and moves into place.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * 向上滚动的文字：每次设置新文字时，新的一行从下方滚上来
 */
public class UpMarqueeTextView extends TextView {

	public UpMarqueeTextView(Context context) {
		super(context);
	}

	public UpMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// getHeight() is 0 before layout, so text set before then does not visibly move.
		TranslateAnimation up = new TranslateAnimation(0, 0, getHeight(), 0);
		up.setDuration(500);
		startAnimation(up);
	}
}
