/*
 * One-line Base64 over android.util.Base64: encode ignores its flags, returns null for null data
 * and never wraps lines.
 */
package com.sollevik.core;

/**
 * Base64编解码; 编码结果为一行(可用作http头)
 */
public class Base64 {

	/**
	 * @param flags 保留, 结果总是带填充的一行
	 */
	public static String encode(byte[] data, int flags) {
		return data == null ? null : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
