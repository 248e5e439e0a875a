/*
 * Hosts a WebView page and acts as its native side: it loads webUrl, exposes a WebAppInterface
 * object to page scripts, and reports the results of native actions back by calling the page's
 * JavaScript function icity_func with a JSON string. Native actions include picking or
 * photographing an image and uploading it, QR scan results, login, nickname change, user info, and
 * shake detection. The image path runs from choosePicture to the camera or PictureActivity.
 * onActivityResult then routes by request code: 2 goes to crop, 3 to save and upload, and 10 to
 * upload directly. uploadImage rebuilds the HTTP client through BaseRequest and posts on an
 * AsyncTask to the uploadUrl stored by choosePicture.
 */
package com.cq.icity.layout.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.ChangeNameActivity;
import com.cq.icity.activity.LoginActivity;
import com.cq.icity.activity.PictureActivity;
import com.cq.icity.business.MyWebChromeClient;
import com.cq.icity.business.MyWebViewClient;
import com.cq.icity.business.WebAppInterface;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.ui.widget.LoadingView;
import com.cq.icity.util.JsonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共父Fragment
 */
public class BaseFragment extends Fragment implements SensorEventListener {

	/**
	 * Set from getActivity in onCreateView and used by dialogs, intents, toasts and the sensor
	 * service, so those calls need the view to have been created first.
	 */
	private Activity context;

	private View root;
	private WebView contentWv;
	// 定义图片控件，用于重新加载站点
	private ImageView reLoadView;
	/**
	 * Per-axis acceleration threshold in m/s²; gravity alone (about 9.8) never passes it, so only
	 * a real jolt counts.
	 */
	private final int ROCKPOWER = 15;
	LoadingView lv;

	// 传感器
	private SensorManager mSensorManager;
	/**
	 * Running number of X-axis direction reversals above the threshold; its current value is what
	 * the page receives as shake_num.
	 */
	private int count = 0;
	// 第一次正移动
	private String preState = "负";

	private long exitTime = 0;
	/**
	 * Time of the last shake report, used for the 500 ms gap in onSensorChanged; starting at 0
	 * lets the first reversal report at once.
	 */
	private long shakeTime = 0;
	/**
	 * Single target shared by camera capture and crop output, so the crop overwrites the captured
	 * photo in place.
	 */
	private Uri imageUri;
	/**
	 * Stored by choosePicture and read later by the upload task, so a picture must be chosen
	 * through choosePicture before any upload.
	 */
	private String uploadUrl;
	/**
	 * Fragment 传入的 地址
	 */
	private String webUrl;
	MyWebViewClient mwvc;
	/**
	 * 是上传用户头像？
	 */
	boolean uploadUserhead = false;

	/**
	 * Replaced by BaseRequest on every uploadImage call; post depends on it having been built
	 * first.
	 */
	private DefaultHttpClient client;
	private int connectTimeout;
	/** 下拉刷新布局 */
	public static SwipeRefreshLayout swipeLayout;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 重新加载站点
	 */
	public void reload() {
		// Reloads the fragment's initial address, unlike the reload icon (original URL of the
		// current page) and swipe refresh (current URL).
		contentWv.loadUrl(webUrl);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 临时文件

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// webUrl must be known before init, because initWebView loads it as its last step.
		webUrl = savedInstanceState.getString("webUrl");
		root = inflater.inflate(R.layout.activity_main, container, false);
		reLoadView = (ImageView) root.findViewById(R.id.reLoadImage);
		reLoadView.setOnClickListener(new ReloadOnclickListener() {

			@Override
			public void onClick(View v) {
				reLoadView.setVisibility(View.GONE);
				// getOriginalUrl retries the address first requested for the current page, before
				// any redirect.
				contentWv.loadUrl(contentWv.getOriginalUrl());
			}
		});
		context = this.getActivity();
		// init looks up views inside root, so it must follow the inflate above.
		init();
		return root;
	}

