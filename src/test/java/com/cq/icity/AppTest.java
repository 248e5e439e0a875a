package com.cq.icity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.cq.icity.activity.MainActivity;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in runs on the proxy port that surefire gives the
 * JVM, and each test starts from a fresh process state (the singletons and statics the app keeps).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void freshProcess() {
		synchronized (System.class) {
			if (System.getProperty("backend.up") == null) {
				BackendServer.start(Integer.getInteger("backend.port", 18089));
				System.setProperty("backend.up", "1");
			}
		}
		ReflectionHelpers.setStaticField(PreferenceService.class, "obj", null);
		PreferenceService.getInstance(app()); // as the app's first screen does
		MainActivity.isPushRes = false;
		MainActivity.isIndexPage = false;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds: HTTP replies arrive from other threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The device the login screen reads: the phone permission, and the seed user's own imsi, so logging in leaves the stand-in's user as it was. */
	protected static void loginDevice() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("460001234567890");
	}

	/** Logs the user in as the login screen does after the backend's 200. */
	protected static void loggedIn(String username, String password) {
		app().getSharedPreferences("icity", 0).edit().putString("username", username)
				.putString("password", password).putString("nickname", "nick").commit();
	}

	/** The main screen as the app starts it, on its first tab. */
	protected static MainActivity mainScreen() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** A page's bridge call, delivered as the WebView does: a navigation to a 4-char prefix + JSON. */
	protected static boolean bridge(BaseFragment fragment, String json) {
		try {
			return navigate(fragment.getContentWv(), BackendServer.BRIDGE + URLEncoder.encode(json, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A navigation that the shown page makes, handed to the WebView's client. The host takes the app's
	 * javascript: calls for the page, so the site's page stands there again first, as on a device.
	 */
	protected static boolean navigate(WebView wv, String url) {
		if (String.valueOf(wv.getUrl()).startsWith("javascript:")) {
			ReflectionHelpers.setField(shadowOf(wv), "originalUrl", "http://203.0.113.10/icity/index.html");
		}
		return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	/** A device content provider (contacts, media) set up by a test: it answers queries only. */
	protected abstract static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** What the app last handed to the page (a javascript: URL or a page address). */
	protected static String lastLoaded(BaseFragment fragment) {
		return shadowOf(fragment.getContentWv()).getLastLoadedUrl();
	}
}
