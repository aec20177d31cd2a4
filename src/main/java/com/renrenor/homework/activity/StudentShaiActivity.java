/*
 * Shows one student's own attachments and every other user's attachments for the record whose id
 * arrives as the amId intent extra, and lets the student add photos or delete their own non-image
 * files. onCreate builds the views, the photo-source popup and two grid adapters, then
 * getFinishAtts fetches the data and setAtt splits it by user and by the image flag. A camera
 * photo takes this path: camera capture, onActivityResult, uploadImage2, senAtt, and then a fresh
 * getFinishAtts. Gallery picks come back through onNewIntent and also trigger a refetch. The num
 * field caps the student's images at 8.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.AttGridAdapter;
import com.renrenor.homework.adapter.MyAttImgAdapter;
import com.renrenor.homework.bean.AttBean;
import com.renrenor.homework.bean.AttBodyBean;
import com.renrenor.homework.bean.AttDtailsBean;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.BitmapCompressUtil;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentShaiActivity extends BaseActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    /**
     * The current user's entries whose image flag is 1, shown in myGridView; updatPic replaces it
     * with the image adapter's own list.
     */
    private ArrayList<AttDtailsBean> urls = new ArrayList<>();
    /**
     * Reassigned in setAtt to the attachment list of the current user's entry rather than filled
     * item by item.
     */
    private ArrayList<AttDtailsBean> attDtailsBeans = new ArrayList<>();
    /**
     * Raw server data from getFinishAtts, one entry per user; replaced on each successful fetch.
     */
    private ArrayList<AttBodyBean> attBodyBeans = new ArrayList<>();
    /**
     * Entries belonging to other users; this same list instance is handed to attGridAdapter in
     * onCreate and refilled by setAtt.
     */
    private ArrayList<AttBodyBean> otherattBodyBeans = new ArrayList<>();
    /**
     * The current user's non-image attachments; the delete popup indexes into this list by
     * position.
     */
    private ArrayList<AttDtailsBean> myattDtailsBeans = new ArrayList<>();
    private GrideViewForScrollView myGridView, otherGridView;
    private ViewGroup attachmentLayout;
    private PopupWindow mDeletPopupWindow, mbottomPopupWindow;
    private int amId;
    private int amUserId;
    private MyAttImgAdapter imgAdapter;
    private AttGridAdapter attGridAdapter;
    private View myLy;
    private TextView noMyTv,noOtherTv;
    private TextView numTv;
    /**
     * Remaining image slots out of 8, e.g. 3 uploaded images leave 5; it gates the photo popup and
     * is sent as photoNum to the picker.
     */
    private int num=8;
    /**
     * Sent as the "paths" extra to PhotoWallActivity and cleared when the picker returns with code
     * 100.
     */
    private ArrayList<String> bitmaps;
    /**
     * Path of the file the camera writes to; it is saved and restored with the instance state so
     * onActivityResult can still find it if the activity is recreated while the camera is open.
     */
    private String curImgPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else because a camera result can arrive in a freshly recreated
        // instance.
        if (savedInstanceState != null) {
            curImgPath = savedInstanceState.getString("curImgPath");
        }
        setContentView(R.layout.layout_student_shai);
        bitmaps=new ArrayList<String>();
        // Both ids default to 0 when the extra is absent.
        amId = getIntent().getIntExtra("amId",0);
        amUserId = getIntent().getIntExtra("amUserId",0);
        // initView must run before the adapters are attached because it assigns the grid fields
        // used below.
        initView();
        initopup();

        imgAdapter = new MyAttImgAdapter(this,false);
        myGridView.setAdapter(imgAdapter);
        attGridAdapter = new AttGridAdapter(this);
        // Shares the otherattBodyBeans instance, so setAtt's clear and add reach this adapter's
        // data directly.
        attGridAdapter.setList(otherattBodyBeans);
        otherGridView.setAdapter(attGridAdapter);
        // The first fetch; each result path hides the progress bar set up in initView.
        getFinishAtts(amId);
    }

    public void initView() {
        progressBar = (ProgressBar)findViewById(R.id.student_shai_go_progress);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.student_shai_pic).setOnClickListener(this);
        myGridView = (GrideViewForScrollView)findViewById(R.id.student_shai_myGridView);
        otherGridView = (GrideViewForScrollView)findViewById(R.id.student_shai_otherGridView);
        attachmentLayout = (ViewGroup)findViewById(R.id.student_shai_attachment_ly2);
        myLy=(View)findViewById(R.id.student_shai_myLy);
        noMyTv=(TextView) findViewById(R.id.student_shai_noMyTv);
        noOtherTv=(TextView) findViewById(R.id.student_shai_nootherTv);
        numTv=(TextView) findViewById(R.id.student_shai_num);
        // Shows the starting value of 8 until setAtt recomputes it from the fetched images.
        numTv.setText("还可上传"+num+"张图片");
    }

    /**
     * Builds a new popup on every long press so the OK handler captures that row's position; OK
     * deletes myattDtailsBeans at that index through deleteAtt, while cancel or a tap on the
     * background layout only dismisses.
     */
    private void initDeletPop(final int posion){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuView = inflater.inflate(R.layout.delete_popup_window, null);
        mDeletPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹窗的背景
        mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置弹窗动画
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button btn_pop_ok = (Button) menuView.findViewById(R.id.btn_pop_ok);
        Button btn_pop_no = (Button) menuView.findViewById(R.id.btn_pop_no);
        btn_pop_ok.setText("删除");
        btn_pop_no.setText("取消");
        menuView.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
        btn_pop_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
                deleteAtt(myattDtailsBeans.get(posion).getId(),posion);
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
     * Toggles the delete popup; title_back serves only as the anchor view that supplies the window
     * token for showing at the bottom.
     */
    private void showDeletPop() {
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
        } else {
            // Focusability has to be set before showing, because a PopupWindow applies it when it
            // is shown.
            mDeletPopupWindow.setFocusable(true);
            // 在底部显示
            mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_back),Gravity.BOTTOM, 0, 0);
        }
    }
    /**
     * Built once from onCreate; its camera, gallery and cancel buttons are routed to this
     * activity's onClick switch.
     */
    private void initopup(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuView = inflater.inflate(R.layout.createjob_popup_window, null);
        mbottomPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹窗的背景
        mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // 设置弹窗动画
        mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button btn_pop_camera = (Button) menuView.findViewById(R.id.btn_pop_camera);
        Button btn_pop_gallery = (Button) menuView.findViewById(R.id.btn_pop_gallery);
        menuView.findViewById(R.id.job_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
            }
        });
        Button btn_pop_cancle = (Button) menuView.findViewById(R.id.btn_pop_cancle);
        btn_pop_camera.setOnClickListener(this);
        btn_pop_gallery.setOnClickListener(this);
        btn_pop_cancle.setOnClickListener(this);
    }

    /**
     * Rebuilds all derived lists from attBodyBeans. Example: three entries, one matching userId
     * with two images and one document, gives urls two items, myattDtailsBeans one item,
     * otherattBodyBeans two entries and num 6.
     */
    private void setAtt(){
        attDtailsBeans.clear();
        otherattBodyBeans.clear();
        urls.clear();
        myattDtailsBeans.clear();
        // Compares the inherited userId with each entry's user id; if several entries match, the
        // last one's list is kept.
        if (attBodyBeans!=null&&attBodyBeans.size()>0){
            for (int i=0;i<attBodyBeans.size();i++){
                if (userId.equals(attBodyBeans.get(i).getUserId())){
                    attDtailsBeans=attBodyBeans.get(i).getAttachmentSimpleVoList();
                }else {
                    otherattBodyBeans.add(attBodyBeans.get(i));
                }
            }
        }

        if (attDtailsBeans!=null&&attDtailsBeans.size()>0){
            myLy.setVisibility(View.VISIBLE);
            noMyTv.setVisibility(View.GONE);
            for (int i=0;i<attDtailsBeans.size();i++){
                // A flag value of 1 marks an image, which goes to the grid; any other value
                // becomes a text row.
                if (attDtailsBeans.get(i).getImg()==1){
                    urls.add(attDtailsBeans.get(i));
                }else {
                    myattDtailsBeans.add(attDtailsBeans.get(i));
                }
            }
        }else {
            myGridView.setVisibility(View.GONE);
            noMyTv.setVisibility(View.VISIBLE);
        }

        // The image adapter receives a list only when at least one own image exists.
        if (urls!=null&&urls.size()>0){
            myGridView.setVisibility(View.VISIBLE);
            imgAdapter.setList(urls);
        }
        if (urls!=null){
            // Clamps at zero so a count above 8 never yields a negative quota, e.g. 10 images give
            // num 0.
            if (urls.size()<=8){
                num=8-urls.size();
            }else {
                num=0;
            }
        }
        numTv.setText("还可上传"+num+"张图片");
        // Runs after myattDtailsBeans is refilled so the text rows match the new data.
        initMyAttFile();
        if (otherattBodyBeans!=null&&otherattBodyBeans.size()>0){
            otherGridView.setVisibility(View.VISIBLE);
            noOtherTv.setVisibility(View.GONE);
            attGridAdapter.setList(otherattBodyBeans);
        }else {
            otherGridView.setVisibility(View.GONE);
            noOtherTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-inflates one named row per own non-image attachment. Tapping a row passes its path to
     * openAttachment, and a long press opens the delete popup for that index. When the list is
     * empty, the outer container is hidden instead of the rows being removed.
     */
    private void initMyAttFile() {
        if (myattDtailsBeans!=null&&myattDtailsBeans.size()>0){
            attachmentLayout.removeAllViews();
            for (int i=0;i<myattDtailsBeans.size();i++){
                final String url=myattDtailsBeans.get(i).getPath();
                findViewById(R.id.student_shai_attachment_ly).setVisibility(View.VISIBLE);
                View view = LayoutInflater.from(StudentShaiActivity.this).inflate(R.layout.homework_attachment, null);
                TextView tv = (TextView) view.findViewById(R.id.item_work_attachment_name);
                tv.setText(myattDtailsBeans.get(i).getTitle());
                attachmentLayout.addView(view);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAttachment(url);
                    }
                });
                // A final copy of the loop index for the listener; indices renumber whenever this
                // method rebuilds the rows after a delete.
                final int delet=i;
                tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        initDeletPop(delet);
                        showDeletPop();
                        return true;
                    }
                });
            }
        }else {
            findViewById(R.id.student_shai_attachment_ly).setVisibility(View.GONE);
        }
    }

    /**
     * Handles the title bar, the photo button and the three popup buttons wired in initopup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.student_shai_pic:
                // The popup opens only while upload slots remain; otherwise a toast reports the
                // limit of 8.
                if (num>0){
                    if (mbottomPopupWindow.isShowing()) {
                        mbottomPopupWindow.dismiss();
                    } else {
                        mbottomPopupWindow.setFocusable(true);
                        // 在底部显示
                        mbottomPopupWindow.showAtLocation((View) findViewById(R.id.title_back),
                                Gravity.BOTTOM, 0, 0);
                    }
                }else {
                    ToastUtil.show(this,"最多上传8张图片");
                }

                break;
            case R.id.btn_pop_camera:
                // The camera needs the storage group as well as camera permission, because the
                // photo is written to a local file.
                XXPermissions.with(this)
                        .constantRequest()
                        .permission(Permission.Group.STORAGE)
                        .permission(Permission.CAMERA)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // A timestamp name gives each capture a distinct file; parent
                                // directories are created when the file does not yet exist.
                                curImgPath = MyApplication.cache_fileimg+System.currentTimeMillis()+".jpg";
                                File tempFile = new File(curImgPath);
                                if (!tempFile.exists()) {
                                    tempFile.getParentFile().mkdirs();
                                }
                                try {
                                    MyApplication.writeErrorLogToFile("【错误记录】" + "curImgPath:" + curImgPath);
                                    Uri imageUri = null;
                                    imageUri = FileProvider.getUriForFile(StudentShaiActivity.this, "com.renrenor.homework.fileprovider", tempFile);
                                    System.out.println("======curImgUri:" + imageUri);
                                    // Request code 1 is the code onActivityResult checks before
                                    // compressing and uploading.
                                    GetPhotoUtil.capture2(StudentShaiActivity.this, imageUri, 1);
                                    mbottomPopupWindow.dismiss();
                                } catch (Exception e) {
                                    MyApplication.writeErrorLogToFile("【错误记录】" + e.getMessage());
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // Shown when any requested permission is denied; the positive
                                // button opens the system permission settings.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(StudentShaiActivity.this);
                                dialog.setTitle("授权管理");
                                dialog.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
                                dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        XXPermissions.gotoPermissionSettings(StudentShaiActivity.this);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            }
                        });
                break;
            case R.id.btn_pop_gallery:
                XXPermissions.with(this)
                        .constantRequest()
                        .permission(Permission.CAMERA,Permission.READ_EXTERNAL_STORAGE,Permission.WRITE_EXTERNAL_STORAGE)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // Starts the picker without requesting a result, passing num as
                                // the photo limit; onNewIntent handles a returning intent whose
                                // code is 100.
                                Intent intent00 = new Intent(StudentShaiActivity.this, PhotoWallActivity.class);
                                intent00.putExtra("paths",bitmaps);
                                intent00.putExtra("type",3);
                                intent00.putExtra("photoNum",num);
                                intent00.putExtra("amUserId",amUserId);
                                startActivity(intent00);
                                mbottomPopupWindow.dismiss();
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(StudentShaiActivity.this);
                                dialog.setTitle("授权管理");
                                dialog.setMessage("请先到权限设置中打开“读写本机存储”权限。");
                                dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        XXPermissions.gotoPermissionSettings(StudentShaiActivity.this);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            }
                        });
                break;
            case R.id.btn_pop_cancle:
                mbottomPopupWindow.dismiss();
                break;
        }
    }
    /**
     * Recomputes the quota from the image adapter's current list, using the same clamp to 0..8 as
     * setAtt.
     */
    public  void updatPic(){
        urls=imgAdapter.getList();
        if (urls!=null){
            if (urls.size()<=8){
                num=8-urls.size();
            }else {
                num=0;
            }
        }
        numTv.setText("还可上传"+num+"张图片");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without a code extra fall to -1 and are ignored.
        switch (intent.getIntExtra("code", -1)) {
            case 100:
                ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                String[] paths2 = (String[]) paths.toArray(new String[0]);
                bitmaps.clear();
                // Refetches only when the picker returned at least one path; the server list then
                // drives the grids and num.
                if (paths.size()>0){
                    myLy.setVisibility(View.VISIBLE);
                    myGridView.setVisibility(View.VISIBLE);
                    noMyTv.setVisibility(View.GONE);
                    getFinishAtts(amId);
                }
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
        // Pairs with the restore in onCreate.
        outState.putString("curImgPath", curImgPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture under request code 1 is handled; cancellation does nothing.
        if (requestCode == 1&& resultCode == Activity.RESULT_OK) {
            try {
                // Uploads a compressed copy written under a new timestamp name, not the raw camera
                // file.
                String path=BitmapCompressUtil.getimage2NewPath(curImgPath, System.currentTimeMillis() + ".jpg");

                uploadImage2(path);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Callers pass amId here. A non-empty response goes through setAtt; an empty one shows only
     * the no-own-files text and leaves the other users' views as they were.
     */
    private void getFinishAtts(int schoolSumId) {
        asyncHttpApi.getFinishAtts(schoolSumId, new MyJsonHttpResponseHandler(this) {

            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                AttBean attBean = JsonUtil.parseJson(response.toString(), AttBean.class);
                // Replaces the whole data list each time, so setAtt always starts from the latest
                // server state.
                attBodyBeans = attBean.getData();
                if (attBodyBeans!=null&&attBodyBeans.size()!=0){
                    noMyTv.setVisibility(View.GONE);
                    myLy.setVisibility(View.VISIBLE);
                    setAtt();
                }else {
                    noMyTv.setVisibility(View.VISIBLE);
                    myLy.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onDelete(String tip) {
                super.onDelete(tip);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onFailure(String tip) {
                // A failed fetch resets both sections to their empty texts before showing the tip.
                noMyTv.setVisibility(View.VISIBLE);
                myLy.setVisibility(View.GONE);
                noOtherTv.setVisibility(View.VISIBLE);
                otherGridView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(StudentShaiActivity.this,tip);
            }

            // Reissues the same request with the same id.
            @Override
            protected void onRestart() {
                getFinishAtts(schoolSumId);
            }
        });
    }

    /**
     * On success the item is removed locally at the captured position and the rows are rebuilt,
     * with no refetch; images and num are untouched because only non-image rows can be deleted.
     */
    private void deleteAtt(final int attId,final int posion){
        customDialog.showToastBgProgress();
        asyncHttpApi.deletAttachment(attId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                customDialog.dismiss();
                myattDtailsBeans.remove(posion);
                initMyAttFile();
            }

            @Override
            protected void onFailure(String tip) {
                customDialog.dismiss();
                ToastUtil.show(StudentShaiActivity.this,tip);
            }

            @Override
            protected void onRestart() {
                deleteAtt(attId,posion);
            }
        });
    }
    /**
     * First step of a photo upload: it sends the file, then reads a JSON reply with a state field
     * and an images array. Each image entry with isOriginal true is registered through senAtt. The
     * progress dialog stays open until senAtt finishes, unless nothing was registered.
     */
    private void uploadImage2(String attPath) {
        customDialog.showToastBgProgress();
        RequestHandle requestHandle = asyncHttpApi.upfujianimg(attPath, userId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                System.out.println("__________" + response);
                try {
                    if (!response.isNull("state")) {
                        boolean sent = false;
                        if (response.getString("state").equals("SUCCESS")) {
                            JSONArray attArray = response.getJSONArray("images");
                            for (int j = 0; j < attArray.length(); j++) {
                                JSONObject attffileObj = (JSONObject) attArray.get(j);
                                if (attffileObj.getBoolean("isOriginal")) {
                                    String urlfujian = attffileObj.getString("path");
                                    // Keeps only the last path segment, e.g. "x/y/z.jpg" becomes
                                    // "z.jpg".
                                    String fujianUrlfujian = urlfujian.substring(urlfujian.lastIndexOf("/") + 1);
                                    String fujiannamefujian = attffileObj.getString("originFileName");
                                    long fujiansizefujian = attffileObj.getLong("size");
                                    ArrayList<String> fileUrls = new ArrayList<>();
                                    // Passed into senAtt, where it is only forwarded again on a
                                    // retry.
                                    fileUrls.add("file://" + attPath);
                                    System.out.println("=============" + attPath);
                                    // Several original entries would each start their own senAtt
                                    // call.
                                    senAtt(fujiannamefujian, fujianUrlfujian, fujiansizefujian,amUserId, fileUrls);
                                    sent = true;
                                }
                            }
                        }
                        // sent stays false when the state is not SUCCESS or no entry is original;
                        // the dialog is then closed here.
                        if (!sent) {
                            customDialog.dismiss();
                            ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
                        }
                    } else {
                        customDialog.dismiss();
                        ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
                    }
                } catch (JSONException e) {
                    customDialog.dismiss();
                    ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
                    e.printStackTrace();
                }
            }

            // The three overloads cover the raw-string, JSON-array and JSON-object error bodies
            // the loopj handler may deliver, and each closes the dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable
                    throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                customDialog.dismiss();
                ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray
                    errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final
            JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                customDialog.dismiss();
                ToastUtil.show(StudentShaiActivity.this, "图片上传失败");
            }

        });
        // The handle is recorded in the inherited handles list.
        handles.add(requestHandle);
    }

    private void senAtt(final String fujianname,final String urlfujian,final long fujiansizefujian,
                        final int amUserId,final ArrayList<String> fileUrls) {
        // Second step: it registers the uploaded file for amUserId, then refetches so the grid and
        // num include the new image.
        RequestHandle requestHandle = asyncHttpApi.sendAtts(fujianname, urlfujian, fujiansizefujian, 0, amUserId, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                myLy.setVisibility(View.VISIBLE);
                myGridView.setVisibility(View.VISIBLE);
                customDialog.dismiss();
                getFinishAtts(amId);
            }

            @Override
            protected void onFailure(String tip) {
                customDialog.dismiss();
                ToastUtil.show(StudentShaiActivity.this,tip);
            }

            @Override
            protected void onRestart() {
                // Retries with identical arguments.
                senAtt(fujianname, urlfujian, fujiansizefujian,amUserId, fileUrls);
            }
        });
        handles.add(requestHandle);
    }

}
