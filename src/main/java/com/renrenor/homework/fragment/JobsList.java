/*
 * Shows one paged homework list for the logged-in parent's child inside a pull-to-refresh list,
 * either unfinished work (position 0) or finished work (any other position). getView inflates the
 * layout once and calls initData, which shows the cached first page straight away and then asks
 * the server for page 1. Each server reply goes through reqJobs, which replaces or appends adapter
 * rows and switches between the list, empty, retry and progress layouts. Scroll events are
 * forwarded to the supplied Handler, and every request handle is added to the activity's handles
 * collection.
 */
package com.renrenor.homework.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ParentActivity;
import com.renrenor.homework.adapter.HomeWorkListAdapter;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.HomeWorksBody;
import com.renrenor.homework.bean.TeacherJobsBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.ACache;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.json.JSONObject;

public class JobsList {

    /**
     * Host activity that supplies the context, updateView and the handles list that request
     * handles are added to.
     */
    ParentActivity fragment;


    private AsyncHttpApi asyncHttpApi;
    private HomeWorkListAdapter listAdapter;
    private ACache aCache;
    private PullToRefreshListView listView;
    private View refreshfailureLy;
    private View noovertimeLy;
    private View wanchengLy;
    private View progressLy;
    /**
     * Copied from the last reply's hasMore flag; it decides whether reaching the last item loads
     * another page or just ends the load.
     */
    private boolean hasmore;
    private View rootView;
    /**
     * Set while a load-more request is in flight so repeated last-item callbacks don't start a
     * second request; xonLoad clears it.
     */
    private boolean isglaod = false;
    /**
     * Lets the "no more" toast show only once, until a pull-down refresh turns it back on.
     */
    private boolean isToast = true;
    private int childClassId;
    /**
     * Next page to request; reset to 1 on refresh and set to the server's pageNo + 1 after a reply
     * that has more pages.
     */
    private int pagenum = 1;
    private String childUserId;
    /**
     * Running count of loaded rows, e.g. a first page of 10 then a page of 4 gives 14.
     */
    private int listSize = 0;
    private int position;
    Handler handler;

    /**
     * The child user id and class id are read once here, and every request and cache key uses
     * those values.
     */
    public JobsList(ParentActivity fragment, int position, Handler handler) {
        this.fragment = fragment;
        this.position = position;
        this.handler = handler;
        childUserId = LoginSp.getInstance(fragment).getChildUser().getUserId();
        childClassId = LoginSp.getInstance(fragment).getChildClass().getId();
    }

    /**
     * Like update, it reloads page 1 and so needs getView to have run first, because the views,
     * adapter and HTTP client are created there.
     */
    public void setChild() {
        reqHomeWorks(childClassId, true);
    }

    public void update() {
        reqHomeWorks(childClassId, true);
    }

