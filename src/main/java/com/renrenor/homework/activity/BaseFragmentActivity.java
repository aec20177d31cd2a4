/*
 * FragmentActivity counterpart of BaseActivity: it gives subclasses the same request-handle list,
 * HTTP API, cache and user fields from login storage. It cancels still-running requests on destroy
 * and stops voice playback on stop. It also reports resume and pause to the Umeng MobclickAgent
 * analytics. It reads no class data and keeps the login info to itself.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ACache;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseFragmentActivity extends FragmentActivity {
  public ArrayList<RequestHandle> handles;
  AsyncHttpApi asyncHttpApi;
  ACache aCache;
  String userId, trueName, userIcon;
  int userType;
  CustomDialog customDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handles = new ArrayList<RequestHandle>();
    asyncHttpApi = AsyncHttpApi.getInstance(this);
    aCache = ACache.get(this);

    // Without stored login info, the user fields keep null and 0.
    LoginInfo loginInfo = LoginSp.getInstance(this).getLoginInfo();
    if (loginInfo != null) {
      userId = loginInfo.getId();
      trueName = loginInfo.getTrueName();
      userIcon = loginInfo.getUserIcon();
      userType = loginInfo.getUserType();
    }
    customDialog = new CustomDialog(this, new Handler());
  }

  @Override
  protected void onDestroy() {
    for (RequestHandle requestHandle : handles) {
      if (requestHandle != null && !requestHandle.isCancelled() && !requestHandle.isFinished()) {
        requestHandle.cancel(true);
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    VoicePlayUtil.stopMediaP();
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The onResume and onPause calls are paired so that the analytics session covers exactly the
    // time this activity is in the foreground.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  public void openAttachment(String url) {
    // Only http and https URLs open a viewer; other URLs are ignored.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      Uri content_url = Uri.parse(url);
      intent.setData(content_url);
      startActivity(intent);
    }
  }
}
