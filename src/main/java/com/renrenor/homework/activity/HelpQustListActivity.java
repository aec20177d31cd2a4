/*
 * Shows one help question with its replies, and lets the user answer it by text, voice or image,
 * reply to another reply, or delete their own question. onResume reads the launch intent. When
 * type is 0 the question bean arrives in the intent and initData runs at once; otherwise
 * getQuestData fetches the question by id and then calls initData. initData draws the question
 * header and calls getDataList, which sorts the replies into the adapter through parseJson.
 * Uploads turn a voice or image file into a server file name and pass it to sendMessage, which
 * also reads the reply target fields (toUserId, replyType, rePlyId) and reloads the list on
 * success. setEditHint and onGlobalLayout also set those reply target fields, depending on the
 * keyboard state.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.ProblemRequstAdapter;
import com.renrenor.homework.bean.ProblemBean2;
import com.renrenor.homework.bean.ProblemRequstBean;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.recordutil.JobRecordButton;
import com.renrenor.homework.recordutil.OnRecordHandlerListener;
import com.renrenor.homework.tools.BitmapCompressUtil;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.FileUtiles;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.RecodingDialog;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * **讨论区**  帮帮列表页面
 *
 * @功能简介：主要实现帮帮详情查看及用户添加回复
 */
public class HelpQustListActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    /**
     * Fetched once in onCreate and used by the list touch handlers; other methods get their own
     * InputMethodManager at the point of use.
     */
    private InputMethodManager imm;//输入法管理

    private ImageView backView; //返回按钮
    private PullToRefreshListView mListView; //列表
    private TextView titleView;//标题栏文本
    private TextView deleteTv; //删除按钮
    private DBHelper db;
    private EditText et_sendmessage; //发送框
    private View progressLy; //悬空进度条布局
    /**
     * xonLoad clears this flag whenever a reply load ends, whether it succeeded or failed.
     */
    private boolean isglaod = false;
    private Button sendButton;//发送按钮
    /**
     * view is the panel that the picture icon toggles in onActivityResult; touching the list hides
     * it.
     */
    private View view, voicelayout; //更多表情的容器
    private ImageView picView, voice_speaker, voice_play;
    private View noLy; //没有数据提示布局
    /**
     * parseJson replaces this with whatever the server returns, so it can become null; every size
     * check below tests for null first.
     */
    private ArrayList<ProblemRequstBodyBean> list = new ArrayList<ProblemRequstBodyBean>();//存储列表数据集合
    private ProblemRequstAdapter mAdapter;
    private JobRecordButton mBtnRcd; //语音录制按钮
    private TextView voice_text;
    private TextView nameTv, contentTv, goDetailTv;//提问者姓名及帮帮内容
    /**
     * type comes from the launch intent: 0 means the question bean was passed in, and any other
     * value means only questionid was passed and the question must be fetched. replyType is 0 for
     * a reply to the question and 1 for a reply to another reply, and rePlyId then holds that
     * reply's id.
     */
    private int questionid, type, replyType, rePlyId;//帮帮Id 、类型、回复类型  、回复Id
    /**
     * Read from the intent and passed unchanged to the detail screen opened from the title bar's
     * right text.
     */
    private int amcontId, amUserId;
    /**
     * Set to the question creator after a fetch or when the keyboard closes, and to the chosen
     * reply's author by setEditHint; sendMessage sends it with every reply.
     */
    private String toUserId;//记录  帮帮创建者id
    private ProblemRequstBodyBean problemBody;//存储用户帮帮的Bean
    /**
     * Set by setEditHint; cleared after a successful send, or when the keyboard closes with empty
     * input after the 500 ms guard.
     */
    private boolean isReply = false; //键盘状态，是否在回复
    private RecodingDialog recodingDialog;//语音录入提示框
    private LinearLayout helpTopLy;//帮帮问题详情的布局，  包含了帮帮标题
    /**
     * The reply chosen in the list; onGlobalLayout reads it only while isReply is true.
     */
    private ProblemRequstBodyBean bean;
    View activityRootView; //根布局
    private View refreshfailureLy;//刷新失败的提示布局

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help_chat);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        db = new DBHelper(this);

        MediaRecorder mMediaRecorder = new MediaRecorder();
        mMediaRecorder.release();
        // initView must run before the layout listener is added, because onGlobalLayout reads
        // et_sendmessage and the reply fields.
        initView();
        activityRootView = findViewById(R.id.help_chat_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The delete popup is built once here, and showDeletePop reuses it on every press.
        initDeletePop();
    }
    /**
     * Built in initDeletePop; its confirm button deletes whatever question problemBody holds at
     * click time.
     */
    PopupWindow mDeletPopupWindow;
    //构造删除问题的提示去确定或取消提示框
    private void initDeletePop() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popwindow = inflater.inflate(R.layout.delete_popup_window, null);
        // The popup fills the window, so a tap anywhere outside the two buttons lands on
        // delet_pop_ly and dismisses it.
        mDeletPopupWindow = new PopupWindow(popwindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A transparent background drawable, so the popup adds no colour of its own behind its
        // layout.
        mDeletPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button btn_pop_ok = (Button) popwindow.findViewById(R.id.btn_pop_ok);
        Button btn_pop_no = (Button) popwindow.findViewById(R.id.btn_pop_no);
        btn_pop_ok.setText("删除");
        btn_pop_no.setText("取消");
        popwindow.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeletPopupWindow.dismiss();
            }
        });
        btn_pop_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
                // problemBody is read when the button is clicked, so the most recently loaded
                // question is the one deleted.
                delet(problemBody.getId());
            }
        });

        btn_pop_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
    }

    /**
     * Works as a toggle: a second press while the popup is open only closes it.
     */
    private void showDeletePop() {
        InputMethodManager imm2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard first so the popup does not open under it.
        imm2.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
            return;
        }
        // Focusable, so the popup takes touches and the back key ahead of the activity.
        mDeletPopupWindow.setFocusable(true);
        mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, and it reads getIntent(); replacing the intent here
        // makes it load the new question rather than the old one.
        setIntent(intent);

    }

    @Override
    protected void onResume() {
        // onResume runs each time the screen comes back to the front, so the question and its
        // replies reload every time. The spinner stays up until xonLoad or a failure handler hides
        // it.
        progressLy.setVisibility(View.VISIBLE);
        type = getIntent().getIntExtra("type", 0);
        amcontId = getIntent().getIntExtra("amcontId", 0);
        amUserId = getIntent().getIntExtra("amUserId", 0);
        if (type == 0) {
            goDetailTv.setVisibility(View.GONE);
            // This branch expects a "problemBody" extra; getId is called on it straight away.
            problemBody = (ProblemRequstBodyBean) getIntent().getSerializableExtra("problemBody");
            questionid = problemBody.getId();
            initData();
        } else {
            goDetailTv.setText("查看");
            goDetailTv.setVisibility(View.VISIBLE);
            questionid = getIntent().getIntExtra("questionid", 0);
            // In this branch initData runs later, from the fetch callback in getQuestData.
            getQuestData(questionid);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        db.closeDB();// 关闭数据库
        super.onDestroy();
    }

    public void initView() {
        voicelayout = findViewById(R.id.help_chat_voicelayout);
        voice_text = (TextView) findViewById(R.id.help_chat_voice_text);
        voice_speaker = (ImageView) findViewById(R.id.help_chat_voice);
        voice_play = (ImageView) findViewById(R.id.help_chat_play);
        helpTopLy = (LinearLayout) findViewById(R.id.help_chat_qustLy);
        // Stays hidden until initData has a question to show.
        helpTopLy.setVisibility(View.GONE);

        refreshfailureLy = (LinearLayout) findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        view = findViewById(R.id.ll_facechoose);

        picView = (ImageView) findViewById(R.id.pic_Bt);
        titleView = (TextView) findViewById(R.id.title_text);
        backView = (ImageView) findViewById(R.id.title_back);
        noLy = findViewById(R.id.layout_nohelp_quist);
        progressLy = findViewById(R.id.layout_progress);
        goDetailTv = (TextView) findViewById(R.id.title_right_text);
        backView.setOnClickListener(this);
        goDetailTv.setOnClickListener(this);
        titleView.setText("帮帮");
        //语音录制按钮
        mBtnRcd = (JobRecordButton) findViewById(R.id.btn_rcd);
        mBtnRcd.setHandlerListener(handlerListener);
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
                // Non-empty text swaps the picture icon for the send button, and empty text swaps
                // them back. For example, typing one character shows Send, and deleting it shows
                // the icon again. sendButton is assigned after this watcher is added, which works
                // because the watcher only fires on later edits.
                if (s.length() > 0) {
                    picView.setVisibility(View.INVISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    picView.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
                // Passes the text, the field, a limit of 300 and this watcher to Util.checkMax
                // after every change.
                Util.checkMax(HelpQustListActivity.this, s, et_sendmessage, 300, this);
            }
        });

        sendButton = (Button) findViewById(R.id.send_Bt);
        sendButton.setOnClickListener(this);

        // touchDown creates a new RecodingDialog on each press, and the later touch callbacks and
        // handlerListener use that instance.
        mBtnRcd.setOnRecordTouchListener(new JobRecordButton.OnRecordTouchListener() {
            @Override
            public void touchUp() {
                recodingDialog.dismissDialog();
                mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
                mBtnRcd.setText("按住输入语音");
            }

            @Override
            public void touchMove(boolean isOutText) {
                if (isOutText) {
                    recodingDialog.showOut();
                } else {
                    recodingDialog.showNow();
                }
            }

            @Override
            public void touchDown() {
                mBtnRcd.setBackgroundResource(R.drawable.recod_bg2);
                mBtnRcd.setText("松开结束语音");
                recodingDialog = new RecodingDialog(HelpQustListActivity.this);
                recodingDialog.showDialog();
                recodingDialog.showRecodingAmin(1);
            }

            @Override
            public void updateTime(long time, boolean isOutText) {
                // At MAX_TIME the recording is ended with finishRecord("max"), which leads to
                // onFinishedRecord and an upload. From MAX_TIME_SENDMESSAGE up to that point the
                // dialog shows time-count state 1.
                if (time >= JobRecordButton.MAX_TIME) {
                    recodingDialog.showTimeCount(0);
                    mBtnRcd.finishRecord("max");
                    ToastUtil.show(getApplicationContext(), "已达到最大录音时间");
                } else if (time >= JobRecordButton.MAX_TIME_SENDMESSAGE) {
                    recodingDialog.showTimeCount(1);
                }
            }

            @Override
            public void updateAmin(int level, long time, boolean isOutText) {
                if (!isOutText) {
                    // Up to MAX_TIME_SENDMESSAGE the level animation runs; after that the time
                    // display replaces it. Nothing is redrawn while the finger is outside the
                    // button.
                    if (time <= JobRecordButton.MAX_TIME_SENDMESSAGE) {
                        recodingDialog.showRecodingAmin(level);
                    } else {
                        recodingDialog.showTime();
                    }
                }
            }
        });
        mBtnRcd.setOnFinishedRecordListener(new JobRecordButton.OnFinishedRecordListener() {

            @Override
            public void onFinishedRecord(String audioPath, float time) {
                // The float duration is cut toward zero, so 4.8 is sent as 4.
                uploadVoice(audioPath, (int) time);
            }
        });
        nameTv = (TextView) findViewById(R.id.help_chat_nameTv);
        deleteTv = (TextView) findViewById(R.id.help_chat_delete);
        deleteTv.setOnClickListener(this);
        contentTv = (TextView) findViewById(R.id.help_chat_contentTv);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        // The list stays hidden until a load shows it.
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(this);
        // Touching the list closes the keyboard and the panel; returning false still lets the list
        // scroll and take item clicks.
        mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
                view.setVisibility(View.GONE);
                return false;
            }
        });
        // Only pull-down does anything: it reloads the replies. Pull-up is empty.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDataList(questionid);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { }
        });
    }

    // 点击空白位置 隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives only touches that no child view consumed. If the decor view does not exist yet,
        // the event is not consumed.
        View decorView = getWindow().peekDecorView();
        if (decorView != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only for the list id; returning false leaves the touch to the view.
        switch (v.getId()) {
            case R.id.listview:
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
                view.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return false;
    }

    private void initData() {
        helpTopLy.setVisibility(View.VISIBLE);
        // The adapter gets the question, this activity and the current userId; parseJson later
        // hands it new data through setList.
        mAdapter = new ProblemRequstAdapter(problemBody, this,userId);
        mAdapter.setList(list);
        mListView.setAdapter(mAdapter);
        // Scrolls to the last row, which after sorting is the reply whose createTime sorts
        // highest.
        mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
        nameTv.setText(problemBody.getTrueName() + "的问题");
        // Only the question's creator sees the delete button and the "我的问题" title. The comparison
        // calls equals on getCreaterId, so that value must be non-null.
        if (problemBody.getCreaterId().equals(userId)) {
            deleteTv.setVisibility(View.VISIBLE);
            nameTv.setText("我的问题");
        } else {
            deleteTv.setVisibility(View.GONE);
            nameTv.setText(problemBody.getTrueName() + "的问题");
        }
        // Any content type other than 1 or 2 leaves both the text and voice views as they were.
        if (problemBody.getContentType() == 1) {// 文本
            contentTv.setVisibility(View.VISIBLE);
            voicelayout.setVisibility(View.GONE);
            contentTv.setText(problemBody.getContent());
            // setTextIsSelectable exists from API 11 on, so the call is guarded.
            if (Build.VERSION.SDK_INT >= 11) {
                contentTv.setTextIsSelectable(true);
            }
        } else if (problemBody.getContentType() == 2) {// 语音
            contentTv.setVisibility(View.GONE);
            voicelayout.setVisibility(View.VISIBLE);
            setVoice(problemBody);
        }
        // Replies are requested every time the header is drawn, so initData is also the entry
        // point for reloading the whole screen.
        getDataList(questionid);
    }

    /**
     * 设置语音
     *
     * @param body 帮帮问题
     */
    private void setVoice(ProblemRequstBodyBean body) {
        // Shows the stored length followed by a double-prime mark.
        voice_text.setText(body.getLength() + "″");
        // For a voice question the content field holds the audio URL.
        final String url = body.getContent();
        voice_speaker.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                // 如果 语音播放在本指定的位置上
                if (ByteUtil.checkFile(ByteUtil.getVoiceName(url))) {
                    try {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(url), voice_speaker, true, -1, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
                        VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {
                            @Override
                            public void start() {
                                voice_text.setTextColor(Color.parseColor("#ffffff"));
                                voice_play.setImageResource(R.drawable.home_item_play);
                            }

                            @Override
                            public void finish() {
                                voice_text.setTextColor(Color.parseColor("#9ac047"));
                                voice_play.setImageResource(R.drawable.home_item_stop);
                            }
                        };
                    } catch (Exception e) {
                        // If playback throws, the label and icon go back to their idle look.
                        e.printStackTrace();
                        voice_text.setTextColor(Color.parseColor("#9ac047"));
                        voice_play.setImageResource(R.drawable.home_item_stop);
                    }
                } else {
                    downloadVoice(url, ByteUtil.getVoiceName(url), voice_speaker);
                }

            }

        });
    }

    /**
     * Writes the downloaded bytes to path and then plays it, using the same listener as a cached
     * file. The request handle joins handles, as every request in this class does.
     */
    private void downloadVoice(String url, final String path, final ImageView imageView) {
        RequestHandle requestHandle = AsyncHttpApi.getInstance(this).download(url, new AsyncHttpResponseHandler() {
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ByteUtil.getFile(bytes, path);
                try {
                    VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(path), voice_speaker, true, -1, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
                    VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {
                        @Override
                        public void start() {
                            voice_text.setTextColor(Color.parseColor("#ffffff"));
                            voice_play.setImageResource(R.drawable.home_item_play);
                        }

                        @Override
                        public void finish() {
                            voice_text.setTextColor(Color.parseColor("#9ac047"));
                            voice_play.setImageResource(R.drawable.home_item_stop);

                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    voice_text.setTextColor(Color.parseColor("#9ac047"));
                    voice_play.setImageResource(R.drawable.home_item_stop);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure nothing is written, so the next tap tries the download again.
                ToastUtil.show(getApplication(), "下载语音失败");
            }
        });
        handles.add(requestHandle);
    }


    /**
     * 加载问题信息
     *
     * @param questionId 问题Id
     */
    private void getQuestData(final int questionId) {
        // Parses the reply into ProblemBean2. A null getData means the server has no such
        // question.
        RequestHandle requestHandle = asyncHttpApi.qustById(questionId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject json) {
                ProblemBean2 bean = JsonUtil.parseJson(json.toString(), ProblemBean2.class);
                problemBody = bean.getData();
                // Until a reply is chosen, replies go to the question creator at the question
                // level (replyType 0).
                toUserId = problemBody != null ? problemBody.getCreaterId() : null;
                replyType = 0;
                if (problemBody != null) {
                    initData();
                } else {
                    // Removes this question's local message rows, passing the same "10001"
                    // argument used by every db call in this class.
                    db.deleteMessageData2QustId(userId, "" + classId, "10001", "" + questionid);
                    if (type != 0) {
                        ToastUtil.showLong(HelpQustListActivity.this, "该条帮帮已被删除");
                        finish();
                    }
                }
            }

            @Override
            protected void onDelete(String msg) {
                // When the handler reports the question deleted, local rows are cleared and the
                // screen closes.
                super.onDelete(msg);
                db.deleteMessageData2QustId(userId, "" + classId, "10001", "" + questionid);
                finish();
            }

            @Override
            protected void onFailure(String msg) {
                ToastUtil.show(HelpQustListActivity.this, msg);
                // Hides the spinner and shows the failure layout; tapping that layout retries
                // through onClick.
                progressLy.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onRestart() {
                // The handler's restart hook repeats the same request for the same id.
                getQuestData(questionId);
            }
        });
        handles.add(requestHandle);
    }

    /**
     * 加载回复列表
     *
     * @param questionId 问题Id
     */
    private void getDataList(final int questionId) {
        // On success, parses and sorts the replies, marks this question's messages in the database
        // and hides the spinner. On failure, the failure layout appears only when no replies are
        // loaded yet, so an already filled list stays on screen.
        RequestHandle requestHandle = asyncHttpApi.reqreplys(questionId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject object) {
                refreshfailureLy.setVisibility(View.GONE);
                parseJson(questionId, object);
                // 更新数据库指定帮帮的未读信息
                db.updateMessage2QustId(userId, "" + classId, "10001", "" + questionid);
                xonLoad();
            }

            @Override
            protected void onDelete(String msg) {
                super.onDelete(msg);
                db.deleteMessageData2QustId(userId, "" + classId, "10001", "" + questionid);
                finish();
            }

            @Override
            protected void onFailure(String message) {
                ToastUtil.show(HelpQustListActivity.this, message);
                if (list == null || list.size() == 0) {
                    mListView.setVisibility(View.GONE);
                    refreshfailureLy.setVisibility(View.VISIBLE);
                }
                xonLoad();
            }

            @Override
            protected void onRestart() {
                getDataList(questionId);
            }
        });
        handles.add(requestHandle);
    }

    /**
     * 解析回复列表
     *
     * @param questionId 问题Id
     * @param json       回复列表数据
     */
    private void parseJson(int questionId, JSONObject json) {
        // Replaces list with the server's data on every call, rather than adding to it.
        Logger.d("test", "reqreplys" + questionId + json.toString());
        ProblemRequstBean bean = JsonUtil.parseJson(json.toString(), ProblemRequstBean.class);
        list = bean.getData();
        if (list == null || list.size() == 0) {
            noLy.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            noLy.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // 排序逻辑
            Comparator<ProblemRequstBodyBean> comparator = new Comparator<ProblemRequstBodyBean>() {
                @Override
                public int compare(ProblemRequstBodyBean arg0, ProblemRequstBodyBean arg1) {
                    String name1 = "" + arg0.getCreateTime();
                    String name2 = "" + arg1.getCreateTime();
                    return name1.compareTo(name2);
                }
            };
            Collections.sort(list, comparator);
            // setList runs before setSelection so that getCount reflects the new rows.
            mAdapter.setList(list);
            mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
        }

    }

    /**
     * 隐藏进度
     */
    private void xonLoad() {
        // Called on both success and failure; onRefreshComplete stops the pull-to-refresh
        // animation.
        isglaod = false;
        progressLy.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mListView.onRefreshComplete();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_chat_delete:
                showDeletePop();
                break;
            case R.id.layout_refresh_failure:
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                // A retry repeats whatever load this screen started with: the question fetch when
                // type is not 0, or only the reply list otherwise.
                if(type!=0){
                    getQuestData(questionid);
                } else {
                    getDataList(questionid);
                }
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.title_right_text:
                // The right title text is shown only when type is not 0 (see onResume), and this
                // check matches that.
                if (type != 0) {
                    Intent intent = new Intent(HelpQustListActivity.this, TeacherDetailJob_MobileAct.class);
                    intent.putExtra("amcontId", amcontId);
                    intent.putExtra("amUserId", amUserId);
                    intent.putExtra("problemId", questionid);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
                break;
            case R.id.send_Bt://发送
                String content = et_sendmessage.getText().toString().trim();
                // The text is trimmed first, so whitespace alone counts as empty. Text is sent as
                // message type 1 with summary 0.
                if (!TextUtils.isEmpty(content)) {
                    customDialog.showToastBgProgress();
                    sendMessage(1, 0, content, questionid);
                } else {
                    ToastUtil.show(HelpQustListActivity.this, "不能发送空白消息");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除问题
     */
    private void delet(final int problemId) {
        // The progress dialog covers the request. Success clears this question's local rows,
        // closes the database and finishes; failure dismisses the dialog and shows the server
        // message; the restart hook retries with the same id.
        customDialog.showToastBgProgress();
        asyncHttpApi.delProblem(problemId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                customDialog.dismiss();
                db.deleteMessageData2QustId(userId, "" + classId, "10001", "" + problemId);
                db.closeDB();// 关闭数据库
                finish();
            }

            @Override
            protected void onFailure(String message) {
                customDialog.dismiss();
                ToastUtil.show(HelpQustListActivity.this, message);
            }

            @Override
            protected void onRestart() {
                delet(problemId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 compresses the fixed test.jpg in the image cache directory into a new file
        // named from System.currentTimeMillis() plus ".jpg", then uploads it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            sendButton.setVisibility(View.GONE);
            // Hides the send button and toggles the panel, swapping the picture icon's background
            // to match.
            if (view.getVisibility() == View.VISIBLE) {// 发送 选择图片 图标
                view.setVisibility(View.GONE);
                picView.setBackgroundResource(R.drawable.chat_pic_button);
            } else {
                picView.setBackgroundResource(R.drawable.chat_picno_button);
                view.setVisibility(View.VISIBLE);
            }
            // An exception here is only printed: nothing is uploaded and no toast appears.
            try {// 压缩图片并上传
                uploadImage2(BitmapCompressUtil.getimage2NewPath(MyApplication.cache_fileimg + "/test.jpg", System.currentTimeMillis() + ".jpg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            sendButton.setVisibility(View.GONE);
            if (view.getVisibility() == View.VISIBLE) {// 发送 选择图片 图标
                view.setVisibility(View.GONE);
                picView.setBackgroundResource(R.drawable.chat_pic_button);
            } else {
                picView.setBackgroundResource(R.drawable.chat_picno_button);
                view.setVisibility(View.VISIBLE);
            }
            // Request 2 turns the returned Uri into a file path with FileUtiles.getPath,
            // compresses it with getimage and uploads it; data must be non-null here.
            String localpath = FileUtiles.getPath(this, data.getData());
            try {// 压缩图片并上传
                uploadImage2(BitmapCompressUtil.getimage(localpath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 帮帮图片上传
     *
     * @param imagePath 图片路径
     */
    private void uploadImage2(final String imagePath) {
        // The progress dialog stays up through the upload. It is closed either by a failure branch
        // here or by sendMessage's callbacks.
        customDialog.showToastBgProgress();
        RequestHandle requestHandle = asyncHttpApi.uploadhelpimg(imagePath, userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                boolean sent = false;
                try {
                    // Success needs "state" equal to "SUCCESS" and an "images" array. Each entry
                    // with isOriginal true sends one type 3 reply holding only the text after the
                    // last slash, so "img/2/a.jpg" becomes "a.jpg". If no entry qualifies, the
                    // failure toast appears.
                    if (!response.isNull("state")) {
                        if (response.getString("state").equals("SUCCESS")) {
                            JSONArray photoArray = response.getJSONArray("images");
                            for (int j = 0; j < photoArray.length(); j++) {
                                JSONObject result = (JSONObject) photoArray.get(j);
                                if (result.getBoolean("isOriginal")) {
                                    String resultPath = result.getString("path");
                                    int num = resultPath.lastIndexOf("/");
                                    String suffix = resultPath.substring(num + 1);
                                    HelpQustListActivity.this.sendMessage(3, 0, suffix, questionid);
                                    sent = true;
                                }
                            }
                        }
                        if (!sent) {
                            customDialog.dismiss();
                            ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
                        }
                    } else {
                        customDialog.dismiss();
                        ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
                    }
                } catch (JSONException e) {
                    customDialog.dismiss();
                    ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
                    e.printStackTrace();
                }
            }

            // The three onFailure overloads cover the string, array and object error bodies that
            // JsonHttpResponseHandler can deliver; each one dismisses the dialog and shows the
            // same toast.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                customDialog.dismiss();
                ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                super.onFailure(i, headers, throwable, jsonArray);
                customDialog.dismiss();
                ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                customDialog.dismiss();
                ToastUtil.show(HelpQustListActivity.this, "图片上传失败");
            }
        });
        handles.add(requestHandle);
    }

    /**
     * Only noPre and error act: both close the recording dialog and reset the button to its idle
     * look, which assumes touchDown has already created recodingDialog. The other callbacks are
     * empty.
     */
    OnRecordHandlerListener handlerListener = new OnRecordHandlerListener() {

        @Override
        public void start() {

        }

        @Override
        public void restore() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void noPre() {
            recodingDialog.dismissDialog();
            mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
            mBtnRcd.setText("按住输入语音");
        }

        @Override
        public void fileError() {


        }

        @Override
        public void error() {
            recodingDialog.dismissDialog();
            mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
            mBtnRcd.setText("按住输入语音");

        }
    };

    /**
     * 帮帮语音上传
     *
     * @param path       语音文件路径
     * @param recordTime 录音时长
     */
    private void uploadVoice(final String path, final int recordTime) {
        // On success, the last path segment of "fileUrl" is sent as a type 2 reply, with
        // recordTime as the summary. For example, "files/abc" is sent as "abc".
        customDialog.showToastBgProgress();
        RequestHandle requestHandle = asyncHttpApi.uphelpFile(path, userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                try {
                    if (!response.isNull("fileUrl")) {
                        String sss = response.getString("fileUrl");
                        int num = sss.lastIndexOf("/");
                        String suffix = sss.substring(num + 1);// 文件名
                        HelpQustListActivity.this.sendMessage(2, recordTime, suffix, questionid);
                    } else {
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }
                } catch (JSONException e) {
                    // A malformed response closes the dialog without a toast.
                    customDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                customDialog.dismiss();
                ToastUtil.show(getApplicationContext(), "上传语音失败");
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                super.onFailure(i, headers, throwable, jsonArray);
                customDialog.dismiss();
                ToastUtil.show(getApplicationContext(), "上传语音失败");
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                customDialog.dismiss();
                ToastUtil.show(getApplicationContext(), "上传语音失败");
            }
        });
        handles.add(requestHandle);
    }

    /**
     * 发送消息
     *
     * @param msgType   内容类型
     * @param summary   语音时长
     * @param content   内容
     * @param problemId 问题Id
     */
    private void sendMessage(final int msgType, final int summary, final String content, final int problemId) {
        // toUserId, replyType and rePlyId are read from the fields when the request is made, so a
        // reply target chosen with setEditHint applies. Types used here are 1 for text, 2 for
        // voice with its length in summary, and 3 for an image file name.
        RequestHandle requestHandle = asyncHttpApi.createReply(toUserId, replyType, summary, msgType, content, problemId, rePlyId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                customDialog.dismiss();
                // 关闭软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);// 强制隐藏软键盘
                et_sendmessage.setText("");
                et_sendmessage.setHint("请输入");
                // After a successful send, the reply state goes back to question level and the
                // list reloads.
                replyType = 0;
                rePlyId = 0;
                isReply = false;
                getDataList(questionid);
                ((ListView) mListView.getRefreshableView()).setSelection(((ListView) mListView.getRefreshableView()).getCount() - 1);
                ToastUtil.showLong(getApplication(), "发送成功");
            }

            @Override
            protected void onDelete(String msg) {
                // Unlike the load handlers, this one clears local rows but leaves the screen open.
                super.onDelete(msg);
                db.deleteMessageData2QustId(userId, "" + classId, "10001", "" + questionid);
            }

            @Override
            protected void onFailure(String message) {
                customDialog.dismiss();
                ToastUtil.show(HelpQustListActivity.this, message);
            }

            @Override
            protected void onRestart() {
                // Retries with exactly the same arguments.
                HelpQustListActivity.this.sendMessage(msgType, summary, content, problemId);
            }
        });
        handles.add(requestHandle);
    }

    /**
     * 回复
     *
     * @param bean 被回复的内容
     */
    public void setEditHint(ProblemRequstBodyBean bean) {
        this.bean = bean;
        // Records when the reply was chosen, so onGlobalLayout will not reset the reply state
        // during the next 500 ms while the keyboard is still opening.
        time = System.currentTimeMillis();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        et_sendmessage.setHint("回复给" + bean.getTrueName());
        replyType = 1;
        toUserId = bean.getCreaterId();
        isReply = true;
        rePlyId = bean.getId();
        et_sendmessage.requestFocus();

        // SHOW_FORCED opens the keyboard even though it was not shown by a user tap on the field.
        imm.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onGlobalLayout() {
        // A gap of more than 100 pixels between the root view and the content root is taken to
        // mean the keyboard is open; for example, heights of 1920 and 1100 give 820. While it is
        // open and a reply is in progress, the reply hint and target are applied again.
        if (activityRootView.getRootView().getHeight() - activityRootView.getHeight() > 100) {
            if (isReply) {
                et_sendmessage.setHint("回复给" + bean.getTrueName());
                replyType = 1;
                toUserId = bean.getCreaterId();
            }
        } else {
            // When the keyboard has closed but reply text has been typed, the reply target is
            // kept.
            if (isReply && et_sendmessage.getText().toString().trim().length() > 0) {
                return;
            }
            // A layout 200 ms after setEditHint keeps the reply state; one 600 ms after it goes
            // back to the question-level hint and target.
            if (System.currentTimeMillis() - time > 500) {
                et_sendmessage.setHint("请输入");
                replyType = 0;

                if (problemBody != null) {
                    toUserId = problemBody.getCreaterId();
                }
                isReply = false;
            }
        }
    }

    /**
     * Set by setEditHint and read by onGlobalLayout; it starts at 0, so the 500 ms guard passes
     * until a reply is first chosen.
     */
    private long time;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is one ahead of the index into the adapter's list, so position 1 maps
        // to index 0.
        ArrayList<ProblemRequstBodyBean> list = mAdapter.getList();
        // Rows created by the current user are skipped, so nobody replies to themselves.
        if(list.get(position - 1).getCreaterId().equals(userId)) return;// 自己的回复不能回复
        setEditHint(mAdapter.getList().get(position - 1));
    }

}
