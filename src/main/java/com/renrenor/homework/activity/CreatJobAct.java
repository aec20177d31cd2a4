/*
 * Lets a teacher compose and publish a homework item for the current class, either as text with
 * images (contentType 1) or as a recorded voice clip (contentType 2). onCreate looks up the views,
 * loads the subject list, restores any saved text draft through HomeWorkDao and builds the popups.
 * Publishing text with images starts an ImageUploadTask that reports to uploadCallback, while text
 * alone goes straight to sendTextWork; voice publishing starts with uploadVoice, and sendVoiceWork
 * builds the create request from a voice url. Results from the camera, picture list, calendar and
 * recorder screens come back through onActivityResult under request codes 1, 4, 7 and 10. A
 * gallery selection is read in onNewIntent under code 100.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.tools.CameraUtil;
import com.renrenor.homework.tools.FileUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UserInfoManager;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class CreatJobAct extends BaseActivity implements View.OnClickListener {

    private GridView        gridView;
    ArrayList<String>       imagePaths;
    private ImageGridAdapter imageAdapter;
    PopupWindow cameraPopup;
    EditText contentEdit;
    /**
     * Selects the editing mode: 1 is text plus images and 2 is voice. Only mode 1 counts for
     * drafts, for hasContent and for bindHomeWork.
     */
    int       contentType = 1;
    TextView  titleText;
    private TextView classText;
    private TextView finishTimeText;
    View      voiceLayout, photoTextLayout;
    private View voicePlayView;
    private ImageView voiceSpeakerView;
    ImageView switchIcon, voicePlayIcon;
    TextView  voiceTimeText;
    String    voicePath;
    private ArrayList<IdNameBody> subjects;
    /**
     * Index into subjects, or -1 when there are none. In that case the send methods use an empty
     * subject name and id 0.
     */
    int       subjectIndex;
    TextView  subjectText;
    PopupWindow      subjectPopup;
    SharedPreferences cachePrefs;
    com.renrenor.homework.db.HomeWorkDao homeWorkDao;
    /**
     * Holds the current class id. It is the draft key, as a string, and is also passed to
     * createWork.
     */
    int userId;
    PopupWindow deletePopup, draftPopup;
    private String finishTime;
    /**
     * Target file of the pending camera capture. It is saved in onSaveInstanceState and restored
     * in onCreate, so result code 1 can still find the photo if the activity was recreated while
     * the camera was open.
     */
    private String cameraPhotoPath;
    /**
     * Recording length taken from the recorder's "time" extra. It is shown with a ″ suffix and
     * passed to createWork for voice work.
     */
    private int voiceDuration;
    private TextView publishText;
    String []              pendingPaths;
    /**
     * Progress state of an image upload; publishing resets uploadIndex to 0 and clears
     * uploadedImages before each new upload run.
     */
    int                    uploadIndex;
    ArrayList<ImgPathBean> uploadedImages;
    /**
     * A single callback instance is handed to every ImageUploadTask this screen starts.
     */
    com.renrenor.homework.task.UploadCallback uploadCallback = new UploadListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_creatjob);

        imagePaths = new ArrayList<String>();
        // Restores the camera target path, because the activity may be rebuilt while the camera
        // app is in front.
        if (savedInstanceState != null) {
            cameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
        }
        cachePrefs = getSharedPreferences("bitmaps", MODE_PRIVATE);

        homeWorkDao = com.renrenor.homework.db.HomeWorkDao.getInstance(this);
        // Must run before the setText calls below and before loadSubjects, since both write to
        // views that initViews looks up.
        initViews();

        userId = com.renrenor.homework.tools.UserInfoManager.getInstance(this).getCurrentClass().getId();
        String cn = com.renrenor.homework.tools.UserInfoManager.getInstance(this).getCurrentClass().getName();
        classText.setText("温馨提示：作业将发给" + cn + "的学生和家长");

        // The deadline defaults to the current moment in DateUtil's format. The calendar screen
        // can replace it through request code 7.
        finishTime = com.renrenor.homework.tools.DateUtil.formatTime(System.currentTimeMillis());
        finishTimeText.setText(com.renrenor.homework.tools.DateUtil.toDisplayDate(finishTime));

        // Reset before loadSubjects, which reads subjects.get(subjectIndex) for the initial title.
        subjectIndex = 0;
        loadSubjects();
        // The draft is looked up by token and class id. bindHomeWork runs after loadSubjects
        // because it matches the draft title against the finished subject list, including the
        // added reading entries.
        HomeWork homeWork = homeWorkDao.getDraft(token, userId + "");
        if (homeWork != null) {
            bindHomeWork(homeWork);
        }

        initCameraPopup();
        initDraftPopup();
        initDeletePopup();
    }

    /**
     * Builds a full-screen popup (-1 is MATCH_PARENT) whose camera, gallery and cancel buttons are
     * handled in onClick, while taps on its backdrop go to PopupBackgroundClickListener.
     */
    private void initCameraPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.creatjob_popup_window, null);
        cameraPopup = new PopupWindow(view, -1, -1);
        cameraPopup.setBackgroundDrawable(new BitmapDrawable());
        cameraPopup.setAnimationStyle(R.style.anim_pop);
        Button btn_pop_camera = (Button) view.findViewById(R.id.btn_pop_camera);
        Button btn_pop_album = (Button) view.findViewById(R.id.btn_pop_gallery);
        view.findViewById(R.id.job_pop_ly).setOnClickListener(new PopupBackgroundClickListener(this));
        Button btn_pop_cancel = (Button) view.findViewById(R.id.btn_pop_cancle);
        btn_pop_camera.setOnClickListener(this);
        btn_pop_album.setOnClickListener(this);
        btn_pop_cancel.setOnClickListener(this);
    }

    /**
     * Restores a text-mode draft: the text, the image paths when present, and the subject whose
     * name plus "作业" equals the saved title. For example, the title "数学作业" selects subject "数学".
     * The loop does not break, so the last match wins. If nothing matches, the index set before
     * loadSubjects stays.
     */
    private void bindHomeWork(HomeWork homeWork) {

        contentType = homeWork.getContentType();
        if (contentType == 1) {
            contentEdit.setText(homeWork.getAmContent());
            if (homeWork.getImageUrls() != null) {
                imagePaths = homeWork.getImageUrls();
            }
            if (subjects != null && subjects.size() > 0) {
                for (int i = 0; i < subjects.size(); i++) {

                    // Exact title comparison; it mirrors the format saveHomeWork writes, so
                    // reading entries such as "语文朗读作业" also match.
                    if (homeWork.getTitle().equals(subjects.get(i).getName() + "作业")) {
                        subjectIndex = i;
                        subjectText.setText(subjects.get(subjectIndex).getName() + "作业");
                        titleText.setText(subjects.get(subjectIndex).getName() + "作业");
                    }
                }
            } else {
                // With no subjects the generic title is used and the selector is hidden, the same
                // as in loadSubjects.
                titleText.setText("作业");
                subjectText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the subjects and shows the selected one in both the selector and the screen title.
     * It then appends a reading variant for each subject whose name contains 语文 or 英语, with the
     * same id and "朗读" added to the name. For example, [语文, 数学] becomes [语文, 数学, 语文朗读].
     */
    public void loadSubjects() {
        subjects = UserInfoManager.getInstance(this).getSubjects();
        if (subjects != null && subjects.size() > 0) {
            subjectText.setText(subjects.get(subjectIndex).getName() + "作业");
            titleText.setText(subjects.get(subjectIndex).getName() + "作业");
            // The loop walks a copy on purpose. If it walked subjects directly, the appended
            // "语文朗读" would itself match and add "语文朗读朗读", and so on without end.
            ArrayList<IdNameBody> temps = new ArrayList<IdNameBody>();
            temps.addAll(subjects);
            for (int i = 0; i < temps.size(); i++) {
                if (temps.get(i).getName().contains("语文") || temps.get(i).getName().contains("英语")) {
                    IdNameBody idNameBody = new IdNameBody();
                    idNameBody.setName(temps.get(i).getName() + "朗读");
                    idNameBody.setId(temps.get(i).getId());
                    subjects.add(idNameBody);
                }
            }

            // The drop-down arrow and click handler are offered only when there is more than one
            // entry to choose from.
            if (subjects.size() > 1) {
                Drawable nav_up = getResources().getDrawable(R.drawable.up);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                subjectText.setCompoundDrawables(null, null, nav_up, null);

                subjectText.setOnClickListener(this);
            } else {
                subjectText.setCompoundDrawables(null, null, null, null);
                subjectText.setOnClickListener(null);
            }
        } else {
            // -1 marks "no subject". The send methods check for it before indexing, and the
            // selector is disabled and hidden.
            subjectIndex = -1;
            subjectText.setCompoundDrawables(null, null, null, null);
            subjectText.setOnClickListener(null);

            titleText.setText("作业");
            subjectText.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the views and wires them to onClick. The screen starts in text mode with the voice
     * panel hidden, and the text box reports edits to ContentTextWatcher.
     */
    private void initViews() {
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.createjob_finishtime_ly).setOnClickListener(this);
        findViewById(R.id.createjob_voice_delete).setOnClickListener(this);
        switchIcon = (ImageView) findViewById(R.id.createjob_swicth_ly);
        switchIcon.setOnClickListener(this);
        subjectText = (TextView) findViewById(R.id.createjob_suject_text);
        subjectText.setOnClickListener(this);
        publishText = (TextView) findViewById(R.id.title_right_text);
        publishText.setOnClickListener(this);
        publishText.setText("发布");
        titleText = (TextView) findViewById(R.id.title_text);
        photoTextLayout = findViewById(R.id.createjob_phototext_ly);
        photoTextLayout.setVisibility(View.VISIBLE);
        voiceLayout = findViewById(R.id.createjob_voice_ly);
        voiceLayout.setVisibility(View.GONE);
        voicePlayView = findViewById(R.id.createjob_voice_play);
        voicePlayView.setOnClickListener(this);
        voiceTimeText = (TextView) findViewById(R.id.createjob_voice_time);
        voiceSpeakerView = (ImageView) findViewById(R.id.createjob_voice_speaker);
        voicePlayIcon = (ImageView) findViewById(R.id.createjob_voice_palyIv);
        classText = (TextView) findViewById(R.id.createjob_class_text);
        finishTimeText = (TextView) findViewById(R.id.createjob_finishtime_text);

        gridView = (GridView) findViewById(R.id.createjob_grid);
        imageAdapter = new ImageGridAdapter(this);
        gridView.setAdapter(imageAdapter);

        contentEdit = (EditText) findViewById(R.id.createjob_edit);
        contentEdit.addTextChangedListener(new ContentTextWatcher(this));
    }

    /**
     * When hasContent is true, back opens the save or delete draft prompt instead of leaving the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (hasContent()) {
            toggleDraftPopup();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reuses the delete popup layout but relabels its buttons as save draft and delete draft. Each
     * button's action lives in its own listener class, which receives this activity.
     */
    private void initDraftPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.delet_popup_window, null);
        draftPopup = new PopupWindow(view, -1, -1);
        draftPopup.setBackgroundDrawable(new BitmapDrawable());
        draftPopup.setAnimationStyle(R.style.anim_pop);
        Button confirm = (Button) view.findViewById(R.id.btn_pop_ok);
        Button cancel = (Button) view.findViewById(R.id.btn_pop_no);
        confirm.setText("保存草稿");
        cancel.setText("删除草稿");
        view.findViewById(R.id.delet_pop_ly).setOnClickListener(new DraftPopupBackgroundListener(this));
        confirm.setOnClickListener(new DraftSaveListener(this));
        cancel.setOnClickListener(new DraftDeleteListener(this));
    }

    private void toggleDraftPopup() {
        // 隐藏软键盘
        InputMethodManager softManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        softManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        // 关闭或者弹出对话框
        if (draftPopup.isShowing()) {
            draftPopup.dismiss();
        } else {
            // Made focusable just before showing, so the popup takes input focus while it is open.
            draftPopup.setFocusable(true);
            draftPopup.showAtLocation(findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Confirmation popup for removing the recorded voice clip. The voice delete button opens it
     * only when a recording path is set.
     */
    private void initDeletePopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.delet_popup_window, null);
        deletePopup = new PopupWindow(view, -1, -1);
        deletePopup.setBackgroundDrawable(new BitmapDrawable());
        deletePopup.setAnimationStyle(R.style.anim_pop);
        Button confirm = (Button) view.findViewById(R.id.btn_pop_ok);
        Button cancel = (Button) view.findViewById(R.id.btn_pop_no);
        confirm.setText("删除");
        cancel.setText("取消");
        view.findViewById(R.id.delet_pop_ly).setOnClickListener(new DeletePopupBackgroundListener(this));
        confirm.setOnClickListener(new DeleteConfirmListener(this));
        cancel.setOnClickListener(new DeleteCancelListener(this));
    }

    private void toggleDeletePopup() {
        // 关闭或者弹出对话框
        if (deletePopup.isShowing()) {
            deletePopup.dismiss();
        } else {
            deletePopup.setFocusable(true);
            deletePopup.showAtLocation(findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Applies the same rule as onBackPressed, but closes with finish() directly when there
            // is nothing to keep.
            case R.id.title_back:
                if (hasContent()) {
                    toggleDraftPopup();
                } else {
                    finish();
                }
                break;
            case R.id.title_right_text:
                // Text-mode checks run in order: emoji in the text, then no text and no images,
                // then a missing deadline. Only when all pass does sending start.
                if (contentType == 1) {
                    String content = contentEdit.getText().toString().trim();
                    // a length change after filtering means the text contains emoji
                    int cutpage = (com.renrenor.homework.tools.EmojiUtil.filterEmoji(content + "ss").length() - 2);
                    if (cutpage != content.length()) {
                        ToastUtil.show(this, "暂不支持发送表情");
                    } else if (TextUtils.isEmpty(content) && imagePaths.size() == 0) {
                        ToastUtil.show(getApplication(), "文字或图片不能为空");
                    } else if (TextUtils.isEmpty(finishTime)) {
                        ToastUtil.show(getApplication(), "完成时间不能为空");
                    } else {
                        // The loading dialog is shown here for both branches. The upload or send
                        // callbacks run after this method returns.
                        loadingDialog.show();
                        MobclickAgent.onEvent(this, "send");
                        if (imagePaths.size() == 0) {
                            sendTextWork(content, null);
                        } else {
                            // Clears any progress from an earlier upload so results from a new run
                            // start from the first image.
                            uploadIndex = 0;
                            if (uploadedImages != null)
                                uploadedImages.clear();
                            String[] paths = imagePaths.toArray(new String[0]);
                            com.renrenor.homework.task.ImageUploadTask task = new com.renrenor.homework.task.ImageUploadTask(
                                    uploadCallback, 2);
                            task.execute(paths);
                        }
                    }
                } else if (contentType == 2) {
                    // Voice mode needs both a recording and a deadline. uploadVoice shows its own
                    // loading dialog.
                    if (TextUtils.isEmpty(voicePath)) {
                        ToastUtil.show(getApplication(), "录音不能为空");
                    } else if (TextUtils.isEmpty(finishTime)) {
                        ToastUtil.show(getApplication(), "完成时间不能为空");
                    } else {
                        MobclickAgent.onEvent(this, "send");
                        uploadVoice();
                    }
                }
                break;
            case R.id.btn_pop_camera:
                // The current time in milliseconds gives a unique file name under
                // MyApplication.photoDir. Missing parent folders are created before the camera is
                // launched with request code 1.
                cameraPhotoPath = MyApplication.photoDir + System.currentTimeMillis() + ".jpg";
                File photo = new File(cameraPhotoPath);
                if (!photo.exists()) {
                    photo.getParentFile().mkdirs();
                }
                CameraUtil.takePhoto(this, Uri.fromFile(photo), 1);
                cameraPopup.dismiss();
                break;
            case R.id.btn_pop_gallery:
                // Sends the current paths so the picker can show them as already chosen. A new
                // selection is read in onNewIntent when an intent with code 100 arrives.
                Intent intent = new Intent(CreatJobAct.this, PhotoWallActivity.class);
                intent.putExtra("paths", imagePaths);
                startActivity(intent);
                cameraPopup.dismiss();
                break;
            case R.id.btn_pop_cancle:
                cameraPopup.dismiss();
                break;
            case R.id.createjob_voice_play:
                // Playback needs the file to still be on disk. If play throws, the time text color
                // and the play icon are switched to their stopped look.
                if (FileUtil.isFileExists(new File(voicePath))) {
                    try {
                        VoicePlayUtil.play(voicePath, voiceSpeakerView, true, -1, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
                        // The completion listener is installed on VoicePlayUtil after playback has
                        // started.
                        VoicePlayUtil.playListener = new VoicePlayCompletionListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        voiceTimeText.setTextColor(Color.parseColor("#9ac047"));
                        voicePlayIcon.setImageResource(R.drawable.home_item_stop);
                    }
                } else {
                    ToastUtil.show(getApplication(), "录音文件不存在");
                }
                break;
            case R.id.createjob_voice_delete:
                if (!TextUtils.isEmpty(voicePath)) {
                    toggleDeletePopup();
                }
                break;
            case R.id.createjob_finishtime_ly:
                // Passes the current deadline to the calendar screen. The chosen value returns
                // under request code 7.
                intent = new Intent(CreatJobAct.this, CalendarViewActivity.class);
                intent.putExtra("time", finishTime);
                startActivityForResult(intent, 7);
                break;
            case R.id.createjob_swicth_ly:
                // In text mode, with no recording yet, this opens the recorder (request code 10)
                // and passes the current title as the subject. With an existing recording it
                // simply shows the voice panel. Leaving voice mode keeps voicePath, so switching
                // back does not need a new recording.
                if (contentType == 1) {
                    if (TextUtils.isEmpty(voicePath)) {
                        intent = new Intent(CreatJobAct.this, RecordActivity.class);
                        intent.putExtra("subject", titleText.getText().toString());
                        startActivityForResult(intent, 10);
                        overridePendingTransition(R.anim.pop_in, 0);
                    } else {
                        photoTextLayout.setVisibility(View.GONE);
                        voiceLayout.setVisibility(View.VISIBLE);
                        switchIcon.setImageResource(R.drawable.work_jianpan_button);
                        contentType = 2;
                    }
                } else {
                    voiceLayout.setVisibility(View.GONE);
                    photoTextLayout.setVisibility(View.VISIBLE);
                    switchIcon.setImageResource(R.drawable.chat_voice_button);
                    contentType = 1;
                }
                break;
            case R.id.createjob_suject_text:
                // Hides the keyboard and shows the down arrow while the subject list is open.
                // toggleSubjectPopup puts the up arrow back when it closes.
                InputMethodManager softManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                softManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                Drawable nav_up = getResources().getDrawable(R.drawable.downone);
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                subjectText.setCompoundDrawables(null, null, nav_up, null);
                toggleSubjectPopup();
                break;
        }

    }

    /**
     * Only text mode counts, so a recorded voice clip never triggers the draft prompt. For
     * example, mode 1 with empty text and one image returns true, while mode 2 always returns
     * false.
     */
    private boolean hasContent() {
        String content = contentEdit.getText().toString().trim();
        boolean hasImg = imagePaths.size() > 0;
        return (contentType == 1 && (!TextUtils.isEmpty(content) || hasImg));
    }

    /**
     * Stores the text-mode draft under the token and class id. The title is the selected subject
     * plus "作业", or plain "作业" with no subjects, the same format that bindHomeWork compares
     * against on the next visit.
     */
    final void saveHomeWork() {
        String content = contentEdit.getText().toString().trim();
        if (contentType == 1) {

            if (subjects != null && subjects.size() > 0) {
                homeWorkDao.saveDraft(token, userId + "", imagePaths, content, subjects.get(subjectIndex).getName()
                        + "作业", contentType);
            } else {
                homeWorkDao.saveDraft(token, userId + "", imagePaths, content, "作业", contentType);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int code = intent.getIntExtra("code", -1);
        // Only code 100 carries a gallery selection. The current list is cleared before the new
        // paths are given to the adapter, so the selection replaces the old images rather than
        // being added to them.
        if (code == 100) {
            ArrayList<String> paths = intent.getStringArrayListExtra("paths");
            String[] files = paths.toArray(new String[0]);

            imagePaths.clear();
            imageAdapter.setImagePaths(files);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path across recreation; see onCreate.
        outState.putString("cameraPhotoPath", cameraPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the camera. The photo is added to the grid, and a media-scanner broadcast is
        // sent so the new file becomes visible to other apps.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            imageAdapter.setImagePaths(cameraPhotoPath);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraPhotoPath))));
        }
        if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            // Code 4 returns the edited picture list under "piclist". It replaces imagePaths
            // outright and is handed to the adapter.
            imagePaths = (ArrayList<String>) data.getSerializableExtra("piclist");
            imageAdapter.setImagePaths(imagePaths);
        }

        if (requestCode == 7 && resultCode == RESULT_OK) {
            // The new deadline is stored even if it is empty, but the label only changes for a
            // non-empty value. Publishing then rejects an empty deadline.
            finishTime = data.getStringExtra("time");
            if (!TextUtils.isEmpty(finishTime)) {
                finishTimeText.setText(com.renrenor.homework.tools.DateUtil.toDisplayDate(finishTime));
            }
        }
        // Code 10 is the recorder. It stores the clip path and length, shows the length, and
        // switches the screen into voice mode.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            voicePath = data.getStringExtra("path");
            voiceDuration = data.getIntExtra("time", 0);

            String voiceTimg = voiceDuration + "″";
            voiceTimeText.setText(voiceTimg);

            contentType = 2;

            voiceLayout.setVisibility(View.VISIBLE);
            photoTextLayout.setVisibility(View.GONE);
            switchIcon.setImageResource(R.drawable.work_jianpan_button);
        }
    }

    /**
     * Requests status for the given times using TextSendCallback. The handle is kept in
     * requestHandles along with every other request from this screen.
     */
    final void requestStatus(String times) {
        RequestHandle handle = homeWorkApi.getStatus(times, token, new TextSendCallback(this));
        requestHandles.add(handle);
    }

    /**
     * Shows the loading dialog and uploads the recorded file. The result goes to
     * VoiceSendCallback.
     */
    private void uploadVoice() {
        loadingDialog.show();
        RequestHandle handle = homeWorkApi.uploadVoiceFile(voicePath, token, new VoiceSendCallback(this));
        requestHandles.add(handle);

    }

    /**
     * Builds the create request for voice work from the uploaded url. type becomes 1 only for the
     * reading entries added by loadSubjects: for example, "英语朗读" with id 5 gives subjectId 5 and
     * type 1, while "数学" gives type 0. The url goes in the content position with no picture,
     * together with voiceDuration and content kind 2.
     */
    final void sendVoiceWork(String url) {
        String subject = "";
        int subjectId = 0;
        if (subjectIndex < 0) {} else {
            subject = subjects.get(subjectIndex).getName();
            subjectId = subjects.get(subjectIndex).getId();
        }
        int type = 0;
        if (subject.contains("朗读")) {
            type = 1;
        }
        // The stored deadline string is converted back to milliseconds by DateUtil for the
        // request.
        long time = com.renrenor.homework.tools.DateUtil.toMillis(finishTime);
        RequestHandle handle = homeWorkApi.createWork(null, url, time, subjectId, 3, voiceDuration, 2, 0, userId, type,
                new VoiceWorkCallback(this, this, url));
        requestHandles.add(handle);
    }

    /**
     * Same subject and type rules as sendVoiceWork, but it sends the text and the picture url,
     * with duration 0 and content kind 1. picUrl is null when the work has no images.
     */
    final void sendTextWork(String content, String picUrl) {
        String subject = "";
        int subjectId = 0;
        if (subjectIndex < 0) {} else {
            subject = subjects.get(subjectIndex).getName();
            subjectId = subjects.get(subjectIndex).getId();
        }
        int type = 0;
        if (subject.contains("朗读")) {
            type = 1;
        }
        long time = com.renrenor.homework.tools.DateUtil.toMillis(finishTime);
        RequestHandle handle = homeWorkApi.createWork(picUrl, content, time, subjectId, 3, 0, 1, 0, userId, type,
                new TextWorkCallback(this, this, content, picUrl));
        requestHandles.add(handle);
    }

    /**
     * The subject popup is built on first use and then reused. Its list adapter gets subjects at
     * that time, and taps on the backdrop or bottom area go to their own listeners. The popup is
     * created focusable and accepts outside touches.
     */
    private void toggleSubjectPopup() {
        if (subjectPopup == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.pop_createjob_title, null);
            ListView popList = (ListView) popupView.findViewById(R.id.teacher_pop_list);
            popupView.findViewById(R.id.teacher_bg).setOnClickListener(new SubjectPopupBackgroundListener(this));
            popupView.findViewById(R.id.teacher_bottom).setOnClickListener(new SubjectPopupBottomListener(this));
            TeacherListAdapter teacherAdaper = new TeacherListAdapter(this, this);
            popList.setAdapter(teacherAdaper);
            teacherAdaper.setItems(subjects);

            subjectPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    true);
            subjectPopup.setBackgroundDrawable(new ColorDrawable());
            subjectPopup.setAnimationStyle(R.style.anim_pop);
            subjectPopup.setOutsideTouchable(true);
            subjectPopup.setTouchable(true);
        }

        // Closing the list restores the up arrow that onClick replaced with the down arrow. When
        // it is not showing, it opens anchored at the top of the subject selector.
        if (subjectPopup.isShowing()) {
            subjectPopup.dismiss();
            Drawable nav_up = getResources().getDrawable(R.drawable.up);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            subjectText.setCompoundDrawables(null, null, nav_up, null);
        } else {
            subjectPopup.showAtLocation(subjectText, Gravity.TOP, 0, 0);
        }
    }
}
