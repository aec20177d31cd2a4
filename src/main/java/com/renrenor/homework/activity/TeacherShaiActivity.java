/*
 * Lists the attachments uploaded for the item whose "amId" arrives in the launching intent.
 * onCreate binds the list to TeacherAttAdapter and calls getFinishAtts, which pull-down and a tap
 * on the failure layout call again. On success, the response's per-student groups are flattened
 * into one row per attachment. Each row copies its student's icon, id and name, and the header
 * shows how many groups came back.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.TeacherAttAdapter;
import com.renrenor.homework.bean.AttBean;
import com.renrenor.homework.bean.AttBodyBean;
import com.renrenor.homework.bean.AttDtailsBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherShaiActivity extends BaseActivity implements
		View.OnClickListener {

	// ------------------View------------------------
	private PullToRefreshListView mListView;
	private TeacherAttAdapter adapter;
	// --------------------数据---------------
	private ArrayList<AttDtailsBean> list = new ArrayList<AttDtailsBean>();
	/**
	 * Read from the "amId" extra, 0 when the extra is absent, and sent with every request.
	 */
	private int amId;
	private View refreshfailureLy;

	private TextView rightView;

	private View noLy;
	private TextView numTv;
	private View ly;
	private View progressLy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_teacher_shai);
		amId = getIntent().getIntExtra("amId", 0);
		initView();
		if (list != null && list.size() > 0) {
			ly.setVisibility(View.VISIBLE);
		}
		adapter = new TeacherAttAdapter(this);
		mListView.setAdapter(adapter);
		// The adapter receives the same list object that the success handler later clears and
		// refills.
		adapter.setList(list);
		getFinishAtts(amId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows each time the activity returns to the foreground.
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		noLy = findViewById(R.id.layout_noteachershai);
		findViewById(R.id.title_back).setOnClickListener(this);
		ly = findViewById(R.id.layout_teacher_shai_ly);
		numTv = (TextView) findViewById(R.id.layout_teacher_shai_tv);
		rightView = (TextView) findViewById(R.id.title_right_text);
		((TextView) findViewById(R.id.title_text)).setText("已上传作业");
		rightView.setVisibility(View.GONE);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		progressLy = findViewById(R.id.layout_progress);

		// --------listview--------------
		mListView = (PullToRefreshListView) findViewById(R.id.layout_teacher_shai_list);
		// 下拉刷新数据
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				getFinishAtts(amId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

			}
		});
	}

	private void getFinishAtts(int amId) {
		asyncHttpApi.getFinishAtts(amId, new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				progressLy.setVisibility(View.GONE);
				AttBean bean = JsonUtil.parseJson(response.toString(),
						AttBean.class);
				// Clearing first makes every request, including pull-down, replace the rows
				// instead of appending.
				list.clear();
				ArrayList<AttBodyBean> plist = bean.getData();
				// Flattening example: groups with 3 and 1 attachments give 4 rows, and the header
				// reads "2名同学上传了作业", because plist.size() counts groups, not rows.
				for (int i = 0; i < plist.size(); i++) {
					ArrayList<AttDtailsBean> alist = plist.get(i)
							.getAttachmentSimpleVoList();
					for (int j = 0; j < alist.size(); j++) {
						AttDtailsBean att = alist.get(j);
						att.setUserIcon(plist.get(i).getUserIcon());
						att.setUserId(plist.get(i).getUserId());
						att.setUserName(plist.get(i).getUserName());
						list.add(att);
					}
				}

				if (list.size() > 0) {
					adapter.setList(list);
					noLy.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					refreshfailureLy.setVisibility(View.GONE);
					mListView.getRefreshableView().setSelection(0);
					numTv.setText(plist.size() + "名同学上传了作业");
				} else {
					// An empty result shows the no-upload layout and hides the list and failure
					// views.
					noLy.setVisibility(View.VISIBLE);
					refreshfailureLy.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
				}
				xonLoad();
			}
			// Runs the base handling first, then hides the progress view and ends the refresh.
			@Override
			protected void onDelete(String msg) {
				super.onDelete(msg);
				progressLy.setVisibility(View.GONE);
				xonLoad();
			}
			@Override
			protected void onFailure(String errorMsg) {
				ToastUtil.show(TeacherShaiActivity.this, errorMsg);
				progressLy.setVisibility(View.GONE);
				xonLoad();
			}
			
			@Override
			protected void onRestart() {
				// Retries the same amId.
				getFinishAtts(amId);
			}
		});
	}

	/**
	 * Only ends the pull-to-refresh indicator; this screen has no in-flight flag or paging.
	 */
	private void xonLoad() {
		mListView.onRefreshComplete();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_failure:
			// Hides every content view and shows progress until getFinishAtts answers.
			noLy.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			refreshfailureLy.setVisibility(View.GONE);
			progressLy.setVisibility(View.VISIBLE);
			getFinishAtts(amId);
			break;
		}
	}

};
