/*
 * Backs a grouped contact list: groups holds the group titles and childs the contacts of each
 * group at the same index, both replaced together by setList. Expand and collapse callbacks record
 * each group's state in groupStatusMap, which getGroupView reads to pick the indicator icon next
 * to the group's child count. Child rows show name, subject, a role label, an avatar and a screen
 * marker, reusing views through a ViewHolder kept in the row tag.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.customview.ContanctListView;
import com.renrenor.homework.tools.BitmapUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录分组列表
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	private Activity mContext;
	private ArrayList<String> groups = new ArrayList<String>();
	/**
	 * Parallel to groups: childs.get(i) is the contact list of groups.get(i); getChildrenCount
	 * tolerates it being shorter.
	 */
	private List<List<ContactsBean>> childs = new ArrayList<List<ContactsBean>>();
	// 分组展开状态 1 展开 0 收起
	private SparseIntArray groupStatusMap = new SparseIntArray();

	/**
	 * Only the activity is kept; the list view and user id arguments are not stored.
	 */
	public MyExpandableListAdapter(Activity context, ContanctListView listView, String userId) {
		this.mContext = context;
	}

	/**
	 * Both lists are taken as given and the view refreshed; groupStatusMap is left as it is, still
	 * keyed by position.
	 */
	public void setList(ArrayList<String> groups, List<List<ContactsBean>> childs) {
		this.groups = groups;
		this.childs = childs;
		notifyDataSetChanged();
	}

	/**
	 * Status 1 draws the expanded icon and any other value the collapsed one; a position never set
	 * reads as 0.
	 */
	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		setGroupClickStatus(groupPosition, 1);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		setGroupClickStatus(groupPosition, 0);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Example: with two child lists, groupPosition 2 returns 0 instead of throwing.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// 列表展开第0组时可能还没有分组
		return groupPosition < childs.size() ? childs.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public ContactsBean getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds is false, so ids follow position rather than the
	 * data.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The title reads the group name with its child count in full-width brackets, e.g. a group
		// of 5 shows name（5）; the icon follows groupStatusMap rather than isExpanded.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_buddy_list_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(groups.get(groupPosition)
				+ "（" + getChildrenCount(groupPosition) + "）");
		((ImageView) convertView.findViewById(R.id.group_indicator)).setImageResource(
				groupStatusMap.get(groupPosition) == 1 ? R.drawable.indicator_expanded_on : R.drawable.indicator_unexpanded_on);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ContactsBean bean = getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_list_item_for_buddy, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.contact_list_item_name);
			holder.subject = (TextView) convertView.findViewById(R.id.cpntact_list_item_subject);
			holder.role = (TextView) convertView.findViewById(R.id.cpntact_list_item_role);
			holder.isScreen = (ImageView) convertView.findViewById(R.id.cpntact_list_item_isScreen);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.name.setText(bean.getUsername());
		holder.subject.setText(bean.getSubject());
		// Type 10000 or above is labeled teacher, 1 student and 3 parent; any other type clears
		// the label so a recycled row doesn't keep an old one.
		if (bean.getType() >= 10000) {
			holder.role.setText("老师");
		} else if (bean.getType() == 1) {
			holder.role.setText("学生");
		} else if (bean.getType() == 3) {
			holder.role.setText("家长");
		} else {
			holder.role.setText("");
		}
		// A non-empty role string from the bean overrides the type-based label.
		if (bean.getRole() != null && !bean.getRole().equals("")) {
			holder.role.setText(bean.getRole());
		}
		ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.head,
				BitmapUtil.getDisplayImageOptions(R.drawable.icon_person_small), null);
		// isScreen 0 hides the marker; any other value shows it.
		holder.isScreen.setVisibility(bean.getIsScreen() == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}

	private class ViewHolder {
		ImageView head;
		TextView name;
		TextView subject;
		TextView role;
		ImageView isScreen;
	}
}
