/*
 * Adds pinch, drag and double-tap zoom to an ImageView by driving its image matrix. A base matrix
 * fits the drawable centred in the view, a supplementary matrix holds the user's zoom and pan, and
 * their product is the matrix shown. Every change goes through checkAndApply. It shifts the
 * supplementary matrix so that a picture smaller than the view is centred and a larger one leaves
 * no empty margin. Call update once the view has a drawable and a size, and again whenever either
 * changes.
 */
package com.renrenor.homework.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * 给ImageView加上缩放：图片先居中适配，再叠加手势的缩放和平移（1~3倍）
 */
public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener implements
		View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	private static final float MID_SCALE = 2f, MAX_SCALE = 3f;

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	private OnPhotoTapListener mPhotoTapListener;

	/** 单击图片，x、y为点击处在图片宽高中的比例 */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(imageView.getContext(), this);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), this);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/** 图片或大小变了：重新居中适配，取消缩放 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		// Resetting the user zoom first means a new picture always starts at the fitted size,
		// scale 1.
		mSuppMatrix.reset();
		if (d != null) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()),
					Matrix.ScaleToFit.CENTER);
			checkAndApply();
		}
	}

	private float getScale() {
		// Reads only the x scale of the user matrix, so 1 means the fitted size; this holds while
		// that matrix only gets uniform scales and translations.
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		Drawable d = mImageView.getDrawable();
		// Assumes a drawable is set; onTouch returns early when there is none.
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);
		return mRect;
	}

	/** 图片比视图小时居中，比视图大时不留空边，然后显示 */
	private void checkAndApply() {
		RectF r = getDisplayRect();
		int w = mImageView.getWidth(), h = mImageView.getHeight();
		// Example: in a view 1080 wide, an image 800 wide with left at 100 gets dx = 140 − 100 =
		// 40, which moves it to 140. An image wider than the view with left at 50 gets dx = −50.
		float dx = r.width() <= w ? (w - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
		float dy = r.height() <= h ? (h - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
		mSuppMatrix.postTranslate(dx, dy);
		// The rect is moved in place so onScroll can read the corrected edges right after this
		// call.
		r.offset(dx, dy);
		mDrawMatrix.postTranslate(dx, dy);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	private void zoom(float factor, float x, float y) {
		mSuppMatrix.postScale(factor, factor, x, y);
		checkAndApply();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mImageView.getDrawable() == null) {
			return false;
		}
		// At the start of each gesture the parent is told not to intercept, so a ViewPager cannot
		// steal the drag; onScroll hands the gesture back at an edge.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = getScale();
		// Keeps the total zoom between 1 and 3. At scale 2.5 with a factor of 1.5, the target 3.75
		// is clamped to 3 and zoom gets 3 / 2.5 = 1.2.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
		zoom(target / scale, detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mSuppMatrix.postTranslate(-distanceX, -distanceY);
		checkAndApply();
		// 拖到左右边缘后交给ViewPager翻页
		if (distanceX < 0 && Math.round(mRect.left) >= 0
				|| distanceX > 0 && Math.round(mRect.right) <= mImageView.getWidth()) {
			// A negative distanceX drags the image right. Once its left edge is at or past the
			// view's left, or, going the other way, its right edge is at or inside the view's
			// right, the parent may intercept and turn the page.
			mImageView.getParent().requestDisallowInterceptTouchEvent(false);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		float from = getScale();
		// Below scale 2 a double tap zooms to 2, otherwise back to 1: from 1.5 it goes to 2, and
		// from 2.5 to 1.
		float to = from < MID_SCALE ? MID_SCALE : 1f;
		SDK16.postOnAnimation(mImageView, new AnimatedZoom(from, to, e.getX(), e.getY()));
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		RectF r = getDisplayRect();
		if (mPhotoTapListener != null) {
			// Reports the tap as fractions of the displayed image. A tap at x 540 on an image
			// spanning 40 to 1040 gives 0.5, and taps outside the image give values outside 0 to
			// 1.
			mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - r.left) / r.width(),
					(e.getY() - r.top) / r.height());
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mImageView.performLongClick();
	}

	/** 双击时200毫秒内平滑缩放到目标倍数 */
	private class AnimatedZoom implements Runnable {
		private final float mFrom, mTo, mX, mY;
		private final long mStart = SystemClock.uptimeMillis();

		AnimatedZoom(float from, float to, float x, float y) {
			mFrom = from;
			mTo = to;
			mX = x;
			mY = y;
		}

		@Override
		public void run() {
			// The target scale is linear in time. Going from 1 to 2, the target at 100 ms is 1.5,
			// and if the scale is then 1.2 the step factor is 1.25. The runnable reposts itself
			// until t reaches 1.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / 200f);
			zoom((mFrom + (mTo - mFrom) * t) / getScale(), mX, mY);
			if (t < 1f) {
				SDK16.postOnAnimation(mImageView, this);
			}
		}
	}
}
