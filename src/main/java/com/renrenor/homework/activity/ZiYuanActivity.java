/*
 * Lists class resources page by page, 10 per request, in a pull-to-refresh list. It uses the same
 * loader pattern as the article list: getZiyuan replaces list on refresh or appends on load-more,
 * and updates hasmore and pageNum from the response. isglaod keeps load-more requests from
 * overlapping until xonLoad clears it. The activity also works with the shared
 * ZiyuanDownloadManager: it saves the manager's callback at creation and puts it back on each
 * resume, then redraws rows so download states are current.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.ZiYuanAdapter;
import com.renrenor.homework.bean.ZiYuanBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.ta.util.download.DownLoadCallback;
import com.ta.util.download.ZiyuanDownloadManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级资源列表，右上角进入已下载
 */
public class ZiYuanActivity extends BaseActivity implements View.OnClickListener {
	private PullToRefreshListView listView;
	private ZiYuanAdapter adapter;
	private DownLoadCallback callback;// 列表的下载回调，资源详情会换掉它
	private View noLy, failLy, progressLy;
	private ArrayList<ZiYuanBean> list = new ArrayList<ZiYuanBean>();
	/**
	 * Next page to request, advanced to loaded page plus one after each success.
	 */
	private int pageNum = 1;
	private boolean hasmore;
	/**
	 * Set while a load-more request runs; cleared by xonLoad on success, failure or no-more.
	 */
	private boolean isglaod = false;
	private boolean isToast = true;// 是否弹出吐司

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ziyuan_list);
		initView();
		adapter = new ZiYuanAdapter(this);
		// Read once here; onResume reinstalls this same object every time the list comes back to
		// the front.
		callback = ZiyuanDownloadManager.getDownloadManager().getDownLoadCallback();
		adapter.setList(list);
		listView.setAdapter(adapter);
		progressLy.setVisibility(View.VISIBLE);
		getZiyuan(pageNum, true);
	}

	private void initView() {
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText(className + "资源");
		TextView rightTv = (TextView) findViewById(R.id.title_right_text);
		rightTv.setText("已下载");
		rightTv.setOnClickListener(this);
		failLy = findViewById(R.id.layout_refresh_failure);
		failLy.setOnClickListener(this);
		noLy = findViewById(R.id.layout_noziyuan);
		progressLy = findViewById(R.id.layout_progress);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Re-arms the one-time no-more toast before reloading page 1.
				isToast = true;
				getZiyuan(1, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Ignores last-item events while a page is already loading.
				if (!isglaod) {
					if (hasmore) {
						isglaod = true;
						getZiyuan(pageNum, false);
					} else {
						if (isToast) {
							ToastUtil.show(ZiYuanActivity.this, "没有啦");
							isToast = false;
						}
						// Called even without a request so the list leaves its refreshing state.
						xonLoad();
					}
				}
			}
		});
	}

	private void getZiyuan(final int page, final boolean isRefresh) {
		// Asks for the given page of 10 items for the current classId and keeps the handle in
		// handles.
		RequestHandle handle = asyncHttpApi.getZiyuanList(page, 10, classId, new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				failLy.setVisibility(View.GONE);
				progressLy.setVisibility(View.GONE);
				JSONObject data = response.optJSONObject("data");
				ArrayList<ZiYuanBean> beans = new ArrayList<ZiYuanBean>();
				// A missing data object or array leaves beans empty, so a refresh shows the
				// no-resource layout.
				JSONArray array = data == null ? null : data.optJSONArray("data");
				for (int i = 0; array != null && i < array.length(); i++) {
					beans.add(JsonUtil.parseJson(array.optJSONObject(i).toString(), ZiYuanBean.class));
				}
				if (isRefresh) {
					// The field is rebound so onFailure's size check sees the refreshed items.
					list = beans;
					adapter.setList(list);
					if (list.size() > 0) {
						noLy.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						listView.getRefreshableView().setSelection(0);
					} else {
						noLy.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} else {
					adapter.addList(beans);
				}
				// A missing hasMore counts as false and stops paging.
				hasmore = data != null && data.optBoolean("hasMore");
				// Example: a successful refresh of page 1 sets pageNum to 2.
				pageNum = page + 1;
				xonLoad();
			}

			@Override
			protected void onFailure(String errorMsg) {
				ToastUtil.show(ZiYuanActivity.this, errorMsg);
				progressLy.setVisibility(View.GONE);
				// The failure layout appears only when a refresh fails with no rows loaded;
				// otherwise the rows stay and only the toast shows.
				if (isRefresh && list.size() == 0) {
					failLy.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				xonLoad();
			}

			@Override
			protected void onRestart() {
				// Repeats the same request with the same page and mode.
				getZiyuan(page, isRefresh);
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
		// 2 资源详情网页里删除了资源
		if (requestCode == 2 && resultCode == RESULT_OK) {
			progressLy.setVisibility(View.VISIBLE);
			getZiyuan(1, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the list's own callback in case a detail screen installed another while this
		// one was hidden.
		ZiyuanDownloadManager.getDownloadManager().setDownLoadCallback(callback);
		adapter.notifyDataSetChanged();// 刷新下载状态
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_right_text:
			// Opened without a result; coming back passes through onResume, which refreshes the
			// download state.
			startActivity(new Intent(this, ZiYuanOkActivity.class));
			break;
		case R.id.layout_refresh_failure:
			progressLy.setVisibility(View.VISIBLE);
			failLy.setVisibility(View.GONE);
			getZiyuan(1, true);
			break;
		}
	}
}
