/*
 * First registration step: the user enters an 11-character phone number, asks the server for a
 * verification code and types it back. The activity keeps the code from the server's reply and the
 * phone it was requested for. Only when both match the current inputs does it pass the phone to
 * RegisterNextActivity and close. Requests run asynchronously through xUtils and replies are
 * parsed by Jackson into a Map.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.layout.TimeButton;
import com.cq.icity.util.StringUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.Map;

public class RegisterActivity extends BaseActivity{
	
	private LocalHeadControlPanel headPanel;
	private Button nextbtn;
	private EditText username,verifycode;
	private TimeButton auth_btn;
	/**
	 * Null until a reply with code 200 arrives; the typed code is compared against it.
	 */
	private String tempCode;
	/**
	 * Compared on submit, so changing the number after requesting a code makes the check fail.
	 */
	private String codePhone;// 验证码发往的手机号

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("注册");

		username = (EditText) findViewById(R.id.user_name);
		nextbtn = (Button) findViewById(R.id.next_btn);
		verifycode = (EditText) findViewById(R.id.verify_code);
		auth_btn = (TimeButton) findViewById(R.id.auth_code_btn);
		
		// Hands the saved state to the button before its texts and length are configured.
		auth_btn.onCreate(savedInstanceState);

		auth_btn.setTextBefore("点击获取验证码");

		auth_btn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Only the length is tested: exactly 11 characters passes, whatever they are.
				if( !(username.getText().toString().length() == 11)){
					Toast.makeText(RegisterActivity.this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
					auth_btn.setStart(false);
				}else {
					
					auth_btn.setStart(true);
					// Captured when the request is sent, not when the reply arrives.
					codePhone = username.getText().toString();
					// The length passed is 60*1000L = 60000.
					auth_btn.setTextAfter("秒后重新获取").setTextBefore("点击获取验证码").setLenght(60*1000L);
					
					RequestParams params = new RequestParams("UTF-8");
					// The phone goes to the server as a single form field named "json" holding a
					// small JSON object.
					params.addBodyParameter("json","{\"username\":\""+username.getText().toString()+"\"}");
					HttpUtils http=new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/icity/user/validCode.html", params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(RegisterActivity.this, R.string.oprate_fail_check_net_text, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ObjectMapper om=new ObjectMapper();
							Map map;
							try {
								map = om.readValue(responseInfo.result,Map.class);
								 // Jackson maps small integral JSON numbers to Integer, which the
								 // cast relies on; code 200 carries the code at data.validCode.
								 if ((Integer)map.get("responseCode") == 200) {
									tempCode = ((Map) map.get("data")).get("validCode").toString();
								}
								// A 201 reply leaves tempCode unchanged and only shows the
								// message.
								if ((Integer)map.get("responseCode") == 201) {
									Toast.makeText(RegisterActivity.this, "用户名已存在", Toast.LENGTH_SHORT).show();
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} 
						}
					});
				}
			}
		});
		
		nextbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty phone, empty code, wrong length, then the code and
				// phone match; the first failing check shows its message.
				if(StringUtils.isEmpty(username.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "您还没有输入手机号", Toast.LENGTH_SHORT).show();
				}else if(StringUtils.isEmpty(verifycode.getText().toString())){
					Toast.makeText(RegisterActivity.this, "您还没有输入验证码", Toast.LENGTH_SHORT).show();
				}else if(!(username.getText().toString().length() == 11) ){
					Toast.makeText(RegisterActivity.this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
				} else if (tempCode != null && tempCode.equals(verifycode.getText().toString())
						&& username.getText().toString().equals(codePhone)){
						
					// The phone number travels as the "username" extra; finish removes this step
					// so going back does not return here.
					Intent intent=new Intent(RegisterActivity.this, RegisterNextActivity.class);
					intent.putExtra("username", username.getText().toString());
					startActivity(intent);
					finish();
				}else {
					Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
