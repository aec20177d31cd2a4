package com.renrenor.homework.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PhotoAlbumLVAdapter;
import com.renrenor.homework.bean.PhotoAlbumLVItem;
import com.renrenor.homework.tools.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 相册里显示全部的图片文件夹
 */
public class PhotoAlbumActivity extends RootActivity implements
        View.OnClickListener {
    private ListView listView;
    private ArrayList<PhotoAlbumLVItem> list;
    private PhotoAlbumLVAdapter adapter;
    private ArrayList<String> bitmaps2;// 选择的路径
    private ArrayList<String> paths;
    private int type;// 0 作业 1 日志
    private int amUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_album);
        type = getIntent().getIntExtra("type", 0);
        amUserId = getIntent().getIntExtra("amUserId", 0);
        // When the SD card is unusable or the "latest_count" extra is missing, setup stops here.
        // No list, adapter or title-back listener is set.
        if (!Utility.isSDcardOK()) {
            Utility.showToast(this, "SD卡不可用。");
            return;
        }
        Intent intent = getIntent();
        if (!intent.hasExtra("latest_count"))
            return;
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("相册");
        findViewById(R.id.title_right_text).setVisibility(View.GONE);


        listView = (ListView) findViewById(R.id.select_img_listView);
        list = new ArrayList<PhotoAlbumLVItem>();
        // Row 0 is the "最近照片" pseudo-album, so real folders start at index 1. Its count is -1 when
        // the extra is absent.
        list.add(new PhotoAlbumLVItem("最近照片", intent.getIntExtra(
                "latest_count", -1), intent.getStringExtra("latest_first_img")));
        list.addAll(getImagePathsByContentProvider());
        bitmaps2 = intent.getStringArrayListExtra("bitmaps2");
        paths = intent.getStringArrayListExtra("paths");
        adapter = new PhotoAlbumLVAdapter(this);
        adapter.setSelectMap(paths);
        adapter.setList(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                Intent intent = new Intent(PhotoAlbumActivity.this,
                        PhotoWallActivity.class);
                // REORDER_TO_FRONT reuses a PhotoWallActivity already in the task instead of
                // stacking a new one. Selected paths come back through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // 最近照片
                if (arg2 == 0)
                    intent.putExtra("code", 200);
                else {
                    intent.putExtra("code", 100);
                    intent.putExtra("folderPath", list.get(arg2).getPathName());
                }
                // type 0 作业 1 日志 2说说
                intent.putExtra("type", type);
                intent.putExtra("amUserId", amUserId);
                intent.putStringArrayListExtra("paths", paths);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 最后返回的code
        intent.getIntExtra("code", -1);
        bitmaps2 = intent.getStringArrayListExtra("bitmaps2");
        paths = intent.getStringArrayListExtra("paths");
        adapter.setSelectMap(paths);
        adapter.notifyDataSetChanged();
    }

    /**
     * 返回操作:
     */
    private void backAction() {
        Intent intent = new Intent();
        // CLEAR_TOP returns to the given editor screen and finishes the activities above it,
        // including this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A type outside 0 to 7 starts nothing. The back key is still consumed, so the screen
        // stays open.
        switch (type) {
            case 0:// 发表作业
                intent.setClass(this, CreateJobAct.class);
                startActivity(intent);
                break;
            case 1:// 发表文章
                intent.setClass(this, WriteWenzhangActivity.class);
                startActivity(intent);
                break;
            case 2:// 说说
                intent.setClass(this, WriteShuoShuoActivity.class);
                startActivity(intent);
                break;
            case 3:// 晒宝贝
                if (bitmaps2 != null && bitmaps2.size() > 0) {
                    intent.putExtra("code", bitmaps2 != null ? 100 : 101);
                    intent.putStringArrayListExtra("paths", bitmaps2);
                }
                intent.setClass(this, StudentShaiActivity.class);
                startActivity(intent);
                break;
            case 4:// 修改作业
                intent.setClass(this, EditJobAct.class);
                startActivity(intent);
                break;
            case 5:// 家校通知
                intent.setClass(this, WriteJiaXiaoActivity.class);
                startActivity(intent);
                break;
            case 6:
                if (bitmaps2 != null && bitmaps2.size() > 0) {
                    // For type 6 the marker goes under the key "type", not "code" as for types 3
                    // and 7.
                    intent.putExtra("type", bitmaps2 != null ? 100 : 101);
                    intent.putStringArrayListExtra("paths", bitmaps2);
                }
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case 7:// 发表作品集
                if (bitmaps2 != null && bitmaps2.size() > 0) {
                    intent.putExtra("code", bitmaps2 != null ? 100 : 101);
                    intent.putStringArrayListExtra("paths", bitmaps2);
                }
                intent.setClass(this, PicListActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always goes through backAction, so the selection is sent to the screen that
            // matches type.
            case KeyEvent.KEYCODE_BACK:
                backAction();
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取该目录的图片个数
     *
     * @param file
     * @return
     */
    private int getImageCount(File file) {
        int count = 0;
        // listFiles returns null for a path that is not a readable directory. The count is then 0.
        File[] files = file.listFiles();
        if (files != null)
            for (File file2 : files) {
                if (Utility.isImage(file2.getName()))
                    count++;
            }
        return count;
    }

    /**
     * 获取该目录里面的最后一个图片的path
     *
     * @param file
     * @return
     */
    private String getFirstImagePath(File file) {
        String path = null;
        File[] files = file.listFiles();
        if (files != null)
            for (int i = files.length - 1; i >= 0; i--) {
                if (Utility.isImage(files[i].getName())) {
                    path = files[i].getAbsolutePath();
                    break;
                }
            }
        return path;
    }

    /**
     * 从contentprovider中扫描图片信息: 文件夹 以及 个数
     *
     * @return
     */
    private ArrayList<PhotoAlbumLVItem> getImagePathsByContentProvider() {
        // 扫描图片
        ArrayList<PhotoAlbumLVItem> list = new ArrayList<PhotoAlbumLVItem>();
        Uri mImageUri = Media.EXTERNAL_CONTENT_URI;

        ContentResolver mContentResolver = getContentResolver();

        Cursor mCursor = mContentResolver.query(mImageUri, new String[]{
                        Media.DATA}, Media.MIME_TYPE + "=? or " + Media.MIME_TYPE + "=? or "
                        + Media.MIME_TYPE + "=?",
                new String[]{"image/jpg", "image/jpeg", "image/png"},
                Media.DATE_MODIFIED);

        if (mCursor != null) {
            if (mCursor.moveToLast()) {
                // 保存父目录 防止重复
                HashSet<String> dirs = new HashSet<String>();
                list = new ArrayList<PhotoAlbumLVItem>();
                do {
                    // Column 0 is Media.DATA, the file path of the image.
                    String current_image_path = mCursor.getString(0);

                    File parentFile = new File(current_image_path)
                            .getParentFile();
                    String dirPath = parentFile.getAbsolutePath();

                    // Each folder is added once, at its first (newest) row. Later rows from the
                    // same folder are skipped.
                    if (dirs.contains(dirPath)) {
                        continue;
                    } else {

                        int imageCount = getImageCount(parentFile);
                        // A folder with no image file names on disk is not recorded in dirs. It is
                        // checked again for every later row from that folder.
                        if (imageCount <= 0) {
                            dirs.remove(dirPath);
                            continue;
                        }
                        list.add(new PhotoAlbumLVItem(dirPath, imageCount,
                                getFirstImagePath(parentFile)));

                        dirs.add(dirPath);

                    }

                } while (mCursor.moveToPrevious());
            }
            mCursor.close();
        }
        // The list is empty when the cursor is null or has no rows.
        return list;
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.title_back:
                backAction();
                break;

            default:
                break;
        }
    }

}
