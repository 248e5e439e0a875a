/*
 * Each time the service is started, adds the bytes received and sent by this app's uid, as
 * TrafficStats reports them, and saves the total in the "traffic" cache entry; binding is not
 * supported.
 */
package com.cq.icity.service;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.IBinder;

/**
 * 流量统计：每次启动时把本应用收发的字节数记入缓存"traffic"
 */
public class TrafficService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int uid = getApplicationInfo().uid;
		// TrafficStats returns UNSUPPORTED, -1, for each count on devices without per-uid stats,
		// which makes the saved sum -2.
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		PreferenceService.getInstance(this).saveCache("traffic", String.valueOf(rx + tx));
		return super.onStartCommand(intent, flags, startId);
	}
}
