/*
 * Shows one downloadable resource and drives its download through the shared
 * ZiyuanDownloadManager. The resource bean comes either from the launching Intent (type 0) or from
 * a network fetch by currObjId; either way setUI fills in the name, size, icon and comment count,
 * then initData maps the manager's handler state for the bean's href onto the progress layout and
 * the bottom button. Download callbacks re-run initData so the screen follows progress, and the
 * pause view removes the database record, the file and the handler before redrawing. The static
 * bean and rightTV are shared with the static mHandler, which refreshes the comment count on
 * MSG_Refresh_Image.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ZiYuanBean;
import com.renrenor.homework.bean.ZiyuanDetailBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.MyIntent;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Utils;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.download.DownLoadCallback;
import com.ta.util.download.ZiyuanDownloadManager;
import com.ta.util.download.ZiyuanInfo;
import com.ta.util.http.FileHttpResponseHandler;
import com.ta.util.http.FileHttpResponseHandler.HandleState;
import com.ta.util.netstate.TANetWorkUtil;
import com.ta.util.netstate.TANetWorkUtil.netType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles clicks on the title back view, the comment-count text and the pause view; the bottom
 * button instead gets a fresh anonymous listener from initData for each state it shows.
 */
public class ZiYuanDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * Public so other code can post it to mHandler, whose only action is rewriting the comment
     * count from the static bean.
     */
    public static final int MSG_Refresh_Image = 1;
    private static final int MSG_Refresh_DelImage = 2;

    private TextView tv1;
    private TextView tv2;

    private TextView numTv; // 进度
    private TextView nameTv; // 名称
    private TextView sizeTv; // 大小

    /**
     * Static so the static mHandler can reach it; it holds the view found by the latest initView
     * call.
     */
    private static TextView rightTV; // 评论

    private ProgressBar pro;
    private View pLy;
    private View tip;

    private Button bottom;

    private View paseV;

    /**
     * Set true after the pause view is tapped and false while downloading or after resuming; in
     * the pause state it decides whether the resume button or the frozen progress is shown.
     */
    private Boolean isPase = false;

    private ImageView iv; // 上面的图片

    /**
     * Static and public so mHandler can read it; replaced by a successful getZiyuanDetail, and
     * initData does nothing while it is null.
     */
    public static ZiYuanBean bean;

    private ZiyuanDownloadManager downloadManager;

    /**
     * Holds the entries delete() removes; onClick only ever puts under key 0, so it carries at
     * most one entry, and delete() clears it.
     */
    private HashMap<Integer, ZiyuanInfo> hashMap;

    /**
     * Intent extra "type", default 0: 0 means the bean arrives as a serializable extra, any other
     * value means it is loaded by id.
     */
    private int type;

    /**
     * Id sent to getZiyuanDetail and used to clear local message records when the server reports
     * the resource deleted.
     */
    private int currObjId;

    /**
     * Used only when the request handler asks for a restart, in place of currObjId.
     */
    private int objId;

    /**
     * Handles only MSG_Refresh_Image, so bean and rightTV must already be set when that message is
     * delivered.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_Refresh_Image) {
                rightTV.setText(bean.getCommentNum() + "条评论");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ziyuan_detail);
        // Read before initView so the branch at the end of onCreate can pick the loading path.
        type = getIntent().getIntExtra("type", 0);
        initView();
        hashMap = new HashMap<Integer, ZiyuanInfo>();
        // Callbacks that signal progress or a state change (success, loading, start, add, failure)
        // re-run initData; pause, continue, finish and stop only call super.
        downloadManager = ZiyuanDownloadManager.getDownloadManager();
        downloadManager.setDownLoadCallback(new DownLoadCallback() {
            @Override
            public void onSuccess(String url) {
                initData();
            }

            @Override
            public void onLoading(String url, long loadSize, long totalSize, long speed) {
                super.onLoading(url, loadSize, totalSize, speed);
                initData();
            }

            @Override
            public void onStart() {
                super.onStart();
                initData();
            }

            @Override
            public void onAdd(String url, Boolean has) {
                super.onAdd(url, has);
                initData();
            }

            @Override
            public void onPause(String url) {
                super.onPause(url);

            }

            @Override
            public void onContinue(String url) {
                super.onContinue(url);

            }

            @Override
            public void onFailure(String url, String message) {
                super.onFailure(url, message);
                initData();
            }

            @Override
            public void onFinish(String url) {
                super.onFinish(url);

            }

            @Override
            public void onStop() {
                super.onStop();

            }

        });
        // With type 0 the screen is filled at once; otherwise it stays empty until the
        // asynchronous fetch succeeds.
        if (type == 0) {
            bean = (ZiYuanBean) getIntent().getSerializableExtra("bean");
            setUI();
            initData();
        } else {
            currObjId = getIntent().getIntExtra("currObjId", 0);
            objId = getIntent().getIntExtra("objId", 0);
            getZiyuanDetail(currObjId);
        }
    }

    private void setUI() {
        // A noComment value of 1 hides the comment link; any other value shows the count.
        if (bean.getNoComment() == 1) {
            rightTV.setVisibility(View.GONE);
        } else {
            rightTV.setVisibility(View.VISIBLE);
            rightTV.setText(bean.getCommentNum() + "条评论");
        }

        sizeTv.setText("文件大小：" + Utils.convertFileSize(bean.getSize()));// 大小

        // The icon comes from the first suffix list that matches, tested in this order, so order
        // matters if lists share endings; web text, audio and video all reuse other_big, and an
        // empty title leaves name and icon as the layout set them.
        if (!TextUtils.isEmpty(bean.getTitle())) {
            nameTv.setText(bean.getTitle());
            if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingImage))) {
                iv.setImageResource(R.drawable.png_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingWebText))) {
                iv.setImageResource(R.drawable.other_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingPackage))) {
                iv.setImageResource(R.drawable.rar_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingAudio))) {
                iv.setImageResource(R.drawable.other_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingVideo))) {
                iv.setImageResource(R.drawable.other_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingText))) {
                iv.setImageResource(R.drawable.txt_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingPdf))) {
                iv.setImageResource(R.drawable.pdf_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingWord))) {
                iv.setImageResource(R.drawable.word_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingExcel))) {
                iv.setImageResource(R.drawable.xls_big);
            } else if (checkEndsWithInStringArray(bean.getTitle(), getResources().getStringArray(R.array.fileEndingPPT))) {
                iv.setImageResource(R.drawable.ppt_big);
            } else {
                iv.setImageResource(R.drawable.other_big);
            }
        }
    }

    /**
     * Must run before setUI or initData, which write to these views without null checks.
     */
    private void initView() {
        pLy = findViewById(R.id.ziyuan_detail_pLy);
        bottom = (Button) findViewById(R.id.ziyuan_detail_bt);
        nameTv = (TextView) findViewById(R.id.ziyuan_detail_name);
        sizeTv = (TextView) findViewById(R.id.ziyuan_detail_size);
        tv1 = (TextView) findViewById(R.id.ziyuan_detail_tv);
        tv2 = (TextView) findViewById(R.id.ziyuan_detail_tv2);
        numTv = (TextView) findViewById(R.id.ziyuan_detail_proNum);
        rightTV = (TextView) findViewById(R.id.title_right_text);
        tip = findViewById(R.id.ziyuan_detail_tip);
        iv = (ImageView) findViewById(R.id.ziyuan_detail_headimg);
        pro = (ProgressBar) findViewById(R.id.ziyuan_detail_progress);
        // 标题
        ((TextView) findViewById(R.id.title_text)).setText("资源详情");
        findViewById(R.id.title_back).setOnClickListener(this);
        rightTV.setOnClickListener(this);
        // 按钮
        paseV = findViewById(R.id.ziyuan_detail_pase);
        paseV.setOnClickListener(this);
    }

    /**
     * Looks up the manager's handler by the bean's href; with no handler the bottom button starts
     * a new download, otherwise each state below is tested separately and drives which of the
     * progress layout and the button is visible.
     */
    private void initData() {
        if (bean != null) {
            final String url = bean.getHref();
            final FileHttpResponseHandler handler = downloadManager.getHandler(url);
            if (handler != null) {
                if (handler.getHandlerState() == HandleState.downloading) {
                    pLy.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.GONE);
                    isPase = false;
                    // A zero total guards the division; otherwise the percentage is truncating
                    // long division, e.g. 333 of 1000 bytes gives 33%.
                    if (handler.getTotalSize() == 0) {
                        numTv.setText("0%");
                        pro.setProgress(0);
                    } else {
                        numTv.setText(handler.getDownloadSize() * 100 / handler.getTotalSize() + "%");
                        pro.setProgress((int) (handler.getDownloadSize() * 100 / handler.getTotalSize()));
                    }
                }
                if (handler.getHandlerState() == HandleState.pause) {
                    // A pause started from this screen shows the button, which resumes the same
                    // url; any other pause keeps showing the frozen progress.
                    if (isPase) {
                        pLy.setVisibility(View.GONE);
                        bottom.setVisibility(View.VISIBLE);
                        bottom.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadManager.continueHandler(url);
                                isPase = false;
                            }
                        });
                    } else {
                        pLy.setVisibility(View.VISIBLE);
                        bottom.setVisibility(View.GONE);
                        if (handler.getTotalSize() == 0) {
                            numTv.setText("0%");
                            pro.setProgress(0);
                        } else {
                            numTv.setText(handler.getDownloadSize() * 100 / handler.getTotalSize() + "%");
                            pro.setProgress((int) (handler.getDownloadSize() * 100 / handler.getTotalSize()));
                        }
                    }
                }
                // After success the button opens the file by its suffix; any exception from
                // goIntent shows a toast that no app can view it.
                if (handler.getHandlerState() == HandleState.success) {
                    pLy.setVisibility(View.GONE);
                    bottom.setVisibility(View.VISIBLE);
                    bottom.setText("打开文件");
                    tv1.setText("文件下载成功");
                    tv2.setVisibility(View.GONE);
                    tip.setVisibility(View.VISIBLE);
                    bottom.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                goIntent(handler.getFile().getName(), handler.getFile().getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.show(ZiYuanDetailActivity.this, "没找到可浏览该课件的应用");
                            }
                        }
                    });
                }
                // While waiting only the percentage text is updated; the progress bar keeps its
                // last value.
                if (handler.getHandlerState() == HandleState.waiting) {
                    pLy.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.GONE);
                    if (handler.getTotalSize() == 0) {
                        numTv.setText("0%");
                    } else {
                        numTv.setText(handler.getDownloadSize() * 100 / handler.getTotalSize() + "%");
                    }

                }
                if (handler.getHandlerState() == HandleState.fail) {
                    pLy.setVisibility(View.GONE);
                    bottom.setVisibility(View.VISIBLE);
                }

            } else {
                pLy.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                bottom.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wifi always allows the download; another connected network allows it
                        // only when the "wifi" preference, stored under currentUserType, is true.
                        // For example, mobile data with that preference false shows the "not wifi"
                        // toast.
                        netType type = TANetWorkUtil.getAPNType(ZiYuanDetailActivity.this);
                        SharedPreferences setting = getSharedPreferences(MyApplication.currentUserType, Context.MODE_PRIVATE);
                        Boolean wifi = setting.getBoolean("wifi", false);
                        if (type == netType.wifi || (type != netType.noneNet && wifi)) {
                            // At 100 tasks or more in the manager, new ones are refused.
                            if (downloadManager.getTotalhandlerCount() >= 100) {
                                ToastUtil.show(ZiYuanDetailActivity.this, "任务列表已满");
                                return;
                            }
                            // An empty href or one already held by the manager is refused, so one
                            // url never gets two handlers.
                            if (TextUtils.isEmpty(url) || downloadManager.hasHandler(url)) {
                                ToastUtil.show(ZiYuanDetailActivity.this, "任务中存在这个任务,或者任务不满足要求");
                                return;
                            }
                            // Registered under the "资源" group; the resulting onAdd callback
                            // redraws the screen.
                            downloadManager.addHandler("资源", bean.getId(), bean.getTitle(), url, bean.getResourceId(), bean.getCommentNum(), classId);
                        } else if (type == netType.noneNet) {
                            ToastUtil.show(ZiYuanDetailActivity.this, "无网络连接 ");
                        } else {
                            ToastUtil.show(ZiYuanDetailActivity.this, "当前网络不是wifi");
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            // Request code 2 and objType 12 are matched in onActivityResult, which reads the
            // updated count back.
            case R.id.title_right_text:
                Intent intent = new Intent(this, AllPingLunActivity.class);
                intent.putExtra("objId", bean.getResourceId());
                intent.putExtra("currObjId", bean.getId());
                intent.putExtra("objType", 12);
                this.startActivityForResult(intent, 2);
                break;
            // Mirrors the fields passed to addHandler, so delete() finds the record, file and
            // handler by the same url and file name.
            case R.id.ziyuan_detail_pase:
                ZiyuanInfo info = new ZiyuanInfo();
                info.setClassId(classId);
                info.setCommentNum(bean.getCommentNum());
                info.setFileName(bean.getTitle());
                info.setId(bean.getId());
                info.setResourceId(bean.getResourceId());
                info.setTopName("资源");
                info.setUrl(bean.getHref());
                hashMap.put(0, info);
                delete();
                // Set after delete() has already redrawn, so it only affects the next initData
                // call, such as one triggered by a download callback.
                isPase = true;
                break;
            default:
                break;
        }
    }

    /**
     * Case-sensitive suffix test that returns on the first match; an empty array gives false.
     */
    private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        for (String aEnd : fileEndings) {
            if (checkItsEnd.endsWith(aEnd))
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // 评论页返回后更新评论数
            int num = data.getExtras().getInt("num", bean.getCommentNum());
            bean.setCommentNum(num);
            rightTV.setText(bean.getCommentNum() + "条评论");
        }
    }

    /**
     * Uses the same suffix order as setUI; package endings open with the APK intent, and unmatched
     * names fall back to ACTION_VIEW on the parsed path. Exceptions from the typed branches reach
     * the caller's catch in initData.
     */
    private void goIntent(String name, String path) {
        if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingImage))) {
            startActivity(MyIntent.getImageFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingWebText))) {
            startActivity(MyIntent.getHtmlFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingPackage))) {
            startActivity(MyIntent.getApkFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingAudio))) {
            startActivity(MyIntent.getAudioFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingVideo))) {
            startActivity(MyIntent.getVideoFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingText))) {
            startActivity(MyIntent.getTextFileIntent(path, true));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingPdf))) {
            startActivity(MyIntent.getPdfFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingWord))) {
            startActivity(MyIntent.getWordFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingExcel))) {
            startActivity(MyIntent.getExcelFileIntent(path));
        } else if (checkEndsWithInStringArray(name, getResources().getStringArray(R.array.fileEndingPPT))) {
            startActivity(MyIntent.getPptFileIntent(path));
        } else {
            try {
                Uri uri = Uri.parse(path);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(ZiYuanDetailActivity.this, "暂不支持该课件的查看");
            }
        }
    }

    /**
     * Parses the response into ZiyuanDetailBean; when its data is null nothing is drawn and no
     * message is shown.
     */
    private void getZiyuanDetail(final int objId) {
        asyncHttpApi.getZiyuanDetail(objId, new MyJsonHttpResponseHandler(this) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                ZiyuanDetailBean bean = JsonUtil.parseJson(jsonObject.toString(), ZiyuanDetailBean.class);
                ZiYuanBean temp = bean.getData();
                if (temp != null) {
                    // Qualified with the class name because the local variable bean shadows the
                    // static field.
                    ZiYuanDetailActivity.bean = temp;
                    setUI();
                    initData();
                }
            }

            @Override
            protected void onFailure(String message) {
                ToastUtil.show(ZiYuanDetailActivity.this, message);
            }

            @Override
            protected void onDelete(String message) {
                super.onDelete(message);
                DBHelper dbHelper = new DBHelper(ZiYuanDetailActivity.this);
                dbHelper.deleteMessageData2TopIdAndType(userId, classId + "", "12", currObjId + "", "");
                dbHelper.closeDB();
                finish();
            }

            @Override
            protected void onRestart() {
                getZiyuanDetail(objId);
            }
        });
    }

    /**
     * For each pending entry removes the database row by url, the file under FILE_ROOT plus "资源/"
     * and the manager's handler, then returns the database to the pool, empties the map and
     * redraws, which now finds no handler and shows the download button.
     */
    private void delete() {
        TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
        for (Map.Entry<Integer, ZiyuanInfo> entry : hashMap.entrySet()) {
            ZiyuanInfo info = entry.getValue();
            String url = info.getUrl();
            // 转义单引号，避免 URL 破坏 SQL 条件
            database.delete(ZiyuanInfo.class, "url='" + String.valueOf(url).replace("'", "''") + "'");
            File folder = new File(ZiyuanDownloadManager.FILE_ROOT + "资源/");
            File file = new File(folder, info.getFileName());
            // The file is deleted only when its canonical path lies inside the folder, so a file
            // name such as ../x resolving outside is left alone.
            if (isInsideFolder(folder, file) && file.exists())
                file.delete();
            downloadManager.deleteHandler(url);
        }
        TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
        hashMap.clear();
        initData();
    }

    /**
     * Appends a separator before the prefix test so a sibling like /root/资源x does not count as
     * inside /root/资源; an IOException while resolving paths yields false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


}
