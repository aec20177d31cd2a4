/*
 * Shows the current user's class messages from a local database and refreshes that database from
 * the server. getDataList requests the message list. On success the parsed items go into newList,
 * and a GetDataTask stores them in the database, then reads every row for userId and classId back
 * in reversed order and refills list, which the adapter displays. Running GetDataTask with -1 only
 * rereads the database; this happens on resume, on request failure, on a "message" broadcast and
 * after marking everything read. onResume opens db and registers the receiver, and onPause closes
 * and unregisters them, so db is only usable between the two.
 */
package com.renrenor.homework.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.MessageAdapter;
import com.renrenor.homework.bean.MessageBean;
import com.renrenor.homework.bean.MessageListBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * 消息列表
 *
 */
public class MessageListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView titleView;
	private ImageView backView;
	private SharedPreferences activitySp;
	private SharedPreferences.Editor edit;
	private DBHelper db;
	/**
	 * The same instance is handed to the adapter, so GetDataTask clears and refills it in place
	 * rather than replacing it.
	 */
	private ArrayList<MessageBean> list = new ArrayList<MessageBean>();
	/**
	 * Holds the latest server data; it is replaced on each successful response and written to the
	 * database by every task run with a non-negative argument.
	 */
	private ArrayList<MessageBean> newList = new ArrayList<MessageBean>();
	private MessageAdapter adapter;
	private PullToRefreshListView listView;
	private ILoadingLayout startLabels;
	private ILoadingLayout endLabels;
	private PopupWindow popupWindow;
	private TextView rightView;
	/**
	 * True while a load is pending. It starts true because onCreate already loads, and pull-down
	 * refreshes are ignored until xonLoad clears it.
	 */
	private boolean isglaod = true;
	/**
	 * Set by the first pull-down; from then on each xonLoad also updates the last-updated label.
	 */
	private boolean updataTime = false;
	private View progressLy;
	private View noLy;
	private View refreshfailureLy;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.layout_message_list);
		activitySp = getSharedPreferences("activity", Context.MODE_PRIVATE);
		initView();
		adapter = new MessageAdapter(this, userId, classId);
		adapter.setList(list);
		listView.setAdapter(adapter);
		progressLy.setVisibility(View.VISIBLE);
		// Argument 1 makes insertData reset every fetched item's flag to "0" before storing it.
		getDataList(1);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		titleView = (TextView) findViewById(R.id.title_text);
		backView = (ImageView) findViewById(R.id.title_back);
		rightView = (TextView) findViewById(R.id.title_right_text);
		rightView.setVisibility(View.VISIBLE);
		rightView.setText("编辑");
		rightView.setOnClickListener(this);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		backView.setOnClickListener(this);
		titleView.setText("消息");
		noLy = findViewById(R.id.layout_nomessage);
		progressLy = findViewById(R.id.layout_progress);
		listView = (PullToRefreshListView) findViewById(R.id.message_list_listview);
		// Stays hidden until a task finds at least one row.
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		init();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				if (!isglaod) {
					isglaod = true;
					updataTime = true;
					getDataList(1);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});

	}

	/**
	 * 显示编辑
	 */
	private void showPopWindow() {
		// The popup is built once and reused; both menu rows route their clicks to this activity's
		// onClick.
		if (popupWindow == null) {
			View popView = LayoutInflater.from(this).inflate(R.layout.pop_editmessage, null);
			popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setTouchable(true);
			popView.findViewById(R.id.message_bg).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
				}
			});
			LinearLayout upAllMeLayout = (LinearLayout) popView.findViewById(R.id.edit_upmemessage);
			LinearLayout deleAllMemeLayout = (LinearLayout) popView.findViewById(R.id.edit_delemessage);
			upAllMeLayout.setOnClickListener(this);
			deleAllMemeLayout.setOnClickListener(this);
		}
		// Calling this again while the popup is open closes it, so the title button toggles the
		// menu.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(findViewById(R.id.title_layout));
		}

	}

	// 初始化标签文本
	private void init() {
		// 设置下拉刷新文本
		startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入数据...");
		startLabels.setReleaseLabel("松开刷新...");
		// 设置最后更新的时间标签
		startLabels.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		// 设置上拉刷新文本
		endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入数据...");
		endLabels.setReleaseLabel("松开刷新...");

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("message".equals(intent.getAction())) {
				// A broadcast only rereads the database with -1 and does not contact the server.
				new GetDataTask().execute(-1);
				ToastUtil.show(MessageListActivity.this, "您有新的消息");
			}
		}
	};

	/**
	 * 注册receiver，刷新页面
	 */
	@Override
	protected void onResume() {
		// Resets the shared unread counter and cancels the notification with id 2 while this
		// screen is in front.
		OnlineService.messageCount = 0;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(2);

		// clear() drops every other key in the "activity" preferences before "message" is stored;
		// onPause stores an empty string the same way.
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "message");
		edit.commit();
		// A new helper is created on each resume because onPause closes it. It must exist before
		// the task started below and before any broadcast arrives.
		db = new DBHelper(this);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("message");
		registerReceiver(receiver, mFilter);
		new GetDataTask().execute(-1);
		super.onResume();
	}

	/**
	 * 注销receiver
	 */
	@Override
	protected void onPause() {
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "");
		edit.commit();
		unregisterReceiver(receiver);
		db.closeDB();
		super.onPause();
	}

	/**
	 * 获取消息列表
	 */
	private void getDataList(final int isRefresh) {
		RequestHandle rh = asyncHttpApi.getMessage(new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject json) {
				MessageListBean bean = JsonUtil.parseJson(json.toString(), MessageListBean.class);
				// Only result code 1 starts a task. Any other code leaves the screen as it is,
				// including the progress view and isglaod.
				if (bean.getResult() == 1) {
					newList = bean.getData();
					new GetDataTask().execute(isRefresh);
				}
			}

			@Override
			protected void onFailure(String failureMsg) {
				// On failure the cached database rows are still shown.
				new GetDataTask().execute(-1);
			}

			@Override
			protected void onRestart() {
				// Reissues the same request with the same isRefresh value.
				getDataList(isRefresh);

			}
		});
		// The handle is kept in the inherited handles collection.
		handles.add(rh);
	}

	/**
	 * 联网获取数据后，更新到数据库
	 */

	private void insertData(ArrayList<MessageBean> list, int isRefresh) {
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				MessageBean bean = list.get(i);
				bean.setUserId(userId);
				// With isRefresh 1 every item's flag becomes "0" before storing; with 0 the
				// server's flag is kept.
				if (isRefresh == 1) {
					bean.setFlag("0");
				}
				// Types "41" and "43" go through insertWorkJiaxiaoData and all other types through
				// insertMessageData. A null type throws, and GetDataTask's catch turns that into a
				// failed run.
				if (bean.getType().equals("41") || bean.getType().equals("43")) {
					db.insertWorkJiaxiaoData(bean);
				} else {
					db.insertMessageData(bean);
				}
			}
		}
	}

	/**
	 * 完成PullListView刷新
	 */
	private void xonLoad() {
		// Clearing the flag re-enables pull-down refresh. This runs only when a task loaded at
		// least one row.
		isglaod = false;
		listView.setVisibility(View.VISIBLE);
		if (updataTime)
			startLabels.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		listView.onRefreshComplete();
	}

	/**
	 * 异步获取消息列表
	 *
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Records whether the background step succeeded; onPostExecute changes the list only when
		 * it is true.
		 */
		private boolean flag = false;
		/**
		 * Built off the UI thread and copied into list on the UI thread, so the adapter's list is
		 * never modified in the background.
		 */
		private ArrayList<MessageBean> loaded = new ArrayList<MessageBean>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Integer... arg0) {
			try {
				// A negative argument skips the insert and only rereads the database.
				if (arg0[0] >= 0) {
					if (null != newList && newList.size() > 0) {
						insertData(newList, arg0[0]);
					}
				}

				ArrayList<MessageBean> tmpList = new ArrayList<MessageBean>();
				tmpList = db.getMessageData(userId, "" + classId);
				loaded.clear();
				// Pushing every row and then popping them reverses the order, so rows [a, b, c]
				// from getMessageData end up as [c, b, a].
				Stack<MessageBean> stack = new Stack<MessageBean>();
				for (MessageBean bean : tmpList) {
					stack.push(bean);
				}
				while (!stack.isEmpty()) {
					loaded.add(stack.pop());
				}
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			// The return value is not used; success is signalled through flag.
			return 1;

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The progress view is hidden even when the background step failed.
			progressLy.setVisibility(View.GONE);
			if (flag) {
				list.clear();
				list.addAll(loaded);
				if (null != list && list.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					adapter.setList(list);
					noLy.setVisibility(View.GONE);
					rightView.setVisibility(View.VISIBLE);
					xonLoad();
				} else {
					noLy.setVisibility(View.VISIBLE);
					rightView.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * 跳转详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the pull-to-refresh header, so position 3 maps to list.get(2). Items whose
		// code is "2" open nothing.
		if (position > 0) {
			if (!list.get(position - 1).getCode().equals("2")) {
				Intent intent = new Intent(this, HelpQustListActivity.class);
				intent.putExtra("code", "message");
				// The id must be numeric, otherwise parseInt throws NumberFormatException.
				intent.putExtra("questionid", Integer.parseInt(list.get(position - 1).getId()));
				startActivity(intent);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_failure:
			refreshfailureLy.setVisibility(View.GONE);
			noLy.setVisibility(View.GONE);
			progressLy.setVisibility(View.VISIBLE);
			getDataList(1);
			break;
		case R.id.edit_delemessage:
			popupWindow.dismiss();
			// Deletes the rows from the database, then empties the in-memory list and shows the
			// empty view directly, without running a task.
			db.deleteAllMessageData(userId, "" + classId);
			list.removeAll(list);
			adapter.notifyDataSetChanged();
			noLy.setVisibility(View.VISIBLE);
			rightView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			break;
		case R.id.edit_upmemessage:
			popupWindow.dismiss();
			// Marks everything in the database first, then rereads it with -1 so the list reflects
			// the update.
			db.updateAllMessageData(userId, "" + classId);
			new GetDataTask().execute(-1);
			break;
		case R.id.title_right_text:
			showPopWindow();
			break;

		default:
			break;
		}

	}
}
