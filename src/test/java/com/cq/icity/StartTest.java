/*
 * Drives the app's start in Robolectric the way a device would. The launcher screen is built with
 * every requested permission granted, and the test waits for it to finish. Each intent a screen
 * starts is then used to build the next screen: first the guide, then the main screen. The guide's
 * version check is tested on its own by writing the load preferences before building it. The
 * splash image's link and skip button are tested on a launcher screen kept alive through a
 * controller. describe turns the main screen's view tree into text, so the assertion and the
 * printed output read the same lines.
 */
package com.cq.icity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cq.icity.activity.GuideActivity;
import com.cq.icity.activity.LaunchActivity;
import com.cq.icity.activity.MainActivity;
import com.cq.icity.util.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, as a device runs it: the launcher screen with the manifest's permissions granted,
 * the splash time, the guide, the main screen. It prints what the main screen shows; the README's
 * start command runs this class alone.
 */
public class StartTest extends AppTest {

	@Test
	public void startGoesFromSplashThroughGuideToMainScreenWithMenuTabs() throws Exception {
		// Reads the permissions the package info lists as requested and grants all of them, as on
		// a device where the user accepted each prompt.
		shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(
				app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Cleared before the launch so the wait below can pass only after the launcher screen
		// writes this icon address again; a value left by an earlier test would end the wait at
		// once.
		Constant.HOME_BTN_ICON_URL2 = "";
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		final ShadowActivity splash = shadowOf(launch);
		// the splash time passes and the menu's tabs have arrived
		waitFor(() -> launch.isFinishing() && Constant.HOME_BTN_ICON_URL2.endsWith("/img/home_on.png"));
		// getNextStartedActivity takes the intent off the shadow's queue, so this is the one the
		// launcher screen started when its wait ended.
		Intent toGuide = splash.getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

		// Built from the intent the launcher started, as the system would start it.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.load_aty_content_vp);
		assertEquals(4, pages.getAdapter().getCount());
		// Index 3 is the last of the four pages; idling the main looper runs the posted work that
		// puts that page in place before the taps.
		pages.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// Every child of the pager is tapped, because child order need not match page order; the
		// started intent is read only once afterwards, so taps that start nothing do no harm.
		for (int i = 0; i < pages.getChildCount(); i++) {
			pages.getChildAt(i).performClick(); // only the last page answers a tap
		}
		Intent toMain = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

		// Idling after setup runs the posted loads, so the WebView has its address before the tree
		// is described.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder screen = new StringBuilder();
		describe(main.getWindow().getDecorView(), screen);
		System.out.println("== the main screen shows ==\n" + screen);
		// The whole description is the failure message, so a missing tab title or page address
		// shows what the screen held instead.
		assertTrue(screen.toString(), screen.indexOf("首页") >= 0 && screen.indexOf("应用") >= 0
				&& screen.indexOf("我的") >= 0 && screen.indexOf("page: " + Constant.URL.INDEX) >= 0);
	}

	@Test
	public void splashImageOpensItsLinkAndSkipEndsTheWait() throws Exception {
		// The controller is kept so the screen can later be moved through its lifecycle, as when
		// the user comes back from the opened link.
		ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
		LaunchActivity launch = c.get();
		final ImageView img = (ImageView) launch.findViewById(R.id.iv_launch);
		// Taken before the image loads, so the 2.5 s bound below covers the loading, the link tap,
		// the return and the skip.
		long start = System.currentTimeMillis();
		// The splash image loads asynchronously, so the tap is made only once it has arrived.
		waitFor(() -> img.getDrawable() != null);
		img.performClick();
		Intent link = shadowOf(launch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://203.0.113.10/icity/index.html", link.getDataString());
		c.pause().stop().restart().start().resume(); // 从链接返回
		launch.findViewById(R.id.jumpButton).performClick();
		// peek leaves the intent in the queue, so the assertion below can take it with
		// getNextStartedActivity.
		waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertEquals(GuideActivity.class.getName(),
				shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// The first intent has already been taken; waiting 300 ms gives any timer still pending on
		// the screen time to start another one, which would show up here.
		Thread.sleep(300);
		assertEquals(null, shadowOf(launch).getNextStartedActivity()); // 引导页只开一次
	}

	@Test
	public void guideShowsForANewVersionAndIsSkippedOnceSeen() {
		SharedPreferences sp = app().getSharedPreferences(app().getString(R.string.sp_load), 0);
		// Stores key_first as false and current_code as 0; with these values the guide starts
		// nothing and stays on its pages.
		sp.edit().putBoolean(app().getString(R.string.key_first), false).putInt("current_code", 0).commit();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(null, shadowOf(guide).getNextStartedActivity());
		// Only current_code changes, to 1; a guide built now forwards straight to the main screen
		// and finishes itself.
		sp.edit().putInt("current_code", 1).commit();
		guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	/** The visible texts and page addresses of a view tree, one a line. */
	static void describe(View v, StringBuilder out) {
		// An invisible view returns before the recursion, so its whole subtree is left out even if
		// its children are marked visible.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A WebView is reported by the last address loaded into it rather than by text, since its
		// content is not made of views.
		if (v instanceof WebView) {
			out.append("page: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Buttons are TextViews too, so tab and button labels are listed; empty texts add no
			// line.
			out.append(((TextView) v).getText()).append('\n');
		}
		// Children are visited depth first in index order, so the output follows the layout's
		// order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
