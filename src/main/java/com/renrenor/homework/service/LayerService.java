/*
 * A service that lays a full-screen, translucent, untouchable tint over the display by showing a
 * Dialog as an overlay window. On Android O and later it first goes foreground with a bare
 * notification on channel "1", then posts showDialog to the main looper. The dialog lives in a
 * static field and is built only once, so later instances just show it again. The static hide and
 * show let other code toggle it without a service reference.
 */
package com.renrenor.homework.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrenor.homework.R;

public class LayerService extends Service {
    private WindowManager.LayoutParams mParams;
    private WindowManager wManager;
    private RelativeLayout windowView;
    public static Dialog dialog;
    private Handler mHandler;
    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("============================= LayerService ");
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            // The channel has to exist before the notification built on it is passed to
            // startForeground.
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(1), "LayerService", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, String.valueOf(1)).build();
            startForeground(1, notification);
        }
        mHandler=new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
    }

    private void showDialog(){
        if(dialog==null) {
            dialog = new Dialog(getBaseContext(),R.style.dialog_translucent);
            dialog.setContentView(R.layout.dialog);
            WindowManager.LayoutParams mLayoutParams = dialog.getWindow().getAttributes();
            // Not focusable and not touchable, so input passes through to whatever lies beneath
            // the tint.
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The overlay type is OR-ed into the dialog's existing type value rather than
                    // assigned.
                    mLayoutParams.type = mLayoutParams.type |WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    mLayoutParams.type = mLayoutParams.type |WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }
            mLayoutParams.format = PixelFormat.TRANSLUCENT;
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // getRealSize includes the system bar areas, so the window spans the whole physical
            // display.
            display.getRealSize(size);
            mLayoutParams.width = size.x;
            mLayoutParams.height = size.y;
            mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            dialog.getWindow().setAttributes(mLayoutParams);
            ImageView ll_main=(ImageView)dialog.findViewById(R.id.ll_main);
            // A speed of 30 gives k = 0.375 and argb(67, 128, 116, 37).
            ll_main.setBackgroundColor(getLayerColor(30));
        }

        show();
    }
    /**
     * Clamps speed to 10 through 80 and scales by k = speed / 80. Alpha grows from 22 at speed 10
     * to 180, while the colour falls from (176, 158, 52) to (10, 10, 0).
     */
    public int getLayerColor(int speed) {
        int max = 80;
        int min = 10;

        if (speed < 10) speed = min;
        else if (speed > 80) speed = max;

        float k = (float) speed / (float) max;
        int alpha = (int) (180 * k);
        int red = (int) (200 - 190 * k);
        int green = (int) (180 - 170 * k);
        int blue = (int) (60 - 60 * k);
        return Color.argb(alpha, red, green, blue);
    }
    public static void hide(){
        if(dialog !=null)
            dialog.hide();
    }

    public static void show(){
        System.out.println("LayerService.show() ");
        if(dialog!=null)
            dialog.show();
    }
    @Override
    public void onDestroy() {
        if(wManager!=null&&windowView!=null){
            wManager.removeView(windowView);
        }
        // Only hides the static dialog; it stays allocated, so a new service instance shows the
        // same one.
        hide();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
