/*
 * Shows the member list of one class group chat and lets the user screen or unscreen that group.
 * onCreate reads the intent extras and starts GetDataTask(0), which reads cached members from the
 * local database. Its onPostExecute decides whether to call getContactsData; that request's
 * success stores the server list in usersw and runs GetDataTask(1), which inserts those rows and
 * reads them back. The screen flag comes from the server and is copied into both local stores.
 * Database access in the background task is bracketed by dbCloser acquire/release, and onDestroy
 * calls its close.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.QunContactsAdapter;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.bean.ContactsWBean;
import com.renrenor.homework.bean.ResultBean;
import com.renrenor.homework.customview.RoundImageView;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBCloser;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class QunContactsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView exList;
	private View progressLy;
	private View refreshfailureLy;
	private QunContactsAdapter adapter;
	/**
	 * The same list instance is handed to the adapter and to onItemClick, so it is only cleared
	 * and refilled on the UI thread in onPostExecute.
	 */
	private ArrayList<ContactsBean> users = new ArrayList<ContactsBean>();
	private HomeDBHelper dbHelper;
	private boolean isglaod = false;
	private RoundImageView icon;
	private TextView qunNameTv;
	private TextView qunNumTv;
	private Button qunBt;
	/**
	 * 0 means not screened and any other value means screened; it sets the button label and is
	 * returned to the caller as the result extra.
	 */
	private int isScreen;
	private String code;
	private TextView sendView;
	/**
	 * Holds the latest server member list until GetDataTask(1) inserts it into the database.
	 */
	private ArrayList<ContactsBean> usersw = new ArrayList<ContactsBean>();
	/**
	 * Group kind 6 to 9; it picks the header icon, which member queries run and how the count text
	 * is built.
	 */
	private int type;
	private int classId;
	private ChatDB chatDB;
	/**
	 * Holds flags under the key "go" plus type; a missing key counts as true, meaning a network
	 * fetch is still due after a cached load.
	 */
	private SharedPreferences gowangluoSp;
	private SharedPreferences.Editor edit;
	public static QunContactsActivity instance;
	private String title;
	private String qunName;
	private DBCloser dbCloser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_quncontacts);
		dbHelper = new HomeDBHelper(this);
		chatDB = new ChatDB(this);
		// Both databases are closed through dbCloser so that closing can be coordinated with
		// GetDataTask's acquire and release.
		dbCloser = new DBCloser(() -> {
			dbHelper.closeDB();
			chatDB.closeDB();
		});
		code = getIntent().getStringExtra("code");
		type = getIntent().getIntExtra("type", 0);
		classId = getIntent().getIntExtra("classId", 0);
		isScreen = getIntent().getIntExtra("isScreen", 0);
		title = getIntent().getStringExtra("title");
		qunName = getIntent().getStringExtra("qunName");
		gowangluoSp = getSharedPreferences("quncontacts", 0);
		instance = this;
		initView();
		adapter = new QunContactsAdapter(this);
		adapter.setList(users);
		exList.setAdapter(adapter);
		// This first label comes from the intent extra; getQunIsScreen overwrites it once the
		// server answers.
		if (isScreen == 0) {
			qunBt.setText("屏蔽它");
		} else {
			qunBt.setText("取消屏蔽");
		}
		if (type == 6) {
			icon.setImageResource(R.drawable.qun_xiao);
		} else if (type == 7) {
			icon.setImageResource(R.drawable.qun_shi);
		} else if (type == 8) {
			icon.setImageResource(R.drawable.qun_jia);
		} else if (type == 9) {
			icon.setImageResource(R.drawable.qun_xue);
		}

		// Copies the caller's screen value into the chat store before the server value is known.
		chatDB.updateQunChatIsScreen(userId, type, classId, isScreen);

		progressLy.setVisibility(View.VISIBLE);
		// Argument 0 means a cache-only read; no network call is made until the task finishes and
		// checks the cache.
		new GetDataTask().execute(0);
		getQunIsScreen(classId, type);
	}

	// 获取联系人列表
	private void getContactsData(final int classId, final int type) {
		isglaod = true;
		RequestHandle schoolClassList = asyncHttpApi.getQunList(classId, type,
				new MyJsonHttpResponseHandler(this) {
					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						// The parsed data list replaces usersw as a whole rather than being merged
						// into it.
						ContactsWBean resultBean = JsonUtil.parseJson(
								response.toString(), ContactsWBean.class);
						usersw = resultBean.getData();
						// Argument 1 makes the task insert usersw before querying, so the list is
						// rebuilt from the database and not taken from the response.
						new GetDataTask().execute(1);
					}

					@Override
					protected void onFailure(String errorInfo) {
						customDialog.dismiss();
						xonLoad();
						// The failure layout appears only when there is nothing cached to show;
						// otherwise the cached list stays visible.
						if (users == null || users.size() == 0) {
							refreshfailureLy.setVisibility(View.VISIBLE);
							exList.setVisibility(View.GONE);
						}
					}

					@Override
					protected void onRestart() {
						// Reissues the same request with the same group identifiers whenever the
						// handler calls onRestart.
						getContactsData(classId, type);
					}

				});
		handles.add(schoolClassList);
	}

	private void getQunIsScreen(final int classId, final int type) {
		RequestHandle screen = asyncHttpApi.getQunScreen(classId, type,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						ResultBean bean = JsonUtil.parseJson(response
								.toString(), ResultBean.class);
						// The server value replaces the intent extra. Both stores are keyed by the
						// group; for classId 12 and type 7 the contacts key is "12_7".
						isScreen = bean.getData().getScreen();
						if (isScreen == 0) {
							qunBt.setText("屏蔽它");
						} else {
							qunBt.setText("取消屏蔽");
						}
						dbHelper.updateContactsIsScreen(userId, classId + "_"
								+ type, isScreen);
						chatDB.updateQunChatIsScreen(userId, type, classId,
								isScreen);
					}

					@Override
					protected void onRestart() {
						getQunIsScreen(classId, type);
					}

					@Override
					protected void onFailure(String errorInfo) {
					}

				});
		handles.add(screen);
	}

	private void setQunIsScreen(final int classId, final int type) {
		RequestHandle screen = asyncHttpApi.setQunScreen(classId, type,
				new MyJsonHttpResponseHandler(QunContactsActivity.this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						// Success sets 1 without reading the response body, then writes the same
						// value to both stores.
						isScreen = 1;
						dbHelper.updateContactsIsScreen(userId, classId + "_"
								+ type, isScreen);
						chatDB.updateQunChatIsScreen(userId, type, classId,
								isScreen);
						qunBt.setText("取消屏蔽");
					}

					@Override
					protected void onFailure(String errorInfo) {
						customDialog.dismiss();
						ToastUtil.show(QunContactsActivity.this, errorInfo);
					}

					@Override
					protected void onRestart() {
						setQunIsScreen(classId, type);
					}

				});
		handles.add(screen);
	}

	private void qunxiaoQunIsScreen(final int classId, final int type) {
		RequestHandle screen = asyncHttpApi.quxiaoQunScreen(classId, type,
				new MyJsonHttpResponseHandler(QunContactsActivity.this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						// Mirror of setQunIsScreen: success sets 0 and updates both stores and the
						// label.
						isScreen = 0;
						dbHelper.updateContactsIsScreen(userId, classId + "_"
								+ type, isScreen);
						chatDB.updateQunChatIsScreen(userId, type, classId,
								isScreen);
						qunBt.setText("屏蔽它");
					}

					@Override
					protected void onFailure(String errorInfo) {
						customDialog.dismiss();
						ToastUtil.show(QunContactsActivity.this, errorInfo);
					}

					@Override
					protected void onRestart() {
						qunxiaoQunIsScreen(classId, type);
					}

				});
		handles.add(screen);
	}

	/**
	 * Runs before the adapter exists, and the title extra has to be present because equals is
	 * called on it.
	 */
	private void initView() {
		exList = (ListView) findViewById(R.id.home_ListView);
		exList.setVisibility(View.GONE);
		ImageView back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(this);
		TextView backTitle = (TextView) findViewById(R.id.title_text);
		backTitle.setText("群成员");
		progressLy = findViewById(R.id.layout_progress);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		sendView = (TextView) findViewById(R.id.title_right_text);
		sendView.setCompoundDrawables(null, null, null, null);

		sendView.setText("发起聊天");
		sendView.setOnClickListener(this);

		// A title of "-1" hides the start-chat action.
		if (title.equals("-1")) {
			sendView.setVisibility(View.GONE);
		}
		sendView.setOnClickListener(this);
		icon = (RoundImageView) findViewById(R.id.icon);
		qunNameTv = (TextView) findViewById(R.id.layout_qun_name);
		qunNumTv = (TextView) findViewById(R.id.layout_qun_num);
		qunBt = (Button) findViewById(R.id.layout_qun_bt);
		qunBt.setOnClickListener(this);
		exList.setOnItemClickListener(this);
	}

	/**
	 * Ends the loading state by showing the list and hiding the progress view.
	 */
	private void xonLoad() {
		isglaod = false;
		exList.setVisibility(View.VISIBLE);
		progressLy.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		dbCloser.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			Intent backIntent = new Intent();
			backIntent.putExtra("isScreen", isScreen);
			// -1 is RESULT_OK; the caller gets the current screen value back.
			setResult(-1, backIntent);
			finish();
			break;
		case R.id.layout_refresh_failure:
			progressLy.setVisibility(View.VISIBLE);
			refreshfailureLy.setVisibility(View.GONE);
			exList.setVisibility(View.VISIBLE);
			// The retry runs both requests again, while the progress view stays up until a result
			// arrives.
			getQunIsScreen(classId, type);
			getContactsData(classId, type);
			break;
		case R.id.title_right_text:
			MobclickAgent.onEvent(this, "contact_newdialogue");
			Intent intent = new Intent();
			intent.setClass(this, ChatListActivity.class);
			intent.putExtra("classId", classId);
			intent.putExtra("isScreen", isScreen);
			intent.putExtra("messageType", type);
			intent.putExtra("title", title);
			startActivity(intent);
			this.finish();
			// Also finishes ContactsActivity through its static instance, which has to be set at
			// this point.
			ContactsActivity.instance.finish();
			break;
		case R.id.layout_qun_bt:
			// The progress dialog is dismissed by the success or failure handler of whichever
			// request runs next.
			customDialog.showToastBgProgress();
			if (isScreen == 0) {
				MobclickAgent.onEvent(QunContactsActivity.this, "shieldgroup");
				setQunIsScreen(classId, type);
			} else {
				qunxiaoQunIsScreen(classId, type);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only ACTION_DOWN is consumed, which returns the same result as the back button in
			// the title bar.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent backIntent = new Intent();
				backIntent.putExtra("isScreen", isScreen);
				setResult(-1, backIntent);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes users directly, the same list the adapter shows.
		ContactsBean contactsBean = users.get(position);

		Intent intent = new Intent(this, UserInformActivity.class);
		intent.putExtra("code", "goChat");
		intent.putExtra("contactsBean", contactsBean);
		intent.putExtra("finish", "qun");
		startActivity(intent);
	}

	// 读取数据
	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		ArrayList<ContactsBean> students;
		ArrayList<ContactsBean> teachers;
		ArrayList<ContactsBean> parents;
		/**
		 * Collected off the UI thread and merged into users only in onPostExecute.
		 */
		ArrayList<ContactsBean> loaded = new ArrayList<ContactsBean>();
		/**
		 * Set only when server rows were inserted, so onPostExecute replaces the list instead of
		 * appending to it.
		 */
		boolean reload = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// If acquire fails the task cancels itself, so AsyncTask skips onPostExecute and the
			// databases are never touched.
			if (!dbCloser.acquire()) {
				cancel(false);
				return params[0];
			}
			try {
			if (params[0] == 1) {
				try {
					if (usersw != null && usersw.size() > 0) {
						for (int i = 0; i < usersw.size(); i++) {
							dbHelper.insertOneContactsData(usersw.get(i),
									userId);
						}
						reload = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Type chooses which role codes are queried; types 6 and 7 merge two queries with the
			// teachers list first, and 8 and 9 run a single query.
			if (type == 6) {
				teachers = dbHelper.getQunContactsData(userId, classId,
						10000);
				parents = dbHelper.getQunContactsData(userId, classId,
						3);
				loaded.addAll(teachers);
				loaded.addAll(parents);
			} else if (type == 7) {
				teachers = dbHelper.getQunContactsData(userId, classId,
						10000);
				students = dbHelper.getQunContactsData(userId, classId,
						1);
				loaded.addAll(teachers);
				loaded.addAll(students);
			} else if (type == 8) {
				parents = dbHelper.getQunContactsData(userId, classId,
						3);
				loaded.addAll(parents);
			} else if (type == 9) {
				students = dbHelper.getQunContactsData(userId, classId,
						1);
				loaded.addAll(students);
			}
			} finally {
				dbCloser.release();
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer params) {
			super.onPostExecute(params);
			progressLy.setVisibility(View.GONE);
			if (reload) {
				users.clear();
			}
			users.addAll(loaded);
			// The count fields are assigned only for types 6 to 9. For type 7 with 3 teachers and
			// 25 students the text becomes "3老师/25学生".
			if (type == 6) {
				icon.setImageResource(R.drawable.qun_xiao);
				qunNameTv.setText(qunName);
				qunNumTv.setText(teachers.size() + "老师/" + parents.size()
						+ "家长");
			} else if (type == 7) {
				icon.setImageResource(R.drawable.qun_shi);
				qunNameTv.setText(qunName);
				qunNumTv.setText(teachers.size() + "老师/" + students.size()
						+ "学生");
			} else if (type == 8) {
				icon.setImageResource(R.drawable.qun_jia);
				qunNameTv.setText(qunName);
				qunNumTv.setText(parents.size() + "家长");
			} else if (type == 9) {
				icon.setImageResource(R.drawable.qun_xue);
				qunNameTv.setText(qunName);
				qunNumTv.setText(students.size() + "学生");
			}
			adapter.setList(users);
			xonLoad();
			// After a cache read, an empty cache always triggers a fetch, and a non-empty one
			// triggers a fetch only while the flag for this type is still true.
			if (params == 0) {
				if (users == null || users.size() == 0) {
					refreshfailureLy.setVisibility(View.GONE);
					progressLy.setVisibility(View.VISIBLE);

					getContactsData(classId, type);

				} else {
					if (gowangluoSp.getBoolean("go" + type, true)) {
						getContactsData(classId, type);
					}
				}
			} else {
				// After a network load the whole preference file is cleared before this type's
				// flag is set to false, so flags for other types return to the default true.
				edit = getSharedPreferences("quncontacts", 0).edit();
				edit.clear();
				edit.putBoolean("go" + type, false);
				edit.commit();
				refreshfailureLy.setVisibility(View.GONE);
				exList.setVisibility(View.VISIBLE);
				new Date();
			}
		}
	}
}
