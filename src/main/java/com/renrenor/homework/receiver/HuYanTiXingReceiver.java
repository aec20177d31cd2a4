/*
 * Shows the same eye-rest reminder dialog as BroadcastReceiverHelper, but builds it from the
 * Context delivered with the broadcast. The title adds a suffix to the user's name, and the window
 * type is always the toast type, whatever the SDK level.
 */
package com.renrenor.homework.receiver;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.InfoDialog;

public class HuYanTiXingReceiver extends BroadcastReceiver {
    public HuYanTiXingReceiver() {
    }
    /**
     * Shared by every instance and built once, so the Context and name from the first broadcast
     * are kept.
     */
    static InfoDialog infoDialog;
    static DialogFragment dialogFragment;
    static AlertDialog dialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("============== 收到定时提醒广播 ");
        Log.d(HuYanTiXingReceiver.class.getSimpleName(),"收到定时提醒广播");
        try {
            if (null == infoDialog) {
                infoDialog = new InfoDialog.Builder(context)
                        .setTitle(MyApplication.loginInfo.getTrueName() + " 同学")
                        .setMessage("您已经连续使用手机 30 分钟了，请休息一会儿，放松下眼睛再回来吧！")
                        .setButton("跳过", v -> {
                        })
                        .create();
                // Set once at build time; later broadcasts reuse the dialog without changing its
                // window type.
                infoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            infoDialog.show();
        } catch (Exception e) {
            Log.e("HuYanTiXingReceiver", "onReceive", e);
            // Unlike BroadcastReceiverHelper, the fallback toast omits the exception's message.
            Toast.makeText(context, "该休息了" , Toast.LENGTH_SHORT).show();
        }
    }
}
