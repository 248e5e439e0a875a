// Stand-in for xUtils 2 (not served): what HttpUtils and BitmapUtils share, opening a connection and posting to the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class Loader {

	private Loader() {
	}

	/** HttpURLConnection honours the JVM proxy settings. */
	static HttpURLConnection open(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	static void onMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
