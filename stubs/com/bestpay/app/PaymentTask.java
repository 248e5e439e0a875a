// Stand-in for the Bestpay SDK (not served): no billing here, so an order stays unpaid unless a test says otherwise.
package com.bestpay.app;

import android.app.Activity;
import android.widget.Toast;

public class PaymentTask {

	private static boolean paid;
	private final Activity activity;

	public PaymentTask(Activity activity) {
		this.activity = activity;
	}

	public void pay(String order) {
		Toast.makeText(activity, paid ? "支付成功" : "未支付", Toast.LENGTH_SHORT).show();
	}

	/** For tests only; nothing in the app calls it. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
