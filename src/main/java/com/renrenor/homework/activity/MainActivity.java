package com.renrenor.homework.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.CommonDataBean;
import com.renrenor.homework.bean.JsonResult;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.bean.VersionBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.fragment.CommunicationFragment;
import com.renrenor.homework.fragment.HomeFragment;
import com.renrenor.homework.fragment.SelfFragment;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.receiver.ExitReceiver;
import com.renrenor.homework.service.LayerService;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.APkUtil;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.TimedReminder;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Utils;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    private long exitTime = 0;
    private SharedPreferences.Editor edit;

    private TextView homework_num;
    private TextView chat_num;
    private ChatDB chatDB;
    private DBHelper db;

    // 广播接受类
    private MessageReceiver messageReceiver;
    private ExitReceiver exitReceiver;
    private SharedPreferences setsp;
    private SharedPreferences loginSp;
    private SharedPreferences activitySp;

    private ViewGroup[] tabs = new ViewGroup[3];
    private Fragment[] fragments = new Fragment[3];
    private Fragment curFragment;
    private int curFragmentPos;
    private int code = -1;


    private boolean SettingResult = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private int versionNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "登录用户信息：" + JsonUtil.parseJson(MyApplication.loginInfo, LoginInfo.class));
        // 开启护眼模式
        LoginInfo loginInfo = MyApplication.loginInfo;
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.getId())) {
            // 判断是否打开护眼模式
            SharedPreferences huyanSp = getSharedPreferences(Utils.convertLowerCaseUserId(loginInfo.getId()), MODE_PRIVATE);
            boolean huYanSwitch = huyanSp.getBoolean("huYanSwitch", false);
            if (huYanSwitch) {
                requestAlertWindowPermission();
                if (SettingResult) {
                    startHuYan();
                } else {
                    Log.e("设置", "MainActivity:LayerService.show() 无权限");
                }
            }
        }
        if (TimedReminder.getTimedReminderConfig()) {
            MyApplication.getTimedReminder().startTimedReminder();
        }
        SharedPreferences cacheSp = null;
        setContentView(R.layout.layout_mainactivity);
        this.setsp = getSharedPreferences(MyApplication.currentUserType, 0);
        this.loginSp = getSharedPreferences("islogin", 0);
        this.activitySp = getSharedPreferences("activity", 0);
        cacheSp = this.getSharedPreferences("cleanImage", 0);
        long lastTime = cacheSp.getLong("time", 0);
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastTime >= 48l * 60 * 60 * 1000) { // 每两天清理一次图片缓存
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
            SharedPreferences.Editor editor = cacheSp.edit();
            editor.putLong("time", System.currentTimeMillis());
            editor.commit();
        }

        chatDB = new ChatDB(MainActivity.this);
        db = new DBHelper(MainActivity.this);

        code = getIntent().getIntExtra("code", 0);

        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("main");
        registerReceiver(messageReceiver, intentFilter);

        exitReceiver = new ExitReceiver();
        IntentFilter filter = new IntentFilter("exit");
        registerReceiver(exitReceiver, filter);

        versionNumber = APkUtil.getVerCode(this);
        checkVersion(0);

        fragments[0] = HomeFragment.newInstance();
        fragments[1] = new CommunicationFragment();
        fragments[2] = new SelfFragment();
        for (Fragment f : fragments) {
            addFragment(f);
        }
        homework_num = (TextView) findViewById(R.id.maintab_tip1);
        chat_num = (TextView) findViewById(R.id.maintab_tip2);
        tabs[0] = (ViewGroup) findViewById(R.id.maintab_btn1);
        tabs[0].setOnClickListener(this);
        tabs[1] = (ViewGroup) findViewById(R.id.maintab_btn2);
        tabs[1].setOnClickListener(this);
        tabs[2] = (ViewGroup) findViewById(R.id.maintab_btn3);
        tabs[2].setOnClickListener(this);
        curFragmentPos = -1;
        replaceFragment(0);

        new Handler().postDelayed(()->this.checkPrivacyVersion(),2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        curFragment.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    Toast.makeText(this, "未被授予权限，护眼功能不可用", Toast.LENGTH_LONG).show();
                    SettingResult = false;
                } else {
                    SettingResult = true;
                    startHuYan();
                }
            }
        }
    }

    private void startHuYan() {// 开启护眼服务
        if (MyApplication.huYanIntent == null) {
            MyApplication.huYanIntent = new Intent(MyApplication.getAppContext(), LayerService.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(MyApplication.huYanIntent);
        } else {
            startService(MyApplication.huYanIntent);
        }
    }

    void replaceFragment(int index) {
        if (index == curFragmentPos) {
            return;
        }
        curFragmentPos = index;
        switch (curFragmentPos) {
            case 0:
                setChatNum();
                break;
            case 1:
                setHomeNum();
                break;
            case 2:
                setChatNum();
                setHomeNum();
                break;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment toFrag = fragments[index];
        if (curFragment != null && curFragment.isResumed()) {
            curFragment.onPause();
            toFrag.onStart();
            toFrag.onResume();
        }
        curFragment = toFrag;
        for (int i = 0; i < fragments.length; i++) {
            if (index == i) {
                tabs[i].setSelected(true);
                transaction.show(fragments[i]);
            } else {
                tabs[i].setSelected(false);
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();
    }

    void addFragment(Fragment frag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_tabcontent, frag);
        curFragment = frag;
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        code = intent.getIntExtra("code", 0);
        int type = intent.getIntExtra("type", -1);
        switch (type) {
            case 100:
                if (curFragment instanceof HomeFragment) {
                    ((HomeFragment) curFragment).updataPhoto();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        OnlineService.workCount = 0;
        OnlineService.messageCount = 0;
        OnlineService.senderId = "";
        OnlineService.messageType = -1;
        OnlineService.classId = -1;
        OnlineService.chatBeans = new ArrayList<ChatBean>();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(1);
        nm.cancel(2);
        nm.cancel(3);

        SharedPreferences.Editor editor = this.activitySp.edit();
        editor.clear();
        editor.putString("activity", "main");
        editor.commit();
        SharedPreferences spNofi = getSharedPreferences("islogin", 0);
        SharedPreferences.Editor editor2 = spNofi.edit();
        editor2.clear();
        editor2.putBoolean("islogin", true);
        editor2.commit();
        setHomeNum();
        super.onResume();
    }

    @Override
    protected void onPause() {
        SharedPreferences.Editor editor = this.activitySp.edit();
        editor.clear();
        editor.putString("activity", "");
        editor.commit();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        chatDB.closeDB();
        db.closeDB();

        unregisterReceiver(exitReceiver);
        unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

    /**
     * 接收广播的注册类
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("main".equals(intent.getAction())) {
                if (curFragment instanceof HomeFragment) {
                    setChatNum();
                    ((HomeFragment) curFragment).receiverMessage();
                }
                if (curFragment instanceof CommunicationFragment) {
                    setHomeNum();
                    ((CommunicationFragment) curFragment).initRecentData();
                }
                if (curFragment instanceof SelfFragment) {
                    setHomeNum();
                    setChatNum();
                }
            }
        }
    }

    public void updataCommunictionView(ArrayList<ChatBean> chatBeans) {
        if (curFragment instanceof CommunicationFragment) {
            ((CommunicationFragment) curFragment).setView(chatBeans);
        }
    }

    public void setHomeNum() {
        int jiaxiaoNum = db.getWorkJiaxiaoNum2Type(userId, "" + LoginSp.getInstance(this).getChildClass().getId(), "41", "0");
        int siliaoDNum = db.getWorkJiaxiaoNum2Type(userId, "" + LoginSp.getInstance(this).getChildClass().getId(), "43", "0");
        int messageNum = db.getMessageNum2Flag(userId, "" + LoginSp.getInstance(this).getChildClass().getId(), "0");
        if (jiaxiaoNum + siliaoDNum + messageNum == 0) {
            homework_num.setVisibility(View.GONE);
        } else {
            homework_num.setVisibility(View.VISIBLE);
        }
    }

    public void setChatNum() {
        int chatNum = chatDB.getAllChatNum(userId, 0, 0);
        if (chatNum == 0) {
            chat_num.setVisibility(View.GONE);
        } else {
            chat_num.setVisibility(View.VISIBLE);
            if (chatNum <= 99) {
                chat_num.setText(chatNum + "");
            } else {
                chat_num.setText("99+");
            }
        }
    }

    public void updateShuoShuo() {
        if (curFragment instanceof HomeFragment) {
            ((HomeFragment) curFragment).updateShuoshuoView();
        }
    }

    private VersionBean.VersionBody body;

    private void checkVersion(int again) {
        RequestHandle requestHandle = asyncHttpApi.checkversion(new MyJsonHttpResponseHandler(this) {
            @Override
            protected void onFailure(String msg) {
                ToastUtil.show(getApplicationContext(), msg);
            }

            @Override
            protected void onRestart() {
                checkVersion(again);
            }

            @Override
            public void onSuccess(JSONObject resultJSONObject) {
                try {
                    VersionBean versionBean = JsonUtil.parseJson(resultJSONObject.toString(), VersionBean.class);
                    body = versionBean.getData();
                    if (versionNumber < Integer.parseInt(body.getVersionNum())) {
                        showBanbenDialog(body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        handles.add(requestHandle);
    }

    private void showBanbenDialog(VersionBean.VersionBody body) {
        BanBenDialog.Builder builder = new BanBenDialog.Builder(MainActivity.this);
        builder.setMessage(body.getUpdateContent());
        builder.setR(0);//设置title字体变红
        builder.setTitle("新版本：" + body.getVersion());
        builder.setPositiveButton("酷酷的离开", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("愉快的升级", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent download = new Intent("com.renrenor.homework.service.DownloadService");
                download.setPackage(getPackageName());
                download.putExtra("url", body.getUrl());
                MainActivity.this.startService(download);
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtil.show(getApplication(), "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                System.out.println("**********gggggggg********" + setsp.getBoolean("help", true));
                BitmapUtil.clearHeadCache(userIcon);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(1);
                nm.cancel(2);
                OnlineService.messageCount = 0;
                OnlineService.workCount = 0;

                edit = getSharedPreferences("contacts", MODE_PRIVATE).edit();
                edit.clear();
                edit.putBoolean("go", true);
                edit.commit();
                edit = getSharedPreferences("quncontacts", 0).edit();
                edit.clear();
                edit.putBoolean("go6", true);
                edit.putBoolean("go7", true);
                edit.putBoolean("go8", true);
                edit.putBoolean("go9", true);
                edit.commit();
                edit = loginSp.edit();
                edit.clear();
                edit.putBoolean("islogin", false);
                edit.commit();
                if (setsp.getBoolean("help", false)) {
                    exitApp();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出应用
     */
    private void exitApp() {
        System.out.println("-----------stopService");
        Intent stopService = new Intent("stopServiece");
        sendBroadcast(stopService);
        asyncHttpApi.logout();
        finish();
        System.exit(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.maintab_btn1:
                replaceFragment(0);
                break;
            case R.id.maintab_btn2:
                replaceFragment(1);
                break;
            case R.id.maintab_btn3:
                replaceFragment(2);
                break;
            default:
                break;
        }
    }

    public void requestAlertWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("权限设置");
                builder.setMessage("请先到手机设置中开启“显示悬浮窗”权限。");
                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                SettingResult = true;
            }

        } else {
            SettingResult = true;
        }

    }
    //隐私政策检查版本
    private void checkPrivacyVersion(){
        RequestHandle requestHandle = asyncHttpApi.getPrivacyDetail(true, new MyJsonHttpResponseHandler(this) {
            @Override
            protected void onRestart() {
                checkPrivacyVersion();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JsonResult jsonResult = JsonUtil.parseJson(response.toString(), JsonResult.class);
                    if (jsonResult.getCode() == 1) {
                        CommonDataBean commonDataBean = JsonUtil.parseJson(jsonResult.getData() + "", CommonDataBean.class);
                        if(commonDataBean!=null && commonDataBean.getVersion()!=null && !commonDataBean.getVersion().equals("")){
                            SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
                            int oldVersion = sp.getInt("privacyVersion",0);
                            int newVersion = Integer.parseInt(commonDataBean.getVersion());
                            SharedPreferences.Editor editor = sp.edit();
                            if(oldVersion ==0){
                                editor.putInt("privacyVersion",newVersion);
                            }else if(oldVersion<newVersion){
                                editor.putInt("privacyVersion",newVersion);
                                editor.putInt("agreeState",0);
                            }
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    Log.e("检查隐私政策版本发生异常",e.getMessage());
                }
            }

            @Override
            protected void onFailure(String failureMsg) {
                Log.e("检查隐私政策版本出现失败",failureMsg);
            }
        });
        handles.add(requestHandle);
    }
}
