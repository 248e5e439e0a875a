/*
 * Frame that holds a ProgressBar in its centre; MyWebChromeClient shows and hides it as a page
 * loads.
 */
package com.cq.icity.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 网页加载遮罩
 */
public class LoadingView extends FrameLayout {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// WRAP_CONTENT with CENTER gravity keeps the spinner at its own size in the middle of the
		// frame.
		addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
