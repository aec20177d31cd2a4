/*
 * Home screen for the signed-in user's current class, built as a pull-to-refresh scroll page with
 * several sections: an auto-cycling banner pager, a rotating praise line, feature tiles with
 * unread badges, a photo grid, an article list padded with built-in articles, and a paged post
 * list. On creation it resolves the current class (and, for parents, the child) from LoginSp,
 * shows cached JSON for that class, then requests fresh index data and the first post page.
 * Switching class or child through the title pop-ups stores the choice in LoginSp, updates classId
 * and reloads both requests. Cache keys and badge counts are always scoped by userId plus classId,
 * so classId must be set before any cache read or request.
 */
package com.renrenor.homework.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MessageListActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.ParentActivity;
import com.renrenor.homework.activity.ParentJiaXiaoActivity;
import com.renrenor.homework.activity.PicTopActivity;
import com.renrenor.homework.activity.TeacherActivity;
import com.renrenor.homework.activity.TeacherJiaXiaoListActivity;
import com.renrenor.homework.activity.WenzhangListActivity;
import com.renrenor.homework.activity.WriteShuoShuoActivity;
import com.renrenor.homework.activity.ZiYuanActivity;
import com.renrenor.homework.adapter.BaseListAdapter;
import com.renrenor.homework.adapter.HomePictureAdapter;
import com.renrenor.homework.adapter.HomeWenzhangAdapter;
import com.renrenor.homework.adapter.ShuoShuoAdapter;
import com.renrenor.homework.bean.Apply;
import com.renrenor.homework.bean.Banner;
import com.renrenor.homework.bean.ChildInfo;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.IndexBean;
import com.renrenor.homework.bean.IndexBean.IndexData;
import com.renrenor.homework.bean.MessageBean;
import com.renrenor.homework.bean.MessageListBean;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.bean.ShuoShuoBean;
import com.renrenor.homework.bean.ShuoshuoBody;
import com.renrenor.homework.bean.ShuoshuoListBean;
import com.renrenor.homework.bean.WenzhangBean;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.customview.ListViewForScrollView;
import com.renrenor.homework.customview.RoundImageView;
import com.renrenor.homework.customview.UpMarqueeTextView;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements OnClickListener, OnItemClickListener {
	private View mView;
	/**
	 * The adapters hold these lists; initData and onActivityResult swap in new list objects and
	 * pass them to setList again rather than editing the old ones in place.
	 */
	private ArrayList<WenzhangBean> wenzhanglistBeans = new ArrayList<WenzhangBean>();
	private ArrayList<ShuoShuoBean> shuoshuoListBeans = new ArrayList<ShuoShuoBean>();
	/**
	 * Items shown in the photo grid; a PhotoPic with code 1 is appended as a placeholder when
	 * there are fewer than four real photos.
	 */
	private ArrayList<PhotoPic> hotBeans = new ArrayList<PhotoPic>();
	private ArrayList<PhotoPic> picListBeans = new ArrayList<PhotoPic>();
	private ArrayList<Banner> bannerList = new ArrayList<Banner>();
	/**
	 * Praise strings cycled through the marquee by handler2; count2 indexes into this list.
	 */
	private ArrayList<String> praise = new ArrayList<String>();
	private ArrayList<Apply> topsApplies = new ArrayList<Apply>();
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private TextView bannerTitileView;
	private TextView bannerNumView;
	/** 广告循环切换 **/
	private ImageView[] tips;
	/**
	 * One reusable ImageView per banner, which SamplePagerAdapter hands out by position modulo the
	 * array length when there is more than one banner.
	 */
	private ImageView[] mImageViews;
	private ViewPager mViewPager; // 顶部广告的ViewPager
	private ViewGroup group;
	private SamplePagerAdapter adapter;
	private ImageView wenzhangIv;
	private View progressLyIv;
	private View wenzhangView;
	private View noShuoshuoView;
	private View jiaxiaoNumView;
	private View homeNumView;
	private View topView;
	private View biaoyangView;
	private View wenzhangMore;
	private View pictureMore;
	private View shuoshuoView;
	private GrideViewForScrollView gridView;
	private ListViewForScrollView listView;
	private ListViewForScrollView wenzhangListView;
	/**
	 * Static so other code can reach the post list adapter through the class; it is replaced each
	 * time initView runs.
	 */
	public static ShuoShuoAdapter shuoShuoAdapter;
	private HomeWenzhangAdapter wenzhangAdapter;
	private HomePictureAdapter grideAdapter;
	/**
	 * Banner index (pager position modulo banner count) recorded while the pager scrolls.
	 */
	private int previousSelectPosition = 0;
	private UpMarqueeTextView mMarqueeTextView;
	private PopAdapter popAdapter;
	private TextView titleText;
	private ImageView titlearrow;
	private View titleView;
	private ImageView homeView;
	private ImageView jiaxiaoView;
	private ImageView ziyuanView;
	private ImageView messageView;
	/**
	 * Three built-in articles created in initTopCachDate and used to pad the article list to three
	 * entries.
	 */
	private WenzhangBean wenzhangBean,wenzhangBean2,wenzhangBean3;
	private DBHelper db;
	private PopupWindow popupWindow;
	private PopupWindow childPopupWindow;
	private ListView popListView;
	private ListView childPopListView;
	private View titleSpinner;
	/** 广告图片循环切换 **/
	private boolean isLoop = false;
	/**
	 * Set to false by the banner thread itself once it starts, so later initbanner calls reuse the
	 * running thread instead of starting another.
	 */
	private boolean isfirst = true;
	private ArrayList<IdNameBody> classInfo=new ArrayList<IdNameBody>();
	private ArrayList<ChildInfo> childInfos;
	private ChildInfo childInfo;
	/**
	 * True while a post request started by a pull gesture is in flight; pull-up is ignored until
	 * xonLoad clears it.
	 */
	private boolean isglaod = false;
	private int pageNum = 1;
	/**
	 * Lets the "no more" toast appear only once per pull-down refresh; pull-down sets it back to
	 * true.
	 */
	private boolean isToast = true;
	/**
	 * Set when a class is picked from the title pop-up; while true, an empty or failed index
	 * response falls back to initTopCachDate for the newly chosen class.
	 */
	private boolean checkClass = false;
	/**
	 * Same as checkClass but for the post list: dismissProgressLy reloads cached posts for the new
	 * class only while this is set.
	 */
	private boolean checkClass_shuoshuo = false;
	private ArrayList<MessageBean> newList = new ArrayList<MessageBean>();
	/**
	 * Taken from the last post response; decides whether pull-up loads another page and whether
	 * the pull-up mode stays enabled.
	 */
	private boolean hasmore;
	/**
	 * Index into classInfo of the class shown in the title; PopAdapter compares against it to tick
	 * the selected row.
	 */
	private int currentClassPos;
	private RoundImageView childHead;
	//标杨循环切换
	private boolean isLoop2 = false;
	/**
	 * Guards the praise thread the same way isfirst guards the banner thread; initGuangao and
	 * initData set it back to true when fewer than two praise items remain.
	 */
	private boolean isfirst2 = true;
	private int count2=0;
	/**
	 * Runs on the main thread and advances the marquee on messages with what == 1, wrapping to 0
	 * at the list end. With three items count2 goes 0, 1, 2, 0. Messages with other codes only
	 * reach the base handler. Exceptions, such as indexing a list that was emptied, are printed
	 * and ignored.
	 */
	private Handler handler2=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				try {
					count2++;
					if (count2 == praise.size()) {
						count2 = 0;
					}
					String t = praise.get(count2);
					mMarqueeTextView.setText(t);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		};
	};
	private int classId;
	private String childId;
	/**
	 * Returns a fragment with an empty argument bundle; nothing is read from it in this class.
	 */
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Only inflates the layout; the views are looked up later in onActivityCreated, which needs
	 * mView set here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home, container, false);
		return mView;
	}
	/**
	 * Order matters: initTitle sets classId, which the cache keys and requests use; initView
	 * creates the adapters that initTopCachDate and initShuoShuoCachedData fill. getDataList(1)
	 * syncs messages into the database with flag "0", and setRefreshing shows the pull spinner
	 * while the index and first post page load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTitle();
		initView();
		initTopCachDate();
		initShuoShuoCachedData();
		getDataList(1);
		mPullRefreshScrollView.setRefreshing();
		getData(true); getShuoshuo(pageNum, classId, true);
	}

	/**
	 * Builds the three built-in articles, then shows the cached index JSON for userId plus classId
	 * through initData. Without a cache it shows defaults: one placeholder photo, the three
	 * built-in articles, no praise and stopped cycling loops.
	 */
	private void initTopCachDate() {
		hotBeans.clear();
		wenzhanglistBeans.clear();
		wenzhangBean = new WenzhangBean();
		wenzhangBean.setTitle("欢迎来到班级大家庭");
		wenzhangBean.setUsername("系统小帮");
		wenzhangBean.setResouse(R.string.wenzhang1);
		wenzhangBean.setIsFile(1);
		wenzhangBean2=new WenzhangBean();
		wenzhangBean2.setTitle("成语故事——开卷有益");
		wenzhangBean2.setUsername("系统小帮");
		wenzhangBean2.setIsFile(1);
		wenzhangBean2.setResouse(R.string.wenzhang2);
		wenzhangBean3=new WenzhangBean();
		wenzhangBean3.setTitle("成语故事——阳春白雪、下里巴人、曲高和寡");
		wenzhangBean3.setUsername("系统小帮");
		wenzhangBean3.setIsFile(1);
		wenzhangBean3.setResouse(R.string.wenzhang3);
		// Key example: userId "u1" and classId 12 give "u1index12", the same key getData writes
		// after a successful response.
		JSONObject cachData = aCache.getAsJSONObject(userId + "index"+classId);
		if (cachData != null) {
			IndexData indexData = JsonUtil.parseJson(cachData.toString(),
					IndexBean.class).getData();
			initData(indexData,0);
		} else {
			//占位图片
			PhotoPic photoPic = new PhotoPic();
			photoPic.setCode(1);
			hotBeans.add(photoPic);
			grideAdapter.setList(hotBeans);
			//添加系统文章占位
			wenzhanglistBeans.add(wenzhangBean);
			wenzhanglistBeans.add(wenzhangBean2);
			wenzhanglistBeans.add(wenzhangBean3);
			wenzhangAdapter.setList(wenzhanglistBeans);

			praise.clear();
			isLoop = false;
			isLoop2=false;
			android.os.Message msg=new android.os.Message();
			msg.what=2;
			msg.setData(new Bundle());
			// handler2 only acts on what == 1, so this message changes nothing on screen.
			handler2.sendMessage(msg);

			biaoyangView.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the post list from the cache written by getShuoshuo on a refresh. With no cache
	 * entry, or a body that fails to parse, the views stay as they are; a body without data shows
	 * the empty-post view.
	 */
	private void initShuoShuoCachedData() {
		JSONObject cachData = aCache.getAsJSONObject(userId + "shuoshuoList"+classId);
		if (cachData != null) {
			ShuoshuoBody body = JsonUtil.parseJson(cachData.toString(),
					ShuoshuoBody.class);
			if (body != null) {
				ShuoshuoListBean data = body.getData();
				if (data != null) {
					ArrayList<ShuoShuoBean> data2 = data.getData();
					shuoShuoAdapter.setList(data2);
					noShuoshuoView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					noShuoshuoView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * 刷新首页数据
	 */
	public void updataPhoto() {
		// Public hook to reload the index section; it does not touch the post list.
		getData(true);
	}
	/**
	 * Resolves which classes the title can switch between, based on MyApplication.currentUserType.
	 * Teachers get LoginSp's class list with isSureTeacher entries first; parents get the first
	 * child's classes and see the child's avatar; any other type uses LoginSp's single child. The
	 * first class becomes current and is written back to LoginSp.
	 */
	private void initTitle() {
		popAdapter = new PopAdapter(getActivity());
		titleText = ((TextView) mView.findViewById(R.id.home_title_text));
		messageView = (ImageView) mView.findViewById(R.id.home_title_edit);
		messageView.setOnClickListener(this);
		childHead = (RoundImageView) mView.findViewById(R.id.home_title_head);
		childHead.setOnClickListener(this);
		titleSpinner = mView.findViewById(R.id.home_title_spinner);
		titlearrow = (ImageView) mView.findViewById(R.id.home_title_arrow);
		titleView = mView.findViewById(R.id.home_title_layout);
		// Any exception while reading LoginSp, such as a parent with no children, is printed and
		// leaves classInfo as it was.
		try {
			ArrayList<IdNameBody> classBody=new ArrayList<IdNameBody>();
			if(MyApplication.currentUserType.equals("teacher")){
				//老师用户
				classBody=LoginSp.getInstance(getActivity()).getClassInfo();
				ArrayList<IdNameBody> teacherbody=new ArrayList<IdNameBody>();
				ArrayList<IdNameBody> teacherbody2=new ArrayList<IdNameBody>();
				// Stable split: for classes [A(false), B(true), C(false)] the result is [B, A, C],
				// so confirmed classes come first and keep their order.
				for(int i=0;i<classBody.size();i++){
					if(classBody.get(i).isSureTeacher()==true){
						teacherbody.add(classBody.get(i));
					}else{
						teacherbody2.add(classBody.get(i));
					}
				}
				classInfo.addAll(teacherbody);
				classInfo.addAll(teacherbody2);
			}else if(MyApplication.currentUserType.equals("parents")){
				//家长
				childInfos=LoginSp.getInstance(getActivity()).getChildsInfo();
				childInfo = childInfos.get(0);
				classInfo=childInfo.getClasses();
				childHead.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(childInfo.getUserIcon(),
						childHead, BitmapUtil.getDisplayImageOptions(R.drawable.icon_person_small),null);
			}else{
				//学生
				childInfo = LoginSp.getInstance(getActivity()).getChildInfo();
				classInfo=childInfo.getClasses();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With exactly one class the arrow is hidden and the title stops responding to taps;
		// otherwise the pop-up can be opened, even when the list is empty.
		if(classInfo!=null&&classInfo.size()==1){
			currentClassPos=0;
			titleText.setText(classInfo.get(currentClassPos).getName());
			titlearrow.setVisibility(View.GONE);
			titleSpinner.setOnClickListener(null);
		}else{
			currentClassPos=0;
			if(classInfo!=null&&classInfo.size()>0){
				titleText.setText(classInfo.get(currentClassPos).getName());
			}
			titlearrow.setVisibility(View.VISIBLE);
			titleSpinner.setOnClickListener(this);
		}
		// The selected child and class are persisted so that other screens reading LoginSp see the
		// same selection.
		if(childInfo!=null){
			LoginSp.getInstance(getActivity()).setChild(childInfo.getUserId(), childInfo.getStudentName());
			childId = childInfo.getUserId();
		}
		if(classInfo!=null){
			if(classInfo.size()>0){
				LoginSp.getInstance(getActivity()).setClass(classInfo.get(currentClassPos).getId(), classInfo.get(currentClassPos).getName(),
						classInfo.get(currentClassPos).isSureTeacher(),classInfo.get(currentClassPos).isCreater());
				classId = classInfo.get(currentClassPos).getId();
			}
		}
	}

	/**
	 * Looks up every view, wires click and pull listeners, and creates the three list adapters; it
	 * must run before any method that calls setList on them.
	 */
	private void initView() {
		mMarqueeTextView = ((UpMarqueeTextView) mView.findViewById(R.id.biaoyangTv));
		homeNumView = mView.findViewById(R.id.fragment_home_work_num);
		jiaxiaoNumView = mView.findViewById(R.id.fragment_home_jiaxiao_num);
		topView = mView.findViewById(R.id.fragment_home_topView);// 顶部itemView
		biaoyangView = mView.findViewById(R.id.fragment_home_biaoyang);// 表扬itemView
		wenzhangView = mView.findViewById(R.id.fragment_home_wenzhang);// 文章itemView
		shuoshuoView = mView.findViewById(R.id.fragment_home_shuoshuo);// 说说itemView
		wenzhangMore = mView.findViewById(R.id.fragment_home_wenzhangmore);
		pictureMore = mView.findViewById(R.id.fragment_home_picturemoreLy);
		noShuoshuoView = mView.findViewById(R.id.layout_noshuoshuo);
		wenzhangIv = (ImageView) mView.findViewById(R.id.fragment_home_wenzhangHeadIv);
		// nextInt(2) returns 0 or 1, choosing one of the article header pictures at random.
		Random r = new Random();
		int resid = r.nextInt(2);
		System.out.println("-------------" + resid);
		switch (resid) {
		case 2:
			wenzhangIv.setImageResource(R.drawable.wenzhang2);
			break;
		case 1:
			wenzhangIv.setImageResource(R.drawable.wenzhang1);
			break;
		case 0:
			wenzhangIv.setImageResource(R.drawable.wenzhang);
			break;

		}
		noShuoshuoView.setOnClickListener(this);
		wenzhangMore.setOnClickListener(this);
		pictureMore.setOnClickListener(this);
		
		homeView = (ImageView) mView.findViewById(R.id.fragment_home_work);// 作业itemView
		jiaxiaoView = (ImageView) mView.findViewById(R.id.fragment_home_jiaxiao);//家校通itemView
		ziyuanView = (ImageView) mView.findViewById(R.id.fragment_home_ziyuan);//班级资源itemView
		homeView.setOnClickListener(this);
		jiaxiaoView.setOnClickListener(this);
		ziyuanView.setOnClickListener(this);
		// Users whose loginInfo type is 1 get the post-writing button hidden (INVISIBLE keeps its
		// space); all others get a click listener.
		if (MyApplication.loginInfo != null
				&& MyApplication.loginInfo.getUserType() == 1) {
			mView.findViewById(R.id.fragment_home_shuoshuo_write)
					.setVisibility(View.INVISIBLE);

		} else {
			mView.findViewById(R.id.fragment_home_shuoshuo_write)
					.setOnClickListener(this);
		}
		mPullRefreshScrollView = ((PullToRefreshScrollView) mView
				.findViewById(R.id.pull_refresh_scrollview));
		listView = (ListViewForScrollView) mView
				.findViewById(R.id.fragment_home_list);

		wenzhangListView = (ListViewForScrollView) mView.findViewById(R.id.fragment_home_list2);
		gridView = (GrideViewForScrollView) mView.findViewById(R.id.fragment_home_gridView);
		mViewPager = (ViewPager) mView.findViewById(R.id.fragment_home_pager);
		progressLyIv = mView.findViewById(R.id.layout_progress_home);
		group = (ViewGroup) mView.findViewById(R.id.fragment_home_viewGroup);
		gridView.setOnItemClickListener(this);
		bannerTitileView = (TextView) mView.findViewById(R.id.fragment_home_banner_title);
		bannerNumView = (TextView) mView.findViewById(R.id.fragment_home_banner_num);
		// Pull-down resets paging and reloads both the index and page 1 of posts. Pull-up loads
		// the next page only when the server said more exist; otherwise it shows the "no more"
		// toast once and ends the pull.
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						isToast = true;
						isglaod = true;
						pageNum = 1;
						getData(true);
						getShuoshuo(pageNum, classId, true);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						// A second pull-up while a page is loading is dropped, which avoids
						// requesting the same page twice.
						if(isglaod){
							return;
						}
						if (hasmore) {
							isglaod = true;
							getShuoshuo(pageNum,classId, false);
						} else {
							if (isToast) {
								ToastUtil.show(getActivity(), "没有啦");
								isToast=false;
							}
							xonLoad();
						}
					}
				});
		// 更新最后刷新时间标签
		String label = DateUtils.formatDateTime(getActivity()
				.getApplicationContext(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// The label is computed once here, so it shows the time the view was built rather than the
		// time of the last refresh.
		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
				label);
		// scrollView
		mScrollView = mPullRefreshScrollView.getRefreshableView();

		// Pager positions can be far larger than the banner count, so each position is reduced
		// modulo the count before it is used as a banner index.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 页卡改变的时候
				if (bannerList.size() > 0) {
					int index = position % bannerList.size();
					setImageBackground(index);
				}
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				if (bannerList != null && bannerList.size() > 0) {
					previousSelectPosition = position % bannerList.size();
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// userId and trueName come from the base fragment and are handed to the post adapter at
		// creation.
		shuoShuoAdapter = new ShuoShuoAdapter(getActivity(), userId, trueName);
		listView.setAdapter(shuoShuoAdapter);

		wenzhangAdapter = new HomeWenzhangAdapter(getActivity());
		wenzhangAdapter.setList(wenzhanglistBeans);
		wenzhangListView.setAdapter(wenzhangAdapter);

		grideAdapter = new HomePictureAdapter(getActivity());
		grideAdapter.setList(hotBeans);
		gridView.setAdapter(grideAdapter);
	}
	
	/**
	 * Redraws the post list whenever the fragment is shown again, for example after switching back
	 * from another tab.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			shuoShuoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Recounts unread items for the current class from the local database and toggles the two tile
	 * badges and the message icon. A new DBHelper is opened on every call and closed at the end;
	 * the db field keeps the reference afterwards.
	 */
	public void receiverMessage() {
		db = new DBHelper(getActivity());
		// Type "41" counts homework items and "43" counts notice items, matching the split
		// insertData uses when storing messages.
		int workNum = db.getWorkJiaxiaoNum2Type(userId, classId + "", "41", "0");
		int jiaxiaoNum = db.getWorkJiaxiaoNum2Type(userId, classId + "", "43", "0");
		int messageNum = db.getMessageNum2Flag(userId, classId + "", "0");
		if (workNum > 0) {
			homeNumView.setVisibility(View.VISIBLE);
		} else {
			homeNumView.setVisibility(View.GONE);
		}
		if (jiaxiaoNum > 0) {
			jiaxiaoNumView.setVisibility(View.VISIBLE);
		} else {
			jiaxiaoNumView.setVisibility(View.GONE);
		}
		if(messageNum>0){
			messageView.setImageResource(R.drawable.home_right2);
		}else{
			messageView.setImageResource(R.drawable.home_right);
		}
		db.closeDB();
	}

	/** 初始化轮滚广告栏部件* */
	private void initbanner() {
		// 初始化tips
		tips = new ImageView[bannerList.size()];
		// Rebuilds the dot indicators, one per banner with the first shown as focused, then one
		// reusable ImageView per banner. With more than two banners it starts the pager near the
		// middle of an Integer.MAX_VALUE range, at a multiple of the banner count, so the user can
		// swipe both ways and page 0 maps to banner 0. Example: 4 banners give 1073741823 - 3 =
		// 1073741820, and 1073741820 % 4 = 0.
		group.removeAllViews();
		// 初始化ViewGroup
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(getActivity());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(2, 0, 2, 0);
			imageView.setLayoutParams(lp);
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			group.addView(imageView);
		}
		// 加载顶部广告图片的imageView
		mImageViews = new ImageView[bannerList.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ScaleType.FIT_XY);
			mImageViews[i] = imageView;
		}
		// Old page views are removed before the new adapter is set, so reused ImageViews are not
		// still attached from the previous data.
		mViewPager.removeAllViews();
		adapter = new SamplePagerAdapter(mImageViews);
		mViewPager.setAdapter(adapter);
		if(bannerList!=null){
			if(bannerList.size()>1){
				int item = 0;
				//轮滚广告循环
				if (bannerList.size() != 2){
					item = 1073741823 - 1073741823 % bannerList.size();
				}
				mViewPager.setCurrentItem(item);
				adapter.notifyDataSetChanged();
				isLoop = true;
				if(isfirst){
					// Background ticker that posts to handler every 5 seconds while isLoop is
					// true. initData clears isLoop and this method sets it again, so an existing
					// thread keeps running through a reload.
					new Thread(new Runnable() {
						@Override
						public void run() {
							isfirst = false;
							while (isLoop) {
								SystemClock.sleep(5000);
								handler.sendEmptyMessage(0);
							}
						}
					}).start();
				}
			}else if(bannerList.size()==1){
				mViewPager.setCurrentItem(0);
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * Shows the first praise line, then, when there are at least two, resets count2 and starts one
	 * ticker that sends what == 1 to handler2 every 5 seconds. Callers must ensure praise is
	 * non-empty, because get(0) runs before the null and size checks.
	 */
	private void initGuangao(){
		mMarqueeTextView.setText(praise.get(0));
		if(praise!=null){
			if(praise.size()>1){
				isLoop2 = true;
				count2=0;
				if(isfirst2){
					new Thread(new Runnable() {
						@Override
						public void run() {
							isfirst2 = false;
							while (isLoop2) {
								SystemClock.sleep(5000);
								android.os.Message msg=new android.os.Message();
								msg.what=1;
								msg.setData(new Bundle());
								handler2.sendMessage(msg);
							}
						}
					}).start();
				}
			}else{
				isfirst2=true;
			}
		}
	}
	
	// 在主线程中切换广告页
	private Handler handler = new Handler() {
		// Moves the banner one step on each tick. With two banners it toggles between items 0 and
		// 1, since the pager has only two items; otherwise it steps forward through the large
		// virtual range.
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(bannerList!=null&&bannerList.size()==2){
				if (mViewPager.getCurrentItem() >= 1) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
				} else if (mViewPager.getCurrentItem() < 1) {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
				}
			}else{
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		};
	};
	/**
	 * Badges are refreshed on every resume, so counts changed by other screens show up when the
	 * user returns.
	 */
	@Override
	public void onResume() {
		receiverMessage();
		super.onResume();
	}

	/** 初始化首页数据 **/
	private void initData(IndexData indexData,int type) {
		// Applies one index response, live or cached, to every section except the post list. Tile
		// icons are replaced by the URL of each top entry whose name contains the matching tile
		// label, and cycling loops are stopped before praise and banners are set up again.
		topsApplies = indexData.getTops();
		for (int i = 0; i < topsApplies.size(); i++) {
			if (topsApplies.get(i).getName() != null && topsApplies.get(i).getName().contains("作业")) {
				ImageLoader.getInstance().displayImage(topsApplies.get(i).getUrl(), 
						homeView, BitmapUtil.getDisplayImageOptions(R.drawable.work_bg), null);
			}
			if (topsApplies.get(i).getName() != null && topsApplies.get(i).getName().contains("家校通知")) {
				ImageLoader.getInstance().displayImage(topsApplies.get(i).getUrl(), 
						jiaxiaoView, BitmapUtil.getDisplayImageOptions(R.drawable.jiaxiao_bg), null);
			}
			if (topsApplies.get(i).getName() != null && topsApplies.get(i).getName().contains("班级资源")) {
				ImageLoader.getInstance().displayImage(topsApplies.get(i).getUrl(), 
						ziyuanView, BitmapUtil.getDisplayImageOptions(R.drawable.ziyuan_bg), null);
			}
		}
		bannerList = indexData.getBanners();
		// picListBeans may be the same object as hotBeans from the previous call, so clearing it
		// also empties the grid list before the new data arrives.
		if(picListBeans!=null){
			picListBeans.clear();
		}
		hotBeans.clear();
		// Detaching and reattaching the adapter forces the grid to drop its old item views.
		gridView.setAdapter(null);
		gridView.setAdapter(grideAdapter);
		picListBeans = indexData.getPhotos();
		PhotoPic photoPic = new PhotoPic();
		photoPic.setCode(1);
		// hotBeans becomes the server list itself. With 2 photos the placeholder is appended,
		// giving 3 items; with 4 or more nothing is added; with none the grid shows only the
		// placeholder.
		if (picListBeans!=null&&picListBeans.size() > 0) {
			hotBeans = picListBeans;
			if (picListBeans.size() < 4) {
				hotBeans.add(photoPic);
			}

		} else {
			hotBeans.add(photoPic);
		}
		if (hotBeans != null && hotBeans.size() > 0) {
			grideAdapter.setList(hotBeans);
		}
		isLoop = false;
		isLoop2=false;
		// Praise and banners both rely on isLoop and isLoop2 having been cleared just above;
		// initGuangao and initbanner set them again only when there is more than one item.
		praise = indexData.getPraise();
		if (praise != null && praise.size() > 0) {
			biaoyangView.setVisibility(View.VISIBLE);
			initGuangao();
		} else {
			isfirst2=true;
			android.os.Message msg=new android.os.Message();
			msg.what=2;
			msg.setData(new Bundle());
			handler2.sendMessage(msg);
			biaoyangView.setVisibility(View.GONE);
		}
		if (bannerList != null && bannerList.size() > 0) {
			topView.setVisibility(View.VISIBLE);
			initbanner();
		} else {
			topView.setVisibility(View.GONE);
		}
		if(hotBeans!=null){
			if(hotBeans.size()>1){
				mScrollView.smoothScrollTo(0, 0);
			}
		}
		// Pads to three articles with the built-in ones: 1 class article plus wenzhangBean and
		// wenzhangBean2 gives 3; 3 or more are kept unchanged.
		wenzhanglistBeans.clear();
		wenzhanglistBeans = indexData.getArticles();
		if(wenzhanglistBeans.size()<3){  //班级文章不足3条填充系统文章
			if(wenzhanglistBeans.size()==0){
				wenzhanglistBeans.add(wenzhangBean);
				wenzhanglistBeans.add(wenzhangBean2);
				wenzhanglistBeans.add(wenzhangBean3);
			}else if(wenzhanglistBeans.size()==1){
				wenzhanglistBeans.add(wenzhangBean);
				wenzhanglistBeans.add(wenzhangBean2);
			}else if(wenzhanglistBeans.size()==2){
				wenzhanglistBeans.add(wenzhangBean);
			}
		}
		wenzhangAdapter.setList(wenzhanglistBeans);
		// The delayed scroll runs after the lists have laid out their new content, which an
		// immediate scroll could miss.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollView.smoothScrollTo(0, 0);
			}
		}, 500);
	}

	/**
	 * 设置选中的tip的背景
	 */
	private void setImageBackground(int selectItems) {
		// Marks exactly one dot as focused; selectItems must be a banner index below tips.length,
		// which onPageSelected ensures with the modulo.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
    
	/**
	 * Stops both tickers. Each thread notices only after its current 5-second sleep, so one more
	 * message can still arrive after this.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isLoop = false;
		isLoop2=false;
	}

	/**
	 * Pager adapter for the banners. With more than one banner it recycles the prebuilt ImageViews
	 * by position modulo their count; with one or none it inflates a fresh layout per page.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private ImageView[] mImageViewList;
		private LayoutInflater inflater;

		SamplePagerAdapter(ImageView[] imageViews) {
			mImageViewList = imageViews;
			inflater = getActivity().getLayoutInflater();
		}

		/**
		 * Two or fewer banners return the real count; more return Integer.MAX_VALUE so the pager
		 * can scroll seemingly without end. A null list also returns MAX_VALUE.
		 */
		@Override
		public int getCount() {
			if(bannerList!=null){
				if (bannerList.size() <=2) {
					return bannerList.size();
				}else{
					return Integer.MAX_VALUE;
				}
			}else{
				return Integer.MAX_VALUE;
			}
		}

		/**
		 * For one banner, position is always 0, so bannerList.get(position) reads the only entry.
		 * For more, the view for position % length is reused; if it is still attached elsewhere it
		 * is detached first and re-added in a posted Runnable, since a view cannot have two
		 * parents.
		 */
		@Override
		public View instantiateItem(final ViewGroup container, final int position) {
			if(bannerList==null || bannerList.size()<=1){
				View imageLayout = inflater.inflate(R.layout.home_imageshow, container,false);
				ImageView imageView = (ImageView) imageLayout.findViewById(R.id.home_image);
				String url=bannerList.get(position).getUrl();

				ImageLoader.getInstance().displayImage(url, imageView,BitmapUtil.getDisplayImageOptions(R.drawable.cach_one_big),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								// The shared progress overlay appears while any banner image loads
								// and is hidden on success or on any failure type.
								progressLyIv.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								switch (failReason.getType()) {
								default:
									progressLyIv.setVisibility(View.GONE);
									break;
								}
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								progressLyIv.setVisibility(View.GONE);
							}

						});

				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					}
				});
				container.addView(imageLayout);
				return imageLayout;
			}else{
				try {
					if(mImageViewList[position % mImageViewList.length].getParent()==null){
						((ViewPager) container).addView(mImageViewList[position% mImageViewList.length]);
					}else{
						//避免出现"ImageView is already has a parent"错误
						((ViewGroup)(mImageViewList[position % mImageViewList.length].getParent())).removeView(mImageViewList[position % mImageViewList.length]);
						container.post(new Runnable() {
							@Override
							public void run() {
								if(mImageViewList.length>1){
									container.addView(mImageViewList[position% mImageViewList.length]);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Banner data is indexed with the same modulo as the views, so page 1073741821
				// with 4 banners shows banner 1.
				String url = bannerList.get(position % mImageViewList.length).getUrl();
				ImageLoader.getInstance().displayImage(url,mImageViewList[position% mImageViewList.length] ,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_one_big),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressLyIv.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
								switch (failReason.getType()) {
								default:
									progressLyIv.setVisibility(View.GONE);
									break;
								}
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
								progressLyIv.setVisibility(View.GONE);
							}

						});

				mImageViewList[position% mImageViewList.length].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					}
				});
				return mImageViewList[position% mImageViewList.length];
			}
		}

		/**
		 * Removes the page object and, when views are being recycled, also removes the modulo
		 * view, which is the same ImageView as object in that case.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			if(mImageViewList!=null){ 
				if(mImageViewList.length>1){
					((ViewPager) container).removeView(mImageViewList[position % mImageViewList.length]);
				}
			}
		}

		/**
		 * POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged,
		 * which initbanner relies on after replacing the banner data.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * Pages are the views themselves, so identity comparison is enough.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Routes taps on the title, tiles and section links. Homework and notice tiles open the
	 * teacher screens for "teacher" and the parent screens for every other user type. Request
	 * codes 2 and 4 come back through onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_title_edit:
			Intent intent=new Intent(getActivity(), MessageListActivity.class);
			startActivity(intent);
			break;
		case R.id.home_title_head:
			// The child picker only opens when there is more than one child to choose from.
			if(childInfos!=null&&childInfos.size()>1){
				showChildPopWindow();
			}
			break;
		case R.id.home_title_spinner:
			showPopWindow();
			titlearrow.setImageResource(R.drawable.teacher_arrow_up);
			break;
		case R.id.fragment_home_ziyuan:
			Intent ziyuanIntent=new Intent(getActivity(), ZiYuanActivity.class);
			startActivity(ziyuanIntent);
			break;
		case R.id.fragment_home_work:
			Intent homeWorkIntent = new Intent();
			if (MyApplication.currentUserType.equals("teacher")) {
				homeWorkIntent.setClass(getActivity(), TeacherActivity.class);
			} else if (MyApplication.currentUserType.equals("parents")) {
				homeWorkIntent.setClass(getActivity(), ParentActivity.class);
			} else {
				homeWorkIntent.setClass(getActivity(), ParentActivity.class);
			}
			startActivity(homeWorkIntent);
			break;
		case R.id.fragment_home_jiaxiao:
			Intent homeJiaxiaoIntent = new Intent();
			if (MyApplication.currentUserType.equals("teacher")) {
				homeJiaxiaoIntent.setClass(getActivity(),TeacherJiaXiaoListActivity.class);
			} else if (MyApplication.currentUserType.equals("parents")) {
				homeJiaxiaoIntent.setClass(getActivity(),ParentJiaXiaoActivity.class);
			} else {
				homeJiaxiaoIntent.setClass(getActivity(),ParentJiaXiaoActivity.class);
			}
			startActivity(homeJiaxiaoIntent);
			break;
		case R.id.fragment_home_shuoshuo_write:
			Intent intent3 = new Intent(getActivity(),WriteShuoShuoActivity.class);
			startActivityForResult(intent3, 2);
			break;
		case R.id.fragment_home_wenzhangmore:
			Intent intent2 = new Intent(getActivity(),WenzhangListActivity.class);
			startActivityForResult(intent2, 4);
			break;
		case R.id.fragment_home_picturemoreLy:
			Intent intent4 = new Intent(getActivity(),PicTopActivity.class);
			startActivity(intent4);
			break;
		default:
			break;
		}
	}
	/**
	 * Code 2 with RESULT_OK reloads posts from page 1; codes 3 and 5 with RESULT_OK reload the
	 * index. Code 4 is handled for any result code and takes the article list from the "wenzhang"
	 * extra. Any exception, such as a null intent, is printed and ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {

			if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
				pageNum = 1;
				getShuoshuo(pageNum, classId, true);
			}
			if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
				getData(true);
			}
			if (requestCode == 4) {
				wenzhanglistBeans.clear();
				wenzhanglistBeans = (ArrayList<WenzhangBean>) data.getSerializableExtra("wenzhang");
				// Same padding rule as initData: the list is filled with built-in articles up to
				// three entries.
				if (wenzhanglistBeans.size() < 3) { // 班级文章不足3条填充系统文章
					if (wenzhanglistBeans.size() == 0) {
						wenzhanglistBeans.add(wenzhangBean);
						wenzhanglistBeans.add(wenzhangBean2);
						wenzhanglistBeans.add(wenzhangBean3);
					} else if (wenzhanglistBeans.size() == 1) {
						wenzhanglistBeans.add(wenzhangBean);
						wenzhanglistBeans.add(wenzhangBean2);
					} else if (wenzhanglistBeans.size() == 2) {
						wenzhanglistBeans.add(wenzhangBean);
					}
				}
				wenzhangAdapter.setList(wenzhanglistBeans);
			}
			if(requestCode==5&&resultCode==Activity.RESULT_OK){
				getData(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//显示无说说视图
	public void updateShuoshuoView(){
		noShuoshuoView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	

	/**
	 * Requests one page of 10 posts for the given class. A refresh caches the raw JSON under
	 * userId + "shuoshuoList" + classId and replaces the list; otherwise the page is appended. The
	 * parameters shadow the fields, so the next page number is written through HomeFragment.this.
	 */
	private void getShuoshuo(final int pageNum,final int classId,final boolean isRefresh) {
		RequestHandle handle = asyncHttpApi.getShuoshuoList(pageNum, 10,classId,
				new MyJsonHttpResponseHandler(getActivity()) {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						ShuoshuoBody body = JsonUtil.parseJson(jsonObject.toString(), ShuoshuoBody.class);
						ShuoshuoListBean scoreListBean = body.getData();
						noShuoshuoView.setVisibility(View.GONE);
						// No data section: a refresh shows the empty-post view; a load-more leaves
						// the list visible. This path returns before xonLoad, so the pull state is
						// not reset here.
						if (scoreListBean == null) {
							if (isRefresh) {
								noShuoshuoView.setVisibility(View.VISIBLE);
							    listView.setVisibility(View.GONE);
							} else {
								noShuoshuoView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
							return;
						}
						shuoshuoListBeans= scoreListBean.getData();
						if (isRefresh) {
							aCache.put(userId + "shuoshuoList"+classId, jsonObject);
							shuoShuoAdapter.setList(shuoshuoListBeans);
						} else {
							shuoShuoAdapter.addList(shuoshuoListBeans);
						}
						if (isRefresh) {
							if (shuoshuoListBeans == null || shuoshuoListBeans.size() == 0) {
								noShuoshuoView.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}else{
								noShuoshuoView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
							
						}else{
							noShuoshuoView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}
						hasmore = scoreListBean.isHasMore();
						// When more pages exist, pull-up is enabled and the next page is the
						// server's page plus one, for example pageNo 1 gives 2. Otherwise only
						// pull-down remains.
						if (hasmore) {
							mPullRefreshScrollView.setMode(Mode.BOTH);
							HomeFragment.this.pageNum = scoreListBean.getPageNo() + 1;
						} else {
							mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
						}	
						checkClass_shuoshuo = false;
						xonLoad();
					}

					@Override
					protected void onFailure(String msg) {
						ToastUtil.show(getActivity(), msg);
						dismissProgressLy(isRefresh);
						xonLoad();
					}

					@Override
					protected void onRestart() {
						// Retries with the same page, class and mode captured when the request was
						// made.
						getShuoshuo(pageNum, classId, isRefresh);
					}
				});
		// The handle is kept in the base class's handles list with the others.
		handles.add(handle);
	}

	/**
	 * Loads the index for the current classId and applies it through initData, caching the raw
	 * JSON under userId + "index" + classId. An empty data section or a failure right after a
	 * class switch falls back to initTopCachDate, so the screen shows the new class's cache or the
	 * defaults instead of the previous class.
	 */
	private void getData(final boolean isRefresh) {
		asyncHttpApi.getIndex(classId,
				new MyJsonHttpResponseHandler(getActivity()) {
					@Override
					protected void onSuccess(JSONObject jsonObject) {
						IndexBean indexBean = JsonUtil.parseJson(
								jsonObject.toString(), IndexBean.class);
						IndexData indexData = indexBean.getData();
						// Ends the pull spinner as soon as any response is parsed, whether or not
						// it has data.
						if (isRefresh) {
							mPullRefreshScrollView.onRefreshComplete();
						}
						if (indexData == null) {
							if(checkClass){
								initTopCachDate();
							}
							return;
						}
						mPullRefreshScrollView.setVisibility(View.VISIBLE);
						aCache.put(userId + "index"+classId, jsonObject);
						if (indexData != null) {
							initData(indexData,1);
						}
						checkClass = false;
					}

					@Override
					protected void onRestart() {
						getData(isRefresh);
					}

					@Override
					protected void onFailure(String msg) {
						ToastUtil.show(getActivity(), msg);
						if(checkClass){
							initTopCachDate();
						}
						checkClass = false;
						xonLoad();
					}
				});
	}

	// 停止上下拉刷新
	private void xonLoad() {
		// Common end of a pull: allows the next pull-up, makes the post list visible and closes
		// the refresh header.
		isglaod = false;
		listView.setVisibility(View.VISIBLE);
		mPullRefreshScrollView.onRefreshComplete();
	}

	/**
	 * Decides what the post area shows after a failed request. On a refresh with no cache the
	 * empty view appears; with a cache it reloads cached posts only right after a class switch. A
	 * failed load-more keeps the list visible.
	 */
	private void dismissProgressLy(boolean isRefresh) {
		if (isRefresh) {
			JSONObject cachData = aCache.getAsJSONObject(userId + "shuoshuoList"+classId);
			if (cachData == null) {
				noShuoshuoView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				if(checkClass_shuoshuo){
					initShuoShuoCachedData();
				}
			}
			checkClass_shuoshuo=false;
		}else{
			noShuoshuoView.setVisibility(View.GONE);
		    listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The grid tap handler has no visible effect; the grid shows images only.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		hotBeans.size();
	}

	/**
	 * Rows for the class picker; the row at currentClassPos is ticked and highlighted. Tapping a
	 * row makes it the current class, stores it in LoginSp, closes the pop-up and reloads
	 * everything for that class.
	 */
	private class PopAdapter extends BaseListAdapter<IdNameBody>{
		@Override
		public int getCount() {
			return super.getCount();
		}
		public PopAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// ViewHolder pattern: the holder is created only for new rows and read back from the
			// tag for recycled ones.
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.item_teacher_pop, null);
				ViewHolder holder=new ViewHolder();
				holder.view=convertView.findViewById(R.id.teacher_pop_item_Ly);
				holder.popTextView=(TextView)convertView.findViewById(R.id.teacher_pop_item_text);
				holder.checkBox=(CheckBox)convertView.findViewById(R.id.teacher_pop_item_check);
				convertView.setTag(holder);
			}
			viewHolder=(ViewHolder)convertView.getTag();
			viewHolder.popTextView.setText(mList.get(position).getName());
			if(currentClassPos==position){
				viewHolder.checkBox.setChecked(true);
				viewHolder.popTextView.setSelected(true);
				viewHolder.view.setSelected(true);
			}else{
				viewHolder.checkBox.setChecked(false);
				viewHolder.popTextView.setSelected(false);
				viewHolder.view.setSelected(false);
			}
			viewHolder.view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolder.checkBox.setChecked(true);
					titleText.setText(mList.get(position).getName());
					// LoginSp and classId change only when a different class is chosen, but the
					// reload below runs even when the same row is tapped again.
					if(currentClassPos!=position){
						currentClassPos=position;
						if(childInfo!=null){
							LoginSp.getInstance(getActivity()).setChild(childInfo.getUserId(), childInfo.getStudentName());
							childId = childInfo.getUserId();
						}
						if(classInfo!=null&&classInfo.size()>0){
							LoginSp.getInstance(getActivity()).setClass(classInfo.get(currentClassPos).getId(),
									classInfo.get(currentClassPos).getName(),classInfo.get(currentClassPos).isSureTeacher(),
									classInfo.get(currentClassPos).isCreater());
							classId = classInfo.get(currentClassPos).getId();
						}
						

					}
					popupWindow.dismiss();
					titlearrow.setImageResource(R.drawable.teacher_arrow_nor);
					pageNum=1;
					// Setting both flags lets getData and dismissProgressLy show the chosen
					// class's cache if the network load fails.
					checkClass=true;
					checkClass_shuoshuo=true;
					mScrollView.smoothScrollTo(0, 0);
					mPullRefreshScrollView.setRefreshing();
					getData(true); getShuoshuo(pageNum, classId, true);
					// Badge counts are per class, so they are recomputed for the new classId.
					receiverMessage();
				}
			});
			
			return convertView;
		}
		private class ViewHolder{
			View view;
			TextView popTextView;
			CheckBox checkBox;
		}
	}
	/**
	 * Builds the class pop-up once and then toggles it under the title bar. The adapter is given
	 * classInfo at build time; a later child switch updates it through popAdapter.setList. Every
	 * close path resets the arrow icon.
	 */
	private void showPopWindow() {
		if(popupWindow==null){
			View popView=LayoutInflater.from(getActivity()).inflate(R.layout.pop_teacher_main, null);
			popListView=(ListView)popView.findViewById(R.id.teacher_pop_list);
			popView.findViewById(R.id.teacher_bg).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					titlearrow.setImageResource(R.drawable.teacher_arrow_nor);
				}
			});
			popListView.setAdapter(popAdapter);
			popAdapter.setList(classInfo);
			popupWindow=new PopupWindow(popView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
			// A background drawable is set so the full-screen, focusable pop-up can also be closed
			// by touches outside it.
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					titlearrow.setImageResource(R.drawable.teacher_arrow_nor);
				}
			});
			popupWindow.setTouchable(true);

		}
		if(popupWindow.isShowing()){
			popupWindow.dismiss();
			titlearrow.setImageResource(R.drawable.teacher_arrow_nor);
		}else{
			popupWindow.showAsDropDown(titleView);
		}
	}


	
	/**
	 * Fetches messages and, when result is 1, hands them to GetDataTask for storage. isresh is
	 * passed along unchanged; with 1 every stored message gets flag "0". Failures are ignored
	 * silently, and onRestart retries with the same argument.
	 */
	private void getDataList(final int isresh) {
		RequestHandle handle=asyncHttpApi.getMessage(new MyJsonHttpResponseHandler(getActivity()) {
			@Override
			protected void onRestart() {
				getDataList(isresh);
			}
			
			@Override
			protected void onFailure(String msg) {
			}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				MessageListBean messageListBean = JsonUtil.parseJson(jsonObject.toString(), MessageListBean.class);
				if(messageListBean.getResult()==1){
					newList = messageListBean.getData();
					new GetDataTask().execute(new Integer[]{isresh});
				}
			}
		});
		handles.add(handle);
	}
	 /**
	  * Writes newList into the local database off the main thread, then refreshes badges and the
	  * activity's home count on the main thread. Exceptions during the write are printed and still
	  * lead to onPostExecute.
	  */
	 private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Integer... params) {
					try {
						if(params[0]>=0){
							if(newList!=null&&newList.size()>0){
								insertData(newList, params[0]);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The fragment may have been detached while the task ran; without this check the
				// cast and badge update would work on a null activity.
				if (getActivity() == null) {// 界面已关闭
					return;
				}
				receiverMessage();
				((MainActivity) getActivity()).setHomeNum();
			}
		}
	 /**
	  * Tags every message with the current userId and routes types "41" and "43" to the homework
	  * and notice table and the rest to the message table, through the db field. With isrefresh 1
	  * the flag is set to "0", the same value receiverMessage passes to its count queries.
	  */
	 private void insertData(ArrayList<MessageBean> newList2, int isrefresh) {
		 if(newList2!=null&&newList2.size()>0){
				for(int i=0;i<newList2.size();i++){
					MessageBean bean=newList2.get(i);
					bean.setUserId(userId);
					if(isrefresh==1){//刷新数据库,更新未读数量为0
						bean.setFlag("0");
					}
					if(bean.getType().equals("41")||bean.getType().equals("43")){
						db.insertWorkJiaxiaoData(bean);
					}else{
						db.insertMessageData(bean);
					}
				}
			}
	}
	//学生或家长切换
	private class ChildChagePopAdapter extends BaseListAdapter<ChildInfo>{
		/**
		 * Rows for the child picker showing name and avatar. Tapping a row makes that child
		 * current, takes its first class, rebuilds the title and class picker, and reloads both
		 * sections. checkClass and checkClass_shuoshuo are not set here, so an empty or failed
		 * response does not trigger the cached fallback, and badges are not recounted.
		 */
		@Override
		public int getCount() {
			return super.getCount();
		}
		public ChildChagePopAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if(convertView==null){
				convertView=LayoutInflater.from(mContext).inflate(R.layout.item_childchge_pop, null);
				ViewHolder holder=new ViewHolder();
				holder.view=convertView.findViewById(R.id.item_child_chage_ly);
				holder.nameTextView=(TextView)convertView.findViewById(R.id.item_child_chage_name);
				holder.head=(RoundImageView)convertView.findViewById(R.id.item_child_chage_head);
				convertView.setTag(holder);
			}
			viewHolder=(ViewHolder)convertView.getTag();
			viewHolder.nameTextView.setText(mList.get(position).getStudentName());
			ImageLoader.getInstance().displayImage(mList.get(position).getUserIcon(),
					viewHolder.head, BitmapUtil.getDisplayImageOptions(R.drawable.icon_person_small),null);

			viewHolder.view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					childInfo =mList.get(position);
					classInfo=childInfo.getClasses();
					ImageLoader.getInstance().displayImage(childInfo.getUserIcon(),
							childHead, BitmapUtil.getDisplayImageOptions(R.drawable.icon_person_small),null);

					// Each child has its own class list, so the selection goes back to its first
					// class.
					currentClassPos=0;
					if(childInfo!=null){
						LoginSp.getInstance(getActivity()).setChild(childInfo.getUserId(), childInfo.getStudentName());
						childId = childInfo.getUserId();
					}
					if(classInfo!=null&&classInfo.size()>0){
						LoginSp.getInstance(getActivity()).setClass(classInfo.get(currentClassPos).getId(),
								classInfo.get(currentClassPos).getName(),classInfo.get(currentClassPos).isSureTeacher(),
								classInfo.get(currentClassPos).isCreater());
						classId = classInfo.get(currentClassPos).getId();
					}

					popAdapter.setList(classInfo);
					popAdapter.notifyDataSetChanged();
					// One class hides the arrow and disables the title tap; several classes
					// install a listener that opens the class pop-up directly.
					if(classInfo.size()==1){
						titleText.setText(classInfo.get(currentClassPos).getName());
						titlearrow.setVisibility(View.GONE);
						titleSpinner.setOnClickListener(null);
					}else{
						titleText.setText(classInfo.get(currentClassPos).getName());
						titlearrow.setVisibility(View.VISIBLE);
						titleSpinner.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showPopWindow();
							}
						});
					}
					titleText.setText(classInfo.get(currentClassPos).getName());
					childPopupWindow.dismiss();

					pageNum=1;
					mScrollView.smoothScrollTo(0, 0);
					mPullRefreshScrollView.setRefreshing();
					getData(true); getShuoshuo(pageNum, classId, true);
				}
			});

			return convertView;
		}
		private class ViewHolder{
			View view;
			TextView nameTextView;
			RoundImageView head;
		}
	}
	/**
	 * Builds the child pop-up once with the childInfos read in initTitle and then toggles it under
	 * the title bar; tapping its background closes it.
	 */
	private void showChildPopWindow() {
		if(childPopupWindow==null){
			View popView= LayoutInflater.from(getActivity()).inflate(R.layout.pop_chage_child, null);
			childPopListView=(ListView)popView.findViewById(R.id.childchage_pop_list);
			popView.findViewById(R.id.childchage_pop_bg).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					childPopupWindow.dismiss();
				}
			});

			ChildChagePopAdapter adapter=new ChildChagePopAdapter(getActivity());
			childPopListView.setAdapter(adapter);
			adapter.setList(childInfos);
			childPopupWindow=new PopupWindow(popView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
			childPopupWindow.setBackgroundDrawable(new ColorDrawable());
			childPopupWindow.setOutsideTouchable(true);
			childPopupWindow.setTouchable(true);

		}
		if(childPopupWindow.isShowing()){
			childPopupWindow.dismiss();
		}else{
			childPopupWindow.showAsDropDown(titleView);
		}
	}

}
