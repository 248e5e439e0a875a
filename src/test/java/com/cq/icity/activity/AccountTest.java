/*
 * Exercises the account screens end to end. Each test reaches a screen the way the app does, types
 * into its fields with tap, and presses a button. It then reads the toast, the next started intent
 * or the result handed back. Screens are built with next from the intents found on the previous
 * screen's shadow. Results go back to the caller with receiveResult, so the page on the main
 * screen ends up with the bridge answer. Users needed by the nickname and password tests are
 * created with registered, which posts to the backend's user endpoints before logging in.
 */
package com.cq.icity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cq.icity.AppTest;
import com.cq.icity.R;
import com.cq.icity.service.PreferenceService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 账户: register, login, forgotten password, nickname and password, on the screens against the
 * backend stand-in.
 */
public class AccountTest extends AppTest {

	@Before
	public void phone() {
		// Runs before every test, ahead of any screen being built.
		loginDevice();
	}

	@Test
	public void registerChecksNumberCodeCountdownAndPasswordThenTheUserLogsIn() throws Exception {
		MainActivity main = mainScreen();
		bridge(MainActivity.baseFragment, "{\"func_id\":2}"); // 页面要用户, 无人登录
		// Kept, because the login result must later be delivered against this same request.
		Intent asked = shadowOf(main).getNextStartedActivity();
		LoginActivity login = open(LoginActivity.class, asked);
		RegisterActivity reg = next(login, R.id.sign_in_btn, RegisterActivity.class);
		Button code = (Button) reg.findViewById(R.id.auth_code_btn);
		// Ten digits: refused before any code is sent, so the button stays enabled with its
		// original label.
		tap(reg, R.id.auth_code_btn, R.id.user_name, "1391234000");
		toast("请输入11位手机号");
		assertTrue(code.isEnabled());
		assertEquals("点击获取验证码", code.getText().toString());

		tap(reg, R.id.auth_code_btn, R.id.user_name, "13912340001");
		// Idling runs the first countdown step, which disables the button and shows 60 seconds.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(code.isEnabled());
		assertEquals("60秒后重新获取", code.getText().toString());
		// The code arrives asynchronously and is read from the screen's tempCode field once it is
		// set.
		waitFor(() -> ReflectionHelpers.getField(reg, "tempCode") != null);
		String sms = ReflectionHelpers.getField(reg, "tempCode"); // 短信里的验证码
		// Counting down from 60 in one-second steps, 59 seconds of looper time leave the label at
		// 1 second with the button still disabled; the last second ends the countdown and restores
		// the button and its label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(code.isEnabled());
		assertEquals("1秒后重新获取", code.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(code.isEnabled());
		assertEquals("点击获取验证码", code.getText().toString());

		// Picks a code certain to differ from the sent one: 123456, unless the sent code is
		// 123456, then 654321.
		tap(reg, R.id.next_btn, R.id.verify_code, sms.equals("123456") ? "654321" : "123456");
		toast("验证码错误");
		// Right code but a different number: no next screen may start, and the check uses peek so
		// nothing is taken off the queue.
		tap(reg, R.id.next_btn, R.id.user_name, "13912340009", R.id.verify_code, sms); // 码是发往另一号码的
		assertNull(shadowOf(reg).peekNextStartedActivity());
		// The code field still holds the sent code from the tap above, so restoring the number
		// alone makes the pair valid.
		tap(reg, R.id.next_btn, R.id.user_name, "13912340001");
		// Button 0 makes next skip the tap and only take the intent that the previous tap started.
		RegisterNextActivity more = next(reg, 0, RegisterNextActivity.class);
		assertEquals("13912340001", more.getIntent().getStringExtra("username"));

		int nick = R.id.register_nike_name, pwd = R.id.register_new_password, rep = R.id.register_rep_password;
		// Each row is nickname, password, repeated password and expected toast: an empty password,
		// 5 characters, 21 characters, an empty nickname, and two passwords that differ.
		String[][] refused = {{"n", "", "", "密码不能为空"}, {"n", "12345", "12345", "请输入大于6位的密码"},
				{"n", "123456789012345678901", "123456789012345678901", "请输入小于20位的密码"},
				{"", "abc123", "abc123", "昵称不能为空"}, {"n", "abc123", "abc124", "两次输入的密码不一致"}};
		for (String[] c : refused) {
			tap(more, R.id.register_next_commit, nick, c[0], pwd, c[1], rep, c[2]);
			toast(c[3]);
		}
		// A six-character password with a matching repeat and a non-empty nickname passes every
		// check above.
		tap(more, R.id.register_next_commit, nick, "新人", pwd, "abc123", rep, "abc123");
		toast("注册成功");
		assertTrue(more.isFinishing() && reg.isFinishing()); // 回到来时的登录页
		// Success closes both register screens and starts nothing new, leaving the login screen
		// the page opened to take the login.
		assertNull(shadowOf(more).getNextStartedActivity());
		assertFalse(login.isFinishing());
		Thread.sleep(1000); // 其间用户在填写: the screen's one-second guard reads the wall clock
		tap(login, R.id.ring_up_btn, R.id.login_phone_et, "13912340001", R.id.login_pwd_et, "abc123");
		waitFor(login::isFinishing);
		// The login screen's result code and intent go back to the main screen against the intent
		// it started earlier, as when the system returns from the login screen.
		shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		String page = lastLoaded(MainActivity.baseFragment);
		// The answer reaches the page as a javascript: call of icity_func carrying func_id 2,
		// success and the nickname just registered.
		assertTrue(page, page.startsWith("javascript:icity_func('{\"func_id\":\"2\",\"issucced\":\"true\""));
		assertTrue(page, page.contains("\"username\":\"新人\""));
	}

	@Test
	public void loginRefusesBadInputAndWrongPasswordThenStoresTheUser() throws Exception {
		// Each row is phone, password and expected toast: both empty, ten digits, a 5-character
		// password, and a wrong password for a known number.
		String[][] refused = {{"", "", "用户名或密码不能为空"}, {"1380000000", "123456", "请输入11位手机号"},
				{"13800000001", "12345", "您输入的密码不能小于6位，或者超过20位"},
				{"13800000001", "654321", "用户名或密码错误"}};
		for (String[] c : refused) { // a fresh screen each: the one-second guard reads the wall clock
			LoginActivity login = login();
			tap(login, R.id.ring_up_btn, R.id.login_phone_et, c[0], R.id.login_pwd_et, c[1]);
			toast(c[2]);
			assertFalse(login.isFinishing());
		}
		LoginActivity login = login();
		tap(login, R.id.ring_up_btn, R.id.login_phone_et, "13800000001", R.id.login_pwd_et, "123456");
		waitFor(login::isFinishing);
		// 11 is the result code the login screen returns on success; its result extra carries the
		// JSON the page receives.
		assertEquals(11, shadowOf(login).getResultCode());
		JSONObject r = new JSONObject(result(login));
		assertEquals("2", r.getString("func_id"));
		assertEquals("true", r.getString("issucced"));
		assertEquals("张三", r.getString("username"));
		assertEquals("13800000001", r.getString("phone"));
		// The user's number, password and nickname are also stored in the preferences service.
		Map<String, String> user = PreferenceService.getInstance(app()).getPerferences();
		assertEquals("13800000001", user.get("username"));
		assertEquals("123456", user.get("password"));
		assertEquals("张三", user.get("nickname"));
		// The push alias is set to the phone number.
		assertEquals("13800000001", JPushInterface.getAlias());
	}

	@Test
	public void forgottenPasswordAnswersUnknownAndKnownNumbers() {
		// Built from the intent started by the login screen's forget button.
		ForgetActivity forget = next(login(), R.id.forget_btn, ForgetActivity.class);
		tap(forget, R.id.getpwd_btn, R.id.forget_phone_et, "13900000009");
		// An unknown number keeps the screen open; a known one closes it after the success toast.
		toast("该手机号未注册");
		assertFalse(forget.isFinishing());
		tap(forget, R.id.getpwd_btn, R.id.forget_phone_et, "13800000001");
		toast("密码已通过短信发送至你的手机，请注意查收");
		assertTrue(forget.isFinishing());
	}

	@Test
	public void changeNicknameAnswersThePageAndStoresIt() throws Exception {
		registered("13912340002", "abc123");
		loggedIn("13912340002", "abc123");
		// Opened directly, without an intent, once the user is logged in.
		ChangeNameActivity name = open(ChangeNameActivity.class, null);
		tap(name, R.id.btn_nikename, R.id.et_chang, "新昵称");
		waitFor(name::isFinishing);
		// 13 is the result code for the nickname change, with func_id 27 in the result JSON.
		assertEquals(13, shadowOf(name).getResultCode());
		JSONObject r = new JSONObject(result(name));
		assertEquals("27", r.getString("func_id"));
		assertEquals("true", r.getString("issucced"));
		assertEquals("新昵称", r.getString("nickname"));
		// The new nickname is also written to the icity preferences.
		assertEquals("新昵称", app().getSharedPreferences("icity", 0).getString("nickname", ""));
	}

	@Test
	public void changePasswordChecksTheOldOneAndTheRulesThenLogsInAgain() throws Exception {
		registered("13912340003", "abc123");
		loggedIn("13912340003", "abc123");
		int old = R.id.et_old_pwd, np = R.id.et_new_pwd, rep = R.id.et_new__pwd;
		// Each row is old password, new password, repeat and expected toast, checking in turn a
		// wrong old password, a repeat that differs and a 5-character new password.
		String[][] refused = {{"abc124", "xyz789", "xyz789", "您输入的旧密码错误！"},
				{"abc123", "xyz789", "xyz788", "两次输入的新密码不一致"}, {"abc123", "xyz78", "xyz78", "密码长度不能低于六位"}};
		for (String[] c : refused) { // a fresh screen each: the one-second guard reads the wall clock
			ChangePwdActivity pwd = open(ChangePwdActivity.class, null);
			tap(pwd, R.id.btn_pwd_commit, old, c[0], np, c[1], rep, c[2]);
			toast(c[3]);
		}
		ChangePwdActivity pwd = open(ChangePwdActivity.class, null);
		tap(pwd, R.id.btn_pwd_commit, old, "abc123", np, "xyz789", rep, "xyz789");
		toast("密码更新成功,请重新登录");
		// After the change the stored username is cleared, so the user must log in again.
		assertEquals("", app().getSharedPreferences("icity", 0).getString("username", ""));
		// The screen starts the login screen itself; button 0 only takes that intent.
		LoginActivity login = next(pwd, 0, LoginActivity.class);
		tap(login, R.id.ring_up_btn, R.id.login_phone_et, "13912340003", R.id.login_pwd_et, "xyz789");
		waitFor(login::isFinishing);
		// The new password is accepted for the same number.
		assertEquals(11, shadowOf(login).getResultCode());
	}

	private static LoginActivity login() {
		return open(LoginActivity.class, null);
	}

	/**
	 * Accepts a null intent for screens opened without one.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent in) {
		return Robolectric.buildActivity(c, in).setup().get();
	}

	/** Types the texts (view id, text, ...) and taps the button. */
	private static void tap(Activity a, int button, Object... idText) {
		// Pairs are read two at a time, id then text, and all of them are set before the click; an
		// odd count or wrong types ends in an exception.
		for (int i = 0; i < idText.length; i += 2) {
			((TextView) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
		}
		a.findViewById(button).performClick();
	}

	/** Taps the button (if any), then opens the screen it started as the system would. */
	private static <T extends Activity> T next(Activity from, int button, Class<T> c) {
		// Resource ids are never 0, so 0 stands for no tap.
		if (button != 0) {
			tap(from, button);
		}
		// Takes the intent off the queue; if nothing was started, the test fails here.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return open(c, in);
	}

	private static void toast(String text) {
		try {
			// Toasts may follow asynchronous replies, so this waits for the expected text.
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// If the wait times out, the equality assertion fails instead, so the message shows
			// both the expected and the latest toast text.
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}

	private static String result(Activity a) {
		// The JSON answer for the page is carried in the result intent's result extra.
		return shadowOf(a).getResultIntent().getStringExtra("result");
	}

	/** A user the stand-in knows, registered as the register screens do (code, then the user). */
	private static void registered(String name, String pwd) throws Exception {
		// The nickname is always n; the tests that use this only need the number and the password.
		String json = "{\"username\":\"" + name + "\",\"password\":\"" + pwd + "\",\"nickname\":\"n\"}";
		// validCode is posted before regist, the order the register screens use.
		for (String path : new String[] {"validCode", "regist"}) {
			// The port comes from the backend.port system property, or 18089 when it is unset.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ Integer.getInteger("backend.port", 18089) + "/icity/user/" + path + ".html").openConnection();
			// setDoOutput makes the request a POST whose form body is json= followed by the
			// encoded JSON.
			c.setDoOutput(true);
			c.getOutputStream().write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
			// Any status other than 200 fails; the response body is closed unread to release the
			// connection.
			assertEquals(200, c.getResponseCode());
			c.getInputStream().close();
		}
	}
}
