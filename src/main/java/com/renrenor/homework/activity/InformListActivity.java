/*
 * Lists notices for the current user, first from the ChatDB cache and then from the server, ten
 * per page. Pulling down reloads page 1 and replaces the list, while reaching the last item
 * appends the next page as long as the server reported more. Each fetched notice is stamped with
 * the current user's details and written back to ChatDB. While resumed, the screen listens for
 * "informList" broadcasts, prepending new notices, and records "informList" in the "activity"
 * preferences; onPause undoes both. The publish button opens CreateInformActivity, and the notice
 * it returns is added at the top.
 */
package com.renrenor.homework.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.InformAdapter;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.InformWBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class InformListActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView listView;
	private View noLy, progressLy, refreshfailureLy;
	/**
	 * Set only by the last-item listener while a next-page request is running, so repeated
	 * callbacks don't start a second request; xonLoad clears it.
	 */
	private boolean isglaod = false;
	/**
	 * Limits the "no more" toast to once per pull-down; a pull-down sets it back to true.
	 */
	private boolean isToast = true;
	private ImageView backView, sendInformView;
	private InformAdapter adapter;
	private ArrayList<ChatBean> list = new ArrayList<ChatBean>();
	/**
	 * Next page to request; it starts at 1 and is incremented only after a successful response
	 * that reports more pages.
	 */
	private int pageNum = 1;
	private ChatDB chatDB;
	private boolean hasmore, newChat = false;
	/**
	 * Holds "informList" under the key "activity" while this screen is resumed and an empty string
	 * otherwise.
	 */
	private SharedPreferences spActvity;
	private SharedPreferences.Editor edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_inform);

		chatDB = new ChatDB(this);
		spActvity = getSharedPreferences("activity", MODE_PRIVATE);
		initView();
		chatDB.updateTongzhiChat(userId, 4);
		// The cached notices fill the list before any network reply, and the progress layout is
		// shown only when the cache is empty.
		list = chatDB.getSomeOneTongzhiChatData(userId, 0);
		if (list != null && list.size() > 0) {
			listView.setVisibility(View.VISIBLE);
		}

		adapter = new InformAdapter(this);
		adapter.setList(list);
		listView.setAdapter(adapter);
		if (list == null || list.size() == 0) {
			progressLy.setVisibility(View.VISIBLE);
		}
		// Page 1 is always fetched as a refresh, so server data replaces the cached list once it
		// arrives.
		getInform(pageNum, true);

	}

	private void initView() {
		noLy = findViewById(R.id.layout_noinform);
		refreshfailureLy = findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		progressLy = findViewById(R.id.layout_progress);
		backView = (ImageView) findViewById(R.id.layout_inform_back);
		sendInformView = (ImageView) findViewById(R.id.layout_inform_publish);
		sendInformView.setOnClickListener(this);
		backView.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.layout_inform_list);
		listView.setVisibility(View.GONE);
		// only users of type 10000 and above may publish notices
		if (userType >= 10000) {
			sendInformView.setVisibility(View.VISIBLE);
		} else {
			sendInformView.setVisibility(View.GONE);
		}

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refresh) {
				isToast = true;
				// Resetting to page 1 with isRefresh true makes the response replace the adapter's
				// contents rather than append to them.
				pageNum = 1;
				getInform(pageNum, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refresh) {
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!isglaod) {
					// With no further pages, the listener only shows the toast once and calls
					// xonLoad to stop the refresh indicator.
					if (hasmore) {
						isglaod = true;
						getInform(pageNum, false);
					} else {
						if (isToast) {
							ToastUtil.show(InformListActivity.this, "没有啦");
							isToast = false;
						}
						xonLoad();
					}
				}
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onResume follows a new intent, and it uses this flag to refetch once.
		newChat = true;
		super.onNewIntent(intent);
		setIntent(intent);
	}

	protected void onResume() {
		// A pending notice notification is cleared here: the static type is reset to -1, the
		// buffered chats are dropped, and notification id 3 is cancelled.
		if (OnlineService.messageType == 4) {
			OnlineService.messageType = -1;
			OnlineService.chatBeans = new ArrayList<ChatBean>();
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(3);
		}
		if (newChat) {
			// This requests page 0 as a refresh; if the server reports more, pageNum becomes 1
			// afterwards.
			pageNum = 0;
			getInform(pageNum, true);
			newChat = false;
		}

		edit = spActvity.edit();
		edit.clear();
		edit.putString("activity", "informList");
		edit.commit();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("informList");
		// From API 33 a receiver registered at runtime must state whether it is exported, and
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps; onPause unregisters it, so
		// registration stays paired with each resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		edit = spActvity.edit();
		edit.clear();
		edit.putString("activity", "");
		edit.commit();
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		chatDB.closeDB();
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("informList".equals(intent.getAction())) {
				ChatBean chatData = (ChatBean) intent.getSerializableExtra("chatData");

				// message type 4 is a notice
				if (chatData.getMessageType() == 4) {
					ToastUtil.show(InformListActivity.this, "您有新的消息");
					adapter.addDataHead(chatData);
					chatDB.updateOneTongzhiChat(userId, chatData.getMessageId());
				} else {
					backView.setImageResource(R.drawable.back_hint);
				}
			}
		}
	};

	private void getInform(final int pagenum, final boolean isRefresh) {
		RequestHandle requestHandle = asyncHttpApi.getTongzhiList(pagenum, 10,
				new MyJsonHttpResponseHandler(this) {

					public void onSuccess(JSONObject response) {
						progressLy.setVisibility(View.GONE);
						String string = response.toString();
						InformWBean informW = JsonUtil.parseJson(string, InformWBean.class);
						list = informW.getData().getNotices();
						// The comparator orders by ascending time and reverseOrder flips it, so
						// times 5, 9 and 7 end up as 9, 7, 5, newest first.
						Collections.sort(list,Collections.reverseOrder(new Comparator<ChatBean>() {

							@Override
							public int compare(ChatBean lhs, ChatBean rhs) {
								return lhs.getTime() - rhs.getTime() > 0 ? 1 : (lhs.getTime() - rhs.getTime() == 0 ? 0
										: -1);
							}
						}));
						// Each notice gets the signed-in user's id, name, icon and type, with
						// sendType and detelType set to 0, before it is inserted into ChatDB.
						for (int i = 0; i < list.size(); i++) {
							ChatBean chatBean = list.get(i);
							chatBean.setMyId(userId);
							chatBean.setMyName(trueName);
							chatBean.setMyUrl(userIcon);
							chatBean.setMyType(userType);
							chatBean.setSendType(0);
							chatBean.setDetelType(0);
							chatDB.insertTongzhiChatData(chatBean);
						}
						// A refresh with results replaces the list and scrolls to the top, and an
						// empty refresh keeps what is shown; a next-page load appends.
						if (isRefresh) {
							if (list.size() > 0) {
								adapter.setList(list);
								((ListView) listView.getRefreshableView()).setSelection(0);
							} else {
								ToastUtil.show(InformListActivity.this, "已经是最新的通知了哟~");
							}
						} else {
							adapter.addList(list);
						}
						// Any hashMore value other than 1 ends paging and restricts pulling to the
						// top edge.
						if (informW.getData().getHashMore() == 1) {
							hasmore = true;
							pageNum++;
						} else {
							hasmore = false;
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}

						xonLoad();
					}

					@Override
					protected void onFailure(String error) {
						ToastUtil.show(InformListActivity.this, error);
						progressLy.setVisibility(View.GONE);
						// The failure panel replaces the list only when a refresh fails and the
						// list field holds nothing.
						if (isRefresh) {
							if (list.size() == 0) {
								refreshfailureLy.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}

						}
						xonLoad();
					}

					@Override
					protected void onRestart() {
						getInform(pagenum, isRefresh);
					}
				});
		handles.add(requestHandle);
	}

	/**
	 * Runs after every response and when no pages remain: it clears the loading flag, makes the
	 * list visible and stops the pull indicator.
	 */
	private void xonLoad() {
		isglaod = false;
		listView.setVisibility(View.VISIBLE);
		listView.onRefreshComplete();
	}

	/**
	 * Request code 1 comes from the publish button; if the result carries no data, the exception
	 * is caught inside the try and only printed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			try {
				Bundle extras = data.getExtras();
				ChatBean informwBean = (ChatBean) extras.getSerializable("informData");
				adapter.addDataHead(informwBean);
				refreshfailureLy.setVisibility(View.GONE);
				progressLy.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				noLy.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_refresh_failure:
			// Retrying from the failure panel restarts at page 1 with only the progress layout
			// visible.
			refreshfailureLy.setVisibility(View.GONE);
			progressLy.setVisibility(View.VISIBLE);
			pageNum = 1;
			listView.setVisibility(View.GONE);
			noLy.setVisibility(View.GONE);
			getInform(pageNum, true);
			break;
		case R.id.layout_inform_back:
			finish();

			break;
		case R.id.layout_inform_publish:
			// The analytics event is logged before CreateInformActivity opens with request code 1,
			// whose result onActivityResult handles.
			MobclickAgent.onEvent(this, "submitnotice");
			Intent intent = new Intent(InformListActivity.this, CreateInformActivity.class);
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}
	}

}
