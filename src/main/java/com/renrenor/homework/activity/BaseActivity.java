/*
 * Base for the app's activities: onCreate prepares a per-activity list of request handles, the
 * shared HTTP API and cache, and copies the logged-in user and current class into fields that
 * subclasses read. Subclasses must call super.onCreate before they use these fields. onDestroy
 * cancels every request in handles that is still running, and onStop stops voice playback. An
 * eye-protection overlay that uses getDialogColor is built only when huYanMoShiOpened is true
 * after setup.
 */
package com.renrenor.homework.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ACache;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

public class BaseActivity extends RootActivity {
    /**
     * Subclasses add each request handle here; onDestroy cancels those still running.
     */
    public ArrayList<RequestHandle> handles;
    AsyncHttpApi asyncHttpApi;
    ACache aCache;
    String userId,trueName,userIcon;
    int classId = 0;
    String className;
    int userType;
    boolean sureTeacher = false;
    boolean isCreater = false;
    CustomDialog customDialog;
    Dialog dialog;
    ImageView iv_main;
    boolean huYanMoShiOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handles = new ArrayList<RequestHandle>();
        asyncHttpApi = AsyncHttpApi.getInstance(this);
        aCache = ACache.get(this);

        LoginSp loginSp = LoginSp.getInstance(this);
        // If there is no login storage, the method returns before the user and class fields are
        // set and before customDialog is created.
        if (loginSp == null)
            return;
        LoginInfo loginInfo = loginSp.getLoginInfo();
        if (loginInfo != null) {
            userId = loginInfo.getId();
            trueName = loginInfo.getTrueName();
            userIcon = loginInfo.getUserIcon();
            userType = loginInfo.getUserType();
            // The login info is also stored in a static field on MyApplication for code that has
            // no activity at hand.
            MyApplication.loginInfo = loginInfo;
        }

        // The current class name, id and teacher and creator flags come from the child class in
        // login storage.
        className = LoginSp.getInstance(this).getChildClass().getName();
        classId = LoginSp.getInstance(this).getChildClass().getId();
        sureTeacher = LoginSp.getInstance(this).getChildClass().isSureTeacher();
        isCreater = LoginSp.getInstance(this).getChildClass().isCreater();
        customDialog = new CustomDialog(this,new Handler());

        //护眼弹窗
        SharedPreferences preferences = getSharedPreferences(MyApplication.currentUserType, Context.MODE_PRIVATE);
        huYanMoShiOpened = preferences.getBoolean("huYanSwitch", false);
        huYanMoShiOpened = false;//全部不开启弹窗
        // Because of the assignment just above, this branch is not taken and the overlay is never
        // built.
        if(huYanMoShiOpened){
            dialog = new Dialog(this, R.style.dialog_translucent);
            dialog.setContentView(R.layout.dialog);
            WindowManager.LayoutParams params =
                    dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // These flags keep the overlay from taking touches or focus, so input passes through
            // to the windows beneath it.
            params.flags= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //修复 android 8.0 修改悬浮窗 type
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else{
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }

            dialog.getWindow().setAttributes(params);
            dialog.show();

            iv_main = (ImageView) dialog.findViewById(R.id.ll_main);
            // An opacity of 30 gives a rate of 0.375 and the colour argb(67, 128, 116, 37).
            iv_main.setBackgroundColor(getDialogColor(30));
        }

    }

    /**
     * 根据 弹窗透明度百分比 获取对应的 颜色
     * @param opacity 显示的 透明度百分比，超出 10-80 时取边界值
     * @return 返回对应的颜色
     */
    public int getDialogColor(int opacity) {
        if (opacity<10)
            opacity = 10;
        if (opacity>80)
            opacity = 80;
        // After clamping, the rate runs from 0.125 to 1. Higher opacity raises alpha and darkens
        // the colour: 10 gives argb(22, 176, 158, 52) and 80 gives argb(180, 10, 10, 0).
        float rate = (float)opacity/80f;
        return Color.argb((int)(180*rate), (int)(200-190*rate), (int)(180-170*rate), (int)(60-60*rate));
    }

    @Override
    protected void onDestroy() {
        for (RequestHandle requestHandle : handles) {
            // Null, cancelled and finished handles are skipped; cancel(true) may interrupt a
            // request that is in progress.
            if (requestHandle != null && !requestHandle.isCancelled() && !requestHandle.isFinished()) {
                requestHandle.cancel(true);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Any playing voice clip stops whenever the activity is no longer visible.
        VoicePlayUtil.stopMediaP();
        super.onStop();
    }

    public void openAttachment(String url) {
        // Only http and https URLs open a viewer; other URLs are ignored. startActivity throws if
        // no app can handle the link.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        }
    }


}
