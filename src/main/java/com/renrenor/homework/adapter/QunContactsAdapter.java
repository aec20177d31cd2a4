/*
 * Binds each ContactsBean from the inherited list to a group-member row, filling in the name,
 * subject, a role label, an avatar loaded by ImageLoader and an indicator icon. A ViewHolder kept
 * in the row's tag saves repeated view lookups when rows are recycled.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.customview.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QunContactsAdapter extends BaseListAdapter<ContactsBean> {

	public QunContactsAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactsBean mBean = mList.get(position);
		// Only freshly inflated rows get a new holder; recycled rows already carry one in their
		// tag, which is read back below in both cases.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_qunlist, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_qun_name);
			holder.subject = (TextView) convertView.findViewById(R.id.item_qun_subject);
			holder.role = (TextView) convertView.findViewById(R.id.item_qun_role);
			holder.isScreen = (ImageView) convertView.findViewById(R.id.item_qun_isScreen);
			holder.head = (RoundImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.name.setText(mBean.getUsername());
		holder.subject.setText(mBean.getSubject());
		
		// A type of 10000 or more gets the teacher label, 1 gets the student label and 3 gets the
		// parent label; for example, type 10001 is labelled teacher.
		if(mBean.getType() >=10000){
			holder.role.setText("老师");
		}else if(mBean.getType() == 1){
			holder.role.setText("学生");
		}else if(mBean.getType() == 3){
			holder.role.setText("家长");
		}
		
		// The options are built from the small person drawable, and no loading listener is passed.
		ImageLoader.getInstance().displayImage(mBean.getUserIcon(), holder.head, getOptions(R.drawable.icon_person_small), null);
		// A group-specific role overrides the default role label
		if(mBean.getRole() != null && !mBean.getRole().equals("")){
			holder.role.setText(mBean.getRole());
		}
		// An isScreen of zero hides the indicator and any other value shows it; both branches are
		// needed because a recycled row keeps its last visibility.
		if(mBean.getIsScreen() == 0){
			holder.isScreen.setVisibility(View.GONE);
		}else{
			holder.isScreen.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		RoundImageView head;
		TextView name;
		TextView subject;
		TextView role;
		ImageView isScreen;
	}

}
