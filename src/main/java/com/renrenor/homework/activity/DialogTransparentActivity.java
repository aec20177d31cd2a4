/*
 * Shows the layout_piclist_gride layout in an activity that extends the platform Activity directly
 * instead of BaseActivity.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.os.Bundle;

import com.renrenor.homework.R;

public class DialogTransparentActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_piclist_gride);
    }
}
