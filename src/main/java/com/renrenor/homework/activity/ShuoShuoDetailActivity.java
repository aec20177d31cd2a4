/*
 * Shows one class post (说说) with its author, text, pictures, likes and a paged comment list. From
 * here the user can like or unlike the post, comment on it, reply to a comment, delete a comment
 * or delete the post. onCreate reads the launch extras and, when type is 0, draws the header at
 * once from a passed-in bean; it then requests the post detail and the first comment page, and
 * each network callback either redraws the header through initTop or changes the comment adapter.
 * When type is 0, the same changes are copied into the shared HomeFragment.shuoShuoAdapter row at
 * clickPosition, so that list stays in step without a reload. The editor's mode (new comment or
 * reply) lives in replyType, rePlyId, isReply and bean; setPingLunEditHint and setEditHint set it,
 * and onGlobalLayout and the send callbacks reset it.
 */
package com.renrenor.homework.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PingLunAdapter;
import com.renrenor.homework.adapter.PingLunAdapter.DeletePingLun;
import com.renrenor.homework.adapter.ShuoShuoImgAdapter;
import com.renrenor.homework.bean.PingLunBean;
import com.renrenor.homework.bean.PingLunListBean;
import com.renrenor.homework.bean.ProblemBean2;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.bean.ShuoShuoBean;
import com.renrenor.homework.bean.ShuoshuoDetailBody;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.customview.ListViewForScrollView;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.fragment.HomeFragment;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 说说详情界面
 */
