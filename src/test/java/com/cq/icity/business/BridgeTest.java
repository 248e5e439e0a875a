/*
 * Robolectric tests that drive the main screen's web bridge the way its page does. Each test
 * builds a JSON call with call(), which hands it to the shown fragment through AppTest's bridge().
 * The test then checks what the app did: activities started, dialogs, sensor listeners, speech,
 * toasts, and the javascript: URL last loaded into the fragment's WebView. showMain runs before
 * every test and fills the three fields. toPage turns the loaded URL back into the JSON the page
 * would receive. Started activities are popped one at a time from the shadow, so each test checks
 * a call's activity before making the next call.
 */
package com.cq.icity.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.cq.icity.AppTest;
import com.cq.icity.activity.CaptureActivity;
import com.cq.icity.activity.ChangeNameActivity;
import com.cq.icity.activity.ChangePwdActivity;
import com.cq.icity.activity.LoginActivity;
import com.cq.icity.activity.MainActivity;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.util.Constant;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The web-bridge calls, each delivered to the main screen's shown fragment as its page makes them. */
public class BridgeTest extends AppTest {
	private MainActivity main;
	private BaseFragment f;
	private ShadowActivity screen;

	/**
	 * Runs before each test, so every test starts from a freshly shown main screen.
	 */
	@Before
	public void showMain() {
		main = mainScreen();
		// MainActivity.baseFragment is static, so it is read only after mainScreen() has shown the
		// screen, giving that screen's fragment.
		f = MainActivity.baseFragment;
		screen = shadowOf(main);
	}

	/** The page's call: func_id plus key/value pairs. */
	private void call(int id, Object... kv) throws Exception {
		// func_id goes in as a number; the replies checked below carry it back as a string such as
		// "6".
		JSONObject o = new JSONObject().put("func_id", id);
		// kv must alternate String keys and values. An odd count fails at kv[i + 1], and a
		// non-String key fails the cast. For example, call(24, "play_flag", 1) sends
		// {"func_id":24,"play_flag":1}.
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		// The test fails at once if bridge() does not return true for the call.
		assertTrue(bridge(f, o.toString()));
	}

	/**
	 * Encodes text as the page would send it. A space becomes '+' and '&' becomes %26, so the
	 * tests also check that the app decodes both.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The JSON last handed to the page's js function fn, read back as JS reads its '...' literal. */
	private JSONObject toPage(String fn) throws Exception {
		// The reply must be exactly javascript:fn('...'). The loop copies the text between the
		// prefix and the closing "')".
		String js = lastLoaded(f), pre = "javascript:" + fn + "('";
		assertTrue(js, js.startsWith(pre) && js.endsWith("')"));
		StringBuilder s = new StringBuilder();
		for (int i = pre.length(); i < js.length() - 2; i++) {
			char c = js.charAt(i);
			// An unescaped single quote would end the JS string literal early, so it fails the
			// test.
			assertTrue(js, c != '\'');
			// Each backslash is dropped and the next character is kept as it is. So \' gives ' and
			// \\ gives \, which is how JS reads those escapes.
			s.append(c == '\\' ? js.charAt(++i) : c);
		}
		return new JSONObject(s.toString());
	}

	private ShadowActivity.IntentForResult startedForResult(Class<?> cls, int code) {
		// Pops the next start-for-result, so a second call to this consumes the following one.
		ShadowActivity.IntentForResult r = screen.getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		// For example, a request code of 0x1000B passes as 11. The QR test compares its code of 6
		// directly, without this mask.
		assertEquals(code, r.requestCode & 0xffff); // fragment requests carry its index above 16 bits
		return r;
	}

	@Test
	public void userInfoLogoutThenLoginOrNotLoggedIn() throws Exception {
		loggedIn("13800000001", "123456");
		f.getContentWv().loadUrl("http://other.example/a.html"); // 别站的页面: 不给用户
		// Called from a page on another site, func 2 loads no reply, so the last loaded URL is
		// still that page.
		call(2);
		assertEquals("http://other.example/a.html", lastLoaded(f));
		f.getContentWv().loadUrl(Constant.URL.INDEX);
		// From the page at Constant.URL.INDEX, the same call answers with the logged-in user's
		// data.
		call(2);
		JSONObject user = toPage("icity_func");
		assertEquals("true", user.getString("issucced"));
		assertEquals("nick", user.getString("username"));
		assertEquals("13800000001", user.getString("phone"));

		// Logout clears username in the "icity" preferences and starts LoginActivity for result
		// with code 11.
		call(33);
		assertNull(app().getSharedPreferences("icity", 0).getString("username", null));
		startedForResult(LoginActivity.class, 11);

		// With is_login false, the page is told issucced "false" and no login screen is started,
		// as the null check below confirms.
		call(2, "is_login", false);
		assertEquals("false", toPage("icity_func").getString("issucced"));
		assertNull(screen.getNextStartedActivityForResult());
	}

