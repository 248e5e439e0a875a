/*
 * Shows the logged-in user's messages. onCreate posts the stored username as a JSON string in the
 * form field "json" to the messages URL through CommonRequestLoading, and showMessages turns the
 * reply into a two-line list. A responseCode other than 200 produces a toast of responseMsg
 * instead of a list.
 */
package com.cq.icity.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.layout.LocalHeadControlPanel;
import com.cq.icity.listener.VolleyCallback;
import com.cq.icity.service.PreferenceService;
import com.cq.icity.ui.widget.CommonRequestLoading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息
 */
public class MessageVolleyActivity extends BaseActivity {
	private LocalHeadControlPanel headPanel;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		headPanel = (LocalHeadControlPanel) findViewById(R.id.head_layout);
		headPanel.initHeadPanel();
		headPanel.setMiddleTitle("我的消息");
		listView = (ListView) findViewById(R.id.message_list);

		String username = PreferenceService.getInstance(this).getPerferences().get("username");
		Map<String, String> map = new HashMap<String, String>();
		// quote escapes the value, e.g. username a"b is sent as {"username":"a\"b"}.
		map.put("json", "{\"username\":" + JSONObject.quote(username) + "}");
		new CommonRequestLoading(this, Volley.newRequestQueue(this)).sendRequest(
				R.string.url_messages, map, new VolleyCallback() {
					@Override
					public void success(String response) {
						showMessages(response);
					}
				});
	}

	private void showMessages(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// optInt gives 0 for a missing or non-numeric code, so such replies also take the
			// error path.
			if (json.optInt("responseCode") != 200) {
				Toast.makeText(this, json.optString("responseMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			JSONArray data = json.optJSONArray("data");
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			// A missing or non-array data field leaves the list empty rather than failing.
			for (int i = 0; data != null && i < data.length(); i++) {
				// getJSONObject throws for an element that is not an object, which jumps to the
				// catch, and the adapter is then not set.
				JSONObject msg = data.getJSONObject(i);
				Map<String, String> item = new HashMap<String, String>();
				item.put("title", msg.optString("title"));
				// Content and time share the second line, e.g. content "Hi" and time "9:00" show
				// as Hi with 9:00 beneath it.
				item.put("content", msg.optString("content") + "\n" + msg.optString("time"));
				items.add(item);
			}
			listView.setAdapter(new SimpleAdapter(this, items,
					android.R.layout.simple_list_item_2,
					new String[] { "title", "content" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
