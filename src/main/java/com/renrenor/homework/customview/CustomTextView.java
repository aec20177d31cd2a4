/*
 * Adds no behaviour to TextView; its two constructors only pass through, so it can be built from
 * code or from XML.
 */
package com.renrenor.homework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 作业详情的正文文字（可选择复制）
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
