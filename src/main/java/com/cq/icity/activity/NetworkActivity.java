package com.cq.icity.activity;

import com.cq.icity.activity.base.BaseActivity;

/**
 * 联网界面的父Activity
 */
public class NetworkActivity extends BaseActivity {

}
