package com.sollevik.http;

import java.nio.charset.Charset;

/**
 * http公共常量
 */
public interface HTTP {

	/** 协议头的字符集 */
	Charset HEADER_CHARSET = Charset.forName("ISO-8859-1");
}
