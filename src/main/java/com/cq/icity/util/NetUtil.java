/*
 * Reports whether the connectivity service has an active network that is connected.
 */
package com.cq.icity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

	/**
	 * 网络是否可用
	 */
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, as in airplane mode, gives null and therefore false.
		return info != null && info.isConnected();
	}
}
