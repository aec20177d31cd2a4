/*
 * Shows the signed-in user's contacts as an expandable, grouped list, loading them first from the
 * local database and then refreshing them from the server. GetDataTask reads the cached contacts
 * off the main thread, removes the user's own entry and rebuilds the groups. On the first load it
 * starts a network fetch, either when the cache is empty or when the "go" preference is not false.
 * A successful fetch puts the server list into the shared users field, and InsertDataTask rewrites
 * the cache, redraws the list and stores go=false. Both tasks wrap their database work in DBCloser
 * acquire/release and skip that work when acquire fails; onDestroy closes the DBCloser, whose
 * runnable closes both databases.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.MyExpandableListAdapter;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.bean.ContactsWBean;
import com.renrenor.homework.customview.ContanctListView;
import com.renrenor.homework.customview.MyExpandableListView;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBCloser;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ListTest;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 通讯录
 * 
 * @ClassName: ContactsActivity
 * 
 */
public class ContactsActivity extends BaseActivity implements View.OnClickListener {
	private ContanctListView exList;
	private MyExpandableListAdapter adapter;
	/**
	 * Runs parallel to groups: childs.get(i) holds the contacts shown under groups.get(i). Both
	 * lists are replaced together from ListTest and handed to the adapter.
	 */
	private List<List<ContactsBean>> childs = new ArrayList<List<ContactsBean>>();
	private ArrayList<String> groups = new ArrayList<String>();
	private ArrayList<ContactsBean> users = new ArrayList<ContactsBean>();
	/**
	 * True while a server fetch is in flight, so pull-to-refresh does nothing until xonLoad resets
	 * it.
	 */
	private boolean isglaod = false;
	private View refreshfailureLy, progressLy;
	private HomeDBHelper dbHelper;
	private ImageView loadingView;
	private AnimationDrawable animationDrawable;
	private ChatDB chatDB;
	private String code;
	/**
	 * The "contacts" preferences. The "go" flag is read with a default of true, so the server is
	 * queried until one sync has stored false.
	 */
	private SharedPreferences gowangluoSp;
	private SharedPreferences.Editor edit;
	public static ContactsActivity instance;
	/**
	 * First visible row saved in onPause and restored by GetDataTask after a rebuild, so the
	 * scroll position survives leaving the screen.
	 */
	private int selectionNum;
	private DBCloser dbCloser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contacts);
		gowangluoSp=getSharedPreferences("contacts", MODE_PRIVATE);
		instance=this;
		dbHelper = new HomeDBHelper(this);
		chatDB = new ChatDB(this);
		dbCloser = new DBCloser(() -> {
			dbHelper.closeDB();
			chatDB.closeDB();
		});
		// Picks the mode: "goChat" turns the list into a chat-partner picker. initView calls
		// code.equals, so this extra must be present.
		code = getIntent().getStringExtra("code");
		initView();
		adapter = new MyExpandableListAdapter(ContactsActivity.this, exList,
				userId);
		adapter.setList(groups, childs);
		exList.setAdapter(adapter);
		progressLy.setVisibility(View.VISIBLE);
		animationDrawable.start();
		// Parameter 1 marks the first load, which hides the spinner, expands group 0 and may fetch
		// from the network. onResume also runs after onCreate, so a cache-only pass (parameter 0)
		// starts alongside it.
		new GetDataTask().execute(1);
	}
	
	
	@Override
	protected void onResume() {
		new GetDataTask().execute(0);
		super.onResume();

	}

	/**
	 * 初始化View
	 */
	private void initView() {
		exList = (ContanctListView) findViewById(R.id.home_expandableListView);
		exList.setHeaderView(getLayoutInflater().inflate(
				R.layout.contact_buddy_list_group, exList, false));
		((ImageView) findViewById(R.id.layout_contacts_back))
				.setOnClickListener(this);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		progressLy = findViewById(R.id.layout_progress);
		loadingView = (ImageView) findViewById(R.id.loading_iv);
		animationDrawable = (AnimationDrawable) loadingView.getBackground();
		if (code.equals("goChat")) {
			((TextView) findViewById(R.id.layout_contacts_title))
					.setText("选择联系人");
		} else {
			((TextView) findViewById(R.id.layout_contacts_title)).setText("通讯录");
		}
		exList.setXListViewListener(new MyExpandableListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Ignores a pull while a fetch is already running, so two requests cannot overlap.
				if (isglaod == false) {
					exList.setnoPullLoadEnable(false);
					exList.setPullRefreshEnable(true);
					getContactsData(false);
				}
			}

			@Override
			public void onLoadMore() {
			}
		});
		exList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				final ContactsBean bean = (ContactsBean) adapter.getChild(
						groupPosition, childPosition);
				if (code.equals("goChat")) {
					Intent it = new Intent();
					it.setClass(ContactsActivity.this, ChatListActivity.class);
					it.putExtra("classId", bean.getClassId());
					it.putExtra("isScreen", bean.getIsScreen());
					// Type 0 entries are group chats whose userId carries the message type after
					// an underscore, e.g. "g_3" gives 3. Any other type opens a one-to-one chat
					// with message type 5 and passes the contact along.
					if (bean.getType() == 0) {
						it.putExtra("messageType",
								Integer.parseInt(bean.getUserId().split("_")[1]));
						if (bean.getUsername().equals("家校群")) {
							it.putExtra("title", bean.getClassName() + "家校群");
						} else if (bean.getUsername().equals("师生群")) {
							it.putExtra("title", bean.getClassName() + "师生群");
						} else if (bean.getUsername().equals("家长群")) {
							it.putExtra("title", bean.getClassName() + "家长群");
						} else if (bean.getUsername().equals("学生群")) {
							it.putExtra("title", bean.getClassName() + "学生群");
						}
					} else {
						it.putExtra("messageType", 5);
						it.putExtra("title", bean.getUsername());
						it.putExtra("contactsBean", bean);
					}
					startActivity(it);
					// Closes the picker once the chat has been opened.
					finish();
				} else {
					if (bean.getType() == 0) {
						Intent it = new Intent(ContactsActivity.this,
								QunContactsActivity.class);
						it.putExtra("classId", bean.getClassId());
						it.putExtra("isScreen",bean.getIsScreen());
						it.putExtra("type",
								Integer.parseInt(bean.getUserId().split("_")[1]));
						it.putExtra("title", bean.getClassName()
								+ bean.getUsername());
						it.putExtra("qunName", bean.getClassName()
								+ bean.getUsername());
						startActivity(it);
					} else {
						Intent in = new Intent(ContactsActivity.this,
								UserInformActivity.class);
						in.putExtra("code", "goChat");
						in.putExtra("contactsBean", bean);
						in.putExtra("finish","contacts");
						startActivity(in);
					}
				}
				return false;
			}
		});
	}

	/**
	 * 完成刷新操作，重置状体
	 */
	private void xonLoad() {
		isglaod = false;
		exList.setPullRefreshEnable(true);
		exList.stopRefresh();
		exList.stopLoadMore();
		exList.setfootGone();
	}

	@Override
	protected void onPause() {
		super.onPause();
		selectionNum=exList.getFirstVisiblePosition();
	}

	/**
	 * 获取通讯录数据
	 */
	private void getContactsData(boolean pro) {
		// Only true callers show the full-screen spinner; pull-to-refresh passes false.
		if (pro == true) {
			progressLy.setVisibility(View.VISIBLE);
			animationDrawable.start();
		}
		isglaod = true;
		RequestHandle contactsList = asyncHttpApi
				.getContactsList(new MyJsonHttpResponseHandler(ContactsActivity.this) {

					@Override
					public void onSuccess(JSONObject jsonObject) {
						ContactsWBean bean = JsonUtil.parseJson(
								jsonObject.toString(), ContactsWBean.class);
						// Replaces the shared list with the server data; InsertDataTask then
						// stores it and redraws.
						users = bean.getData();
						new InsertDataTask().execute();
					}

					@Override
					protected void onFailure(String msg) {
						xonLoad();
						animationDrawable.stop();
						progressLy.setVisibility(View.GONE);
						// The error page appears only when nothing is on screen, so cached
						// contacts stay visible after a failed refresh.
						if (users == null || users.size() == 0) {
							refreshfailureLy.setVisibility(View.VISIBLE);
							exList.setVisibility(View.GONE);
						}
					}

					@Override
					protected void onRestart() {
						// Repeats the same request with the same spinner setting.
						getContactsData(pro);
					}
				});
		handles.add(contactsList);
	}

	private class InsertDataTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The cache is rewritten only when the server returned contacts and the databases are
			// still open. Each record has its own try block, so one bad record, such as a userId
			// without a numeric suffix, is skipped and the others are still inserted.
			if (users.size() > 0 && dbCloser.acquire()) {
				try {
				dbHelper.deleteContacts(userId);
				for (int i = 0; i < users.size(); i++) {
					try {
						dbHelper.insertOneContactsData(users.get(i), userId);
						if (users.get(i).getType() == 0) {
							chatDB.updateQunChatIsScreen(
									userId,
									Integer.parseInt(users.get(i).getUserId()
											.split("_")[1]), users.get(i)
											.getClassId(), users.get(i)
											.getIsScreen());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				} finally {
					dbCloser.release();
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			animationDrawable.stop();
			progressLy.setVisibility(View.GONE);
			// 移除当前用户自己
			int i = 0;
			while (i < users.size()) {
				if(users.get(i).getUserId().split("_")[1].equals(userId)){
					users.remove(i);
					continue;
				}
				i++;
			}
			// An empty result leaves the previous groups on screen.
			if (users.size() > 0) {
				String[] group = ListTest.getGroup(users);
				groups = ListTest.getGroupList(group);
				childs = ListTest.getChildLists(group, users);
				adapter.setList(groups, childs);
				exList.expandGroup(0);
				adapter.setGroupClickStatus(0, 1);
				refreshfailureLy.setVisibility(View.GONE);
				exList.setVisibility(View.VISIBLE);
			}
			xonLoad();
			Date d1 = new Date();
			exList.setRefreshTime(DateTool.format(d1));
			// Storing go=false means later first loads trust the cache and call the server only
			// when the cache is empty, until the preference is cleared again.
			edit = getSharedPreferences("contacts", MODE_PRIVATE).edit();
			edit.clear();
			edit.putBoolean("go", false);
			edit.commit();
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		dbCloser.close();
		super.onDestroy();
	}

	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			// If the databases are already closed, users is left as it was, and onPostExecute
			// rebuilds from that list.
			if (!dbCloser.acquire()) {
				return params[0];
			}
			try {
				users = dbHelper.getAllContactsData(userId);
			} finally {
				dbCloser.release();
			}
			// 移除当前用户自己
			int i = 0;
			while (i < users.size()) {
				if(users.get(i).getUserId().split("_")[1].equals(userId)){
					users.remove(i);
					continue;
				}
				i++;
			}
			return params[0];
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			System.out.println("&&&&&&&&&&&"+users.size());
			// Unlike InsertDataTask, this rebuild runs even when the list is empty, which clears
			// the display.
			String[] group = ListTest.getGroup(users);
			groups = ListTest.getGroupList(group);
			childs = ListTest.getChildLists(group, users);
			adapter.setList(groups, childs);
			exList.setSelection(selectionNum);
			// 0 is the onResume refresh and only updates visibility. Any other value is the first
			// load and finishes the startup spinner.
			if (result == 0) {
				if (users != null && users.size() > 0) {
					refreshfailureLy.setVisibility(View.GONE);
					exList.setVisibility(View.VISIBLE);
				}
			} else {
				animationDrawable.stop();
				progressLy.setVisibility(View.GONE);
				exList.expandGroup(0);
				adapter.setGroupClickStatus(0, 1);
				if (users != null && users.size() > 0) {
					// With cached contacts, the fetch runs silently only when the go flag is unset
					// or true. With an empty cache, it runs with the spinner.
					if(gowangluoSp.getBoolean("go", true)){
						getContactsData(false);
					}
				} else {
					getContactsData(true);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_contacts_back:
			finish();
			break;
		case R.id.layout_refresh_failure:
			// Retry from the failure page: the list is shown again and a fetch starts with the
			// spinner.
			progressLy.setVisibility(View.VISIBLE);
			animationDrawable.start();
			refreshfailureLy.setVisibility(View.GONE);
			exList.setVisibility(View.VISIBLE);
			getContactsData(true);
			break;
		}
	}
}
