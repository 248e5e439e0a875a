/*
 * Holds the bottom tab titles, their normal and selected icon URLs and the tab page addresses as
 * mutable statics, which MainActivity.showTab reads on every tab switch.
 */
package com.cq.icity.util;

/**
 * 底部标签的标题、图标和页面地址；默认值在启动页读取 menu.html 后被替换
 */
public class Constant {
	public static String FRAGMENT_FLAG_HOME = "首页";
	public static String FRAGMENT_FLAG_APPS = "应用";
	public static String FRAGMENT_FLAG_MINE = "我的";

	// 未选中的图标
	public static String HOME_BTN_ICON_URL = "http://203.0.113.10/icity/img/home.png";
	public static String APP_BTN_ICON_URL = "http://203.0.113.10/icity/img/apps.png";
	public static String MINE_BTN_ICON_URL = "http://203.0.113.10/icity/img/mine.png";

	// 选中的图标
	public static String HOME_BTN_ICON_URL2 = "http://203.0.113.10/icity/img/home_on.png";
	/**
	 * The suffix 2 marks the selected variant; showTab pairs each title with one icon of each kind
	 * by index.
	 */
	public static String APP_BTN_ICON_URL2 = "http://203.0.113.10/icity/img/apps_on.png";
	public static String MINE_BTN_ICON_URL2 = "http://203.0.113.10/icity/img/mine_on.png";

	/**
	 * Page addresses for the three tabs, kept in a nested class apart from the icons.
	 */
	public static class URL {
		public static String INDEX = "http://203.0.113.10/icity/index.html";
		public static String APPS = "http://203.0.113.10/icity/apps.html";
		public static String MINE = "http://203.0.113.10/icity/user/-1.html";
	}
}
