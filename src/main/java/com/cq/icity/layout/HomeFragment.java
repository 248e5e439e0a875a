package com.cq.icity.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.util.Constant;

public class HomeFragment extends BaseFragment {
	private View root;
	private String url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = new Bundle();
		PreferenceService ps = PreferenceService.getInstance(getActivity());
		String city = ps.getCache("city");
		// getCache must not return null here. An empty city loads the plain index page; otherwise,
		// e.g. "cq", the URL becomes INDEX + "?city=cq".
		if (city.equals("")) {
			url = Constant.URL.INDEX;
		} else {
			url = Constant.URL.INDEX + "?city=" + city;
		}

		bundle.putString("webUrl", url);
		return super.onCreateView(inflater, container, bundle);
	}

}
