/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 uppercase hex digits.
 */
package com.cq.icity.util;

import java.security.MessageDigest;

public class CryptTool {

	/**
	 * MD5摘要（UTF-8），返回大写十六进制串
	 */
	public static String md5Digest(String src) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff turns a negative byte into 0 to 255, so -1 prints FF rather than a
			// sign-extended value.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
