/*
 * Shows the downloaded resources and lets the user delete them. The screen is built first, then a
 * background task reads the finished ZiyuanInfo rows for the current classId from the pooled
 * SQLite database. When the task returns, its result goes either into the swipeable adapter or to
 * the empty layout. The title's right text toggles edit mode, which shows a bottom bar with
 * select-all and delete. isEdit and allflag hold that state on this side, and each change is
 * pushed into the adapter.
 */
package com.renrenor.homework.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.ZiyuanOkAdapter;
import com.renrenor.homework.tools.ToastUtil;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.download.ZiyuanInfo;

import java.util.ArrayList;
import java.util.List;

public class ZiYuanOkActivity extends BaseActivity implements View.OnClickListener{

	private View noLy;
	private ListView listView;
	private View bottomLy;
	private Button bottom_left,bottom_right;
	private ZiyuanOkAdapter mAdapter;
	private boolean isEdit;
	private boolean allflag=true;
    private TextView rightTV;
	private ArrayList<ZiyuanInfo> list=new ArrayList<ZiyuanInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ziyuanok);
		initView();
		
		// Runs after initView, because onPostExecute uses listView, noLy, rightTV and mAdapter.
		new QueryTask().execute();
	}

	private void initView() {
		noLy=findViewById(R.id.layout_nookziyuan);
		listView=(ListView)findViewById(R.id.layout_ziyuan_ok_list);
		bottomLy=findViewById(R.id.layout_ziyuan_bottomly);
		bottom_left=(Button)findViewById(R.id.ziyuan_bottom_left);
		bottom_right=(Button)findViewById(R.id.ziyuan_bottom_right);
		bottomLy.setVisibility(View.GONE);
		bottom_left.setText("全选");
		bottom_right.setText("删除");
		bottom_left.setOnClickListener(this);
		bottom_right.setOnClickListener(this);
		TextView mText=(TextView)findViewById(R.id.title_text);
		mText.setVisibility(View.VISIBLE);
		rightTV=(TextView)findViewById(R.id.title_right_text);
		mText.setText("已下载");
		rightTV.setText("编辑");
		rightTV.setVisibility(View.VISIBLE);
		rightTV.setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		
		mAdapter=new ZiyuanOkAdapter(this);
		listView.setAdapter(mAdapter);
		// Starts the adapter on an empty list, so getCount is 0 until the query result replaces
		// it.
		mAdapter.setList(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the first swiped-open row when the screen returns, so no row stays open with its
		// actions showing.
		if(mAdapter.getOpenItems()!=null&&mAdapter.getOpenItems().size()>0){
			mAdapter.closeItem((Integer) mAdapter.getOpenItems().get(0));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_right_text:
			// The same text view acts as both Edit and Cancel; isEdit picks which label and
			// bottom-bar state to switch to.
			if(isEdit){
				rightTV.setText("编辑");
				bottomLy.setVisibility(View.GONE);
				isEdit=false;
			}else{
				rightTV.setText("取消");
				bottomLy.setVisibility(View.VISIBLE);
				isEdit=true;
			}
			mAdapter.setIsEdit(isEdit);
			break;
		case R.id.ziyuan_bottom_left:
			// allflag is true while the next press should select all; each press flips it and
			// swaps the label.
			if(allflag){
				mAdapter.seleteAll();
				allflag=false;
				bottom_left.setText("取消全选");
			}else{
				mAdapter.disseleteAll();
				allflag=true;
				bottom_left.setText("全选");
			}
			break;
		case R.id.ziyuan_bottom_right:
			// Deletes only when at least one row is selected; after deleting, the screen leaves
			// edit mode exactly as the Cancel press does.
			if(mAdapter.getSelete()>0){
				mAdapter.delete();
				rightTV.setText("编辑");
				bottomLy.setVisibility(View.GONE);
				isEdit=false;
				mAdapter.setIsEdit(isEdit);
			}else{
				ToastUtil.show(ZiYuanOkActivity.this, "请选择要删除的选项");
			}
			break;
		}
	}
	
	
	/**
	 * 没有数据时，隐藏列表和编辑按钮，只显示空布局;
	 */
	public void upDateUi(){
		rightTV.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noLy.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Takes a database from the application pool, runs the query, then frees and releases it
	 * before returning. The cast assumes the query returns an ArrayList.
	 */
	private ArrayList<ZiyuanInfo> queryList(){
		TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
        // Matches only rows marked finished (isFinish=1) that belong to the current classId.
        List queryList = database.query(ZiyuanInfo.class, false, "isFinish=1 and classId="+classId, null, null, null, null);
        database.free();
        TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
        return (ArrayList<ZiyuanInfo>) queryList;
	}
	
	
	private class QueryTask extends AsyncTask<Object, Integer, ArrayList<ZiyuanInfo>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ZiyuanInfo> doInBackground(Object... params) {
			// Runs off the UI thread, so this is where the pooled database is touched.
			return queryList();
		}

		@Override
		protected void onPostExecute(
				ArrayList<ZiyuanInfo> result) {
			super.onPostExecute(result);
			// A null or empty result gets the same empty-state handling as upDateUi, which hides
			// the Edit button so edit mode cannot start.
			if(result!=null&&result.size()>0){
				listView.setVisibility(View.VISIBLE);
				noLy.setVisibility(View.GONE);
				rightTV.setVisibility(View.VISIBLE);
				mAdapter.setList(result);
			}else{
				rightTV.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				noLy.setVisibility(View.VISIBLE);
			}
		}
		
	}

}
