/*
 * Posts the user's feedback with the stored username to the suggestion URL. The button passes the
 * raw text to send, which rejects blank input before any request is made; the Volley callback then
 * either shows thanks and closes the screen on responseCode 200 or shows the server's responseMsg
 * and stays open.
 */
package com.cq.icity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.listener.VolleyCallback;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.ui.widget.CommonRequestLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestionActivity extends BaseActivity {
	private LocalHeadControlPanel headPanel;
	private EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("意见反馈");
		et = (EditText) findViewById(R.id.et_suggestion);
		findViewById(R.id.btn_suggestion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(et.getText().toString());
			}
		});
	}

	private void send(String content) {
		// trim makes whitespace-only input count as empty, so "   " gets the prompt toast and no
		// request.
		if (content.trim().length() == 0) {
			Toast.makeText(this, "请输入您的意见", Toast.LENGTH_SHORT).show();
			return;
		}
		String username = PreferenceService.getInstance(this).getPerferences().get("username");
		Map<String, String> map = new HashMap<String, String>();
		// Both values go through JSONObject.quote, so quotes and line breaks in the text are
		// escaped inside the JSON body.
		map.put("json", "{\"username\":" + JSONObject.quote(username) + ",\"content\":"
				+ JSONObject.quote(content) + "}");
		new CommonRequestLoading(this, Volley.newRequestQueue(this)).sendRequest(
				R.string.url_suggestion, map, new VolleyCallback() {
					@Override
					public void success(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.optInt("responseCode") == 200) {
								Toast.makeText(SuggestionActivity.this, "提交成功，感谢您的反馈",
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(SuggestionActivity.this, json.optString("responseMsg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that is not JSON is only logged; the screen stays open and
							// no toast appears.
							e.printStackTrace();
						}
					}
				});
	}
}
