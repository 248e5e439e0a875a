/*
 * Collects a phone number and password, checks them locally, and posts them with the device ID to
 * the login service. On a 200 response code the user data is mapped to UserInfo, saved through
 * PreferenceService, set as the push alias, and handed back to the calling activity as a JSON
 * string under the extra "result" with result code 11. Back also returns code 11, but with
 * issucced false, so callers must tell the outcomes apart by that field. The forget and register
 * buttons only open their own screens.
 */
package com.cq.icity.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.entity.UserInfo;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.layout.base.BaseFragment;
import com.cq.icity.service.PreferenceService;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录界面
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private BaseFragment baseFragment;
	private Button ring;
	private TextView forget;
	private TextView sign;
	private EditText phoneNum;
	private EditText pwd;
	private LocalHeadControlPanel headPanel;
	
	/**
	 * Holds the time of the last accepted click. It starts at 0, so the first click always passes.
	 */
	private long lastClick;//防止多次点击

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);		
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ring=(Button) findViewById(R.id.ring_up_btn);
		forget=(TextView) findViewById(R.id.forget_btn);
		sign=(TextView) findViewById(R.id.sign_in_btn);
		phoneNum=(EditText) findViewById(R.id.login_phone_et);
		pwd=(EditText) findViewById(R.id.login_pwd_et);
		headPanel = (LocalHeadControlPanel) this.findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("用户登录");
		headPanel.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ring.setOnClickListener(this);
		forget.setOnClickListener(this);
		sign.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Drops clicks within one second of the last accepted one: if a click is accepted at 5000
		// ms, a click at 5800 is ignored and one at 6001 passes. Ignored clicks do not move
		// lastClick. The check covers all three buttons, including the login button that sends the
		// request.
		if((System.currentTimeMillis()-lastClick)<=1000){
			return;
		}
		lastClick =System.currentTimeMillis();
		Intent in = new Intent();
		switch (v.getId()) {
		case R.id.ring_up_btn://登录按钮
			send();
			break;
		case R.id.forget_btn://忘记密码
			in.setClass(this, ForgetActivity.class);
			this.startActivity(in);
			break;
		case R.id.sign_in_btn://注册新用户
			in.setClass(this, RegisterActivity.class);
			this.startActivity(in);
			break;
		default:
			break;
		}
	}
	private void send(){
		String phone=phoneNum.getText().toString();//用户输入的手机号
		String password=pwd.getText().toString();//用户输入的密码
		// Checks run in order: both fields non-empty, phone exactly 11 characters, then password 6
		// to 20 characters inclusive. The first failing check shows its toast and nothing is sent;
		// for example, a valid phone with a 5-character password stops at the password check.
		if(phone.length()>0&&password.length()>0){
			if(phone.length()!=11){
				Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			}else{
				if(password.length()<6||password.length()>20){
					Toast.makeText(this, "您输入的密码不能小于6位，或者超过20位", Toast.LENGTH_SHORT).show();
				}else{
					RequestParams params = new RequestParams("UTF-8"); // 默认编码UTF-8
					TelephonyManager mTm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					// getDeviceId requires the READ_PHONE_STATE permission, and its value is sent
					// in the imsi field.
					String phoneInfo=mTm.getDeviceId();
					// 用户输入经转义后再拼入JSON
					params.addBodyParameter("json","{\"username\":"+JSONObject.quote(phone)+",\"password\":"+JSONObject.quote(password)+",\"imsi\":\""+phoneInfo+"\"}");
					HttpUtils http = new HttpUtils();
					http.send(HttpRequest.HttpMethod.POST,
							"http://203.0.113.10/icity/user/login.html", 
							params,
							                                new RequestCallBack<String>() {
							                                    @Override
							                                    public void onFailure(HttpException error, String msg) {
							                                    	Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							                                    }
							
							                                    @Override
							                                    public void onSuccess(ResponseInfo<String> responseInfo) {
							                                    	try {
							                                    		ObjectMapper om = new ObjectMapper();
							                                    		// The body is parsed twice: org.json reads
							                                    		// responseCode and data, while Jackson turns the
							                                    		// data text into UserInfo.
							                                    		JSONObject json = new JSONObject(responseInfo.result);
							                                    		Map map=om.readValue(responseInfo.result, Map.class);
																		// Any code other than 200 is reported as a wrong
																		// username or password.
																		if(json.getInt("responseCode")==200){
																			UserInfo userInfo = om.readValue(json.getString("data"), UserInfo.class);
																			// Nickname and city go through JSONObject.quote,
																			// which adds the surrounding quotes and escapes the
																			// text. The other fields are placed between literal
																			// quotes unchanged.
																			String resultJson = "{\"func_id\":\"2\",\"issucced\":\"true\",\"username\":" +
																					JSONObject.quote(userInfo.getNickname())+",\"phone\":\"" +
																					userInfo.getUsername()+"\",\"city\":" +
																					JSONObject.quote(userInfo.getCity())+",\"user_head\":\"" +
																					userInfo.getUser_head()+"\",\"user_id\":\"" +
																					userInfo.getUser_id()+"\",\"imsi\":\"" +
																					userInfo.getImsi() + "\",\"regTime\":\""+
																					userInfo.getRegTime() + "\"}";
																			// The push alias is the username, which is also what
																			// the result reports as phone.
																			JPushInterface.setAlias(getApplicationContext(), userInfo.getUsername(), null);
																			
																			Intent intent = new Intent();
																			intent.putExtra("result", resultJson);
																			//登录成功后保存数据
																			PreferenceService ps=PreferenceService.getInstance(getApplicationContext());
																			// Persists the logged-in user before the result is
																			// delivered and the screen closes.
																			ps.save(userInfo);
																			LoginActivity.this.setResult(11, intent);
																			LoginActivity.this.finish();	
																		}else{
																			Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
																			
																		}
							                                    
							                                    		
							                                        } catch (JsonParseException e) {
							                                        	e.printStackTrace();
							                                        	Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							                                        } catch (JsonMappingException e) {
							                                        	e.printStackTrace();
							                                        	Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							                                        } catch (IOException e) {
							                                        	e.printStackTrace();
							                                        	Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							                                        } catch (JSONException e) {
																		e.printStackTrace();
																		Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
																	}  
							                                    }
							                                });
				}
			}
		}else{
			Toast.makeText(this,"用户名或密码不能为空",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Replaces the default back behaviour so the caller always receives a result. The push alias
	 * is set to an empty string before the failure result is returned.
	 */
	public void onBackPressed() {
		JPushInterface.setAlias(getApplicationContext(), "", null);
		
		String resultJson ="{\"func_id\":\"2\",\"issucced\":\"false\"}";
		Intent intent = new Intent();
		intent.putExtra("result", resultJson);
		this.setResult(11, intent);
		this.finish();
	}
}
