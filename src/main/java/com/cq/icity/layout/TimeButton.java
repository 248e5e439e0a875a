/*
 * Keeps the caller's click listener aside and installs its own in init, which first runs the
 * caller's listener and then, if start is true, disables the button and runs a CountDownTimer.
 * Each tick shows the seconds left followed by textAfter, and the end restores textBefore and
 * enables the button.
 */
package com.cq.icity.layout;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * 倒计时按钮（获取验证码）
 */
public class TimeButton extends Button {
	/**
	 * Countdown length in milliseconds, so 60 * 1000 locks the button for 60 seconds.
	 */
	private long lenght = 60 * 1000;
	private String textAfter = "秒后重新获取";
	private String textBefore = "点击获取验证码";
	// 是否开始倒计时
	private boolean start;
	// 调用者的点击事件
	private OnClickListener mOnclickListener;

	public TimeButton(Context context) {
		super(context);
		init();
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Goes to super because this class overrides setOnClickListener to store the caller's
		// listener instead.
		super.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnclickListener != null) {
					mOnclickListener.onClick(v);
				}
				// start is read after the caller's listener, so that listener can call setStart on
				// the same click to decide whether the countdown runs.
				if (start) {
					startCount();
				}
			}
		});
	}

	private void startCount() {
		setEnabled(false);
		new CountDownTimer(lenght, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division of the time left, e.g. 45300 ms shows 45 followed by textAfter.
				setText(millisUntilFinished / 1000 + textAfter);
			}

			@Override
			public void onFinish() {
				setText(textBefore);
				setEnabled(true);
			}
		}.start();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnclickListener = l;
	}

	/**
	 * 界面创建时调用（倒计时不跨界面重建保存）
	 */
	public void onCreate(Bundle bundle) {
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		return this;
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	public TimeButton setLenght(long lenght) {
		this.lenght = lenght;
		return this;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
}
