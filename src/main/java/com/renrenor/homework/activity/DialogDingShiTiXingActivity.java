/*
 * Declares a BaseActivity subclass with no members of its own.
 */
package com.renrenor.homework.activity;

public class DialogDingShiTiXingActivity extends BaseActivity {

}
