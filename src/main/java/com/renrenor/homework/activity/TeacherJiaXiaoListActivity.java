/*
 * Shows the notices for the logged-in user's class as a pull-to-refresh list, loaded through
 * asyncHttpApi ten per page and sorted newest first within each page. onCreate reads the class
 * from LoginSp, builds the views and requests page 1. Pulling down reloads from page 1, and
 * reaching the last item requests pageNum while hasmore is true, with isglaod blocking overlapping
 * requests until xonLoad clears it. While resumed, it writes "jiaxiao" into the "activity"
 * preferences and listens for the "jiaxiao" broadcast, which re-counts unread rows in DBHelper to
 * toggle the banner. A refresh deletes those rows.
 */
package com.renrenor.homework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.JiaXiaoAdapter;
import com.renrenor.homework.bean.JiaXiaoBean;
import com.renrenor.homework.bean.JiaXiaoBody;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class TeacherJiaXiaoListActivity extends BaseActivity implements
		View.OnClickListener {
	private PullToRefreshListView listView;
	private JiaXiaoAdapter adapter;
	/**
	 * True while a load-more request is in flight; set in onLastItemVisible and cleared by xonLoad
	 * after success or failure, so repeated last-item events do not send duplicate requests.
	 */
	private boolean isglaod = false;
	/**
	 * Limits the "没有啦" toast to once; only a pull-down sets it back to true.
	 */
	private boolean isToast = true;// 是否弹出吐司
	// ----------数据库--------------------
	private DBHelper db;
	// ----------数据-------------------
	private ArrayList<JiaXiaoBean> list = new ArrayList<JiaXiaoBean>();
	/**
	 * Next page to request; reset to 1 by pull-down and after returning from WriteJiaXiaoActivity.
	 * It is incremented only when the response reports more data, e.g. page 1 with hasMore true
	 * leaves it at 2 for the next load-more.
	 */
	private int pageNum = 1;
	/**
	 * Set from isHasMore of the last successful response; it decides between loading pageNum and
	 * ending the refresh with a toast.
	 */
	private boolean hasmore;
	// ---------sp数据---------------------
	private SharedPreferences activitySp;
	private SharedPreferences.Editor edit;
	// ------------view---------------
	private TextView messageView;
	private int classId = -1;
	// --------班级名称-------------
	private String className = "";
	/**
	 * Decides whether the "发通知" button is shown in initView.
	 */
	private boolean sureTeacher = false;

	private View noLy;


	private TextView writeTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		className = LoginSp.getInstance(this).getChildClass().getName();
		classId = LoginSp.getInstance(this).getChildClass().getId();
		sureTeacher = LoginSp.getInstance(this).getChildClass()
				.isSureTeacher();
		initView();

		if (list != null && list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
		}
		adapter = new JiaXiaoAdapter(this);
		db = new DBHelper(this);
		listView.setAdapter(adapter);
		// Stays visible until the first response, success or failure, hides it.
		progressLy.setVisibility(View.VISIBLE);
		activitySp = getSharedPreferences("activity",
				Context.MODE_PRIVATE);
		getInform(pageNum, true);
		receiverMessage();
	}

	@Override
	public void onResume() {
		// clear() removes every key in the "activity" file before writing, so "jiaxiao" is left as
		// its only entry while this screen is in front.
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "jiaxiao");
		edit.commit();
		IntentFilter filter = new IntentFilter();
		filter.addAction("jiaxiao");
		// Registered here and unregistered in onPause, so broadcasts arrive only while the
		// activity is resumed; the two calls must stay paired, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registerReceiver(receiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "");
		edit.commit();
		unregisterReceiver(receiver);
		super.onPause();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("jiaxiao".equals(intent.getAction())) {
				receiverMessage();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Closes the database that receiverMessage and updateView use, so neither may run after
		// this.
		db.closeDB();
		super.onDestroy();
	}

	public void receiverMessage() {
		// Any positive count from the query with type "43" and flag "0" shows the banner; zero
		// hides it.
		if (db.getWorkJiaxiaoNum2Type(userId, classId + "", "43", "0") > 0) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText("您有新的家校通知");
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	private void updateView() {
		// --------修改通知的未读-----

		// 更新已读
		db.deleteWorkJiaxiao2Type(userId, classId + "", "43");

		messageView.setVisibility(View.GONE);
	}

	private View failLy;
	private View progressLy;
	private void initView() {
		messageView = (TextView) findViewById(R.id.main_messageView);
		failLy = findViewById(R.id.layout_refresh_failure);
		failLy.setOnClickListener(this);
		noLy = findViewById(R.id.layout_nojiaxiao);
		findViewById(R.id.title_back).setOnClickListener(this);

		writeTv = (TextView) findViewById(R.id.title_right_text);

		((TextView) findViewById(R.id.title_text)).setText(className + "通知");
		progressLy = findViewById(R.id.layout_progress);

		writeTv.setCompoundDrawables(null, null, null, null);
		writeTv.setText("发通知");
		writeTv.setOnClickListener(this);
		if (sureTeacher) {
			writeTv.setVisibility(View.VISIBLE);
		} else {
			writeTv.setVisibility(View.GONE);
		}

		listView = (PullToRefreshListView) findViewById(R.id.layout_inform_list);
		// --------listview下拉加载数据--------------
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				isToast = true;
				pageNum = 1;
				getInform(pageNum, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

			}
		});
		// ---------listview最后一个Item出现--------------
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Ignores the event while a load is running; otherwise it loads the next page or,
				// when nothing is left, just ends the refresh indicator.
				if (!isglaod) {
					if (hasmore) {
						isglaod = true;
						getInform(pageNum, false);
					} else {
						if (isToast) {
							ToastUtil.show(TeacherJiaXiaoListActivity.this,
									"没有啦");
							isToast = false;
						}
						xonLoad();
					}
				}
			}
		});
	}

	private void getInform(final int page, final boolean isRefresh) {
		// Requests page size 10 for classId; the handle is added to handles from BaseActivity.
		RequestHandle handle = asyncHttpApi.getTeacherJiaXiao(page, 10,
				classId, new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						failLy.setVisibility(View.GONE);
						progressLy.setVisibility(View.GONE);
						JiaXiaoBody body = JsonUtil.parseJson(
								response.toString(),
								JiaXiaoBody.class);

						if (body.getData() != null) {
							// Replaces list with the received page only; on load-more the adapter
							// keeps earlier pages through addList.
							list = body.getData().getData();

							// --------------按时间排序---------------
							Collections
									.sort(list,
											Collections
													.reverseOrder(new Comparator<JiaXiaoBean>() {
														@Override
														public int compare(
																JiaXiaoBean arg0,
																JiaXiaoBean arg1) {
															// Returns the sign of the sendTime difference, and
															// reverseOrder flips it so later times come first,
															// e.g. times 100 and 200 compare to -1, so 200 sorts
															// ahead.
															return arg0
																	.getSendTime()
																	- arg1.getSendTime() > 0 ? 1
																	: (arg0.getSendTime()
																			- arg1.getSendTime() == 0 ? 0
																			: -1);
														}
													}));

							// A refresh marks notices read, replaces the adapter contents and
							// scrolls to the top, or shows the empty layout when the page has no
							// items.
							if (isRefresh) {
								updateView();
								if (list.size() > 0) {
									noLy.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									adapter.setList(list);
									listView.getRefreshableView()
											.setSelection(0);
								} else {
									noLy.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							} else {
								adapter.addList(list);
							}
							if (body.getData().isHasMore()) {
								hasmore = true;
								pageNum++;
							} else {
								hasmore = false;
								// With no further pages, pulling is limited to the start, so only
								// pull-down stays available.
								listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

							}
						}
						xonLoad();
					}

					@Override
					protected void onFailure(String errorMsg) {
						ToastUtil
								.show(TeacherJiaXiaoListActivity.this, errorMsg);
						progressLy.setVisibility(View.GONE);
						// The failure layout appears only for a refresh when no data was received
						// earlier, so a failed reload keeps any list already shown.
						if (isRefresh && list.size() == 0) {
							failLy.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						xonLoad();
					}
					@Override
					protected void onRestart() {
						// Repeats the request with the same page and refresh flag.
						getInform(page,isRefresh);
					}
				});
		handles.add(handle);
	}

	private void xonLoad() {
		isglaod = false;
		listView.onRefreshComplete();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Matches the request code used to open WriteJiaXiaoActivity; the list reloads from page 1
		// whatever resultCode is returned.
		case 1:
			try {
				progressLy.setVisibility(View.VISIBLE);
				noLy.setVisibility(View.GONE);
				failLy.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				pageNum = 1;
				getInform(pageNum, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View arg0) {
		Intent i = null;
		switch (arg0.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_failure:
			progressLy.setVisibility(View.VISIBLE);
			failLy.setVisibility(View.GONE);
			noLy.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			// Retries as a refresh with the current pageNum.
			getInform(pageNum, true);
			break;
		case R.id.title_right_text:
			MobclickAgent.onEvent(this, "submitnotice");
			// 发布通知
			i = new Intent(TeacherJiaXiaoListActivity.this,
					WriteJiaXiaoActivity.class);
			startActivityForResult(i, 1);
			break;
		}
	}

};
