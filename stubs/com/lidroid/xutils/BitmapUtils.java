// Stand-in for xUtils 2 (not served): display() fetches the image over HTTP on a background thread and shows it on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BitmapUtils {

	private Animation loadAnimation;

	public BitmapUtils(Context context) {
	}

	public void configDefaultImageLoadAnimation(Animation animation) {
		loadAnimation = animation;
	}

	/** view is an ImageView (or ImageButton). */
	public void display(final View view, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					HttpURLConnection conn = Loader.open(url);
					try {
						bitmap = BitmapFactory.decodeStream(conn.getInputStream());
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					Log.w("BitmapUtils", url + ": " + e);
					return;
				}
				if (bitmap == null) {
					return;
				}
				Loader.onMainThread(new Runnable() {
					@Override
					public void run() {
						((ImageView) view).setImageBitmap(bitmap);
						if (loadAnimation != null) {
							view.startAnimation(loadAnimation);
						}
					}
				});
			}
		}).start();
	}
}
