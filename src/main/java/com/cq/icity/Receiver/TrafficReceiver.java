/*
 * Starts TrafficService after the device finishes booting, but only when a scan of the running
 * services finds none whose class name matches that service.
 */
package com.cq.icity.Receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cq.icity.service.TrafficService;

public class TrafficReceiver extends BroadcastReceiver {
	/**
	 * Set to true by the scan and never reset, so within one receiver instance a single match
	 * keeps the service from being started.
	 */
	boolean isServiceRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.cq.icity.service.TrafficService".equals(service.service
					.getClassName()))
				isServiceRunning = true;
		}
		if (!isServiceRunning
				&& intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent i = new Intent(context, TrafficService.class);
			context.startService(i);
		}
	}
}
