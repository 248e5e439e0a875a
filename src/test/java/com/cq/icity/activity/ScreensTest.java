/*
 * Drives the screens that the page's bridge calls start, each through the app's own path. A JSON
 * call is delivered to the main screen's fragment, the intent it started (or started for a result)
 * is taken from the main screen's shadow, and the screen is built from that intent. Results come
 * back with receiveResult against the same intent, and pageGets waits until the fragment loads a
 * new address carrying the page's answer. Before every test a content provider is registered under
 * media; it lists the pictures a test adds and answers the scan call. Camera and QR pictures are
 * written into files with ZXing and ImageIO, and the boot broadcast test covers the traffic
 * service.
 */
package com.cq.icity.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cq.icity.AppTest;
import com.cq.icity.R;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.TrafficService;
import com.cq.icity.ui.widget.CommonRequestLoading;
import com.cq.icity.ui.widget.ViewPagerWidget;
import com.cq.icity.util.Constant;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import norrira.video.VideoMiniPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * The screens and helpers that the page's bridge calls open, each reached as the app reaches it:
 * the call delivered to the main screen's fragment, then the intent the app started; and the boot job.
 */
public class ScreensTest extends AppTest {
	/**
	 * Upload endpoint on the local backend; the port comes from backend.port, or 18089 when it is
	 * unset.
	 */
	private static final String UPLOAD = "http://127.0.0.1:" + Integer.getInteger("backend.port", 18089)
			+ "/icity/upload.html";

	/**
	 * A fresh folder for each test's picture files, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MainActivity main;
	private BaseFragment page;
	/**
	 * Read by the provider's query on each call, so pictures added during a test show up in the
	 * next query, in the order they were added.
	 */
	private final List<String> pictures = new ArrayList<String>();

	@Before
	public void onMainScreen() {
		main = mainScreen();
		page = MainActivity.baseFragment;
		// the device's media store: its pictures, and the scan that starting the camera asks for
		ContentProvider media = new DeviceProvider() {
			@Override
			public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
				// The cursor uses the projection asked for, and each row carries only the path, so
				// it fits a one-column query.
				MatrixCursor c = new MatrixCursor(p);
				for (String path : pictures) {
					c.addRow(new Object[] {path});
				}
				return c;
			}

			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle(); // scan_file: the picture keeps its file's address
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		media.attachInfo(app(), info);
		ShadowContentResolver.registerProviderInternal("media", media);
	}

	/** The screen the call opened, started with the app's intent. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen, String json) {
		bridge(page, json);
		// The intent is taken from the main screen, so a call that opened nothing fails here.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	/** What the page got once it changed from before. */
	private String pageGets(final String before) {
		// Compares against the address from before the call, since the answer may arrive only
		// after an upload or request.
		waitFor(() -> !lastLoaded(page).equals(before));
		return lastLoaded(page);
	}

	/** func 1 from the user page, its dialog's album entry: the picking screen started for request 10. */
	private PictureActivity album(String option, int maxSize) {
		// option, when given, must end with a comma; without it the picking screen allows 10
		// pictures, with option false only 1.
		bridge(page, "{\"func_id\":1,\"phototype\":1," + option + "\"uploadUserhead\":true,\"httpurl\":\"" + UPLOAD + "\"}");
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog offers camera and album; only the album entry is tapped.
		assertTrue(d.isShowing() && d.findViewById(R.id.dialog_camera_tv) != null);
		d.findViewById(R.id.dialog_album_tv).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// The support library puts the fragment's index in the upper 16 bits of a request made
		// from a fragment, so masking with 0xffff leaves the code itself, 10.
		assertEquals(10, pick.requestCode & 0xffff);
		assertEquals(maxSize, pick.intent.getIntExtra("maxSize", 0));
		return Robolectric.buildActivity(PictureActivity.class, pick.intent).setup().get();
	}

	/** Confirms the picks and hands the result to the main screen, as the return from the screen does. */
	private String confirm(PictureActivity pics, String picUrl) {
		String before = lastLoaded(page);
		pics.findViewById(R.id.picture_confirm).performClick();
		assertEquals(picUrl, shadowOf(pics).getResultIntent().getStringExtra("picUrl"));
		// Handed back as the system would, against the picking screen's own intent, so the
		// fragment gets it for request 10.
		shadowOf(main).receiveResult(pics.getIntent(), RESULT_OK, shadowOf(pics).getResultIntent());
		return pageGets(before);
	}

