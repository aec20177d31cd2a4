/*
 * On each broadcast, sends a "TICK" command to OnlineService, and does nothing when
 * Util.hasNetwork reports no network.
 */
package com.renrenor.homework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.Util;

public class TickAlarmReceiver extends BroadcastReceiver {
    PowerManager.WakeLock wakeLock;

    @Override                                                                                  
    public void onReceive(Context context, Intent intent) {
        if (!Util.hasNetwork(context)) return;
        
        Intent intent1 = new Intent(context, OnlineService.class);
        intent1.putExtra("CMD", "TICK");
        // From Android O a service started from the background must be started this way, and it
        // must then call startForeground soon after.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.startForegroundService(intent1);
        else 
            context.startService(intent1);
        
    }
}
