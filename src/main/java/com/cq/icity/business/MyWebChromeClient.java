/*
 * Links a WebView's load progress to a LoadingView overlay and to BaseFragment's shared swipe
 * layout.
 */
package com.cq.icity.business;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.ui.widget.LoadingView;

/**
 * 网页加载进度：加载中显示遮罩，完成后隐藏并结束下拉刷新
 */
public class MyWebChromeClient extends WebChromeClient {
	/** 后退时不显示遮罩 */
	public static boolean isBack = false;
	private LoadingView lv;

	public MyWebChromeClient(LoadingView lv) {
		this.lv = lv;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Below 100 the overlay shows unless the static isBack flag is set; reaching 100 hides it,
		// stops the refresh spinner and clears isBack, so the flag covers a single load.
		if (newProgress < 100) {
			if (!isBack) {
				lv.setVisibility(View.VISIBLE);
			}
		} else {
			lv.setVisibility(View.GONE);
			if (BaseFragment.swipeLayout != null) {
				BaseFragment.swipeLayout.setRefreshing(false);
			}
			isBack = false;
		}
		super.onProgressChanged(view, newProgress);
	}
}
