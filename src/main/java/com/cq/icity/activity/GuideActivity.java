/*
 * Decides at launch whether to show the four-page intro. It reads a first-run flag and the last
 * saved version code from the preferences named by R.string.sp_load, and compares them with the
 * installed versionCode. On a first run or a version change the pager of images is shown, and
 * tapping the last page records completion before opening MainActivity. Otherwise MainActivity
 * opens at once and this screen finishes.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.cq.icity.R;
import com.cq.icity.activity.base.BaseActivity;
import com.cq.icity.adapter.ViewPaperAdapter;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
	private SharedPreferences sp;
	private SharedPreferences sharedPreferences;
	// 创建编辑器
	private SharedPreferences.Editor editor;
	// 当前软件版本
	int versionInfo;
	/**
	 * Version code saved the last time the guide was completed. It is 0 when nothing has been
	 * saved yet.
	 */
	int currentCode;
	// 软件的包信息
	PackageInfo packageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		sharedPreferences = getSharedPreferences(
				getString(R.string.sp_load), MODE_PRIVATE);
		Boolean isFirst = sharedPreferences.getBoolean(
				getString(R.string.key_first), true);
		currentCode = sharedPreferences.getInt("current_code", 0);
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionInfo = packageInfo.versionCode;
		// For example, a saved current_code of 3 with an installed versionCode of 4 shows the
		// guide again even though key_first is already false. Matching codes go straight to
		// MainActivity.
		if (isFirst || versionInfo != currentCode) {
			init();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Builds the four full-bleed (FIT_XY) pages in display order and hands the list to
	 * ViewPaperAdapter for load_aty_content_vp.
	 */
	private void init() {
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		ImageView guideFirstIv = new ImageView(this);
		guideFirstIv.setScaleType(ImageView.ScaleType.FIT_XY);
		guideFirstIv.setImageResource(R.drawable.bg_guide_first);

		ImageView guideSecondIv = new ImageView(this);
		guideSecondIv.setImageResource(R.drawable.bg_guide_third);
		guideSecondIv.setScaleType(ImageView.ScaleType.FIT_XY);

		ImageView guideThirdIv = new ImageView(this);
		guideThirdIv.setImageResource(R.drawable.bg_guide_second);
		guideThirdIv.setScaleType(ImageView.ScaleType.FIT_XY);

		ImageView guideFourIv = new ImageView(this);
		guideFourIv.setImageResource(R.drawable.bg_guide_four);
		guideFourIv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Only the last page ends the guide. The first three pages have no click handler, so the
		// user has to swipe through to the fourth.
		guideFourIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 保存过的数据
				SharedPreferences sharedPreferences = getSharedPreferences(
						getString(R.string.sp_load), MODE_PRIVATE);
				// 创建编辑器
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The flag and the current version are written together and committed
				// synchronously before MainActivity starts. The next launch skips the guide until
				// the version code changes.
				editor.putBoolean(
						getString(R.string.key_first), false);
				//保存当前版本号
				editor.putInt("current_code", versionInfo);
				// 一定要提交
				editor.commit();
				Intent intent = new Intent(
						GuideActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		imageViews.add(guideFirstIv);
		imageViews.add(guideSecondIv);
		imageViews.add(guideThirdIv);
		imageViews.add(guideFourIv);

		ViewPager contentVp = (ViewPager) findViewById(R.id.load_aty_content_vp);
		ViewPaperAdapter adapter = new ViewPaperAdapter(imageViews);
		contentVp.setAdapter(adapter);
	}
}
