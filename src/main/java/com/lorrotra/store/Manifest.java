/*
 * Permission name strings for the store, each formed by appending a suffix such as
 * "STORE_AUTH_READ" to one shared prefix.
 */
package com.lorrotra.store;

public final class Manifest {
	public final static class permission {
		
		private static final String PERFIX = "com.sollevik.permission.";
		
		public static final String STORE_AUTH_READ = PERFIX + "STORE_AUTH_READ";
		
		public static final String STORE_AUTH_WRITE = PERFIX + "STORE_AUTH_WRITE";
		
		public static final String RECEIVE_APP_CHANGE = PERFIX + "RECEIVE_APP_CHANGE";
	}
}
