/*
 * Shows the customer service screen from a static layout titled 客户服务, with the right title action
 * hidden and the back control finishing the activity.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;

public class CustomerServiceActivity extends RootActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_customer_service);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.title_text)).setText("客户服务");
		findViewById(R.id.title_right_text).setVisibility(View.GONE);
	}

}
