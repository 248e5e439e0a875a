/*
 * Hosts the three bottom tabs and swaps a freshly created fragment into tab_content whenever a tab
 * is picked by a click, by the launch intent or by a later intent. The header panel, the current
 * fragment and the page flags are static, so other classes reach them through the class rather
 * than an instance. Back presses and results for request code 6 go to the current fragment.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cq.icity.R;
import com.cq.icity.layout.AppsFragment;
import com.cq.icity.layout.HeadControlPanel;
import com.cq.icity.layout.HomeFragment;
import com.cq.icity.layout.MineFragment;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.util.Constant;
import com.lidroid.xutils.BitmapUtils;

/**
 * 主界面：首页、应用、我的 三个标签
 */
public class MainActivity extends FragmentActivity {
	/** 头部导航栏（网页通过 func 26 控制） */
	public static HeadControlPanel headPanel;
	/** 当前显示的Fragment */
	public static BaseFragment baseFragment;
	/** 切换标签后第一次加载完成时清除网页历史 */
	public static boolean isIndexPage;
	/** 由推送打开时“我的”页显示消息 */
	public static boolean isPushRes;
	// 标签栏上的小红点
	private static View pointView;

	/**
	 * Indexed 0 home, 1 apps, 2 mine, the same order as tabIds and the arrays in showTab.
	 */
	private ImageView[] tabImgs;
	private TextView[] tabTexts;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		headPanel = (HeadControlPanel) findViewById(R.id.head_layout);
		pointView = findViewById(R.id.tab_point);
		bitmapUtils = new BitmapUtils(this);
		tabImgs = new ImageView[] { (ImageView) findViewById(R.id.tab_home_img),
				(ImageView) findViewById(R.id.tab_apps_img),
				(ImageView) findViewById(R.id.tab_mine_img) };
		tabTexts = new TextView[] { (TextView) findViewById(R.id.tab_home_text),
				(TextView) findViewById(R.id.tab_apps_text),
				(TextView) findViewById(R.id.tab_mine_text) };
		int[] tabIds = { R.id.tab_home, R.id.tab_apps, R.id.tab_mine };
		for (int i = 0; i < tabIds.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own tab number.
			final int index = i;
			findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		// With no "tab" extra the activity opens on tab 0, the home page.
		showTab(getIntent().getIntExtra("tab", 0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see its tab extra rather than the launch
		// one.
		setIntent(intent);
		// 推送打开时 tab=2（我的）
		showTab(intent.getIntExtra("tab", 0));
	}

	/**
	 * 显示标签页，每次新建Fragment（“我的”页随登录状态变化）
	 * 
	 * @param index
	 *            0 首页，1 应用，2 我的
	 */
	private void showTab(int index) {
		String[] titles = { Constant.FRAGMENT_FLAG_HOME, Constant.FRAGMENT_FLAG_APPS,
				Constant.FRAGMENT_FLAG_MINE };
		String[] icons = { Constant.HOME_BTN_ICON_URL, Constant.APP_BTN_ICON_URL,
				Constant.MINE_BTN_ICON_URL };
		String[] selectedIcons = { Constant.HOME_BTN_ICON_URL2, Constant.APP_BTN_ICON_URL2,
				Constant.MINE_BTN_ICON_URL2 };
		for (int i = 0; i < titles.length; i++) {
			tabTexts[i].setText(titles[i]);
			// Every tab is redrawn, and only the chosen one gets its selected icon, e.g. index 1
			// shows APP_BTN_ICON_URL2 beside the plain home and mine icons.
			bitmapUtils.display(tabImgs[i], i == index ? selectedIcons[i] : icons[i]);
		}
		// Any index other than 1 or 2, negative ones included, falls through to the home fragment.
		if (index == 1) {
			baseFragment = new AppsFragment();
		} else if (index == 2) {
			baseFragment = new MineFragment();
		} else {
			baseFragment = new HomeFragment();
		}
		isIndexPage = true;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.tab_content, baseFragment).commit();
	}

	/**
	 * 显示、隐藏小红点
	 */
	public static void showPoint(boolean show) {
		// Needs a MainActivity to have run onCreate first, because pointView is assigned only
		// there.
		pointView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// 网页可后退时先后退，否则退出
		if (baseFragment.canGoBack()) {
			baseFragment.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描二维码由Activity发起，结果交给当前Fragment
		if (requestCode == 6) {
			baseFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
