/*
 * Shows messages for one user and class in a swipeable list, and builds each row from a JSON body
 * stored on its MessageBean. fillValues parses that body for the avatar, name, time and content.
 * The bean's flag, code and type strings choose the colors, a content prefix and a label. Swiping
 * reveals a menu whose click deletes the message from the DBHelper store and from the in-memory
 * list, keyed by the userId and classId given to the constructor. Tapping a row opens an activity
 * chosen by the same type string and passes it ids parsed from the bean.
 */
package com.renrenor.homework.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.AllPingLunActivity;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.activity.HelpQustListActivity;
import com.renrenor.homework.activity.ShuoShuoDetailActivity;
import com.renrenor.homework.activity.TeacherDetailJob_MobileAct;
import com.renrenor.homework.activity.VoicePingLunActivity;
import com.renrenor.homework.bean.MessageBean;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.swip.SimpleSwipeListener;
import com.renrenor.homework.swip.SwipeLayout;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.UrlTool;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 消息
 * 
 */
public class MessageAdapter extends MyBaseSwipeAdapter<MessageBean> {

	/**
	 * classId and userId scope every DBHelper delete and update; classId is passed as a decimal
	 * string.
	 */
	private int classId;
	private String userId;
	/**
	 * Created once per adapter from the constructor's context and shared by all row listeners.
	 */
	private DBHelper db;

	public MessageAdapter(Context mContext, String userId, int classId) {
		super(mContext);
		this.classId = classId;
		this.userId = userId;
		db = new DBHelper(mContext);
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Same id for every position; fillValues uses it to find the row's SwipeLayout inside the
		// inflated item_message view.
		return R.id.swipe;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(R.layout.item_message,
				parent, false);
	}

	@Override
	public void fillValues(int position, View convertView) {
		// Captured final by the listeners below, so delete and tap act on this exact bean rather
		// than on a position.
		final MessageBean messageBean = mList.get(position);
		// Avatar, name, time and content come from the parsed JSON body; the bean itself supplies
		// only flag, code, type and the ids used for navigation and deletion.
		ProblemRequstBodyBean problemRequstBodyBean = JsonUtil.parseJson(
				messageBean.getJson(), ProblemRequstBodyBean.class);
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.item_pinglun_headIv);
		TextView item_pinglun_nameTv = (TextView) convertView
				.findViewById(R.id.item_pinglun_nameTv);
		TextView item_pinglun_timeTv = (TextView) convertView
				.findViewById(R.id.item_pinglun_timeTv);
		TextView item_pinglun_contentTv = (TextView) convertView
				.findViewById(R.id.item_pinglun_contentTv);
		TextView item_pinglun_delet = (TextView) convertView
				.findViewById(R.id.item_pinglun_delet);

		final SwipeLayout swipeLayout = (SwipeLayout) convertView
				.findViewById(getSwipeLayoutResourceId(position));

		ImageLoader.getInstance().displayImage(
				problemRequstBodyBean.getUserIcon(), iv,
				getOptions(R.drawable.icon_person_small), null);

		// Flag "0" gives dark name, content and label text; any other flag greys all four views,
		// and the time is grey in both cases.
		if (messageBean.getFlag().equals("0")) {
			item_pinglun_nameTv.setTextColor(Color.parseColor("#3f3f3f"));
			item_pinglun_timeTv.setTextColor(Color.parseColor("#8e8e8e"));
			item_pinglun_contentTv.setTextColor(Color.parseColor("#3f3f3f"));
			item_pinglun_delet.setTextColor(Color.parseColor("#3f3f3f"));
		} else {
			item_pinglun_nameTv.setTextColor(Color.parseColor("#8e8e8e"));
			item_pinglun_timeTv.setTextColor(Color.parseColor("#8e8e8e"));
			item_pinglun_contentTv.setTextColor(Color.parseColor("#8e8e8e"));
			item_pinglun_delet.setTextColor(Color.parseColor("#8e8e8e"));
		}

		item_pinglun_timeTv.setText(DateTool.timeLong2Date1(problemRequstBodyBean.getCreateTime()));
		item_pinglun_nameTv.setText((problemRequstBodyBean.getTrueName()));
		// Code "2" prefixes the content with a reply label, rendered through Html.fromHtml with a
		// colored part when the flag is "0" and as plain text otherwise; any other code shows the
		// content unchanged.
		if (!messageBean.getCode().equals("2")) {
			item_pinglun_contentTv
					.setText(problemRequstBodyBean.getContent());
		} else {
			if (messageBean.getFlag().equals("0")) {
				item_pinglun_contentTv
						.setText(Html
								.fromHtml("回复"
										+ "<font color=#4a7bba>我:</font>:"
										+ problemRequstBodyBean
												.getContent()));
			} else {
				item_pinglun_contentTv.setText("回复我:"
						+ problemRequstBodyBean.getContent());
			}
		}

