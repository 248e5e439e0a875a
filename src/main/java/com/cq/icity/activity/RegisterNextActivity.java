/*
 * Second registration step: collects a nickname and a password typed twice, checks them locally,
 * then posts them with the phone number from RegisterActivity to the server. xUtils fills the
 * annotated view fields and routes the commit click to register through @OnClick. A 200 reply
 * finishes the activity; any other reply shows the server's responseMsg.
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
import com.cq.icity.util.JsonUtil;
import com.cq.icity.util.StringUtils;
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
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RegisterNextActivity extends BaseActivity{
	
	@ViewInject(R.id.head_layout)
	LocalHeadControlPanel headPanel;
	@ViewInject(R.id.register_nike_name)
	EditText nikename;
	@ViewInject(R.id.register_new_password)
	EditText newpwd;
	@ViewInject(R.id.register_rep_password)
	EditText reppwd;
	@ViewInject(R.id.register_next_commit)
	Button commitbtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_next);
		// Must follow setContentView so the annotated fields are found in the inflated layout.
		ViewUtils.inject(this);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("注册");
	}
	
	@OnClick(R.id.register_next_commit)
	public void register(View view){
		
		// Both password fields must be non-empty before any other rule is checked.
		if(StringUtils.isEmpty(newpwd.getText().toString()) || StringUtils.isEmpty(reppwd.getText().toString())){
			Toast.makeText(RegisterNextActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			// Only the first field's length is checked: 6 to 20 characters pass, so 5 or 21 are
			// rejected. The second field is held to it by the equality check below.
			if(newpwd.getText().length()<6){
				Toast.makeText(RegisterNextActivity.this, "请输入大于6位的密码", Toast.LENGTH_SHORT).show();
			}else if(newpwd.getText().length()>20){
				Toast.makeText(RegisterNextActivity.this, "请输入小于20位的密码", Toast.LENGTH_SHORT).show();
			}else if (StringUtils.isEmpty(nikename.getText().toString())) {
				Toast.makeText(RegisterNextActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			}else if(!newpwd.getText().toString().equals(reppwd.getText().toString())){
				Toast.makeText(RegisterNextActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			}else{
                
                RequestParams params = new RequestParams("UTF-8");
                Map<String,String> map=new HashMap<String,String>();
                // Read from the extra set by RegisterActivity; the new password and nickname join
                // it in one map.
                map.put("username",getIntent().getStringExtra("username"));
                map.put("password", newpwd.getText().toString());
                map.put("nickname", nikename.getText().toString());
                // bean2Json turns the map into the body of the single "json" form field.
                params.addBodyParameter("json",JsonUtil.bean2Json(map));
                HttpUtils http=new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/icity/user/regist.html", params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						ObjectMapper om=new ObjectMapper();
						Map map;
						try {
							map = om.readValue(responseInfo.result,Map.class);
							 // On 200 the activity shows a success message and closes.
							 if ((Integer)map.get("responseCode") == 200) {
								Toast.makeText(RegisterNextActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
								Intent intent=new Intent(RegisterNextActivity.this, LoginActivity.class);
								intent.putExtra("username", getIntent().getStringExtra("username"));
								finish();
							 }else {
								 // Any other code shows the server's responseMsg text to the user.
								 Toast.makeText(RegisterNextActivity.this, map.get("responseMsg").toString(), Toast.LENGTH_SHORT).show();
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
		
	}
}
