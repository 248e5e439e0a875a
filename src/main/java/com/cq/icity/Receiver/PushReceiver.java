/*
 * Catches the push library's notification-opened broadcast, raises MainActivity.isPushRes and
 * brings MainActivity forward on tab 2, which showTab maps to MineFragment.
 */
package com.cq.icity.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.cq.icity.activity.MainActivity;

/**
 * 点击推送通知：打开主界面“我的”页的消息
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			MainActivity.isPushRes = true;
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("tab", 2);
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
			// SINGLE_TOP lets a running MainActivity take the intent in onNewIntent instead of a
			// second copy starting.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
		}
	}
}
