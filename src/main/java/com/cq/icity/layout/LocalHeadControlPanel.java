/*
 * Forces itself visible after inflation and makes the inherited backBtn finish the hosting
 * activity, so account screens always show a header with a working back button.
 */
package com.cq.icity.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 账号界面（登录、注册、忘记密码、修改昵称、修改密码）的头部
 */
public class LocalHeadControlPanel extends HeadControlPanel {

	public LocalHeadControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 账号界面的头部一直显示
		this.setVisibility(View.VISIBLE);
		// 返回键关闭当前界面
		backBtn.setOnClickListener(new OnClickListener() {

			// The cast needs the panel's context to be an Activity; any other context type throws
			// ClassCastException on click.
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}
}
