/*
 * Checks how the main screen behaves as the page drives it. Tab taps change the loaded address and
 * the tab icons. Bridge calls delivered to the current fragment set the head bar and the red dot.
 * Back presses walk the WebView's history. Many checks read state the screens keep in static
 * fields (MainActivity.baseFragment, headPanel and NewFramentActivity.headPanel), so each read
 * comes after the screen that sets them was built. call wraps JSON in the bridge address the page
 * uses, and network sets the connectivity manager's active network.
 */
package com.cq.icity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cq.icity.AppTest;
import com.cq.icity.R;
import com.cq.icity.business.MyWebChromeClient;
import com.cq.icity.layout.HeadControlPanel;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.util.Constant;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;

/** The main screen: tabs, pages, history, red dot, head bar, new windows and the reload image. */
public class MainScreenTest extends AppTest {
	/**
	 * Site prefix from which the expected page and image addresses are built.
	 */
	private static final String SITE = "http://203.0.113.10/icity/";

	@Test
	public void tabsShowTitlesIconsAndTheirPages() {
		// 图标地址如启动页从 menu.html 读到的
		Constant.HOME_BTN_ICON_URL = SITE + "img/home.png";
		// Set before the screen is built so the tabs load these addresses; each tab has an
		// unselected image and a selected one ending in _on.
		Constant.APP_BTN_ICON_URL = SITE + "img/apps.png";
		Constant.MINE_BTN_ICON_URL = SITE + "img/mine.png";
		Constant.HOME_BTN_ICON_URL2 = SITE + "img/home_on.png";
		Constant.APP_BTN_ICON_URL2 = SITE + "img/apps_on.png";
		Constant.MINE_BTN_ICON_URL2 = SITE + "img/mine_on.png";
		MainActivity main = mainScreen();
		assertEquals(Constant.FRAGMENT_FLAG_HOME, text(main, R.id.tab_home_text));
		assertEquals(Constant.FRAGMENT_FLAG_APPS, text(main, R.id.tab_apps_text));
		assertEquals(Constant.FRAGMENT_FLAG_MINE, text(main, R.id.tab_mine_text));
		// The home tab is selected first, so its page and its _on icon are expected.
		assertEquals(Constant.URL.INDEX, lastLoaded(MainActivity.baseFragment));
		// The page's WebView does not allow file access.
		assertFalse(MainActivity.baseFragment.getContentWv().getSettings().getAllowFileAccess());
		icons(main, "home_on", "apps", "mine");

		// Switching tabs moves the _on image to the chosen tab and gives the others their plain
		// image.
		tab(main, R.id.tab_apps);
		assertEquals(Constant.URL.APPS, lastLoaded(MainActivity.baseFragment));
		icons(main, "home", "apps_on", "mine");
		tab(main, R.id.tab_mine);
		// With no user logged in, the mine tab loads user/-1.html.
		assertEquals(SITE + "user/-1.html", lastLoaded(MainActivity.baseFragment));
		loggedIn("13800000001", "123456");
		tab(main, R.id.tab_mine);
		// Once logged in, it loads the user's number with logined=1 appended.
		assertEquals(SITE + "user/13800000001.html?logined=1", lastLoaded(MainActivity.baseFragment));
		// A cached city is appended to the home address as a city query.
		PreferenceService.getInstance(main).saveCache("city", "cq");
		tab(main, R.id.tab_home);
		assertEquals(Constant.URL.INDEX + "?city=cq", lastLoaded(MainActivity.baseFragment));
	}

	@Test
	public void openedPushShowsTheUsersMessagesOnce() {
		loggedIn("13800000001", "123456");
		// The opened-notification broadcast makes the app start an activity; idling the main
		// looper lets the receiver run first.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		// The main screen built from that intent opens the user's messages page instead of the
		// home page; a tab tap then returns to normal pages.
		assertEquals(SITE + "messages/13800000001.html", lastLoaded(MainActivity.baseFragment));
		tab(main, R.id.tab_mine);
		assertEquals(SITE + "user/13800000001.html?logined=1", lastLoaded(MainActivity.baseFragment));
	}

