/*
 * A press-and-hold image button that records audio into an MP3 file while it is held. A press
 * starts recording into a timestamp-named file and schedules a timer task one second later. Moving
 * the finger reports whether it is in the cancel zone, and release or cancel notifies the touch
 * listener, then runs a release task 200 ms later. Recording ends through stopRecording, which
 * keeps and reports the file only for long enough takes, or through cancelRecording, which always
 * deletes it. All listeners are set through setters and may stay null.
 */
package com.renrenor.homework.recordutil;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.AlertDialogBuilder;
import com.renrenor.homework.tools.ToastUtil;
import com.kubility.demo.MP3Recorder;

import java.io.File;

public class JobRecordImag extends ImageView {
/**
 * Durations are in milliseconds, so 120000 is two minutes and 2000 is two seconds.
 */
public static long maxDuration = 120000;
public static long minDuration = 2000;
/**
 * Set to 110000 once, when the class loads, so changing maxDuration later does not move it.
 */
public static long warningTime = maxDuration - 10000;
static int serial = 1;

TouchRecordListener touchListener;
RecordStatusListener handlerListener;

boolean inCancelArea = false;
boolean stopped = false;
// 子线程和主线程间的消息处理使用
private Handler recorderHandler;
// 录音文件路径
private String filePath;
private int screenTop = 0;

// 录音类
private MP3Recorder recorder;
// 录音开始标志，用于定时更新录音时间
boolean recording = false;
Context context;
long deadline;
/**
 * Reset to 0 on each accepted press, checked against minDuration, and divided by 1000 when
 * reported.
 */
long recordedMillis;

private OnRecordFinishedListener recordFinishListener;

public JobRecordImag(Context context) {
    super(context);
    // The handler must exist before initRecorder runs, because initRecorder passes it to the
    // recorder; swapping these lines would pass null.
    recorderHandler = new MessageHandler(this);
    this.context = context;
    initRecorder();
}

public JobRecordImag(Context context, AttributeSet attrs) {
    super(context, attrs);
    recorderHandler = new MessageHandler(this);
    this.context = context;
    initRecorder();
}

public JobRecordImag(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    recorderHandler = new MessageHandler(this);
    this.context = context;
    initRecorder();
}

final void showPermissionDenied(){
	AlertDialogBuilder builder = new AlertDialogBuilder(context);
	builder.setTitle("录音权限被禁止");
	builder.setMessage("请在设置>应用管理>帮帮会中开启麦克风权限");
	builder.setIcon(R.drawable.tishi);
	builder.setNegativeButton("取消", new CancelClickListener(this));
	builder.setPositiveButton("去设置", new SettingsClickListener(this));
	builder.create().show();
}

public void setFilePath(String path) {
    this.filePath = path;
}

public void setOnFinishedRecordListener(OnRecordFinishedListener listener) {
    this.recordFinishListener = listener;
}

/**
 * screenTop is read during construction and never refreshed afterwards.
 */
private void initRecorder() {
    recorder = new MP3Recorder();
    recorder.a(recorderHandler);
    int[] location = new int[2];
    this.getLocationOnScreen(location);
    screenTop = location[1];
}

public void setHandlerListener(RecordStatusListener listener) {
    this.handlerListener = listener;
}

public void setOnRecordTouchListener(TouchRecordListener listeners) {
    this.touchListener = listeners;
}

@Override
public boolean onTouchEvent(android.view.MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
        if (recorder != null) {
            // If the recorder is null or recorder.a() returns false, returning false leaves the
            // gesture unconsumed, so this view gets no move or up events for it.
            if (recorder.a()) {
                recordedMillis = 0;
                recorder.a(false);
                startRecording();
                if (touchListener != null) {
                    touchListener.onPress();
                }
            } else {
                return false;
            }
        }
        else {
            return false;
        }
        break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:// 松开
        if (touchListener != null) {
            touchListener.onRelease();
        }
        // The release task runs 200 ms after the listener has already been told about the release.
        handler.postDelayed(new ReleaseDelayTask(this), 200);
        break;
    case MotionEvent.ACTION_MOVE:
        // getY is measured from this view's top but screenTop is a screen coordinate; a touch
        // above that value marks the cancel area.
        if (event.getY() < screenTop) {
            inCancelArea = true;
        } else {
            inCancelArea = false;
        }
        
        if (this.touchListener != null) {
            this.touchListener.onMove(inCancelArea);
        }
        break;
    }

    return true;
}

public void stopRecording(String cause) {
    releaseRecorder();
    // For example, a take of 1500 ms is under 2000, so the user sees a toast, the file is deleted
    // and no listener is called.
    if (recordedMillis < minDuration) {
        ToastUtil.show(getContext(), "时间太短！");
        try {
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } else {
        // 完成录音
        if (!cause.equals("max")) {
            if (recordFinishListener != null)
                recordFinishListener.onRecordFinished(filePath, recordedMillis / 1000);
        }
    }
}

final void cancelRecording() {
    releaseRecorder();
    try {
        new File(filePath).delete();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

private void startRecording() {
    recording = true;
    // Because the name is the current time in milliseconds, each press makes a new file and
    // replaces any path given to setFilePath.
    filePath = MyApplication.recordDir + System.currentTimeMillis() + ".mp3";
    recorder.a(filePath);
    recorder.b();
    // deadline is set 250 ms ahead, while the first timer tick comes at 1000 ms.
    deadline = System.currentTimeMillis() + 250;
    handler.postDelayed(timerTask, 1000);
}

private void releaseRecorder() {
    if (recorder != null) {
        recorder.d();
        recorder.c();
    }
    recording = false;
}

/**
 * A Handler built with no arguments binds to the looper of the thread that creates this view.
 */
Handler handler = new Handler();

// 此定时任务是用来更新录音的时间
private Runnable timerTask = new RecordTimerTask(this);
}
