/*
 * Drives the login screen: the name and password fields are prefilled from LoginSp, trimmed on the
 * login click and sent through asyncHttpApi.login1 while a progress dialog is shown. A JSON reply
 * whose result is 1, with user data and active status 1, goes to GotoMain, which saves the
 * credentials and login time and then routes by user type and status. For admitted users with a
 * class or of type 1 or 3 it writes push-server settings and starts OnlineService twice, the
 * second time with a RESET command. A text watcher caps each field's length, counting characters
 * that isChinese accepts as two.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.JessonResultBean;
import com.renrenor.homework.bean.LoginBody;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.Params;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private EditText pwdEdit;
    private EditText nameEdit;
    private View loginBtn;
    private LoginSp sp;
    /**
     * Trimmed values captured on the login click; GotoMain stores these, not the live field text.
     */
    private String userName;
    private String passWord;
    /**
     * Progress dialog shown by login and dismissed on the success path and on every failure path
     * through fail.
     */
    private CustomDialog customDialog;
    /**
     * Preferences file "time"; GotoMain clears it before writing, so it holds only the last login
     * timestamp.
     */
    private SharedPreferences timeSp;
    private SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // Tapping the outer layout hides the soft keyboard, handled in onClick.
        findViewById(R.id.login_linear).setOnClickListener(this);
        sp = LoginSp.getInstance(LoginActivity.this);
        timeSp = LoginActivity.this.getSharedPreferences("time", Context.MODE_PRIVATE);
        customDialog = new CustomDialog(LoginActivity.this ,new Handler());
        initView();
    }

    private void initView() {
        loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.login_name_edit);
        pwdEdit = (EditText) findViewById(R.id.login_pwd_edit);
        nameEdit.addTextChangedListener(this);
        pwdEdit.addTextChangedListener(this);
        // setText triggers afterTextChanged, which only trims a field that currently has focus.
        nameEdit.setText(sp.getUserName());
        pwdEdit.setText(sp.getPassword());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_btn:// 登陆
                // Weighted name length: each character adds 1 and one accepted by isChinese adds
                // another, so "ab中" weighs 4; here only whether it is above zero matters.
                int nameLength = 0;
                userName = nameEdit.getText().toString().trim();
                passWord = pwdEdit.getText().toString().trim();
                int pwdLength = passWord.length();

                for (int i = 0; i < userName.length(); i++) {
                    nameLength++;
                    if (isChinese(userName.charAt(i))) {

                        nameLength++;
                    }
                }
                // Both values must be non-empty after trimming, so a name of only spaces is
                // rejected before any request.
                if (nameLength > 0 && pwdLength > 0) {
                    login(userName, passWord);// 联网登录
                } else {
                    ToastUtil.show(LoginActivity.this, "用户名或密码不能为空");
                }
                break;
            case R.id.login_linear:
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }

    private void login(String userName, String passWord) {
        customDialog.showToastBgProgress();
        // The anonymous handler runs the outcome: onSuccess parses the reply, and all three
        // onFailure overloads end in fail, which also dismisses the dialog.
        RequestHandle loginHandler = asyncHttpApi.login1(userName, passWord, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.d("http", response.toString());
                customDialog.dismiss();
                // Result 1 means success; any other value shows the server's own message and
                // nothing is saved.
                JessonResultBean bean = JsonUtil.parseJson(response.toString(), JessonResultBean.class);
                if(bean.getResult() != 1) {
                    ToastUtil.show(LoginActivity.this, bean.getMessage());
                } else {
                    LoginBody body = bean.getData();
                    if(body != null) {
                        // Only active status 1 proceeds; otherwise an alert is shown instead of
                        // navigating.
                        if(body.getLoginInfo().getActiveStatus() == 1) {
                            GotoMain(body, response.toString());
                        } else {
                            showDialog("提示", "用户未激活");
                        }
                    } else {
                        ToastUtil.show(LoginActivity.this, "无用户信息");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Only a throwable whose string form is exactly this class name gets the
                // slow-network text; all others get the generic failure string.
                if(throwable.toString().equals("java.net.SocketTimeoutException")) {
                    fail(throwable, "网络不佳");
                } else {
                    fail(throwable, getString(R.string.toast_net_failtext));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                fail(throwable, getString(R.string.toast_net_failtext));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fail(throwable, getString(R.string.toast_net_failtext));
            }


            // Shared end of the failure paths: logs the stack trace when present, shows the given
            // text and closes the progress dialog.
            private void fail(Throwable throwable, String string) {
                if(throwable != null) {
                    throwable.printStackTrace();
                }
                ToastUtil.show(LoginActivity.this, string);
                customDialog.dismiss();
            }
        });
        // The request handle is kept in the inherited handles list.
        handles.add(loginHandler);
    }

    private void showDialog(String title, String message) {
        BanBenDialog.Builder builder = new BanBenDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setR(R.drawable.tishi);
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        BanBenDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes the parsed body and raw JSON; stores the login first, then branches on userType with
     * userStatus 0 or 1 treated as not yet admitted.
     */
    private void GotoMain(LoginBody body, String s) {
        // Stored before any status check because saveAccountInfo later reads the user id back
        // through sp.getLoginInfo().
        sp.setLoginInfo(userName, passWord, s);
        long l = System.currentTimeMillis();
        edit = timeSp.edit();
        // Clearing first leaves loginTime as the only key in the "time" file.
        edit.clear();
        edit.putLong("loginTime", l);
        edit.commit();
        Intent intent = new Intent();
        LoginInfo loginInfo = body.getLoginInfo();
        int userStatus = loginInfo.getUserStatus();
        int userType = loginInfo.getUserType();
        // The default branch covers every userType other than 1 and 3.
        switch (userType) {
            default:// 教师
                if (userStatus == 0 || userStatus == 1) {
                    showDialog("提示", "账户尚未通过审核");
                    // For this branch a blocked login also wipes the stored credentials; the type
                    // 3 and type 1 branches keep them.
                    sp.clear();
                    return;
                }
                ToastUtil.show(LoginActivity.this, "登录成功");
                MyApplication.currentUserType = "teacher";
                MyApplication.loginInfo = loginInfo;
                ArrayList<IdNameBody> classInfo = body.getClassInfo();
                // A null or empty class list sends the user to NoClassActivity, clears the stored
                // login and starts no service.
                if (classInfo == null || classInfo.size() == 0) {
                    intent.setClass(LoginActivity.this, NoClassActivity.class);
                    sp.clear();
                } else {
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startService();
                }
                startActivity(intent);
                finish();
                break;
            case 3:// 家长
                if (userStatus == 0 || userStatus == 1) {
                    showDialog("你的账户未激活", "1、等待管理员审核<br />" + "2、你已被请出班级");
                    return;
                }
                ToastUtil.show(LoginActivity.this, "登录成功");
                MyApplication.currentUserType = "parents";
                MyApplication.loginInfo = loginInfo;
                intent.setClass(getApplicationContext(), MainActivity.class);
                startService();
                startActivity(intent);
                finish();
                break;
            case 1:// 学生
                if (userStatus == 0 || userStatus == 1) {
                    showDialog("你的账户未激活", "1、等待管理员审核<br />" + "2、你已被请出班级");
                    return;
                }
                ToastUtil.show(LoginActivity.this, "登录成功");
                MyApplication.currentUserType = "student";
                MyApplication.loginInfo = loginInfo;
                intent.setClass(getApplicationContext(), MainActivity.class);
                startService();
                startActivity(intent);
                finish();
                break;
        }
    }

    // 点击登录的时候，开启本地服务，并提交服务器ip,端口、用户名
    private void startService() {
        saveAccountInfo();
        startService(new Intent(this, OnlineService.class));
        start();

    }


    protected void start() {
        saveAccountInfo();
        Intent intent = new Intent(this, OnlineService.class);
        // The "CMD" extra set to "RESET" is what separates this start request from the plain one.
        intent.putExtra("CMD", "RESET");
        startService(intent);
    }

    // 将用户名等信息保存在SharedPreferences文件中
    protected void saveAccountInfo() {

        SharedPreferences settings = getSharedPreferences(Params.DEFAULT_PRE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Push connection settings use fixed ports 9965 and 9998, and both packet counters are
        // reset to "0" on each save.
        editor.putString(Params.SERVER_IP, UrlTool.PUSH_IP);
        editor.putString(Params.SERVER_PORT, "9965");
        editor.putString(Params.PUSH_PORT, "9998");
        // Fails if no login info has been stored yet, so this must run after GotoMain's
        // setLoginInfo.
        editor.putString(Params.USER_NAME, sp.getLoginInfo().getId());// 用户名
        editor.putString(Params.SENT_PKGS, "0");
        editor.putString(Params.RECEIVE_PKGS, "0");

        editor.commit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is detached while checkMax edits the text, so the deletion does not
        // re-enter this method; the name limit is 30 and the password limit 20.
        if (nameEdit.isFocused()) {// 名字
            nameEdit.removeTextChangedListener(this);
            checkMax(s, nameEdit, 30);
            nameEdit.addTextChangedListener(this);
        }
        if (pwdEdit.isFocused()) {
            pwdEdit.removeTextChangedListener(this);
            checkMax(s, pwdEdit, 20);
            pwdEdit.addTextChangedListener(this);
        }

    }

    /**
     * Weighs the text as in onClick and, when over the limit, removes the character before the
     * cursor; e.g. 15 accepted characters weigh 30 at the name limit, and typing a 16th gives 32 >
     * 30, so it is deleted.
     */
    private void checkMax(Editable editable, EditText editText, int maxLength) {
        String string = editable.toString();
        int onstart = editText.getSelectionStart();
        int onend = editText.getSelectionEnd();
        int zhNum2 = 0;
        for (int i = 0; i < string.length(); i++) {
            zhNum2++;
            if (isChinese(string.charAt(i))) {
                zhNum2++;
            }
        }
        if (zhNum2 > maxLength) {
            // From one before the selection start to its end, which for a plain insertion is the
            // character just typed.
            editable.delete(onstart - 1, onend);
            editText.setTextKeepState(editable);
        }
    }

    /**
     * Checks one UTF-16 code unit at a time, so a character outside the Basic Multilingual Plane
     * is tested per surrogate half.
     */
    public static boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x29FA5;
    }
}
