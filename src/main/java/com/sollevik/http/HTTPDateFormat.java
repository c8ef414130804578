/*
 * Formats and parses HTTP header dates in the fixed English, GMT "E, dd MMM yyyy HH:mm:ss z"
 * layout.
 */
package com.sollevik.http;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 标准的http日期格式化方法
 * 格式：E, dd MMM yyyy HH:mm:ss z
 */
public class HTTPDateFormat extends SimpleDateFormat{
	
	private static final long serialVersionUID = 6922601945547356318L;
	
	public HTTPDateFormat() {
		super("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		setTimeZone(TimeZone.getTimeZone("GMT"));
	}

}
