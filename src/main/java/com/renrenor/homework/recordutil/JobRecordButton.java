/*
 * A press-and-hold button that records MP3 audio through MP3Recorder. Pressing starts a new
 * timestamped file in the app's audio cache and schedules a task that reports elapsed time and a
 * random animation level to OnRecordTouchListener every 200 ms. Releasing finishes 200 ms later,
 * unless the last move was in the cancel zone or a recorder error arrived, and either of those
 * deletes the file. Recorder status codes come back through handler2 and are passed on to
 * OnRecordHandlerListener. Recordings shorter than MIN_INTERVAL_TIME are deleted, and longer ones
 * go to OnFinishedRecordListener with their path and whole seconds.
 */
package com.renrenor.homework.recordutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.ToastUtil;
import com.kubility.demo.MP3Recorder;

import java.io.File;
import java.util.Random;

@SuppressLint("AppCompatCustomView")
public class JobRecordButton extends Button {
    /**
     * Public and not final, so any code can change these limits for every button.
     */
    public static long MAX_TIME = 120 * 1000;    //120秒
    public static long MIN_INTERVAL_TIME = 2 * 1000;    //2秒
    private OnFinishedRecordListener mFinishedListener;
    /**
     * Shared by all instances and overwritten by the timer task with a value from 2 to 6.
     */
    static int index = 1;
    public static long MAX_TIME_SENDMESSAGE = MAX_TIME - 10 * 1000;//110秒

    OnRecordHandlerListener handlerListener;
    OnRecordTouchListener listener;

    public JobRecordButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public JobRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private MP3Recorder recorder;

    public JobRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private Context context;
    private boolean mIsCancel = false;
    private boolean errorCancel = false;
    private int mPositionY = 0;

    /**
     * The settings button opens the general system settings screen, not this app's own page.
     */
    private void noPre() {
        BanBenDialog.Builder builder = new BanBenDialog.Builder(context);
        builder.setTitle("录音权限被禁止");
        builder.setMessage("请在设置>应用管理>帮帮会中开启麦克风权限");
        builder.setR(R.drawable.tishi);
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 跳转到系统设置界面
                Intent localIntent = new Intent("android.settings.SETTINGS");
                context.startActivity(localIntent);
            }
        });

        BanBenDialog banBenDialog = builder.create();
        banBenDialog.show();
    }

    private String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        mFinishedListener = listener;
    }


    private void init() {
        recorder = new MP3Recorder();
        // Each button owns its recorder, and the recorder reports status codes to handler2.
        recorder.setHandle(handler2);

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Read once, during construction, and then used as the cancel threshold in onTouchEvent.
        mPositionY = location[1];
    }

    /**
     * Codes 1 to 4 are passed on unchanged, and every negative code listed stops the recording and
     * deletes the file. errorCancel makes a pending touch-up runnable skip finishing. Codes -3 and
     * -7 also show the permission dialog.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (null != handlerListener) handlerListener.start();
                    break;
                case 2:
                    if (null != handlerListener) handlerListener.stop();
                    break;
                case 3:
                    if (null != handlerListener) handlerListener.pause();
                    break;
                case 4:
                    if (null != handlerListener) handlerListener.restore();
                    break;
                case -1:
                case -4:
                case -5:
                    errorCancel = true;
                    cancelRecord();
                    if (null != handlerListener) handlerListener.error();
                    break;
                case -2:
                case -6:
                    errorCancel = true;
                    cancelRecord();
                    if (null != handlerListener) handlerListener.fileError();
                    break;
                case -3:
                case -7:
                    errorCancel = true;
                    cancelRecord();
                    if (null != handlerListener) handlerListener.noPre();
                    noPre();
                    break;
            }
        }
    };

    public void setHandlerListener(OnRecordHandlerListener listener) {
        this.handlerListener = listener;
    }


    public void setOnRecordTouchListener(OnRecordTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Recording starts only when the recorder allows it, and setCanRecord(false)
                // blocks another press until the recorder allows it again. Returning false on down
                // means this view gets no later events of that gesture.
                if (recorder != null && recorder.isCanRecord()) {
                    time = 0;
                    recorder.setCanRecord(false);
                    startRecording();
                    if (null != listener) listener.touchDown();
                } else return false;
                break;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to this view; only the last move counts, so sliding back out of
                // the zone clears the cancel.
                if (event.getY() < mPositionY) {
                    mIsCancel = true;
                } else {
                    mIsCancel = false;
                }
                if (null != listener) listener.touchMove(mIsCancel);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != listener) {
                    listener.touchUp();
                }
                // The 200 ms delay lets an error code that arrives just after release set
                // errorCancel first; the runnable then only clears the flag.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!errorCancel) {
                            if (!mIsCancel) {
                                finishRecord("nomax");
                            } else {
                                cancelRecord();
                            }
                        } else {
                            errorCancel = false;
                        }

                        mIsCancel = false;
                        time = 0;
                    }
                }, 200);
                break;
        }
        return true;
    }

    private long startTime;//开始录音时间
    private long time;
    private boolean isRecording = false;

    public void finishRecord(String type) {
        stopRecording();
        // time comes from the timer task, which starts 1 s after the press and counts from 250 ms
        // after it. A release at 1.5 s gives about 1.1 to 1.25 s, so it is deleted with a toast.
        if (time < MIN_INTERVAL_TIME) {
            ToastUtil.show(getContext(), "时间太短！");
            try {
                new File(filePath).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("max")) {
        } else {
            if (mFinishedListener != null) {
                // Integer division of a long gives whole seconds, so 2999 ms is reported as 2.
                mFinishedListener.onFinishedRecord(filePath, time / 1000);
            }
        }
    }

    /**
     * A null filePath makes new File throw a NullPointerException, which the catch absorbs.
     */
    private void cancelRecord() {
        stopRecording();
        try {
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler();
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 200 ms while recording; once stopRecording clears isRecording,
            // the next run stops the loop.
            if (isRecording) {
                handler.postDelayed(this, 200);
                time = System.currentTimeMillis() - startTime;
                index = new Random().nextInt(5) + 2;
                if (listener != null) {
                    listener.updateTime(time, mIsCancel);
                    listener.updateAmin(index, time, mIsCancel);
                }
            }
        }
    };

    private void startRecording() {
        isRecording = true;
        // Every press gets a new file name from the current time, which replaces any path set
        // through setFilePath.
        filePath = MyApplication.cache_fileaudio + System.currentTimeMillis() + ".mp3";
        recorder.saveMP3RecorderPath(filePath);
        recorder.start();
        // Moving the start 250 ms later leaves the first 250 ms out of the reported duration.
        startTime = System.currentTimeMillis() + 250;// 去掉前250ms
        handler.postDelayed(task, 1000);//延迟1秒开始计时
    }

    //结束录音
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.stopfinally();
        }

        isRecording = false;
    }


    public interface OnRecordTouchListener {
        void touchDown();

        void touchMove(boolean isCancel);

        void touchUp();

        void updateTime(long time, boolean isCancel);

        void updateAmin(int index, long time, boolean isCancel);
    }


    public interface OnFinishedRecordListener {
        /**
         * time is in whole seconds passed as a float.
         */
        void onFinishedRecord(String audioPath, float time);//audioPath文件路径、time录音时间
    }
}
