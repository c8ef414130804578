/*
 * Keeps an in-memory catalogue of app records keyed by package name, built from a stored app table
 * and from scans of installed packages and of .obb package files, and tracks which packages are
 * installed, launchers, templates, purchased or found on USB. init and reloadInstalledApps enqueue
 * a request whose execute step scans USB files, system packages and the local package directory
 * into temporary collections. It then publishes the results into the shared sets in one block
 * under appLock and sets appInitOk. The request's callback answers callers that
 * loadInstalledLaunchers queued before the first load finished. Most public methods take appLock,
 * and fastAdd and the fastMark helpers do no locking of their own and are called with it held.
 */
package com.lorrotra.store.family.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.install.TemplateManager;
import com.sollevik.core.Debug;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.store.db.FTPurchased;
import com.sollevik.store.db.XTAppInfo;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.XTools;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class FAppInfoManager 
{
	private static final String TAG = "FAppInfoManager";
	
	/**
	 * Source tags for add(AppInfo, int); only FROM_NANJING_PURCHASED_LIST changes what that method
	 * does here.
	 */
	public static final int FROM_LOAD_INSTALLED = 0;
	public static final int FROM_NANJING_DETAIL = 1;
	public static final int FROM_NANJING_KMALLJCAPKLIST = 2;
	public static final int FROM_NANJING_PAGED_LIST = 3;
	public static final int FROM_NANJING_PURCHASED_LIST = 4;
	public static final int FROM_NANJING_SPECIAL_DETAIL = 5;
	
	/**
	 * Packages dropped from the installed-package scan in fastLoadInstalledApks before they reach
	 * outApps, so that scan never reports them as installed or as launchers.
	 */
	public static final List<String> BLACK_LIST_OF_INSTALLED_SOLLEVIK_LAUNCHER = Arrays.asList(
			"com.lorrotra.store",
			"com.sollevik.performancecollector",
			"com.SolleVik.SolleVikNewWorld");
	
	/**
	 * Fixed set read only by isPreloadPackage; it is never modified, so it is read without a lock.
	 */
	private static final Set<String> PRELOAD_PACKAGE_SET = 
			new HashSet<String>(Arrays.asList("com.cpuid.cpu_z"));
	
	private Context ctx;
	private XTAppInfo dbApps;
	private FTPurchased dbPurchased;
	
	/**
	 * Every known record by package name, from the stored table and the scans; it is not cleared
	 * on reload, so records of packages no longer found stay here and only drop out of
	 * setInstalled.
	 */
	private Map<String, AppInfo> mapAll;
	/**
	 * Purchased package names, mirrored to dbPurchased by the mark, remove and clear methods.
	 */
	private Set<String> setPurchased;
	private Set<String> setInstalled;
	/**
	 * Insertion-ordered, so installed-launcher lists come back in the order launchers were marked.
	 */
	private Set<String> setLaunchers;
	private Set<String> setTemplates;
	/**
	 * Launcher packages found in the USB directory during the latest load.
	 */
	private Set<String> setUsbData; 
	/**
	 * Becomes true once a load has published its results; until then loadInstalledLaunchers queues
	 * callers instead of answering them.
	 */
	private boolean appInitOk;
	/**
	 * Callers waiting for a load to finish; each is removed as it is answered.
	 */
	private Queue<FLoadInstalledAppsCallBack> callbacks;
	/**
	 * Guards the catalogue collections and appInitOk; it is reentrant, which getPurchased and
	 * getInstalled rely on when they call isPurchased and isInstalled while holding it.
	 */
	private ReentrantLock appLock;
	/**
	 * Serialises draining of the callback queue.
	 */
	private ReentrantLock callbackLock;
	
	public FAppInfoManager(Context ctx)
	{
		this.ctx = ctx;
		
		this.dbApps = new XTAppInfo(ctx);
		this.dbPurchased = new FTPurchased(ctx);
		
		this.mapAll = new HashMap<String, AppInfo>();
		this.setInstalled = new HashSet<String>();
		this.setLaunchers = new LinkedHashSet<String>();
		this.setTemplates = new HashSet<String>();
		this.setPurchased = new HashSet<String>();
		this.setUsbData = new HashSet<String>();
		this.appInitOk = false;
		
		this.callbacks = new LinkedBlockingQueue<FLoadInstalledAppsCallBack>();
		this.appLock = new ReentrantLock();
		this.callbackLock = new ReentrantLock();
	}
	
	/**
	 * Holding appLock here covers only handing the load request to the queue; execute takes
	 * appLock itself before it touches shared state.
	 */
	public void init()
	{
		Debug.i(TAG, "init...");
		
		try
		{
			appLock.lock();
			
			loadInstalledApps();
		}
		finally
		{
			appLock.unlock();
		}
		
		Debug.i(TAG, "init ok");
	}
	
	/**
	 * Scanning fills local collections so the package-manager and file work runs outside appLock;
	 * the results are swapped into the shared sets in a single locked block.
	 */
	private void loadInstalledApps()
	{
		final Map<String, AppInfo> outApps = new HashMap<String, AppInfo>();
		final Set<String> outLaunchers = new LinkedHashSet<String>();
		final Set<String> outTemplates = new HashSet<String>();
		
		AppsMarket.app.getRequestQueue().put(new Request<Object>()
		{
			@Override
			public Object execute()
			{
				// Cleared first because fastLoadUSBInstalledHpks only adds to it.
				setUsbData.clear();
				long loadStart = System.currentTimeMillis();
				// Sources run USB, then system packages, then the local directory, and each puts
				// into outApps by package name, so a package found in two sources keeps the later
				// one's record; e.g. a package present both as an installed APK and as a local
				// .obb ends up with the .obb record.
				if(AppsMarket.getUsbPath() != null)  
				{
					fastLoadUSBInstalledHpks(outApps, outLaunchers, outTemplates);
				} 
				long loadUSB = System.currentTimeMillis();
				fastLoadInstalledApks(outApps, outLaunchers);
				long loadApk = System.currentTimeMillis();
				fastLoadInstalledHpks(outApps, outLaunchers, outTemplates);
				long loadHpk = System.currentTimeMillis();
				Debug.e(TAG, "    load apk cost: " + (loadApk - loadStart) + "ms");
				Debug.e(TAG, "    load hpk cost: " + (loadHpk - loadApk) + "ms");
				Debug.e(TAG, "    load usb hpk cost: " + (loadUSB - loadStart) + "ms");
				Debug.e(TAG, "    load all cost: " + (loadHpk - loadStart) + "ms");
				
				long dbStart = System.currentTimeMillis();
				dbPurchased.getPurchasedPackages();
				
				long dbPurchased2 = System.currentTimeMillis();
				List<AppInfo> listApps = dbApps.elements();
				long dbApps2 = System.currentTimeMillis();
				
				long mapStart;
				long mapStart2;
				long mapAll2;
				long fastAdd2;
				try
				{
					appLock.lock();
					
					mapStart = System.currentTimeMillis();
					mapStart2 = System.currentTimeMillis();
					
					// Stored records go in first so the scanned records below merge into them
					// through fastAdd instead of replacing them.
					for(AppInfo v : listApps)
						mapAll.put(v.getPackageName(), v);
					
					mapAll2 = System.currentTimeMillis();
					
					// mark installed/launcher
					setInstalled.clear();
					// The template manager drops all template downloads before the installed set
					// is rebuilt.
					TemplateManager templateManager = AppsMarket.app.getTemplateManager();
					templateManager.removeAllTemplateDownload();
					for(Map.Entry<String, AppInfo> v : outApps.entrySet())
					{
						String packageName = v.getKey();
						AppInfo app = v.getValue();
						// fastAdd stores the record in mapAll before marking, which lets
						// fastMarkAsInstalled's containsKey check pass for every scanned package.
						fastAdd(app);
						fastMarkAsInstalled(packageName);
					}
							
					fastAdd2 = System.currentTimeMillis();		
					
					// Launcher and template sets are rebuilt from scratch, so marks made through
					// markAsLauncher or markAsTemplate since the last load are lost unless the
					// scan finds them again.
					setLaunchers.clear();
					for(String v : outLaunchers)
						fastMarkAsLauncher(v);
					
					setTemplates.clear();
					for(String v : outTemplates)
						fastMarkAsTemplate(v);
					
					// Set inside the lock, so loadInstalledLaunchers either sees the finished sets
					// or queues its callback.
					appInitOk = true;
	
				}
				finally
				{
					appLock.unlock();
				}
				
				Debug.e(TAG, " dbPurchased cost: " + (dbPurchased2 - dbStart) + "ms");
				Debug.e(TAG, "      dbApps cost: " + (dbApps2 - dbPurchased2) + "ms");
				Debug.e(TAG, "setPurchased cost: " + (mapStart2 - mapStart) + "ms");
				Debug.e(TAG, "      mapAll cost: " + (mapAll2 - mapStart2) + "ms");
				Debug.e(TAG, "    fast add cost: " + (fastAdd2 - mapAll2) + "ms");
				
				return null;
			}
			
			@Override
			public void callback(Object result)
			{
				// Runs after execute has published the sets, so queued callers get the new
				// launcher list.
				notifyLoadInstalledLaunchersComplete();
			}
		}, true);
	}
	
	
	/**
	 * Polls instead of iterating, so each queued callback is removed and called once; one launcher
	 * list is built and shared by all of them, and an exception from one callback is logged while
	 * the rest still run.
	 */
	private void notifyLoadInstalledLaunchersComplete()
	{
		try
		{
			callbackLock.lock();
		
			if(!callbacks.isEmpty())
			{
				List<AppInfo> launchers = fastGetInstalledLaunchers();
				while(true) 
				{
					FLoadInstalledAppsCallBack callback = callbacks.poll();
					if(callback == null)
						break;
					
					try
					{
						callback.onLoadFinish(launchers);
					}
					catch(Exception e)
					{
						Debug.e(TAG, "callback failed! ", e);
					}
				}
			}
		}
		finally
		{
			callbackLock.unlock();
		}
	}
	
	/**
	 * Same as init without the log lines; each load rebuilds the installed, launcher and template
	 * sets but leaves mapAll entries in place.
	 */
	public void reloadInstalledApps()
	{
		try
		{
			appLock.lock();
			
			loadInstalledApps();
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * A package counts as a SolleVik launcher only if it is both a launcher and SolleVik.
	 */
	private void fastLoadInstalledApks(Map<String, AppInfo> outApps, Set<String> outLaunchers)
	{
		PackageManager pm = ctx.getPackageManager();
		
		///////////////////////////////////////////////////////////
		// 
		// There are applications/services need to be filterred here.
		//
		///////////////////////////////////////////////////////////
		
		// main applications
		// NOTE: HashMap's toString() will output orderless
		//
		Set<String> launcher = new HashSet<String>();
		
		// One ResolveInfo per package: when a package has several matching activities or appears
		// in both queries, the last put wins, so the DEFAULT-category result replaces the
		// LAUNCHER-category one.
		Map<String, ResolveInfo> apps = new HashMap<String, ResolveInfo>();

		//First : find application with launcher category
		//
		for(ResolveInfo v : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER), 0))
		{
			apps.put(v.activityInfo.packageName, v);
			//Add launcher packageName to list
			launcher.add(v.activityInfo.packageName);
		}
		
		
		//Second : find application with default category, 
		// and filter outly with contains "launcher" keyword
		//
		for(ResolveInfo v : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_DEFAULT), 0))
		{
			String pkg = v.activityInfo.packageName;
			// Example: a package com.sollevik.homelauncher found only by this query still counts
			// as a launcher because its lowercased name contains launcher; the four fixed names
			// are compared case-sensitively.
			apps.put(pkg, v);
			
			// SolleVik extra launchers
			if(pkg.toLowerCase().contains("launcher")
					|| pkg.equals("com.lorrotra.SolleVikWayBulooF")
					|| pkg.equals("com.lorrotra.SolleVikZoo")
					|| pkg.equals("com.lorrotra.SolleVikCN")
					|| pkg.equals("com.sollevik.jingleBells")
					)
				launcher.add(pkg);
		}
		
		
		// SolleVik actions
		Map<String, ResolveInfo> sollevikActions = new HashMap<String, ResolveInfo>();
		// Packages answering this action count as SolleVik even without the name prefix.
		for(ResolveInfo v : pm.queryIntentActivities(new Intent("sollevik.action"), 0))
			sollevikActions.put(v.activityInfo.packageName, v);
		
		
		Iterator<Map.Entry<String, ResolveInfo>> it = apps.entrySet().iterator();
		while(it.hasNext()) 
		{
			Map.Entry<String, ResolveInfo> v = it.next();
			String packageName = v.getKey();
			
			///////////////////////////////////////////////////////////
			// 
			// Some applications/services are unwanted, filter them out here.
			//
			///////////////////////////////////////////////////////////
			if(BLACK_LIST_OF_INSTALLED_SOLLEVIK_LAUNCHER.contains(packageName))
			{
				Debug.i(TAG, "init load apk: blacklist skip: " + packageName);
				continue;
			}
			
			// Both flags are needed for outLaunchers; e.g. com.other.launcher is a launcher but,
			// lacking the prefix and sollevik.action, lands in outApps only, while
			// com.lorrotra.homelauncher qualifies by prefix.
			boolean isLauncher = launcher.contains(packageName);
			boolean isSolleVik = sollevikActions.containsKey(packageName);
			
			if(!isSolleVik)
				isSolleVik = XTools.startsWith(packageName.toLowerCase(Locale.ENGLISH), "com.sollevik.", "com.lorrotra.");
			
			// Every package not blacklisted gets a record, launcher or not.
			AppInfo app = AppInfo.parse(v.getValue(), pm);
			
			outApps.put(packageName, app);
			if(isLauncher && isSolleVik)
			{
				outLaunchers.add(packageName);
			}
		}
	}
	
	/**
	 * Reads each .obb file in the local package directory; launcher status is tested before
	 * template status, so a package flagged as both is recorded only as a launcher. A file that
	 * fails to load is deleted and the scan goes on; a failure outside a single file ends the scan
	 * but keeps what was collected, and the pack is closed either way.
	 */
	private void fastLoadInstalledHpks(Map<String, AppInfo> outApps
			, Set<String> outLaunchers, Set<String> outTemplates)
	{
		String hpkDir = AppsMarket.getSolleVikHpkDirectory();
		
		if(TextUtils.isEmpty(hpkDir))
			return;
		
		File dir = new File(hpkDir);
		
		if(!dir.exists())
			return;
		
		File[] files = dir.listFiles();
		if(files == null || files.length <= 0)
			return;
		
		SolleVikPak hpk = new SolleVikPak();
		try
		{
			// A single SolleVikPak is reused and reset before each file.
			for(File f : dir.listFiles())
			{
				if(f.isDirectory())
					continue;
				
				String name = f.getName();
				// The suffix test is case-sensitive, so a file ending in .OBB is skipped.
				if(name.endsWith(".obb"))
				{
					try
					{
						hpk.reset();
						hpk.load(f);
						
						String packageName = hpk.getPackageName();
						
						AppInfo app = AppInfo.parse(hpk);
						
						outApps.put(packageName, app);
						
						if(hpk.isLauncher())
							outLaunchers.add(packageName);
						else if(hpk.isTemplate())
							outTemplates.add(packageName);
					}
					catch(Exception e)
					{
						// clean the file
						Debug.e(TAG, "init load hpk failed! [" + f + "] ", e);
						// The delete result is not checked; a file that stays is met again on the
						// next load.
						f.delete();
					}
				}
			}
		}
		catch(Exception e)
		{
			Debug.e(TAG, "init load hpk list failed!", e);
		}
		finally 
		{
			hpk.close();
		}
	}
	/**
	 * Same scan as fastLoadInstalledHpks, over the USB path, with the launchers it finds also
	 * copied into setUsbData.
	 */
	private void fastLoadUSBInstalledHpks(Map<String, AppInfo> outApps
			, Set<String> outLaunchers, Set<String> outTemplates)
	{
		String hpkDir = AppsMarket.getUsbPath();
		
		if(TextUtils.isEmpty(hpkDir))
			return;
		
		File dir = new File(hpkDir);
		
		if(!dir.exists())
			return;
		
		File[] files = dir.listFiles();
		if(files == null || files.length <= 0)
			return;
		
		SolleVikPak hpk = new SolleVikPak();
		try
		{
			for(File f : dir.listFiles())
			{
				if(f.isDirectory())
					continue;
				
				String name = f.getName();
				if(name.endsWith(".obb"))
				{
					try
					{
						hpk.reset();
						hpk.load(f);
						
						String packageName = hpk.getPackageName();
						
						AppInfo app = AppInfo.parse(hpk);
						
						outApps.put(packageName, app);
						
						if(hpk.isLauncher())
							outLaunchers.add(packageName);//设置内置的luncher
						else if(hpk.isTemplate())
							outTemplates.add(packageName);
					}
					catch(Exception e)
					{
						// clean the file
						Debug.e(TAG, "init load hpk failed! [" + f + "] ", e);
						f.delete();
					}
				}
			}
			// outLaunchers holds only USB launchers here because execute calls this first on fresh
			// collections; if the listing itself throws, this copy is skipped and setUsbData stays
			// empty for this load.
			setUsbData.addAll(outLaunchers);
		}
		catch(Exception e)
		{
			Debug.e(TAG, "init load hpk list failed!", e);
		}
		finally 
		{
			hpk.close();
		}
	}
	
	/**
	 * True only for packages recorded as USB launchers in the latest load; USB templates and plain
	 * apps are not included.
	 */
	public boolean isUsbdata(String packageName)
	{
		try
		{
			appLock.lock();
			
			return setUsbData.contains(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	
	public boolean isPreloadPackage(String packageName)
	{
		return PRELOAD_PACKAGE_SET.contains(packageName);
	}
	
	
	/**
	 * The set check keeps repeated calls from writing the same package to dbPurchased more than
	 * once.
	 */
	public void markAsPurchased(String packageName)
	{
		try
		{
			appLock.lock();
			
			if(!setPurchased.contains(packageName))
			{
				setPurchased.add(packageName);
				dbPurchased.put(packageName);
			}
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public void removePurchased(String packageName)
	{
		try
		{
			appLock.lock();
			
			setPurchased.remove(packageName);
			dbPurchased.remove(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Clears every purchase, in memory and in dbPurchased; the packageName argument is not used.
	 */
	public void clearPurchased(String packageName)
	{
		try
		{
			appLock.lock();
			
			setPurchased.clear();
			dbPurchased.clear();
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public boolean isPurchased(String packageName)
	{
		try
		{
			appLock.lock();
			
			return setPurchased.contains(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Null when the package is not marked purchased or has no record; the nested isPurchased call
	 * takes the reentrant appLock a second time.
	 */
	public AppInfo getPurchased(String packageName)
	{
		try
		{
			appLock.lock();
			
			if(!isPurchased(packageName))
				return null;
			
			return mapAll.get(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public List<String> listPurchased()
	{
		try
		{
			appLock.lock();
			
			// A copy, so the caller can keep or change it without holding the lock or affecting
			// the set.
			return new LinkedList<String>(setPurchased);
		}
		finally
		{
			appLock.unlock();
		}
	}
	public List<String> listTemplates()
	{
		try
		{
			appLock.lock();
			
			// A copy, as in listPurchased.
			return new LinkedList<String>(setTemplates);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Null unless the package is marked installed and also has a record.
	 */
	public AppInfo getInstalled(String packageName)
	{
		try
		{
			appLock.lock();
			
			if(!isInstalled(packageName))
				return null;
			
			return mapAll.get(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	
	/**
	 * Keeps one AppInfo instance per package: a new package is stored as given, a known one has
	 * the new data merged into the existing object, and the stored object is returned.
	 */
	private AppInfo fastAdd(AppInfo appNew)
	{
		AppInfo app = mapAll.get(appNew.getPackageName());
		if(app == null)
		{
			app = appNew;
			mapAll.put(app.getPackageName(), app);
		}
		else
			app.merge(appNew);
		return app;
	}
	/**
	 * Merges into the catalogue and writes the merged record to dbApps; null input returns null
	 * without locking.
	 */
	public AppInfo add(AppInfo appNew)
	{
		if(appNew == null)
			return null;
		
		try
		{
			appLock.lock();
			
			AppInfo app = fastAdd(appNew);
			
			dbApps.put(app);
			
			return app;
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Merges into mapAll without writing dbApps; a purchased-list source records the package in
	 * dbPurchased only, leaving setPurchased as it is, and other fromType values, negative ones
	 * included, add nothing more.
	 */
	public AppInfo add(AppInfo appNew, int fromType)
	{
		if(appNew == null)
			return null;
		
		try
		{
			appLock.lock();
			
			AppInfo app = fastAdd(appNew);
			
			// add to data exchange table
			if(fromType >= 0)
			{
				switch (fromType)
				{
					case FROM_NANJING_PURCHASED_LIST:
					{
						dbPurchased.put(app.getPackageName());
						break;
					}
				}
			}
			
			return app;
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Drops the record with its installed and launcher marks; template and purchase marks and the
	 * dbApps row stay. Returns the removed record, or null when there was none or packageName is
	 * null.
	 */
	public AppInfo remove(String packageName)
	{
		if(packageName == null)
			return null;
		
		try
		{
			appLock.lock();
			
			AppInfo info = mapAll.remove(packageName);
			
			if(info != null)
			{
				if(setInstalled.remove(packageName))
				{
				}
				setLaunchers.remove(packageName);
			}
			
			return info;
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Only packages with a record can be marked, so this path never names a package in
	 * setInstalled that is missing from mapAll.
	 */
	private void fastMarkAsInstalled(String packageName)
	{
		if(mapAll.containsKey(packageName))
		{
			if(setInstalled.add(packageName))
				;
		}
	}
	
	/**
	 * Unlike add, replaces any existing record instead of merging, skips dbApps, and updates both
	 * collections without taking appLock.
	 */
	public void addInstall(AppInfo appNew)
	{
		setInstalled.add(appNew.getPackageName());
		mapAll.put(appNew.getPackageName(),appNew);
	}
	
	/**
	 * The record stays in mapAll; only the installed mark goes.
	 */
	private void fastMarkAsNonInstalled(String packageName)
	{
		setInstalled.remove(packageName);
	}
	
	public void markAsInstalled(String packageName)
	{
		try
		{
			appLock.lock();
			
			fastMarkAsInstalled(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public void markAsNonInstalled(String packageName)
	{
		try
		{
			appLock.lock();
			
			fastMarkAsNonInstalled(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public void markAsLauncher(String packageName)
	{
		try
		{
			appLock.lock();
			
			fastMarkAsLauncher(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * Packages without a record are ignored; each mark is logged under the USB LIST tag whether or
	 * not it came from USB.
	 */
	private void fastMarkAsLauncher(String packageName)
	{
		if(mapAll.containsKey(packageName))
		{
			setLaunchers.add(packageName);
			Debug.e("USB LIST",packageName);
		}
		
	}
	private void fastMarkAsTemplate(String packageName)
	{
		if(mapAll.containsKey(packageName))
			setTemplates.add(packageName);
	}
	
	public void markAsTemplate(String packageName)
	{
		try
		{
			appLock.lock();
			
			fastMarkAsTemplate(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public boolean isInstalled(String packageName)
	{
		try
		{
			appLock.lock();
			
			return setInstalled.contains(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	/**
	 * True for any known record, installed or not.
	 */
	public boolean contains(String packageName)
	{
		try
		{
			appLock.lock();
			
			return mapAll.containsKey(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	public AppInfo lookup(String packageName)
	{
		try
		{
			appLock.lock();
			
			return mapAll.get(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	
	/**
	 * True for a package marked as launcher, whether or not it is installed.
	 */
	public boolean isLuncher(String packageName)  
	{
		try
		{
			appLock.lock();
			return setLaunchers.contains(packageName);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	
	/**
	 * installed launchers
	 */
	public List<AppInfo> getInstalledLaunchers()
	{
		// Builds a fresh list of installed launchers in setLaunchers order, skipping with a log
		// any name that has no record in mapAll.
		List<AppInfo> result = new LinkedList<AppInfo>();
		
		try
		{
			appLock.lock();
		
			List<String> tLaunchers = new LinkedList<String>();
			for(String v : setLaunchers)
				if(setInstalled.contains(v))
					tLaunchers.add(v);
			
			for(String packageName : tLaunchers)
			{
				AppInfo app = mapAll.get(packageName);
				if(app == null)
				{
					Debug.e(TAG, "package " + packageName + " missing!");
					continue;
				}
				result.add(app);
			}
		}
		finally
		{
			appLock.unlock();
		}
		
		return result;
	}
	
	
	public Map<String,AppInfo> getPurchasedMap()
	{
		try
		{
			appLock.lock();
			
			return buildMap(mapAll, setPurchased);
		}
		finally
		{
			appLock.unlock();
		}
	}
	
	
	/**
	 * Picks the value for each key, skipping with a log keys that map lacks; e.g. keys {a, b}
	 * against a map holding only a give {a}. The map is new, but its values are the same AppInfo
	 * objects.
	 */
	public static Map<String,AppInfo> buildMap(Map<String,AppInfo> map, Collection<String> keys)
	{
		Map<String,AppInfo> result = new HashMap<String,AppInfo>();
		for(String key : keys)
		{
			AppInfo value = map.get(key);
			if(value == null)
			{
				Debug.e(TAG, "package " + key + " not found!");
				continue;
			}
			
			result.put(key, value);
		}
		
		return result;
	}
	
	/**
	 * Same selection as getInstalledLaunchers without the missing-record check and with no locking
	 * of its own; loadInstalledLaunchers calls it under appLock,
	 * notifyLoadInstalledLaunchersComplete under callbackLock only.
	 */
	private List<AppInfo> fastGetInstalledLaunchers()
	{
		List<AppInfo> result = new LinkedList<AppInfo>();
		
		for(String v : setLaunchers)
			if(setInstalled.contains(v))
				result.add(mapAll.get(v));
		
		return result;
	}
	
	
	/**
	 * all installed launchers
	 */
	public void loadInstalledLaunchers(FLoadInstalledAppsCallBack callback)
	{
		// Null callbacks are ignored. After a finished load the callback runs at once on the
		// calling thread with appLock held; before that it is queued and answered by the load's
		// callback.
		if(callback != null)
		{
			try
			{
				appLock.lock();
			
				if(appInitOk)
					callback.onLoadFinish(fastGetInstalledLaunchers());
				else
					callbacks.add(callback);
			}
			finally
			{
				appLock.unlock();
			}
		}
	}
}
