package com.cq.icity.activity.base;

import android.app.Activity;

/**
 * 公共父Activity
 */
public class BaseActivity extends Activity {

}
