/*
 * Plays the stream named by the vid extra in a VideoMiniPlayer and shows the single img URL in a
 * ViewPagerWidget below it, with the name extra as a custom title. Volley loads the image through
 * an in-memory cache, and the player is stopped on pause and on destroy whenever it reports that
 * it is playing.
 */
package com.cq.icity.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import norrira.video.VideoMiniPlayer;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cq.icity.R;
import com.cq.icity.ui.widget.ViewPagerWidget;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 描述：播放视频（vid），下方显示图片（img）
 */
public class VideoActivity extends NetworkActivity {
	private VideoMiniPlayer player;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
		// the custom title to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_video);
		Intent intent = getIntent();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.live_title_info);
		((TextView) findViewById(R.id.infoCommentTextView)).setText(intent.getStringExtra("name"));
		findViewById(R.id.live_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		player = (VideoMiniPlayer) findViewById(R.id.video_aty_video_sv);
		player.init(0, 0);
		// Width is CameraActivity.getWidth and height is half of CameraActivity.getHeight, so a
		// height of 1920 gives a 960-pixel player.
		player.setVideoSize(CameraActivity.getWidth(this), CameraActivity.getHeight(this) / 2);
		player.play(intent.getStringExtra("vid"));

		ViewPagerWidget detailView = (ViewPagerWidget) findViewById(R.id.video_ad_view);
		// Arrays.asList wraps the one img URL in a one-item list for the pager.
		detailView.initViewPageFromNetworkImages(Arrays.asList(intent.getStringExtra("img")),
				new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
					// A plain map with no eviction, kept as long as this ImageLoader, so every
					// bitmap loaded here stays in memory with it.
					private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

					@Override
					public Bitmap getBitmap(String url) {
						return cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}
				}));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops only while playing; onDestroy repeats the same check for the case where pause did
		// not stop it.
		if (player.isPlaying()) {
			player.stopVideo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player.isPlaying()) {
			player.stopVideo();
		}
	}
}
