/*
 * Changes the signed-in user's password. The old password typed in is checked against the one
 * stored in the "icity" preferences, and the two new entries are validated locally. Only then is
 * the new password posted, with the stored username, to the password endpoint. When responseCode
 * is "200", PreferenceService.clear is called and the user is sent to LoginActivity. Other
 * responses and network failures only show a message. Three check boxes toggle whether each
 * password field is shown as plain text.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.util.StringUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {
	private LocalHeadControlPanel headPanel;
	private CheckBox cb_new__pwd;
	private CheckBox cb_new_pwd;
	private CheckBox cb_old_pwd;
	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_new__pwd;
	/**
	 * Time of the last accepted tap. It starts at 0, so the first tap is accepted; later taps
	 * within 1000 ms of it are dropped.
	 */
	private long lastClick;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("修改密码");
		init();
		

	}
	private void init() {
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new__pwd = (EditText) findViewById(R.id.et_new__pwd);
		cb_old_pwd = (CheckBox) findViewById(R.id.cb_old_pwd);
		cb_new_pwd = (CheckBox) findViewById(R.id.cb_new_pwd);
		cb_new__pwd = (CheckBox) findViewById(R.id.cb_new__pwd);
		MyOnCheckedListener listen = new MyOnCheckedListener();
		cb_old_pwd.setOnCheckedChangeListener(listen);
		cb_new_pwd.setOnCheckedChangeListener(listen);
		cb_new__pwd.setOnCheckedChangeListener(listen);
		
		findViewById(R.id.btn_pwd_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - lastClick > 1000) {
					lastClick = System.currentTimeMillis();
				String oldpwd=et_old_pwd.getText().toString();
				String newpwd=et_new_pwd.getText().toString();
				String newpwd2=et_new__pwd.getText().toString();
				SharedPreferences preference = getSharedPreferences("icity", MODE_PRIVATE);
				String phone = preference.getString("username", "");
				String pwd = preference.getString("password", "");
				// The checks run in order and only the first failure is shown. Because the old
				// password is compared with the stored one first, the empty-old-password message
				// can only appear when the stored password is also empty.
				if (!pwd.equals(oldpwd)) {
					Toast.makeText(ChangePwdActivity.this, "您输入的旧密码错误！" , Toast.LENGTH_SHORT).show();
				}else if (StringUtils.isEmpty(newpwd)||StringUtils.isEmpty(newpwd2)) {
					Toast.makeText(ChangePwdActivity.this, "您输入的新密码不能为空", Toast.LENGTH_SHORT).show();
				}else if (StringUtils.isEmpty(oldpwd)) {
					Toast.makeText(ChangePwdActivity.this, "旧的密码不能为空", Toast.LENGTH_SHORT).show();
				}else if (!newpwd.equals(newpwd2)) {
					Toast.makeText(ChangePwdActivity.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
				}else if (newpwd.length()<6||newpwd2.length()<6) {
					Toast.makeText(ChangePwdActivity.this, "密码长度不能低于六位", Toast.LENGTH_SHORT).show();
				}else{//完成更换密码的请求
				RequestParams params = new RequestParams("UTF-8");
				// The new password is quoted and escaped like the username. newpwd2 is sent, and
				// it is identical to newpwd after the equality check.
				params.addBodyParameter("json", "{\"username\":"+JSONObject.quote(phone)+",\"password\":"+JSONObject.quote(newpwd2)+"}");
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.65/icity/user/password.html",
						params, new RequestCallBack<String>() {
							@Override
							public void onFailure(
									HttpException error, String msg) {
								// Network failures only show the library's message text. The
								// screen stays open so the user can try again.
								Toast.makeText(ChangePwdActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								try {
									JSONObject json = new JSONObject(responseInfo.result);
									String msg=json.optString("responseMsg");
									// optString turns the code into a string, so a numeric 200 and
									// the string "200" both match. A missing code gives "" and
									// goes to the else branch, which shows responseMsg, or an
									// empty toast if that is absent.
									if (json.optString("responseCode").equals("200")) {
										Toast.makeText(ChangePwdActivity.this, "密码更新成功,请重新登录", Toast.LENGTH_SHORT).show();
										// Calls PreferenceService.clear before opening
										// LoginActivity. This screen is finished, so back does not
										// return to it.
										PreferenceService.clear();
										Intent in = new Intent(ChangePwdActivity.this,LoginActivity.class);
										startActivity(in);
										finish();
									}else {
										Toast.makeText(ChangePwdActivity.this, msg, Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// A body that is not valid JSON is only logged. No message is
									// shown and the screen stays open.
									e.printStackTrace();
								}
							}
						});
				}
				}
			}
		});
		
	}
	
	/**
	 * One listener serves all three check boxes and picks the field by comparing the sender's
	 * identity. Checked shows the text plainly through HideReturnsTransformationMethod, and
	 * unchecked masks it again.
	 */
	class MyOnCheckedListener implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView == cb_new__pwd) {
				if (isChecked) {
					et_new__pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					et_new__pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}else if (buttonView == cb_new_pwd) {
				if (isChecked) {
					et_new_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}else {
				if (isChecked) {
					et_old_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}	
			}
		}
	}

}
