// Stand-in for the Bestpay SDK (not served): no billing here, so every order stays unpaid.
package com.bestpay.app;

import android.app.Activity;
import android.widget.Toast;

public class PaymentTask {

	private final Activity activity;

	public PaymentTask(Activity activity) {
		this.activity = activity;
	}

	public void pay(String order) {
		Toast.makeText(activity, "未支付", Toast.LENGTH_SHORT).show();
	}
}
