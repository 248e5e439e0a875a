// Stand-in for xUtils 2 (not served): only the method constants are used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
