/*
 * Bridges a hosted web page to native Android features by intercepting the URLs it navigates to.
 * shouldOverrideUrlLoading treats a URL as a command when, after its first four characters, it
 * URL-decodes to JSON, and dispatches on the JSON "func_id". Most handlers either start an
 * activity or answer the page through baseFragment.loadJs with a small JSON string. Payment takes
 * two steps: the order fields are stored on the instance, an order request runs on a worker
 * thread, and mHandler then signs and hands off to PaymentTask. Header and share settings go to
 * static fields and to MainActivity.headPanel, so they outlive any one client instance.
 */
package com.cq.icity.business;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.bestpay.app.PaymentTask;
import com.cq.icity.activity.CameraActivity;
import com.cq.icity.activity.CaptureActivity;
import com.cq.icity.activity.ChangeNameActivity;
import com.cq.icity.activity.ChangePwdActivity;
import com.cq.icity.activity.LoginActivity;
import com.cq.icity.activity.MainActivity;
import com.cq.icity.activity.MessageVolleyActivity;
import com.cq.icity.activity.NewFramentActivity;
import com.cq.icity.activity.SuggestionActivity;
import com.cq.icity.activity.VideoActivity;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.util.BaiduLocation;
import com.cq.icity.util.CryptTool;
import com.cq.icity.util.NetUtil;
import com.cq.icity.util.Util;
import com.iflytek.speech.SynthesizerPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebViewClient extends WebViewClient implements Runnable {
	/**
	 * The fragment's activity, captured once in the constructor and used for every intent, dialog
	 * and system service.
	 */
	private Context mContext;
	private PackageManager mPackageManager;
	/**
	 * The launcher activities found by bindMsg on the worker thread; refilled on each openApp
	 * call.
	 */
	private List<ResolveInfo> mAllApps ;
	private BaseFragment baseFragment;
	/**
	 * package_name and app_url are set by openApp and read by bindMsg on another thread, so they
	 * must be assigned before that thread starts.
	 */
	private String package_name;
	private String app_url;
	/**
	 * Progress dialog shown by openApp and dismissed by handler once bindMsg returns.
	 */
	private ProgressDialog pd;
	/**
	 * Order state filled by func 23 and by sendOrder2, then read again in mHandler's success
	 * branch. A second func 23 before the order reply arrives replaces these values.
	 */
	private String key, orderTime,ordervalidityTime,orderTranseq;
	String orderamt, merchantNo;
	String goodsDesc, notifyUrl, orderSeq,divdetails;
	String macContent,merchantpwd;
	private String merchantId;
	Hashtable<String, String> paramsHashtable = new Hashtable<>();
	// 讯飞语音组件
	private static final String APPID = "appid=YOUR_IFLYTEK_APPID";
	/**
	 * Text-to-speech player, created on the first play request in playVoice and reused after that.
	 */
	SynthesizerPlayer player;
	/**
	 * The web view client must be built once the fragment has an activity, because mContext is
	 * taken from getActivity() here.
	 */
	public MyWebViewClient(BaseFragment baseFragment) {
		this.baseFragment = baseFragment;
		mContext = baseFragment.getActivity();
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Any certificate error aborts that load instead of proceeding.
		handler.cancel(); // 证书校验失败时不继续加载
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// The reload view is shown only when the network is down; other load errors just get the
		// blank page below.
		if (!NetUtil.isNetAvailable(baseFragment.getActivity())) {
			/**显示加载错误提示页面*/
			baseFragment.getReLoadView().setVisibility(View.VISIBLE);
		}
		// Replaces the failed page with empty HTML so the WebView's built-in error page never
		// shows.
		view.loadData("", "text/html", "UTF-8");
	}

	/**
	 * Returns true when the URL was consumed as a command or handled here, and false only when the
	 * WebView should load the URL itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			// Any URL whose remainder is not a JSON object throws JSONException and falls to the
			// catch block below. This happens before the page check, so ordinary links are handled
			// the same way on any site.
			JSONObject dataJson = new JSONObject(
					URLDecoder.decode(url.substring(4)));
			// Commands only run while the current page sits under the fixed site prefix; from any
			// other page they are swallowed, and true still stops the navigation.
			if (!String.valueOf(view.getUrl()).startsWith("http://203.0.113.10/icity/")) {
				return true;// 只有本站的页面可调用本地功能
			}
			// A missing or non-numeric func_id gives 0, which matches no case and does nothing.
			switch (dataJson.optInt("func_id")) {
			case 100:
 				getCache(dataJson.optString("key"));
				break;
			case 99:
				saveCache(dataJson.optString("key"),dataJson.optString("value"));
				break;
			case 98:
 				Network();
				break;
			case 8:
				share(dataJson.optString("share_info"),dataJson.optString("share_title"),dataJson.optString("share_ico"));
				break;
			case 26:
				// With indexPage true the header takes the styled overload (colors, left and right
				// buttons); otherwise it takes the plain one.
				if(dataJson.has("indexPage")&&dataJson.optBoolean("indexPage")){
					showTopArea(dataJson.optString("top_title"),dataJson.optBoolean("is_back"),dataJson.optBoolean("is_share"),dataJson.optString("share_info"),dataJson.optBoolean("is_visiable"),
							dataJson.optString("textColor"),dataJson.optString("background-color"),dataJson.optString("leftImg"),dataJson.optString("leftText"),dataJson.optString("leftJs"),dataJson.optBoolean("is_leftImg"),
							dataJson.optString("rightImg"),dataJson.optString("rightJs"),dataJson.optBoolean("is_rightImg"),dataJson.optString("share_title"),dataJson.optString("share_ico"));
				}else{
				showTopArea(dataJson.optString("top_title"),dataJson.optBoolean("is_back"),dataJson.optBoolean("is_share"),dataJson.optString("share_info"),dataJson.optBoolean("is_visiable"),dataJson.optString("share_title"),dataJson.optString("share_ico"));
				}
				break;
			case 32:
				viewVideo(dataJson.optString("vid"),URLDecoder.decode(dataJson.optString("name")),dataJson.optString("img"));
				break;
			case 35:
				viewCamera(dataJson.optString("url"),URLDecoder.decode(dataJson.optString("name")));
				break;
			case 22:
				getqrcode();
				break;
			case 30:
				Intent intent = new Intent(
						mContext,
						MessageVolleyActivity.class);
				mContext.startActivity(intent);
				break;
			case 31:
				Intent i=new Intent(mContext,SuggestionActivity.class);
				mContext.startActivity(i);
				break;
			case 1:
				// 未指定option或option为true时最多选10张，否则只选1张
				if(!dataJson.has("option")||dataJson.optBoolean("option")){
					takePhoto(dataJson.optInt("phototype"), dataJson.optString("httpurl"),10,dataJson.optBoolean("uploadUserhead"));
				}else{
					takePhoto(dataJson.optInt("phototype"), dataJson.optString("httpurl"),1,dataJson.optBoolean("uploadUserhead"));
				}
				break;
			case 2:
				// is_login defaults to true when absent.
				baseFragment.getUseInfo(dataJson.optBoolean("is_login", true));
				break;
			case 3:
				new BaiduLocation(baseFragment);
				break;
			case 7:
				callPhone(dataJson.optInt("func_id"),dataJson.optString("tel"));
				break;
			case 11:
				baseFragment.initShake();
				break;
			case 13:
				doLogin();
				break;
			case 14:
				callAdvice();
				break;
			case 15:
				closeWindow();
				break;
			case 33:
				/**先清除登录用户信息，然后重新加载用户信息*/
				PreferenceService.getInstance(mContext).clear();
				baseFragment.getUseInfo(true);
				break;
			case 4:
				try {
					alertDialog(URLDecoder.decode(dataJson.optString("title"),"UTF-8"), URLDecoder.decode(dataJson.optString("info"),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case 28:
				try {
					alertDialognotitle(URLDecoder.decode(dataJson.optString("msg"),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case 6:
				getMessage(dataJson.optString("phone_num"),dataJson.optString("content"));
				break;
			case 9:
				 getContact();
				break;
			case 19:
				 getphoneInfo();
				break;
			case 20:
				 getVersion();
				break;
			case 17:
				 playVideo(dataJson.optString("video_url"), dataJson.optString("web_url"));
				break;
			case 37:
				 openApp(dataJson.optString("package_name"), dataJson.optString("url"));
				break;
			case 27:
				baseFragment.ChangeNickName();
				break;
			case 29:
				ChangePwd();
				break;
			case 36:
				showPoint(dataJson.optBoolean("visiable"));
				break;
			case 34:
				dataJson.optJSONArray("url");
				baseFragment.loadJs("icity_func", "");
				break;
			case 24:
				playVoice(dataJson.optString("speech_content"), dataJson.optInt("play_flag"));
				break;
				
			case 23:
				key = dataJson.optString("key");
				// The amount is in the smallest currency unit. For example, unit_price 12.5,
				// discount 0.8 and order_count 3 give 12.5 × 0.8 × 3 × 100 = 3000, stored as
				// "3000". A missing price or discount makes optDouble return NaN, which Math.round
				// turns into 0.
				orderamt = String.valueOf(Math.round(dataJson.optDouble("unit_price") * dataJson.optDouble("discount") * dataJson.optInt("order_count") * 100));
				merchantNo = dataJson.optString("merchant_no");
				merchantpwd=dataJson.optString("merchantpwd");
				notifyUrl = dataJson.optString("notify_url");
				orderSeq = dataJson.optString("out_order_id");
				// getString is safe here because has() was checked; without the key the
				// split-payment detail is sent as an empty string.
				if(dataJson.has("DIVDETAILS")){
					divdetails=dataJson.getString("DIVDETAILS");
				}else{
					divdetails="";
				}
				try {
					goodsDesc = URLDecoder.decode(dataJson.optString("goods_desc"),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Needs every field set just above, since sendOrder2 and mHandler read them from
				// the instance.
				sendOrder2();
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			// These URLs are swallowed without loading.
			if (url.contains("://tuandea")) {
				return true;
			} else if (url.contains("target=_blank")) {
				// Links marked target=_blank open in a separate activity that receives the URL as
				// "webUrl".
				Intent intent = new Intent(mContext,
						NewFramentActivity.class);
				intent.putExtra("webUrl", url);
				mContext.startActivity(intent);
			} else {
				// Returning false lets the WebView load the URL in place.
				super.shouldOverrideUrlLoading(view, url);
				return false;
			}
		}
		return true;
	}

	/**
	 * Package listing and launching run off the UI thread through run(); the dialog cannot be
	 * cancelled, so it stays until handler dismisses it.
	 */
	private void openApp(String packageName, String url) {
		package_name = packageName;
		app_url = url;
		pd = ProgressDialog.show(baseFragment.getActivity(), "请稍候..",
				"正在收集软件信息...", true, false);
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Created on the thread that builds this client, so the dismiss runs on that thread whatever
	 * message arrives.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			pd.dismiss();
			
		}
	};
	/**
	 * Lists every launcher activity and starts each one whose package equals package_name, so a
	 * package with two launcher entries starts both.
	 */
	private void bindMsg() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mPackageManager = baseFragment.getActivity().getPackageManager();
		mAllApps = mPackageManager.queryIntentActivities(mainIntent,
				0);
		boolean isInstalled = false;
		for (ResolveInfo res : mAllApps) {
			if (res.activityInfo.packageName.equals(package_name)) {
				isInstalled = true;
				String pkg = res.activityInfo.packageName;
				String cls = res.activityInfo.name;
				ComponentName component = new ComponentName(pkg, cls);
				Intent i = new Intent();
				i.setComponent(component);
				baseFragment.getActivity().startActivity(i);
			}
		}
		// When no launcher activity matches, app_url is opened with an explicit browser activity
		// class instead of a chooser.
		if (!isInstalled) {
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse(app_url));
			it.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			baseFragment.getActivity().startActivity(it);
		}
	}

	/**
	 * Entry point of the thread started by openApp.
	 */
	public void run() {
		bindMsg();
		// Sent after bindMsg finishes, so the progress dialog covers the whole lookup and launch.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// MainActivity.isIndexPage is a static flag; when set, the content WebView's cache, form
		// data, history and drawing cache are cleared.
		if (MainActivity.isIndexPage) {
			baseFragment.getContentWv().clearCache(true);
			baseFragment.getContentWv().clearFormData();
			baseFragment.getContentWv().clearHistory();
			baseFragment.getContentWv().destroyDrawingCache();
		}
		// Reset after every finished page, so the clearing happens only on the first page finish
		// after the flag is raised.
		MainActivity.isIndexPage = false;
	}
	/**
	 * 判断当前网络状态类型
	 */
	private void Network(){
		boolean isWifi;
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr
				.getActiveNetworkInfo();
		// isWifi is true only when an active network exists and its type is Wi-Fi; no network
		// gives false.
		if (info != null
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			isWifi=true;
		} else {
			isWifi=false;
		}
		// Every value goes out as a JSON string, so the page receives "true" or "false" in quotes
		// rather than booleans.
		String resultJson = "{\"func_id\":\"98\",\"issucced\":\"true\",\"isWifi\":\""+isWifi+"\"}";
		baseFragment.loadJs("network_func", resultJson);	
	}
	
	/**
	 * 显示、隐藏小红点
	 */
	private void showPoint(boolean ishow)
	{
		MainActivity.showPoint(ishow);
	}
	
	// 点击播放视频
	public void viewVideo(String vId,String name,String img) {
		Intent intent = new Intent(mContext,
				VideoActivity.class);
		intent.putExtra("vid",vId);
		intent.putExtra("name",name);
		intent.putExtra("img",img);
		mContext.startActivity(intent);
	}
	
	// 点击查看网络摄像头
	public void viewCamera(String url,String name){
		Intent intent = new Intent(mContext, CameraActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("name",name);
		mContext.startActivity(intent);
	}
	
	/**
	 * Runs on the thread that built this client and receives the result of sendOrder2's worker
	 * thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_FAIL:
				Toast.makeText(mContext, "下单失败", Toast.LENGTH_SHORT).show();
				break;
			case ORDER_SUCCESS:
				// Converts the amount back to the main unit before signing. For example, "3000"
				// becomes 3000 / 100 = 30.0, giving "30.0".
				orderamt = String.valueOf(Double.parseDouble(orderamt)/ 100);
				String sign = "";
				StringBuffer md5Buffer = new StringBuffer();
				// The MD5 sign covers the fields in this fixed order, with KEY last. KEY is hashed
				// but never sent in paramsStr.
				md5Buffer.append("SERVICE=").append("mobile.security.pay")
						.append("&MERCHANTID=").append(merchantId)
						.append("&MERCHANTPWD=").append(merchantpwd)
						.append("&SUBMERCHANTID=").append("")
						.append("&BACKMERCHANTURL=").append(notifyUrl)
						.append("&ORDERSEQ=").append(orderSeq)
						.append("&ORDERREQTRANSEQ=").append(orderTranseq)
						.append("&ORDERTIME=").append(orderTime)
						.append("&ORDERVALIDITYTIME=").append(ordervalidityTime)
						.append("&CURTYPE=").append("RMB")
						.append("&ORDERAMOUNT=").append(orderamt)
						.append("&SUBJECT=").append(goodsDesc)
						.append("&PRODUCTID=").append("04")
						.append("&PRODUCTDESC=").append(goodsDesc)
						.append("&CUSTOMERID=")
						.append(PreferenceService.getInstance(mContext).getPerferences().get("username"))
						.append("&SWTICHACC=").append("true").append("&KEY=")
						.append(key);
				try {
					sign = CryptTool.md5Digest(md5Buffer.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The same field values as the signed text, plus extra fixed fields, and the sign
				// appended as SIGN.
				String paramsStr ="MERCHANTID="+merchantId+"&SUBMERCHANTID=&MERCHANTPWD="+merchantpwd+"&ORDERSEQ="+orderSeq+"&ORDERAMOUNT="+orderamt+"&ORDERTIME="+orderTime+"&ORDERVALIDITYTIME="+ordervalidityTime
						+"&PRODUCTDESC="+goodsDesc+"&CUSTOMERID="+PreferenceService.getInstance(mContext).getPerferences().get("username")+"&PRODUCTAMOUNT="+orderamt+"&ATTACHAMOUNT=0&CURTYPE=RMB&BACKMERCHANTURL="+notifyUrl+"&ATTACH=&PRODUCTID=04&DIVDETAILS="+divdetails
						+"&ACCOUNTID=&BUSITYPE=04&ORDERREQTRANSEQ="+orderTranseq+"&SERVICE=mobile.security.pay&SIGNTYPE=MD5&SIGN="+sign+"&SUBJECT="+
						goodsDesc+"&SWTICHACC=true&SESSIONKEY=icity&OTHERFLOW=01&ACCESSTOKEN=";
				// task is created in sendOrder2, so this branch depends on sendOrder2 having run
				// first.
				task.pay(paramsStr);
				break;
			default:
				break;
			}
		}
	};
	// 下单
	PaymentTask task;
	/**
	 * Builds and signs the order request, posts it on a worker thread, and reports the outcome to
	 * mHandler as ORDER_SUCCESS or ORDER_FAIL.
	 */
	public void sendOrder2(){
		task = new PaymentTask(baseFragment.getActivity());
		merchantId = merchantNo; // 商户号
		// A request sequence built from the current millisecond count with "00001" appended. For
		// example, 1234 ms gives "123400001".
		orderTranseq = System.currentTimeMillis() + ("00001"); // 订单流水号
		orderTime = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		// The order stays valid for one day: 60 × 60 × 24 × 1000 = 86,400,000 ms after now,
		// formatted the same way as orderTime.
		ordervalidityTime = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date(System.currentTimeMillis()
						+ (60 * 60 * 24 * 1000)));

		StringBuffer md5Buffer = new StringBuffer();
		// The MAC covers only the merchant ID, order sequence, request sequence, time and KEY; the
		// time is hashed under ORDERREQTIME but sent as ORDERTIME.
		md5Buffer.append("MERCHANTID=").append(merchantId).append("&ORDERSEQ=")
				.append(orderSeq).append("&ORDERREQTRANSEQ=").append(orderTranseq)
				.append("&ORDERREQTIME=").append(orderTime).append("&KEY=")
				.append(key);
		String sign = null;
		try {
			sign = CryptTool.md5Digest(md5Buffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String paramsStr = "MERCHANTID=" + merchantId + "&ORDERSEQ="
				+ orderSeq + "&ORDERREQTRANSEQ=" + orderTranseq
				+ "&TRANSCODE=01&ORDERAMOUNT=" + orderamt + "&ORDERTIME="
				+ orderTime + "&PRODUCTDESC=" + goodsDesc
				+ "&ENCODETYPE=1&DIVDETAILS="+ divdetails + "&MAC=" + sign;

		new Thread(new Runnable() {
			public void run() {
				String orderResult = Util.order(paramsStr);
				// Success needs the reply's first "&"-separated field to be exactly "00". For
				// example, "00&abc" succeeds, while "01&abc" or a null reply fails.
				if (orderResult == null || !("00".equals(orderResult.split("&")[0]))) {
					mHandler.sendEmptyMessage(ORDER_FAIL);
				} else {
					Message msg = new Message();
					msg.what = ORDER_SUCCESS;
					msg.obj = paramsStr;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Used as Message.what values between sendOrder2's worker thread and mHandler.
	 */
	static final int ORDER_SUCCESS = 0x0, ORDER_FAIL = -1;
	/**
	 * Returns the MD5 digest from CryptTool, or an empty string if hashing throws.
	 */
	@SuppressLint("NewApi")
	public String getMacCode(final String macContent)
	{
		String mac = "";
		try {
				mac = CryptTool.md5Digest(macContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}
	private void ChangeName()
	{
		Intent intent = new Intent(mContext, ChangeNameActivity.class);
		mContext.startActivity(intent);
	}
	private void ChangePwd()
	{
		Intent in=new Intent(mContext, ChangePwdActivity.class);
		mContext.startActivity(in);
	}
	/**
	 * 扫描二维码
	 */
	public void getqrcode() {
		Intent in=new Intent(mContext, CaptureActivity.class);
		// Request code 6 routes the scan result to the hosting activity's onActivityResult.
		baseFragment.getActivity().startActivityForResult(in, 6);
	}
	/**
	 * These static fields are read by showShare and set by share and by both showTopArea
	 * overloads, so the last writer wins across all instances.
	 */
	public static String shareTitle ;
	public static String shareIco;
	public static  String shareInfoContent;
	/**
	 * 显示统一头部导航栏
	 */
	private void showTopArea(String topTitle,boolean isBack,boolean isShare,String shareInfo,boolean isVisiable,String sharetitle,String shareico) {
		 // The stored share text and title are URL-decoded, but setShareInfo below receives the
		 // raw shareInfo.
		 try {
			shareInfoContent = URLDecoder.decode(shareInfo,"UTF-8");
			shareTitle = URLDecoder.decode(sharetitle,"UTF-8");
			shareIco = shareico;
		} catch (UnsupportedEncodingException e1) {
			shareInfoContent = "爱重庆";
		}
		// This overload resets the header layout before applying visibility, title and a fixed
		// text size of 20.
		MainActivity.headPanel.initLayout();
		if(isVisiable)
		{
			MainActivity.headPanel.setVisibility(View.VISIBLE);
		}
		else{
			MainActivity.headPanel.setVisibility(View.GONE);
		}
		MainActivity.headPanel.mMidleTitle.setText(topTitle);
		MainActivity.headPanel.mMidleTitle.setTextSize(20);
		if (!isBack) {
			MainActivity.headPanel.backBtn.setVisibility(View.GONE);
		} else {
			MainActivity.headPanel.backBtn.setVisibility(View.VISIBLE);

		}
		if (!isShare) {
			MainActivity.headPanel.shareBtn.setVisibility(View.GONE);
		} else {
			MainActivity.headPanel.shareBtn.setVisibility(View.VISIBLE);
			MainActivity.headPanel.setShareInfo(shareInfo);

		}

	}
	/**
	 * json方式显示统一头部导航栏
	 */
	 private void showTopArea(String topTitle,boolean isBack,boolean isShare,final String shareInfo,boolean isVisiable,
			 final String textColor,String background_color, String leftImg,final String leftText,
			 final String leftJs, boolean is_leftImg,final String rightImg, final String rightJs,
			 boolean is_rightImg ,String sharetitle,String shareico) {
		 // Unlike the plain overload, this one does not call initLayout, and it only ever makes
		 // the left text, left image and right image buttons visible, never hides them.
		 try {
			shareInfoContent = URLDecoder.decode(shareInfo,"UTF-8");
			shareTitle = URLDecoder.decode(sharetitle,"UTF-8");
			shareIco = shareico;
		} catch (UnsupportedEncodingException e1) {
			shareInfoContent = "爱重庆";
		}
		if(isVisiable)
		{
			MainActivity.headPanel.setVisibility(View.VISIBLE);
		}
		else{
			MainActivity.headPanel.setVisibility(View.GONE);
		}
		MainActivity.headPanel.mMidleTitle.setText(topTitle);
		// An empty textColor or background-color keeps the current color; a non-empty one also
		// sets the title size to 16.
		if(!textColor.equals("")){
			MainActivity.headPanel.mMidleTitle.setTextColor(Color.parseColor(textColor));
			MainActivity.headPanel.mMidleTitle.setTextSize(16);
		}
		if(!background_color.equals("")){
			MainActivity.headPanel.setBackgroundColor(Color.parseColor(background_color));
		}
		// 是否显示文字按钮
		if(!leftText.equals("")){
			// Both left buttons, text and image, run the same leftJs in the content WebView when
			// tapped.
			MainActivity.headPanel.localBtn.setVisibility(View.VISIBLE);
			if(!textColor.equals("")){
				MainActivity.headPanel.localBtn.setTextColor(Color.parseColor(textColor));
			}
			MainActivity.headPanel.localBtn.setText(leftText);
			MainActivity.headPanel.localBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					baseFragment.getContentWv().loadUrl("javascript:"+leftJs);
				}
				
			});
		}
		// 是否显示左边图片按钮
		if(is_leftImg){
			MainActivity.headPanel.localImgBtn.setVisibility(View.VISIBLE);
			MainActivity.headPanel.setLocalSrcBtn(leftImg);
			MainActivity.headPanel.localImgBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					baseFragment.getContentWv().loadUrl("javascript:"+leftJs);
				}
				
			});
		}
		// 是否显示右边图片按钮
		if(is_rightImg){
			MainActivity.headPanel.funcImgBtn.setVisibility(View.VISIBLE);
			MainActivity.headPanel.setFuncBtn(rightImg);
			MainActivity.headPanel.funcImgBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					baseFragment.getContentWv().loadUrl("javascript:"+rightJs);
				}
				
			});	
		}
		if(!leftText.equals("")){
			MainActivity.headPanel.localBtn.setText(leftText);
		}
		if (!isBack) {
			MainActivity.headPanel.backBtn.setVisibility(View.GONE);
		} else {
			MainActivity.headPanel.backBtn.setVisibility(View.VISIBLE);

		}
		if (!isShare) {
			MainActivity.headPanel.shareBtn.setVisibility(View.GONE);
		} else {
			MainActivity.headPanel.shareBtn.setVisibility(View.VISIBLE);
			MainActivity.headPanel.setShareInfo(shareInfo);

		}
	}

	/**
	 * 获取手机唯一标识
	 */
	private void getphoneInfo() {
		String phoneInfo ;   
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
		// The value goes back under the key "imsi", although it is read from getDeviceId().
		phoneInfo=tm.getDeviceId();
		String resultJson = "{\"func_id\":\"19\",\"issucced\":\"true\",\"imsi\":\""+phoneInfo+"\"}";
		baseFragment.loadJs("icity_func", resultJson);
	}

	/**
	 * 获取软件版本号
	 */
	private void getVersion() {
		// Stays 1 if the package lookup throws, and the failure reply also reports 1 with issucced
		// "false".
		int version = 1; 
		PackageManager manager = mContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			version = info.versionCode;
			String resultJson = "{\"func_id\":\"20\",\"issucced\":\"true\",\"os\":\"android\",\"version_code\":"+version+"}";
			baseFragment.loadJs("icity_func", resultJson);
		} catch (Exception e) {
			e.printStackTrace();
			String resultJson = "{\"func_id\":\"20\",\"issucced\":\"false\",\"os\":\"android\",\"version_code\":1}";
			baseFragment.loadJs("icity_func", resultJson);
		}
	}

	/**
	 * 播放视频
	 * @param videoUrl
	 */
	private void playVideo(String videoUrl, String webUrl) {
		Uri uri = Uri.parse(videoUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		mContext.startActivity(intent);
	}

	/**
	 * 关闭窗口
	 */
	private void closeWindow() {
		// The page is told of success before the activity finishes and System.exit ends the whole
		// process.
		String resultJson = "{\"func_id\":\"15\",\"issucced\":\"true\"}";
		baseFragment.loadJs("icity_func", resultJson);
		baseFragment.getActivity().finish();
		System.exit(0);
	}
	
	/**
	 * 意见反馈
	 */
	private void callAdvice() {
		String resultJson = "{\"func_id\":\"14\",\"issucced\":\"true\"}";
		baseFragment.loadJs("icity_func", resultJson);
	}

	/**
	 * 登录
	 */
	public void doLogin() {
		Intent intent = new Intent(mContext, LoginActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * 拨打电话
	 * 
	 * @param tellPhone
	 */
	public void callPhone(int fucId, String tellPhone) {
		// ACTION_DIAL only opens the dialer with the number filled in; success is reported as soon
		// as the intent starts.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ tellPhone));
		mContext.startActivity(intent);
		String resultJson = "{\"func_id\":\"7\",\"issucced\":\"true\"}";
		baseFragment.loadJs("icity_func", resultJson);
	}
	/**
	 * 获取通讯录
	 * */
	public void getContact(){
      	// Builds "name-number;" for every phone number of every contact.
      	String result = "";
    	ContentResolver cr = mContext.getContentResolver();
    	Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,null, null);
    	while (cursor.moveToNext())
    	{
    	    // 取得联系人名字
    	    int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
    	    String contact = cursor.getString(nameFieldColumnIndex);
    	    // Each contact's numbers are found with a second query filtered by its ID, and that
    	    // cursor is closed before moving to the next contact.
    	    String ContactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
    	    // 取得电话号码
    	    Cursor phone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + ContactId, null, null);
    	    while (phone.moveToNext())
    	    {
    	        String Number = phone.getString(phone.getColumnIndex(Phone.NUMBER));
    	        result = result+contact+"-"+Number+";";
    	    } 
    	    phone.close();
    	}
	    cursor.close();

	    // Drops the trailing ';'. For example, one contact A with numbers 111 and 222 gives
	    // "A-111;A-222". With no numbers at all, issucced is "false" and phone_num is empty.
	    if(result.length()>0){
    		result = result.substring(0, result.length()-1);
    		String resultJson = "{\"func_id\":\"9\",\"issucced\":\"true\",\"phone_num\":\""+result+"\"}";
    		baseFragment.loadJs("icity_func", resultJson);
    	} else{
    		String resultJson = "{\"func_id\":\"9\",\"issucced\":\"false\",\"phone_num\":\"\"}";
    		baseFragment.loadJs("icity_func", resultJson);
    	}
	}
	/**
	 * 弹出警告对话框
	 * 
	 * @param content
	 */
	public void alertDialog(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title).setMessage(content)
				.setPositiveButton("确定", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 弹出警告对话框
	 * 
	 * @param content
	 */
	public void alertDialognotitle(String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(content).setPositiveButton(
						"确定", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 选取照片
	 */
	public void takePhoto(int phototype, String url,int maxSize,boolean uploadUserhead) {
		// Only photo types 1 to 3 are forwarded; any other type does nothing.
		if (phototype == 1) {
			baseFragment.choosePicture(url, 1,maxSize,uploadUserhead);
		} else if (phototype == 2) {
			baseFragment.choosePicture(url, 2,maxSize,uploadUserhead);
		} else if (phototype == 3) {
			baseFragment.choosePicture(url, 3,maxSize,uploadUserhead);
		}
	}

	/**
	 * 文字转语音
	 */
	public void playVoice(String msg,int playFlag) {
		// Flag 0 plays the text, creating and configuring the player only on first use. Flag 1
		// pauses and flag 2 resumes, but only once a player exists; other flags are ignored.
		if(playFlag==0){
		if (player == null) {
			player = SynthesizerPlayer
					.createSynthesizerPlayer(
							mContext, APPID);
			player.setVoiceName("vivixiaoyan");
		}
		player.playText(msg,"ent=vivi21,bft=5", null);
		}
		else if(playFlag==1 && player != null){
			player.pause();
		}else if(playFlag==2 && player != null){
			player.resume();
		}
	}

	/**
	 * 发送信息
	 * 
	 * @param num
	 * @param content
	 */
	private void getMessage(String num, String content) {
		// Opens the messaging app with the number and body filled in, then reports success without
		// waiting for a send.
		Uri smsToUri = Uri.parse("smsto:" + num);
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				smsToUri);
		intent.putExtra("sms_body", content);
		mContext.startActivity(intent);
		String resultJson = "{\"func_id\":\"6\",\"issucced\":\"true\"}";
		baseFragment.loadJs("icity_func", resultJson);
	}

	/***
	 * 分享
	 * 
	 * @param share_info
	 */
	private void share(String share_info,String share_title,String share_ico) {
		// Decodes and stores the share fields in the statics that showShare reads.
		try {
			shareInfoContent = URLDecoder.decode(share_info,"UTF-8");
			shareTitle = URLDecoder.decode(share_title,"UTF-8");
			shareIco=share_ico;
			// No platform is named, so the user picks one. Passing false makes setSilent(true),
			// which hides the edit box.
			showShare(mContext, null, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/***
	 * 取缓存
	 * 
	 * @param key
	 */
	private void getCache(String key) {
		String value = PreferenceService.getInstance(mContext).getCache(key);
			// The key becomes the JSON property name and the cached value is inserted as is.
			String resultJson = "{\"func_id\":\"100\",\""+key+"\":\""+value+"\"}";
			baseFragment.loadJs("icity_func", resultJson);	
	}
	/***
	 * 保存缓存
	 * 
	 * @param key
	 * @param value
	 */
	private void saveCache(String key, String value) {
			PreferenceService.getInstance(mContext).saveCache(key, value);
	}
	/**
	 * 自定义分享
	 */
	public void showShare(Context context, String platformToShare,
			boolean showContentEdit) {
		OnekeyShare oks = new OnekeyShare();

		// 隐藏编辑框
		oks.setSilent(!showContentEdit);

		// 指定显示哪个平台
		if (platformToShare != null) {
			oks.setPlatform(platformToShare);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);

		// 以对话框模式显示
		oks.setDialogMode();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 标题
		oks.setTitle(shareTitle);
		// 分享内容
		oks.setText(shareInfoContent);
		oks.setImageUrl(shareIco);

		// 取分享内容中的第一个链接作为分享地址
		String reg="https?://[\\w\\.\\-/:]+";
		Pattern pattern = Pattern.compile(reg);
		Log.e("aaa", shareInfoContent);
		Matcher matcher = pattern.matcher(shareInfoContent);
		if(matcher.find())
		{
			oks.setUrl(matcher.group());
			oks.setTitleUrl(matcher.group());
			Log.e("bbb", matcher.group());
		}
		else{
			// When no link is found, both URL fields are set to empty strings.
			oks.setUrl("");
			oks.setTitleUrl("");
			Log.e("bbb", "null");
		}
		oks.setVenueName("ShareSDK");
		oks.setVenueDescription("This is a beautiful place!");
		oks.setShareFromQQAuthSupport(false);

		// 启动分享GUI
		oks.show(context);

	}
}
