/*
 * Picks the page for the personal tab from the stored username and MainActivity's static isPushRes
 * flag, then lets the base fragment load it. If the flag is set, a messages page is chosen;
 * otherwise a user page is chosen. An empty username maps to the page named -1. A logged-in user's
 * page also gets logined=1.
 */
package com.cq.icity.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cq.icity.activity.MainActivity;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;

import java.util.Map;

public class MineFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		PreferenceService ps = PreferenceService.getInstance(getActivity());
		Map<String, String> map = ps.getPerferences();

		View view = null;
		// 判断是否需要强行推送资源
		if (MainActivity.isPushRes) {
			// The flag is cleared before the page loads, so later re-creations show the user page.
			MainActivity.isPushRes = false;
			if (map.get("username").equals("")) {
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", "http://203.0.113.10/icity/messages/-1.html");
				view = super.onCreateView(inflater, container, bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", "http://203.0.113.10/icity/messages/" + map.get("username") + ".html");
				view = super.onCreateView(inflater, container, bundle);
			}
		} else {
			if (map.get("username").equals("")) {
				Bundle bundle = new Bundle();
				bundle.putString("webUrl", "http://203.0.113.10/icity/user/-1.html");
				view = super.onCreateView(inflater, container, bundle);
			} else {

				Bundle bundle = new Bundle();
				bundle.putString("webUrl", "http://203.0.113.10/icity/user/" + map.get("username") + ".html?logined=1");
				view = super.onCreateView(inflater, container, bundle);
			}
		}

		return view;

	}
}
