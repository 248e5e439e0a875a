/*
 * Null-aware string helpers for emptiness checks and cutting out the text between two markers.
 */
package com.cq.icity.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 取 open 与其后第一个 close 之间的字符串，找不到时返回 null
	 */
	public static String substringBetween(String str, String open, String close) {
		int start = str.indexOf(open);
		if (start != -1) {
			// The close search starts after open, e.g. ("a[b]c", "[", "]") gives "b" and "]a[b]"
			// also gives "b"; a null str throws NullPointerException.
			int end = str.indexOf(close, start + open.length());
			if (end != -1) {
				return str.substring(start + open.length(), end);
			}
		}
		return null;
	}
}