public class ShuoShuoDetailActivity extends BaseActivity implements OnClickListener, OnGlobalLayoutListener,
        OnTouchListener, OnItemClickListener, OnLayoutChangeListener, DeletePingLun {
    /**
     * The post being shown. It comes from the intent when type is 0; otherwise it is null until
     * getShuoshuoDetail succeeds. Every successful detail load replaces it.
     */
    private ShuoShuoBean shuoshuo;

    private TextView zanPersonTv;

    private TextView contentTv;

    private TextView zanTv;

    private TextView deletTv;

    private TextView pinglunNumTv;

    private View bottomLy;

    private GrideViewForScrollView gridView;

    private ImageView iv;

    /**
     * The comment currently being replied to, kept so onGlobalLayout can restore the "回复给" hint
     * and reply target while the keyboard is open.
     */
    private ProblemRequstBodyBean bean;

    private TextView timeV;

    private TextView nameV;

    /**
     * Comments copied from the post bean by initTop(0); initPingLunData gives this list to the
     * adapter, and a failed first page shows the retry layout only while it is empty.
     */
    private ArrayList<ProblemRequstBodyBean> list = new ArrayList<ProblemRequstBodyBean>();

    private PullToRefreshScrollView mPullRefreshScrollView;

    private ScrollView mScrollView;

    private ListViewForScrollView mListView;

    private PingLunAdapter mAdapter;

    private ImageView headerV;

    private View sendBottom;

    private EditText et_sendmessage;

    /**
     * Display height in pixels, read once in onCreate.
     */
    private int screenHeight = 0;

    /**
     * One third of screenHeight; onLayoutChange treats a root bottom edge that rises by more than
     * this as the keyboard opening.
     */
    private int keyHeight = 0;

    private InputMethodManager imm;

    /**
     * True while the editor targets a reply to bean rather than a new comment on the post.
     */
    private boolean isReply = false;

    private Button sendButton;

    private View activityRootView;

    /**
     * Liked/unliked icons get explicit bounds in initView because setCompoundDrawables draws a
     * drawable at its bounds; zan is shown while isDigg is 0, nozan after a like.
     */
    private Drawable zan;

    private Drawable nozan;

    /**
     * Next comment page to request: reset to 1 by pull-down, retry and sends, and set to the
     * server's page number plus 1 when more pages exist.
     */
    private int pageNum = 1;

    /**
     * Whether the last comment response reported more pages; pull-up only loads when it is true.
     */
    private boolean hasmore;

    private View noLy;
    private View progressLy;

    private int classId;

    /**
     * True while a pull-triggered comment load is outstanding, so a second pull-up does not start
     * an overlapping request; xonLoad clears it.
     */
    private boolean isglaod = false;

    /**
     * Limits the "没有啦" toast to one showing until the next pull-down or retry sets it back to
     * true.
     */
    private boolean isToast = true;

    private ImageView backView;

    private TextView animTv;

    private TextView titleView;

    /**
     * Time the editor was last opened; onGlobalLayout does not fall back to plain comment mode
     * within 500 ms of it.
     */
    private long time;

    /**
     * Full-screen delete-confirmation popup, built once in initDeletePop.
     */
    PopupWindow mDeletPopupWindow;
    private View refreshfailureLy;

    private DBHelper db;

    /**
     * 0 when opened with a post bean and a home-list position, in which case home-list rows are
     * kept in sync; any other value means only talkId was passed.
     */
    private int type;

    /**
     * 1 opens the comment editor and 2 opens a reply to the comment at huifuPosion, both 200 ms
     * after onCreate; other values open nothing.
     */
    private int code;

    /**
     * Index into the comment adapter's list of the comment to reply to when code is 2; -1 when the
     * extra is absent.
     */
    private int huifuPosion;

    /**
     * Row of this post in HomeFragment.shuoShuoAdapter's list; only used when type is 0.
     */
    private int mPosition;

    /**
     * Id of the post, used for the detail request and the first comment page.
     */
    private int talkId;

    /**
     * Comment count shown in pinglunNumTv: set from the bean by initTop, raised by one per sent
     * comment, lowered by one per deleted comment but never below 0.
     */
    private int commentNum;

    /**
     * 0 sends the editor text as a new comment on the post; 1 sends it as a reply to rePlyId.
     */
    private int replyType;

    /**
     * Id of the comment being replied to; cleared to 0 after a successful send.
     */
    private int rePlyId;

    /**
     * Both message codes redraw pinglunNumTv from commentNum; the first is public so it can also
     * be sent through getmHandler from outside.
     */
    public static final int MSG_Refresh_PinLun = 1;
    private final int MSG_Refresh_DelPinLun = 2;

    /**
     * Runs on the thread that creates the activity (the main thread), so the count TextView is
     * only touched there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_Refresh_PinLun:
                    pinglunNumTv.setText(commentNum + "");
                    break;
                case MSG_Refresh_DelPinLun:
                    pinglunNumTv.setText(commentNum + "");
                    break;
            }
        }
    };

    /**
     * Order matters: views must exist before initTop writes to them, and initPingLunData must run
     * after initTop(0) because initTop replaces list with the bean's comments.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shuoshuo_detail);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        db = new DBHelper(this);

        initView();
        initDeletePop();
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // For example, a 1920-pixel-high display gives keyHeight 640, so the bottom edge must rise
        // by more than 640 pixels to count as the keyboard opening.
        keyHeight = screenHeight / 3;
        activityRootView = findViewById(R.id.shuoshuo_detail_root);
        // The global layout listener keeps the editor hint and reply state in step with keyboard
        // visibility.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        type = getIntent().getIntExtra("type", 0);
        code = getIntent().getIntExtra("code", 0);
        huifuPosion = getIntent().getIntExtra("huifuPosion", -1);
        mPosition = getIntent().getIntExtra("clickPosition", -1);
        // The logged-in child's class id is sent with every comment, like and page request.
        classId = LoginSp.getInstance(this).getChildClass().getId();
        if (type != 0) {
            // With no bean the header stays empty until getShuoshuoDetail returns.
            talkId = getIntent().getIntExtra("talkId", 0);
        } else {
            shuoshuo = (ShuoShuoBean) getIntent().getSerializableExtra("shuoshuo");
            talkId = shuoshuo.getId();
            // Drawing from the passed bean shows the post right away, before the detail request
            // answers.
            initTop(0);
        }
        initPingLunData();
        getShuoshuoDetail(talkId);
        // The spinner is shown only when the bean carried no comments; otherwise those stay
        // visible while page 1 loads.
        if(list.size()==0)
        {
            progressLy.setVisibility(View.VISIBLE);
        }
        // Object type 32 is used for every request about this post; page size is fixed at 10
        // inside getShuoshuoPl.
        getShuoshuoPl(pageNum, classId, talkId, 32, true);
        setJianPan();
    }

    /**
     * The dimmed layer and the cancel button only dismiss; the confirm button dismisses first and
     * then deletes the current post by its id.
     */
    private void initDeletePop() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.delete_popup_window,
                null);
        mDeletPopupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // An empty background drawable is set; on older platforms a PopupWindow needs one to react
        // to outside touches and the back key.
        mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button okBtn = (Button) popView.findViewById(R.id.btn_pop_ok);
        Button noBtn = (Button) popView.findViewById(R.id.btn_pop_no);
        okBtn.setText("删除");
        noBtn.setText("取消");
        View delet = popView.findViewById(R.id.delet_pop_ly);
        delet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
        // 点击确定按钮
        okBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
                deleteShuoshuo(shuoshuo.getId());
            }
        });

        // 点击取消按钮
        noBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
    }

    /**
     * Toggles the delete popup, hiding the keyboard first so it does not cover the buttons; the
     * title view is passed only as an anchor for the window token.
     */
    private void showDeletPop() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
        } else {
            mDeletPopupWindow.setFocusable(true);
            mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text),
                    Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Delayed by 200 ms so the adapter and editor exist before focusing. For code 2 the index must
     * fall inside the current adapter list; for example huifuPosion 3 with only 2 comments loaded
     * does nothing.
     */
    private void setJianPan() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (code == 2) {
                    if (huifuPosion >= 0 && mAdapter.getList().size() > huifuPosion) {
                        setEditHint(mAdapter.getList().get(huifuPosion));
                    } else {
                        return;
                    }

                } else if (code == 1) {
                    setPingLunEditHint();
                }

            }
        }, 200);
    }

    /**
     * Hides the keyboard 200 ms after a successful send, once the editor has been cleared.
     */
    private void closeIm() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
            }
        }, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return the newest intent, but nothing is reloaded here.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Added on each resume so keyboard-driven resizes of the root view reach onLayoutChange.
        activityRootView.addOnLayoutChangeListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not stay up over the next screen.
        imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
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
     * Loads the like icons, wires the pull-to-refresh scroll view, header views, comment editor
     * and comment list, and registers this activity as click listener.
     */
    public void initView() {
        zan = getResources().getDrawable(R.drawable.shuoshuo_zan);
        zan.setBounds(0, 0, zan.getMinimumWidth(), zan.getMinimumHeight());
        nozan = getResources().getDrawable(R.drawable.zan2);
        nozan.setBounds(0, 0, nozan.getMinimumWidth(), nozan.getMinimumHeight());
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.shuoshuo_refresh_scrollview);
        // Pull-down reloads the detail and page 1, replacing the list. Pull-up appends the next
        // page only when no load is in flight and hasmore is true; otherwise it toasts once and
        // ends the refresh animation through xonLoad.
        mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                isToast = true;
                isglaod = true;
                pageNum = 1;
                getShuoshuoDetail(talkId);
                getShuoshuoPl(pageNum, classId, talkId, 32, true);
                System.out.println(";;;;;;;;;;;;;;;;;");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                System.out.println("pppppppppppppppppp");
                if (!isglaod) {
                    if (hasmore) {
                        isglaod = true;
                        getShuoshuoPl(pageNum, classId, shuoshuo.getId(), 32, false);
                    } else {
                        if (isToast) {
                            ToastUtil.show(ShuoShuoDetailActivity.this, "没有啦");
                            isToast = false;
                        }
                        xonLoad();
                    }
                }
            }
        });
        // The "last updated" label shows when the screen was built; it is not refreshed later.
        String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        refreshfailureLy = findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_text);
        backView = (ImageView) findViewById(R.id.title_back);
        noLy = findViewById(R.id.layout_noshuoshuo_pinglun);
        progressLy = findViewById(R.id.layout_progress);
        findViewById(R.id.title_right_text).setVisibility(View.GONE);
        backView.setOnClickListener(this);
        titleView.setText("说说");
        // 说说详情
        headerV = (ImageView) findViewById(R.id.item_shuoshuo_headIv);
        nameV = (TextView) findViewById(R.id.item_shuoshuo_nameTv);
        timeV = (TextView) findViewById(R.id.item_shuoshuo_timeTv);
        contentTv = (TextView) findViewById(R.id.item_shuoshuo_contentTv);
        zanTv = (TextView) findViewById(R.id.item_shuoshuo_zan);
        deletTv = (TextView) findViewById(R.id.item_shuoshuo_delete);
        pinglunNumTv = (TextView) findViewById(R.id.item_shuoshuo_pinglunnum);
        zanPersonTv = (TextView) findViewById(R.id.item_shuoshuo_zanPersonTv);
        bottomLy = findViewById(R.id.item_shuoshuo_bootmLy);
        animTv = (TextView) findViewById(R.id.item_shuoshuo_zananiTv);
        gridView = (GrideViewForScrollView) findViewById(R.id.item_shuoshuo_contentgrid);
        iv = (ImageView) findViewById(R.id.item_shuoshuo_contentPic);
        deletTv.setOnClickListener(this);
        zanTv.setOnClickListener(this);
        pinglunNumTv.setOnClickListener(this);

        // 发表评论
        sendBottom = findViewById(R.id.layout_bottom);
        et_sendmessage = (EditText) findViewById(R.id.et_message);
        et_sendmessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is handed to Util.checkMax with a limit of 300, this editor and this
                // watcher.
                Util.checkMax(ShuoShuoDetailActivity.this, s, et_sendmessage, 300, this);
            }
        });
        sendButton = (Button) findViewById(R.id.send_Bt);
        sendButton.setOnClickListener(this);
        mListView = (ListViewForScrollView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        // Touching the comment list hides the keyboard; returning false lets the list still scroll
        // and receive item clicks.
        mListView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
                return false;
            }
        });

    }

    /**
     * Touches that no view consumed hide the keyboard and are reported as handled whenever the
     * decor view exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View v = getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the comment list's id hides the keyboard; any other view passes through. Returning
        // false never consumes the touch.
        switch (v.getId()) {
            case R.id.listview:
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
                break;
        }
        return false;
    }

    /**
     * Redraws the header from shuoshuo. With code 0 it also copies the bean's comments into list;
     * with 1 (detail load, like, unlike) the comment list is left alone.
     */
    private void initTop(int code) {
        ImageLoader.getInstance().displayImage(shuoshuo.getUserIcon(), headerV,
                BitmapUtil.getDisplayImageOptions(R.drawable.icon_person_small), null);
        nameV.setText(shuoshuo.getUsername());
        timeV.setText(DateTool.format(DateTool
                .timeLong2Date3(shuoshuo.getCreateTime())));
        contentTv.setText(shuoshuo.getContent());
        // setTextIsSelectable exists from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= 11) {
            contentTv.setTextIsSelectable(true);
        }
        // One picture goes in the single ImageView, which opens the pager at index 0; two or more
        // go in the grid; none hides both.
        if (null != shuoshuo.getImgs() && shuoshuo.getImgs().size() > 0) {
            if (shuoshuo.getImgs().size() == 1) {
                iv.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(shuoshuo.getImgs().get(0), iv,
                        BitmapUtil.getDisplayImageOptions(R.drawable.cach_one), null);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ShuoShuoDetailActivity.this, ProImagePagerActivity.class);
                        intent.putExtra("imagelist", shuoshuo.getImgs());
                        intent.putExtra("currentNum", 0);
                        intent.putExtra("code", "isshow");
                        startActivity(intent);
                    }
                });
            } else {
                iv.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                ShuoShuoImgAdapter mAdapter = new ShuoShuoImgAdapter(this, true, shuoshuo.getImgs());
                mAdapter.setList(shuoshuo.getImgs());
                gridView.setAdapter(mAdapter);
            }

        } else {
            iv.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
        }
        if (shuoshuo.getPraiseNames() != null && shuoshuo.getPraiseNames().size() > 0) {
            bottomLy.setVisibility(View.VISIBLE);
            zanTv.setText(shuoshuo.getPraiseNum() + "");
            zanPersonTv.setVisibility(View.VISIBLE);
            String personName = "";
            // With more than three likers only the first three are named. For example, names
            // A,B,C,D,E and praiseNum 5 give "A,B,C...等5人"; two names A,B give "A,B".
            if (shuoshuo.getPraiseNames().size() > 3) {
                for (int i = 0; i < 3; i++) {
                    if (i < 2) {
                        personName = personName + shuoshuo.getPraiseNames().get(i) + ",";
                    } else {
                        personName = personName + shuoshuo.getPraiseNames().get(i);
                    }
                }
                personName = personName + "..." + "等" + shuoshuo.getPraiseNum() + "人";
            } else {
                for (int i = 0; i < shuoshuo.getPraiseNames().size(); i++) {
                    if (i < shuoshuo.getPraiseNames().size() - 1) {
                        personName = personName + shuoshuo.getPraiseNames().get(i) + ",";
                    } else {
                        personName = personName + shuoshuo.getPraiseNames().get(i);
                    }
                }
            }
            zanPersonTv.setText(personName);
        } else {
            // With no liker names the count is forced to "0" and the likes row is hidden, whatever
            // praiseNum holds.
            zanTv.setText("0");
            bottomLy.setVisibility(View.GONE);
        }
        // isDigg 0 means the user has not liked the post, so the plain icon is shown and a tap
        // sends a like.
        if (shuoshuo.getIsDigg() == 0) {
            zanTv.setCompoundDrawables(zan, null, null, null);
        } else {
            zanTv.setCompoundDrawables(nozan, null, null, null);
        }
        // The delete action shows for the post's author, or when sureTeacher or isCreater is set
        // for the current user.
        if (shuoshuo.getUserId() != null && shuoshuo.getUserId().equals(userId)) {
            deletTv.setVisibility(View.VISIBLE);
        } else if (sureTeacher) {
            deletTv.setVisibility(View.VISIBLE);
        } else if (isCreater) {
            deletTv.setVisibility(View.VISIBLE);
        } else {
            deletTv.setVisibility(View.GONE);
        }
        if (code == 0) {
            // Only a bean with at least one comment replaces list; an empty or null comment list
            // keeps the current one.
            if (null != shuoshuo.getComments() && shuoshuo.getComments().size() > 0) {
                list = shuoshuo.getComments();
            }
        }
        // The count comes from the bean's commentNum, not the size of the loaded list.
        commentNum = shuoshuo.getCommentNum();
        pinglunNumTv.setText(commentNum + "");
    }

    /**
     * The adapter receives the logged-in user id and uses this activity as its delete callback;
     * selection starts at the last row.
     */
    private void initPingLunData() {
        mAdapter = new PingLunAdapter(this, userId);
        mAdapter.setList(list);
        mAdapter.setmDelete(this);
        mListView.setAdapter(mAdapter);
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.item_shuoshuo_pinglunnum:
                setPingLunEditHint();
                break;
            case R.id.item_shuoshuo_delete:
                showDeletPop();
                break;
            case R.id.item_shuoshuo_zan:
                // The post id is passed both as the current object id and as the object id.
                if (shuoshuo.getIsDigg() == 0) {
                    zanShuoshuo(shuoshuo.getId(), classId, shuoshuo.getId(), 32);
                } else {
                    noZanShuoshuo(shuoshuo.getId(), classId, shuoshuo.getId(), 32);
                }
                break;
            case R.id.send_Bt:
                // Text is trimmed, so whitespace-only input is refused with a toast instead of
                // being sent.
                String content = et_sendmessage.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    customDialog.showToastBgProgress();
                    // replyType picks the endpoint: 0 comments on the post, anything else replies
                    // to comment rePlyId.
                    if (replyType == 0) {
                        sendShuoshuoPl(shuoshuo.getId(), classId, shuoshuo.getId(), 32, content);
                    } else {
                        sendShuoshuoPlReply(rePlyId, content);
                    }
                } else {
                    ToastUtil.show(ShuoShuoDetailActivity.this, "不能发送空白消息");
                }

                break;
            case R.id.layout_refresh_failure:
                // Retry from the failure layout hides it and the empty view, shows the spinner and
                // reloads page 1 as a refresh.
                refreshfailureLy.setVisibility(View.GONE);
                noLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                isToast = true;
                pageNum = 1;
                getShuoshuoPl(pageNum, classId, shuoshuo.getId(), 32, true);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置评论的 EdittTxt
     */
    private void setPingLunEditHint() {
        sendBottom.setVisibility(View.VISIBLE);
        // Recording the open time stops the next layout pass from resetting the hint before the
        // keyboard has appeared.
        time = System.currentTimeMillis();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        et_sendmessage.setHint("评论");
        // Switching to comment mode clears reply state so the next send goes to the post.
        replyType = 0;
        isReply = false;
        et_sendmessage.requestFocus();
        imm.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Puts the editor in reply mode for the given comment, keeps it in bean for onGlobalLayout,
     * and forces the keyboard open.
     */
    public void setEditHint(ProblemRequstBodyBean bean) {
        sendBottom.setVisibility(View.VISIBLE);
        this.bean = bean;
        time = System.currentTimeMillis();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        et_sendmessage.setHint("回复给" + bean.getTrueName());
        replyType = 1;
        rePlyId = bean.getId();
        isReply = true;
        et_sendmessage.requestFocus();
        imm.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onGlobalLayout() {
        // 根视图与当前界面的高度差,大于100时认为软键盘已弹出
        int heightDifference = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
        // In reply mode the target is reapplied on each layout while the keyboard is up (height
        // difference over 100 pixels), so the reply is not lost to a fall-back.
        if (heightDifference > 100) {
            if (isReply) {
                et_sendmessage.setHint("回复给" + bean.getTrueName());
                replyType = 1;
                rePlyId = bean.getId();
            }
        } else {
            // With the keyboard down, a reply that already has text keeps its target; otherwise,
            // once more than 500 ms have passed since the editor opened, it falls back to a new
            // comment with hint "请输入".
            if (isReply && et_sendmessage.getText().toString().trim().length() > 0) {
                return;
            } else {
                if (System.currentTimeMillis() - time > 500) {
                    et_sendmessage.setHint("请输入");
                    replyType = 0;
                    isReply = false;
                }

            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a comment opens a reply only if its creator id is present and is not the
        // logged-in user; own comments are ignored.
        if (mAdapter.getList().get(position).getCreaterId() != null &&
                !mAdapter.getList().get(position).getCreaterId().equals(userId)) {
            setEditHint(mAdapter.getList().get(position));
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Shows the editor bar when the root's bottom edge rises by more than keyHeight between
        // two non-zero layouts; the opposite move does nothing.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyHeight) {
            sendBottom.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyHeight) {

        }
    }

    /**
     * Used only when type is 0: puts the new comment at the top of this list and of the home row's
     * comments, raises the count in both and in shuoshuo, then redraws the count.
     */
    private void handleSendPingLun(JSONObject ob) {
        noLy.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        ProblemBean2 pbean = JsonUtil.parseJson(ob.toString(), ProblemBean2.class);
        ProblemRequstBodyBean newbean = pbean.getData();
        mAdapter.addHead(newbean);
        commentNum++;
        // For example, a count of 4 becomes 5 here and in home row mPosition before
        // notifyDataSetChanged.
        HomeFragment.shuoShuoAdapter.getList().get(mPosition).setCommentNum(commentNum);
        HomeFragment.shuoShuoAdapter.getList().get(mPosition).getComments().add(0, newbean);
        HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
        shuoshuo.setCommentNum(commentNum);
        mHandler.sendEmptyMessage(MSG_Refresh_PinLun);

    }

    /**
     * The home row holds only part of the comments. If delPosition falls inside that part, that
     * entry is removed, and an emptied row is refilled from this adapter's list; otherwise the
     * row's comments are replaced by this adapter's list.
     */
    private void handleDeletePingLun(int delPosition) {
        commentNum--;
        if (commentNum < 0) {
            commentNum = 0;
        }
        // A count of 1 drops to 0, so the empty view replaces the list.
        if (commentNum == 0) {
            noLy.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        if (delPosition < HomeFragment.shuoShuoAdapter.getList().get(mPosition).getComments().size()) {
            HomeFragment.shuoShuoAdapter.getList().get(mPosition).setCommentNum(commentNum);
            HomeFragment.shuoShuoAdapter.getList().get(mPosition).getComments().remove(delPosition);
            if (HomeFragment.shuoShuoAdapter.getList().get(mPosition).getComments().size() == 0) {
                HomeFragment.shuoShuoAdapter.getList().get(mPosition).setComments(mAdapter.getList());
            }
            HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
            shuoshuo.setCommentNum(commentNum);
        } else {
            HomeFragment.shuoShuoAdapter.getList().get(mPosition).setCommentNum(commentNum);
            HomeFragment.shuoShuoAdapter.getList().get(mPosition).setComments(mAdapter.getList());
            HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
        }

        // Sends the same code used after a new comment; both redraw the count.
        mHandler.sendEmptyMessage(MSG_Refresh_PinLun);
    }

    /**
     * On success the post is replaced and the header redrawn without touching comments. onDelete
     * removes local message records for this post (type 32) and closes the screen; onRestart
     * repeats the request.
     */
    private void getShuoshuoDetail(final int talkShowId) {
        asyncHttpApi.getShuoshuoDetail(talkShowId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                ShuoshuoDetailBody body = JsonUtil.parseJson(ob.toString(), ShuoshuoDetailBody.class);
                ShuoShuoBean shuoshuoB = body.getData();
                if (null != shuoshuoB) {
                    shuoshuo = shuoshuoB;
                    initTop(1);
                }
            }

            @Override
            protected void onFailure(String errorString) {
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }

            @Override
            protected void onDelete(String errorString) {
                super.onDelete(errorString);
                db.deleteMessageData2TopIdAndType(userId, classId + "", "32", talkShowId + "", "");
                finish();
            }

            @Override
            protected void onRestart() {
                getShuoshuoDetail(talkShowId);
            }
        });
    }


    private void getShuoshuoPl(final int pageNo, final int classId, final int objId, final int objType, final boolean refresh) {
        // Page size is 10. The RequestHandle is kept in handles so the request can be dealt with
        // outside this method.
        RequestHandle requestHandle = asyncHttpApi.getShuoshuoPl(pageNo, 10, classId, objId, objType, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                progressLy.setVisibility(View.GONE);
                PingLunBean b = JsonUtil.parseJson(ob.toString(), PingLunBean.class);
                refreshfailureLy.setVisibility(View.GONE);
                // An unparsable body only hides the spinner and failure view; isglaod stays set
                // and the refresh animation is not ended.
                if (b == null) {
                    return;
                } else {
                    PingLunListBean lbean = b.getData();
                    ArrayList<ProblemRequstBodyBean> flist = lbean.getData();
                    // An empty page on refresh shows the "no comments" view; an empty load-more
                    // page keeps the current list visible.
                    if (flist == null || flist.size() == 0) {
                        if (refresh) {
                            noLy.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } else {
                            noLy.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        noLy.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    // Page 1 replaces the adapter list and scrolls to the top; later pages append.
                    if (refresh) {
                        mAdapter.setList(flist);
                        mScrollView.smoothScrollTo(0, 0);
                    } else {
                        mAdapter.addList(flist);
                    }
                    // Local message records for this post are updated on each successful page
                    // load.
                    db.updateMessage2TopIdAndType(userId, classId + "", objType + "", "" + objId, "");
                    hasmore = lbean.isHasMore();
                    // With more pages both pull directions are enabled and pageNum moves past the
                    // page the server returned, e.g. page 1 leads to 2; without more, only
                    // pull-down stays.
                    if (hasmore) {
                        mPullRefreshScrollView.setMode(Mode.BOTH);
                        pageNum = lbean.getPageNo() + 1;
                    } else {
                        mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
                    }
                    xonLoad();
                }
            }

            @Override
            protected void onDelete(String errorString) {
                super.onDelete(errorString);
                db.deleteMessageData2TopIdAndType(userId, classId + "", objType + "", "" + objId, "");
                finish();
            }

            @Override
            protected void onFailure(String errorString) {
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
                progressLy.setVisibility(View.GONE);
                // The retry layout shows only when a refresh fails and list is empty; on other
                // failures the current list stays.
                if (refresh&&list.size()==0) {
                    noLy.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    refreshfailureLy.setVisibility(View.VISIBLE);
                }
                xonLoad();
            }
            @Override
            protected void onRestart() {
                getShuoshuoPl(pageNo, classId, objId, objType, refresh);
            }
        });
        handles.add(requestHandle);
    }

    /**
     * Clears the in-flight flag and ends the pull animation; every finished comment load calls it
     * except an unparsable response.
     */
    private void xonLoad() {
        isglaod = false;
        mPullRefreshScrollView.onRefreshComplete();
    }


    /**
     * 发表说说评论
     */
    private void sendShuoshuoPl(final int currObjId, final int classId, final int objId, final int objType, final String content) {
        RequestHandle requestHandle = asyncHttpApi.sendShuoshuoPl(currObjId, classId, objId, objType, content, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                customDialog.dismiss();
                et_sendmessage.setText("");
                et_sendmessage.setHint("评论");
                replyType = 0;
                isReply = false;
                rePlyId = 0;
                pageNum = 1;
                noLy.setVisibility(View.GONE);
                if (type == 0) {
                    handleSendPingLun(ob);
                } else {
                    mAdapter.addHead(JsonUtil.parseJson(ob.toString(), ProblemBean2.class).getData());
                }
                // Selects row 1 after adding the comment at the head.
                mListView.setSelection(1);
                ToastUtil.showLong(getApplication(), "发送成功");
                closeIm();
            }

            @Override
            protected void onDelete(String errorString) {
                super.onDelete(errorString);
            }

            @Override
            protected void onFailure(String errorString) {
                customDialog.dismiss();
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }
            @Override
            protected void onRestart() {
                // onRestart resends the same content to the same post.
                sendShuoshuoPl(currObjId, classId, objId, objType, content);
            }
        });
        handles.add(requestHandle);
    }


    /**
     * 回复说说评论
     */
    private void sendShuoshuoPlReply(final int commentId, final String content) {
        // Same success handling as sendShuoshuoPl, but sends content as a reply to comment
        // commentId.
        RequestHandle requestHandle = asyncHttpApi.sendShuoshuoPlReply(commentId, content, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                customDialog.dismiss();
                et_sendmessage.setText("");
                et_sendmessage.setHint("评论");
                replyType = 0;
                isReply = false;
                rePlyId = 0;
                pageNum = 1;
                noLy.setVisibility(View.GONE);
                if (type == 0) {
                    handleSendPingLun(ob);
                } else {
                    mAdapter.addHead(JsonUtil.parseJson(ob.toString(), ProblemBean2.class).getData());
                }
                mListView.setSelection(1);
                ToastUtil.showLong(getApplication(), "发送成功");
                closeIm();
            }

            @Override
            protected void onDelete(String errorString) {
                super.onDelete(errorString);
            }

            @Override
            protected void onFailure(String errorString) {
                customDialog.dismiss();
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }

            @Override
            protected void onRestart() {
                sendShuoshuoPlReply(commentId, content);

            }
        });
        handles.add(requestHandle);
    }


    /**
     * 删除说说:
     */
    private void deleteShuoshuo(final int talkShowId) {
        // The progress dialog is dismissed in both success and failure callbacks.
        customDialog.showToastBgProgress();
        asyncHttpApi.deleteShuoshuo(talkShowId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                customDialog.dismiss();
                // With type 0 the post's home-list row at mPosition is removed before the screen
                // closes.
                if (type == 0) {
                    HomeFragment.shuoShuoAdapter.getList().remove(
                            mPosition);
                    HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
                }
                finish();
            }

            @Override
            protected void onFailure(String errorString) {
                customDialog.dismiss();
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }

            @Override
            protected void onRestart() {
                deleteShuoshuo(talkShowId);
            }
        });
    }

    /**
     * 点赞说说
     */
    private void zanShuoshuo(final int currObjId, final int classId, final int objId, final int objType) {
        // On success the user's trueName and one like are added locally and isDigg is set to 1,
        // mirrored into the home row when type is 0. A "+1" animation is shown and hidden after
        // 1000 ms, and initTop(1) redraws the names and icon.
        customDialog.showToastBgProgress();
        asyncHttpApi.zanShuoshuo(currObjId, classId, objId, objType, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                customDialog.dismiss();
                shuoshuo.getPraiseNames().add(trueName);
                shuoshuo.setPraiseNum(shuoshuo.getPraiseNum() + 1);
                shuoshuo.setIsDigg(1);
                if (type == 0) {
                    HomeFragment.shuoShuoAdapter.getList().get(mPosition).getPraiseNames().add(trueName);
                    HomeFragment.shuoShuoAdapter.getList().get(mPosition).setPraiseNum(shuoshuo.getPraiseNum());
                    HomeFragment.shuoShuoAdapter.getList().get(mPosition).setIsDigg(1);
                    HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
                }
                Animation animat = AnimationUtils.loadAnimation(ShuoShuoDetailActivity.this, R.anim.nn);
                animTv.setVisibility(View.VISIBLE);
                animTv.setText("+1");
                animTv.startAnimation(animat);
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        animTv.setVisibility(View.GONE);
                    }
                }, 1000);
                zanTv.setCompoundDrawables(nozan, null, null, null);
                initTop(1);

            }

            @Override
            protected void onFailure(String errorString) {
                customDialog.dismiss();
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }

            @Override
            protected void onRestart() {
                zanShuoshuo(currObjId, classId, objId, objType);
            }
        });
    }

    /**
     * 取消点赞
     */
    private void noZanShuoshuo(final int currObjId, final int classId, final int objId, final int objType) {
        // Reverses a like locally: liker names equal to trueName are removed, praiseNum drops by
        // one and isDigg returns to 0, mirrored into the home row when type is 0, with a "-1"
        // animation and a header redraw.
        customDialog.showToastBgProgress();
        asyncHttpApi.noZanShuoshuo(currObjId, classId, objId, objType, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject ob) {
                customDialog.dismiss();
                // Each name equal to trueName is removed by index while the loop moves forward.
                for (int i = 0; i < shuoshuo.getPraiseNames().size(); i++) {
                    if (shuoshuo.getPraiseNames().get(i).equals(trueName)) {
                        shuoshuo.getPraiseNames().remove(i);
                    }
                }
                shuoshuo.setPraiseNum(shuoshuo.getPraiseNum() - 1);
                shuoshuo.setIsDigg(0);
                if (type == 0) {
                    for (int i = 0; i < HomeFragment.shuoShuoAdapter.getList().get(mPosition).getPraiseNames().size(); i++) {
                        if (HomeFragment.shuoShuoAdapter.getList().get(mPosition).getPraiseNames().get(i).equals(trueName)) {
                            HomeFragment.shuoShuoAdapter.getList().get(mPosition).getPraiseNames().remove(i);
                        }
                    }
                    // The home row's count is set from shuoshuo's new count, so both show the same
                    // value.
                    HomeFragment.shuoShuoAdapter.getList().get(mPosition).setPraiseNum(shuoshuo.getPraiseNum());
                    HomeFragment.shuoShuoAdapter.getList().get(mPosition).setIsDigg(0);
                    HomeFragment.shuoShuoAdapter.notifyDataSetChanged();
                }
                Animation animat = AnimationUtils.loadAnimation(ShuoShuoDetailActivity.this, R.anim.nn);
                animTv.setVisibility(View.VISIBLE);
                animTv.setText("-1");
                animTv.startAnimation(animat);
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        animTv.setVisibility(View.GONE);
                    }
                }, 1000);
                zanTv.setCompoundDrawables(zan, null, null, null);
                // initTop(1) redraws the header from the updated bean, which also sets the icon
                // again from isDigg.
                initTop(1);

            }

            @Override
            protected void onFailure(String errorString) {
                customDialog.dismiss();
                ToastUtil.show(ShuoShuoDetailActivity.this, errorString);
            }

            @Override
            protected void onRestart() {
                noZanShuoshuo(currObjId, classId, objId, objType);
            }
        });
    }

    /**
     * Returns the current post, which may still be null before the detail loads when type is not
     * 0.
     */
    public ShuoShuoBean getShuoshuo() {
        return shuoshuo;
    }

    public void setShuoshuo(ShuoShuoBean shuoshuo) {
        this.shuoshuo = shuoshuo;
    }

    public PingLunAdapter getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(PingLunAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    /**
     * Returns the handler that redraws the comment count, for sending the message codes above.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Called by PingLunAdapter after a comment is removed; with type 0 it updates the count and
     * home row, and with any other type nothing here changes.
     */
    @Override
    public void delete(int position) {
        if (type == 0) {
            handleDeletePingLun(position);
        }
    }

}
