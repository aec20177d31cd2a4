/*
 * Shows the list of recent conversations, which is kept in a local chat database and refreshed
 * from the server. onActivityCreated opens both database helpers, builds the views, shows the
 * cached rows and then fetches all messages. A successful fetch stores the result in newList and
 * runs GetDataTask. That task writes the messages to the database off the main thread and re-reads
 * the conversation list. Its onPostExecute then updates the adapter, the empty-state view and the
 * host activity's chat count. Pull-down repeats the fetch with code 1, while onResume and a failed
 * fetch only reload from the database with code -1.
 */
package com.renrenor.homework.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ChatListActivity;
import com.renrenor.homework.activity.ContactsActivity;
import com.renrenor.homework.activity.CreateInformActivity;
import com.renrenor.homework.activity.InformListActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.adapter.CommunicationAdapter;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.ChatWBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBCloser;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommunicationFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Code passed to getAllMessage on the first load; because it is 0 rather than 1, insertData
	 * leaves each message's num as received.
	 */
	public static final int NEW_MESSAGE = 0;

	private ImageView contactsView, addChatView;

	private PullToRefreshListView mRecentListView;

	private View noDataLy;

	private ChatDB chatDB;

	/**
	 * updataTime is set by the first pull-down and stays set, so xonLoad refreshes the
	 * last-updated label after every later load; isglaod is only ever cleared here.
	 */
	private boolean updataTime = false, isglaod = false;

	/**
	 * Replaced as a whole by GetDataTask on its background thread and handed to the adapter in
	 * onPostExecute; onItemClick indexes into it.
	 */
	private ArrayList<ChatBean> mRecentDatas = new ArrayList<ChatBean>();

	private CommunicationAdapter mAdapter;
	private View titleLy;
	private View rootView;
	private ILoadingLayout endLabels, startLabels;
	private HomeDBHelper db;
	/**
	 * Guards both database helpers: the task acquires it before any database work and releases it
	 * in finally, and onDestroy closes it.
	 */
	private DBCloser dbCloser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_communication, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		chatDB = new ChatDB(getActivity());
		db = new HomeDBHelper(getActivity());
		// The close action for both helpers is handed to DBCloser instead of being called
		// directly, so closing goes through the same object the task acquires.
		dbCloser = new DBCloser(() -> {
			chatDB.closeDB();
			db.closeDB();
		});
		// initView must run first because initRecentData uses mAdapter, which initView creates.
		initView(savedInstanceState);
		initRecentData();
		getAllMessage(NEW_MESSAGE);
	}

	@Override
	public void onResume() {
		// Re-reads the list from the local database on every resume; the first resume follows
		// onActivityCreated, so mAdapter already exists.
		initRecentData();
		super.onResume();
	}

	public void initRecentData() {
		// Closes the first open row, if there is one, before the reload replaces the adapter's
		// list.
		if (mAdapter.getOpenItems() != null && mAdapter.getOpenItems().size() > 0) {
			mAdapter.closeItem(mAdapter.getOpenItems().get(0));
		}
		// -1: only reload the list from the local database
		new GetDataTask().execute(-1);
	}

	public void setView(ArrayList<ChatBean> list) {
		// A null or empty list shows the placeholder and hides the list view.
		if (list == null || list.size() == 0) {
			noDataLy.setVisibility(View.VISIBLE);
			mRecentListView.setVisibility(View.GONE);
		} else {
			noDataLy.setVisibility(View.GONE);
			mRecentListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends any load, including plain -1 reloads: it makes the list visible, updates the header
	 * label only once a pull-down has happened, and calls onRefreshComplete to stop the refresh
	 * indicator.
	 */
	private void xonLoad() {
		isglaod = false;
		mRecentListView.setVisibility(View.VISIBLE);
		if (updataTime) {
			String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			startLabels.setLastUpdatedLabel(label);
		}
		mRecentListView.onRefreshComplete();
	}

	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// If acquire fails, all database work is skipped and onPostExecute shows whatever
			// mRecentDatas already held.
			if (!dbCloser.acquire()) {
				return params[0];
			}
			try {
			// Only fetch codes (0 on start, 1 on pull-down) write newList; -1 only reads. For
			// example, execute(1) with three fetched messages inserts three rows and then
			// re-reads.
			if (params[0] >= 0) {
				if (newList != null && newList.size() > 0) {
					insertData(newList, params[0]);
				}
			}
			// Read after the insert so that freshly stored messages appear in the list.
			mRecentDatas = chatDB.getChatPersonData(userId, userType);
			} finally {
				dbCloser.release();
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The fragment may be detached while the task runs; the adapter update and activity
			// cast below need a live activity.
			if (getActivity() == null) {// 界面已关闭
				return;
			}
			mAdapter.setList(mRecentDatas);
			xonLoad();
			setView(mRecentDatas);
			// The cast assumes a MainActivity host; any exception is printed and only the count
			// update is skipped.
			try {
				((MainActivity) getActivity()).setChatNum();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stamps each message with the current user's id, name, icon and type, and resets sendType and
	 * detelType to 0. Type 1 (pull-down) sets num to 1 on every message. Message type 5 goes to
	 * insertDanChatData and type 4 to insertTongzhiChatData; all others go to the group table and
	 * also sync the screen flag.
	 */
	private void insertData(ArrayList<ChatBean> list, int type) {
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				ChatBean bean = list.get(i);
				bean.setMyId(userId);
				bean.setMyName(trueName);
				bean.setMyUrl(userIcon);
				bean.setMyType(userType);
				bean.setSendType(0);
				bean.setDetelType(0);
				if (type == 1) {
					bean.setNum(1);
				}
				if (bean.getMessageType() == 5) {
					chatDB.insertDanChatData(bean);
				} else if (bean.getMessageType() == 4) {
					chatDB.insertTongzhiChatData(bean);
				} else {
					// isComMsg is 1 when the current user sent the message, otherwise 0.
					if (bean.getSenderId().equals(userId)) {
						bean.setIsComMsg(1);
					} else {
						bean.setIsComMsg(0);
					}
					// A message with isScreen 1 gets num 0, which overrides the 1 set for
					// pull-down loads.
					if (bean.getIsScreen() == 1) {
						bean.setNum(0);
					}
					chatDB.insertQunChatData(bean);
					// The contacts key is classId, an underscore and messageType, so class 12 with
					// type 2 gives "12_2"; the contacts record and the group chat rows both
					// receive the message's isScreen.
					db.updateContactsIsScreen(userId, bean.getClassId() + "_" + bean.getMessageType(),
							bean.getIsScreen());
					chatDB.updateQunChatIsScreen(userId, bean.getMessageType(), bean.getClassId(), bean.getIsScreen());
				}
			}
		}
	}

	private void init() {
		// The (true, false) proxy affects only the pull-down header; the (false, true) proxy below
		// affects only the footer.
		startLabels = mRecentListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");
		startLabels.setRefreshingLabel("正在载入数据...");
		startLabels.setReleaseLabel("松开刷新...");
		String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		startLabels.setLastUpdatedLabel(label);

		endLabels = mRecentListView.getLoadingLayoutProxy(false, true);// bottom
		endLabels.setPullLabel("上拉刷新...");
		endLabels.setRefreshingLabel("正在载入数据...");
		endLabels.setReleaseLabel("松开刷新...");

	}

	private void initView(Bundle savedInstanceState) {

		mRecentListView = (PullToRefreshListView) rootView.findViewById(R.id.layout_communication_listview);
		// Kept hidden until the first load finishes, when xonLoad and setView decide visibility.
		mRecentListView.setVisibility(View.GONE);
		contactsView = (ImageView) rootView.findViewById(R.id.layout_communication_contactsIv);
		addChatView = (ImageView) rootView.findViewById(R.id.layout_communication_addIv);
		noDataLy = rootView.findViewById(R.id.layout_nocomuniction);
		titleLy = rootView.findViewById(R.id.layout_communication_top);
		// Users with userType 1 see neither button, and no click listener is attached to either.
		if (MyApplication.loginInfo != null && MyApplication.loginInfo.getUserType() == 1) {
			addChatView.setVisibility(View.INVISIBLE);
			contactsView.setVisibility(View.INVISIBLE);
		} else {
			addChatView.setOnClickListener(this);
			contactsView.setOnClickListener(this);
		}

		init();
		mRecentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				updataTime = true;
				// Code 1 makes insertData set num to 1 on each fetched message; pull-up has no
				// handler body.
				getAllMessage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
		mRecentListView.setOnItemClickListener(this);
		mAdapter = new CommunicationAdapter(getActivity());
		// The adapter starts with the current list; every later load replaces it through setList.
		mAdapter.setList(mRecentDatas);
		mRecentListView.setAdapter(mAdapter);
	}

	private PopupWindow popupWindow;

	private void showPopWindow() {
		// The popup is built once and reused; later calls only toggle whether it is showing.
		if (popupWindow == null) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_addcommunication, null);
			popupWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
			// A background drawable is set together with outside-touchable so that a touch outside
			// can dismiss the popup.
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setTouchable(true);
			view.findViewById(R.id.teacher_bg).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					popupWindow.dismiss();
				}
			});
			LinearLayout message = (LinearLayout) view.findViewById(R.id.communication_add_message);
			LinearLayout inform = (LinearLayout) view.findViewById(R.id.communication_add_inform);
			// The inform entry is shown only when userType is 10000 or more.
			if (userType < 10000) {
				inform.setVisibility(View.GONE);
			}
			// Both entries are routed back to this fragment's onClick.
			message.setOnClickListener(this);
			inform.setOnClickListener(this);
		}

		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(titleLy);
		}
	}

	@Override
	public void onClick(View v) {
		// One intent is shared by all cases; the popup toggle case leaves it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout_communication_contactsIv: {
			MobclickAgent.onEvent(getActivity(), "submitcontacts");
			intent.setClass(getActivity(), ContactsActivity.class);
			intent.putExtra("code", "goDetail");
			startActivity(intent);
			break;
		}
		case R.id.layout_communication_addIv:
			showPopWindow();
			break;
		case R.id.communication_add_message:
			// popupWindow is non-null here, since these ids exist only inside the popup built by
			// showPopWindow.
			popupWindow.dismiss();
			MobclickAgent.onEvent(getActivity(), "newdialogue");
			intent.setClass(getActivity(), ContactsActivity.class);
			intent.putExtra("code", "goChat");
			startActivity(intent);
			break;
		case R.id.communication_add_inform:
			popupWindow.dismiss();
			MobclickAgent.onEvent(getActivity(), "submitnotice");
			startActivity(new Intent(getActivity(), CreateInformActivity.class));
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// If the first open row has an index above 0, the tap only closes that row and opens
		// nothing.
		if (mAdapter.getOpenItems() != null && mAdapter.getOpenItems().size() > 0
				&& mAdapter.getOpenItems().get(0) > 0) {
			mAdapter.closeItem(mAdapter.getOpenItems().get(0));
		} else {
			// The pull-to-refresh list puts its header at position 0, so position 1 maps to index
			// 0 of mRecentDatas.
			ChatBean bean = mRecentDatas.get(position - 1);
			Intent intent = new Intent();
			// Type 4 opens InformListActivity with no extras; every other type opens
			// ChatListActivity with type, class and title.
			if (bean.getMessageType() == 4) {
				intent.setClass(getActivity(), InformListActivity.class);
			} else {
				intent.setClass(getActivity(), ChatListActivity.class);
				intent.putExtra("messageType", bean.getMessageType());
				intent.putExtra("classId", bean.getClassId());
				intent.putExtra("title", bean.getTitle());
				if (bean.getMessageType() == 5) {
					ContactsBean bean1 = new ContactsBean();
					bean1.setUserIcon(bean.getSenderUrl());
					// The contact id is built as classId, an underscore and senderId, and isScreen
					// is always sent as 0 for type 5.
					bean1.setUserId(bean.getClassId() + "_" + bean.getSenderId());
					bean1.setUsername(bean.getSenderName());
					bean1.setClassId(bean.getClassId());
					bean1.setType(bean.getSenderType());
					intent.putExtra("contactsBean", bean1);
					intent.putExtra("isScreen", 0);
				} else {
					intent.putExtra("isScreen", bean.getIsScreen());
				}
			}
			startActivity(intent);
		}
	}

	private ArrayList<ChatBean> newList = new ArrayList<ChatBean>();

	/**
	 * code is passed through to GetDataTask, and onRestart re-sends the same request with the same
	 * code.
	 */
	private void getAllMessage(final int code) {
		RequestHandle handle = asyncHttpApi.getAllChatData(new MyJsonHttpResponseHandler(getActivity()) {

			@Override
			public void onSuccess(JSONObject response) {
				ChatWBean bean1 = JsonUtil.parseJson(response.toString(), ChatWBean.class);
				// Only a result of 1 stores the data and starts the write-and-reload task.
				if (bean1.getResult() == 1) {
					newList = bean1.getData();
					new GetDataTask().execute(code);
				}
			}

			@Override
			protected void onFailure(String failureMsg) {
				// On failure the list is still reloaded from the database, which ends the refresh
				// indicator through xonLoad.
				initRecentData();
			}

			@Override
			protected void onRestart() {
				getAllMessage(code);
			}
		});
		handles.add(handle);
	}

	@Override
	public void onDestroy() {
		// Closed before super.onDestroy through dbCloser, which holds the action that closes both
		// helpers.
		dbCloser.close();
		super.onDestroy();
	}

}
