/*
 * Registers itself with LocalBroadcastManager for chosen actions and, on each broadcast, shows an
 * eye-rest reminder dialog. The dialog is static, so it is built once with the logged-in user's
 * name and reused by every instance and later broadcast. Registration and the dialog both use the
 * constructor's Context, not the one passed to onReceive.
 */
package com.renrenor.homework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.InfoDialog;

public class BroadcastReceiverHelper extends BroadcastReceiver {
    Context ctx;

    public BroadcastReceiverHelper(Context ctx) {
        this.ctx = ctx;
        // Alias of this, used as the registered receiver in both registration calls.
        this.receiver = this;
    }

    BroadcastReceiverHelper receiver;


    /**
     * Each call registers a separate one-action filter, so several actions can be added before one
     * unregisterReceiver call.
     */
    public void registerAction(String action) {
        Log.d("广播", "注册Action：" + action);
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        filter.setPriority(Integer.MAX_VALUE);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver() {
        Log.d("广播", "unregisterAction：");
        // Removes this receiver from every action added through registerAction.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    static InfoDialog infoDialog;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(BroadcastReceiverHelper.class.getSimpleName(), "======================= 收到定时提醒广播 =======================");
        try {
            // Built only on the first broadcast, so the title keeps the name read then even if the
            // login changes.
            if (null == infoDialog) {
                infoDialog = new InfoDialog.Builder(ctx)
                        .setTitle(MyApplication.loginInfo.getTrueName())
                        .setMessage("您已经连续使用手机 30 分钟了，请休息一会儿，放松下眼睛再回来吧！")
                        .setButton("跳过", v -> {
                        })
                        .create();
                // From Android O the overlay window type is used; older versions use the toast
                // type, letting the dialog appear outside the app's own windows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    infoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                else infoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            infoDialog.show();
        } catch (Exception e) {
            Log.e("HuYanTiXingReceiver", "onReceive", e);
            Toast.makeText(context, "该休息了" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }


    }
}
