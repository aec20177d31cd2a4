/*
 * Shows the finished and unfinished students of an assignment on two ViewPager pages,
 * FinishListFragment and FinishGridFragment, which both receive the intent's extras. A RadioGroup
 * and the pager drive each other. A shared label shows the current page's count from Nums, which
 * comes from the overNum and allNum extras. setNum lets a caller replace the label for a page
 * while that page is showing.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.MyFragmentPagerAdapter;
import com.renrenor.homework.fragment.FinishGridFragment;
import com.renrenor.homework.fragment.FinishListFragment;

import java.util.ArrayList;

public class FinishQKActivity  extends BaseFragmentActivity implements View.OnClickListener{


	private RadioGroup radioGroup ;
	private ViewPager mPager;// 页卡内容
	private MyFragmentPagerAdapter adapter ;
	private ArrayList<Fragment> fragmentsList ;
	private TextView numTv ;
	/**
	 * Index 0 holds the finished count and index 1 the rest. The index matches both the pager page
	 * and the radio button position.
	 */
	private int[] Nums = new int[2];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_finishqk);
		InitView();
		}
	
	/** 初始化头标 */
	private void InitView() {
		findViewById(R.id.title_back).setOnClickListener(this);
		numTv = (TextView) findViewById(R.id.finish_numtv);
		Nums[0] = getIntent().getIntExtra("overNum", 0);
		// The unfinished count is derived: overNum 12 and allNum 30 give 18, and missing extras
		// count as 0.
		Nums[1] = getIntent().getIntExtra("allNum", 0) - Nums[0];
		numTv.setText(Nums[0]+"位同学");
		radioGroup = (RadioGroup) findViewById(R.id.complete_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkId) {
				switch (checkId) {
				case R.id.teacher_finished_yes:
					mPager.setCurrentItem(0);// 设置当前显示标签页为第一页
					numTv.setText(Nums[0]+"位同学");
					break;
				case R.id.teacher_finished_not:
					mPager.setCurrentItem(1);
					numTv.setText(Nums[1]+"位同学");
					break;
				}
			}
		});
		// The pager must be set up before the first radio is checked below, because that check
		// fires the listener, which uses mPager.
		InitViewPager();
		
		((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
	}
	

	public void setNum(int i, int count){
		// Only the label changes and Nums is not updated, so switching pages shows the intent
		// counts again.
		if(i == mPager.getCurrentItem()){
			numTv.setText(count+"位同学");
		}
	}
	
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.complete_viewpager);
		fragmentsList = new ArrayList<Fragment>();
		Bundle bundle = getIntent().getExtras();
		Fragment listFragment =  FinishListFragment.newInstance(bundle);
		Fragment gridFragment =  FinishGridFragment.newInstance(bundle);
		fragmentsList.add(listFragment);//添加Fragment到列表
		fragmentsList.add(gridFragment);
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(0);//设置当前标签页
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				((RadioButton)radioGroup.getChildAt(arg0)).setChecked(true);
				// The page index is also used as the radio child index and the Nums index, so the
				// radio order in the layout must follow the fragment order.
				numTv.setText(Nums[arg0]+"位同学");
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {	}

			@Override
			public void onPageScrollStateChanged(int arg0) {	}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back: finish();	break;
		default:
			break;
		}
	}
	
	
	
	
}
