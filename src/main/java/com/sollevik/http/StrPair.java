/*
 * Pair with String key and value; both constructors delegate directly to Pair's.
 */
package com.sollevik.http;

public class StrPair extends Pair<String, String>{

	public StrPair(String key, String value) {
		super(key, value);
	}
	
	public StrPair() {
		super();
	}
}
