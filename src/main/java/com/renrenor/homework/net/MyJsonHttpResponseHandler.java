/*
 * Turns the async HTTP library's callbacks into three simpler hooks: success with the parsed
 * object, failure with a message, and deletion. A JSONObject reply is routed by its "result" field
 * when present, otherwise by "code". Any transport failure, null body or unparsable field ends in
 * onFailure(String), mostly through fail. The Context from the constructor is used for toasts,
 * string resources and starting the login screen.
 */
package com.renrenor.homework.net;

import android.content.Context;
import android.content.Intent;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.LoginActivity;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
    Context activity;
    public MyJsonHttpResponseHandler(Context _act){
            activity=_act;
    }
    @Override
    public void onSuccess(int statusCode,Header[] headers, JSONObject response){
        // A null body counts as a failure, so subclasses never get a null response in
        // onSuccess(JSONObject).
        super.onSuccess(statusCode,headers, response);
        if (null == response) {
            onFailure("空数据");
            return;
        }
        Logger.d("test",response.toString());
        try {
            // "result" takes precedence: {"result":1,"code":2} goes to onSuccess and code is never
            // read.
            if(response.has("result")) {
                int result = response.getInt("result");
                // A result of -1 opens the login screen and returns without calling onSuccess or
                // onFailure, so the subclass gets no callback for this request.
                if (result == -1) {
                    System.out.println("kkkkkkkkkkkkkkkkkkk");
                    ToastUtil.show(activity, "登录已失效，请重新登录");
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("url", UrlTool.LOGINURL);
                    intent.putExtra("name", "帮帮会");
                    intent.putExtra("isfinish", true);
                    activity.startActivity(intent);
                    return;
                } else if (result == 1) {
                    onSuccess(response);
                } else {
                    // Any other result, e.g. 0, needs a "message" key; without it getString throws
                    // and the catch below reports the generic data error instead.
                    onFailure(response.getString("message"));
                }
            } else {
                // Without "result", "code" is required; a missing or non-integer code also lands
                // in the catch.
                int code = response.getInt("code");
                if(code == 1) {
                    onSuccess(response);
                } else if(code == 2) {
                    // Code 2 goes to onDelete, which by default only shows a toast and does not
                    // call onFailure.
                    onDelete(response.getString("message"));
                } else {
                    onFailure(response.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure("数据错误");
            return;
        }
    }

    @Override
    public void onFailure(int statusCode,Header[] headers, String responseString, java.lang.Throwable throwable){
        super.onFailure(statusCode,headers,responseString,throwable);
        fail(throwable, activity.getString(R.string.toast_net_failtext));
    }

    @Override
    public void onFailure(int statusCode,Header[] headers,Throwable e, JSONObject errorResponse){
        super.onFailure(statusCode,headers,e,errorResponse);
        // Throwable.toString appends ": message" when a message exists, so this matches only a
        // timeout whose message is null.
        if(e.toString().equals("java.net.SocketTimeoutException")){
            fail(e,"网络不佳");
        }else {
            fail(e, activity.getString(R.string.toast_net_failtext));
        }
    }

    @Override
    public void onFailure(int statusCode,Header[] headers,Throwable e, JSONArray errorResponse){
        super.onFailure(statusCode, headers, e,errorResponse);
        fail(e, activity.getString(R.string.toast_net_failtext));
    }

    /**
     * Prints the stack trace when there is one, then hands only the message text to the subclass.
     */
    private void fail(Throwable throwable,String error){
        if (null != throwable)
            throwable.printStackTrace();
        onFailure(error);
    }


    /**
     * 内容已被删除
     */
    protected void onDelete(String msg) {
        ToastUtil.show(activity, "内容已被删除");
    }



    protected abstract void onSuccess(JSONObject response);

    protected abstract void onFailure(String msg);

    protected abstract void onRestart();
}
