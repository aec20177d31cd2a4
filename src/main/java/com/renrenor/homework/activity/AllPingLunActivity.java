/*
 * Shows the comments on one object (article, resource or picture, chosen by objType), loads them
 * from the server ten per page, and lets the user post a comment or reply to one. onCreate reads
 * the ids from the intent, builds the views, then initPingLunData requests page one. getShuoshuoPl
 * either replaces the list (refresh) or appends to it, updates hasmore and pageNum, and always
 * ends in xonLoad, which clears the load guard and stops the pull indicator. The send button calls
 * sendMessage or sendReplyMessage depending on replyType, which setPingLunEditHint, setEditHint
 * and onGlobalLayout switch between. Comment counts are written into static beans of
 * ImageShowActivity or ZiYuanDetailActivity, and message 1 is sent to their handlers.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PingLunAdapter;
import com.renrenor.homework.adapter.PingLunAdapter.DeletePingLun;
import com.renrenor.homework.bean.PingLunBean;
import com.renrenor.homework.bean.PingLunListBean;
import com.renrenor.homework.bean.ProblemBean2;
import com.renrenor.homework.bean.ProblemRequstBean;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * 全部评论
 * 
 */
public class AllPingLunActivity extends BaseActivity implements OnClickListener,
        OnGlobalLayoutListener , OnTouchListener, OnItemClickListener, DeletePingLun {
    /**
     * The pull-to-refresh list. Its mode becomes BOTH while the server reports more pages and
     * PULL_FROM_START once it does not.
     */
    private PullToRefreshListView mListView; // 刷新上拉加载
    private PingLunAdapter mAdapter; // 评论适配器
    /**
     * The empty, progress and failure panels are toggled against mListView's visibility. The empty
     * panel shows when a refresh returns nothing. The failure panel shows only when a refresh
     * fails with nothing loaded.
     */
    private View noLy; // 没有评论
    private View progressLy; // 加载评论中...
    private View refreshfailureLy; // 加载失败

    /**
     * Sent to the server and used as a key in the local message table, together with currObjId,
     * objType and classId.
     */
    private int objId; // 说说Id（手机）
    /**
     * 3, 11 and 12 choose the title. 11 and 12 also choose which detail screen gets its comment
     * count updated and which screen "查看" opens.
     */
    private int objType;
    private int currObjId; // 说说id（Web）
    private int mPosition;
    /**
     * Besides the "查看" link, a non-zero value turns off the local comment-count sync after a send
     * or a delete.
     */
    private int type; // 非0时显示右侧“查看”
    private ImageView backView;// 返回
    private TextView titleView;// 标题
    private TextView rightTv; // 右侧文字

    private EditText et_sendmessage;
    private Button sendButton;
    private InputMethodManager imm; // 软键盘控制器
    private boolean updataTime = false; // 是否刷新时间
    /**
     * Reset to true on pull-down and on retry, so the "没有啦" toast appears at most once per refresh
     * cycle.
     */
    private boolean isToast = true; // 是否吐出没有
    /**
     * The next page to request. It is reset to 1 on refresh and moved to the server's pageNo + 1
     * only when more pages exist.
     */
    private int pageNum = 1; // 页码
    /**
     * Taken from the last successful response. It decides whether reaching the last item requests
     * another page.
     */
    private boolean hasmore; // 是否还有更多数据
    /**
     * Set just before a load-more request and cleared in xonLoad, so repeated last-item callbacks
     * cannot start overlapping requests.
     */
    private boolean isglaod = false; // 是否载入数据
    /**
     * The activity's copy of the shown comments. onFailure reads its size to decide whether to
     * show the failure panel.
     */
    private ArrayList<ProblemRequstBodyBean> list = new ArrayList<ProblemRequstBodyBean>(); // 当前显示数据
    // 消息回复的
    private int replyType; // 消息的状态
    /**
     * The id of the comment being replied to. It is set from bean.getId() and reset to 0 after
     * every successful send.
     */
    private int rePlyId; // 回复Id
    /**
     * While true, bean must be non-null, because onGlobalLayout reads bean.getTrueName() whenever
     * the keyboard appears.
     */
    private boolean isReply = false; // 是否回复
    private ProblemRequstBodyBean bean; // 回复人的对象
    private int commentNum; // 评论的条数
    private DBHelper db;
    /**
     * The time of the last hint change. onGlobalLayout ignores keyboard-hidden layouts within 500
     * ms of it, so a reply hint set just before the keyboard opens is not reset at once.
     */
    private long time; // 检测键盘

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pinglun);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        db = new DBHelper(this);

        // All extras default to 0. They must be read before initView, which uses type and objType
        // to set the title and the right-hand link.
        objId = getIntent().getIntExtra("objId", 0);
        objType = getIntent().getIntExtra("objType", 0);
        currObjId = getIntent().getIntExtra("currObjId", 0);
        mPosition = getIntent().getIntExtra("mPosition", 0);
        type = getIntent().getIntExtra("type", 0);
        // initView must run before initPingLunData, because the adapter is attached to mListView,
        // which initView looks up.
        initView();
        activityRootView = findViewById(R.id.pinglun_root);
        // Every layout pass calls onGlobalLayout, which uses height changes to tell whether the
        // soft keyboard is open.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        initPingLunData();
        // Starts in comment mode, focuses the input and forces the keyboard open. The timestamp it
        // records keeps onGlobalLayout from resetting the hint right away.
        setPingLunEditHint(); // 设置评论的HINT
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent changes. The ids read in onCreate keep their values until the
        // activity is recreated.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before leaving, so it does not stay up over the next screen.
        imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 隐藏软键盘
        super.onPause();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Closes the DBHelper opened in onCreate.
        db.closeDB();
        super.onDestroy();
    }

    /**
     * Looks up every view and wires the listeners. Two listeners drive paging: pull-down reloads
     * page one, and last-item-visible fetches the next page.
     */
    public void initView() {
        // 加载失败
        refreshfailureLy = (LinearLayout) this.findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_text);
        backView = (ImageView) findViewById(R.id.title_back);
        noLy = findViewById(R.id.layout_nopinglun);
        progressLy = findViewById(R.id.layout_progress);
        rightTv = (TextView) findViewById(R.id.title_right_text);
        // The click handler checks type again, so the hidden link can never open a detail screen.
        if (type != 0) {
            rightTv.setText("查看");
            rightTv.setVisibility(View.VISIBLE);
        } else {
            rightTv.setVisibility(View.GONE);
        }
        rightTv.setOnClickListener(this);
        backView.setOnClickListener(this);
        // Any other objType keeps the layout's default title.
        if (objType == 3) {
            titleView.setText("文章评论");
        } else if (objType == 12) {
            titleView.setText("资源评论");
        } else if (objType == 11) {
            titleView.setText("图片评论");
        }

        et_sendmessage = (EditText) this.findViewById(R.id.et_message);
        et_sendmessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the field holds text. A field of spaces
                // still shows it, and onClick then rejects the trimmed text.
                if (s.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
                // Passes the field, the limit 300 and this watcher to Util.checkMax on every edit.
                Util.checkMax(AllPingLunActivity.this, s, et_sendmessage, 300, this);
            }
        });
        sendButton = (Button) this.findViewById(R.id.send_Bt);
        sendButton.setOnClickListener(this);

        mListView = (PullToRefreshListView) this.findViewById(R.id.pinglun_listview);
        mListView.setOnItemClickListener(this);
        mListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still handle the touch for scrolling and clicks
                // after the keyboard is hidden.
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 隐藏软键盘
                return false;
            }
        });
        mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down always reloads page one with isRefresh true, so the response
                // replaces the list instead of appending to it.
                updataTime = true;
                isToast = true;
                pageNum = 1;

                getShuoshuoPl(pageNum, classId, objId, objType, true);

            }

            // Left empty: loading more is driven by the last-item-visible listener below.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

        });
        // 滚动底部监听
        mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                updataTime = false;

                // isglaod stays true until xonLoad runs after the response, so a second scroll to
                // the bottom during a load is ignored.
                if (!isglaod) { // 判断是否在条中，防止连续请求
                    if (hasmore) {
                        isglaod = true;
                        getShuoshuoPl(pageNum, classId, objId, objType, false);
                    } else {
                        if (isToast) {
                            ToastUtil.show(AllPingLunActivity.this, "没有啦");
                            isToast = false;
                        }
                        // Called even when nothing is requested, so the pull-up indicator started
                        // under Mode.BOTH still finishes.
                        xonLoad();
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { // 触碰时收起键盘
        // When a decor view exists, the touch is consumed after the keyboard is hidden. Otherwise
        // it is left unhandled.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only for a view with id R.id.listview, and always returns false so that view keeps
        // the event.
        switch (v.getId()) {
            case R.id.listview:
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 隐藏软键盘
                break;
        }
        return false;
    }

    /**
     * 初始化评论列表
     */
    private void initPingLunData() {
        // Attaches the adapter and registers this activity as its DeletePingLun callback, then
        // shows the progress panel and requests page one as a refresh.
        mAdapter = new PingLunAdapter(this, userId);
        mAdapter.setList(list);
        mListView.setAdapter(mAdapter);
        mAdapter.setmDelete(this);
        mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
        progressLy.setVisibility(View.VISIBLE);
        getShuoshuoPl(pageNum, classId, objId, objType, true);
    }

    /**
     * 加载列表
     */
    private void getShuoshuoPl(final int pageNo, final int cId, final int oId, final int oType,
            final boolean isRefresh) { // 请求并刷新list
        // Requests ten comments for page pageNo. The final parameters are captured, so onRestart
        // can repeat exactly the same request.
        RequestHandle reqhandle = asyncHttpApi.getShuoshuoPl(pageNo, 10, cId, oId, oType,
                new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        progressLy.setVisibility(View.GONE);
                        PingLunBean bean = (PingLunBean) JsonUtil.parseJson(response.toString(),
                                PingLunBean.class);
                        PingLunListBean pageData = bean.getData();

                        refreshfailureLy.setVisibility(View.GONE);
                        // Updates the stored message record for this object, keyed by user, class,
                        // type and both object ids as strings, on every successful load.
                        db.updateMessage2TopIdAndType(userId, "" + cId, "" + oType, ""
                                + currObjId, "" + oId);// 跟新消息状态
                        if (bean == null) {
                            return;
                        }
                        ArrayList<ProblemRequstBodyBean> list = pageData.getData();
                        // An empty page shows the empty panel only on a refresh. On load-more the
                        // loaded comments stay visible.
                        if (list == null || list.size() == 0) { // 没有数据的情况
                            if (isRefresh) {
                                noLy.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            } else {
                                noLy.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                            }
                        } else { // 有数据的情况
                            noLy.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                        // A refresh replaces both the adapter's list and the field with the
                        // response and scrolls to the top. Load-more appends the response to both.
                        if (isRefresh) {
                            mAdapter.setList(list);
                            AllPingLunActivity.this.list = list;
                            ((ListView) mListView.getRefreshableView()).setSelection(0);
                        } else {
                            mAdapter.addList(list);
                            AllPingLunActivity.this.list.addAll(list);
                        }
                        // Count sync errors are caught and printed, so hasmore, the list mode and
                        // xonLoad still run.
                        try {
                            commentNum = mAdapter.getList().size(); // 跟新图片，资源的评论数
                            // For pictures the shown count is the larger of the loaded size and
                            // the detail screen's count. For example, 10 loaded against 25 stored
                            // keeps 25.
                            if (oType == 11) {
                                if (ImageShowActivity.photoPic != null) {
                                    if (commentNum < ImageShowActivity.photoPic.getCommentNum()) {
                                        commentNum = ImageShowActivity.photoPic.getCommentNum();
                                    }
                                    ImageShowActivity.photoPic.setCommentNum(commentNum);
                                    ImageShowActivity.mHandler.sendEmptyMessage(1);
                                }
                            } else if (oType == 12) {
                                // For resources the same maximum is taken in the other order. For
                                // example, 3 stored against 10 loaded becomes 10.
                                if (ZiYuanDetailActivity.bean != null) {
                                    commentNum = ZiYuanDetailActivity.bean.getCommentNum();
                                    if (commentNum < mAdapter.getList().size()) {
                                        commentNum = mAdapter.getList().size();
                                    }
                                    ZiYuanDetailActivity.bean.setCommentNum(commentNum);
                                    ZiYuanDetailActivity.mHandler.sendEmptyMessage(1);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // For example, a response with pageNo 2 and hasMore true sets pageNum to
                        // 3. A false value leaves pageNum as it was and turns off pull-up.
                        hasmore = pageData.isHasMore(); // 是否还有下一页
                        if (hasmore) {
                            mListView.setMode(Mode.BOTH);
                            pageNum = pageData.getPageNo() + 1;
                        } else {
                            mListView.setMode(Mode.PULL_FROM_START);
                        }
                        xonLoad();

                    }

                    @Override
                    protected void onFailure(String msg) {
                        // Here list is the activity field, so the failure panel appears only if a
                        // refresh fails with nothing shown yet. Otherwise only the toast appears.
                        ToastUtil.show(AllPingLunActivity.this, msg);
                        if (isRefresh) {
                            if (list.size() == 0) {
                                noLy.setVisibility(View.GONE);
                                mListView.setVisibility(View.GONE);
                                refreshfailureLy.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears isglaod even on failure, so a later scroll to the bottom can
                        // retry.
                        xonLoad();

                    }

                    @Override
                    protected void onDelete(String msg) {
                        super.onDelete(msg);
                        // Removes this object's local message record and closes the screen.
                        db.deleteMessageData2TopIdAndType(userId, "" + cId, "" + oType, ""
                                + currObjId, "" + oId); // 删除数据库
                        finish();
                    }

                    @Override
                    protected void onRestart() {
                        // Repeats the same request with the same page, ids and refresh flag.
                        getShuoshuoPl(pageNo, cId, oId, oType, isRefresh);
                    }
                });
        // Keeps the request handle in handles.
        handles.add(reqhandle);
    }

    private void parsejson(int code, JSONObject response) { // 解析返回对象
        Logger.d("test", "reqreplys" + code + response.toString());
        list = ((ProblemRequstBean) JsonUtil.parseJson(response.toString(),
                ProblemRequstBean.class)).getData(); // 解析

        if (list == null || list.size() == 0) { // 没有数据的情况
            noLy.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else { // 有数据的情况
            noLy.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            Collections.sort(list, new Comparator<ProblemRequstBodyBean>() {

                @Override
                public int compare(ProblemRequstBodyBean lhs, ProblemRequstBodyBean rhs) {
                    return ("" + lhs.getCreateTime()).compareTo("" + rhs.getCreateTime());
                }
            });
            mAdapter.setList(list);
            mListView.getRefreshableView()
                    .setSelection(mAdapter.getCount() - 1);

        }
    }

    /**
     * 关闭刷新条
     */
    private void xonLoad() { // 关闭刷新条
        // The common end of every load path. It re-enables load-more, hides the progress panel and
        // stops the pull indicator.
        isglaod = false;
        progressLy.setVisibility(View.GONE);
        mListView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_refresh_failure:
                // 数据加载失败的情况，点击刷新
                refreshfailureLy.setVisibility(View.GONE);
                noLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                updataTime = true;
                isToast = true;
                pageNum = 1;
                getShuoshuoPl(pageNum, classId, objId, objType, true);
                break;
            case R.id.send_Bt:
                // The text is trimmed, so a message of only spaces is rejected with a toast
                // instead of being sent.
                String msg = et_sendmessage.getText().toString().trim();
                if (!TextUtils.isEmpty(msg)) {
                    // The progress dialog is dismissed in the send callbacks' onSuccess or
                    // onFailure.
                    customDialog.showToastBgProgress();
                    // replyType 0 posts a comment on the object. Any other value posts a reply to
                    // the comment with id rePlyId.
                    if (replyType == 0) { // 评论
                        sendMessage(currObjId, classId, objId, objType, msg);
                    } else { // 回复
                        sendReplyMessage(rePlyId, msg);
                    }

                } else {
                    ToastUtil.show(this, "不能发送空白消息");
                }
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.title_right_text:
                if (type != 0) {
                    Intent intent = new Intent();
                    // Only pictures (11) and resources (12) open a detail screen. Both get the
                    // same ids plus type 1.
                    if (objType == 11) {
                        intent.putExtra("currObjId", currObjId);
                        intent.putExtra("objId", objId);
                        intent.putExtra("type", 1);
                        intent.setClass(AllPingLunActivity.this, ImageShowActivity.class);
                        startActivity(intent);
                    } else if (objType == 12) {
                        intent.putExtra("currObjId", currObjId);
                        intent.putExtra("objId", objId);
                        intent.putExtra("type", 1);
                        intent.setClass(this, ZiYuanDetailActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    private void closeIm() { // 关闭软件盘
        // Hides the keyboard 200 ms later, posted on a new Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 隐藏软键盘

            }
        }, 200);
    }

    /**
     * 发送消息
     * 
     * @param cId
     * @param oId
     */
    private void sendMessage(final int currObjId, final int cId, final int oId, final int oType,
            final String msg) { // 发送评论

        // On success it clears the input, returns to plain comment mode and, when type is 0,
        // inserts the returned comment at the head of the list. It then scrolls to the last row.
        RequestHandle reqhandle = asyncHttpApi.sendShuoshuoPl(currObjId, cId, oId, oType, msg,
                new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        customDialog.dismiss();
                        closeIm();
                        et_sendmessage.setText(""); // 清空
                        et_sendmessage.setHint("请输入");
                        replyType = 0;
                        rePlyId = 0;
                        isReply = false;
                        if (type == 0) { // 处理图片本身
                            handleSendPingLun(response);
                        }
                        ((ListView) mListView.getRefreshableView())
                                .setSelection(((ListView) mListView.getRefreshableView()).getCount() - 1);
                        ToastUtil.showLong(getApplication(), "发送成功");

                    }

                    @Override
                    protected void onDelete(String msg) {
                        // Unlike the load path, this removes the local message record but leaves
                        // the screen open.
                        super.onDelete(msg);
                        db.deleteMessageData2TopIdAndType(userId, "" + cId, "" + oType, ""
                                + currObjId, "" + oId); // 删除数据库

                    }

                    @Override
                    protected void onFailure(String msg) {
                        customDialog.dismiss();
                        ToastUtil.show(AllPingLunActivity.this, msg);

                    }

                    @Override
                    protected void onRestart() {
                        // Resends the same text with the same ids.
                        AllPingLunActivity.this.sendMessage(currObjId, cId, oId, oType, msg);
                    }

                });
        handles.add(reqhandle);
    }

    /**
     * 发送回复的消息
     * 
     * @param mId
     * @param msg
     */
    private void sendReplyMessage(final int mId, final String msg) { // 回复消息
        // Mirrors sendMessage, but posts the text as a reply to comment mId. Its onDelete uses the
        // activity's own id fields as the database key.
        RequestHandle reqhandle = asyncHttpApi.sendShuoshuoPlReply(mId, msg, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                closeIm();
                et_sendmessage.setText(""); // 清空
                et_sendmessage.setHint("请输入");
                replyType = 0;
                rePlyId = 0;
                isReply = false;
                if (type == 0) { // 处理图片本身
                    handleSendPingLun(response);
                }
                ((ListView) mListView.getRefreshableView())
                        .setSelection(((ListView) mListView.getRefreshableView()).getCount() - 1);
                ToastUtil.showLong(getApplication(), "发送成功");

            }

            @Override
            protected void onDelete(String msg) {
                super.onDelete(msg);
                db.deleteMessageData2TopIdAndType(userId, "" + classId, "" + objType, ""
                        + currObjId, "" + objId); // 删除数据库

            }

            @Override
            protected void onFailure(String msg) {
                customDialog.dismiss();
                ToastUtil.show(AllPingLunActivity.this, msg);

            }

            @Override
            protected void onRestart() {
                sendReplyMessage(mId, msg);
            }
        });
        handles.add(reqhandle);

    }

    /**
     * Parses the send response as ProblemBean2, adds its comment at the head of the adapter, then
     * adds one to the detail screen's count. For example, a stored 5 with 8 loaded gives 6 raised
     * to 8.
     */
    private void handleSendPingLun(JSONObject response) { // 显示插入的评论
        try {
            noLy.setVisibility(View.GONE); // 显示评论
            mListView.setVisibility(View.VISIBLE);
            ProblemRequstBodyBean bean = ((ProblemBean2) JsonUtil.parseJson(response.toString(),
                    ProblemBean2.class)).getData();
            mAdapter.addHead(bean); // 添加首条数据

            if (objType == 11) { // 评论的条数
                if (ImageShowActivity.photoPic != null) {
                    commentNum = ImageShowActivity.photoPic.getCommentNum() + 1;
                    if (commentNum < mAdapter.getList().size()) {
                        commentNum = mAdapter.getList().size();
                    }
                    ImageShowActivity.photoPic.setCommentNum(commentNum);
                    ImageShowActivity.mHandler.sendEmptyMessage(1);
                }
            } else if (objType == 12) {
                if (ZiYuanDetailActivity.bean != null) {
                    commentNum = ZiYuanDetailActivity.bean.getCommentNum() + 1;
                    if (commentNum < mAdapter.getList().size()) {
                        commentNum = mAdapter.getList().size();
                    }
                    ZiYuanDetailActivity.bean.setCommentNum(commentNum);
                    ZiYuanDetailActivity.mHandler.sendEmptyMessage(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowers the detail screen's count by one, but never below the loaded size. For example, 10
     * stored with 4 loaded gives 9, and 3 stored with 4 loaded gives 4.
     */
    private void handleDeletPingLun(int position) { // 删除后更新评论数
        try {
            if (objType == 11) { // 评论的条数
                if (ImageShowActivity.photoPic != null) {
                    commentNum = ImageShowActivity.photoPic.getCommentNum() - 1;
                    if (commentNum < mAdapter.getList().size()) {
                        commentNum = mAdapter.getList().size();
                    }
                    ImageShowActivity.photoPic.setCommentNum(commentNum);
                    ImageShowActivity.mHandler.sendEmptyMessage(1);
                }
            } else if (objType == 12) {
                if (ZiYuanDetailActivity.bean != null) {
                    commentNum = ZiYuanDetailActivity.bean.getCommentNum() - 1;
                    if (commentNum < mAdapter.getList().size()) {
                        commentNum = mAdapter.getList().size();
                    }
                    ZiYuanDetailActivity.bean.setCommentNum(commentNum);
                    ZiYuanDetailActivity.mHandler.sendEmptyMessage(1);
                }

            }
            // For other objType values, commentNum keeps its last value, so this check depends on
            // the last load or sync.
            if (commentNum == 0) { // 显示没有评论
                noLy.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPingLunEditHint() { // 设置评论的HINT

        // Records the time first, so the layout passes caused by the forced keyboard within 500 ms
        // cannot switch the mode back.
        time = System.currentTimeMillis();
        InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        et_sendmessage.setHint("评论");
        replyType = 0;
        isReply = false;
        et_sendmessage.requestFocus();
        im.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Called on a tap on another user's comment. It stores the bean, shows "回复给" with that user's
     * name, and enters reply mode with the comment's id.
     */
    public void setEditHint(ProblemRequstBodyBean bean) { // 设置编辑(回复的)
        this.bean = bean;
        time = System.currentTimeMillis();
        InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        et_sendmessage.setHint("回复给" + bean.getTrueName());
        replyType = 1;
        isReply = true;
        rePlyId = bean.getId();
        et_sendmessage.requestFocus();
        im.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    private View activityRootView;

    @Override
    public void onGlobalLayout() {
        // The root view's height minus this layout's height. For example, 1920 against 1100 gives
        // 820, above 100 px, so the keyboard is taken as open.
        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
        if (heightDiff > 100) { // 如果高度差超过100像素，就很有可能是有软键盘...
            // Reapplies the reply hint and target each time the keyboard opens, so the reply mode
            // survives relayouts.
            if (isReply) {
                et_sendmessage.setHint("回复给" + bean.getTrueName());
                replyType = 1;
                rePlyId = bean.getId();
            }
        } else { // 键盘隐藏
            // With the keyboard hidden, a reply that already has text stays in reply mode.
            // Otherwise the mode falls back to a plain comment, unless the hint was set within the
            // last 500 ms.
            if (isReply && et_sendmessage.getText().toString().trim().length() > 0) { // 回复消息
                return;
            } else {// 评论
                long now = System.currentTimeMillis();
                if (now - time > 500) { // 检测键盘是否打开
                    et_sendmessage.setHint("请输入");
                    replyType = 0;
                    isReply = false;
                }
            }
        }
    }

    /**
     * ListView的Item点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        // The click position is reduced by one to index the adapter list, because of the
        // refreshable list's header row. Taps on comments with no creator id or the user's own
        // comments do nothing.
        if (((ProblemRequstBodyBean) mAdapter.getList().get(paramInt - 1)).getCreaterId() != null) {
            if (!((ProblemRequstBodyBean) mAdapter.getList().get(paramInt - 1))
                    .getCreaterId().equals(userId))
                setEditHint(
                        ((ProblemRequstBodyBean) mAdapter.getList().get(paramInt - 1)));
        }
    }

    @Override
    public void delete(int position) {
        // Called by the adapter through DeletePingLun. An empty adapter list shows the empty
        // panel, and the count sync runs only when type is 0.
        if (mAdapter.getList().size() == 0) {
        noLy.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        }
        if (type == 0) { // 处理图片本身
            handleDeletPingLun(position);
        }

    }

}
