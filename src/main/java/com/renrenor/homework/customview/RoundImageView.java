/*
 * ImageView that clips its drawing to the largest circle centred in its bounds; onSizeChanged
 * rebuilds the path so onDraw clips to the current size.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：只在内切圆里画图片
 */
public class RoundImageView extends ImageView {
	private final Path mCircle = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCircle.reset();
		// Example: a 120×80 view gets a circle centred at (60, 40) with radius 40.
		mCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipPath(mCircle);
		super.onDraw(canvas);
	}
}
