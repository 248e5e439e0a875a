/*
 * Shows the apps page by giving the base fragment a new bundle whose webUrl entry is the apps URL.
 */
package com.cq.icity.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.util.Constant;

public class AppsFragment extends BaseFragment {
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The saved-state bundle is not passed on; a new bundle carries only the URL.
		Bundle bundle = new Bundle();
		bundle.putString("webUrl", Constant.URL.APPS);
		return super.onCreateView(inflater, container, bundle);
	}

}
