/*
 * Full-screen video screen that plays the stream URL passed in the "url" extra and shows the
 * "name" extra in a custom title bar. In portrait the player takes the full width and half the
 * display height, with the detail view below it. Tapping the player requests landscape; when the
 * configuration change arrives, the detail view is hidden and the player is resized to the whole
 * display. Back first returns to portrait and only finishes from portrait. Playback is stopped on
 * pause and on destroy.
 */
package com.cq.icity.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import norrira.video.IPlayerEventHandler;
import norrira.video.VideoMiniPlayer;

import com.cq.icity.R;
import com.cq.icity.ui.widget.ViewPagerWidget;

/**
 * 描述：播放视频
 */
public class CameraActivity extends NetworkActivity {
	private VideoMiniPlayer player;
	private ViewPagerWidget detailView;
	private boolean isPlaying = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The custom title feature has to be requested before setContentView. The title layout
		// itself is attached afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);
		Intent intent = getIntent();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.live_title_info);
		((TextView)findViewById(R.id.infoCommentTextView)).setText(intent.getStringExtra("name"));
		findViewById(R.id.live_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		player = (VideoMiniPlayer) findViewById(R.id.video_aty_video_sv);
		detailView = (ViewPagerWidget) findViewById(R.id.video_ad_view);
		player.init(0, 0);
		player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
		// Portrait sizing: on a 1080x1920 display the video is 1080x960, which leaves the lower
		// half for detailView.
		player.setVideoSize(getWidth(this), getHeight(this)/2);
		// On a network error this handler retries the same stream with playAgain. The handler sets
		// no limit on the number of retries.
		player.registerPlayerEventHandler(new IPlayerEventHandler() {
			public void playerNetworkError() {
				player.playAgain();
			}

			public void playerPlaying() {
				System.out.println("开始播放！！！！");
				isPlaying = true;
			}

			public void playerStopped() {
				System.out.println("结束播放！！！！");
				isPlaying = false;
			}
		});
		String url = intent.getStringExtra("url");
		player.play(url);
	}
		
	/**
	 * Reads the width in pixels from the application context's display metrics; getHeight works
	 * the same way. Both are used to size the player.
	 */
	public static int getWidth(Context cx) {  
	  return cx.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}  
	
	public static int getHeight(Context cx) {  
	  return cx.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Landscape hides the detail view and gives the video the full display size. Portrait
	    // restores the half-height layout set in onCreate.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			detailView.setVisibility(View.GONE);
			player.setVideoSize(getWidth(this), getHeight(this));
	    }
	    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			detailView.setVisibility(View.VISIBLE);
			player.setVideoSize(getWidth(this), getHeight(this)/2);
	    }
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Stops the stream whenever the activity is paused. onDestroy repeats the check in case
		// playback is still running.
		super.onPause();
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
	
	/**
	 * In landscape, back only requests portrait, so the first press rotates the screen and a
	 * second press finishes it. Any other orientation value does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			finish();
		}
	}
}
