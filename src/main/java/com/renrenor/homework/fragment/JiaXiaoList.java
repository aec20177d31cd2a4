/*
 * Builds and drives one page of a parent's notice list, chosen by position, inside the hosting
 * activity. getView inflates the layout once, wires pull-down refresh, the retry panel and
 * end-of-list paging, and then starts the first load. update reloads from page one. Every load
 * goes through reqJiaXiao, which asks for ten items of the current page, replaces or appends the
 * adapter data, tracks hasmore and pagenum, and switches between the progress, empty, failure and
 * list views. xonLoad closes each attempt, whether it succeeded or failed.
 */
package com.renrenor.homework.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ParentJiaXiaoActivity;
import com.renrenor.homework.adapter.JiaXiaoAdapter;
import com.renrenor.homework.bean.JiaXiaoBean;
import com.renrenor.homework.bean.JiaXiaoBody;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 家长端家校通知的一页：position 0 待确认，1 已确认
 */
public class JiaXiaoList {

    /**
     * Hosting activity, used as the Context for inflating, preferences, toasts and the HTTP
     * handler; it also receives updateView calls and the request handles.
     */
    ParentJiaXiaoActivity fragment;

    private AsyncHttpApi asyncHttpApi;
    private JiaXiaoAdapter listAdapter;
    private PullToRefreshListView listView;
    private View refreshfailureLy;
    private View noLy;
    private View progressLy;
    private View rootView;
    /**
     * Has-more flag from the last successful response. It decides whether reaching the last item
     * loads the next page or shows the end toast.
     */
    private boolean hasmore;
    /**
     * True while a next-page load is in flight, so repeated last-item callbacks don't start
     * duplicate requests; only xonLoad clears it.
     */
    private boolean isglaod = false;
    /**
     * Lets the end-of-list toast appear once; a pull-down refresh sets it back to true.
     */
    private boolean isToast = true;
    private int childClassId;
    /**
     * 1-based page to request next. It resets to 1 on refresh and grows only when the server
     * reports more; for example, after page 1 returns hasMore true it becomes 2, and the next
     * append fetches page 2.
     */
    private int pagenum = 1;
    private String childUserId;
    /**
     * Sent to the server as the list type and used to pick the empty-state view; a refresh of
     * position 0 also calls the activity's updateView.
     */
    private int position;

    public JiaXiaoList(ParentJiaXiaoActivity fragment, int position) {
        this.fragment = fragment;
        this.position = position;
        // The child's user and class ids are read once here, and every later request reuses them.
        childUserId = LoginSp.getInstance(fragment).getChildUser().getUserId();
        childClassId = LoginSp.getInstance(fragment).getChildClass().getId();
    }

    /**
     * Requires getView to have run first, because the API instance and all views are created
     * there.
     */
    public void update() {
        reqJiaXiao(true);
    }

    public View getView() {
        // Inflates only on the first call; later calls return the same view, so listeners and the
        // adapter are built once.
        if (rootView != null) {
            return rootView;
        }
        rootView = LayoutInflater.from(fragment).inflate(R.layout.item_jiaxiaolist, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.jiaxiao_list);
        refreshfailureLy = rootView.findViewById(R.id.layout_refresh_failure);
        // Each position has its own empty-state layout inside the same inflated layout.
        noLy = rootView.findViewById(position == 0 ? R.id.layout_noquurenjiaxiao : R.id.layout_nojiaxiao);
        progressLy = rootView.findViewById(R.id.layout_progress);
        refreshfailureLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry from the failure panel: hide the panel, show the spinner, reload page one.
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                reqJiaXiao(true);
            }
        });

        asyncHttpApi = AsyncHttpApi.getInstance(fragment);
        listAdapter = new JiaXiaoAdapter(fragment);
        listView.setAdapter(listAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Re-arms the end toast so it can show again after this refresh.
                isToast = true;
                reqJiaXiao(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Ignored while a page load is already running.
                if (isglaod) {
                    return;
                }
                if (hasmore) {
                    isglaod = true;
                    reqJiaXiao(false);
                } else {
                    if (isToast) {
                        ToastUtil.show(fragment, "没有啦");
                        isToast = false;
                    }
                    // Even with no more pages, xonLoad runs so the refresh indicator is closed.
                    xonLoad();
                }
            }
        });
        // Spinner shown before the first request; onSuccess and onFailure both hide it.
        progressLy.setVisibility(View.VISIBLE);
        reqJiaXiao(true);
        return rootView;
    }

    /**
     * 获取通知分页
     *
     * @param isRefresh 是否从第一页重新加载
     */
    private void reqJiaXiao(final boolean isRefresh) {
        // A refresh restarts paging at 1; an append keeps the current pagenum.
        if (isRefresh) {
            pagenum = 1;
        }
        // Page size is fixed at 10; class id, position and child id filter the server's list.
        RequestHandle requestHandle = asyncHttpApi.getParentJiaXiao(pagenum, 10, childClassId, position, childUserId,
                new MyJsonHttpResponseHandler(fragment) {
            @Override
            public void onSuccess(JSONObject response) {
                progressLy.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.GONE);
                JiaXiaoBody body = JsonUtil.parseJson(response.toString(), JiaXiaoBody.class);
                // When the response has no data, the adapter and paging state stay untouched, but
                // xonLoad still runs.
                if (body.getData() != null) {
                    ArrayList<JiaXiaoBean> list = body.getData().getData();
                    if (isRefresh) {
                        if (position == 0) {
                            fragment.updateView();
                        }
                        listAdapter.setList(list);
                        if (list.size() > 0) {
                            noLy.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            // After the list is replaced, scroll back to the first item.
                            listView.getRefreshableView().setSelection(0);
                        } else {
                            noLy.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    } else {
                        listAdapter.addList(list);
                    }
                    // pagenum advances only when more pages exist, so an append never asks for a
                    // page after the reported last one.
                    hasmore = body.getData().isHasMore();
                    if (hasmore) {
                        pagenum++;
                    }
                }
                xonLoad();
            }

            @Override
            protected void onFailure(String message) {
                progressLy.setVisibility(View.GONE);
                ToastUtil.show(fragment, message);
                // The failure panel replaces the list only when a refresh fails with nothing
                // shown; otherwise existing items stay and only the toast appears.
                if (isRefresh && listAdapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    noLy.setVisibility(View.GONE);
                    refreshfailureLy.setVisibility(View.VISIBLE);
                }
                xonLoad();
            }

            @Override
            protected void onRestart() {
                // A restart repeats the same kind of request, refresh or append, using the current
                // pagenum.
                reqJiaXiao(isRefresh);
            }
        });
        fragment.handles.add(requestHandle);
    }

    /**
     * Ends any load attempt. It clears isglaod so the next last-item event can page again, and it
     * closes the pull-to-refresh header.
     */
    private void xonLoad() {
        isglaod = false;
        listView.onRefreshComplete();
    }
}
