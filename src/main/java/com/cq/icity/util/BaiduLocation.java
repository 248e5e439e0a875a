/*
 * Reads the last known location, GPS first and network second, and passes it to the page through
 * BaseFragment.loadJs("icity_func", ...) as a func_id 3 JSON string. All the work happens in the
 * constructor, so creating the object is the whole operation.
 */
package com.cq.icity.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cq.icity.layout.base.BaseFragment;

/**
 * 定位：百度定位SDK不可用，取系统LocationManager最近一次的位置（先GPS后网络）回传页面
 */
public class BaiduLocation {

	public BaiduLocation(BaseFragment baseFragment) {
		LocationManager lm = (LocationManager) baseFragment.getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// 没有定位权限，视为无位置
			location = null;
		}
		String resultJson;
		// Coordinates go in as quoted strings, e.g.
		// {"func_id":"3","issucced":"true","latitude":"12.5","longitude":"34.5"}; no location or
		// no permission gives issucced false with no coordinates.
		if (location != null) {
			resultJson = "{\"func_id\":\"3\",\"issucced\":\"true\",\"latitude\":\""
					+ location.getLatitude() + "\",\"longitude\":\""
					+ location.getLongitude() + "\"}";
		} else {
			resultJson = "{\"func_id\":\"3\",\"issucced\":\"false\"}";
		}
		baseFragment.loadJs("icity_func", resultJson);
	}
}
