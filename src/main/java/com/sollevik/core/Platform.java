/*
 * Reports how many processors the Java runtime currently makes available.
 */
package com.sollevik.core;

/**
 * 运行平台信息
 */
public class Platform {

	public static int availableProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}
}
