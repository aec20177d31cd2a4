/*
 * Shows a teacher the homework list of the current class. The list comes first from a cache kept
 * per user and per class, then from the server, with pull-down refresh and page-by-page loading
 * when the last row appears. reqHomeWorks and reqjobs fetch pages of 10. On success the response
 * replaces the adapter's list (refresh) or extends it (next page), updates hasmore and pageNum,
 * and switches between the list, the empty layout and the failure layout. isglaod stops page loads
 * from overlapping, and xonLoad clears it and ends the refresh indicator. A Handler fades a month
 * label in while the list flings and out once scrolling stops.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.HomeWorkListAdapter;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.HomeWorksBody;
import com.renrenor.homework.bean.TeacherJobsBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherActivity extends BaseActivity implements View.OnClickListener {
	private View noworkLy, progressLy;
	private TextView titleText;
	private ImageView titleedit;
	private TextView monthView;
	private PullToRefreshListView listView;
	/**
	 * Set only by pull-down refresh; it tells xonLoad to update the last-updated label.
	 */
	private boolean updataTime = false;
	private ILoadingLayout startLabels;
	private ILoadingLayout endLabels;
	/**
	 * True while a next-page request is pending; xonLoad clears it.
	 */
	private boolean isglaod = false;
	private DBHelper db;
	private HomeWorkListAdapter listAdapter;
	private String className = "";
	/**
	 * Lets the no-more-pages toast show once per pull-down refresh.
	 */
	private boolean isToast = true;
	/**
	 * Next page to load: the server's pageNo + 1 while more pages exist, reset to 1 on pull-down.
	 */
	private int pageNum = 1;
	private boolean hasmore;// 是否还有下一页
	private int listSize = 0;
	private int firstVisibleItem;
	private View refreshfailureLy;
	/**
	 * A negative value makes reqHomeWorks send an empty class id.
	 */
	private int classId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_teacher_work);
		className = LoginSp.getInstance(this).getChildClass().getName();
		classId = LoginSp.getInstance(this).getChildClass().getId();
		initViews();
		db = new DBHelper(this);
		isglaod = false;
		listAdapter = new HomeWorkListAdapter(this, 0);
		listView.setAdapter(listAdapter);
		// The key joins userId and classId, so each user and class has its own cached list;
		// reqjobs writes the same key after a refresh succeeds.
		JSONObject cache = aCache.getAsJSONObject(userId + "HomeWorks"+classId);
		TeacherJobsBean teacherJobsBean = null;
		HomeWorksBody homeWorksBody = null;
		if (cache != null) {
			teacherJobsBean = JsonUtil.parseJson(cache.toString(),
					TeacherJobsBean.class);
		}
		if (null != teacherJobsBean) {
			homeWorksBody = teacherJobsBean.getData();
			if (null != homeWorksBody) {
				ArrayList<HomeWork> homeWorkList = homeWorksBody.getData();
				listAdapter.setList(homeWorkList);
			}
		}
		// With cached rows, the pull-to-refresh header spins over them; without them, the
		// full-screen progress layout shows. In both cases page 1 is requested as a refresh.
		if (homeWorksBody != null) {
			listView.setRefreshing();
			reqHomeWorks(1, true);
		} else {
			progressLy.setVisibility(View.VISIBLE);
			reqHomeWorks(1, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		db.closeDB();
		super.onDestroy();
	}

	private void initViews() {
		findViewById(R.id.nowork_goBt).setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		noworkLy = findViewById(R.id.layout_nowork);
		progressLy = findViewById(R.id.layout_progress);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(className + "作业");
		titleedit = (ImageView) findViewById(R.id.teacher_title_edit);
		titleedit.setOnClickListener(this);
		monthView = (TextView) findViewById(R.id.teacher_main_month);
		listView = (PullToRefreshListView) findViewById(R.id.teacher_mian_list);
		monthView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stored so the Handler can check it: the month label is hidden only if scrolling
				// is still idle when the message runs.
				TeacherActivity.this.scrollState = scrollState;
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (monthView.getVisibility() == View.VISIBLE) {
						handler.sendEmptyMessage(DISMISS_MONTH_TEXT);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// Cancels a pending hide so the label stays up while the finger drags.
					handler.removeMessages(DISMISS_MONTH_TEXT);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					handler.removeMessages(DISMISS_MONTH_TEXT);
					// The label is shown only once the list has moved past position 0.
					if (firstVisibleItem > 0) {
						handler.sendEmptyMessage(SHOW_MONTH_TEXT);
					}
					break;
				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				TeacherActivity.this.firstVisibleItem = firstVisibleItem;
				// Rows are read at firstVisibleItem - 1, so position 0 has no row and the label
				// text is left as it is.
				if (firstVisibleItem == 0) {
					return;
				}
				HomeWork w = (HomeWork) listAdapter.getItem(firstVisibleItem - 1);
				String createTime = w.getCreateTime();
				// Takes the second field split by dashes, so a createTime in year-month-day form
				// gives the month; createTime must contain at least one dash.
				String[] s = createTime.split("-");
				monthView.setText(s[1] + "月");
			}
		});
		init();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resets paging and re-arms the one-time toast before requesting page 1 as a
				// refresh.
				updataTime = true;
				isToast = true;
				pageNum = 1;
				reqHomeWorks(pageNum, true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				updataTime = false;
				// isglaod blocks a second request while one is pending; when no pages remain, the
				// toast shows once and xonLoad ends the refresh state.
				if (!isglaod) {
					if (hasmore) {
						isglaod = true;
						reqHomeWorks(pageNum, false);
					} else {
						if (isToast) {
							isToast = false;
							ToastUtil.show(TeacherActivity.this, "没有啦");
						}
						xonLoad();
					}
				}
			}
		});
	}

	private int scrollState;// 当前滚动状态
	private static final int SHOW_MONTH_TEXT = 2;
	private static final int DISMISS_MONTH_TEXT = 1;
	/**
	 * DISMISS hides the label with a fade-out only if scrolling is still idle; SHOW fades it in
	 * only when it was hidden, so repeated flings don't restart the animation.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case DISMISS_MONTH_TEXT:
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					monthView.setVisibility(View.GONE);
					Animation animation = AnimationUtils.loadAnimation(TeacherActivity.this, R.anim.month_alpha_out);
					monthView.setAnimation(animation);
					animation.start();
				}
				break;
			case SHOW_MONTH_TEXT:
				if (monthView.getVisibility() != View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(TeacherActivity.this, R.anim.month_alpha_in);
					monthView.setAnimation(animation);
					animation.start();
				}
				monthView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	private void init() {
		// (true, false) selects the pull-down header labels; (false, true) below selects the
		// pull-up footer labels.
		startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入数据...");// 刷新时
		startLabels.setReleaseLabel("松开刷新...");// 下拉达到一定距离时，显示的提示
		startLabels.setLastUpdatedLabel(DateUtils.formatDateTime(
				getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入数据...");// 刷新时
		endLabels.setReleaseLabel("松开刷新...");// 上拉达到一定距离时，显示的提示
	}

	/**
	 * 请求作业列表
	 */
	private synchronized void reqHomeWorks(final int pageNo,
			final boolean isRefresh) {
		// classId is sent as text, or as an empty string when it is negative.
		if (classId>=0) {
			reqjobs(pageNo, classId + "", isRefresh);
		} else {
			reqjobs(pageNo, "", isRefresh);
		}
	}

	/**
	 * 请求列表
	 */
	private void reqjobs(final int pageNo, final String currentContainerId,
			final boolean isRefresh) {
		// Asks for 10 items of page pageNo for the given class id.
		RequestHandle requestHandle = asyncHttpApi.reqteacherjobs(
				10, pageNo, currentContainerId,
				new MyJsonHttpResponseHandler(TeacherActivity.this) {

					@Override
					public void onSuccess(JSONObject response) {
						progressLy.setVisibility(View.GONE);
						TeacherJobsBean teacherJobsBean = JsonUtil.parseJson(
								response.toString(), TeacherJobsBean.class);
						HomeWorksBody homeWorksBody = teacherJobsBean.getData();
						refreshfailureLy.setVisibility(View.GONE);
						if (null != homeWorksBody) {
							ArrayList<HomeWork> homeWorkList = homeWorksBody
									.getData();
							// Only refresh responses are cached, so the cache holds the latest
							// page 1; the list also scrolls back to the top.
							if (isRefresh) {
								aCache.put(userId + "HomeWorks"+classId, response);
								listAdapter.setList(homeWorkList);
								((ListView) listView.getRefreshableView()).setSelection(0);
							} else if (homeWorkList != null) {
								listAdapter.addList(homeWorkList);
							}
							if (isRefresh) {
								if (homeWorkList == null
										|| homeWorkList.size() == 0) {
									noworkLy.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								} else {
									listSize = homeWorkList.size();
									noworkLy.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
							} else {
								// listSize adds each page's size; a null page counts as 0.
								listSize += homeWorkList == null ? 0 : homeWorkList.size();
								noworkLy.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
							// When the server reports no more pages, pull-up is turned off by
							// limiting the mode to pulling from the start.
							hasmore = teacherJobsBean.getData().isHasMore();
							if (hasmore) {
								pageNum = teacherJobsBean.getData().getPageNo() + 1;
							} else {
								listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
						} else {
							// A response without a body shows the empty layout on a refresh and
							// keeps the list visible on a page load, then returns before xonLoad.
							if (isRefresh) {
								noworkLy.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								noworkLy.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
							return;
						}
						xonLoad();
					}

					@Override
					protected void onFailure(String msg) {
						ToastUtil.show(TeacherActivity.this, msg);
						// The failure path picks the layout through dismissProgressLy, then ends
						// the refresh state.
						dismissProgressLy(isRefresh);
						xonLoad();
					}
					
					@Override
					protected void onRestart() {
						reqjobs(pageNo, currentContainerId, isRefresh);
					}
				});
		handles.add(requestHandle);
	}

	/**
	 * 是刷新时，当加载失败，且缓存列表没有时显示刷新失败View
	 * 当是加载更多时，加载失败显示列表
	 */
	private void dismissProgressLy(boolean isRefresh) {
		progressLy.setVisibility(View.GONE);
		if (isRefresh) {
			if (aCache.getAsJSONObject(userId + "HomeWorks"+classId) == null) {
				refreshfailureLy.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				noworkLy.setVisibility(View.GONE);
			} else {
				refreshfailureLy.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				noworkLy.setVisibility(View.GONE);
			}
		} else {
			refreshfailureLy.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			noworkLy.setVisibility(View.GONE);
		}
	}

	/**
	 * Called after loads and failures: clears isglaod, updates the last-updated time only after a
	 * pull-down, and stops the refresh indicator.
	 */
	private void xonLoad() {
		isglaod = false;
		listView.setVisibility(View.VISIBLE);
		if (updataTime) {
			startLabels.setLastUpdatedLabel(DateUtils.formatDateTime(
					getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		}
		listView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.teacher_title_edit:
			MobclickAgent.onEvent(this, "sendhomework");
			gotonewJob();
			break;
		case R.id.nowork_goBt:
			MobclickAgent.onEvent(this, "sendhomework");
			gotonewJob();
			break;
		case R.id.layout_refresh_failure:
			// Tapping the failure layout retries page 1 as a refresh, with the progress layout
			// showing.
			progressLy.setVisibility(View.VISIBLE);
			reqHomeWorks(1, true);
			refreshfailureLy.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			noworkLy.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 跳到新建作业页面
	 */
	private void gotonewJob() {
		String classid = "";
		if (classId>=0) {
			classid = "" + classId;
		}
		Intent intent = new Intent(this, CreateJobAct.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A job created with RESULT_OK reloads page 1 as a refresh, so the new job shows up in the
		// list.
		if(requestCode == 1&&resultCode == RESULT_OK){
			//刷新作业列表
			refreshfailureLy.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			noworkLy.setVisibility(View.GONE);
			progressLy.setVisibility(View.VISIBLE);
			reqHomeWorks(1, true);
		}
	}
}
