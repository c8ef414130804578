/*
 * Receives the installed launcher list once loading of installed apps finishes.
 */
package com.lorrotra.store.family.entity;

import com.sollevik.store.AppInfo;

import java.util.List;

public interface FLoadInstalledAppsCallBack 
{
	/**
	 * installed launchers
	 */
	public void onLoadFinish(List<AppInfo> apps);
}
