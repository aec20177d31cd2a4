/*
 * Edits an existing homework item passed in as the "homeWork" extra: its text, a grid of up to
 * eight images, a recorded voice note and a finish time. The views are filled from that item, and
 * child screens (camera, photo wall, image pager, calendar, recorder) feed changes back through
 * onActivityResult with request codes 1, 4, 7 and 10, or through onNewIntent with code 100. The
 * list bitmaps is shared state: the grid adapter draws from it, and publishing uploads it.
 * contenttype switches the screen between the text-and-photo panel (1) and the voice panel (2). On
 * publish in mode 1, images are compressed in a background task and then uploaded one at a time in
 * list order. The collected server paths are sent as JSON with the text and finish time in one
 * update request, and success closes the screen with RESULT_OK.
 */
package com.renrenor.homework.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.BaseListAdapter;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.task.BitmapCompressTask;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.EmojiFilter;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑作业界面
 *
 */
public class EditJobAct extends BaseActivity implements OnClickListener {
    /**
     * The text typed into this field is what gets submitted; the TextWatcher in initView checks
     * each edit against a limit of 500.
     */
    private EditText editText;//编辑内容
    private TextView titleView, subjectTv, class_tv, finishtime_tv, voicetime_tv;
    private TextView publishbtn;
    private View phototextLy;
    private View voiceLy, voicePlay;
    private GridView gridView;
    private MyAdapter adapter;
    /**
     * Full-screen confirm popup that deletes the recorded voice file; initDeletePop builds it and
     * showDeletePop shows or hides it.
     */
    PopupWindow mDeletPopupWindow;
    private ArrayList<String> bitmaps;
    /**
     * Server paths collected while uploading images, in upload order; it is cleared before each
     * publish and after a failed update, so stale entries cannot count toward the total.
     */
    private ArrayList<ImgPathBean> imgpaths;
    private PopupWindow mbottomPopupWindow;
    private PopupWindow popupWindow;//title下拉框
    private DiskCache diskCache;
    /**
     * Selects the visible panel and what publish does: 1 means text and photos, 2 means the
     * recorded voice note.
     */
    private int contenttype = 1;
    private ImageView swicth_Iv, voice_play, voice_speaker;
    /**
     * Output of the compression task; uploadImg walks it by currentPathPos, one entry per finished
     * upload.
     */
    private String[] paths;//压缩后的图片路径
    /**
     * Index into Subjectbodies of the chosen subject, or -1 when no subject data is stored.
     */
    private int currentSubjectPos;
    /**
     * 班级id
     */
    private int currentclassId;
    /**
     * 学科数据
     */
    private ArrayList<IdNameBody> Subjectbodies;

    /**
     * 当前图片的绝对路径
     */
    private String curImgPath;
    /**
     * 语音路径
     */
    private String voicePath;
    /**
     * 语音时长
     */
    private int voicefinishtime;
    /**
     * Finish time as a string in the format DateTool produces; it goes to the calendar screen,
     * comes back from it, and is converted to a long only when the update is sent.
     */
    private String finishTime;
    /**
     * The homework being edited; its id is required by updateimgJob, so this screen must be
     * started with the "homeWork" extra.
     */
    private HomeWork content;
    Activity mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes to curImgPath while another app is in front. Restoring the path here
        // lets the request-code-1 result still find the photo if this activity was recreated in
        // the meantime.
        if (savedInstanceState != null) {
            curImgPath = savedInstanceState.getString("curImgPath");
        }
        setContentView(R.layout.layout_createjob);
        mContext = this;
        bitmaps=new ArrayList<>();
        diskCache = ImageLoader.getInstance().getDiskCache();
        initView();
        // The class id and name come from the stored login data, not from the homework being
        // edited.
        currentclassId = LoginSp.getInstance(this).getChildClass().getId();
        String className = LoginSp.getInstance(this).getChildClass().getName();
        class_tv.setText("温馨提示：作业将发给"+className+"的学生和家长");

        // Start with a default finish time derived from the current time; setBianJi overwrites it
        // when a homework is supplied.
        finishTime = DateTool.getCreatJobfinishTime(System.currentTimeMillis());
        finishtime_tv.setText(DateTool.getseletTime(finishTime));


        currentSubjectPos = 0;
        // Only an existing homework pre-fills the form; without the extra the fields keep their
        // defaults.
        content = (HomeWork) getIntent().getSerializableExtra("homeWork");
        if(content!=null){
            setBianJi(content);
        }

