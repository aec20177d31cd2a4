/*
 * Lists the photo albums of the logged-in child's class in a grid and opens PicListActivity for
 * the tapped album. Albums are fetched (up to 100) in onResume, so the list reloads every time the
 * screen returns to the foreground. A result for request code 1 also reloads it, while onCreate
 * only shows the progress layout. Each success replaces both the list field and the adapter's
 * contents. A failure shows the retry layout only when nothing has been loaded yet.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PicTopAdapter;
import com.renrenor.homework.bean.PicTopBean;
import com.renrenor.homework.bean.PicTopBodyBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 描    述：照片墙
 */
public class PicTopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * onItemClick indexes this by grid position, so it must hold the same albums the adapter
     * shows.
     */
    private ArrayList<PicTopBean> list = new ArrayList<>();
    private GridView listView;
    private PicTopAdapter adapter;
    private View progressLy, refreshfailureLy;
    private int classId;//班级id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pictop_gridview);
        initView();
        // onResume runs after onCreate, so the class id is set before the first getData call.
        classId = LoginSp.getInstance(this).getChildClass().getId();
        adapter = new PicTopAdapter(this);
        adapter.setList(list);
        listView.setAdapter(adapter);
        progressLy.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one right after onCreate.
        getData();
        super.onResume();
    }

    private void initView() {
        refreshfailureLy = findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        progressLy = findViewById(R.id.layout_progress);

        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("照片墙");
        findViewById(R.id.title_right_text).setVisibility(View.GONE);
        listView = (GridView) findViewById(R.id.grid);
        listView.setOnItemClickListener(this);

    }

    private void getData() {
        RequestHandle handle = asyncHttpApi.getTopPicList(classId, 100, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                progressLy.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                PicTopBodyBean bean = JsonUtil.parseJson(response.toString(), PicTopBodyBean.class);
                // Replaces rather than appends, so albums removed on the server disappear on the
                // next reload.
                list = bean.getData();

                adapter.setList(list);
            }

            @Override
            protected void onFailure(String e) {
                ToastUtil.show(PicTopActivity.this, e);
                progressLy.setVisibility(View.GONE);
                // If albums were loaded earlier they stay visible. The retry layout appears only
                // when the list is still empty.
                if (list.size() == 0) {
                    refreshfailureLy.setVisibility(View.VISIBLE);
                } else
                    listView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onRestart() {
                getData();
            }
        });
        handles.add(handle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 triggers a reload; any exception raised while starting it is only
            // printed.
            case 1:
                try {
                    getData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                finish();
                break;
            // Retry: hides the grid, shows progress and fetches again.
            case R.id.layout_refresh_failure:
                refreshfailureLy.setVisibility(View.GONE);
                progressLy.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                getData();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PicListActivity.class);
        // The bean is sent as a Serializable extra; PicListActivity reads it back under "topBean".
        intent.putExtra("topBean", list.get(position));
        startActivity(intent);
    }
}
