/*
 * Shows short or long toasts through one shared static Toast, so a new message replaces the
 * current text instead of queuing another toast. The Toast is created with the first call's
 * context, and later calls ignore their context. The int overloads take a string resource id.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    /**
     * 显示短时间的Toast
     * @param context 上下文
     * @param message 显示内容
     */
    public static void show(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, message,
                    Toast.LENGTH_SHORT);
        } else {
            // The duration is reset every time, because the shared toast may have been created by
            // a long variant.
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 显示短时间的Toast
     * @param context 上下文
     * @param message 显示内容
     */
    public static void show(Context context, int message) {
        if (toast == null) {
            toast = Toast.makeText(context, message,
                    Toast.LENGTH_SHORT);
        } else {
            // Same reuse path as the String overload, but with the resource id's text.
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * 显示长时间的Toast
     * @param context 上下文
     * @param message 显示内容
     */
    public static void showLong(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, message,
                    Toast.LENGTH_LONG);
        } else {
            // Reuses the toast and sets the long duration, since it may have been created short.
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * 显示长时间的Toast
     * @param context 上下文
     * @param message 显示内容
     */
    public static void showLong(Context context, int message) {
        if (toast == null) {
            toast = Toast.makeText(context, message,
                    Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
