/*
 * Posts form-encoded parameters to the fixed ORDER_URL and returns the reply body as a UTF-8
 * string, or null on any failure. The call blocks on the network, which Android does not allow on
 * the main thread.
 */
package com.cq.icity.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
	/** 支付网关下单地址 */
	public static final String ORDER_URL = "http://203.0.113.10/icity/pay/order.html";

	/**
	 * 下单：POST参数串，返回应答内容，失败返回null
	 */
	public static String order(String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(ORDER_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Up to 20 seconds for connecting and up to 20 seconds for reading.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();
			// Any status other than 200, other 2xx codes included, returns null without reading
			// the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// finally disconnects on every path, including the early returns and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
