/*
 * Lets the user change their nickname by posting it, with the username stored in the "icity"
 * preferences, to the nickname endpoint. Every outcome finishes the activity with result code 13
 * and a "result" extra holding a small JSON string with func_id 27 and an issucced flag. On
 * success the flag is "true", the new nickname is included, and the nickname is saved through
 * PreferenceService. A network failure, a non-200 responseCode and any parse error all report
 * "false".
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.service.PreferenceService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import org.json.JSONObject;

public class ChangeNameActivity extends BaseActivity {
	private LocalHeadControlPanel headPanel;
	private EditText et;
	/**
	 * Time of the last accepted tap in milliseconds. It starts at 0, so the first tap always
	 * passes the throttle.
	 */
	private long lastClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		
		et = (EditText) findViewById(R.id.et_chang);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("修改昵称");
		
		findViewById(R.id.btn_nikename).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps within 1000 ms of the last accepted tap are ignored. For example, taps at
				// t=5000 and t=5600 send one request, and a third tap at t=6100 sends another.
				if (System.currentTimeMillis() - lastClick > 1000) {
					lastClick = System.currentTimeMillis();
				final String change = et.getText().toString();
				SharedPreferences preference = getSharedPreferences("icity", MODE_PRIVATE);
				// When no username is stored, an empty string is used and the request is still
				// sent.
				String	phone = preference.getString("username", "");
				RequestParams params = new RequestParams("UTF-8");
				// JSONObject.quote escapes each value and wraps it in quotes, so a nickname such
				// as a"b becomes "a\"b" and the body stays valid JSON. An empty nickname is sent
				// as "".
				params.addBodyParameter("json", "{\"username\":"+JSONObject.quote(phone)+",\"nickname\":"+JSONObject.quote(change)+"}");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.65/icity/user/nickname.html",
						params, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error, String msg) {
								String json = "{\"func_id\":\"27\",\"issucced\":\"false\"}";
								Intent intent0 = new Intent();
								intent0.putExtra("result", json);
								setResult(13, intent0);
								finish();
								
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
									ObjectMapper om = new ObjectMapper();
									try {
										JSONObject json = new JSONObject(responseInfo.result);
										Map map = om.readValue(responseInfo.result, Map.class);
									    // Both parsers must accept the body. A failure in either
									    // one, or a missing or non-numeric responseCode, jumps to
									    // the catch below.
									    if (json.getInt("responseCode")==200) {
											Toast.makeText(ChangeNameActivity.this, "昵称更新成功", Toast.LENGTH_SHORT).show();
											// The nickname is stored locally only after the server
											// returns 200, and it is also echoed back to the
											// caller in the result JSON.
											PreferenceService.getInstance(getApplicationContext()).saveNickName(change);
									    	String json1 = "{\"func_id\":\"27\",\"issucced\":\"true\",\"nickname\":"+JSONObject.quote(change)+"}";
									    	Intent intent1 = new Intent();
									    	intent1.putExtra("result", json1);
									    	setResult(13, intent1);
									    	finish();
									    }
									    else{
									    	String json2 = "{\"func_id\":\"27\",\"issucced\":\"false\"}";
									    	Intent intent2 = new Intent();
									    	intent2.putExtra("result", json2);
									    	setResult(13, intent2);
									    	finish();
									    }
									    
										
									} catch (Exception e) {
										// Catches anything thrown while parsing, so a malformed
										// response still returns a "false" result and closes the
										// screen.
										e.printStackTrace();
										String json3 = "{\"func_id\":\"27\",\"issucced\":\"false\"}";
										Intent intent3 = new Intent();
										intent3.putExtra("result", json3);
										setResult(13, intent3);
										finish();
								}
								
							}
						});
					}
				
			}
		});
		
	}

}
