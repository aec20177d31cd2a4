/*
 * Shows an average time passed in by the caller, as text and as a rotating needle, and when that
 * time is positive lists each finish record from the server, longest time first. onCreate reads
 * the intent extras and picks either the empty view or the list. Only for the list does it start
 * getJobOverInfos. A successful response hides the progress view and goes through parseJson into
 * the adapter. A failed one shows the retry layout, whose click in onClick resets the views and
 * sends the same request again. Each request handle joins the inherited handles list so that
 * BaseActivity.onDestroy can cancel it.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.TeacherAvgTimeAdapter;
import com.renrenor.homework.bean.JobOverInfoBean;
import com.renrenor.homework.bean.JobOverInfoBody;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class AvgTimeAct extends BaseActivity implements View.OnClickListener{

    private TextView avgtextView;
    private ListView listView;
    /**
     * Average time from the intent; it is shown in minutes when isVideo is 0 and in seconds for
     * any other value.
     */
    int avgtime;
    private TeacherAvgTimeAdapter adapter;
    private View noLy,refreshfailureLy,progressLy;
    int amcontId,homeworkid;
    int classId;
    int isVideo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_avgtime);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvgTimeAct.this.finish();
            }
        });
        avgtextView=(TextView)findViewById(R.id.avgtime_text);
        listView=(ListView)findViewById(R.id.avgtime_list);
        noLy=findViewById(R.id.layout_nosubmitwork);
        refreshfailureLy=findViewById(R.id.layout_refresh_failure);
        refreshfailureLy.setOnClickListener(this);
        progressLy=findViewById(R.id.layout_progress);
        // Missing extras default to 0, so an absent avgTime leads to the empty view and no
        // request.
        amcontId=getIntent().getIntExtra("amcontId",0);
        avgtime=getIntent().getIntExtra("avgTime",0);
        homeworkid=getIntent().getIntExtra("homeworkid",0);
        classId=getIntent().getIntExtra("classId",0);
        isVideo=getIntent().getIntExtra("isVideo",0);
        // A zero or negative average shows the empty layout, creates no adapter and sends no
        // request, so parseJson is never reached in that case.
        if(avgtime<=0)
        {
            noLy.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            noLy.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // isVideo is also handed to the adapter, so rows can match the minutes or seconds unit
            // used in the heading.
            adapter = new TeacherAvgTimeAdapter(this,isVideo);
            listView.setAdapter(adapter);
            progressLy.setVisibility(View.VISIBLE);
            getJobOverInfos(homeworkid,amcontId,classId);
        }

        if(isVideo==0)
        avgtextView.setText(avgtime +"分钟");
        else
        avgtextView.setText(avgtime +"秒");
        showAnimation();
    }

    private void showAnimation()
    {
        // The value is clamped to 120 so the needle turns at most 1.5 × 120 = 180 degrees; for
        // example, an average of 40 turns it 60 degrees.
        int show=avgtime;
        if(show>120)
            show=120;
        //利用旋转动画实现指针的旋转
        ImageView imageView=(ImageView)findViewById(R.id.upavg);
        RotateAnimation animation = new RotateAnimation(0f,1.5f*show, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF,0.5f);//指针围绕轴心点（1，0.5）旋转
        animation.setDuration(2000);             //旋转的时间
        animation.setFillAfter(true);            //当动画完成时，组件状态为最后一帧所代表的状态（如果为flase,图片完成动画时会回到原来的状态）
        // The needle waits 300 ms, turns for 2000 ms and then stays at its end angle.
        animation.setStartOffset(300);
        imageView.startAnimation(animation);
    }

    private void getJobOverInfos(int homeworkid,final int amcontId,int classId) {
        RequestHandle requestHandle = asyncHttpApi.getJobOverInfos(homeworkid, amcontId,classId,1,0, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                progressLy.setVisibility(View.GONE);
                refreshfailureLy.setVisibility(View.GONE);
                parseJson(response);
            }
            @Override
            protected void onFailure(String statusStr) {
                refreshfailureLy.setVisibility(View.VISIBLE);
                ToastUtil.show(AvgTimeAct.this,statusStr);
            }
            @Override
            protected void onRestart() {
                // When the handler calls onRestart, the same request is sent again with the ids
                // this call received.
                getJobOverInfos(homeworkid,amcontId,classId);
            }
        });
        // Keeping the handle lets BaseActivity.onDestroy cancel the request if the screen closes
        // before it finishes.
        handles.add(requestHandle);
    }

    private void parseJson(JSONObject response) {
        JobOverInfoBean jobOverInfoBean= JsonUtil.parseJson(response.toString(),JobOverInfoBean.class);
        ArrayList<JobOverInfoBody> bodies=jobOverInfoBean.getData();
        // Null or empty data leaves the list as it was.
        if(bodies!=null && bodies.size()>0)
        {
            // Finish times are compared as integers with b before a, giving descending order;
            // times 30, 90 and 45 end up as 90, 45, 30.
            Collections.sort(bodies, new Comparator<JobOverInfoBody>() {
                @Override
                public int compare(JobOverInfoBody a, JobOverInfoBody b) {
                    //时间从长到短
                    return Integer.valueOf(b.getFinishTime()).compareTo(Integer.valueOf(a.getFinishTime()));
                }
            });
            adapter.setList(bodies);
        }
    }

    @Override
    public void onClick(View v) {
       // Only the retry layout is registered with this listener; the progress view is shown again
       // until the new response arrives.
       if(v.getId() ==R.id.layout_refresh_failure)
        {
            refreshfailureLy.setVisibility(View.GONE);
            progressLy.setVisibility(View.VISIBLE);
            noLy.setVisibility(View.GONE);
            getJobOverInfos(homeworkid,amcontId,classId);
        }
    }
}
