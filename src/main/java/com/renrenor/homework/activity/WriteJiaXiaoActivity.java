/*
 * Composes a class notice with a title of up to 30 characters, a body of up to 500 characters and
 * up to 4 images, addressed to the logged-in user's current child class. Unfinished input is kept
 * as a draft in a local database, keyed by user and class. Images are added in two ways: the
 * camera writes to curImgPath and reports back under request code 1, and the photo-wall picker
 * hands its choice to onNewIntent with code 100. The shared bitmaps list of local paths drives the
 * grid adapter, the draft and the upload. On send, images are compressed in the background and
 * uploaded one at a time, each success starting the next, and once all are uploaded their server
 * paths are appended to the body as img tags and sendJiaXiao posts the notice.
 */
package com.renrenor.homework.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.bean.JiaXiaoBean;
import com.renrenor.homework.db.WriteJiaXiaoDBManage;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.task.BitmapCompressTask;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.EmojiFilter;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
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
 * 发通知
 */

public class WriteJiaXiaoActivity extends BaseActivity implements View.OnClickListener {
    private EditText editText;
    private TextView classTv;
    private GridView gridView;
    private MyAdapter adapter;
    private EditText titleEt;
    /**
     * Local file paths of the chosen images, read directly by the adapter, the draft code and the
     * upload chain; setDraft, setList and onActivityResult replace the reference wholesale, so
     * code must read the field rather than keep its own copy of the list.
     */
    private ArrayList<String> bitmaps;
    private String className ="";
    private int classId = -1;
    //相机创建图片路径
    private String curImgPath;
    //选择图片后的压缩路径
    private String[] paths;
    /**
     * Server paths of the images uploaded so far, in upload order; it is cleared at the start of
     * each send and when sending fails, so a retry uploads every image again.
     */
    private ArrayList<ImgPathBean> imgpaths;
    //当前上传图片的索引
    private int currentPathPos;
    //最多选几张图片
    private int photoNum = 4;
    /**
     * Reassigned to this activity before each permission request and used as the context for the
     * permission callbacks and their dialogs.
     */
    Activity mContext;
    SharedPreferences bimtapSp;
    /**
     * Full-screen picker popup with camera, gallery and cancel buttons, toggled by the grid's add
     * tile.
     */
    private PopupWindow mbottomPopupWindow;
    /**
     * Draft store; every call passes userId and the class id as a string, so each user keeps one
     * draft per class.
     */
    private WriteJiaXiaoDBManage dbManage;
    /**
     * Popup shown when leaving with unsent input, offering to save or delete the draft.
     */
    PopupWindow mDeletPopupWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path if the activity was recreated while the camera app was
        // in front; without this, onActivityResult would not know which file the photo was written
        // to.
        if (savedInstanceState != null) {
            curImgPath = savedInstanceState.getString("curImgPath");
        }
        setContentView(R.layout.layout_writewenzhang);
        mContext = this;
        bitmaps = new ArrayList<>();
        bimtapSp = getSharedPreferences("bitmaps", Context.MODE_PRIVATE);
        dbManage = WriteJiaXiaoDBManage.getInstance(this);
        // The class name appears in the hint text, and the class id is both the notice target and
        // part of the draft key.
        className = LoginSp.getInstance(this).getChildClass().getName();
        classId = LoginSp.getInstance(this).getChildClass().getId();
        // initView must run before setDraft, because setDraft writes into the EditTexts that
        // initView looks up.
        initView();
        // A null result means no saved draft exists for this user and class, and the form stays
        // empty.
        JiaXiaoBean bean = dbManage.query(userId,classId+"");
        if(bean != null)
        {
            setDraft(bean);
        }
        // Both popups are built after the views exist, because their handlers read the text fields
        // and the bitmaps list.
        initopup();
        initDeletPop();
    }
    /**
     * Inflates the picker popup at full window size; tapping the backdrop layout dismisses it, and
     * the camera, gallery and cancel buttons all route to this activity's onClick.
     */
    private void initopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.createjob_popup_window, null);
        mbottomPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button btn_rollCamera = (Button) view.findViewById(R.id.btn_pop_camera);
        Button btn_rollAlbum = (Button) view.findViewById(R.id.btn_pop_gallery);
        view.findViewById(R.id.job_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
            }
        });
        Button btn_takeCancle = (Button) view.findViewById(R.id.btn_pop_cancle);
        btn_rollCamera.setOnClickListener(this);
        btn_rollAlbum.setOnClickListener(this);
        btn_takeCancle.setOnClickListener(this);
    }
    /**
     * Fills both text fields from the draft and takes its image list only when it is non-null, so
     * bitmaps never becomes null; the adapter reads the field on every call, so the grid shows the
     * draft images without a notify.
     */
    private void setDraft(JiaXiaoBean bean)
    {
        editText.setText(bean.getNoticeContent());
        titleEt.setText(bean.getTitle());
        if(bean.getImageUrls()!=null) {
            bitmaps = bean.getImageUrls();
        }
    }
    private void initView() {
        classTv = (TextView) findViewById(R.id.writewenzhang_class_text);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_right_text).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_right_text)).setText("发送");
        ((TextView) findViewById(R.id.title_text)).setText("发通知");
        gridView = (GridView) findViewById(R.id.writewenzhang_grid);
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        editText = (EditText) findViewById(R.id.writewenzhang_content);
        titleEt = (EditText) findViewById(R.id.writewenzhang_title);
        editText.setHint("输入正文，最多500字");
        titleEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Util.checkMax enforces the 30-character title limit; it also receives this
                // watcher along with the field.
                Util.checkMax(WriteJiaXiaoActivity.this,s, titleEt, 30, this);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same check caps the body at 500 characters, matching the hint text.
                Util.checkMax(WriteJiaXiaoActivity.this,s, editText, 500, this);
            }
        });
        classTv.setText("温馨提示：通知将发给"+className+"的家长和学生");
    }

    /**
     * System back follows the same rule as the title-bar back button: if isSaveDraft reports any
     * input, the draft popup opens instead of the activity closing.
     */
    @Override
    public void onBackPressed() {
        if(isSaveDraft())
            showDeletPop();
        else
            super.onBackPressed();
    }
    /**
     * Builds the draft popup. Save writes the current input through saveDraft and then finishes.
     * Delete removes the stored draft for this user and class and then finishes. Tapping the
     * backdrop only dismisses the popup and leaves the user on this screen.
     */
    private void initDeletPop(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.delete_popup_window, null);
        mDeletPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button btn_ok = (Button) view.findViewById(R.id.btn_pop_ok);
        Button btn_no = (Button) view.findViewById(R.id.btn_pop_no);
        btn_ok.setText("保存草稿");
        btn_no.setText("删除草稿");
        view.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
                mDeletPopupWindow.dismiss();
                finish();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbManage.delete(userId,classId+"");
                mDeletPopupWindow.dismiss();
                finish();
            }
        });
    }
    /**
     * Hides the soft keyboard first so it does not cover the popup at the bottom, then toggles the
     * popup; the title view only supplies the window to attach to.
     */
    private void showDeletPop() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (mDeletPopupWindow.isShowing()){
            mDeletPopupWindow.dismiss();
        } else {
            mDeletPopupWindow.setFocusable(true);
            mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                if(isSaveDraft())
                    showDeletPop();
                else
                    finish();
                break;
            // Camera: once storage and camera access are granted, a new file path named after the
            // current millisecond time is created under the application image cache, and the
            // camera is launched to write into it.
            case R.id.btn_pop_camera:
                mContext = this;
                XXPermissions.with(mContext)
                        .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                        .permission(Permission.Group.STORAGE,Permission.CAMERA)
                        .request(new OnPermission() {

                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                curImgPath = MyApplication.cache_fileimg + System.currentTimeMillis() + ".jpg";
                                File file = new File(curImgPath);
                                // Only the parent directories are created here; the file itself is
                                // written by the camera app.
                                if (!file.exists()) {
                                    file.getParentFile().mkdirs();
                                }
                                try {
                                    MyApplication.writeErrorLogToFile("【错误记录】curImgPath:" + curImgPath);
                                    Uri curImgUri = FileProvider.getUriForFile(mContext, "com.renrenor.homework.fileprovider", file);
                                    System.out.println("======curImgUri:" + curImgUri);
                                    // Request code 1 is the camera branch in onActivityResult,
                                    // which adds curImgPath to the grid.
                                    GetPhotoUtil.capture2(mContext, curImgUri, 1);
                                    mbottomPopupWindow.dismiss();
                                } catch (Exception e) {
                                    MyApplication.writeErrorLogToFile("【错误记录】" + e.getMessage());
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean isNever) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("授权管理");
                                builder.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
                                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        XXPermissions.gotoPermissionSettings(mContext);
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                builder.show();

                            }
                        });
                break;
            // Gallery: starts the photo wall with the current selection, type 5 and the photoNum
            // limit; onNewIntent handles the intent with code 100 that carries the chosen paths.
            case R.id.btn_pop_gallery:
                //相册
                mContext = this;
                XXPermissions.with(mContext)
                        .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                Intent intent = new Intent(mContext, PhotoWallActivity.class);
                                intent.putExtra("paths", bitmaps);
                                intent.putExtra("type", 5);
                                intent.putExtra("photoNum", photoNum);
                                startActivity(intent);
                                mbottomPopupWindow.dismiss();
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean isNever) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("授权管理");
                                builder.setMessage("请先到权限设置中打开“读写本机存储”权限。");
                                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        XXPermissions.gotoPermissionSettings(mContext);
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                builder.show();

                            }
                        });
                break;
            case R.id.btn_pop_cancle:
                mbottomPopupWindow.dismiss();
                break;
            // Send: the title is required, and the body and the image list may not both be empty.
            // A send with no images posts at once; otherwise the images go through compression and
            // the upload chain first.
            case R.id.title_right_text:
                final String content = editText.getText().toString().trim();
                final String title = titleEt.getText().toString().trim();
                String test = content + "ss";
                EmojiFilter.filterEmoji(test);
                // This break leaves the switch before the progress dialog is shown, so the form
                // stays editable.
                if (TextUtils.isEmpty(title)) {
                    ToastUtil.show(getApplication(), "标题不能为空");
                    break;
                }
                if (TextUtils.isEmpty(content) && bitmaps.size() == 0) {
                    ToastUtil.show(getApplication(), "内容或图片不能为空");
                } else {
                    customDialog.showToastBgProgress();
                    //统计发送消息的次数
                    MobclickAgent.onEvent(this, "send");
                    // With zero images the notice is sent directly, with the body text unchanged.
                    int size = bitmaps.size();
                    if (size == 0) {
                        sendJiaXiao(title, content);
                    } else {
                        //压缩并上传图片
                        currentPathPos = 0;
                        if (imgpaths != null) {
                            imgpaths.clear();
                        }
                        String[] imgPaths = bitmaps.toArray(new String[0]);
                        // Compression reports back through onBack with the compressed paths; only
                        // the first upload is started here, and each later one is started from
                        // uploadImg's success handler using currentPathPos.
                        BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {
                            @Override
                            public void onBack(String[] imagePath) {
                                paths = imagePath;
                                if (imagePath != null && imagePath.length > 0) {
                                    uploadImg(paths[currentPathPos]);
                                }
                            }
                        };
                        // The task compresses every selected path; paths, not bitmaps, is what the
                        // upload chain reads.
                        new BitmapCompressTask(asyncTaskListener, 2).execute(imgPaths);
                    }
                }

                break;
        }
    }
    /**
     * Returns true when the trimmed title or body is non-empty or at least one image is selected;
     * whitespace-only text counts as empty.
     */
    private boolean isSaveDraft(){
        String content = editText.getText().toString().trim();
        String title = titleEt.getText().toString().trim();
        if(!TextUtils.isEmpty(title)||!TextUtils.isEmpty(content)||bitmaps.size()>0)
            return true;
        else
            return false;
    }
    /**
     * Overwrites the stored draft for this user and class with the trimmed text and the current
     * image list.
     */
    private void saveDraft(){
        String content = editText.getText().toString().trim();
        String title = titleEt.getText().toString().trim();
        dbManage.update(userId,classId+"",bitmaps,title,content);
    }
    /**
     * Code 100 carries the picker's result, which replaces the current selection: bitmaps is
     * cleared first, and addImg then adds each returned path once. Any other code is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int code = intent.getIntExtra("code", -1);
        switch (code) {
            case 100:
                ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                String[] imgPaths = paths.toArray(new String[0]);
                bitmaps.clear();
                adapter.addImg(imgPaths);
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Pairs with the restore in onCreate, so the camera output path survives the activity being
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curImgPath", curImgPath);
    }

    /**
     * Code 1 adds the camera photo to the grid and asks the media scanner to index the file so it
     * appears in galleries. Code 4 comes from the image preview and replaces the whole list with
     * its "piclist" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            adapter.addImg(curImgPath);
            File file = new File(curImgPath);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    bitmaps = (ArrayList<String>) data.getSerializableExtra("piclist");
                    adapter.setList(bitmaps);
                }
            }
        }
    }

    /**
     * Grid of the selected images plus a trailing add tile while fewer than photoNum are chosen.
     * For example, with photoNum 4: no images gives 1 cell, 2 images give 3 cells, and 4 or more
     * give 4 cells with no add tile.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (bitmaps == null || bitmaps.size() == 0) {
                return 1;
            } else if (bitmaps.size() > 0 && bitmaps.size() < photoNum) {
                return bitmaps.size() + 1;
            } else if (bitmaps.size() >= photoNum) {
                return photoNum;
            } else {
                return bitmaps.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each cell's height is a quarter of the screen width minus three grid gaps and both side
         * margins. For example, a 1080 px width, 10 px gaps and 20 px margins give (1080 − 30 −
         * 40) / 4 = 252 px.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_createjob_img, null);
                ViewHolder holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_createjob_img);
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                int screenWidth = WriteJiaXiaoActivity.this.getWindowManager().getDefaultDisplay().getWidth()-(int) (WriteJiaXiaoActivity.this.getResources().getDimension(R.dimen.img_horizontalSpacing)*3)-(int) (WriteJiaXiaoActivity.this.getResources().getDimension(R.dimen.item_left_right)*2);
                layoutParams.height=screenWidth/4;
                holder.imageView.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Positions at or past the image count are the add tile. Its drawable is loaded
            // through ImageLoader, with a direct setImageResource if that load fails.
            if (position >= bitmaps.size()) {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.createjob_addimg_bg, holder.imageView, BitmapUtil.getDisplayImageOptions(R.drawable.cach_four), new ImageLoadingListener() {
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
                // The add tile toggles the picker popup, hiding the keyboard before showing it.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mbottomPopupWindow.isShowing()) {
                            mbottomPopupWindow.dismiss();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            mbottomPopupWindow.setFocusable(true);
                            mbottomPopupWindow.showAtLocation((View) findViewById(R.id.title_back), Gravity.BOTTOM, 0, 0);
                        }
                    }
                });
            } else {
                // An image cell shows the local file. Tapping it opens the preview at this index
                // in delete mode, and the edited list returns through request code 4.
                ImageLoader.getInstance().displayImage("file://" + bitmaps.get(position), holder.imageView, BitmapUtil.getDisplayImageOptions(R.drawable.cach_four), null);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(WriteJiaXiaoActivity.this,
                                ProImagePagerActivity.class);
                        intent.putExtra("imagelist", bitmaps);
                        intent.putExtra("currentNum", position);
                        intent.putExtra("code", "isdelet");
                        startActivityForResult(intent, 4);
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }

        /**
         * Adds a path only if it is not already listed, so the same camera file cannot appear
         * twice; the grid is refreshed in either case.
         */
        public void addImg(String imgPath) {
            if (!bitmaps.contains(imgPath)) {
                bitmaps.add(imgPath);
            }
            notifyDataSetChanged();
        }

        public void addImg(String[] paths) {
            for (int i = 0; i < paths.length; i++) {
                if (!bitmaps.contains(paths[i])) {
                    bitmaps.add(paths[i]);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the activity's bitmaps reference itself, not just the adapter's view of it, so
         * the draft and send code see the new list too.
         */
        public void setList(ArrayList<String> paths) {
            bitmaps = paths;
            notifyDataSetChanged();
        }
    }

    /**
     * Uploads one compressed image for this user. On a "SUCCESS" state, every entry in the
     * response's images array marked isOriginal is recorded with its server path and original file
     * name. When the recorded count reaches the number of selected images, the notice is sent;
     * otherwise the cursor moves on and the next file is uploaded, so only one request is in
     * flight. With 3 images: success 1 gives 1 < 3 and uploads paths[1], success 2 uploads
     * paths[2], and success 3 gives 3 ≥ 3 and sends.
     */
    private void uploadImg(String imgPath) {
        RequestHandle requestHandle = asyncHttpApi.upJiaXiaoimg(imgPath, userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.isNull("state")) {
                        String state = response.getString("state");
                        if (state.equals("SUCCESS")) {
                            JSONArray jsonArray = response.getJSONArray("images");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject json = (JSONObject) jsonArray.get(j);
                                boolean isOriginal = json.getBoolean("isOriginal");
                                if (isOriginal == true) {
                                    String path = json.getString("path");
                                    String title = json.getString("originFileName");
                                    ImgPathBean bean = new ImgPathBean();
                                    bean.setPath(path);
                                    bean.setTitle(title);
                                    if (imgpaths == null) {
                                        imgpaths = new ArrayList<ImgPathBean>();
                                    }
                                    imgpaths.add(bean);
                                    if (imgpaths.size() >= bitmaps.size()) {
                                        //全部传完了
                                        for (int i = 0; i < imgpaths.size(); i++) {
                                            // Indexes follow upload order, which is the same as
                                            // the selection order because the uploads run one
                                            // after another.
                                            imgpaths.get(i).setIndex(i);
                                        }
                                        String imges = "";
                                        for (int i = 0; i < imgpaths.size(); i++) {
                                            String imgUrl =  imgpaths.get(i).getPath();
                                            // Two uploaded paths A and B produce <img alt=""
                                            // src="A" /><img alt="" src="B" />, appended after the
                                            // body text, which is re-read from the field at this
                                            // point.
                                            imges += "<img alt=\"\" src=\"" + imgUrl + "\" />";
                                        }
                                        String content = editText.getText().toString().trim();
                                        content += imges;
                                        sendJiaXiao(titleEt.getText().toString().trim(), content);
                                    } else {
                                        currentPathPos++;
                                        uploadImg(paths[currentPathPos]);
                                    }
                                }
                            }

                        } else {
                            // A state other than "SUCCESS", a missing state, a JSON error or any
                            // HTTP failure dismisses the progress dialog and stops the chain;
                            // entries already recorded stay until the next send clears them.
                            customDialog.dismiss();
                            ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
                        }
                    } else {
                        customDialog.dismiss();
                        ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
                    }
                } catch (JSONException e) {
                    customDialog.dismiss();
                    ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                customDialog.dismiss();
                ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(WriteJiaXiaoActivity.this, "图片上传失败");
            }
        });
        // The request handle is kept in handles along with the activity's other in-flight
        // requests.
        handles.add(requestHandle);
    }

    /**
     * Posts the notice to the class with the title and the body, which may include image tags. On
     * success it hides the progress dialog, deletes the stored draft, returns RESULT_OK to the
     * caller and closes. On failure it shows the server message and clears imgpaths, so the next
     * send uploads every image again. onRestart resends the same title and content without
     * uploading the images again.
     */
    private void sendJiaXiao(String title, String content) {
        RequestHandle requestHandle = asyncHttpApi.sendJiaXiao(classId, title, content, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                ToastUtil.show(WriteJiaXiaoActivity.this, "发布成功");
                dbManage.delete(userId,classId+"");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure(String result) {
                customDialog.dismiss();
                if (imgpaths != null) {
                    imgpaths.clear();
                }
                ToastUtil.show(WriteJiaXiaoActivity.this, result);
            }

            @Override
            protected void onRestart() {
                sendJiaXiao(title, content);
            }
        });
        handles.add(requestHandle);
    }
}