	@Test
	public void backKeyAndHeadBackGoThroughHistoryThenLeave() {
		MainActivity main = mainScreen();
		WebView wv = MainActivity.baseFragment.getContentWv();
		// Three history entries, with b.html current.
		shadowOf(wv).pushEntryToHistory(Constant.URL.INDEX);
		shadowOf(wv).pushEntryToHistory(SITE + "a.html");
		shadowOf(wv).pushEntryToHistory(SITE + "b.html");
		// Shows the head bar with its back button, which the click below uses.
		bridge(MainActivity.baseFragment, "{\"func_id\":26,\"top_title\":\"b\",\"is_back\":true,\"is_visiable\":true}");
		MainActivity.headPanel.backBtn.performClick();
		assertEquals(SITE + "a.html", wv.getUrl());
		// Reset so the assertion shows that the back key itself sets the flag.
		MyWebChromeClient.isBack = false;
		main.onBackPressed();
		assertEquals(Constant.URL.INDEX, wv.getUrl());
		assertTrue(MyWebChromeClient.isBack);
		// While history remains, the back key goes back and the screen stays; at the first entry
		// it finishes the screen.
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void headBarAndRedDotFollowThePage() {
		MainActivity main = mainScreen();
		BaseFragment page = MainActivity.baseFragment;
		HeadControlPanel head = MainActivity.headPanel;
		View dot = main.findViewById(R.id.tab_point);
		// func 36 toggles the tab's red dot; false makes it GONE, not INVISIBLE.
		bridge(page, "{\"func_id\":36,\"visiable\":true}");
		assertEquals(View.VISIBLE, dot.getVisibility());
		bridge(page, "{\"func_id\":36,\"visiable\":false}");
		assertEquals(View.GONE, dot.getVisibility());

		// An index-page head bar: #FF0000 and #00FF00 parse to Color.RED and Color.GREEN, the left
		// button shows leftText, and the two taps load leftJs and rightJs as javascript:
		// addresses.
		bridge(page, "{\"func_id\":26,\"indexPage\":true,\"top_title\":\"首页\",\"is_visiable\":true,"
				+ "\"textColor\":\"#FF0000\",\"background-color\":\"#00FF00\",\"leftText\":\"重庆\","
				+ "\"leftJs\":\"city()\",\"is_rightImg\":true,\"rightImg\":\"" + SITE + "img/mine.png\",\"rightJs\":\"scan()\"}");
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals("首页", head.mMidleTitle.getText().toString());
		assertEquals(Color.RED, head.mMidleTitle.getCurrentTextColor());
		assertEquals(Color.GREEN, ((ColorDrawable) head.getBackground()).getColor());
		assertEquals("重庆", head.localBtn.getText().toString());
		head.localBtn.performClick();
		assertEquals("javascript:city()", lastLoaded(page));
		head.funcImgBtn.performClick();
		assertEquals("javascript:scan()", lastLoaded(page));
		// The right image loads from rightImg asynchronously.
		waitFor(() -> head.funcImgBtn.getDrawable() != null);
		// Missing color keys still let the other fields update.
		bridge(page, "{\"func_id\":26,\"indexPage\":true,\"is_visiable\":true,\"leftText\":\"渝北\"}"); // 未给颜色
		assertEquals("渝北", head.localBtn.getText().toString());

		// A non-index page: the left and image buttons are hidden, is_back false hides the back
		// button and is_share shows the share button.
		bridge(page, "{\"func_id\":26,\"top_title\":\"资讯\",\"is_back\":false,\"is_share\":true,\"is_visiable\":true,"
				+ "\"share_info\":\"好文 " + SITE + "apps.html\",\"share_title\":\"分享\"}");
		assertEquals("资讯", head.mMidleTitle.getText().toString());
		assertEquals(View.GONE, head.localBtn.getVisibility());
		assertEquals(View.GONE, head.funcImgBtn.getVisibility());
		assertEquals(View.GONE, head.backBtn.getVisibility());
		assertEquals(View.VISIBLE, head.shareBtn.getVisibility());
		head.shareBtn.performClick();
		// Share starts a chooser wrapping an ACTION_SEND intent whose text begins with share_info.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("好文 " + SITE + "apps.html"));
		// is_visiable false hides the whole bar.
		bridge(page, "{\"func_id\":26,\"top_title\":\"x\",\"is_visiable\":false}");
		assertEquals(View.GONE, head.getVisibility());
	}

	@Test
	public void blankTargetLinkOpensNewWindowWithItsOwnBridge() throws Exception {
		MainActivity main = mainScreen();
		WebView wv = MainActivity.baseFragment.getContentWv();
		// A plain site link returns false and stays in the WebView; the same site with
		// target=_blank returns true and starts NewFramentActivity with that link.
		assertFalse(go(wv, SITE + "apps.html"));
		String link = SITE + "index.html?target=_blank";
		assertTrue(go(wv, link));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(NewFramentActivity.class.getName(), opened.getComponent().getClassName());
		NewFramentActivity win = Robolectric.buildActivity(NewFramentActivity.class, opened).setup().get();
		WebView nw = (WebView) win.findViewById(R.id.main_web_view);
		assertEquals(link, shadowOf(nw).getLastLoadedUrl());
		nw.loadUrl("http://other.example/a.html"); // 别站的页面: 桥不应答
		go(nw, call("{\"func_id\":2,\"is_login\":false}"));
		// The last loaded address is still the other host's page, so no answer was loaded.
		assertEquals("http://other.example/a.html", shadowOf(nw).getLastLoadedUrl());

		nw.loadUrl(link);
		go(nw, call("{\"func_id\":2,\"is_login\":false}"));
		// Back on the site, func 2 with is_login false answers issucced false without opening
		// anything.
		assertEquals("javascript:icity_func('{\"func_id\":\"2\",\"issucced\":\"false\"}')", shadowOf(nw).getLastLoadedUrl());
		go(nw, call("{\"func_id\":2}")); // 无人登录: 登录页, 登录后结果回到本窗口的页面
		loginDevice();
		// The login screen is taken from the new window's queue, not the main screen's.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(win).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.login_phone_et)).setText("13800000001");
		((TextView) login.findViewById(R.id.login_pwd_et)).setText("123456");
		login.findViewById(R.id.ring_up_btn).performClick();
		waitFor(login::isFinishing);
		// The result goes to the window against the login screen's own intent, and the window
		// hands the user to its page.
		shadowOf(win).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		String user = "icity_func('{\"func_id\":\"2\",\"issucced\":\"true\",\"username\":\"张三\",\"phone\":\"13800000001\"";
		assertTrue(shadowOf(nw).getLastLoadedUrl().contains(user));
		// Once a user is logged in, func 2 answers with that user directly.
		go(nw, call("{\"func_id\":2}"));
		assertTrue(shadowOf(nw).getLastLoadedUrl().contains(user));
		// func 4 shows an alert with the given title and info.
		go(nw, call("{\"func_id\":4,\"title\":\"提示\",\"info\":\"已保存\"}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("已保存", shadowOf(dialog).getMessage().toString());
		// func 13 opens the login screen even with a user logged in.
		go(nw, call("{\"func_id\":13}"));
		assertEquals(LoginActivity.class.getName(), shadowOf(win).getNextStartedActivity().getComponent().getClassName());
		// Here func 26 drives the window's own head panel.
		go(nw, call("{\"func_id\":26,\"top_title\":\"资讯\",\"is_visiable\":true}"));
		assertEquals(View.VISIBLE, NewFramentActivity.headPanel.getVisibility());
		assertEquals("资讯", NewFramentActivity.headPanel.mMidleTitle.getText().toString());
		// func 98 answers through network_func: a connected Wi-Fi network gives isWifi true, and
		// no active network gives false.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		go(nw, call("{\"func_id\":98}"));
		assertTrue(shadowOf(nw).getLastLoadedUrl().startsWith("javascript:network_func('"));
		assertTrue(shadowOf(nw).getLastLoadedUrl().contains("\"isWifi\":\"true\""));
		network(null);
		go(nw, call("{\"func_id\":98}"));
		assertTrue(shadowOf(nw).getLastLoadedUrl().contains("\"isWifi\":\"false\""));
	}

	@Test
	public void loadErrorOfflineShowsReloadImageThatReloads() {
		mainScreen();
		BaseFragment page = MainActivity.baseFragment;
		WebView wv = page.getContentWv();
		ImageView reload = page.getReLoadView();
		// Error -2 while a network is active leaves the reload image hidden.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net error", Constant.URL.INDEX);
		assertEquals(View.GONE, reload.getVisibility());
		network(null);
		// The same error with no active network shows it.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net error", Constant.URL.INDEX);
		assertEquals(View.VISIBLE, reload.getVisibility());
		shadowOf(wv).pushEntryToHistory(SITE + "a.html"); // 出错的页面
		// Tapping hides the image again and reloads the current history entry.
		reload.performClick();
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(SITE + "a.html", lastLoaded(page));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Idling runs the work the tap posted, so the new page address is set before the caller reads
	 * it.
	 */
	private static void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until each tab shows the named backend image. */
	private static void icons(final MainActivity main, String... names) {
		// Tab image ids in home, apps, mine order, matching the order of names.
		final int[] ids = { R.id.tab_home_img, R.id.tab_apps_img, R.id.tab_mine_img };
		for (int i = 0; i < ids.length; i++) {
			// The expected image is decoded from the backend server's own class resources and
			// compared pixel by pixel with sameAs; the wait covers the asynchronous load.
			final Bitmap want = BitmapFactory.decodeStream(
					BackendServer.class.getResourceAsStream("img/" + names[i] + ".png"));
			final int id = ids[i];
			waitFor(() -> {
				ImageView v = (ImageView) main.findViewById(id);
				return v.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(want);
			});
		}
	}

	private static boolean go(WebView wv, String url) {
		// Returns what navigate reports for the address: true where the app takes over the link.
		return navigate(wv, url);
	}

	private static String call(String json) throws Exception {
		// The JSON is URL-encoded as UTF-8 so quotes, braces and Chinese text survive inside the
		// bridge address.
		return BackendServer.BRIDGE + URLEncoder.encode(json, "UTF-8");
	}

	private static void network(NetworkInfo info) {
		// Null leaves no active network, which the app reads as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}
}
