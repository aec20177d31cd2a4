package com.renrenor.homework.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.OnScrollListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.MyViewPagerAdapter;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.fragment.JobsList;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.Util;

import java.util.ArrayList;

/**
 * 家长端的作业主界面
 */
public class ParentActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The class id, class name and child user id are read from LoginSp in onCreate. The count and
     * delete queries in this class use userId and classId, not these fields.
     */
    private int childClassId = -1;
    private String childClassName = "";
    private String childUserId = "";
    private String childUserName = "";
    private TextView titleText;// 标题
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private MyViewPagerAdapter adapter;
    private TextView monthView;// 时间条上的月份
    private TextView messageView;
    private int firstVisibleItem;
    private DBHelper db;
    private SharedPreferences.Editor edit;
    private SharedPreferences activitySp;
    private int scrollState;
    /**
     * Receives messages from both JobsList pages; the handler is passed to them in initViews.
     * what=1 carries a list scroll state in arg1. what=2 carries the first visible item index in
     * arg1 and that item's date string in obj.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 滑动状态
                case 1:
                    scrollState = msg.arg1;
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_IDLE:// 停止滚动，月份消失
                            // Queues a hide on handler2 only if the month bar is showing. The
                            // lines after this switch also hide it at once on IDLE.
                            if(monthView.getVisibility() == View.VISIBLE)
                                handler2.sendEmptyMessage(1);
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            // A pending hide is dropped so the bar stays up while the finger is
                            // still on the list.
                            handler2.removeMessages(1);// 删除上次的消息
                            break;
                        case OnScrollListener.SCROLL_STATE_FLING:// 滚动
                            handler2.removeMessages(1);// 删除上次的消息
                            // The month bar appears only once the list has scrolled past the first
                            // item.
                            if(firstVisibleItem > 0)
                                handler2.sendEmptyMessage(2);// 月份立刻显示
                            break;

                        default:
                            break;
                    }
                    // On IDLE the bar is hidden here straight away with the fade-out animation, as
                    // well as through the queued handler2 message.
                    if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
                        monthView.setVisibility(View.GONE);
                        if(ParentActivity.this != null){
                            Animation anim = AnimationUtils.loadAnimation(ParentActivity.this, R.anim.month_alpha_out);
                            monthView.setAnimation(anim);
                            anim.start();
                        }
                    }
                    break;
                // 获取当前首个 item的月份
                case 2:
                    firstVisibleItem = msg.arg1;
                    // Index 0 is still stored before returning, so the fling check in case 1 sees
                    // it and does not show the month bar.
                    if(firstVisibleItem == 0)// 第一个上面，是没有月份条的，所以不需要设置值和显示
                        return;

                    String dateTime = (String) msg.obj;
                    // The date is split on "-" and the second field becomes the month, so a
                    // year-month-day value with month field "03" shows "03月". A string with no "-"
                    // throws ArrayIndexOutOfBoundsException here.
                    String month = dateTime.split("-")[1] + "月";
                    monthView.setText(month);
                    break;

                default:
                    break;
            }
        };
    };
    private Handler handler2 = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The scroll state is checked again because a touch may have started between
                    // sending and handling this message. In that case the bar stays visible.
                    if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){// 只有停止才消失
                        monthView.setVisibility(View.GONE);
                        if(ParentActivity.this != null){
                            Animation anim = AnimationUtils.loadAnimation(ParentActivity.this, R.anim.month_alpha_out);
                            monthView.setAnimation(anim);
                            anim.start();
                        }
                    }
                    break;
                case 2:
                    // The fade-in runs only when the bar is hidden, so repeated fling messages
                    // don't restart the animation.
                    if(monthView.getVisibility() != View.VISIBLE){
                        if(ParentActivity.this != null){
                            Animation anim = AnimationUtils.loadAnimation(ParentActivity.this, R.anim.month_alpha_in);
                            monthView.setAnimation(anim);
                            anim.start();
                        }
                    }
                    monthView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        };
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "homework" action refreshes the banner. The receiver is registered in
            // onResume and unregistered in onPause, so it updates only while this screen is in
            // front.
            if("homework".equals(intent.getAction())){
                receiverMessage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_parent_homemain);
        //默认加载第一个小孩的班级信息
        childClassName = LoginSp.getInstance(this).getChildClass().getName();
        childClassId = LoginSp.getInstance(this).getChildClass().getId();
        childUserId = LoginSp.getInstance(this).getChildUser().getUserId();
        childUserName = LoginSp.getInstance(this).getChildUser().getStudentName();
        db = new DBHelper(this);
        activitySp = getSharedPreferences("activity", MODE_PRIVATE);
        initViews();
    }

    private void receiverMessage() {
        //获取通知消息
        int notice = db.getWorkJiaxiaoNum2Type(userId, classId + "", "41", "0");
        //notice  0 没有红点   大于0有红点
        if(notice > 0){
            messageView.setVisibility(View.VISIBLE);
            messageView.setText("您有新的作业");
        }else{
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        edit = activitySp.edit();
        // clear() wipes every key in the "activity" preferences before writing, so the file holds
        // only this one key. onPause sets it back to "".
        edit.clear();
        edit.putString("activity", "homework");
        edit.commit();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("homework");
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
        // After this the DB helper is closed. Nothing may query db past onDestroy.
        db.closeDB();
        super.onDestroy();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        //隐藏右上角按钮
        findViewById(R.id.title_right_text).setVisibility(View.GONE);
        monthView = (TextView) findViewById(R.id.teacher_main_month);
        monthView.setVisibility(View.GONE);

        findViewById(R.id.title_back).setOnClickListener(this);

        //消息
        messageView = (TextView) findViewById(R.id.main_messageView);

        Util.getUserTypeistrue(this);

        // Both user types get the same title. Any other user type keeps the layout's default
        // title.
        if(MyApplication.currentUserType.equals("parents")){
            titleText.setText(childClassName+"作业");
        }else if(MyApplication.currentUserType.equals("student")){
            titleText.setText(childClassName+"作业");
        }

        viewPager = (ViewPager) findViewById(R.id.parent_viewpager);
        ArrayList<JobsList> fragments = new ArrayList<JobsList>();
        JobsList fragment1 = new JobsList(ParentActivity.this, 0, handler);
        fragments.add(fragment1);
        JobsList fragment2 = new JobsList(ParentActivity.this, 1, handler);
        fragments.add(fragment2);
        adapter = new MyViewPagerAdapter(fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // The radio group's child index must match the page index, so radio button 0
                // belongs to page 0 and button 1 to page 1.
                RadioButton rb = (RadioButton) radioGroup.getChildAt(arg0);
                if(rb.isChecked()==false){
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
        ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);

        // 判断新消息提示
        receiverMessage();
    }

    public void updateView(){
        // Deletes all type "41" records for this user and class, then hides the banner. After
        // this, receiverMessage finds a count of 0.
        db.deleteWorkJiaxiao2Type(userId, classId + "", "41");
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
        // Pages reload only for request code 1 with RESULT_OK and a non-null result intent.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null)
                return;
            adapter.update();
        }
    }

}
