/*
 * Shows, in a grid, the finished submissions for one homework of one class. It must be hosted by
 * FinishQKActivity. Its arguments carry homeworkId, amcontId and classId; after activity creation
 * it shows a progress layout, attaches the adapter and requests the data, then switches among the
 * list, empty and failure layouts. Non-empty results are sorted by submit time with the latest
 * first, and their count goes to the host through setNum(1, n). Request handles go into the host
 * activity's handles list.
 */
package com.renrenor.homework.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.FinishQKActivity;
import com.renrenor.homework.adapter.TeacherFinishGridAdapter;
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

public class FinishGridFragment extends BaseFragment implements View.OnClickListener {
    /**
     * This private field hides the inherited asyncHttpApi and is set earlier, in onAttach.
     */
    private AsyncHttpApi asyncHttpApi;
    private FinishQKActivity activity;
    private GridView gridView;
    private TeacherFinishGridAdapter mAdapter;
    private int amcontId, classId, homeworkid;
    private ArrayList<JobOverInfoBody> infoBodies = new ArrayList<JobOverInfoBody>();
    private View progressLy, listLy, refreshfailureLy;
    private View noLy;

    public static FinishGridFragment newInstance(Bundle bundle) {
        FinishGridFragment fragment = new FinishGridFragment();
        // The caller's bundle is copied, so later changes to it do not reach this fragment's
        // arguments.
        Bundle args = new Bundle(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initData() {
        noLy.setVisibility(View.GONE);
        listLy.setVisibility(View.GONE);
        progressLy.setVisibility(View.VISIBLE);
        mAdapter = new TeacherFinishGridAdapter(activity);
        mAdapter.setList(infoBodies);
        gridView.setAdapter(mAdapter);
        getJobOverInfos();
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a FinishQKActivity.
        this.activity = (FinishQKActivity) activity;
        asyncHttpApi = AsyncHttpApi.getInstance(activity);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; container is not used.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_finish_grid, null);
        gridView = (GridView) view.findViewById(R.id.finish_list);
        noLy = view.findViewById(R.id.layout_nosubmitfinishwork);
        refreshfailureLy = view.findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        progressLy = view.findViewById(R.id.layout_progress);
        listLy = view.findViewById(R.id.finishlist_ly);
        return view;
    }

    private void showEmpty() {
        noLy.setVisibility(View.VISIBLE);
        listLy.setVisibility(View.GONE);
    }

    private void dismissEmpty() {
        noLy.setVisibility(View.GONE);
        listLy.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Keys that are missing read as 0 through getInt's default.
        amcontId = bundle.getInt("amcontId");
        classId = bundle.getInt("classId");
        homeworkid = bundle.getInt("homeworkId");
        initData();
    }

    private void getJobOverInfos() {
        // The fourth and fifth arguments are always 0 here.
        RequestHandle handle = asyncHttpApi.getJobOverInfos(homeworkid, amcontId, classId, 0, 0,
                new MyJsonHttpResponseHandler(getActivity()) {

                    @Override
                    public void onSuccess(JSONObject object) {
                        // Progress is hidden on every success, before the data is checked.
                        progressLy.setVisibility(View.GONE);
                        JobOverInfoBean bean1 = JsonUtil.parseJson(object.toString(), JobOverInfoBean.class);
                        // This replaces infoBodies, but the adapter only receives the new list in
                        // the non-empty branch, so an empty result leaves it on the previous list
                        // while the empty layout shows.
                        infoBodies = bean1.getData();
                        if (infoBodies != null && infoBodies.size() > 0) {
                            Collections.sort(infoBodies, new Comparator<JobOverInfoBody>() {

                                @Override
                                public int compare(JobOverInfoBody first, JobOverInfoBody second) {
                                    // Comparing second with first reverses the natural order of
                                    // submit time, so the latest submission comes first.
                                    return second.getSubmitTime().compareTo(first.getSubmitTime());
                                }
                            });
                            mAdapter.setList(infoBodies);
                            ((FinishQKActivity) getActivity()).setNum(1, infoBodies.size());
                            dismissEmpty();
                        } else {
                            showEmpty();
                        }
                    }

                    @Override
                    protected void onFailure(String failureMsg) {// 失败显示
                        // UI updates on failure are skipped when the fragment is not visible.
                        if (isVisible()) {
                            progressLy.setVisibility(View.GONE);
                            // The failure layout only replaces the list when nothing has loaded
                            // yet; with data already shown, only the toast appears.
                            if (infoBodies == null || infoBodies.size() == 0) {
                                refreshfailureLy.setVisibility(View.VISIBLE);
                                listLy.setVisibility(View.GONE);

                            }
                            ToastUtil.show(getActivity(), failureMsg);
                        }
                    }

                    @Override
                    protected void onRestart() {
                        getJobOverInfos();
                    }

                });
        // The handle goes to the host activity's list rather than this fragment's, so cancelling
        // it depends on the host.
        activity.handles.add(handle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The retry hides the failure and empty layouts, shows progress and repeats the same
            // request.
            case R.id.layout_refresh_failure:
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
