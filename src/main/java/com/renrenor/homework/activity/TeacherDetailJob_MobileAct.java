/*
 * Shows one homework item in detail. Below it the screen lists either the posted questions
 * (isVideo 0, question board) or the submitted recordings (isVideo 1, reading). onCreate wires
 * every view and popup and takes the item from a serialized HomeWork extra (type 0) or from id
 * extras (types 1 and 2). onResume then fetches the detail and the list over HTTP, and each
 * success callback replaces the shared homeWork or list field and redraws. The current user type
 * decides which bars, edit controls and actions appear, and changes made here are collected in
 * backIntent and returned with RESULT_OK when the screen is left.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.HelpqustAdapter;
import com.renrenor.homework.adapter.HomeWorkImgAdapter;
import com.renrenor.homework.bean.Attachment;
import com.renrenor.homework.bean.DetailJobBean;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.ProblemRequstBean;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.customview.CustomTextView;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.customview.ListViewForScrollView;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.recordutil.JobRecordButton;
import com.renrenor.homework.recordutil.OnRecordHandlerListener;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.RecodingDialog;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.renrenor.homework.tools.VoicePlayUtil.PlayListener;
import com.renrenor.homework.tools.VoicePlayUtil.VOICEPAGE;
import com.kubility.demo.MP3Recorder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师发布的作业
 */

