/*
 * Keeps one FUpdateTask per package name in a concurrent map that is mirrored to FUpdaterDB.
 * init() rebuilds the map from stored tasks that are prepared, unfinished, have a new version and
 * are still installed, and deletes the rest. heartbeat() then drives each task and saves those
 * marked dirty. Mutating calls, heartbeat and size share one ReentrantLock, while lookup,
 * lookupName, elements and hasNewVersion read the map without it.
 */
package com.lorrotra.store.family.update;

import android.content.Context;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class FUpdateManager implements FUpdate
{

	private Context ctx;
	private FUpdaterDB updateDb;
	private Map<String, FUpdateTask> updateMap;
	private ReentrantLock lock;

	public FUpdateManager(Context ctx) 
	{
		this.ctx = ctx;
		this.updateDb = new FUpdaterDB(this.ctx);
		this.updateMap = new ConcurrentHashMap<String, FUpdateTask>();   
		this.lock = new ReentrantLock();		
	}        

	/**
	 * Call once before heartbeat; unwanted records are collected during the scan and deleted only
	 * after it ends.
	 */
	public void init()
	{
		List<String> listRemove = new LinkedList<String>();               
		List<FUpdateTask> tmpList = this.updateDb.elements();
		for (FUpdateTask v : tmpList)
		{    
			if (v.isFinish())
			{
				listRemove.add(v.getPackageName());
			}
			else if (!v.isPrepared())
			{
				listRemove.add(v.getPackageName());
			}
			else if (v.isPrepared() && !v.hasNewVersion())
			{
				listRemove.add(v.getPackageName());
			}
			else if (!isInstalled(v))
			{
				listRemove.add(v.getPackageName());
			}
			else
			{ 
				this.updateMap.put(v.packageName, v);
				Debug.i(TAG, "manager: restore [" + v.getPackageName() + ":" + v.getTypeName() + "]");
			}
		}

		for (String packageName : listRemove)
		{
			// Also releases a task if the map already holds one under this name.
			FUpdateTask v = this.updateMap.remove(packageName);
			if (v != null) {
				v.release();
			}
			this.updateDb.remove(packageName);                
			Debug.i(TAG, "manager: clear [" + packageName + ":" + (v != null ? v.getTypeName(): "") + "]");
		}        
	}

	/**
	 * APK tasks check the installed package. HPK tasks look for "<packageName>.obb" on USB storage
	 * first, then in the local directory, so package a.b needs a.b.obb in one of them. Any other
	 * type counts as not installed.
	 */
	private boolean isInstalled(FUpdateTask task)
	{
		boolean r = true;
		if (task.getType() == AppInfo.TYPE_APK)
		{
			r = XUtil.isInstalled(this.ctx, task.getPackageName());
		}
		else if (task.getType() == AppInfo.TYPE_HPK)
		{
			// package file is looked up on USB storage first, then in the local directory
			File hpk = null;        
			if (AppsMarket.getUsbPath() != null) {
				String s = AppsMarket.getUsbPath() + "/" + task.getPackageName() + ".obb";
				hpk = new File(s);
			}
			if (hpk == null || !hpk.exists()) {
				String s = AppsMarket.getSolleVikHpkDirectory() + "/" + task.getPackageName() + ".obb";
				hpk = new File(s);
			}                       
			r = hpk.exists();
		}
		else
		{
			r = false;
		}
		return r;
	}

	/**
	 * Holds the lock for the whole pass and logs any exception instead of passing it to the
	 * caller; the finally block releases the lock.
	 */
	public void heartbeat(long now, long dt)
	{    
		try
		{
			this.lock.lock();
			heartbeat0(now, dt);
		}
		catch (Exception e)
		{
			Debug.e(TAG, "manager: execute heartbeat0 failed!", e);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	private void heartbeat0(long now, long dt)
	{
		for (Map.Entry<String, FUpdateTask> entry : this.updateMap.entrySet())
		{
			FUpdateTask task = entry.getValue();
			if (task != null)
			{
				task.heartbeat(now, dt);

				if (task.isDirty())
				{
					// The dirty flag is cleared before saving, so each change is written once.
					task.clearDirty();
					this.updateDb.save(task);                    
				}
			}
		}
	}        

	/**
	 * Returns null when the package is not installed or creation fails; an existing task is
	 * returned as it is, even if its type differs.
	 */
	public FUpdateTask addUpdate(String packageName, int type)
	{
		FUpdateTask task = null;
		if (!AppsMarket.app.isInstalled(packageName))
		{
			return task;
		}
		try
		{
			this.lock.lock();

			task = updateMap.get(packageName);
			if (task == null)
			{
				task = new FUpdateTask(packageName, type);
				updateMap.put(packageName, task);

				Debug.i(TAG, "manager: add [" + packageName + ":" + AppInfo.toTypeName(type) + "]");
			}
			return task;
		}
		catch (Exception e)
		{
			Debug.e(TAG, "manager: addUpdate failed! packageName=" + packageName + ",type=" + AppInfo.toTypeName(type), e);
			return null;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Releases every task, then empties both the map and the database.
	 */
	public void clear()
	{
		try
		{
			this.lock.lock();
			List<String> keys = new LinkedList<String>(updateMap.keySet());
			for (String key : keys)
			{
				FUpdateTask task = updateMap.remove(key);
				task.release();
			}	    
			updateMap.clear();    
			this.updateDb.clear();
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Resets and saves every task, keeping each one in the map.
	 */
	public void reset()
	{
		try
		{
			this.lock.lock();
			List<String> keys = new LinkedList<String>(updateMap.keySet());
			for (String key : keys)
			{
				FUpdateTask task = updateMap.get(key);
				task.reset();
				this.updateDb.save(task);
			}   
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Works like reset(), but skips tasks whose isSafeResetable() returns false.
	 */
	public void resetSafely()
	{
		try
		{
			this.lock.lock();
			List<String> keys = new LinkedList<String>(updateMap.keySet());
			for (String key : keys)
			{
				FUpdateTask task = updateMap.get(key);
				if (task.isSafeResetable())
				{
					task.reset();
					this.updateDb.save(task);
				}
			}       
		}
		finally
		{
			this.lock.unlock();
		}
	}        
	
	public FUpdateTask lookup(String packageName)
	{
		return updateMap.get(packageName);
	}

	/**
	 * The package must already be in the map, because getName is called directly on the looked-up
	 * task.
	 */
	public String lookupName(String packageName)
	{
		return updateMap.get(packageName).getName();
	}	
	
	/**
	 * The database record is deleted even when the map has no task for the package; returns the
	 * released task or null.
	 */
	public FUpdateTask remove(String packageName)
	{
		FUpdateTask tmp = null;
		try
		{
			this.lock.lock();
			tmp = updateMap.remove(packageName);
			if (tmp != null) {
				tmp.release();
			}
			this.updateDb.remove(packageName);            
		}
		finally
		{
			this.lock.unlock();
		}       
		return tmp;
	}

	public int size()
	{
		try
		{
			this.lock.lock();
			return updateMap.size();
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Returns a copy of the current keys, so later map changes do not affect the list.
	 */
	public List<String> elements()
	{
		return new LinkedList<String>(updateMap.keySet());
	}
        
        /**
         * Unknown packages give false.
         */
        public boolean hasNewVersion(String packageName)
        {
            boolean r = false;
            
            FUpdateTask tmp = lookup(packageName);
            r = tmp != null? tmp.hasNewVersion(): false;            
            return r;
        }
}
