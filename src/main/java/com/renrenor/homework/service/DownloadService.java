/*
 * Downloads the URL from the starting or binding intent on a background thread into external
 * storage, under the apk_name string, while a custom notification shows progress. The download
 * thread posts percentages to handler. Below 100, handler updates the notification's RemoteViews.
 * At 100, it swaps in an auto-cancelling notification whose tap opens the saved file as an Android
 * package. goload gates onStartCommand, and cancelled is shared by the binder, onDestroy and the
 * read loop, which checks it before each read.
 */
package com.renrenor.homework.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.renrenor.homework.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {
    /**
     * Initialized to the service itself; used for getPackageName and for creating PendingIntents.
     */
    private Context mContext = this;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private static final int NOTIFY_ID = 0;
    /**
     * A multiple of 5 that follows the notification step, exposed through getProgress; it is not
     * the exact percentage.
     */
    private int progress;
    /**
     * Cleared at the start of each download and set by cancel, onDestroy and the error paths; the
     * read loop stops at its next check.
     */
    private boolean cancelled;
    private DownloadBinder binder = new DownloadBinder();
    /**
     * start() downloads whatever this holds when its thread runs. onBind always overwrites it, but
     * onStartCommand only does so while goload is true.
     */
    private String downloadurl = "";
    /**
     * False from start() until the 100% message or an exception in startDownload. While it is
     * false, onStartCommand neither reads the URL nor starts another download.
     */
    private boolean goload = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("test", "in service onStart()");
        // 获取Activity传过来的参数
        try {
            // A null intent throws inside getStringExtra, and the catch below absorbs it.
            if (goload) {
                downloadurl = intent.getStringExtra("url");
                binder.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        downloadurl = arg0.getStringExtra("url");
        return binder;
    }

    /**
     * Returned to bound clients and also used by onStartCommand. start() resets progress and shows
     * the initial notification before spawning the download thread.
     */
    public class DownloadBinder extends Binder {

        public void start() {//开始下载
            progress = 0;
            setUpNotification();//初始化信息的设置
            new Thread() {
                public void run() {
                    startDownload(downloadurl);//网络连接下载，并更新UI
                }
                ;
            }.start();
            // Cleared right after the thread is launched rather than when the download ends, so it
            // only guards repeated onStartCommand calls.
            goload = false;
        }

        public int getProgress() {
            return progress;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Created along with the service on its main thread, so notification updates coming from the
     * download thread run here. Message 1 carries a percentage in arg1; message 0 removes the
     * progress notification.
     */
    private Handler handler = new Handler() {
        //创建handler对象，用于接收消息并对UI进行更新
        public void handleMessage(Message msg) {
            // 不论从前台和后台更新UI都通过handler进行发送消息
            switch (msg.what) {

                case 1:
                    // 当下载尚未完成时更新UI
                    int rate = msg.arg1;
                    // Below 100, the same id is re-posted with the bar and label updated. Handler
                    // reads mNotification.contentView, so setUpNotification must have run first.
                    if (rate < 100) {
                        RemoteViews contentview = mNotification.contentView;
                        contentview.setTextViewText(R.id.rate, rate + "%");
                        contentview.setTextColor(R.id.rate, Color.WHITE);
                        contentview.setProgressBar(R.id.progress, 100, rate,
                                false);
                        mNotificationManager.notify(NOTIFY_ID, mNotification);
                    } else {
                        // 当下载完成时
                        mNotificationManager.cancel(NOTIFY_ID);// 删除通知条
                        // 当下载完成后更新通知条显示新版本程序的安装包
                        long when = System.currentTimeMillis();
                        mNotification = new Notification(R.drawable.down_ok,
                                "下载完成请安装", when);
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.contentView = null;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The same external-storage file that startDownload writes.
                        Uri data = Uri.fromFile(new File(
                                Environment.getExternalStorageDirectory(),
                                getString(R.string.apk_name)));
                        intent.setDataAndType(data,
                                "application/vnd.android.package-archive");
                        PendingIntent contentIntent = PendingIntent
                                .getActivity(mContext, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification.contentIntent = contentIntent;

                        // Posted with a tag, so it is a separate entry from the untagged progress
                        // notification that cancel(NOTIFY_ID) removes.
                        mNotificationManager.notify("下载完成,请更新!", NOTIFY_ID, mNotification);
                        // Lets the next onStartCommand start a new download.
                        goload = true;
                    }
                    break;
                case 0:
                    Log.v("test", "mNotificationManager.cancel");
                    mNotificationManager.cancel(NOTIFY_ID);
                    break;
            }
            ;
        }

    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("test", "in service onDestroy()");
        // The loop exits at its next check and then sends message 0, which repeats the cancel
        // below.
        binder.cancel();//强行取消下载
        cancelled = true;
        mNotificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Builds the progress notification on download_notification_layout; handler later updates the
     * rate text and progress bar in that layout.
     */
    private void setUpNotification() {
        // 1.实例化一个通知，指定图标、概要、时间
        int icon = android.R.drawable.stat_sys_download;
        String tickerText = "开始下载";
        long when = System.currentTimeMillis();
        mNotification = new Notification(icon, tickerText, when);
        mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
        mNotification.iconLevel = 1;
        // 2.继续定制Notification的显示内容
        String contentTitle = getString(R.string.app_name);
        RemoteViews contentview = new RemoteViews(mContext.getPackageName(),
                R.layout.download_notification_layout);
        contentview.setTextViewText(R.id.tv_apkeName, contentTitle);
        contentview.setTextColor(R.id.tv_apkeName, Color.WHITE);
        mNotification.contentView = contentview;
        // 3.为通知栏加入一个PendingIntent意图
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent = contentIntent;
        // 4.把Notification交给NotificationManager进行管理，从而在通知栏中显示Notification
        mNotificationManager.notify(NOTIFY_ID, mNotification);

    }

    private void startDownload(String url) {
        cancelled = false;
        int downloadPercent = 0;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpEntity entity;
        try {

            HttpResponse response = client.execute(get);
            entity = response.getEntity();
            long length = entity.getContentLength();// 获取文件的大小
            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if (is != null) {

                File file = new File(
                        Environment.getExternalStorageDirectory(),
                        getString(R.string.apk_name));
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int ch = -1;
                int count = 0;
                // Each read is written and then the percentage m is recomputed. Example: length
                // 10240 with full 1024-byte reads gives m = 10 on the first read, which is at
                // least 0, so the step becomes 5 and 10 is sent. The second read gives 20, which
                // is at least 5, so the step becomes 10 and 20 is sent.
                while (!cancelled && (ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                    // 计算文件的下载进度
                    count += ch;
                    // The long cast keeps count * 100 from overflowing an int on large files. A
                    // length of zero or less leaves m at 0, so only the first chunk sends 0%; the
                    // 100% message still follows.
                    int m = length > 0 ? (int) ((long) count * 100 / length) : 0;
                    if (m >= downloadPercent && m < 100) {
                        downloadPercent += 5;
                        Message msg = handler.obtainMessage();
                        msg.what = 1; // 下载框的通知类型改变
                        msg.arg1 = m; //当前进度
                        handler.sendMessage(msg);
                    }

                    progress = downloadPercent;
                }
            }
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
                // The 100% message is sent only when the loop ran to the end of the stream without
                // being cancelled.
                if (!cancelled) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = 100;
                    handler.sendMessage(msg);
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // Errors count as a cancel, so the notification is removed below, and onStartCommand
            // is re-armed.
            cancelled = true;
            goload = true;
        } catch (IOException e) {
            e.printStackTrace();
            cancelled = true;
            goload = true;
        }
        //取消下载时将通知条删除
        if (cancelled) {
            Message msg2 = handler.obtainMessage();
            msg2.what = 0;
            handler.sendMessage(msg2);
        }
    }
}
