package com.renrenor.homework.activity;

import android.app.Activity;

/**
 * 所有界面的根 Activity
 */
public class RootActivity extends Activity {
}