	private void init() {
		contentWv = (WebView) root.findViewById(R.id.main_web_view);
		swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Swipe refresh reloads whatever page is showing now and hides the reload icon.
				contentWv.loadUrl(contentWv.getUrl());
				reLoadView.setVisibility(View.GONE);
			}
		});
		// 刷新控件头部背景颜色，旋转光标颜色
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
		lv = (LoadingView) root.findViewById(R.id.lv);
		// Alpha 120 of 255 leaves the loading view's background about 47% opaque.
		lv.getBackground().setAlpha(120);
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		initWebView();
	}

	/**
	 * 初始化摇一摇服务
	 */
	public void initShake() {
		// Needs context, so it only works after onCreateView; the page side starts shake detection
		// by calling this.
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {// 注册监听器
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * 初始化 Web
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		contentWv.getSettings().setJavaScriptEnabled(true);
		/** 添加本地Js方法支持，方便进行综合业务逻辑处理 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {// 17以下页面脚本可经反射调用本地对象
			// The bridge is registered only on API 17 and up, where scripts reach only annotated
			// methods; on older devices the page gets no Location object and its native features
			// are unavailable.
			contentWv.addJavascriptInterface(new WebAppInterface(this), "Location");
		}
		contentWv.getSettings().setUseWideViewPort(true);
		contentWv.getSettings().setDefaultTextEncodingName("UTF-8");// 设置默认为utf-8
		contentWv.getSettings().setLoadWithOverviewMode(true);
		contentWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 加载网络时修改缓存模式，建议用默认模式LOAD_DEFAULT

		mwvc = new MyWebViewClient(this);
		contentWv.setWebViewClient(mwvc);

		// setPluginsEnabled was removed in API 18, hence the version guard.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			contentWv.getSettings().setPluginsEnabled(true);
		}
		contentWv.getSettings().setPluginState(WebSettings.PluginState.ON);// 启用插件
		contentWv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
		contentWv.getSettings().setDomStorageEnabled(true);// 启用DOM存储
		contentWv.getSettings().setAllowFileAccess(false);
		contentWv.getSettings().setLoadWithOverviewMode(true);
		contentWv.getSettings().setDatabaseEnabled(true);
		contentWv.getSettings().setGeolocationEnabled(true);// 启用地理定位
		contentWv.getSettings().setSupportZoom(true);// 支持缩放
		contentWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The chrome client receives the loading view; the web view client above receives this
		// fragment.
		contentWv.setWebChromeClient(new MyWebChromeClient(lv));
		// Loaded last so the first request already uses every setting and client configured above.
		contentWv.loadUrl(webUrl);

	}

	/**
	 * 选择上传的图片
	 * 
	 * @param url
	 *            上传的地址
	 */
	public void choosePicture(String url, int flag, final int maxSize,
			boolean uploadUserhead) {
		// Both values are kept in fields because the result only arrives later, in
		// onActivityResult and the upload task.
		this.uploadUserhead = uploadUserhead;
		this.uploadUrl = url;
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		// Flag 1 shows a dialog offering camera or album; 2 opens the camera directly (the dialog
		// is only cancelled); 3 opens the album without a maxSize extra; any other flag does
		// nothing.
		if (flag == 1) {
			dialog.setContentView(R.layout.layout_setting_dialog);
			dialog.findViewById(R.id.dialog_camera_tv).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							camera(dialog);
						}
					});
			dialog.findViewById(R.id.dialog_album_tv).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View view) {
							Intent intent = new Intent(context,
									PictureActivity.class);
							intent.putExtra("maxSize", maxSize);
							// Request 10 comes back in onActivityResult with the chosen path in
							// the picUrl extra.
							startActivityForResult(intent, 10);// 回调
							dialog.cancel();
						}

					});
			dialog.show();
		} else if (flag == 2) {
			camera(dialog);
		} else if (flag == 3) {
			Intent intent = new Intent(context, PictureActivity.class);
			startActivityForResult(intent, 10);// 回调
		}
	}

	/**
	 * 拍照上传
	 * 
	 * @param dialog
	 *            对话框
	 */
	public void camera(Dialog dialog) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full image to imageUri, so case 2 of
		// onActivityResult ignores the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 2);// 采用ForResult打开

		dialog.cancel();
	}

	/**
	 * 相册上传
	 * 
	 * @param dialog
	 *            对话框
	 */
	public void album(Dialog dialog) {
		albumCrop();
		dialog.cancel();
	}

	private void albumCrop() {
		// Asks a content picker for an image cropped to a 600x600 square, written as JPEG to
		// imageUri.
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, -1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is checked only for the camera (2) and scan (6) cases; the other cases act on
		// whatever data is present.
		switch (requestCode) {
		// 如果是直接从相册获取
		case 10:
			if (data != null) {
				String picUrl = data.getStringExtra("picUrl");
				uploadImage(picUrl);
			}
			break;
		// 如果是调用相机拍照时
		case 2:
			// 非取消
			if (resultCode != Activity.RESULT_CANCELED) {
				// Input and output are the same Uri, so the crop replaces the photo; its result
				// arrives as request 3.
				cropImageUri(imageUri, 600, 600, 3);
			}
			break;
		// 取得裁剪后的图片
		case 3:
			if (imageUri != null) {
				// 解析成bitmap，然后写入文件，上传图片
				 Bitmap photo = decodeUriAsBitmap(imageUri);
				// The cropped image is re-encoded to head.jpg at the external storage root, and
				// that path is uploaded only if the write succeeded.
				if (saveBitmapTofile(photo, "head.jpg")) {
					uploadImage(Environment.getExternalStorageDirectory()
							+ "/head.jpg");
				}
			}
			break;
		// 扫描二维码返回
		case 6:
			if (data != null && resultCode == Activity.RESULT_OK) {
				// 返回扫描结果
				String result = data.getExtras().getString("result");
				// JSONObject.quote escapes the scanned text, so any content yields valid JSON for
				// func_id 22.
				String resultJson = "{\"func_id\":\"22\",\"issucced\":\"true\",\"decode_content\":"
						+ JSONObject.quote(result) + "}";
				loadJs("icity_func", resultJson);
			}
			break;
		case 11:// 登录
			if (data != null) {
				// LoginActivity returns a ready JSON string in result, which is passed to the page
				// unchanged; case 13 does the same for nickname changes.
				loadJs("icity_func", data.getStringExtra("result"));
			}
			break;
		case 13:// 更换昵称
			if(data != null){
				loadJs("icity_func", data.getStringExtra("result"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when the Uri cannot be opened, or when the stream does not decode as an image.
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 切图
	 * 
	 * @param uri
	 *            文件路径
	 * @param outputX
	 *            X轴大小
	 * @param outputY
	 *            Y轴大小
	 * @param requestCode
	 *            请求回调代码
	 */
	public void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 保存bitmap到文件
	 * 
	 * @param bmp
	 *            图片
	 * @param filename
	 *            文件名称
	 * @return 返回是否成功
	 */
	public boolean saveBitmapTofile(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		// JPEG quality on the 0–100 scale.
		int quality = 75;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(Environment
					.getExternalStorageDirectory() + "/" + filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		boolean saved = bmp.compress(format, quality, stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result reflects compress; a failed close only logs.
		return saved;
	}

	/**
	 * 上传图片
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public void uploadImage(String filePath) {
		RequestParams params = new RequestParams();
		// filePath may list several paths separated by commas: "a.jpg, b.jpg" becomes two image
		// pairs, "a.jpg" and "b.jpg", once trimmed.
		String[] picArray = filePath.split(",");
		params.addBodyParameter("files", new File(filePath));
		// Builds a fresh client that post will use on the background thread.
		BaseRequest();
		List<NameValuePair> imageNameViewPairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < picArray.length; i++) {
			imageNameViewPairs.add(
					new BasicNameValuePair("image",picArray[i].trim()));
		}
		uploadMethod(imageNameViewPairs, "");
	}

	/**
	 * 执行上传方法
	 * 
	 * @param list
	 *            参数
	 * @param uploadHost
	 *            上传图片服务器地址
	 */
	@SuppressLint("NewApi")
	public void uploadMethod(List<NameValuePair> list, String uploadHost) {
		// post runs off the main thread; onPostExecute runs on the UI thread, where Toast and
		// WebView calls are allowed.
		new AsyncTask<List<NameValuePair>, Integer, String>() {

			@Override
			protected String doInBackground(List<NameValuePair>... params) {
				// Reads the uploadUrl field at run time, not at the moment the task was created.
				return post(uploadUrl, params[0]);// 执行上传图片的方法
			}

			@Override
			protected void onPostExecute(String result) {
				// Null covers a network error, a non-200 status or any exception in post, and is
				// reported as func_id 1 with issucced false.
				if (result == null) {
					Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
					Map<String, String> map = new HashMap<String, String>();
					map.put("func_id", "1");
					map.put("issucced", "false");
					map.put("fileurl", "");
					loadJs("icity_func", JsonUtil.bean2Json(map));
				} else {
					ObjectMapper mapper = new ObjectMapper();
					String fileurl = "";
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only a response whose desc is upload_successfully sends a success
						// callback; any other body sends nothing to the page.
						if ("upload_successfully".equals(
								jsonObject.opt("desc"))) {
							JSONArray jsonArray = (JSONArray) jsonObject
									.opt("relist");
							for (int i = 0; i < jsonArray.length(); i++) {
								fileurl += jsonArray.getString(i) + ",";
							}
							Map<String, String> map = new HashMap<String, String>();
							map.put("func_id", "1");
							map.put("issucced", "true");
							// Drops the trailing comma: relist ["a","b"] builds "a,b," and is sent
							// as "a,b".
							map.put("fileurl", fileurl.substring(0, fileurl.length()-1));
							loadJs("icity_func", JsonUtil.bean2Json(map));
							// 如果上传的是用户头像，保存头像地址
							if (jsonArray.length() == 1) {
								if (uploadUserhead) {
									PreferenceService.getInstance(
											getActivity()
											.getApplicationContext()).saveUserHead("/" + fileurl.substring(0, fileurl.length()-1));
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute(list);
	}

	public String post(String url, List<NameValuePair> nameValuePairs) {
		String result = null;
		HttpPost request = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity();
			for (int index = 0; index < nameValuePairs.size(); index++) {
				// Only pairs named image become file parts; pairs with any other name are skipped.
				if (nameValuePairs.get(index).getName().equals("image")) {
					// 图片使用FileBody
					FileBody body = new FileBody(new File(nameValuePairs.get(index).getValue()));
					entity.addPart(nameValuePairs.get(index).getName(), body);
				}
			}
			long size = entity.getContentLength();
			Log.e("lsl", "size = " + size);
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity(),
							"UTF-8");
			} else {
				// A non-200 status throws only to reach the catch below, so result stays null.
				throw new TimeoutException();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Timeouts: 10 s to obtain a pooled connection, 50 s to connect, 20 s between reads; http uses
	 * port 80 and https port 443.
	 */
	public void BaseRequest() {
		connectTimeout = 5000;
		HttpParams httpParameters = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParameters, 10000);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);// 连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);// 读取超时
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// A thread-safe manager is used because the client runs on the AsyncTask worker thread.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				httpParameters, schReg);
		client = new DefaultHttpClient(conMgr, httpParameters);
	}

	/**
	 * 加载网页js
	 * 
	 * @param js_method_name
	 *            js方法名
	 * @param json
	 *            需要传送的json
	 */
	public void loadJs(String js_method_name, String json) {
		if (json != null) {
			// 转义反斜杠和单引号，使json原样作为js字符串传入
			String escaped = json.replace("\\", "\\\\").replace("'", "\\'");
			contentWv.loadUrl("javascript:" + js_method_name + "('" + escaped
					+ "')");
		} else {// 为空的情况
			// A null json calls the page function with no argument.
			contentWv.loadUrl("javascript:" + js_method_name + "()");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 释放传感器
		if (mSensorManager != null) {
			// Once released, shake detection stays off until initShake is called again.
			mSensorManager.unregisterListener(this);
		}
	}

	/**
	 * 更换昵称
	 */
	public void ChangeNickName() {
		Intent intent = new Intent(context,ChangeNameActivity.class);
		startActivityForResult(intent, 13);
	}
	
	/**
	 * 获取用户信息
	 */
	public void getUseInfo(boolean isLogin) {
		PreferenceService ps = PreferenceService.getInstance(context);
		Map<String, String> map = ps.getPerferences();
		// An empty stored username means nobody is logged in.
		if (map.get("username").equals("")) {
			// 弹登录界面
			if (isLogin) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, 11);
			} else {
				// When login is not requested, the page receives func_id 2 with issucced false.
				loadJs("icity_func", "{\"func_id\":\"2\",\"issucced\":\"false\"}");
			}
		} else {
			// 直接返回用户信息json
			String resultJson = "{\"func_id\":\"2\",\"issucced\":\"true\",\"username\":"
					+ JSONObject.quote(map.get("nickname"))
					+ ",\"phone\":\""
					+ map.get("username")
					+ "\",\"city\":"
					+ JSONObject.quote(map.get("city"))
					+ ",\"user_head\":\""
					+ map.get("user_head")
					+ "\",\"user_id\":\""
					+ map.get("user_id") + "\" }";
			loadJs("icity_func", resultJson);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 传感器信息改变时执行该方法
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {// 当传感器类型为加速度传感器
			// A reading counts only when at least one axis exceeds ROCKPOWER.
			if ((Math.abs(values[0]) > ROCKPOWER || Math.abs(values[1]) > ROCKPOWER || Math
					.abs(values[2]) > ROCKPOWER)) { // 任一轴的值大于ROCKPOWER时视为摇动
				// X轴方向与上次相反时计一次摇动
				if ((values[0] > 0 && preState.equals("负"))
						|| (values[0] < 0 && preState.equals("正"))) {
					count = count + 1;
					Log.e("c", count + "");
					// A report needs at least 500 ms since the previous one; the listener is then
					// unregistered, so each initShake call yields a single shake report.
					if (System.currentTimeMillis() - shakeTime > 500) {
						String resultJson = "{\"func_id\":\"11\",\"issucced\":\"true\",\"shake_num\":\""
								+ count + "\"}";
						loadJs("icity_func", resultJson);
						mSensorManager
								.unregisterListener(BaseFragment.this);// 注销传感器监听
						shakeTime = System.currentTimeMillis();
					}
					// 切换当前移动方向
					if (preState.equals("正"))
						preState = "负";
					else
						preState = "正";

				}
			}
		}
	}

	public ImageView getReLoadView() {
		return reLoadView;
	}

	/**
	 * 点击按钮逻辑接口
	 * 
	 */
	interface ReloadOnclickListener extends View.OnClickListener {
		@Override
		public void onClick(View v);
	}

	public boolean canGoBack() {
		return contentWv.canGoBack();
	}

	public void goBack() {
		// Does nothing before the view exists or when there is no history.
		if (contentWv != null) {
			if (contentWv.canGoBack()) {
				// Raises the static MyWebChromeClient.isBack flag just before navigating back; no
				// code here clears it.
				MyWebChromeClient.isBack = true;
				contentWv.goBack();
			}
		}
	}

	public WebView getContentWv() {
		return contentWv;
	}

	public Uri getImageUri() {
		return imageUri;
	}

	/**
	 * Changes where later camera captures and crops are written; it has to be set before camera or
	 * cropImageUri is called.
	 */
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

}