public class TeacherDetailJob_MobileAct extends BaseActivity implements
        OnClickListener, OnItemClickListener, OnLayoutChangeListener {
    private TextView up_timeView, up_textView, typeTv;
    private ImageView headImage;
    private TextView nameTv;
    private DBHelper db;
    // -----------------图文的-----------
    private GrideViewForScrollView gridView;
    private ViewGroup attachmentLayout;
    private View attachmentLayoutView;
    private CustomTextView middle_textView;
    private TextView bottom_timeView;
    // 图文
    private View phototextlayout;
    // 语音
    private View voicelayout;
    private TextView voice_text;
    private ImageView voice_speaker, voice_play;

    private View teacherEditView;
    private TextView deletView, editView;// 老师：编辑，删除
    private View listLy;
    private ListViewForScrollView listView;
    private HelpqustAdapter adapter;

    private TextView allNumView, avgtimeView,
            fujianView;// 老师_3个
    /**
     * The item being shown. It is set from the intent only for type 0 and is replaced by every
     * successful detail request, so click handlers that read it see the latest server copy.
     */
    private HomeWork homeWork;
    /**
     * amcontId identifies the item for list, detail and question requests. amUserId is the
     * per-user record used by the student/parent detail request and by signing. problemId is read
     * only by reqParentDetailJobsByPid. isVideo selects question board (0) or reading (1) for
     * layout, list loading and item clicks.
     */
    private int amcontId, amUserId, problemId, isVideo;
    /**
     * The child values are read from LoginSp in onCreate. childClassId goes to the teacher detail
     * request, and childUserId goes to SubmitActivity and the lookup by problemId. The initial -1
     * and empty strings only hold before onCreate.
     */
    private int childClassId = -1;
    private String childClassName = "";
    private String childUserId = "";
    private String childUserName = "";
    private TextView helpTv, addHelpTv;

    /**
     * Bottom bars for students and parents plus the spinner shown while a list loads; setStatus
     * and the list callbacks switch their visibility.
     */
    private View studentBottomLy, parentBottomLy, progressLy;
    private TextView studentFinishV, studentShaiV, parentFinishV;
    private View refreshfailureLy;

    /**
     * sendBottom is the question input bar, opened by the write link or by the keyboard appearing.
     * noBangbangLy and noVoiceLy are the empty-list views for question-board and reading mode.
     */
    private View sendBottom, noBangbangLy, noVoiceLy;
    private InputMethodManager imm;
    private EditText et_sendmessage;
    private Button sendButton, quxiaoButton;
    private JobRecordButton mBtnRcd;
    private int type;// 0 老师 1家长帮帮会的 2家长-语音

    private ImageView recordBtn;
    private TextView toastText;
    /**
     * Copied from homeWork in setUi only when homeWork is already present, which happens only for
     * type 0. secContId is sent with every new question from newhelp, so for types 1 and 2 it
     * stays 0.
     */
    private int secContId, friContId;// 帮帮会空参数
    public static long MAX_TIME = 120 * 1000;// 录音的最大时长
    public static long MIN_INTERVAL_TIME = 2000;// 录音的最小时长
    /**
     * With the values above this works out to 120000 - 10000 = 110000 ms, i.e. the last ten
     * seconds of the allowed length.
     */
    public static long MAX_TIME_SENDMESSAGE = MAX_TIME - 10 * 1000;// 开始倒计时提示的时长
    private TextView timeText;
    private View luyinbottom;
    private TextView deletTv, sendTv;

    private MP3Recorder recorder;
    /**
     * Path of the current reading file, built in startRecording from the audio cache directory and
     * the current milliseconds. It is set to null after a successful delete.
     */
    private String filePath;
    /**
     * startTime is the base the timer measures from. time is the measured length in ms, updated
     * only by task and zeroed by toLangdu and before each new recording.
     */
    private long startTime;
    private long time;
    AnimationDrawable animationDrawable;
    /**
     * Static, so shared by every instance of this screen. task sets it on each tick to a random
     * value from 2 to 6, because nextInt(5) gives 0 to 4 and 2 is added.
     */
    static int index = 1;// 录音是数字变量
    /**
     * Backs the list adapter and is also indexed by onItemClick. List requests replace the
     * reference instead of changing it, so every replacement must be passed to adapter.setList to
     * keep the field and the adapter on the same data.
     */
    private ArrayList<ProblemRequstBodyBean> list = new ArrayList<ProblemRequstBodyBean>();
    private PopupWindow qianziPopupWindow, luYinPopupWindow;
    PopupWindow mDeletPopupWindow;
    private ImageView qianziIv;
    private TextView qianziText;
    /**
     * State of the reading recorder. It is 0 when idle (set by toLangdu), 1 while recording (set
     * by startRecording) and 2 when a recording is kept and waits to be played, deleted or sent
     * (set by stopRecording). The microphone click, the timer and the popup's dismiss listener all
     * branch on it.
     */
    private int luyinType = 0;
    // ------------软键盘----------
    private View activityRootView;
    private int screenHeight = 0;// 屏幕高度
    private int keyHeight = 0;// 软键盘高度
    /**
     * setbackIntent fills backIntent and sets isChanged. The back key and the title back button
     * return RESULT_OK with backIntent only when isChanged is true. An edit result sets isChanged
     * without creating backIntent, so that result can carry no data.
     */
    private Intent backIntent;
    private boolean isChanged;

    /**
     * Receives MP3Recorder's messages; onCreate registers it with setHandle. Codes 1, 3, 4 and 2
     * are passed to handlerListener's start, pause, restore and stop. Codes -1, -2, -4, -5 and -6
     * reset the reading popup, -3 and -7 go to luyinerror, and any other code is ignored.
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (handlerListener != null)
                        handlerListener.start();
                    break;
                case 3:
                    if (handlerListener != null)
                        handlerListener.pause();
                    break;

                case 4:
                    if (handlerListener != null)
                        handlerListener.restore();
                    break;
                case 2:
                    if (handlerListener != null)
                        handlerListener.stop();
                    break;

                case -1:
                    toLangdu();
                    break;
                case -2:
                    toLangdu();
                    break;
                case -4:
                    toLangdu();
                    break;
                case -5:
                    toLangdu();
                    break;
                case -6:
                    toLangdu();
                    break;
                case -7:
                    luyinerror();
                    break;
                case -3:
                    luyinerror();
                    break;
            }

        }
    };

    /**
     * Deletes the partial recording, resets the popup, then shows a dialog that points the user to
     * system settings to allow the microphone. The try keeps a null filePath, which makes the File
     * constructor throw NullPointerException, from stopping the reset and the dialog.
     */
    private void luyinerror() {
        try {
            File f = new File(filePath);
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        toLangdu();
        BanBenDialog.Builder builder = new BanBenDialog.Builder(this);
        builder.setTitle("录音权限被禁止");
        builder.setMessage("请在设置>应用管理>帮帮会中开启麦克风权限");
        builder.setR(R.drawable.tishi);
        // The positive button only closes the dialog. The negative one closes it and opens the
        // general system settings screen.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("去设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_SETTINGS); // 系统设置
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_teacher_detailjob_mobile);
        db = new DBHelper(this);
        isChanged = false;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        recorder = new MP3Recorder();
        recorder.setHandle(handler2);
        type = getIntent().getIntExtra("type", 0);
        childClassName = LoginSp.getInstance(this).getChildClass().getName();
        childClassId = LoginSp.getInstance(this).getChildClass().getId();
        childUserId = LoginSp.getInstance(this).getChildUser().getUserId();
        childUserName = LoginSp.getInstance(this).getChildUser()
                .getStudentName();

        initView();
        initDeletPop();
        initTeacherBottom();
        initParentBottom();
        initHelpView();
        initSendBottom();

        iniluyinPo();
        iniQianziPo();
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度

        // Example: on a 1920-pixel-high screen keyHeight is 640, so onLayoutChange treats only a
        // change in height of more than 640 pixels as the keyboard opening or closing.
        keyHeight = screenHeight / 3;// 软件盘的高度估算为的是屏幕1/3
        activityRootView = findViewById(R.id.work_detail_root);
        if (type == 0) {
            // Only this branch has the item before any request, so only type 0 draws content
            // immediately. Types 1 and 2 wait for the detail request started in onResume.
            homeWork = (HomeWork) getIntent().getSerializableExtra("homework");
            isVideo = homeWork.getIsVideo();
            amcontId = homeWork.getAmId();
            amUserId = homeWork.getAmUserId();
            setUi();
        } else if (type == 1) {// 家长-帮帮会，没有isVideo，0是帮帮会
            isVideo = 0;
            amcontId = getIntent().getIntExtra("amcontId", 0);
            amUserId = getIntent().getIntExtra("amUserId", 0);
            problemId = getIntent().getIntExtra("problemId", 0);

            setUi();

        } else if (type == 2) {// 家长-语音
            isVideo = 1;
            amcontId = getIntent().getIntExtra("amcontId", 0);
            amUserId = getIntent().getIntExtra("amUserId", 0);

            setUi();
        }

    }


    /**
     * Switches the layout to question-board or reading mode from isVideo. When homeWork is already
     * known it copies the container ids and draws the content. It then shows the teacher or
     * non-teacher bottom area and creates the list adapter over the current list, which the list
     * callbacks later refill.
     */
    private void setUi() {
        if (isVideo == 0) {// 0是帮帮会
            findViewById(R.id.item_work_detailjob_fujian_ly2).setVisibility(
                    View.VISIBLE);
            helpTv.setText("帮帮问题");
            // The upload link in the title bar is offered only to students, and only for
            // question-board items.
            if (MyApplication.currentUserType.equals("student")) {
                studentShaiV.setVisibility(View.VISIBLE);
            } else {
                studentShaiV.setVisibility(View.GONE);
            }
        } else {// 1 是语音
            findViewById(R.id.item_work_detailjob_fujian_ly2).setVisibility(
                    View.GONE);
            addHelpTv.setVisibility(View.GONE);
            helpTv.setText("作业录音");
            studentShaiV.setVisibility(View.GONE);
        }
        if (homeWork != null) {
            friContId = homeWork.getFriContId();
            secContId = homeWork.getSecContId();
            setContent2UI();
        }
        if (MyApplication.currentUserType.equals("teacher")) {
            findViewById(R.id.include_parents).setVisibility(View.GONE);
            findViewById(R.id.home_teacher_tetail_bottom).setVisibility(
                    View.VISIBLE);
        } else {
            findViewById(R.id.include_parents).setVisibility(View.VISIBLE);
            findViewById(R.id.home_teacher_tetail_bottom).setVisibility(
                    View.GONE);
        }
        // The adapter receives userId and the current list reference. Later list responses replace
        // that reference and hand it over again with setList.
        adapter = new HelpqustAdapter(this, userId);
        adapter.setList(list);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRootView.addOnLayoutChangeListener(this);
        if (!MyApplication.currentUserType.equals("teacher")) {// 非老师身份
            if (isVideo == 0) {// 0是帮帮会
                if (type == 1) {// 1家长帮帮会的 2家长-语音
                    reqParentDetailJobsByPid();
                } else {
                    reqParentDetailJobs();
                }
            } else {// 1 是语音
                reqParentDetailJobs();
            }
        } else {
            reqTeacherDetailJobs();
        }
        if (isVideo == 0) {// 0是帮帮会
            resumeHelp();
        } else {// 1 是语音
            getLangduList(amcontId);
        }

    }

    /**
     * Reloads the question list for amcontId; called from onResume and after an edit result.
     */
    private void resumeHelp() {
        getDataList(amcontId);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Builds the full-screen delete confirmation once; showDeletPop only toggles it. Tapping the
     * dimmed area or cancel closes it. Confirm closes it and deletes the item, reading homeWork's
     * id at click time rather than when the popup is built.
     */
    private void initDeletPop() {
        LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflaterDl.inflate(R.layout.delete_popup_window, null);

        mDeletPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // An empty BitmapDrawable background is commonly set so that outside touches and the back
        // key can dismiss a PopupWindow on older Android versions.
        mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);

        Button bt_ok = (Button) layout.findViewById(R.id.btn_pop_ok);
        Button btn_no = (Button) layout.findViewById(R.id.btn_pop_no);

        bt_ok.setText("删除");
        btn_no.setText("取消");
        layout.findViewById(R.id.delet_pop_ly).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();

            }
        });
        bt_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();

                delet(homeWork.getAmId());
            }
        });


        btn_no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
    }

    /**
     * Hides the message field's keyboard first so it does not stay over the popup. A second call
     * while the popup is shown closes it. setFocusable(true) before showing lets the popup receive
     * the back key.
     */
    private void showDeletPop() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
     * Builds the reading recorder popup once. The microphone image and the delete and send labels
     * all go through this activity's onClick, where luyinType decides what happens. Any way of
     * closing the popup runs the dismiss listener, which ends and throws away an unsent recording.
     */
    private void iniluyinPo() {
        LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflaterDl.inflate(R.layout.pop_luyin, null);

        luYinPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        luYinPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        luYinPopupWindow.setAnimationStyle(R.style.anim_pop);

        recordBtn = (ImageView) layout.findViewById(R.id.pop_luyin_img);
        timeText = (TextView) layout.findViewById(R.id.pop_luyin_time);
        toastText = (TextView) layout.findViewById(R.id.pop_luyin_toast);
        toastText.setText(Html
                .fromHtml("准备好了吗？<font color=#f84545>单击</font>话筒开始朗读吧！"));
        recordBtn.setOnClickListener(this);

        luyinbottom = layout.findViewById(R.id.pop_luyin_bottom);
        deletTv = (TextView) layout.findViewById(R.id.pop_luyin_delet);
        sendTv = (TextView) layout.findViewById(R.id.pop_luyin_send);
        deletTv.setOnClickListener(this);
        sendTv.setOnClickListener(this);

        toastText.setVisibility(View.VISIBLE);
        luyinbottom.setVisibility(View.GONE);

        layout.findViewById(R.id.pop_luyin_ly).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                luYinPopupWindow.dismiss();
            }
        });
        // A recording still in progress is stopped first. stopRecording deletes a too-short file
        // and sets luyinType back to 0, so the next check then skips. A kept recording (luyinType
        // 2) has its file deleted and the popup reset. After a successful send, submitLangDuWork
        // dismisses the popup, so the local copy is deleted here as well. If the file is already
        // gone, nothing is reset.
        luYinPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (luyinType == 1) {
                    stopRecording();
                }

                if (luyinType > 0) {
                    File fp = new File(filePath);
                    if (fp.exists()) {
                        if (fp.delete()) {
                            filePath = null;
                            toLangdu();
                        } else {
                            ToastUtil.show(getApplication(), "删除失败");
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds the signing popup. A long press on the fingerprint image swaps the image and sends
     * the signature request; tapping the background closes it. Returning false leaves the long
     * press unconsumed.
     */
    private void iniQianziPo() {
        LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflaterDl.inflate(R.layout.pop_qianzi, null);
        qianziPopupWindow = new PopupWindow(layout,
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        qianziPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        qianziPopupWindow.setAnimationStyle(R.style.anim_pop);

        qianziIv = (ImageView) layout.findViewById(R.id.pop_qianzi_img);
        qianziText = (TextView) layout.findViewById(R.id.pop_qianzi_tv);

        qianziIv.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                qianziIv.setImageResource(R.drawable.zhiwen2);
                sig();

                return false;
            }
        });
        layout.findViewById(R.id.pop_qianzi_ly).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                qianziPopupWindow.dismiss();
            }
        });

    }

    /**
     * Logs a "sign" analytics event, then signs using homeWork's per-user record id and take time,
     * so homeWork must already be loaded.
     */
    private void sig() {
        MobclickAgent.onEvent(this, "sign");
        sign(homeWork.getAmUserId(), homeWork.getTakeTime());
    }

    /**
     * luyinType is set to 1 before anything else because the timer keeps rescheduling only while
     * it is 1. startTime is placed 250 ms ahead of now, so the measured length is 250 ms less than
     * the real time. The first tick comes after one second and later ticks every 200 ms.
     */
    private void startRecording() {
        luyinType = 1;
        filePath = MyApplication.cache_fileaudio + System.currentTimeMillis()
                + ".mp3";
        recorder.saveMP3RecorderPath(filePath);
        recorder.start();

        startTime = System.currentTimeMillis() + 250;
        handler.postDelayed(task, 1 * 1000);
        recordBtn.setImageResource(R.drawable.langdu_animlist);
        animationDrawable = (AnimationDrawable) recordBtn.getDrawable();
        animationDrawable.start();
        toastText.setText(Html.fromHtml("<font color=#f84545>单击</font>话筒结束朗读"));
    }

    /**
     * Stops the recorder and the animation, then judges the length from time, which only the timer
     * updates. Example: a stop 1.5 s in sees ticks at 1000, 1200 and 1400 ms measured as 750, 950
     * and 1150. Since 1150 is below 2000, the file is deleted and the popup reset. A stop at 10 s
     * sees about 9750 ms, so luyinType becomes 2 and the delete and send controls appear.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.stopfinally();
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        if (time < MIN_INTERVAL_TIME) {
            ToastUtil.show(this, "时间太短！");
            try {
                File f = new File(filePath);
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            toLangdu();
        } else {

            luyinType = 2;
            toastText.setVisibility(View.GONE);
            luyinbottom.setVisibility(View.VISIBLE);
            recordBtn.setImageResource(R.drawable.langdu_no_play);

        }
    }

    /**
     * Plays the local recording with recordBtn as the animated view when ByteUtil.checkFile
     * accepts the file. A playback exception resets the image to its not-playing state; a missing
     * file only shows a toast.
     */
    private void playVoice() {
        if (ByteUtil.checkFile(new File(filePath))) {
            try {
                VoicePlayUtil.playVoicelocal(filePath, recordBtn, true, -1,
                        VOICEPAGE.LANGDUPLAY);
            } catch (Exception e) {
                e.printStackTrace();
                recordBtn.setImageResource(R.drawable.langdu_no_play);
            }

        } else {
            ToastUtil.show(getApplication(), "录音文件不存在");
        }
    }

    /**
     * 录音定时器
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself before doing the work so that ticks stay 200 ms apart. Once luyinType
     * leaves 1, the next run does nothing and the chain ends. Reaching MAX_TIME stops the
     * recording as a user stop would; since 120000 ms is far above the minimum, luyinType becomes
     * 2.
     */
    private Runnable task = new Runnable() {
        public void run() {
            if (luyinType == 1) {
                handler.postDelayed(this, 200);
                time = System.currentTimeMillis() - startTime;

                index = new Random().nextInt(5) + 2;
                // Whole seconds by integer division, e.g. a time of 9750 ms shows 9″.
                timeText.setText(time / 1000 + "″");
                if (time >= MAX_TIME) {
                    stopRecording();
                    ToastUtil.show(getApplicationContext(), "已达到最大录音时间");
                }

            }
        }
    };

    /**
     * Returns the popup to idle: luyinType 0, the idle microphone image and prompt, no delete/send
     * bar, and a zero length display. It never touches the file, so callers delete it first when
     * needed.
     */
    private void toLangdu() {
        luyinType = 0;
        recordBtn.setImageResource(R.drawable.langdu);
        toastText.setText(Html
                .fromHtml("准备好了吗？<font color=#f84545>单击</font>话筒开始朗读吧！"));
        toastText.setVisibility(View.VISIBLE);
        luyinbottom.setVisibility(View.GONE);
        time = 0L;
        timeText.setText(time / 1000 + "″");
    }

    /**
     * 初始化控件
     */
    private void initView() {
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("作业详情");
        // 顶部作业详情
        headImage = (ImageView) findViewById(R.id.item_work_headimg);
        up_timeView = (TextView) findViewById(R.id.item_work_creattime);
        up_textView = (TextView) findViewById(R.id.item_work_title_text);
        typeTv = (TextView) findViewById(R.id.item_work_overtime_img);
        nameTv = (TextView) findViewById(R.id.item_work_userName);

        gridView = (GrideViewForScrollView) findViewById(R.id.item_work_grid);
        gridView.setFocusable(false);
        attachmentLayout = (ViewGroup) findViewById(R.id.item_work_attachment_ly2);
        attachmentLayoutView = findViewById(R.id.item_work_attachment_ly);
        middle_textView = (CustomTextView) findViewById(R.id.item_work_text);
        if (Build.VERSION.SDK_INT >= 11) {
            middle_textView.setTextIsSelectable(true);
        }
        bottom_timeView = (TextView) findViewById(R.id.item_work_bottom_finishtime);
        // 图文布局
        phototextlayout = findViewById(R.id.item_work_phototextlayout);
        // 语音布局
        voicelayout = findViewById(R.id.item_work_voicelayout);
        voice_text = (TextView) findViewById(R.id.item_work_voice_text);
        voice_speaker = (ImageView) findViewById(R.id.item_work_voice);
        voice_play = (ImageView) findViewById(R.id.item_work_play);

        // 编辑按钮
        teacherEditView = findViewById(R.id.item_work_teacherEdit_Ly);
        deletView = (TextView) findViewById(R.id.item_work_delete);
        editView = (TextView) findViewById(R.id.item_work_write);
        deletView.setOnClickListener(this);
        editView.setOnClickListener(this);

        if (MyApplication.currentUserType.equals("teacher")) {
            teacherEditView.setVisibility(View.VISIBLE);
        } else {
            teacherEditView.setVisibility(View.GONE);
        }

    }

    /**
     * 老师的底部
     */
    private void initTeacherBottom() {
        allNumView = (TextView) findViewById(R.id.item_work_finishNum);
        avgtimeView = (TextView) findViewById(R.id.item_work_avgtime);
        fujianView = (TextView) findViewById(R.id.item_work_fujianNum);

        findViewById(R.id.item_work_detailjob_avgtime_ly).setOnClickListener(
                this);
        findViewById(R.id.item_work_detailjob_people_ly).setOnClickListener(
                this);
        findViewById(R.id.item_work_detailjob_fujian_ly).setOnClickListener(
                this);

    }

    /**
     * Picks the bottom bar by user type. Students get the finish/record button and the upload link
     * in the title bar's right text; parents get the sign bar. For teachers neither branch runs,
     * and setUi later hides the non-teacher area.
     */
    private void initParentBottom() {
        // 学生身份
        studentBottomLy = findViewById(R.id.student_bottom_ly);
        studentFinishV = (TextView) findViewById(R.id.student_bottom_finish);
        studentShaiV = (TextView) findViewById(R.id.title_right_text);
        studentShaiV.setText("上传作业");

        studentFinishV.setOnClickListener(this);
        studentShaiV.setOnClickListener(this);
        // 家长身份
        parentBottomLy = findViewById(R.id.parent_bottom_ly);
        parentFinishV = (TextView) findViewById(R.id.parent_bottom_finish);
        parentFinishV.setOnClickListener(this);
        // 筛选查看列表，老师是findViewById(R.id.item_work_detailjob_fujian_ly)，学身家是title上
        if (MyApplication.currentUserType.equals("student")) {
            studentBottomLy.setVisibility(View.VISIBLE);
            studentShaiV.setVisibility(View.VISIBLE);
        } else if (MyApplication.currentUserType
                .equals("parents")) {
            parentBottomLy.setVisibility(View.VISIBLE);
            studentShaiV.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the list and its empty, progress and failure views; the failure view works as a retry
     * button in onClick. The write link that opens the question input bar is offered only to
     * non-teachers.
     */
    private void initHelpView() {
        refreshfailureLy = (LinearLayout) findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        noBangbangLy = findViewById(R.id.layout_nobangbang);
        noVoiceLy = findViewById(R.id.layout_novoice);
        progressLy = findViewById(R.id.layout_progress);

        listView = (ListViewForScrollView) findViewById(R.id.hlepqust_list_listview);
        listLy = findViewById(R.id.hlepqust_list_listviewLy);
        listView.setOnItemClickListener(this);
        // 底部帮帮会列表
        helpTv = (TextView) findViewById(R.id.help_tv);
        addHelpTv = (TextView) findViewById(R.id.help_writetv);
        addHelpTv.setOnClickListener(this);

        if (!MyApplication.currentUserType.equals("teacher")) {
            addHelpTv.setVisibility(View.VISIBLE);
        } else {
            addHelpTv.setVisibility(View.GONE);
        }
        // Touching the list hides the keyboard and the input bar. Returning false lets the list
        // still scroll and receive item clicks.
        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(
                        et_sendmessage.getWindowToken(), 0); // 强制隐藏键盘

                sendBottom.setVisibility(View.GONE);
                return false;
            }
        });

    }

    /**
     * Wires the question input bar. The text is checked against a limit of 300 by Util.checkMax,
     * and there are send and cancel buttons. JobRecordButton's touch callbacks drive a
     * RecodingDialog, and its finished recording is uploaded through uploadVoice.
     */
    private void initSendBottom() {
        mBtnRcd = (JobRecordButton) findViewById(R.id.btn_rcd);
        mBtnRcd.setHandlerListener(handlerListener);
        et_sendmessage = (EditText) findViewById(R.id.et_message);
        sendBottom = findViewById(R.id.layout_bottom);
        // 限制发布字数
        et_sendmessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Util.checkMax(TeacherDetailJob_MobileAct.this, s, et_sendmessage, 300, this);

            }
        });
        // 底部发送按钮
        sendButton = (Button) findViewById(R.id.send_Bt);
        sendButton.setOnClickListener(this);
        quxiaoButton = (Button) findViewById(R.id.quxiao_Bt);
        quxiaoButton.setOnClickListener(this);


        // 绑定时间回调
        mBtnRcd.setOnRecordTouchListener(new JobRecordButton.OnRecordTouchListener() {

            @Override
            public void touchUp() {
                recodingDialog.dismissDialog();
                mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
                mBtnRcd.setTextColor(Color.parseColor("#8e8e8e"));
                mBtnRcd.setText("按住输入语音");
            }

            @Override
            public void touchMove(boolean moveOut) {
                if (moveOut) {
                    recodingDialog.showOut();
                } else {
                    recodingDialog.showNow();
                }
            }


            @Override
            public void touchDown() {
                mBtnRcd.setBackgroundResource(R.drawable.recod_bg2);
                mBtnRcd.setTextColor(Color.parseColor("#8e8e8e"));
                mBtnRcd.setText("松开结束语音");
                recodingDialog = new RecodingDialog(TeacherDetailJob_MobileAct.this);
                recodingDialog.showDialog();
                recodingDialog.showRecodingAmin(1);
            }

            @Override
            public void updateAmin(int level, long time, boolean isCancel) {
                // 录音的音量大小回调，level为音量级数
                if (!isCancel) {
                    if (time <= JobRecordButton.MAX_TIME_SENDMESSAGE) {
                        recodingDialog.showRecodingAmin(level);
                    } else {
                        recodingDialog.showTime();
                    }
                }
            }

            @Override
            public void updateTime(long time, boolean isCancel) {
                // 录音的时长更新回调
                if (time >= JobRecordButton.MAX_TIME) {
                    recodingDialog.showTimeCount(0);


                    mBtnRcd.finishRecord("max");
                    ToastUtil.show(getApplicationContext(), "已达到最大录音时间");
                } else if (time >= JobRecordButton.MAX_TIME_SENDMESSAGE) {
                    recodingDialog.showTimeCount(1);
                }
            }

        });
        mBtnRcd.setOnFinishedRecordListener(new JobRecordButton.OnFinishedRecordListener() {

            @Override
            public void onFinishedRecord(String audioPath, float time) {
                // The float length is truncated before upload, e.g. 12.8 seconds becomes 12.
                int itime = (int) time;
                uploadVoice(audioPath, itime);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (homeWork != null) {
            homeWork.getIsVideo();
        }
        db.closeDB();
        super.onDestroy();
    }

    /**
     * Fills every part of the detail from homeWork; each caller checks it is non-null first.
     * Example: finishNum 3 and totalNum 30 render as 3/30 with the 3 in red. Average time is shown
     * in minutes for question-board items and in seconds for reading items. For teachers the edit
     * control disappears once anyone has finished; for picture-and-text items it also disappears
     * once the item is over time, and voice items never offer it.
     */
    private void setContent2UI() {
        // ---------设置作业详情内容---------------

        up_timeView.setText(DateTool.format(homeWork.getCreateTime()));
        up_textView.setText(homeWork.getTitle());
        ImageLoader.getInstance().displayImage(homeWork.getUserIcon(),
                headImage,
                BitmapUtil
                        .getDisplayImageOptions(R.drawable.icon_person_small),
                null);
        bottom_timeView.setText("请在"
                + DateTool.getfinishTime(homeWork.getFinishTime())
                + "前完成作业");
        allNumView.setText(Html.fromHtml("<font  color=#f84545>"
                + homeWork.getFinishNum() + "</font>/" + homeWork.getTotalNum()));
        if (homeWork.getIsVideo() == 0) {
            avgtimeView.setText(homeWork.getAvgTime() + "分钟");
        } else
            avgtimeView.setText(homeWork.getAvgTime() + "秒");

        // -----------老师编辑-------
        if (MyApplication.currentUserType.equals("teacher")) {
            if (homeWork.getFinishNum() > 0) {
                editView.setVisibility(View.GONE);
            } else {
                editView.setVisibility(View.VISIBLE);
            }
        } else {
            teacherEditView.setVisibility(View.GONE);
        }
        fujianView.setText("" + homeWork.getAttachNum());
        nameTv.setText(homeWork.getTrueName());
        // 非老师身份显示完成状态
        if (!MyApplication.currentUserType.equals("teacher")) {
            setStatus();
        }

        final int contentType = homeWork.getContentType();
        if (contentType == 1) {// 1 图文 2 语音
            // 添加图文数据
            voicelayout.setVisibility(View.GONE);
            phototextlayout.setVisibility(View.VISIBLE);
            setPhotoText(homeWork);

            if (MyApplication.currentUserType.equals("teacher")) {
                if (homeWork.getOverTime() == 0) {
                    if (homeWork.getFinishNum() > 0) {
                        editView.setVisibility(View.GONE);
                    } else {
                        editView.setVisibility(View.VISIBLE);
                    }

                } else {
                    editView.setVisibility(View.GONE);
                }
            } else {
                teacherEditView.setVisibility(View.GONE);
            }
        }
        if (contentType == 2) {
            voicelayout.setVisibility(View.VISIBLE);
            phototextlayout.setVisibility(View.GONE);
            setVoice(homeWork);
            editView.setVisibility(View.GONE);
        }

    }

    /**
     * 语音
     */
    private void setVoice(HomeWork homeWork) {
        voice_text.setText(homeWork.getLength() + "″");
        final String url = homeWork.getAmContent();
        voicelayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ByteUtil.checkFile(ByteUtil.getVoiceName(url))) {
                    try {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(url),
                                voice_speaker, true, -1,
                                VOICEPAGE.HOMEWORKFEED);
                        VoicePlayUtil.listener = new PlayListener() {

                            @Override
                            public void start() {
                                voice_text.setTextColor(Color
                                        .parseColor("#ffffff"));
                                voice_play
                                        .setImageResource(R.drawable.home_item_play);
                            }

                            @Override
                            public void finish() {
                                voice_text.setTextColor(Color
                                        .parseColor("#9ac047"));
                                voice_play
                                        .setImageResource(R.drawable.home_item_stop);
                            }
                        };
                    } catch (Exception e) {
                        e.printStackTrace();
                        voice_text.setTextColor(Color.parseColor("#9ac047"));
                        voice_play
                                .setImageResource(R.drawable.home_item_stop);
                    }

                } else {
                    downloadVoice(url, ByteUtil.getVoiceName(url),
                            voice_speaker);
                }
            }
        });

    }

    /**
     * Saves the downloaded bytes to path, then plays them with the same start and finish coloring
     * as setVoice. A failed download only shows a toast, and the handle is kept in handles like
     * the other requests here.
     */
    private void downloadVoice(final String url, final String path,
                               final ImageView view) {
        RequestHandle handle = AsyncHttpApi.getInstance(this).download(url,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        ByteUtil.getFile(responseBody, path);
                        try {
                            VoicePlayUtil.playVoiceUrl(
                                    ByteUtil.getVoiceName(path), voice_speaker,
                                    true, -1, VOICEPAGE.HOMEWORKFEED);
                            VoicePlayUtil.listener = new PlayListener() {

                                @Override
                                public void start() {
                                    voice_text.setTextColor(Color
                                            .parseColor("#ffffff"));
                                    voice_play
                                            .setImageResource(R.drawable.home_item_play);
                                }

                                @Override
                                public void finish() {
                                    voice_text.setTextColor(Color
                                            .parseColor("#9ac047"));
                                    voice_play
                                            .setImageResource(R.drawable.home_item_stop);
                                }
                            };
                        } catch (Exception e) {
                            e.printStackTrace();
                            voice_text
                                    .setTextColor(Color.parseColor("#9ac047"));
                            voice_play
                                    .setImageResource(R.drawable.home_item_stop);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        ToastUtil.show(getApplication(), "下载语音失败");

                    }
                });
        handles.add(handle);
    }

    /**
     * 图文
     */
    private void setPhotoText(HomeWork homeWork) {
        ArrayList<String> imgUrls = homeWork.getImageUrls();
        // 加载图片开始

        if (imgUrls != null && imgUrls.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            HomeWorkImgAdapter adapter = new HomeWorkImgAdapter(this, false,
                    imgUrls);
            adapter.setList(imgUrls);
            gridView.setAdapter(adapter);
        } else {
            gridView.setVisibility(View.GONE);
        }

        // 加载图片结束
        String text = homeWork.getAmContent();
        if (!TextUtils.isEmpty(text)) {
            middle_textView.setVisibility(View.VISIBLE);
        } else {
            middle_textView.setVisibility(View.GONE);
        }
        middle_textView.setText(text);

        ArrayList<Attachment> attachs = homeWork.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            attachmentLayout.removeAllViews();
            for (int i = 0; i < attachs.size(); i++) {
                final String url = attachs.get(i).getAttachmURL();
                attachmentLayoutView.setVisibility(View.VISIBLE);
                View view = LayoutInflater.from(TeacherDetailJob_MobileAct.this)
                        .inflate(R.layout.homework_attachment, null);
                TextView tv = (TextView) view
                        .findViewById(R.id.item_work_attachment_name);
                tv.setText(attachs.get(i).getAttachmName());
                attachmentLayout.addView(view);
                tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openAttachment(url);
                    }
                });
            }
        } else {
            attachmentLayoutView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.help_writetv:
                // Shows the input bar; the text field takes focus only while the voice button area
                // is hidden.
                sendBottom.setVisibility(View.VISIBLE);

                if (findViewById(R.id.voice_bt_ly).getVisibility() == View.GONE) {
                    et_sendmessage.requestFocus();
                }
                break;
            case R.id.send_Bt:
                // The text is trimmed, so input made only of spaces counts as empty. The progress
                // dialog shown here is dismissed by newhelp's callbacks. Parents and everyone else
                // log different analytics events, and type 1 with length 0 marks a text question.
                String s = et_sendmessage.getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    customDialog.showToastBgProgress();
                    //添加友盟统计
                    if (MyApplication.currentUserType.equals("parents")) {
                        MobclickAgent.onEvent(this, "parent_submithelp");
                    } else {
                        MobclickAgent.onEvent(this, "student_submithelp");
                    }
                    newhelp(1, s, 0);
                } else {
                    ToastUtil.show(getApplication(), "文字不能为空");

                }
                break;
            case R.id.quxiao_Bt:
                sendBottom.setVisibility(View.GONE);

                break;
            case R.id.layout_refresh_failure:
                // Retry after a failed list load: shows the spinner and reloads whichever list
                // matches isVideo.
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                if (isVideo == 0) {
                    noBangbangLy.setVisibility(View.GONE);
                    getDataList(amcontId);
                } else {
                    noVoiceLy.setVisibility(View.GONE);
                    getLangduList(amcontId);
                }
                break;
            case R.id.parent_bottom_finish:
                // Toggles the signing popup; the actual signing happens on a long press inside it.
                if (qianziPopupWindow.isShowing()) {
                    qianziPopupWindow.dismiss();
                } else {

                    qianziPopupWindow.setFocusable(true);
                    qianziPopupWindow.showAtLocation((View) findViewById(R.id.title_back),
                            Gravity.BOTTOM, 0, 0);

                }

                break;
            case R.id.student_bottom_finish:
                // Nothing happens until the detail is loaded. Question-board items open
                // SubmitActivity with request code 1, which onActivityResult handles; reading
                // items toggle the recording popup instead.
                if (homeWork == null) {
                    break;
                }
                //添加友盟统计
                MobclickAgent.onEvent(this, "student_submitwork");
                if (homeWork.getIsVideo() == 0) {
                    intent.setClass(TeacherDetailJob_MobileAct.this,
                            SubmitActivity.class);
                    intent.putExtra("title", "提交作业");
                    intent.putExtra("childId", childUserId);
                    intent.putExtra("amUserId", homeWork.getAmUserId());
                    intent.putExtra("time", 0 + "");
                    startActivityForResult(intent, 1);
                } else {
                    if (luYinPopupWindow.isShowing()) {
                        luYinPopupWindow.dismiss();
                    } else {
                        luYinPopupWindow.setFocusable(true);
                        luYinPopupWindow.showAtLocation(
                                (View) findViewById(R.id.title_back), Gravity.BOTTOM,
                                0, 0);

                    }
                }
                break;
            case R.id.item_work_delete:
                showDeletPop();
                break;
            case R.id.pop_luyin_img:
                // Acts by luyinType. At 0 a recording starts only if recorder.isCanRecord() is
                // true, and the flag is cleared first so that a second tap cannot start another.
                // At 1 the stop comes after a 200 ms delay; at 2 the saved file is played. time is
                // zeroed before starting so stopRecording never sees the previous recording's
                // length.
                if (luyinType == 0) {
                    if (recorder != null && recorder.isCanRecord()) {
                        time = 0L;
                        recorder.setCanRecord(false);
                        startRecording();
                    } else {
                        return;
                    }

                } else if (luyinType == 1) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            stopRecording();
                        }
                    }, 200);
                } else if (luyinType == 2) {
                    playVoice();
                }
                break;
            case R.id.pop_luyin_delet:
                // The popup is reset only when the file exists and was deleted. A failed delete
                // keeps luyinType at 2 and shows a toast.
                File fp = new File(filePath);
                if (fp.exists()) {
                    if (fp.delete()) {
                        filePath = null;
                        toLangdu();
                    } else {
                        ToastUtil.show(getApplication(), "删除失败");
                    }
                }
                break;
            case R.id.pop_luyin_send:
                // Whole seconds from the last measured time, e.g. 35400 ms gives 35. uploadfujian
                // then submits the file as the reading.
                int s2 = (int) (time / 1000);
                uploadfujian(filePath, s2);
                break;

            case R.id.item_work_detailjob_avgtime_ly:
                // 平均时长
                if (homeWork != null) {
                    intent.setClass(TeacherDetailJob_MobileAct.this,
                            AvgTimeAct.class);
                    intent.putExtra("amcontId", homeWork.getAmId());
                    intent.putExtra("avgTime", homeWork.getAvgTime());
                    intent.putExtra("classId", homeWork.getFriContId());
                    intent.putExtra("homeworkid", homeWork.getAmId());
                    intent.putExtra("isVideo", homeWork.getIsVideo());
                    startActivity(intent);
                }

                break;
            case R.id.item_work_detailjob_fujian_ly:
                // 筛选列表_老师
                if (homeWork != null) {
                    intent.setClass(TeacherDetailJob_MobileAct.this,
                            TeacherShaiActivity.class);
                    intent.putExtra("amId", homeWork.getAmId());
                    startActivity(intent);
                }

                break;

            // Opens the editor with request code 3; a RESULT_OK reply reloads the detail and the
            // list.
            case R.id.item_work_write:
                Intent intent1 = new Intent(TeacherDetailJob_MobileAct.this,
                        EditJobAct.class);
                intent1.putExtra("homeWork", homeWork);
                startActivityForResult(intent1, 3);
                break;
            case R.id.item_work_detailjob_people_ly:
                // 完成情况
                if (homeWork != null) {
                    intent.setClass(this, FinishQKActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("overNum", homeWork.getFinishNum());
                    bundle.putInt("allNum", homeWork.getTotalNum());
                    bundle.putInt("homeworkId", homeWork.getAmId());
                    bundle.putInt("classId", homeWork.getFriContId());
                    bundle.putInt("amcontId", homeWork.getAmId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;

            case R.id.title_back:
                // The same return rule as the back key in onKeyDown.
                if (isChanged) {
                    setResult(RESULT_OK, backIntent);
                }
                finish();
                break;

            case R.id.title_right_text:
                // 筛选列表-学生
                intent.setClass(TeacherDetailJob_MobileAct.this,
                        StudentShaiActivity.class);
                // Opens the student filter screen with homeWork's per-user record id and item id.
                intent.putExtra("amUserId", homeWork.getAmUserId());
                intent.putExtra("amId", homeWork.getAmId());
                startActivity(intent);

                break;
        }
    }

    /**
     * Fetches the teacher's view of the item by child class id and amcontId, replaces homeWork and
     * redraws. onDelete removes the local message rows of types 10000 and 10001 for this item and
     * closes the screen with RESULT_OK. onRestart sends the same request again.
     */
    private void reqTeacherDetailJobs() {
        RequestHandle handle = asyncHttpApi.teacherdetailjob(childClassId,
                amcontId, new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DetailJobBean info = (DetailJobBean) JsonUtil
                                .parseJson(response.toString(),
                                        DetailJobBean.class);
                        homeWork = info.getData();
                        if (homeWork != null) {
                            setContent2UI();

                        }
                    }

                    @Override
                    protected void onDelete(String message) {
                        super.onDelete(message);
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10000",
                                amcontId + "", "");
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10001",
                                amcontId + "", "");

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        reqTeacherDetailJobs();
                    }
                });
        handles.add(handle);
    }

    /**
     * 学生身份
     */
    private void reqParentDetailJobs() {
        // The same handling as reqTeacherDetailJobs, but the item is looked up by amUserId alone.
        // It serves students and parents, including reading items of type 2.
        RequestHandle handle = asyncHttpApi.PSdetailjob(amUserId,
                new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DetailJobBean info = (DetailJobBean) JsonUtil
                                .parseJson(response.toString(),
                                        DetailJobBean.class);
                        homeWork = info.getData();
                        if (homeWork != null) {
                            setContent2UI();
                        }

                    }

                    @Override
                    protected void onDelete(String message) {
                        super.onDelete(message);
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10000",
                                amcontId + "", "");
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10001",
                                amcontId + "", "");

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        reqParentDetailJobs();
                    }
                });
        handles.add(handle);
    }

    /**
     * 家长身份--帮帮会的详情的帮帮会提问使用
     */
    private void reqParentDetailJobsByPid() {
        // Looks the item up by problemId and childUserId; onResume uses it only for type 1
        // question-board items. Success, onDelete and onRestart are handled as in the other detail
        // requests.
        RequestHandle handle = asyncHttpApi.PSdetailjobByPid(problemId,
                childUserId, new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DetailJobBean info = (DetailJobBean) JsonUtil
                                .parseJson(response.toString(),
                                        DetailJobBean.class);
                        homeWork = info.getData();
                        if (homeWork != null) {
                            setContent2UI();
                        }

                    }

                    @Override
                    protected void onDelete(String message) {
                        super.onDelete(message);
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10000",
                                amcontId + "", "");
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10001",
                                amcontId + "", "");

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    protected void onFailure(String message) {
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        reqParentDetailJobsByPid();
                    }
                });
        handles.add(handle);
    }

    /**
     * Loads the question list for an item and class. On success it hides the progress and failure
     * views and replaces list, using an empty list when data is absent. It then sorts the list,
     * updates the local type 10000 message row for this item, and always hands the new list to the
     * adapter, since the old reference is no longer the field.
     */
    private void getDataList(final int amcontId) {
        RequestHandle handle = asyncHttpApi.reqproblems(amcontId, classId,
                new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        refreshfailureLy.setVisibility(View.GONE);
                        progressLy.setVisibility(View.GONE);
                        ProblemRequstBean info = (ProblemRequstBean) JsonUtil
                                .parseJson(response.toString(),
                                        ProblemRequstBean.class);
                        list = info.getData();
                        if (list == null) {
                            list = new ArrayList<ProblemRequstBodyBean>();
                        }
                        if (list != null && list.size() != 0) {

                            noBangbangLy.setVisibility(View.GONE);
                            listLy.setVisibility(View.VISIBLE);

                            // Reverse order of createTime compared as text, so a larger string
                            // comes first; for example 1500 is placed before 1499.
                            Collections.sort(
                                    list,
                                    Collections
                                            .reverseOrder(new Comparator<ProblemRequstBodyBean>() {
                                                public int compare(
                                                        ProblemRequstBodyBean s1,
                                                        ProblemRequstBodyBean s2) {
                                                    return (s1.getCreateTime() + "")
                                                            .compareTo(s2
                                                                    .getCreateTime()
                                                                    + "");
                                                }
                                            }));
                            db.updateMessage2TopIdAndType(userId, classId + "",
                                    "10000", amcontId
                                            + "", "");
                            adapter.setList(list);
                        } else {
                            adapter.setList(list);
                            noBangbangLy.setVisibility(View.VISIBLE);
                            listLy.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected void onDelete(String message) {
                        super.onDelete(message);
                        // Unlike the detail requests, this removes the local message rows but
                        // keeps the screen open.
                        progressLy.setVisibility(View.GONE);
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10000", amcontId
                                        + "", "");
                        db.deleteMessageData2TopIdAndType(
                                userId,
                                classId + "",
                                "10001",
                                amcontId + "", "");

                    }

                    @Override
                    protected void onFailure(String message) {
                        // The failure view takes the place of the list only when nothing has been
                        // shown yet; with earlier results on screen only the toast appears.
                        if (list.size() == 0) {
                            refreshfailureLy.setVisibility(View.VISIBLE);
                            listLy.setVisibility(View.GONE);
                        }
                        progressLy.setVisibility(View.GONE);
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        getDataList(amcontId);
                    }
                });
        handles.add(handle);
    }

    /**
     * Reading-mode counterpart of getDataList. It loads the recordings for the item, shows
     * noVoiceLy when there are none and sorts the same way. It always passes the new list to the
     * adapter, and its onDelete removes only the type 10002 message row.
     */
    private void getLangduList(final int amId) {
        RequestHandle handle = asyncHttpApi.getVoidAtts(amId,
                new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        refreshfailureLy.setVisibility(View.GONE);
                        progressLy.setVisibility(View.GONE);
                        ProblemRequstBean info = (ProblemRequstBean) JsonUtil
                                .parseJson(response.toString(),
                                        ProblemRequstBean.class);
                        list = info.getData();
                        if (list == null) {
                            list = new ArrayList<ProblemRequstBodyBean>();
                        }
                        if (list != null && list.size() != 0) {
                            noVoiceLy.setVisibility(View.GONE);
                            listLy.setVisibility(View.VISIBLE);
                            Collections.sort(
                                    list,
                                    Collections
                                            .reverseOrder(new Comparator<ProblemRequstBodyBean>() {
                                                public int compare(
                                                        ProblemRequstBodyBean s1,
                                                        ProblemRequstBodyBean s2) {
                                                    return (s1.getCreateTime() + "")
                                                            .compareTo(s2
                                                                    .getCreateTime()
                                                                    + "");
                                                }
                                            }));

                        } else {
                            noVoiceLy.setVisibility(View.VISIBLE);
                            listLy.setVisibility(View.GONE);
                        }

                        adapter.setList(list);
                    }

                    @Override
                    protected void onDelete(String message) {
                        super.onDelete(message);
                        progressLy.setVisibility(View.GONE);

                        db.deleteMessageData2TopIdAndType(userId, classId + "",
                                "10002", amcontId
                                        + "", "");
                    }

                    @Override
                    protected void onFailure(String message) {
                        if (list.size() == 0) {
                            refreshfailureLy.setVisibility(View.VISIBLE);
                            listLy.setVisibility(View.GONE);
                        }
                        progressLy.setVisibility(View.GONE);
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        getLangduList(amId);

                    }

                });
        handles.add(handle);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (isVideo == 0) {// 0 是帮帮会
            Intent intent = new Intent(TeacherDetailJob_MobileAct.this,
                    HelpQustListActivity.class);
            intent.putExtra("problemBody", list.get(position));
            startActivity(intent);
        } else {
            Intent intent = new Intent(TeacherDetailJob_MobileAct.this,
                    VoicePingLunActivity.class);
            intent.putExtra("amUserId", homeWork.getAmUserId());
            intent.putExtra("topId", list.get(position).getId());
            intent.putExtra("creatuserId", list.get(position).getCreaterId());
            startActivity(intent);
        }
    }

    /**
     * Updates the bottom buttons and the status label from finish and signStatus. For
     * question-board items, students see the finish button only while unfinished. For reading
     * items, an unfinished item relabels the student button to start reading and a finished one
     * hides it. Parents see the sign button only when a question-board item is finished but
     * unsigned, and no bar at all for reading items.
     */
    private void setStatus() {
        int finish = homeWork.getFinish();
        if (MyApplication.currentUserType.equals("student")) {
            if (homeWork.getIsVideo() == 0) {
                if (finish == 0) {
                    studentFinishV.setText("完成作业");
                    studentFinishV.setVisibility(View.VISIBLE);
                } else {
                    studentFinishV.setVisibility(View.GONE);
                }
            } else {
                if (finish == 0) {
                    studentFinishV.setText("开始朗读");
                } else {
                    studentFinishV.setVisibility(View.GONE);
                }
            }

        } else {
            if (homeWork.getIsVideo() == 0) {
                parentBottomLy.setVisibility(View.VISIBLE);
                if (finish == 0) {
                    parentFinishV.setVisibility(View.GONE);
                } else {
                    if (homeWork.getSignStatus() == 0) {
                        parentFinishV.setVisibility(View.VISIBLE);
                        parentFinishV.setText("签字");
                    } else {
                        parentFinishV.setVisibility(View.GONE);
                    }
                }
            } else {
                parentBottomLy.setVisibility(View.GONE);
            }

        }
        // Signed wins over finished: finish 1 with signStatus 1 shows the signed label, finish 1
        // alone shows finished, and with neither the label is left unchanged.
        if (homeWork.getSignStatus() == 1) {
            typeTv.setVisibility(View.VISIBLE);
            typeTv.setText("已签字");
        } else if (finish == 1) {
            typeTv.setVisibility(View.VISIBLE);
            typeTv.setText("已完成");
        }
    }

    // handler 方法返回结果处理
    OnRecordHandlerListener handlerListener = new OnRecordHandlerListener() {

        @Override
        public void error() {
            recodingDialog.dismissDialog();
            mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
            mBtnRcd.setText("按住输入语音");
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void restore() {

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
    };
    /**
     * Replaced on each touchDown of the voice button.
     */
    private RecodingDialog recodingDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isChanged) {
                setResult(RESULT_OK, backIntent);
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                homeWork.setFinish(1);
                if (MyApplication.currentUserType
                        .equals("parents")) {
                    homeWork.setSignStatus(1);
                    setbackIntent(0, 1, 1, 1, trueName);
                } else {
                    homeWork.setSignStatus(0);
                    setbackIntent(0, 1, 1, 0, "");
                }
                setStatus();
            }

        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                homeWork.setFinish(1);
                homeWork.setSignStatus(1);
                setStatus();
                setbackIntent(0, 1, 1, 1, trueName);

            }
            if (resultCode == -2) {
                homeWork.setFinish(0);
                homeWork.setSignStatus(0);
                setStatus();
                setbackIntent(0, 0, 0, 0, "");
            }
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            reqTeacherDetailJobs();
            isChanged = true;
            // The branch uses the isVideo of the homeWork held now, before the new detail response
            // has arrived.
            if (homeWork != null) {// 0 帮帮会，1语音
                if (homeWork.getIsVideo() == 0) {
                    resumeHelp();
                } else {
                    getLangduList(amcontId);
                }
            }

        }
    }

    /**
     * Creates backIntent on first use and overwrites all five extras on every call, so the last
     * call wins. It also sets isChanged so the result is returned on leaving. Example: a
     * successful sign calls it with (0, 1, 1, 1, trueName).
     */
    private void setbackIntent(int contentPos, int finishStatus, int finish,
                               int signStatus, String parentName) {
        if (backIntent == null) {
            backIntent = new Intent();
        }
        backIntent.putExtra("contentPos", contentPos);
        backIntent.putExtra("finishStatus", finishStatus);
        backIntent.putExtra("finish", finish);
        backIntent.putExtra("signStatus", signStatus);
        backIntent.putExtra("parentName", parentName);

        isChanged = true;
    }

    /**
     * 删除作业
     */
    private void delet(int amId) {
        customDialog.showToastBgProgress();
        asyncHttpApi.deleteWork(amId, new MyJsonHttpResponseHandler(this) {

            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                setResult(RESULT_OK, backIntent);
                finish();
            }

            @Override
            protected void onFailure(String message) {
                customDialog.dismiss();
                ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
            }

            @Override
            protected void onRestart() {
                delet(amId);
            }
        });

    }

    /**
     * Signs the item. On success it marks the item finished and signed locally, shows the success
     * state in the popup and records the change in backIntent. The popup closes 500 ms later so
     * the message can be seen. On failure the fingerprint image returns to its first state.
     */
    private void sign(final int amUserId, final int takeTime) {
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.sign(amUserId, takeTime, new MyJsonHttpResponseHandler(
                this) {
            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                homeWork.setFinish(1);
                homeWork.setSignStatus(1);
                setStatus();
                qianziIv.setImageResource(R.drawable.zhiwen2);
                qianziText.setText("签字成功");
                qianziText.setTextColor(Color.parseColor("#f84545"));
                setbackIntent(0, 1, 1, 1, trueName);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        qianziPopupWindow.dismiss();
                    }
                }, 500);
            }

            @Override
            protected void onFailure(String message) {
                customDialog.dismiss();
                qianziIv.setImageResource(R.drawable.zhiwen1);
                ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
            }

            @Override
            protected void onRestart() {
                sign(amUserId, takeTime);
            }

        });
        handles.add(handle);
    }

    /**
     * Uploads a recorded question voice file. When the JSON reply has fileUrl, the question is
     * posted as type 2 with the file name and length. The name is the part after the last slash,
     * e.g. "x/y/123.mp3" gives "123.mp3"; a URL without a slash is used whole, since lastIndexOf
     * returns -1. Every failure path dismisses the progress dialog, and on success newhelp
     * dismisses it.
     */
    private void uploadVoice(String audioPath, final int audioLength) {
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.uphelpFile(audioPath, userId,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (!response.isNull("fileUrl")) {
                                String fileUrl = response.getString("fileUrl");
                                final String fileName = fileUrl
                                        .substring(fileUrl.lastIndexOf("/") + 1);
                                newhelp(2, fileName, audioLength);
                            } else {
                                customDialog.dismiss();
                                ToastUtil.show(getApplicationContext(),
                                        "上传语音失败");
                            }
                        } catch (JSONException e) {
                            customDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    // JsonHttpResponseHandler reports failures through separate overloads for
                    // text, array and object bodies, so each one closes the dialog and shows the
                    // same toast.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }
                });
        handles.add(handle);
    }

    /**
     * The same upload flow for the reading recording, but through upfujianFile. On success the
     * file name and length go to submitLangDuWork with an empty title and homeWork's per-user
     * record id.
     */
    private void uploadfujian(String audioPath, final int audioLength) {
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.upfujianFile(audioPath, userId,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (!response.isNull("fileUrl")) {
                                String fileUrl = response.getString("fileUrl");
                                final String fileName = fileUrl
                                        .substring(fileUrl.lastIndexOf("/") + 1);
                                submitLangDuWork(fileName, "", homeWork.getAmUserId(), audioLength);

                            } else {
                                customDialog.dismiss();
                                ToastUtil.show(getApplicationContext(),
                                        "上传语音失败");
                            }
                        } catch (JSONException e) {
                            customDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        customDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "上传语音失败");
                    }
                });
        handles.add(handle);
    }

    /**
     * Submits the reading. On success it marks the item finished and records (0, 0, 1, 0,
     * trueName) for the caller. It then closes the popup, whose dismiss listener deletes the local
     * file, and reloads the recordings list.
     */
    private void submitLangDuWork(String fileName, String title, final int amUserId, final int takeTime) {
        RequestHandle handle = asyncHttpApi.submitlangDuJob(fileName, title,
                amUserId, takeTime, new MyJsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        customDialog.dismiss();
                        homeWork.setFinish(1);
                        setStatus();
                        setbackIntent(0, 0, 1, 0, trueName);
                        luYinPopupWindow.dismiss();
                        getLangduList(amcontId);

                    }

                    @Override
                    protected void onFailure(String message) {
                        customDialog.dismiss();
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        submitLangDuWork(fileName, title, amUserId, takeTime);
                    }

                });
        handles.add(handle);
    }

    /**
     * 发布提问
     */
    private void newhelp(int type, final String content, int length) {
        RequestHandle handle = asyncHttpApi.createProblem(type, content, length,
                amcontId, classId, secContId,
                new MyJsonHttpResponseHandler(this) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        customDialog.dismiss();
                        ToastUtil.show(getApplication(), "发布成功");
                        et_sendmessage.setText("");
                        sendBottom.setVisibility(View.GONE);
                        getDataList(amcontId);

                    }

                    @Override
                    protected void onFailure(String message) {
                        customDialog.dismiss();
                        ToastUtil.show(TeacherDetailJob_MobileAct.this, message);
                    }

                    @Override
                    protected void onRestart() {
                        newhelp(type, content, length);
                    }
                });
        handles.add(handle);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyHeight) {
            sendBottom.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyHeight) {
            if (findViewById(R.id.voice_bt_ly).getVisibility() == View.GONE) {
                sendBottom.setVisibility(View.GONE);
            }
        }
    }
}
