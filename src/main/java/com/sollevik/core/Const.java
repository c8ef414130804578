/*
 * Collects string constants used across the code: permission names, action identifiers, a
 * directory name, and charset names with the Charset objects looked up from them.
 */
package com.sollevik.core;

import java.nio.charset.Charset;

public interface Const {

	/**
	 * A class nested in an interface is implicitly public and static, so these are read as
	 * Const.permissions.NAME.
	 */
	class permissions {
		public static final String RECEIVE_APP_CHANGE = "com.sollevik.permission.RECEIVE_APP_CHANGE";
		public static final String STORE_AUTH_READ = "com.sollevik.permission.STORE_AUTH_READ";
		public static final String STORE_AUTH_WRITE = "com.sollevik.permission.STORE_AUTH_WRITE";
		public static final String DEBUG       = "com.lorrotra.store.permission.DEBUG";
	}

	/**
	 * Code that matches these action strings must use the same constants, since a changed value
	 * would no longer equal the string expected elsewhere.
	 */
	public static final String ACTION_DOWNLOAD_TASK_RESTORED = "com.sollevik.store.DOWNLOAD_TASK_RESTORED";
	public static final String ACTION_DOWNLOAD = "com.sollevik.store.DOWNLOAD_START";
	public static final String ACTION_HPK_INSTALL_SUCCESS = "com.sollevik.store.INSTALL_SUCCESS";
	public static final String ACTION_HPK_UNINSTALL_SUCCESS = "com.sollevik.store.UNINSTALL_SUCCESS";
	public static final String ACTION_CANCEL_DOWNLOAD = "com.sollevik.store.CANCEL_DOWNLOAD";
	public static final String ACTION_CANCEL_INSTALL = "com.sollevik.store.CANCEL_INSTALL";
	public static final String ACTION_REINSTALL = "com.sollevik.store.REINSTALL";
	
	public static final String ACTION_INSTALL_RESULT = "com.sollevik.store.INSTALL_RESULT";
	public static final String ACTION_DEBUG_CHANGED = "com.sollevik.store.DEBUG_SET";
	
	
	/**
	 * Interface fields without modifiers are still public, static and final.
	 */
	String CSN_UNICODE    = "Unicode";
	String CSN_UTF_16BE   = "UTF-16BE";
	String CSN_UTF_16LE   = "UTF-16LE";
	String CSN_UTF_8      = "UTF-8";
	String CSN_GBK        = "GBK";
	String CSN_GB2312     = "GB2312";
	String CSN_ISO_8859_1 = "ISO-8859-1";
	
	String SOLLEVIK_LICENCE_DIR = "Market";

	/**
	 * Charset.forName throws for a name the runtime does not support, which would fail the
	 * initialization of this interface. The Java platform requires UTF-8, UTF-16LE, UTF-16BE and
	 * ISO-8859-1, but not GBK or GB2312.
	 */
	Charset UNICODE    = Charset.forName(CSN_UNICODE);    // UTF-16
	Charset UTF_16LE   = Charset.forName(CSN_UTF_16LE);
	Charset UTF_16BE   = Charset.forName(CSN_UTF_16BE);
	Charset UTF_8      = Charset.forName(CSN_UTF_8);
	Charset GBK        = Charset.forName(CSN_GBK);
	Charset GB2312     = Charset.forName(CSN_GB2312);
	Charset ISO_8859_1 = Charset.forName(CSN_ISO_8859_1);
}
