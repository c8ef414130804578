/*
 * Declares a single tick method taking now and dt that may throw any exception.
 */
package com.sollevik.core;

public interface Tickable {

	public void tick(long now, long dt) throws Exception;
	
}
