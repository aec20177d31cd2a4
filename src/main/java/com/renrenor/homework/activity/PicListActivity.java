/*
 * Shows the photos of one album in a pull-to-refresh grid, loading them from the server in pages
 * of 100 for the logged-in child's class. onCreate reads the album bean from the "topBean" extra
 * and shows its preloaded photos at once, then requests page 1. Pull-down reloads from page 1, and
 * pull-up appends the next page only when the last response said more exist. getData owns the
 * shared paging state (pageNum, hasmore) and switches between the grid and the empty, progress and
 * failure layouts. Both upload buttons ask for storage permission before opening the photo picker,
 * and a new intent with code 100 reloads from page 1.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PicListAdapter;
import com.renrenor.homework.bean.PhotoBodyBean;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.bean.PicTopBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 描    述：相册
 */
public class PicListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Each successful response reassigns this to that response's page. After a load-more it holds
     * only the newest page, while the adapter holds everything shown.
     */
    private ArrayList<PhotoPic> list = new ArrayList<>();
    private PullToRefreshGridView listView;
    public static PicListAdapter adapter;
    private Activity mContext;
    private View noLy, progressLy, refreshfailureLy;
    private TextView titleView, rightView;
    private PicTopBean topBean;
    private boolean isglaod = false;
    private boolean isToast = true;
    /**
     * Passed to the picker as "paths" and cleared when a code-100 intent arrives.
     */
    private ArrayList<String> bitmaps;//存放选中的图片的集合
    /**
     * Copied from the last successful response. It decides whether pull-up requests another page
     * or only shows the "no more" toast.
     */
    private boolean hasmore;//是否有更多数据

    private int classId;//班级id
    /**
     * The page to request next. It is reset to 1 on every refresh and incremented only after a
     * success that reports more data. Example: page 1 returns hasMore=true, so pageNum becomes 2
     * and the next pull-up requests page 2.
     */
    private int pageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_piclist_gride);
        mContext = PicListActivity.this;
        // The extra may be absent; only the list copy below is guarded against null.
        topBean = (PicTopBean) getIntent().getSerializableExtra("topBean");
        bitmaps = new ArrayList<>();
        if (topBean != null) {
            list = topBean.getSimplePhotoVoList();
        }

        // Read once here. Every page request uses this class id together with the album id.
        classId = LoginSp.getInstance(this).getChildClass().getId();

        // Must run after topBean is read, because it sets the title from the album name. It also
        // creates listView, which the adapter is attached to next.
        initView();
        adapter = new PicListAdapter(this);
        adapter.setList(list);
        listView.setAdapter(adapter);

        // With preloaded photos the grid stays visible behind the pull-to-refresh indicator.
        // Otherwise the full-screen progress layout covers the wait. Both branches request page 1
        // as a refresh.
        if (list != null && list.size() != 0) {
            listView.setRefreshing();
            getData(pageNum, true);
        } else {
            progressLy.setVisibility(View.VISIBLE);
            getData(pageNum, true);
        }
    }

    private void initView() {
        noLy = findViewById(R.id.layout_nopic);
        refreshfailureLy = findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        findViewById(R.id.nopic_goBt).setOnClickListener(this);
        progressLy = findViewById(R.id.layout_progress);

        titleView = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.title_back).setOnClickListener(this);
        titleView.setText(topBean.getName());
        rightView = (TextView) findViewById(R.id.title_right_text);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText("上传照片");
        rightView.setOnClickListener(this);

        listView = (PullToRefreshGridView) findViewById(R.id.pullgrid);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Resetting to page 1 with isRefresh=true makes the response replace the adapter's
                // contents rather than append to them.
                isToast = true;
                pageNum = 1;
                getData(pageNum, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (hasmore) {
                    getData(pageNum, false);
                } else {
                    ToastUtil.show(PicListActivity.this, "没有啦");
                    xonLoad();
                }
            }
        });
    }

    private void getData(final int page, final boolean isRefresh) {
        // Requests the given page with a page size of 100, for this class and album.
        RequestHandle handle = asyncHttpApi.getPicList(page, 100, classId, topBean.getId(), new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                progressLy.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.GONE);

                // The paged payload sits two levels down: the body's data holds the photo list and
                // the hasMore flag.
                PhotoBodyBean bean = JsonUtil.parseJson(response.toString(), PhotoBodyBean.class);
                list = bean.getData().getData();
                // A refresh replaces the adapter's list and scrolls the grid back to the top. An
                // empty refresh swaps the grid for the no-photo layout. A load-more appends
                // whatever came back, even an empty page.
                if (isRefresh) {
                    if (list.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        noLy.setVisibility(View.GONE);
                        adapter.setList(list);
                        ((GridView) listView.getRefreshableView()).setSelection(0);
                    } else {
                        listView.setVisibility(View.GONE);
                        noLy.setVisibility(View.VISIBLE);
                    }
                } else {
                    adapter.addList(list);
                }

                // Mode BOTH enables pull-up only while more pages exist. PULL_FROM_START leaves
                // only pull-down refresh.
                if (bean.getData().isHasMore()) {
                    hasmore = true;
                    pageNum++;
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    hasmore = false;
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

                // Ends the refresh indicator on every success, whichever branch ran.
                xonLoad();
            }

            @Override
            protected void onFailure(String e) {
                ToastUtil.show(PicListActivity.this, e);
                // The failure layout replaces the grid only on a refresh while the list field is
                // empty. Photos already shown, or preloaded from the intent, stay visible after an
                // error.
                if (isRefresh&&list.size() == 0) {
                    refreshfailureLy.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                xonLoad();
            }

            @Override
            protected void onRestart() {
                // Repeats the same page and the same mode.
                getData(page, isRefresh);
            }
        });
        handles.add(handle);
    }

    /**
     * Clears the loading flag and stops the pull-to-refresh animation. It is called after every
     * success, failure or "no more" pull.
     */
    private void xonLoad() {
        isglaod = false;
        listView.onRefreshComplete();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only code 100 is handled; a missing extra yields -1 and does nothing. Code 100 clears
        // the selected paths and reloads from page 1.
        switch (intent.getIntExtra("code", -1)) {
            case 100://选择图片
                ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                String[] maths = paths.toArray(new String[]{});
                bitmaps.clear();
                isToast = true;
                pageNum = 1;
                getData(pageNum, true);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                finish();
                break;
            // Retry: hides both the grid and the empty layout, shows progress, and reloads from
            // page 1.
            case R.id.layout_refresh_failure:
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                pageNum = 1;
                listView.setVisibility(View.GONE);
                noLy.setVisibility(View.GONE);
                getData(pageNum, true);
                break;

            case R.id.nopic_goBt:
            // The empty-album button and the title's upload text share this permission flow.
            case R.id.title_right_text: {
                XXPermissions.with(mContext)
                        .constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                        .permission(Permission.Group.STORAGE)
                        .request(new OnPermission() {

                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                // Passes the current selection, type 7, the album id under the key
                                // "amUserId" and a photoNum of 8.
                                Intent intent = new Intent(mContext, PhotoWallActivity.class);
                                intent.putExtra("paths", bitmaps);
                                intent.putExtra("type", 7);
                                intent.putExtra("amUserId", topBean.getId());
                                intent.putExtra("photoNum",8);
                                startActivity(intent);
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                // On denial, a dialog offers to open the app's permission settings
                                // or to cancel.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("授权管理");
                                builder.setMessage("请先到权限设置中打开“读写本机存储”权限。");
                                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        XXPermissions.gotoPermissionSettings(mContext);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                        });
            }
            break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hands the viewer the adapter's full list, the tapped position and the paging state (next
        // page, album id, hasmore).
        Intent intent = new Intent(this, ImageShowActivity.class);
        intent.putExtra("imagelist", adapter.getList());
        intent.putExtra("currentNum", position);
        intent.putExtra("code", 0);
        intent.putExtra("pageNum", pageNum);
        intent.putExtra("topId", topBean.getId());
        intent.putExtra("hasmore", hasmore);
        startActivity(intent);
    }
}
