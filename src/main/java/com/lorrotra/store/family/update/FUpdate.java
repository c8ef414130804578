/*
 * Holds the log tag shared by classes that implement this interface.
 */
package com.lorrotra.store.family.update;

public interface FUpdate 
{
	String TAG = "FUPDATE";
}
