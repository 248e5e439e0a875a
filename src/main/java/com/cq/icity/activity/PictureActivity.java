/*
 * Loads every image path from the media store into paths, whose indexes are also the list
 * positions, and shows them in a multiple-choice list. The item listener holds the number of ticks
 * to maxSize, and the confirm button walks the checked positions to build the comma-joined result.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册选图：勾选最多maxSize张，确定后以逗号分隔的路径返回（extra "picUrl"）
 */
public class PictureActivity extends BaseActivity {
	private ListView listView;
	private List<String> paths = new ArrayList<String>();
	private int maxSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);
		// Callers that pass no maxSize get a limit of 10.
		maxSize = getIntent().getIntExtra("maxSize", 10);
		// 查询手机中的图片
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is DATA, the only column requested, holding the file path.
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		listView = (ListView) findViewById(R.id.picture_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, paths));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has already toggled the item when this runs, so a tick that pushes the
				// count past maxSize is undone, e.g. with maxSize 3 the fourth tick is removed at
				// once.
				if (listView.isItemChecked(position)
						&& listView.getCheckedItemCount() > maxSize) {
					listView.setItemChecked(position, false);
					Toast.makeText(PictureActivity.this, "最多只能选择" + maxSize + "张图片",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.picture_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder picUrl = new StringBuilder();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// Walking in index order returns list order, not tick order, e.g. ticking position
				// 5 then 2 returns path 2 followed by path 5.
				for (int i = 0; i < paths.size(); i++) {
					if (checked.get(i)) {
						if (picUrl.length() > 0) {
							picUrl.append(",");
						}
						picUrl.append(paths.get(i));
					}
				}
				// 未选图片时不返回数据
				if (picUrl.length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("picUrl", picUrl.toString());
					setResult(RESULT_OK, intent);
				}
				// With nothing chosen no result is set, so the caller sees RESULT_CANCELED, the
				// default.
				finish();
			}
		});
	}
}
