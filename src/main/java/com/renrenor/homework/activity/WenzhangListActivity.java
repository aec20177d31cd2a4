/*
 * Lists class articles page by page, 10 per request, in a pull-to-refresh list. Pulling down
 * reloads page 1, and reaching the last row loads pageNum while hasmore is set. getWenzhang is the
 * one loader: its isRefresh flag decides whether results replace list or are appended through the
 * adapter, and it updates hasmore and pageNum from the response. isglaod keeps load-more requests
 * from overlapping, and xonLoad clears it and ends the refresh spinner after each outcome. An OK
 * result from writing or from another screen triggers a full reload.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.WenzhangAdapter;
import com.renrenor.homework.bean.WenzhangBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级文章列表（右上角写文章），关闭时把前3篇文章（extra wenzhang）交回首页
 */
public class WenzhangListActivity extends BaseActivity implements View.OnClickListener {
	private PullToRefreshListView listView;
	private WenzhangAdapter adapter;
	private View noLy, failLy, progressLy;
	private ArrayList<WenzhangBean> list = new ArrayList<WenzhangBean>();
	/**
	 * Next page to request; set to the loaded page plus one after each success, so after a refresh
	 * of page 1 it is 2.
	 */
	private int pageNum = 1;
	private boolean hasmore;
	/**
	 * True while a load-more request is in flight; further last-item triggers are ignored until
	 * xonLoad resets it.
	 */
	private boolean isglaod = false;
	private boolean isToast = true;// 是否弹出吐司

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		initView();
		adapter = new WenzhangAdapter(this);
		adapter.setList(list);
		listView.setAdapter(adapter);
		progressLy.setVisibility(View.VISIBLE);
		getWenzhang(pageNum, true);
	}

	private void initView() {
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText("班级文章");
		((TextView) findViewById(R.id.title_right_text)).setText("写文章");
		findViewById(R.id.title_right_text).setOnClickListener(this);
		findViewById(R.id.main_messageView).setVisibility(View.GONE);
		failLy = findViewById(R.id.layout_refresh_failure);
		failLy.setOnClickListener(this);
		noLy = findViewById(R.id.layout_nowenzhang);
		findViewById(R.id.nowenzhang_goBt).setOnClickListener(this);
		progressLy = findViewById(R.id.layout_progress);
		listView = (PullToRefreshListView) findViewById(R.id.layout_inform_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Re-arms the no-more toast so it can show once again for the refreshed list.
				isToast = true;
				getWenzhang(1, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Guard against a second page request while one is still loading.
				if (!isglaod) {
					if (hasmore) {
						isglaod = true;
						getWenzhang(pageNum, false);
					} else {
						if (isToast) {
							ToastUtil.show(WenzhangListActivity.this, "没有啦");
							isToast = false;
						}
						// Even with no more pages, xonLoad is called so the list leaves its
						// refreshing state.
						xonLoad();
					}
				}
			}
		});
	}

	private void getWenzhang(final int page, final boolean isRefresh) {
		// Asks for the given page of 10 items for the current classId; the handle goes into
		// handles with the activity's other requests.
		RequestHandle handle = asyncHttpApi.getWenzhangList(page, 10, classId, new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				failLy.setVisibility(View.GONE);
				progressLy.setVisibility(View.GONE);
				JSONObject data = response.optJSONObject("data");
				ArrayList<WenzhangBean> beans = new ArrayList<WenzhangBean>();
				// A missing data object or array yields an empty beans list rather than an error,
				// so a refresh with such a payload shows the empty layout.
				JSONArray array = data == null ? null : data.optJSONArray("data");
				for (int i = 0; array != null && i < array.length(); i++) {
					beans.add(JsonUtil.parseJson(array.optJSONObject(i).toString(), WenzhangBean.class));
				}
				if (isRefresh) {
					// The field is rebound so finish() and onFailure read the refreshed items.
					list = beans;
					adapter.setList(list);
					if (list.size() > 0) {
						noLy.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// Jumps back to the top so a refreshed list doesn't keep the old scroll
						// position.
						listView.getRefreshableView().setSelection(0);
					} else {
						noLy.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} else {
					adapter.addList(beans);
				}
				// A missing data object or hasMore key counts as false, which stops further
				// paging.
				hasmore = data != null && data.optBoolean("hasMore");
				// Example: loading page 3 sets pageNum to 4 for the next last-item trigger.
				pageNum = page + 1;
				xonLoad();
			}

			@Override
			protected void onFailure(String errorMsg) {
				ToastUtil.show(WenzhangListActivity.this, errorMsg);
				progressLy.setVisibility(View.GONE);
				// The failure layout replaces the list only when a refresh fails with nothing
				// loaded; otherwise the existing rows stay and only the toast appears.
				if (isRefresh && list.size() == 0) {
					failLy.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				xonLoad();
			}

			@Override
			protected void onRestart() {
				// Reissues the same request with the same page and mode.
				getWenzhang(page, isRefresh);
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
		// 1 写文章，3 文章详情（删除了文章）
		if (resultCode == RESULT_OK) {
			progressLy.setVisibility(View.VISIBLE);
			noLy.setVisibility(View.GONE);
			failLy.setVisibility(View.GONE);
			getWenzhang(1, true);
		}
	}

	@Override
	public void finish() {
		// 首页只显示前3篇
		Intent intent = new Intent();
		// Hands back at most three articles; with an empty list subList(0, 0) gives an empty copy.
		// The new ArrayList is needed because subList returns a view, not an ArrayList.
		intent.putExtra("wenzhang", new ArrayList<WenzhangBean>(list.subList(0, Math.min(3, list.size()))));
		// The result is OK on every close, including when nothing was loaded.
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.layout_refresh_failure:
			progressLy.setVisibility(View.VISIBLE);
			failLy.setVisibility(View.GONE);
			getWenzhang(1, true);
			break;
		case R.id.title_right_text:
		case R.id.nowenzhang_goBt:
			// Request code 1 marks the write-article screen; its OK result comes back through
			// onActivityResult and reloads the list.
			startActivityForResult(new Intent(this, WriteWenzhangActivity.class), 1);
			break;
		}
	}
}
