/*
 * Shared base for fragments. Once the host activity exists, it loads the HTTP API singleton, a
 * cache, a dialog built on a new Handler and the logged-in user's id, name, icon and type into
 * fields for subclasses. Subclasses add their request handles to handles, and onDestroy cancels
 * any that are still running. The lifecycle hooks also stop voice playback on stop and report page
 * start and end to the analytics agent. Subclasses must call super.onActivityCreated before using
 * these fields.
 */
package com.renrenor.homework.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ACache;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    AsyncHttpApi asyncHttpApi;
    ACache aCache;
    /**
     * Created in onActivityCreated, so subclasses can only add handles from that point on.
     */
    public ArrayList<RequestHandle> handles;
    String userId, trueName, userIcon;
    int userType;
    CustomDialog customDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handles = new ArrayList<RequestHandle>();
        asyncHttpApi = AsyncHttpApi.getInstance(getActivity());
        aCache = ACache.get(getActivity());
        LoginInfo loginInfo = LoginSp.getInstance(getActivity()).getLoginInfo();
        // If no login is stored, the user fields stay null and userType stays 0.
        if (loginInfo != null) {
            userId = loginInfo.getId();
            trueName = loginInfo.getTrueName();
            userIcon = loginInfo.getUserIcon();
            userType = loginInfo.getUserType();
        }
        customDialog = new CustomDialog(getActivity(), new Handler());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (RequestHandle handle : handles) {
            // Null entries and requests that are already cancelled or finished are skipped;
            // cancel(true) allows a running request to be interrupted.
            if (handle != null && !handle.isCancelled() && !handle.isFinished()) {
                handle.cancel(true);
            }
        }
    }

    @Override
    public void onStop() {
        // Audio started through the voice utility is stopped whenever the fragment stops.
        VoicePlayUtil.stopMediaP();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name is the runtime subclass's simple name, so each subclass is tracked
        // separately; it pairs with onPageEnd in onPause.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
    public void openAttachment(String url) {
        if (url.startsWith("http://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }
}