	@Test
	public void photoFromAlbumUploadsThePicksAndKeepsASingleOneAsHeadPicture() throws Exception {
		// Two two-byte files; in the media rows, a is at position 0 and b at position 1.
		String a = Files.write(tmp.newFile("a.jpg").toPath(), new byte[] {1, 2}).toString();
		String b = Files.write(tmp.newFile("b.jpg").toPath(), new byte[] {3, 4}).toString();
		pictures.add(a);
		pictures.add(b);
		PictureActivity pics = album("", 10);
		ListView list = (ListView) pics.findViewById(R.id.picture_list);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		String js = confirm(pics, a + "," + b);
		// Both picks are uploaded and their addresses joined by a comma; with more than one pick
		// the head picture stays unset.
		assertTrue(js, js.matches(".*\"issucced\":\"true\".*") && js.matches(".*\"fileurl\":\"upload/\\d+\\.jpg,upload/\\d+\\.jpg\".*"));
		assertEquals("", app().getSharedPreferences("icity", 0).getString("user_head", ""));

		pics = album("\"option\":false,", 1);
		list = (ListView) pics.findViewById(R.id.picture_list);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0); // beyond maxSize: refused
		// The refused pick stays unchecked, and the toast names the limit.
		assertFalse(list.isItemChecked(0));
		assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
		js = confirm(pics, b);
		// The uploaded path is cut out of the answer; the head picture is stored as that path with
		// a leading slash.
		String path = js.replaceAll(".*\"fileurl\":\"(upload/\\d+\\.jpg)\".*", "$1");
		assertEquals("/" + path, app().getSharedPreferences("icity", 0).getString("user_head", ""));
	}

	@Test
	public void photoFromCameraIsCroppedThenUploaded() throws Exception {
		File shot = tmp.newFile("temp.jpg");
		// The fragment's image address points at a file in the test folder, so the camera writes
		// there.
		page.setImageUri(Uri.fromFile(shot)); // the device's /sdcard/temp.jpg
		bridge(page, "{\"func_id\":1,\"phototype\":1,\"httpurl\":\"" + UPLOAD + "\"}");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera_tv).performClick();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Request 2 for the camera, with the fragment bits masked off.
		assertEquals(2, camera.requestCode & 0xffff);
		assertEquals(Uri.fromFile(shot), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A camera result starts the crop for a result; a request code of -1 would mean it was
		// started without one.
		shadowOf(main).receiveResult(camera.intent, RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertTrue("the crop's result must come back", crop.requestCode != -1);
		// Writes a blank picture into the file the crop reads.
		picture(shot, null);
		String before = lastLoaded(page);
		// A directory named head.jpg blocks the file the crop result is written to.
		File head = new File(Environment.getExternalStorageDirectory(), "head.jpg");
		assertTrue(head.mkdirs()); // 存储卡上写不成: 不上传
		// Result 3 is given straight to the fragment; with the write failing, the page gets
		// nothing.
		page.onActivityResult(3, RESULT_OK, null);
		assertEquals(before, lastLoaded(page));
		// Deleting the directory lets the crop's real return write the file and upload it.
		assertTrue(head.delete());
		shadowOf(main).receiveResult(crop.intent, RESULT_OK, null);
		String js = pageGets(before);
		assertTrue(js, js.matches(".*\"issucced\":\"true\".*") && js.matches(".*\"fileurl\":\"upload/\\d+\\.jpg\".*"));
	}

	/** A camera picture: the QR code of text, or none when text is null. */
	private static void picture(File f, String text) throws Exception {
		// The 240 by 240 image matches the matrix size, so each pixel maps to one matrix cell:
		// black where the cell is set, white elsewhere, and all white when text is null.
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) {
				img.setRGB(x, y, m != null && m.get(x, y) ? 0 : 0xffffff);
			}
		}
		// Written as PNG whatever the file's extension, since ImageIO takes the format from its
		// argument.
		ImageIO.write(img, "png", f);
	}

	/** CaptureActivity started with the app's intent; the camera's picture holds text's code. */
	private static CaptureActivity scan(Intent i, String text) throws Exception {
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
		// The capture screen starts the camera itself; the picture is written to the file it named
		// in EXTRA_OUTPUT before the camera result returns.
		IntentForResult camera = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), text);
		shadowOf(c).receiveResult(camera.intent, RESULT_OK, null);
		assertTrue(c.isFinishing());
		return c;
	}

	@Test
	public void qrScanHandsTheDecodedTextToThePage() throws Exception {
		bridge(page, "{\"func_id\":22}");
		IntentForResult s = shadowOf(main).getNextStartedActivityForResult();
		// Request 6, compared without masking.
		assertEquals(6, s.requestCode);
		CaptureActivity c = scan(s.intent, "ICITY-2015");
		assertEquals(RESULT_OK, shadowOf(c).getResultCode());
		shadowOf(main).receiveResult(s.intent, RESULT_OK, shadowOf(c).getResultIntent());
		assertTrue(lastLoaded(page).contains("\"func_id\":\"22\",\"issucced\":\"true\",\"decode_content\":\"ICITY-2015\""));
		// For a blank picture the scan screen ends with RESULT_CANCELED.
		assertEquals(RESULT_CANCELED, shadowOf(scan(s.intent, null)).getResultCode());
	}

	@Test
	public void messagesScreenListsTheUsersMessages() {
		loggedIn("13800000001", "123456");
		final ListView list = (ListView) open(MessageVolleyActivity.class, "{\"func_id\":30}").get()
				.findViewById(R.id.message_list);
		// Taken right after the screen opens, while the request is still running.
		Dialog loading = ShadowDialog.getLatestDialog(); // CommonRequestLoading's mask, shown while the request runs
		assertTrue(loading != null);
		// The adapter is set once the reply arrives; by then the mask is no longer showing.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("欢迎使用智慧城市", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		assertFalse(loading.isShowing());
	}

	@Test
	public void aRequestsReplyLeavesTheQueuesOtherRequestsPending() throws Exception {
		// Port 0 picks a free port; the socket accepts connections into its backlog but never
		// replies, so that request stays pending.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the other request, never answers
			RequestQueue q = Volley.newRequestQueue(main);
			Request<?> other = q.add(new StringRequest("http://127.0.0.1:" + silent.getLocalPort(), r -> {}, null));
			List<String> got = new ArrayList<String>();
			// CommonRequestLoading sends on the same queue; after its reply arrives, the other
			// request must not be cancelled.
			new CommonRequestLoading(main, q).sendRequest(R.string.url_messages, Map.of("json", "{}"), got::add);
			waitFor(() -> !got.isEmpty());
			assertFalse(other.isCanceled());
		}
	}

	@Test
	public void suggestionRefusesEmptyTextAndSendsText() {
		loggedIn("13800000001", "123456");
		final SuggestionActivity s = open(SuggestionActivity.class, "{\"func_id\":31}").get();
		View send = s.findViewById(R.id.btn_suggestion);
		send.performClick();
		// Empty text is refused with a toast and the screen stays open.
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		((EditText) s.findViewById(R.id.et_suggestion)).setText("多建公园");
		send.performClick();
		// With text, the screen finishes and shows the thanks toast.
		waitFor(s::isFinishing);
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appsPageVideoLinkPlaysItsAddressUnderItsNameAboveTheImageStrip() throws Exception {
		// Finds the link whose text is 城市宣传片 in the apps page; group 1 is the URL-encoded JSON
		// after the bridge prefix, up to the closing quote.
		Matcher link = Pattern.compile("href=\"" + BackendServer.BRIDGE + "([^\"]*)\">城市宣传片<")
				.matcher(new String(get(Constant.URL.APPS), "UTF-8")); // 应用页, as the page delivers it
		assertTrue(link.find());
		String json = URLDecoder.decode(link.group(1), "UTF-8");
		JSONObject call = new JSONObject(json);
		// The decoded JSON is delivered just as the page would send it.
		ActivityController<VideoActivity> c = open(VideoActivity.class, json);
		assertEquals("城市宣传片", ((TextView) c.get().findViewById(R.id.infoCommentTextView)).getText().toString());
		VideoMiniPlayer player = (VideoMiniPlayer) c.get().findViewById(R.id.video_aty_video_sv);
		// The player holds vid unchanged, and that address serves a non-empty body.
		assertEquals(call.getString("vid"), ReflectionHelpers.getField(player, "mURL")); // the http path's thread plays it
		assertTrue(get(call.getString("vid")).length > 0);
		ViewPager strip = (ViewPager) c.get().findViewById(R.id.viewpager_main);
		// One image in the strip, showing the call's img address.
		assertEquals(1, strip.getAdapter().getCount());
		assertEquals(call.getString("img"), ((NetworkImageView) strip.getChildAt(0)).getImageURL());
	}

	@Test
	public void imageStripTurnsThroughItsPagesUntilItsScreenIsDestroyed() {
		// A plain Activity hosts the widget, so only the widget's own timer turns the pages.
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		ViewPagerWidget w = new ViewPagerWidget(c.get());
		c.get().setContentView(w);
		w.initViewPageFromLocalImages(Arrays.asList(R.drawable.dot1, R.drawable.dot2, R.drawable.video_ad));
		ViewPager pages = (ViewPager) w.findViewById(R.id.viewpager_main);
		// Three images give pages 0 to 2; reaching 2 and then 0 shows that the strip wraps around.
		waitFor(() -> pages.getCurrentItem() == 2); // a page each 3 s
		waitFor(() -> pages.getCurrentItem() == 0);
		// Destroying the host shuts down the widget's executor.
		c.pause().stop().destroy();
		assertTrue(ReflectionHelpers.<ExecutorService>getField(w, "scheduledExecutorService").isShutdown());
	}

	/** An address fetched as the app fetches it: through the HTTP proxy, from the backend stand-in. */
	private static byte[] get(String url) throws Exception {
		// Any status but 200 fails; the body is read whole.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void liveCameraPlaysUntilBackClosesIt() throws Exception {
		// The name is URL-encoded inside the JSON and shown decoded on the screen.
		ActivityController<CameraActivity> c = open(CameraActivity.class, "{\"func_id\":35,\"url\":\"rtsp://127.0.0.1:8554/camera1\",\"name\":\""
				+ URLEncoder.encode("路口监控", "UTF-8") + "\"}");
		final CameraActivity cam = c.get();
		assertEquals("路口监控", ((TextView) cam.findViewById(R.id.infoCommentTextView)).getText().toString());
		// Playing starts asynchronously; after back and destroy, the flag drops to false.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(cam, "isPlaying"));
		cam.onBackPressed();
		assertTrue(cam.isFinishing());
		c.pause().stop().destroy();
		waitFor(() -> !ReflectionHelpers.<Boolean>getField(cam, "isPlaying"));
	}

	@Test
	public void locationGivesThePageTheLastKnownPositionOrFailure() {
		// Both location permissions are granted, so the first call can fail only because there is
		// no known position.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		bridge(page, "{\"func_id\":3}");
		assertTrue(lastLoaded(page).contains("{\"func_id\":\"3\",\"issucced\":\"false\"}"));
		// A GPS position of 29.56, 106.55 set as last known is answered with both numbers as
		// strings.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(29.56);
		l.setLongitude(106.55);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		bridge(page, "{\"func_id\":3}");
		assertTrue(lastLoaded(page).contains("\"issucced\":\"true\",\"latitude\":\"29.56\",\"longitude\":\"106.55\""));
	}

	@Test
	public void bootStartsTrafficServiceWhoseCountThePageReads() {
		// The boot broadcast starts the traffic service; idling lets the receiver run first.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(TrafficService.class.getName(), started.getComponent().getClassName());
		// Created, then started with flags 0 and start id 1.
		Robolectric.buildService(TrafficService.class, started).create().startCommand(0, 1);
		int uid = app().getApplicationInfo().uid;
		// Received plus sent bytes for the app's uid; func 100 with key traffic must answer with
		// that sum.
		long traffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
		bridge(page, "{\"func_id\":100,\"key\":\"traffic\"}");
		assertTrue(lastLoaded(page).contains("{\"func_id\":\"100\",\"traffic\":\"" + traffic + "\"}"));
	}
}