    /**
     * Inflates at most once. Later calls return the same root, so initData and its first request
     * run only on the first call.
     */
    public View getView() {
        if (rootView != null) {
            return rootView;
        }
        rootView = LayoutInflater.from(fragment).inflate(R.layout.item_parentmainlist, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.mian_list);
        listView.setVisibility(View.GONE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // What 1 carries the raw scroll state to the handler.
                Message m = handler.obtainMessage();
                m.what = 1;
                m.arg1 = scrollState;
                handler.sendMessage(m);


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                Message m = handler.obtainMessage();
                m.what = 2;

                // What 2 carries the first visible position, plus a creation time whenever that
                // position is not 0.
                if (firstVisibleItem == 0) {
                    m.arg1 = firstVisibleItem;
                    handler.sendMessage(m);

                } else {

                    // The adapter item one position earlier supplies the date, e.g. position 3
                    // sends item 2's createTime.
                    String createDate = ((HomeWork) listAdapter.getItem(firstVisibleItem - 1)).getCreateTime();

                    m.arg1 = firstVisibleItem;
                    m.obj = createDate;
                    handler.sendMessage(m);

                }
            }
        });

        refreshfailureLy = rootView.findViewById(R.id.layout_refresh_failure);
        noovertimeLy = rootView.findViewById(R.id.layout_noovertime);
        progressLy = rootView.findViewById(R.id.layout_progress);
        wanchengLy = rootView.findViewById(R.id.layout_wancheng);
        listView.setVisibility(View.VISIBLE);
        refreshfailureLy.setVisibility(View.GONE);
        refreshfailureLy.setOnClickListener(new MyClick());
        wanchengLy.setVisibility(View.GONE);
        noovertimeLy.setVisibility(View.GONE);
        progressLy.setVisibility(View.GONE);

        initData();

        return rootView;
    }

    public void initData() {


        aCache = ACache.get(fragment);
        asyncHttpApi = AsyncHttpApi.getInstance(fragment);

        listAdapter = new HomeWorkListAdapter(fragment, position);
        listView.setAdapter(listAdapter);

        // Key built from child user id, list position and class id. onSuccess writes the same key,
        // and dismissprogressLy reads it.
        JSONObject asJSONObject = aCache.getAsJSONObject(childUserId + "ParentsHomeWorks" + position + childClassId);
        HomeWorksBody data = null;
        if (asJSONObject != null) {
            TeacherJobsBean fromJson = JsonUtil.parseJson(asJSONObject.toString(), TeacherJobsBean.class);
            data = fromJson.getData();
            if (data != null) {
                listAdapter.setList(data.getData());
            }
        }

        // With cached rows the pull-to-refresh spinner covers the reload over the old list;
        // without them the full progress layout is shown. Both paths fetch page 1.
        if (data != null) {
            listView.setRefreshing();
            reqHomeWorks(childClassId, true);
        } else {
            progressLy.setVisibility(View.VISIBLE);
            reqHomeWorks(childClassId, true);
        }


        // 刷新
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isToast = true;
                pagenum = 1;
                reqHomeWorks(childClassId, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                // A request is already loading the next page.
                if (isglaod) {
                    return;
                }
                if (hasmore) {
                    isglaod = true;
                    reqHomeWorks(childClassId, false);
                } else {
                    if (isToast) {
                        ToastUtil.show(fragment, "没有啦");
                        isToast = false;
                    }
                    // With no more pages it still calls xonLoad so the list leaves its loading
                    // state.
                    xonLoad();
                }
            }
        });

    }


    /**
     * 获取作业分页
     *
     * @param isRefresh 是否从第一页重新加载
     */
    public void reqHomeWorks(int classId, final boolean isRefresh) {
        /**
         *当为第一个时，获取未完成作业
         */
        final boolean isDone = position != 0;
        // A refresh always starts from page 1; load-more keeps the pagenum set by the last reply.
        if (isRefresh) {
            pagenum = 1;
        }
        // 获取作业列表
        reqJobs(classId, isRefresh, isDone);
    }

    private void reqJobs(int classId, final boolean isRefresh, final boolean isDone) {
        // Asks for 10 items on the current pagenum. pagenum is read when the call is made, so a
        // retry through onRestart asks for the page current at that time.
        RequestHandle requestHandle = asyncHttpApi.studentHomework(10, pagenum, classId, childUserId, isDone, new MyJsonHttpResponseHandler(fragment) {
            @Override
            public void onSuccess(JSONObject response) {
                progressLy.setVisibility(View.GONE);
                TeacherJobsBean fromJson = JsonUtil.parseJson(response.toString(), TeacherJobsBean.class);

                HomeWorksBody data = fromJson.getData();
                refreshfailureLy.setVisibility(View.GONE);
                // A reply with no data body shows the finished layout on refresh and leaves the
                // existing list alone on load-more. It returns before hasmore, pagenum or the
                // loading state are touched.
                if (data == null) {

                    if (isRefresh) {
                        wanchengLy.setVisibility(View.VISIBLE);
                        noovertimeLy.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    } else {

                        wanchengLy.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        noovertimeLy.setVisibility(View.GONE);
                    }
                    return;
                }


                ArrayList<HomeWork> list = data.getData();


                if (isRefresh) {
                    // Only a refreshed first page is cached, so the cache always holds page 1 of
                    // this list.
                    aCache.put(childUserId + "ParentsHomeWorks" + position + childClassId, response);
                    listAdapter.setList(list);
                    ((ListView) listView.getRefreshableView()).setSelection(0);
                } else {
                    listAdapter.addList(list);
                }


                if (isRefresh) {
                    if (list == null || list.size() == 0) {
                        // Empty first page: position 0 shows the finished layout and tells the
                        // activity to update, position 1 shows the no-overtime layout, and any
                        // other position keeps the empty list visible.
                        switch (position) {
                            case 0:
                                if (fragment != null) {
                                    fragment.updateView();
                                }
                                wanchengLy.setVisibility(View.VISIBLE);
                                noovertimeLy.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                break;
                            case 1:
                                wanchengLy.setVisibility(View.GONE);
                                noovertimeLy.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                break;
                            default:
                                wanchengLy.setVisibility(View.GONE);
                                noovertimeLy.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        if (position == 0) {
                            if (fragment != null) {
                                fragment.updateView();
                            }
                        }
                        listSize = list.size();

                        wanchengLy.setVisibility(View.GONE);
                        noovertimeLy.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } else {
                    listSize += list.size();


                    wanchengLy.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    noovertimeLy.setVisibility(View.GONE);

                }

                // When this was the last page, pull mode drops to start-only, so pull-up can no
                // longer fire.
                hasmore = fromJson.getData().isHasMore();
                if (hasmore) {
                    pagenum = fromJson.getData().getPageNo() + 1;
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                xonLoad();
            }

            @Override
            protected void onFailure(String message) {
                // A failed refresh shows the retry layout only when nothing is cached; see
                // dismissprogressLy.
                progressLy.setVisibility(View.GONE);
                ToastUtil.show(fragment, message);
                dismissprogressLy(isRefresh);
                xonLoad();
            }

            @Override
            protected void onRestart() {
                // Sends the same request again with the same refresh and done flags.
                reqJobs(childClassId, isRefresh, isDone);
            }
        });
        if (fragment != null) {
            fragment.handles.add(requestHandle);
        }
    }

    private void dismissprogressLy(boolean isRefresh) {
        if (isRefresh) {
            JSONObject asJSONObject = aCache.getAsJSONObject(childUserId + "ParentsHomeWorks" + position + childClassId);

            if (asJSONObject == null) {
                listView.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.VISIBLE);
                wanchengLy.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                refreshfailureLy.setVisibility(View.GONE);
                wanchengLy.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            refreshfailureLy.setVisibility(View.GONE);
            wanchengLy.setVisibility(View.GONE);
        }
    }

    /**
     * Ends any loading state. It clears the load-more guard, shows the list and stops the
     * pull-to-refresh spinner, and both the success and failure paths call it.
     */
    private void xonLoad() {

        isglaod = false;
        listView.setVisibility(View.VISIBLE);

        listView.onRefreshComplete();

    }

    /**
     * Handles taps on the retry layout: it hides the error and empty layouts, shows the progress
     * layout and reloads page 1.
     */
    private class MyClick implements View.OnClickListener {


        @Override
        public void onClick(View view) {

            listView.setVisibility(View.VISIBLE);
            refreshfailureLy.setVisibility(View.GONE);
            wanchengLy.setVisibility(View.GONE);
            noovertimeLy.setVisibility(View.GONE);
            progressLy.setVisibility(View.VISIBLE);

            reqHomeWorks(childClassId, true);

        }
    }


}