	@Test
	public void alertsShowDecodedTitleAndInfo() throws Exception {
		// The title carries a space and the info an '&'. The dialog must show both decoded.
		call(4, "title", enc("提示 1"), "info", enc("已保存&完成"));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("提示 1", d.getTitle().toString());
		assertEquals("已保存&完成", d.getMessage().toString());
		// Func 28 takes only msg, so only the dialog's message is checked.
		call(28, "msg", enc("无标题 消息"));
		assertEquals("无标题 消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void smsCallShareVideoOpenTheirApps() throws Exception {
		call(6, "phone_num", "10086", "content", "查询话费");
		// The SMS screen is opened with ACTION_SENDTO to an smsto: address, with the text in
		// sms_body. The page is still answered afterwards.
		Intent sms = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:10086"), sms.getData());
		assertEquals("查询话费", sms.getStringExtra("sms_body"));
		assertEquals("6", toPage("icity_func").getString("func_id"));

		call(7, "tel", "023123");
		Intent tel = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, tel.getAction()); // 用户在拨号盘上确认
		assertEquals(Uri.parse("tel:023123"), tel.getData());
		assertEquals("7", toPage("icity_func").getString("func_id"));

		// share_ico is empty. The text and title go on a send intent that the chooser carries in
		// EXTRA_INTENT.
		call(8, "share_info", enc("爱重庆 好去处"), "share_title", enc("分享 标题"), "share_ico", "");
		Intent chooser = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("爱重庆 好去处", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("分享 标题", send.getStringExtra(Intent.EXTRA_SUBJECT));

		call(17, "video_url", "http://127.0.0.1/v.mp4", "web_url", "");
		Intent video = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/v.mp4"), video.getData());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void loginPasswordAndNicknameScreens() throws Exception {
		// Funcs 13 and 29 start their screens plainly, not for result.
		call(13);
		assertEquals(LoginActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		call(29);
		assertEquals(ChangePwdActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		call(27);
		ShadowActivity.IntentForResult r = startedForResult(ChangeNameActivity.class, 13);
		String result = "{\"func_id\":\"27\",\"issucced\":\"true\",\"nickname\":\"新名\"}";
		// The JSON in the "result" extra is handed back as the change-name screen's result. Its
		// nickname must reach the page.
		screen.receiveResult(r.intent, 13, new Intent().putExtra("result", result));
		assertEquals("新名", toPage("icity_func").getString("nickname"));
	}

	@Test
	public void contactsJoinNameNumberOrFailWhenNone() throws Exception {
		// A one-slot array, so the provider class below reads whichever cursor the test last put
		// in the slot.
		final MatrixCursor[] people = { new MatrixCursor(new String[] { "_id", "display_name" }) };
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DeviceProvider() {
			@Override
			public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
				// Any query other than phone numbers gets the contact list. Phone queries get two
				// numbers only when the selection is exactly the contact_id=7 condition.
				if (!uri.equals(Phone.CONTENT_URI)) {
					return people[0];
				}
				MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
				if ((Phone.CONTACT_ID + "=7").equals(sel)) {
					c.addRow(new Object[] { "13800000001" });
					c.addRow(new Object[] { "023123" });
				}
				return c;
			}
		});
		call(9);
		// With no contacts, the call answers issucced "false".
		assertEquals("false", toPage("icity_func").getString("issucced"));

		people[0] = new MatrixCursor(new String[] { "_id", "display_name" });
		people[0].addRow(new Object[] { 7, "张三" });
		call(9);
		JSONObject o = toPage("icity_func");
		assertEquals("true", o.getString("issucced"));
		// Each number of the one contact becomes name-number, joined by ';'. Here that is one name
		// with two numbers.
		assertEquals("张三-13800000001;张三-023123", o.getString("phone_num"));
	}

	@Test
	public void shakeCountsAStrongMoveAgainstTheLastDirection() throws Exception {
		SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must exist in the shadow manager before the call, or the fragment has
		// no sensor to register for.
		shadow.addSensor(acc);
		call(11);
		assertTrue(shadow.hasListener(f, acc));
		String before = lastLoaded(f);
		// x is -20 here and +20 next. z stays at 9.8, the usual resting gravity.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { -20, 0, 9.8f }).build());
		assertEquals(before, lastLoaded(f)); // same direction as the start: no shake yet
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 20, 0, 9.8f }).build());
		JSONObject o = toPage("icity_func");
		assertEquals("11", o.getString("func_id"));
		assertEquals("1", o.getString("shake_num"));
		// After the one counted shake, the fragment unregisters itself.
		assertFalse(shadow.hasListener(f));
	}

	@Test
	public void deviceIdVersionNetworkAdviceFunc34AndCache() throws Exception {
		// Reading the device id needs READ_PHONE_STATE. The reply carries it under the key "imsi".
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		call(19);
		assertEquals("860000000000001", toPage("icity_func").getString("imsi"));

		call(20);
		JSONObject v = toPage("icity_func");
		assertEquals("true", v.getString("issucced"));
		assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode,
				v.getInt("version_code"));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		call(98);
		// Network state goes to the page's network_func, not icity_func, as the string "true" or
		// "false".
		assertEquals("true", toPage("network_func").getString("isWifi"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		call(98);
		assertEquals("false", toPage("network_func").getString("isWifi"));

		call(14);
		assertEquals("14", toPage("icity_func").getString("func_id"));
		// An empty url array is answered with an empty JS string, which is not JSON, so the raw
		// URL is compared instead of using toPage.
		call(34, "url", new org.json.JSONArray());
		assertEquals("javascript:icity_func('')", lastLoaded(f));

		// Func 99 stores the value under "bus". Func 100 returns it with the key itself as the
		// field name.
		call(99, "key", "bus", "value", "346路");
		call(100, "key", "bus");
		JSONObject c = toPage("icity_func");
		assertEquals("100", c.getString("func_id"));
		assertEquals("346路", c.getString("bus"));
	}

	@Test
	public void speechPlaysPausesAndResumes() throws Exception {
		call(24, "play_flag", 1); // 未播放: 无可暂停
		// Both flags come before anything was spoken and must not fail the call.
		call(24, "play_flag", 2);
		// Flag 0 speaks speech_content.
		call(24, "speech_content", "前方到站", "play_flag", 0);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("前方到站", tts.getLastSpokenText());
		call(24, "play_flag", 1);
		// Flag 1 stops the speech.
		assertTrue(tts.isStopped());
		call(24, "play_flag", 2);
		assertFalse(tts.isStopped());
		// Flag 2 speaks again, so two entries were spoken in all.
		assertEquals(2, tts.getSpokenTextList().size());
	}

	@Test
	public void openAppStartsItsLauncherOrTheBrowser() throws Exception {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		ComponentName bus = new ComponentName("com.example.bus", "com.example.bus.Main");
		// The package gets an activity with a MAIN/LAUNCHER filter, so the app can find its
		// launcher.
		pm.addActivityIfNotPresent(bus);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(bus, launcher);
		call(37, "package_name", "com.example.bus", "url", "http://127.0.0.1/bus.apk");
		// The start comes later rather than within call(), so the test polls for it.
		waitFor(() -> screen.peekNextStartedActivity() != null);
		assertEquals(bus, screen.getNextStartedActivity().getComponent());

		call(37, "package_name", "com.example.none", "url", "http://127.0.0.1/none.apk");
		waitFor(() -> screen.peekNextStartedActivity() != null);
		Intent web = screen.getNextStartedActivity();
		// A package that is not installed makes the app open the given url in the browser package
		// instead.
		assertEquals("com.android.browser", web.getComponent().getPackageName());
		assertEquals(Uri.parse("http://127.0.0.1/none.apk"), web.getData());
	}

	@Test
	public void qrScanResultReachesThePageAsAValidJsString() throws Exception {
		call(22);
		ShadowActivity.IntentForResult r = screen.getNextStartedActivityForResult();
		// Func 22 opens the scanner for result with code 6.
		assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(6, r.requestCode);
		// The text holds a single quote, double quotes and a backslash, each of which must be
		// escaped in the JS literal. toPage checks that escaping and undoes it.
		String text = "it's \"q\" C:\\x";
		screen.receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("result", text));
		JSONObject o = toPage("icity_func");
		assertEquals("22", o.getString("func_id"));
		assertEquals(text, o.getString("decode_content"));
	}

	@Test
	public void paymentOrderIsPaidOnlyWithTheMerchantsKey() throws Exception {
		// The order is placed as a logged-in user.
		loggedIn("13800000001", "123456");
		// The merchant id and key come from the same resource the backend loads, so the order is
		// signed with the key the server checks against.
		JSONObject m = new JSONObject(new String(BackendServer.class.getResourceAsStream("merchant.json")
				.readAllBytes(), StandardCharsets.UTF_8));
		Object[] order = { "unit_price", 19.9, "discount", 0.5, "order_count", 2, "merchant_no",
				m.getString("merchantId"), "merchantpwd", "pwd", "notify_url", "http://127.0.0.1/notify",
				"out_order_id", "A100", "goods_desc", enc("公交卡充值"), "key", m.getString("key") };
		call(23, order);
		// The reply arrives on another thread, so the test waits for the toast rather than
		// checking it at once.
		waitFor(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("19.9", ((MyWebViewClient) shadowOf(f.getContentWv()).getWebViewClient()).orderamt); // 元, from 1990 fen
		// The last value is the key. With a wrong key, the same order must end in the failure
		// toast.
		order[order.length - 1] = "WRONGKEY";
		call(23, order);
		waitFor(() -> "下单失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void closeAnswersThePageThenEndsTheScreenAndProcess() throws Exception {
		SecurityManager old = System.getSecurityManager();
		// Allows every other check but turns System.exit into a SecurityException, so the exit
		// ends only call() instead of the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			call(15);
			fail("the process was not ended");
		} catch (SecurityException e) {
			// The message shows that the process exited with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The previous manager is put back even when the exit check does not fire.
			System.setSecurityManager(old);
		}
		// The page was answered before the exit, and the screen is finishing.
		assertEquals("15", toPage("icity_func").getString("func_id"));
		assertTrue(main.isFinishing());
	}
}
