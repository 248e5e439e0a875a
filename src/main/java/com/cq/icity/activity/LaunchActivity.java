/*
 * Shows a splash screen for about three seconds, then opens the guide screen and closes itself.
 * onCreate fires two independent GET requests: one fetches the splash image and the link it opens,
 * the other fills shared menu titles, icon URLs and page URLs in Constant for later screens. The
 * countdown thread started in onResume polls isWait, which the skip button and a failed image
 * parse clear to end the wait early. Tapping the image opens the fetched link in another app.
 * Because onResume runs again on return, the thread field keeps a second countdown from starting.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.util.Constant;
import com.cq.icity.util.StringUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity implements View.OnClickListener{
	private ImageView img;
	private String url;
	/**
	 * Volatile because the UI thread writes it and the countdown thread reads it in its loop
	 * condition.
	 */
	volatile boolean isWait = true;
	Thread thread;
	/**
	 * countNow grows by 10 after every 100 ms sleep, so reaching 300 takes 30 passes, about three
	 * seconds.
	 */
	int countTotal = 300;
	int countNow = 0;
	Button button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		img = (ImageView) findViewById(R.id.iv_launch);
		button = (Button) findViewById(R.id.jumpButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isWait = false;
			}
		});
		img.setOnClickListener(this);
		
		loadHttp();
		loadIconInfo();
	}
	
	/**
	 * A failed request is ignored, so Constant keeps whatever values it held before.
	 */
	private void loadIconInfo() {
		
		RequestParams params = new RequestParams("UTF-8"); // 默认编码UTF-8
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
        		"http://203.0.113.10/icity/menu.html", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
            	
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
    				// Entries are read by position: 0 is home, 1 is apps and 2 is mine. optString
    				// yields an empty string for a missing key, but getJSONObject throws when the
    				// array has fewer than three entries, and fields assigned before that throw
    				// stay changed.
    				JSONArray array = new JSONArray(responseInfo.result);
    				Constant.FRAGMENT_FLAG_HOME = array.getJSONObject(0).optString("title");
    				Constant.FRAGMENT_FLAG_APPS = array.getJSONObject(1).optString("title");
    				Constant.FRAGMENT_FLAG_MINE = array.getJSONObject(2).optString("title");
    				
    				Constant.HOME_BTN_ICON_URL = array.getJSONObject(0).optString("ico");
    				Constant.APP_BTN_ICON_URL = array.getJSONObject(1).optString("ico");
    				Constant.MINE_BTN_ICON_URL = array.getJSONObject(2).optString("ico");
    				
    				Constant.HOME_BTN_ICON_URL2 = array.getJSONObject(0).optString("ico2");
    				Constant.APP_BTN_ICON_URL2 = array.getJSONObject(1).optString("ico2");
    				Constant.MINE_BTN_ICON_URL2 = array.getJSONObject(2).optString("ico2");
    				
    				// Each page URL is the entry's relative url field appended to the server's
    				// icity path.
    				Constant.URL.INDEX = "http://203.0.113.10/icity/" + array.getJSONObject(0).optString("url");
    				Constant.URL.MINE = "http://203.0.113.10/icity/" + array.getJSONObject(2).optString("url");
    				Constant.URL.APPS = "http://203.0.113.10/icity/" + array.getJSONObject(1).optString("url");
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
            }
        });
	}
	
	private void loadHttp(){
		RequestParams params = new RequestParams("UTF-8"); // 默认编码UTF-8
        HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				  "http://203.0.113.10/icity/loadingImage/1.html",
                            params, new RequestCallBack<String>() {
                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    // A network failure is only logged and does not clear isWait,
                                    // so the full countdown still runs.
                                    Log.e("Joy", error + "");
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                	// A new BitmapUtils with a fade-in animation is built for each
                                	// response; display then loads imgurl into img.
                                	BitmapUtils bitmapUtils = new BitmapUtils(LaunchActivity.this);
                                	Animation animation = AnimationUtils.loadAnimation(LaunchActivity.this, R.anim.fade_in);
                                	bitmapUtils.configDefaultImageLoadAnimation(animation);
                                    try {
										// The text between the brackets is parsed as a single JSON
										// object that must hold both imageUrl and url, or
										// getString throws.
										String res = StringUtils.substringBetween(responseInfo.result, "[", "]");
							        	JSONObject allresult = new JSONObject(res);
							        	String imgurl = allresult.getString("imageUrl");
							        	url  = allresult.getString("url");
							        	Log.e("Joy", url + "\n" + imgurl);
							        	bitmapUtils.display(img, imgurl);							        	
                                    } catch (JSONException e) {
										e.printStackTrace();
										// A malformed response ends the countdown early instead of
										// waiting the full time for an image that will not come.
										isWait = false;
									}
                                }
                            });
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// url stays null until loadHttp succeeds, so taps before then, or when the link is a
		// single space, do nothing.
		if (url != null && !url.equals(" ")) {
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (thread != null) {// 从图片链接返回时倒计时已在进行
			return;
		}
		thread = new Thread() {
			public void run() {
				// Leaves the loop when the count reaches countTotal or isWait is cleared; an
				// interrupt is only printed and the loop continues.
				while (countNow < countTotal && isWait) {
					try {
						Thread.sleep(100);
						countNow += 10;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
				Intent intent = new Intent();
				intent.setClass(LaunchActivity.this, GuideActivity.class);
				startActivity(intent);
				// finish removes the splash screen, so Back from the guide screen does not return
				// here.
				finish();
			}
		};
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
