/*
 * ImageView that hands its display handling to a PhotoViewAttacher created in the constructor. It
 * calls the attacher's update whenever its drawable or its size changes.
 */
package com.renrenor.homework.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可双击、双指缩放和拖动的ImageView
 */
public class PhotoView extends ImageView {
	/**
	 * Assigned only after the super constructor returns, so it is still null during any calls made
	 * from inside the super constructor.
	 */
	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造时也会调用，那时还没有mAttacher
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Size changes happen after construction, so mAttacher is already set here.
		mAttacher.update();
	}
}
