package com.renrenor.homework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.JiaXiaoViewPagerAdapter;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.fragment.JiaXiaoList;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.Util;

import java.util.ArrayList;

/**
 * 家长端的家校通知主界面
 */
public class ParentJiaXiaoActivity extends BaseActivity implements View.OnClickListener {

    private int childClassId = -1;
    private String childClassName = "";
    private String childUserId = "";
    private String childUserName = "";
    private TextView titleText;// 标题
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private JiaXiaoViewPagerAdapter adapter;
    private DBHelper db;
    private TextView messageView;
    private SharedPreferences.Editor edit;
    private SharedPreferences activitySp;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "jiaxiao" action refreshes the banner. The receiver is registered in
            // onResume and unregistered in onPause.
            if ("jiaxiao".equals(intent.getAction())) {
                receiverMessage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_parent_jiaxiao);
        //默认加载第一个小孩的班级信息
        childClassName = LoginSp.getInstance(this).getChildClass().getName();
        childClassId = LoginSp.getInstance(this).getChildClass().getId();
        childUserId = LoginSp.getInstance(this).getChildUser().getUserId();
        childUserName = LoginSp.getInstance(this).getChildUser().getStudentName();
        db = new DBHelper(this);
        activitySp = getSharedPreferences("activity", MODE_PRIVATE);
        initViews();
        // Must run after initViews, because messageView is only assigned there.
        receiverMessage();
    }

    private void receiverMessage() {
        //获取通知消息
        int notice = db.getWorkJiaxiaoNum2Type(userId, classId + "", "43", "0");
        //notice  0 没有红点   大于0有红点
        if(notice > 0){
            messageView.setVisibility(View.VISIBLE);
            messageView.setText("您有新的家校通知");
        }else{
            messageView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        edit = activitySp.edit();
        // clear() wipes the whole "activity" preferences file, leaving only this key. onPause
        // resets it to "".
        edit.clear();
        edit.putString("activity", "jiaxiao");
        edit.commit();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jiaxiao");
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        edit = activitySp.edit();
        edit.clear();
        edit.putString("activity", "");
        edit.commit();
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The DB helper is closed here and must not be used afterwards.
        db.closeDB();
        super.onDestroy();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        //隐藏右上角按钮
        findViewById(R.id.title_right_text).setVisibility(View.GONE);

        //消息
        messageView = (TextView) findViewById(R.id.main_messageView);
        findViewById(R.id.title_back).setOnClickListener(this);

        Util.getUserTypeistrue(this);

        if (MyApplication.currentUserType.equals("parents")) {
            // Parents see the child's name and class name joined with no separator. Students see
            // the class name only.
            titleText.setText(childUserName + childClassName);
        } else if (MyApplication.currentUserType.equals("student")) {
            titleText.setText(childClassName);
        }

        viewPager = (ViewPager) findViewById(R.id.parent_viewpager);
        ArrayList<JiaXiaoList> fragments = new ArrayList<JiaXiaoList>();
        JiaXiaoList fragment1 = new JiaXiaoList(ParentJiaXiaoActivity.this, 0);
        fragments.add(fragment1);
        JiaXiaoList fragment2 = new JiaXiaoList(ParentJiaXiaoActivity.this, 1);
        fragments.add(fragment2);
        adapter = new JiaXiaoViewPagerAdapter(fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // The radio group's child order must match the page order for this lookup to
                // select the right button.
                RadioButton rb = (RadioButton) radioGroup.getChildAt(arg0);
                if (rb.isChecked() == false) {
                    rb.setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {


            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.parent_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {

                switch (arg1) {
                    case R.id.parent_radiobutton1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.parent_radiobutton2:
                        viewPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }

            }
        });
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
    }

    public void updateView() {
        // Deletes all type "43" records for this user and class, then hides the banner.
        db.deleteWorkJiaxiao2Type(userId, classId + "", "43");
        messageView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the homework screen, this refreshes even when the result intent is null.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            adapter.update();
        }
    }

}