        // Both popups are built once here and then only shown or dismissed, so their listeners
        // must not use views that are created later.
        initopup();
        initDeletePop();
    }

    /**
     * Builds the voice-delete confirmation. A tap on the surrounding layout or on the cancel
     * button only dismisses it, while the OK button removes the recording.
     */
    private void initDeletePop() {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.delete_popup_window, null);
        // 创建PopupWindow对象
        mDeletPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 设置点击窗口外边窗口消失
        mDeletPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置popupWindow中的动画播放
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button topPopupWindowBtnOk = (Button) popupView.findViewById(R.id.btn_pop_ok);
        Button topPopupWindowBtnNo = (Button) popupView.findViewById(R.id.btn_pop_no);
        topPopupWindowBtnOk.setText("删除");
        topPopupWindowBtnNo.setText("取消");
        popupView.findViewById(R.id.delet_pop_ly).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
        // 点击确定按钮删除录音文件
        topPopupWindowBtnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable through showDeletePop, which the delete click opens only when
                // voicePath is non-empty, so the new File below always gets a path.
                mDeletPopupWindow.dismiss();

                File file = new File(voicePath);
                // Whether the file was deleted or was already gone, the screen drops the voice
                // note and returns to the text-and-photo panel with mode 1. If the delete call
                // fails, the path and the voice panel stay as they are, so the user can try again.
                if (file.exists()) {
                    boolean suc = file.delete();
                    if (suc) {
                        voicePath = null;
                        voiceLy.setVisibility(View.GONE);
                        phototextLy.setVisibility(View.VISIBLE);
                        contenttype = 1;
                        swicth_Iv.setImageResource(R.drawable.chat_voice_button);

                    } else {
                        ToastUtil.show(getApplication(), "删除失败");
                    }
                } else {
                    voicePath = null;
                    contenttype = 1;
                    swicth_Iv.setImageResource(R.drawable.chat_voice_button);
                    voiceLy.setVisibility(View.GONE);
                    phototextLy.setVisibility(View.VISIBLE);
                }

            }
        });
        // 为取消按钮设置监听器
        topPopupWindowBtnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
    }

    /**
     * Hides the soft keyboard first so it does not cover the bottom-anchored popup, then toggles
     * the popup. Focus is set before it is shown so the popup's buttons get the touches.
     */
    private void showDeletePop() {
        // 隐藏软键
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
        } else {
            mDeletPopupWindow.setFocusable(true);
            mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text),
                    Gravity.BOTTOM, 0, 0);
        }
    }
    /**
     * Builds the camera / gallery / cancel chooser. Its buttons are routed to this activity's
     * onClick, so their handling lives in the btn_pop_* cases there.
     */
    private void initopup() {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.createjob_popup_window, null);

        // 创建PopupWindow对象
        mbottomPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A background drawable must be set for taps outside the content area to dismiss the
        // popup.
        mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置popupWindow中的动画播放
        mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button topPopupWindowBtnOk = (Button) popupView.findViewById(R.id.btn_pop_camera);
        Button topPopupWindowBtnMid = (Button) popupView.findViewById(R.id.btn_pop_gallery);
        popupView.findViewById(R.id.job_pop_ly).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
            }
        });
        Button topPopupWindowBtnNo = (Button) popupView.findViewById(R.id.btn_pop_cancle);
        // 设置顶端popupWindow点击拍照按钮跳转到拍照获取图片界面
        topPopupWindowBtnOk.setOnClickListener(this);
        // 设置顶端popupWindow点击从图库获取图片按钮跳转到图库界面
        topPopupWindowBtnMid.setOnClickListener(this);
        // 为取消按钮设置监听器
        topPopupWindowBtnNo.setOnClickListener(this);

    }

    /**
     * 设置编辑作业的数据
     */
    private void setBianJi(HomeWork content){
        // The homework's own content type decides the starting mode. Text and image URLs are
        // loaded only for type 1; for any other type the text and images stay empty.
        contenttype=content.getContentType();
        if(contenttype==1){
            editText.setText(content.getAmContent());
            if(content.getImageUrls()!=null){
                // Adopts the homework's list object directly, so later adds and removes change
                // that same list.
                bitmaps = content.getImageUrls();
            }
        }
        subjectTv.setText(content.getTitle());
        titleView.setText(content.getTitle());

        // The stored finish time is parsed to milliseconds and then re-formatted with the same
        // helper used for new jobs, so finishTime has the format the calendar and the submit code
        // expect.
        finishTime = DateTool.getCreatJobfinishTime(DateTool.timeDate2Long1(content.getFinishTime()));
        finishtime_tv.setText(DateTool.getseletTime(finishTime));
    }
    /**
     * Loads the stored subjects and titles the screen with the subject at currentSubjectPos. A
     * missing or empty subject list sets the position to -1 and hides the subject selector.
     */
    private void setsubject() {
        Subjectbodies = LoginSp.getInstance(this).getSubjectInfo();
        if (Subjectbodies != null && Subjectbodies.size() > 0) {
            subjectTv.setText(Subjectbodies.get(currentSubjectPos).getName() + "作业");
            titleView.setText(Subjectbodies.get(currentSubjectPos).getName() + "作业");
            // The loop runs over a copy because it appends to Subjectbodies. Iterating the same
            // list would also visit the new "朗读" entries, whose names still match, and the list
            // would keep growing. Example: [数学, 语文] becomes [数学, 语文, 语文朗读], and the new entry
            // reuses the 语文 id.
            ArrayList<IdNameBody> Subjectbodies1 = new ArrayList<IdNameBody>();
            Subjectbodies1.addAll(Subjectbodies);
            for (int i = 0; i < Subjectbodies1.size(); i++) {
                if (Subjectbodies1.get(i).getName().contains("语文") || Subjectbodies1.get(i).getName().contains("英语")) {
                    IdNameBody idNameBody = new IdNameBody();
                    idNameBody.setName(Subjectbodies1.get(i).getName() + "朗读");
                    idNameBody.setId(Subjectbodies1.get(i).getId());

                    Subjectbodies.add(idNameBody);
                }
            }
            // The arrow icon and click listener are attached only when there is more than one
            // entry to choose from; with a single subject the text is static.
            if (Subjectbodies.size()>1) {
                Drawable drawable = getResources().getDrawable(R.drawable.up);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                subjectTv.setCompoundDrawables(null, null, drawable, null);
                subjectTv.setOnClickListener(this);

            }else{
                subjectTv.setCompoundDrawables(null,null,null,null);
                subjectTv.setOnClickListener(null);
            }
        } else {
            currentSubjectPos = -1;
            subjectTv.setCompoundDrawables(null,null,null,null);
            subjectTv.setOnClickListener(null);
            titleView.setText("布置作业");
            subjectTv.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the views, routes clicks to onClick and sets the starting state: text-and-photo panel
     * visible, voice panel hidden, bottom layout hidden. The right title button is labelled "修改"
     * and acts as the submit action.
     */
    private void initView() {
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.createjob_finishtime_ly).setOnClickListener(this);
        findViewById(R.id.createjob_voice_delete).setOnClickListener(this);
        swicth_Iv = (ImageView) findViewById(R.id.createjob_swicth_ly);
        swicth_Iv.setOnClickListener(this);
        findViewById(R.id.createjob_bootom_ly).setVisibility(View.GONE);
        subjectTv = (TextView) findViewById(R.id.createjob_suject_text);
        subjectTv.setOnClickListener(this);
        publishbtn = (TextView) findViewById(R.id.title_right_text);
        publishbtn.setOnClickListener(this);
        publishbtn.setText("修改");
        titleView = (TextView) findViewById(R.id.title_text);
        phototextLy = findViewById(R.id.createjob_phototext_ly);
        phototextLy.setVisibility(View.VISIBLE);
        voiceLy = findViewById(R.id.createjob_voice_ly);
        voiceLy.setVisibility(View.GONE);
        voicePlay = findViewById(R.id.createjob_voice_play);
        voicePlay.setOnClickListener(this);
        voicetime_tv = (TextView) findViewById(R.id.createjob_voice_time);
        voice_speaker = (ImageView) findViewById(R.id.createjob_voice_speaker);
        voice_play = (ImageView) findViewById(R.id.createjob_voice_palyIv);
        class_tv = (TextView) findViewById(R.id.createjob_class_text);
        finishtime_tv = (TextView) findViewById(R.id.createjob_finishtime_text);
        gridView = (GridView) findViewById(R.id.createjob_grid);
        // The adapter reads bitmaps directly, so changes to that list show up only after the
        // adapter is notified.
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        editText = (EditText) findViewById(R.id.createjob_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is handed to Util.checkMax with the value 500, this EditText and this
                // watcher itself.
                Util.checkMax(EditJobAct.this,s,editText,500,this);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Camera capture needs both the storage group and the camera permission.
            // constantRequest is set on the XXPermissions request, and a denial leads to the
            // dialog that points to the system settings.
            case R.id.btn_pop_camera:
                mContext=this;
                XXPermissions.with(mContext)
                        .constantRequest()
                        .permission(Permission.Group.STORAGE)
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                // A fresh timestamped name per capture stops a new photo from
                                // overwriting an earlier one still in bitmaps. The path is kept in
                                // curImgPath so the request-code-1 result knows which file to add.
                                curImgPath = MyApplication.cache_fileimg + System.currentTimeMillis() + ".jpg";
                                File file = new File(curImgPath);
                                if (!file.exists()) {
                                    file.getParentFile().mkdirs();
                                }
                                try {
                                    MyApplication.writeErrorLogToFile("【错误记录】curImgPath:" + curImgPath);
                                    Uri curImgUri = FileProvider.getUriForFile(mContext, "com.renrenor.homework.fileprovider", file);

                                    System.out.println("======curImgUri:" + curImgUri);
                                    // Request code 1 matches the branch in onActivityResult that
                                    // adds curImgPath to the grid.
                                    GetPhotoUtil.capture2(mContext, curImgUri, 1);
                                    mbottomPopupWindow.dismiss();
                                } catch (Exception e) {
                                    MyApplication.writeErrorLogToFile("【错误记录】" + e.getMessage());

                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                                builder.setTitle("授权管理");
                                builder.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
                                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        XXPermissions.gotoPermissionSettings(mContext);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        });
                break;
            // The photo wall gets the current selection and type 4 and is started without a
            // request code. onNewIntent handles an intent that carries code 100 with a "paths"
            // list.
            case R.id.btn_pop_gallery:
                XXPermissions.with(mContext)
                        .constantRequest()
                        .permission(Permission.Group.STORAGE)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                Intent intent = new Intent(mContext, PhotoWallActivity.class);
                                intent.putExtra("paths", bitmaps);
                                intent.putExtra("type", 4);
                                startActivity(intent);
                                mbottomPopupWindow.dismiss();
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                                builder.setTitle("授权管理");
                                builder.setMessage("请先到权限设置中打开“读写本机存储”权限。");
                                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        XXPermissions.gotoPermissionSettings(mContext);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        });
                break;
            case R.id.btn_pop_cancle:
                mbottomPopupWindow.dismiss();
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.createjob_finishtime_ly:
                // Passes the current finish time so the calendar can start from it; request code 7
                // brings the chosen value back.
                Intent intent2 = new Intent(this, CalendarViewActivity.class);
                intent2.putExtra("time",finishTime);
                startActivityForResult(intent2, 7);
                break;
            case R.id.createjob_swicth_ly:
                // In text mode with no recording yet, this opens the recorder with request code 10
                // and the current title as "subject". If a recording already exists, it only
                // switches to the voice panel. From voice mode it switches back to text, and the
                // recording is kept.
                if (contenttype == 1) {
                    if (TextUtils.isEmpty(voicePath)) {
                        Intent intent = new Intent(EditJobAct.this, RecordActivity.class);
                        intent.putExtra("subject",titleView.getText().toString());
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.pop_in, 0);
                    } else {
                        phototextLy.setVisibility(View.GONE);
                        voiceLy.setVisibility(View.VISIBLE);
                        swicth_Iv.setImageResource(R.drawable.chat_jianpan_button);
                        contenttype = 2;
                    }
                } else {
                    voiceLy.setVisibility(View.GONE);
                    phototextLy.setVisibility(View.VISIBLE);
                    contenttype = 1;
                    swicth_Iv.setImageResource(R.drawable.chat_voice_button);
                }
                break;
            case R.id.createjob_voice_delete:
                // Deletion is offered only when a recording path exists.
                if (!TextUtils.isEmpty(voicePath)) {
                    showDeletePop();
                }
                break;
            case R.id.createjob_voice_play:
                // The file is checked before playback so a missing recording shows a toast instead
                // of starting playback.
                File file = new File(voicePath);
                if (!ByteUtil.checkFile(file)) {
                    ToastUtil.show(getApplication(), "录音文件不存在");
                    return;
                }
                try {
                    VoicePlayUtil.playVoicelocal(voicePath, voice_speaker, true,-1, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);

                    // VoicePlayUtil.listener is a static field, so this activity's listener
                    // replaces any earlier one. start and finish swap the time colour and the
                    // play/stop icon.
                    VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {
                        @Override
                        public void start() {
                            voicetime_tv.setTextColor(Color.parseColor("#ffffff"));
                            voice_play.setImageResource(R.drawable.home_item_play);
                        }

                        @Override
                        public void finish() {
                            voicetime_tv.setTextColor(Color.parseColor("#9ac047"));
                            voice_play.setImageResource(R.drawable.home_item_stop);
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    // If playback throws, the views are put back to the stopped colour and icon.
                    voicetime_tv.setTextColor(Color.parseColor("#9ac047"));
                    voice_play.setImageResource(R.drawable.home_item_stop);
                }

                break;
            case R.id.title_right_text:
                // Only text-and-photo mode submits; in voice mode (contenttype 2) this click does
                // nothing.
                if (contenttype == 1) {
                    String content = editText.getText().toString().trim();
                    //过滤掉所有表情
                    String newString = EmojiFilter.filterEmoji(content + "ss");
                    int afterLength = newString.length() - 2;
                    int beforeLength = content.length();
                    if (afterLength != beforeLength) {
                        ToastUtil.show(this, "暂不支持发送表情");
                        return;
                    }
                    // A submission needs text or at least one image; an empty finish time blocks
                    // it as well.
                    if (TextUtils.isEmpty(content) && bitmaps.size() == 0) {
                        ToastUtil.show(getApplication(), "文字或图片不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(finishTime)) {
                        ToastUtil.show(getApplication(), "完成时间不能为空");
                        return;
                    }
                    // The progress dialog stays up until the update succeeds, or until an upload
                    // or update failure dismisses it.
                    customDialog.showToastBgProgress();
                    MobclickAgent.onEvent(EditJobAct.this, "send");

                    // With no images, the update is sent at once with a null paths argument.
                    // Otherwise the upload index and the earlier results are reset, and
                    // compression starts; its callback starts the uploads.
                    if (bitmaps.size() == 0) {
                        updateimgJob(content, null);
                    } else {
                        currentPathPos = 0;
                        if (imgpaths != null) {
                            imgpaths.clear();
                        }
                        // This local array only feeds the compression task. The field paths is set
                        // later from the task's result in onBack.
                        String[] paths = bitmaps.toArray(new String[]{});
                        BitmapCompressTask bitmapCompressTask = new BitmapCompressTask(asyncTaskListener, 2);
                        bitmapCompressTask.execute(paths);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only code 100 is handled. Its "paths" list replaces the whole selection: the list is
        // cleared first, then addImg appends each entry and skips duplicates.
        int code = intent.getIntExtra("code", -1);
        switch (code) {
            case 100:
                ArrayList<String> newlist = intent.getStringArrayListExtra("paths");

                 String[] strings=newlist.toArray(new String[]{});
                 bitmaps.clear();
                 adapter.addImg(strings);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera file path so onCreate can restore it if the activity is
        // recreated.
        outState.putString("curImgPath", curImgPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote straight to curImgPath, so that path is added to the grid. The
        // media-scanner broadcast then makes the new photo visible to gallery apps.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            adapter.addImg(curImgPath);

            EditJobAct.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(curImgPath))));
        }
        // The image pager, opened from a grid cell with code 4, returns a "piclist" that replaces
        // the current list object.
        if(requestCode==4){
            if(resultCode==RESULT_OK){
                if(data!=null) {
                    ArrayList<String> newbitmaps = (ArrayList<String>) data.getSerializableExtra("piclist");
                    bitmaps=newbitmaps;
                    adapter.setList(bitmaps);
                }
            }
        }
        if (requestCode == 7 && resultCode == RESULT_OK) {
           // finishTime is assigned even when the returned value is empty. In that case the label
           // keeps its old text, but the empty-value check at publish blocks the submit.
           finishTime= data.getStringExtra("time");
           if(!TextUtils.isEmpty(finishTime)){
               finishtime_tv.setText(DateTool.getseletTime(finishTime));
           }
        }
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // The recorder returns the file path and a duration; the duration is shown followed by
            // ″. The screen then switches to voice mode.
            voicePath = data.getStringExtra("path");

            voicefinishtime = data.getIntExtra("time", 0);
            voicetime_tv.setText(voicefinishtime + "″");
            contenttype = 2;

            voiceLy.setVisibility(View.VISIBLE);
            phototextLy.setVisibility(View.GONE);
            swicth_Iv.setImageResource(R.drawable.chat_jianpan_button);
        }
    }
    /**
     * Index in paths of the image being uploaded; it moves forward by one after each successful
     * upload, so the uploads run one at a time in list order.
     */
    private int currentPathPos;

    /**
     * 异步图片处理回调
     */
    BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {

        // Receives the compressed file paths and starts the upload chain at currentPathPos, which
        // publish reset to 0. An empty or null result returns without uploading.
        @Override
        public void onBack(String[] paths) {
            EditJobAct.this.paths = paths;
            if (paths == null || paths.length <= 0) {
                return;
            }
            uploadImg(paths[currentPathPos]);
        }
    };

    private void uploadImg(String imgPath_src) {
        File file;
        // A remote image has no local file of its own, so its copy in the ImageLoader disk cache
        // is uploaded. A cached file with no extension is renamed with ".jpg" added; if the rename
        // fails, the original name is used.
        if (imgPath_src.startsWith("http://")) {
            file = diskCache.get(imgPath_src);

            String absolutePath = file.getAbsolutePath();

            if (!file.getName().contains(".")) {
                if (file.renameTo(new File(absolutePath + ".jpg"))) {
                    file = new File(absolutePath + ".jpg");
                }
            }
            imgPath_src = file.getAbsolutePath();

        } else {
            file = new File(imgPath_src);
        }
        // The request handle is added to handles after the call, so every upload request is kept
        // there alongside the update request.
        RequestHandle requestHandle = asyncHttpApi.uploadimg(imgPath_src, userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.isNull("state")) {
                        String state = response.getString("state");
                        // Only a "SUCCESS" state with an "isOriginal" entry counts as uploaded. A
                        // missing state, another state, no original entry, a JSON error or any
                        // onFailure overload dismisses the dialog and shows "图片上传失败".
                        if (state.equals("SUCCESS")) {
                            JSONArray array = response.getJSONArray("images");
                            boolean foundOriginal = false;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = (JSONObject) array.get(i);
                                boolean isOriginal = json.getBoolean("isOriginal");
                                //获取原始图片
                                if (isOriginal) {
                                    foundOriginal = true;
                                    // Only the last segment of the server path is stored; for
                                    // example "a/b/c.jpg" becomes "c.jpg". originFileName is
                                    // stored as the title.
                                    String path1 = json.getString("path");
                                    int index1 = path1.lastIndexOf("/");
                                    path1 = path1.substring(index1 + 1);
                                    String originFileName = json.getString("originFileName");
                                    ImgPathBean imgPathBean = new ImgPathBean();
                                    imgPathBean.setPath(path1);

                                    imgPathBean.setTitle(originFileName);
                                    if (imgpaths == null) {
                                        imgpaths = new ArrayList<>();
                                    }
                                    imgpaths.add(imgPathBean);
                                    // Finished once the count of results reaches the number of
                                    // images. This relies on compression returning one path per
                                    // entry of bitmaps. Each result then gets an index 0..n-1 in
                                    // upload order, the list is serialized with Gson, and it is
                                    // sent with the current text.
                                    if (imgpaths.size() >= bitmaps.size()) {//说明都上传到服务器了
                                        for (int pos = 0; pos < imgpaths.size(); pos++) {
                                            imgpaths.get(pos).setIndex(pos);
                                        }
                                        Gson gson = new Gson();
                                        String path = gson.toJson(imgpaths);
                                        updateimgJob(editText.getText().toString().trim(), path);
                                    } else {
                                        // Otherwise the next image is uploaded from inside this
                                        // callback, which chains the uploads so they run strictly
                                        // in sequence.
                                        currentPathPos += 1;
                                        uploadImg(paths[currentPathPos]);
                                    }
                                }

                            }
                            if (!foundOriginal) {
                                customDialog.dismiss();
                                ToastUtil.show(EditJobAct.this, "图片上传失败");
                            }
                        } else {
                            customDialog.dismiss();
                            ToastUtil.show(EditJobAct.this, "图片上传失败");
                        }
                    } else {
                        customDialog.dismiss();
                        ToastUtil.show(EditJobAct.this, "图片上传失败");
                    }
                } catch (JSONException e) {
                    customDialog.dismiss();
                    ToastUtil.show(EditJobAct.this, "图片上传失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                customDialog.dismiss();
                ToastUtil.show(EditJobAct.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(EditJobAct.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(EditJobAct.this, "图片上传失败");
            }
        });
        handles.add(requestHandle);
    }


    /**
     * 提交作业修改
     */
    private void updateimgJob(final String content,final String paths) {
        // The finish-time string is converted to milliseconds here, at send time. this.content is
        // the homework field, which the content parameter hides, and its id identifies the item to
        // update. paths is the JSON image list, or null when there are no images.
        long finishTime1 = DateTool.timeDate2Long2(finishTime);
        RequestHandle requestHandle=asyncHttpApi.upJob(this.content.getAmId(),paths, content,finishTime1,3,0,1, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                ToastUtil.show(EditJobAct.this, "修改成功");
                //修改成功后就刷新列表
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(String str) {
                customDialog.dismiss();
                // Clearing the collected paths means a later publish rebuilds the upload results
                // from scratch.
                if (imgpaths != null) {
                    imgpaths.clear();
                }
                ToastUtil.show(EditJobAct.this,str);
            }

            @Override
            protected void onRestart() {
                // Re-sends the same update with the same arguments when the handler calls
                // onRestart.
                updateimgJob(content,paths);
            }

        });
        handles.add(requestHandle);
    }

    /**
     * Builds the subject dropdown on first use and then toggles it. Each way of closing it puts
     * the "up" arrow back on the subject text.
     */
    private void showPopWindow() {
        if (popupWindow == null) {
            View popView = LayoutInflater.from(this).inflate(R.layout.pop_createjob_title, null);
            ListView listView = (ListView) popView.findViewById(R.id.teacher_pop_list);
            popView.findViewById(R.id.teacher_bg).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Drawable drawable1 = getResources().getDrawable(R.drawable.up);
                    drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                    subjectTv.setCompoundDrawables(null, null, drawable1, null);
                }
            });
            popView.findViewById(R.id.teacher_bottom).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Drawable drawable1 = getResources().getDrawable(R.drawable.up);
                    drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                    subjectTv.setCompoundDrawables(null, null, drawable1, null);
                }
            });
            // The adapter is given Subjectbodies once, when the popup is built, and keeps that
            // list for as long as the popup exists.
            PopAdapter adapter = new PopAdapter(this);
            listView.setAdapter(adapter);
            adapter.setList(Subjectbodies);

            // Created focusable and with a background so taps outside the content close it.
            popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setAnimationStyle(R.style.anim_pop);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            Drawable drawable = getResources().getDrawable(R.drawable.up);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            subjectTv.setCompoundDrawables(null, null, drawable, null);
        } else {
            popupWindow.showAtLocation(subjectTv, Gravity.TOP, 0, 0);

        }
    }

    /**
     * 选择科目的pop的adapter
     */
    private class PopAdapter extends BaseListAdapter<IdNameBody> {

        @Override
        public int getCount() {
            return super.getCount();
        }

        public PopAdapter(Activity context) {
            super(context);
        }

        /**
         * Marks the row at currentSubjectPos as checked and selected. Tapping a row makes that
         * subject the title, stores its position and closes the popup.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_teacher_pop, null);
                ViewHolder holder = new ViewHolder();
                holder.view = convertView.findViewById(R.id.teacher_pop_item_Ly);
                holder.popTextView = (TextView) convertView.findViewById(R.id.teacher_pop_item_text);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.teacher_pop_item_check);
                convertView.setTag(holder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.popTextView.setText(mList.get(position).getName());
            if (currentSubjectPos==position) {
                viewHolder.checkBox.setChecked(true);
                viewHolder.popTextView.setSelected(true);
                viewHolder.view.setSelected(true);
            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.popTextView.setSelected(false);
                viewHolder.view.setSelected(false);
            }
            viewHolder.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.checkBox.setChecked(true);
                    titleView.setText(mList.get(position).getName() + "作业");
                    subjectTv.setText(mList.get(position).getName() + "作业");
                    currentSubjectPos = position;
                    popupWindow.dismiss();

                    Drawable drawable = getResources().getDrawable(R.drawable.up);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    subjectTv.setCompoundDrawables(null, null, drawable, null);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            CheckBox checkBox;
            TextView popTextView;
            View view;
        }
    }

    /**
     * Grid adapter for the image list; it reads the activity's bitmaps field directly and appends
     * an "add" cell after the images.
     */
    private class MyAdapter extends BaseAdapter {

        public MyAdapter() {
        }

        /**
         * Paths already in the list are skipped, so adding the same photo twice leaves one entry.
         */
        public void addImg(String newbitmap) {
            if (!bitmaps.contains(newbitmap)) {
                bitmaps.add(newbitmap);
            }
            notifyDataSetChanged();
        }
        public void addImg(String[] strings) {
            for(int i=0;i<strings.length;i++){
                if (!bitmaps.contains(strings[i])) {
                    bitmaps.add(strings[i]);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the field with the given list object rather than copying its entries.
         */
        public void setList(ArrayList<String> list) {
            bitmaps = list;
            notifyDataSetChanged();
        }

        /**
         * The cell count is the number of images plus one "add" cell, up to 8 cells. Examples: an
         * empty list gives 1 cell (only "add"); 3 images give 4 cells; 8 or more images give 8
         * cells with no "add" cell, so only the first eight are shown.
         */
        @Override
        public int getCount() {
            if (bitmaps == null || bitmaps.size() == 0) {
                return 1;
            } else {
                if (bitmaps.size() > 0 && bitmaps.size() < 8) {
                    return bitmaps.size() + 1;
                } else if (bitmaps.size() >= 8) {
                    return 8;
                } else {
                    return bitmaps.size();
                }

            }
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_createjob_img, null);
                ViewHolder newHolder = new ViewHolder();
                newHolder.imageView = (ImageView) convertView.findViewById(R.id.item_createjob_img);
                LayoutParams params = newHolder.imageView.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                // Cell height is a quarter of the screen width left after 3 gaps and 2 side
                // margins, matching four columns. Example: a width of 1080 with a gap of 10 and a
                // margin of 20 gives (1080 - 30 - 40) / 4 = 252.
                int counwidth = getWindowManager().getDefaultDisplay().getWidth();
                params.height = (counwidth - (int) (getResources().getDimension(R.dimen.img_horizontalSpacing) * 3) -
                        (int) (getResources().getDimension(R.dimen.item_left_right) * 2))/4;
                newHolder.imageView.setLayoutParams(params);
                convertView.setTag(newHolder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            DisplayImageOptions options = BitmapUtil.getDisplayImageOptions(R.drawable.cach_four);
            // Positions within the list show images; the one position past the end is the "add"
            // cell.
            if (position < bitmaps.size()) {
                String bitmap = bitmaps.get(position);

                String imgUrl = bitmap.startsWith("http://") ? bitmap : "file://" + bitmaps.get(position);
                ImageLoader.getInstance().displayImage(imgUrl, holder.imageView, options, null);

                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent bigImgIntent = new Intent(EditJobAct.this, ProImagePagerActivity.class);

                        // The pager gets the whole list and the tapped position with code
                        // "isdelet"; its result under request code 4 replaces the list.
                        bigImgIntent.putExtra("imagelist", bitmaps);
                        bigImgIntent.putExtra("currentNum", position);
                        bigImgIntent.putExtra("code","isdelet");

                startActivityForResult(bigImgIntent,4);

                    }
                });
            } else {
                // The "add" cell is drawn from a drawable URI. If loading fails, the listener sets
                // the same drawable as a plain resource.
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.createjob_addimg_bg, holder.imageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        holder.imageView.setImageResource(R.drawable.createjob_addimg_bg);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
                holder.imageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Tapping the "add" cell toggles the camera / gallery chooser, and it
                        // hides the keyboard before showing the popup.
                        if (mbottomPopupWindow.isShowing()) {
                            mbottomPopupWindow.dismiss();
                        }else{
                            // 隐藏软键
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);//隐藏软键盘
                            mbottomPopupWindow.setFocusable(true);
                            mbottomPopupWindow.showAtLocation((View) findViewById(R.id.title_back),
                                    Gravity.BOTTOM, 0, 0);
                        }
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {

            ImageView imageView;

        }
    }

}
