/*
 * Hosts a WebView page from the "webUrl" extra and lets that page drive native features. The page
 * navigates to a URL whose text after its first four characters is URL-encoded JSON.
 * shouldOverrideUrlLoading decodes it and dispatches on func_id to user info, alert dialogs,
 * login, head-bar setup or a network check. Results go back to the page as javascript: URLs,
 * through loadJs or directly. The head bar sits in a static field, and share details are copied
 * into static fields of MyWebViewClient. Pull-to-refresh reloads the current page, and the chrome
 * client stops the spinner when loading completes.
 */
package com.cq.icity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cq.icity.R;
import com.cq.icity.business.MyWebViewClient;
import com.cq.icity.layout.HeadControlPanel;
import com.cq.icity.service.PreferenceService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class NewFramentActivity extends Activity {
	
	String url;
	Context context;
	WebView webView;
	View view;
	MyWebViewClient mwvc;
	boolean isBack=false;
	/**
	 * Refresh spinner around the WebView; its listener reloads the page and onProgressChanged
	 * switches it off.
	 */
	public SwipeRefreshLayout swipeLayout;
	// Head panel
	public static HeadControlPanel headPanel = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_f);
		context = this;
		webView = (WebView) findViewById(R.id.main_web_view);
		url=this.getIntent().getStringExtra("webUrl");
		// initView must run first because the WebView callbacks set up next use swipeLayout and
		// headPanel.
		initView();
		initWebView();
	}
	private void initView() {
		// Reassigned on every onCreate; because the field is static, the panel of the most
		// recently created instance is the one other code reaches.
		headPanel = (HeadControlPanel) findViewById(R.id.head_layout);
		swipeLayout=(SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reloads the page currently shown, which may differ from the launch url after
				// navigation.
				webView.loadUrl(webView.getUrl());
			}
		});
		// Color
		swipeLayout.setColorScheme(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
	}
	/**
	 * Init webView
	 */
	private void initWebView() {
		
		webView.loadUrl(url);
		// Setting webview`s attribute
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves cached copies even when expired and goes to the network
		// only when nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Only completion stops the spinner; intermediate progress values leave it
				// running.
				if (newProgress == 100)
					swipeLayout.setRefreshing(false);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {

					// The first four characters are dropped and the rest is decoded as JSON; a URL
					// whose remainder is not a JSON object throws here and goes to the catch, so
					// it never reaches the prefix check below.
					JSONObject dataJson = new JSONObject(URLDecoder.decode(url
							.substring(4)));
					// String.valueOf turns a null current URL into "null", which fails the prefix
					// test, so the call is ignored.
					if (!String.valueOf(view.getUrl()).startsWith("http://203.0.113.10/icity/")) {
						return true;// 只有本站的页面可调用本地功能
					}

					// optInt gives 0 when func_id is missing or not a number, which lands in
					// default and does nothing.
					int  func_id = dataJson.optInt("func_id");
					
					switch (func_id) {
					case 2:
						// Defaults to true, so a page that omits is_login sends a logged-out user
						// to the login screen.
						boolean is_login = dataJson.optBoolean("is_login",true);
						getUseInfo(is_login);
						break;
					case 4:

					
						try {
							// title and info are decoded again on top of the whole-URL decode, so
							// the page must encode these two values twice.
							String title = URLDecoder.decode(dataJson.optString("title"),"UTF-8");
							String info = URLDecoder.decode(dataJson.optString("info"),"UTF-8");
							alertDialog(title,info);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						break;
					case 13:
						doLogin();
						break;
					case 26:
						// optString yields "" for absent keys, which the long overload treats as
						// "leave this part unchanged"; without indexPage the short overload is
						// used and the panel is reset.
						if(dataJson.has("indexPage") &&dataJson.optBoolean("indexPage")){
							
						showTopArea(dataJson.optString("top_title"), dataJson.optBoolean("is_back"),
								dataJson.optBoolean("is_share"), dataJson.optString("share_info"), dataJson.optBoolean("is_visiable"),dataJson.optString("textColor"),dataJson.optString("background-color"),dataJson.optString("leftImg"),
								dataJson.optString("leftText"),dataJson.optString("leftJs"),dataJson.optBoolean("is_leftImg"),dataJson.optString("rightImg"),dataJson.optString("rightJs"),dataJson.optBoolean("is_rightImg"),dataJson.optString("share_title"),dataJson.optString("share_ico"));
						}else{
							showTopArea(dataJson.optString("top_title"), dataJson.optBoolean("is_back"),
									dataJson.optBoolean("is_share"), dataJson.optString("share_info"), dataJson.optBoolean("is_visiable"),dataJson.optString("share_title"),dataJson.optString("share_ico"));
						}
						break;
					case 98:
						Network();
						break;
					default:
						break;
					}

				} catch (Exception e) {
					// Any exception, from a non-JSON URL to an unparseable colour thrown inside
					// showTopArea, makes the WebView load the URL itself, so ordinary links still
					// navigate.
					view.loadUrl(url);
				}
				// Returning true stops the WebView's own load; navigation happens only through the
				// catch above.
				return true;
			}
		});
	}
	/**
	 * Short form: resets the panel through initLayout, then applies visibility, a title at size
	 * 20, and the back and share buttons.
	 */
	private void showTopArea(String topTitle, boolean isBack,
			boolean isShare, String shareInfo, boolean isVisiable, String sharetitle, String shareico) {
		headPanel.initLayout();
		if (isVisiable) {
			headPanel.setVisibility(View.VISIBLE);
		} else {
			headPanel.setVisibility(View.GONE);
		}
		headPanel.mMidleTitle.setText(topTitle);
		headPanel.mMidleTitle.setTextSize(20.0f);
		if (!isBack) {
			headPanel.backBtn.setVisibility(View.GONE);
		} else {
			headPanel.backBtn.setVisibility(View.VISIBLE);
			// Steps back through WebView history first; only on the first page does it fall
			// through to onBackPressed and leave the activity.
			headPanel.backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						onBackPressed();
					}
				}
			});
		}
		if (!isShare) {
			headPanel.shareBtn.setVisibility(View.GONE);
		} else {
			
			headPanel.shareBtn.setVisibility(View.VISIBLE);
			headPanel.setShareInfo(shareInfo);
			// The share details are also kept in static fields, so they outlive this activity and
			// are overwritten by the next call with sharing enabled.
			MyWebViewClient.shareInfoContent = shareInfo;
			MyWebViewClient.shareTitle = sharetitle;
			MyWebViewClient.shareIco = shareico;
		}
	}

    //检测网络状态
	private void Network() {
		boolean isWifi = false;
		ConnectivityManager connectMgr = (ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// No active network (null info) or any type other than WiFi reports false.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			isWifi = true;
		}
		// Values are sent as the strings "true"/"false"; the content is fixed, so it is embedded
		// without escaping.
		String resultJson = "{\"func_id\":\"98\",\"issucced\":\"true\",\"isWifi\":\"" + isWifi + "\"}";
		webView.loadUrl("javascript:network_func('"+resultJson+"')");
	}	
	/**
	 * Long form: unlike the short overload it does not call initLayout, and each empty string
	 * skips its part. Color.parseColor throws IllegalArgumentException on a bad colour, ending the
	 * setup part-way.
	 */
	private void showTopArea(String topTitle, boolean isBack,
			boolean isShare, String shareInfo, boolean isVisiable,String textColor,String background_color,String leftImg,String leftText,final String leftJs,boolean is_leftImg,String rightImg,final String rightJs,boolean is_rightImg,String sharetitle,String shareico) {
		
		if (isVisiable) {
			headPanel.setVisibility(View.VISIBLE);
		} else {
			headPanel.setVisibility(View.GONE);
		}
		headPanel.mMidleTitle.setText(topTitle);

		if (!textColor.equals("")) {
		
			
			headPanel.mMidleTitle
					.setTextColor(Color.parseColor(textColor));
			// The size 16 is set only when a text colour is given; otherwise the size stays as it
			// was.
			headPanel.mMidleTitle.setTextSize(16.0f);
		}
		if (!background_color.equals("")) {
			headPanel.setBackgroundColor(Color
					.parseColor(background_color));
		}

		if (!leftText.equals("")) {
			headPanel.localBtn.setVisibility(View.VISIBLE);
			if (!textColor.equals("")) {
				headPanel.localBtn.setTextColor(Color.parseColor(textColor));
			}
			headPanel.localBtn.setText(leftText);
			headPanel.localBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// leftJs runs as a javascript: URL; the text and image left buttons share this
					// same handler.
					webView.loadUrl("javascript:"+leftJs);
				}
			});
		}
		if (is_leftImg) {
			headPanel.localImgBtn.setVisibility(View.VISIBLE);
			headPanel.setLocalSrcBtn(leftImg);
			headPanel.localImgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					webView.loadUrl("javascript:"+leftJs);
				}
			});
		}

		if (is_rightImg) {
			headPanel.funcImgBtn.setVisibility(View.VISIBLE);
			headPanel.setFuncBtn(rightImg);
			headPanel.funcImgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					webView.loadUrl("javascript:"+rightJs);
				}
			});
		}

		if (!leftText.equals("")) {
			
			headPanel.localBtn.setText(leftText);

		}
		if (!isBack) {
			headPanel.backBtn.setVisibility(View.GONE);
		} else {
			headPanel.backBtn.setVisibility(View.VISIBLE);
			headPanel.backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						onBackPressed();
					}
				}
			});
		}
		if (!isShare) {
			headPanel.shareBtn.setVisibility(View.GONE);
		} else {
			
			headPanel.shareBtn.setVisibility(View.VISIBLE);
			headPanel.setShareInfo(shareInfo);
			MyWebViewClient.shareInfoContent = shareInfo;
			MyWebViewClient.shareTitle = sharetitle;
			MyWebViewClient.shareIco = shareico;
		}
	}
	
	/**
	 * Answers the page's user-info request (func_id 2) with either a failure JSON, the stored
	 * profile, or a login screen whose result arrives later in onActivityResult.
	 */
	public void getUseInfo(boolean isLogin){
		
		PreferenceService ps = PreferenceService.getInstance(context);
		Map<String,String> map =ps.getPerferences();
		String resultJson = "{\"func_id\":\"2\",\"issucced\":\"false\"}";
		// An empty stored username means nobody is logged in.
		if(map.get("username").equals("")){
			if (isLogin) {
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, 11);
			}else {
				loadJs("icity_func", resultJson);
			}
			
		}else {
			// nickname and city go through JSONObject.quote, which adds the surrounding quotes and
			// escapes their contents; the stored username is reported as "phone".
			resultJson = "{\"func_id\":\"2\",\"issucced\":\"true\",\"username\":" + JSONObject.quote(map.get("nickname"))
					+ ",\"phone\":\"" + map.get("username") + "\",\"city\":" + JSONObject.quote(map.get("city")) + ",\"user_head\":\"" + map.get("user_head") + "\",\"user_id\":\"" + map.get("user_id") + "\" }";
			loadJs("icity_func", resultJson);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 11 with returned data is forwarded; the "result" extra is passed on
		// unchanged, and a login closed without data leaves the page uncalled.
		if (requestCode == 11 && data != null) {// 登录
			loadJs("icity_func", data.getStringExtra("result"));
		}
	}

	public void loadJs(String methodName,String json){

		if (json != null) {
			// Backslashes are doubled before quotes are escaped so the added escapes are not
			// doubled again; e.g. it's becomes it\'s inside the single-quoted argument. A null
			// json calls the function with no arguments.
			webView.loadUrl("javascript:"+methodName+"('"+json.replace("\\", "\\\\").replace("'", "\\'")+"')");
		}else {
			webView.loadUrl("javascript:"+methodName+"()");
		}
	}
	public void alertDialog(String title,String content){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(content).setPositiveButton("确定", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Started without a request code, so no result flows back to the page when login ends, unlike
	 * getUseInfo.
	 */
	public void doLogin(){
		Intent intent = new Intent(context,
				LoginActivity.class);
		context.startActivity(intent);
	}

}
