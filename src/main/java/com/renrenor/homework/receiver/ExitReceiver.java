/*
 * Finishes the activity it is delivered to; the Context given to onReceive must be an Activity, or
 * the cast throws ClassCastException.
 */
package com.renrenor.homework.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExitReceiver extends BroadcastReceiver {

    public ExitReceiver() {
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Activity) context).finish();
    }
}
