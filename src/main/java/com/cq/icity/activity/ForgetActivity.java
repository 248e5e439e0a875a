/*
 * Password-recovery screen. After xUtils injects the annotated fields, a tap on the button posts
 * the entered phone number, as username, to the findPassword endpoint. A responseCode of 201 shows
 * the server's responseMsg. A code of 200 shows a notice that the password was sent by SMS and
 * closes the screen. Network failures show the library's message.
 */
package com.cq.icity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 *
 */
@ContentView(R.layout.activity_forget)
public class ForgetActivity extends BaseActivity{

	@ViewInject(R.id.forget_phone_et)
	EditText phone_et;
	@ViewInject(R.id.head_layout)
	LocalHeadControlPanel headPanel;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before headPanel is used, because it fills the @ViewInject fields. This class
		// never calls setContentView itself.
		ViewUtils.inject(this);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("忘记密码");
		findViewById(R.id.getpwd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击获得密码
				String phone = phone_et.getText().toString();
				// Only the length is checked, and it must be exactly 11 characters, whether digits
				// or not. A ten-character entry is rejected with a toast and nothing is sent.
				if(phone.length()!=11){
					Toast.makeText(ForgetActivity.this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
				}else{
					HttpUtils http = new HttpUtils();
					RequestParams params = new RequestParams();
					// JSONObject.quote escapes the number and wraps it in quotes before it goes
					// into the hand-built JSON body.
					params.addBodyParameter("json","{\"username\":"+JSONObject.quote(phone)+"}");
					http.send(HttpRequest.HttpMethod.POST,
							"http://203.0.113.65/icity/user/findPassword.html",
							params,
							new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error,
								String msg) {
							Toast.makeText(ForgetActivity.this, msg, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							ObjectMapper om = new ObjectMapper();
							try {
								JSONObject json = new JSONObject(responseInfo.result);
							    // Codes other than 200 and 201 produce no message. If getInt
							    // throws on a missing or non-numeric code, the exception is caught
							    // below and only logged.
							    if (json.getInt("responseCode")==201) {
							    	String s = json.getString("responseMsg");
							    	Toast.makeText(ForgetActivity.this,s, Toast.LENGTH_SHORT).show();
							    }
							    if (json.getInt("responseCode")==200) {
									Toast.makeText(ForgetActivity.this, "密码已通过短信发送至你的手机，请注意查收", Toast.LENGTH_LONG).show();
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								Map map = om.readValue(responseInfo.result, Map.class);
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				};
			}
		});
	}

}
