/*
 * Static helper that runs a Runnable on the view's next animation frame.
 */
package com.renrenor.homework.photoview;

import android.view.View;

public class SDK16 {
	public static void postOnAnimation(View view, Runnable r) {

		/**
		 * sdk 16以上才有这个方法
		 **/
		view.postOnAnimation(r);
	}

}