		// Each known type string sets its own label; an unknown type leaves the label view's text
		// as it was.
		if (messageBean.getType().equals("3")) {
			item_pinglun_delet.setText("【文章】");
		} else if (messageBean.getType().equals("11")) {
			item_pinglun_delet.setText("【图片】");
		} else if (messageBean.getType().equals("12")) {
			item_pinglun_delet.setText("【资源】");
		} else if (messageBean.getType().equals("10000")) {
			item_pinglun_delet.setText("【作业】");
		} else if (messageBean.getType().equals("10001")) {
			item_pinglun_delet.setText("【帮帮问题】");
		} else if (messageBean.getType().equals("10002")) {
			item_pinglun_delet.setText("【朗读作业】");
		} else if (messageBean.getType().equals("32")) {
			item_pinglun_delet.setText("【说说】");
		}

		swipeLayout.addSwipeListener(new SimpleSwipeListener() {

			@Override
			public void onOpen(SwipeLayout layout) {
			}

		});

		swipeLayout
				.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {

					@Override
					public void onDoubleClick(final SwipeLayout layout,
							boolean surface) {
					}
				});

		// 删除消息
		convertView.findViewById(R.id.ll_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The database row goes first, keyed by user, class and message id; then
						// the swipe is closed, the bean is removed from mList by equality and the
						// list is redrawn.
						db.deleteMessageData2Id(userId, classId + "",
								messageBean.getId());
						swipeLayout.close();
						mList.remove(messageBean);
						notifyDataSetChanged();
					}
				});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The same type strings as the label choose the destination; a type with no branch
				// does nothing on tap.
				if (messageBean.getType().equals("3")) {
					intent.setClass(mContext, H5DetailActivity.class);
					// The URL joins the base from UrlTool.getHoneybeeUrl, the fixed article path,
					// the current id and the logged-in session id.
					intent.putExtra(
							"url",
							UrlTool.getHoneybeeUrl(0, mContext)
									+ "estarfe/js/app/bbh/index.html#/article/"
									+ messageBean.getCurrId() + "/"
									+ LoginSp.getInstance(mContext).getLoginInfo().getJsessionId());
					intent.putExtra("name", "文章详情");
					mContext.startActivity(intent);
					// Only this branch updates the stored message after opening, using type,
					// current id and object id; the other branches leave the database untouched.
					db.updateMessage2TopIdAndType(userId,
							classId + "", messageBean.getType(),
							messageBean.getCurrId(), messageBean.getObjId());
				} else if (messageBean.getType().equals("11")) {
					intent.setClass(mContext, AllPingLunActivity.class);
					// parseInt requires objId and currId to be decimal strings; otherwise a
					// NumberFormatException is thrown on tap.
					intent.putExtra("objId",
							Integer.parseInt(messageBean.getObjId()));
					intent.putExtra("currObjId",
							Integer.parseInt(messageBean.getCurrId()));
					intent.putExtra("objType", 11);
					intent.putExtra("type", 1);
					mContext.startActivity(intent);
				} else if (messageBean.getType().equals("12")) {
					intent.setClass(mContext, AllPingLunActivity.class);
					intent.putExtra("objId",
							Integer.parseInt(messageBean.getObjId()));
					intent.putExtra("currObjId",
							Integer.parseInt(messageBean.getCurrId()));
					intent.putExtra("objType", 12);
					intent.putExtra("type", 1);
					mContext.startActivity(intent);
				} else if (messageBean.getType().equals("10000")) {
					System.out.println("============="+messageBean.getCurrId());
					System.out.println("-----------------"+messageBean.getObjId());
					intent.setClass(mContext, TeacherDetailJob_MobileAct.class);
					// currId, objId and questionid must all parse as ints here; the question id is
					// sent under the key problemId.
					intent.putExtra("amcontId",
							Integer.parseInt(messageBean.getCurrId()));
					intent.putExtra("amUserId",
							Integer.parseInt(messageBean.getObjId()));
					intent.putExtra("problemId",
							Integer.parseInt(messageBean.getQuestionid()));
					intent.putExtra("type", 1);
					mContext.startActivity(intent);
				} else if (messageBean.getType().equals("10001")) {
					intent.setClass(mContext, HelpQustListActivity.class);
					intent.putExtra("amcontId",
							Integer.parseInt(messageBean.getCurrId()));
					intent.putExtra("amUserId",
							Integer.parseInt(messageBean.getObjId()));
					intent.putExtra("type", 1);
					intent.putExtra("questionid",
							Integer.parseInt(messageBean.getQuestionid()));
					mContext.startActivity(intent);
				} else if (messageBean.getType().equals("10002")) {
					intent.setClass(mContext, VoicePingLunActivity.class);
					intent.putExtra("amcontId",
							Integer.parseInt(messageBean.getCurrId()));
					intent.putExtra("amUserId",
							Integer.parseInt(messageBean.getObjId()));
					// For this type the question id is sent under the key topId instead.
					intent.putExtra("topId",
							Integer.parseInt(messageBean.getQuestionid()));
					intent.putExtra("type", 1);
					mContext.startActivity(intent);
				} else if (messageBean.getType().equals("32")) {
					intent.setClass(mContext, ShuoShuoDetailActivity.class);
					// Only currId is used here, as talkId; the other extras are fixed values.
					intent.putExtra("huifuPosion", -1);
					intent.putExtra("code", 0);
					intent.putExtra("type", 1);
					intent.putExtra("talkId",
							Integer.parseInt(messageBean.getCurrId()));
					mContext.startActivity(intent);
				}
			}
		});
	}
}
