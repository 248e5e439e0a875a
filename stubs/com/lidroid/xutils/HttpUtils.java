// Stand-in for xUtils 2 (not served): send() runs the request with HttpURLConnection on a background thread and answers on the main thread.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpUtils {

	/** GET ignores the body parameters; POST sends them (see RequestParams.writeTo). */
	public void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<String> callBack) {
		// Each call starts a new thread, where real xUtils 2 queues requests on a shared thread
		// pool, and nothing is returned to cancel the request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = Loader.open(url);
					try {
						if (method == HttpRequest.HttpMethod.POST) {
							params.writeTo(conn);
						}
						int code = conn.getResponseCode();
						if (code >= 300) {
							String msg = conn.getResponseMessage();
							fail(new HttpException(code + " " + msg, null), msg);
						} else {
							final String body = new String(conn.getInputStream().readAllBytes(), "UTF-8");
							Loader.onMainThread(new Runnable() {
								@Override
								public void run() {
									callBack.onSuccess(new ResponseInfo<String>(body));
								}
							});
						}
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					fail(new HttpException(e.getMessage(), e), e.getMessage());
				}
			}

			private void fail(final HttpException error, final String msg) {
				Loader.onMainThread(new Runnable() {
					@Override
					public void run() {
						callBack.onFailure(error, msg);
					}
				});
			}
		}).start();
	}
}
