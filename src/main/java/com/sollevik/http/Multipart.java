/*
 * One multipart/form-data part: the (name, value) constructor makes a text part, the (name,
 * filename, data) one makes a file part, and the unused fields stay null.
 */
package com.sollevik.http;

import java.net.URLConnection;

/**
 * multipart/form-data的一部分: 文本参数或文件
 */
public class Multipart {

	String name;
	String filename;
	String value;
	byte[] data;

	public Multipart(String name, String filename, byte[] data) {
		this.name = name;
		this.filename = filename;
		this.data = data;
	}

	public Multipart(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 由文件名推断的Content-Type
	 */
	public String getMimeType() {
		String type = URLConnection.guessContentTypeFromName(filename);
		return type != null ? type : "application/octet-stream";
	}
}
