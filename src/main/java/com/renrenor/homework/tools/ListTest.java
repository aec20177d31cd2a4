/*
 * Groups address-book contacts by class name: one method lists the distinct class names, and
 * another builds one contact list per name, in the same order.
 */
package com.renrenor.homework.tools;

import com.renrenor.homework.bean.ContactsBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 通讯录按班级分组 */
public class ListTest {

	/** 联系人所在的班级名，按出现顺序去重 */
	public static String[] getGroup(ArrayList<ContactsBean> users) {
		ArrayList<String> groups = new ArrayList<String>();
		for (ContactsBean bean : users) {
			// Keeps the order of first appearance: classes A, B, A give [A, B]. A null class name
			// becomes a group too.
			if (!groups.contains(bean.getClassName())) {
				groups.add(bean.getClassName());
			}
		}
		return groups.toArray(new String[groups.size()]);
	}

	public static ArrayList<String> getGroupList(String[] group) {
		// Copied because Arrays.asList returns a fixed-size list.
		return new ArrayList<String>(Arrays.asList(group));
	}

	/** 每个班级下的联系人 */
	public static List<List<ContactsBean>> getChildLists(String[] group, ArrayList<ContactsBean> users) {
		List<List<ContactsBean>> childs = new ArrayList<List<ContactsBean>>();
		for (String name : group) {
			List<ContactsBean> child = new ArrayList<ContactsBean>();
			for (ContactsBean bean : users) {
				// A null-safe match, so contacts without a class gather under the null group; the
				// list at index i belongs to group[i].
				if (name == null ? bean.getClassName() == null : name.equals(bean.getClassName())) {
					child.add(bean);
				}
			}
			childs.add(child);
		}
		return childs;
	}
}
