// Stand-in for xUtils 2 (not served): body parameters, written form-encoded, or multipart when a file is present.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final String charset;
	// 值为String或File
	private final Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
	private boolean hasFile;

	public RequestParams() {
		this("UTF-8");
	}

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void addBodyParameter(String name, String value) {
		// Adding a name twice replaces the earlier value here, since the map is keyed by name;
		// real xUtils 2 keeps string body parameters in a list, so both are sent.
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
		hasFile = true;
	}

	/** Used by HttpUtils: sets the content type and writes the POST body. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		if (hasFile) {
			writeMultipart(conn);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
		}
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes(charset));
		out.close();
	}

	private void writeMultipart(HttpURLConnection conn) throws IOException {
		String boundary = "----xUtilsBoundary" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, Object> e : bodyParams.entrySet()) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
			if (e.getValue() instanceof File) {
				File file = (File) e.getValue();
				out.write((head + "; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(charset));
				Files.copy(file.toPath(), out);
			} else {
				out.write((head + "\r\n\r\n" + e.getValue()).getBytes(charset));
			}
			out.write("\r\n".getBytes(charset));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(charset));
		out.close();
	}
}
