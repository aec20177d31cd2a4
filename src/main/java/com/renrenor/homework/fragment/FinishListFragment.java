/*
 * Loads the JobOverInfoBody list for one homework once per activity creation and shows it with the
 * latest submit time first. onActivityCreated reads the amcontId, classId and homeworkId
 * arguments, then initData sets up the adapter and calls getJobOverInfos. The response handler
 * switches between the progress, list, empty and failure layouts and reports the count to
 * FinishQKActivity through setNum. Each request handle is added to the activity's handles list.
 * Tapping the failure layout retries.
 */
package com.renrenor.homework.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.FinishQKActivity;
import com.renrenor.homework.adapter.TeacherFinishAdapter;
import com.renrenor.homework.bean.JobOverInfoBean;
import com.renrenor.homework.bean.JobOverInfoBody;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * 已完成作业的同学列表（完成情况第一页）
 */
public class FinishListFragment extends BaseFragment implements View.OnClickListener {
    private AsyncHttpApi asyncHttpApi;
    private FinishQKActivity activity;
    private ListView listView;
    private TeacherFinishAdapter mAdapter;
    private int amcontId, classId, homeworkid;
    /**
     * Starts empty so the adapter has a list before the first response; a successful response
     * replaces it with the parsed list.
     */
    private ArrayList<JobOverInfoBody> infoBodies = new ArrayList<JobOverInfoBody>();
    private View progressLy, listLy, refreshfailureLy;
    private View noLy;

    public static FinishListFragment newInstance(Bundle bundle) {
        FinishListFragment fragment = new FinishListFragment();
        // The given bundle is copied, so the caller changing its own bundle later does not alter
        // these arguments.
        Bundle args = new Bundle(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    private void initData() {
        noLy.setVisibility(View.GONE);
        listLy.setVisibility(View.GONE);
        progressLy.setVisibility(View.VISIBLE);
        mAdapter = new TeacherFinishAdapter(activity);
        // The adapter gets the empty list first; onSuccess passes the parsed list through setList.
        mAdapter.setList(infoBodies);
        listView.setAdapter(mAdapter);
        getJobOverInfos();
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException unless the host is a FinishQKActivity, which getJobOverInfos
        // also needs for its handles list.
        this.activity = (FinishQKActivity) activity;
        asyncHttpApi = AsyncHttpApi.getInstance(activity);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_finish_list, null);
        listView = (ListView) view.findViewById(R.id.finish_list);
        noLy = view.findViewById(R.id.layout_nosubmitwork);
        refreshfailureLy = view.findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        progressLy = view.findViewById(R.id.layout_progress);
        listLy = view.findViewById(R.id.finishlist_ly);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing key reads as 0 through getInt.
        amcontId = bundle.getInt("amcontId");
        classId = bundle.getInt("classId");
        homeworkid = bundle.getInt("homeworkId");
        initData();
    }

    private void getJobOverInfos() {
        RequestHandle handle = asyncHttpApi.getJobOverInfos(homeworkid, amcontId, classId, 1, 0,
                new MyJsonHttpResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(JSONObject object) {
                        progressLy.setVisibility(View.GONE);
                        JobOverInfoBean bean1 = JsonUtil.parseJson(object.toString(), JobOverInfoBean.class);
                        infoBodies = bean1.getData();
                        if (infoBodies != null && infoBodies.size() > 0) {
                            // Sorts in descending order by comparing second to first, so a later
                            // submit time comes before an earlier one.
                            Collections.sort(infoBodies, new Comparator<JobOverInfoBody>() {

                                @Override
                                public int compare(JobOverInfoBody first, JobOverInfoBody second) {
                                    return second.getSubmitTime().compareTo(first.getSubmitTime());
                                }
                            });
                            mAdapter.setList(infoBodies);
                            ((FinishQKActivity) getActivity()).setNum(0, infoBodies.size());
                            noLy.setVisibility(View.GONE);
                            listLy.setVisibility(View.VISIBLE);
                        } else {
                            // Null or empty data shows the no-submission layout instead of the
                            // list.
                            noLy.setVisibility(View.VISIBLE);
                            listLy.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    protected void onFailure(String failureMsg) {// 失败显示
                        // Skips all view updates when the fragment is not visible.
                        if (isVisible()) {
                            progressLy.setVisibility(View.GONE);
                            // The failure layout appears only when nothing has loaded yet; with
                            // data already on screen, only a toast appears.
                            if (infoBodies == null || infoBodies.size() == 0) {
                                refreshfailureLy.setVisibility(View.VISIBLE);
                                listLy.setVisibility(View.GONE);
                            }
                            ToastUtil.show(getActivity(), failureMsg);
                        }
                    }

                    @Override
                    protected void onRestart() {
                        // Reissues the same request; when this is triggered is decided by
                        // MyJsonHttpResponseHandler.
                        getJobOverInfos();
                    }

                });
        // Every attempt, retries included, adds another handle to the activity's list.
        activity.handles.add(handle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_refresh_failure:
                // Returns to the loading state before retrying, as initData does but without
                // recreating the adapter.
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                noLy.setVisibility(View.GONE);
                getJobOverInfos();
                break;

            default:
                break;
        }
    }
}
