/*
 * Static helpers that a store client calls to download, install and remove packages and to check
 * what is installed. downloadAndShowProgress reuses or creates a download task, records a
 * DownloadInfo for the package, and hands finished files to install (APK) or installHpk (HPK).
 * Both kinds of install, and their uninstalls, fall back between a silent "pm" command path and a
 * system UI path, or between the hpk directory and a USB mount. checkCamera starts an
 * asynchronous, one-at-a-time version check of required components through checkPreload and opens
 * PreloadActivity as soon as one is missing or outdated. Licence files, JSON parsing, USB device
 * matching and small file reads and writes are standalone helpers that share no state.
 */
package com.lorrotra.store.family.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.CopyActivity;
import com.lorrotra.store.family.activity.MessageActivity;
import com.lorrotra.store.family.activity.PreloadActivity;
import com.lorrotra.store.family.downloads.DownloadInfo;
import com.lorrotra.store.family.preload.PreloadInfo;
import com.sollevik.core.Const;
import com.sollevik.core.Debug;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.SolleVikPak;

import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class Utils
{
	private static final String TAG = "Utils";
	public static final boolean silent = false;

	/**
	 * Private so that the class only serves its static helpers.
	 */
	private Utils()
	{
		
	}
	
	/**
	 * Each hasX check compares the running SDK level with a release constant and is true on that
	 * release and on every later one.
	 */
	public static boolean hasFroyo()
	{
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread()
	{
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb()
	{
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1()
	{
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasJellyBean()
	{
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat()
	{
		return false;
	}
	
	/**
	 * MessageActivity shows the text; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as
	 * the application or a receiver, start it.
	 */
	public static void showMessage(Context ctx, String title, String message)
	{
		Intent intent = new Intent(ctx, MessageActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Always opens the system installer for the archive URI; packageName is accepted but not used
	 * here.
	 */
	public static void installa(Context context, String packageName, Uri uri) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * Installs silently with "pm install -r" only when the fixed store package is a system or
	 * updated system app and holds INSTALL_PACKAGES; otherwise the system installer opens with the
	 * package name as an extra.
	 */
	public static void install(Context context, String packageName, Uri uri)
	{
		int type = XUtil.getAppInstallType(context, "com.lorrotra.store");
		if ((XUtil.isSystemApp(type) || XUtil.isUpdatedSystemApp(type))
				&& XUtil.hasPermission(context, "com.lorrotra.store", "android.permission.INSTALL_PACKAGES"))
		{
			Debug.e(TAG, "toString: " + uri.toString());
			Debug.e(TAG, "path    : " + uri.getPath());
			// uri.getPath() is a filesystem path only for file URIs, such as the Uri.fromFile
			// value passed from downloadAndShowProgress.
			String ret = installAPK(uri.getPath());
			// pm reports the outcome as text, so the combined output is searched for "Success"; an
			// empty string from a failed runCommand counts as a failure.
			if (ret.contains("Success"))
			{
				Debug.e(TAG, "install success!");
			}
			else
			{
				Debug.e(TAG, "install failed! : " + ret + " : " + uri.getPath());
			}
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.putExtra("sollevik.install.packageName", packageName);
			context.startActivity(intent);
		}
	}

	// Runs "pm install -r <path>" and returns its error output followed by its standard output.
	public static String installAPK(String path)
	{
		String[] cmds = { "pm", "install", "-r", path };
		return runCommand(cmds);
	}

	/**
	 * Returns the process's error output, a newline, then its standard output, or "" when starting
	 * or reading the process throws.
	 */
	private static String runCommand(String[] cmds)
	{
		String ret = "";
		ProcessBuilder p = new ProcessBuilder(cmds);
		Process process = null;
        InputStream err = null;
        InputStream in = null;
		try
		{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = p.start();

            err = process.getErrorStream();
            int c;
            // Reads stderr to its end before it touches stdout, so the order of the combined text
            // is fixed: error output first.
            while ((c = err.read())!= -1 )
            {
                baos.write(c);
            }
            // This newline keeps the last stderr line apart from the first stdout line in the
            // returned text.
            baos.write('\n');
            in = process.getInputStream();
            while ((c = in.read())!= -1 )
            {
                baos.write(c);
            }
			byte[] data = baos.toByteArray();
			ret = new String(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (err != null)
                    err.close();
                if (in != null)
                    in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// destroy runs even after a failure, so a started process is never left running once
			// the method returns.
			if (process != null)
				process.destroy();
		}
		return ret;
	}

	/**
	 * Copies the file beside its destination as "<packageName>.obb~", removes any old .obb, then
	 * renames the copy into place, so a failed copy never touches the existing .obb.
	 */
	public static void installHpk(Context context, String packageName, File file)
	{
		if (file != null && file.exists())
		{
			String dir = AppsMarket.getSolleVikHpkDirectory();
			// The USB mount is used only when the source file sits directly in it; e.g. with USB
			// path "/mnt/usb" and file "/mnt/usb/x.hpk", the target is
			// "/mnt/usb/<packageName>.obb".
			if (AppsMarket.getUsbPath() != null)
			{
				String parentDir = file.getParentFile().getPath();
				if (parentDir.equals(AppsMarket.getUsbPath()))
				{
					dir = AppsMarket.getUsbPath();
				}
				
			}
			File tmpFile = new File(dir + "/" + packageName + ".obb~");
			if (!XTools.copy(file, tmpFile))
			{
				Debug.e(TAG, "copy hpk to tmpFile error! [" + packageName + "]file=" + file + ",tmpFile=" + tmpFile);
			}
			else
			{
				File dstFile = new File(dir + "/" + packageName + ".obb");
				// delete old
				if (dstFile.exists() && !dstFile.delete())
				{
					Debug.e(TAG, "remove old version hpk failed! [" + packageName + "]");
				}
				else if (!tmpFile.renameTo(dstFile))
				{
					Debug.e(TAG, "rename hpk to dstFile failed! [" + packageName + "]");
				}
				else
				{
					// The broadcast is sent only after the rename succeeds, and it carries the
					// source file's directory, not the target directory.
					Intent intent = new Intent("com.sollevik.store.INSTALL_SUCCESS");
					intent.setData(Uri.parse("package:" + packageName));
					intent.putExtra("path", file.getParentFile().getPath());
					context.sendBroadcast(intent, "com.sollevik.permission.RECEIVE_APP_CHANGE");
					// The source is deleted only after success is broadcast; if this delete fails,
					// only a log entry is written.
					if (!file.delete())
					{
						Debug.e(TAG, "remove installed hpk failed! [" + file.getAbsolutePath() + "]");
					}
				}
			}
		}
		else
		{
			Debug.e(TAG, "file is null or does not exists! [" + packageName + "][" + file + "]");
		}
	}
	
	/**
	 * Same choice as install: "pm uninstall" when the fixed store package is a system app holding
	 * DELETE_PACKAGES, else the system ACTION_DELETE screen.
	 */
	public static void uninstall(Context context, String packageName)
	{
		int type = XUtil.getAppInstallType(context, "com.lorrotra.store");
		if ((XUtil.isSystemApp(type) || XUtil.isUpdatedSystemApp(type))
				&& XUtil.hasPermission(context, "com.lorrotra.store", "android.permission.DELETE_PACKAGES"))
		{
			Debug.e(TAG, "pkg: " + packageName);
			String ret = runCommand(new String[] { "pm", "uninstall", packageName });
			if (ret.contains("Success"))
			{
				Debug.e(TAG, "uninstall success!");
			}
			else
			{
				Debug.e(TAG, "uninstall failed! : " + ret + " : " + packageName);
			}
		}
		else
		{
			Uri pkg = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, pkg);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Prefers the USB copy of "<packageName>.obb" when one exists there, otherwise uses the hpk
	 * directory.
	 */
	public static void uninstallHpk(Context context, String packageName)
	{
		String dir = AppsMarket.getSolleVikHpkDirectory();
		if (AppsMarket.getUsbPath() != null)
		{
			File usbHpk = new File(AppsMarket.getUsbPath() + "/" + packageName + ".obb");
			if (usbHpk.exists())
			{
				dir = AppsMarket.getUsbPath();
			}
		}
		File hpk = new File(dir + "/" + packageName + ".obb");
		if (hpk.exists())
		{
			if (hpk.delete())
			{
				notifyHpkUninstallSuccess(context, packageName);
			}
			else
			{
				Debug.e(TAG, "uninstall hpk [" + packageName + "] failed!");
			}
		}
		else
		{
			// A file that is already missing is still reported as uninstalled, so listeners clear
			// the package just as after a real delete.
			Debug.e(TAG, "can't uninstall hpk [" + packageName + "], hpk file does not exist!");
			notifyHpkUninstallSuccess(context, packageName);
		}
	}
	/**
	 * Sent with a permission, so only receivers that hold it get the broadcast.
	 */
	private static void notifyHpkUninstallSuccess(Context context, String packageName)
	{
		Intent intent = new Intent("com.sollevik.store.UNINSTALL_SUCCESS");
		intent.setData(Uri.parse("package:" + packageName));
		context.sendBroadcast(intent, "com.sollevik.permission.RECEIVE_APP_CHANGE");
	}
	

	/**
	 * Confirmation dialog whose OK button calls uninstall for packageName; Cancel only dismisses
	 * it, and uri is not used.
	 */
	private static void showDialog(final Context context, String label, final String packageName, final Uri uri)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(context.getString(R.string.update_dialog_title, label))
			.setMessage(R.string.update_dialog_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Utils.uninstall(context, packageName);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
		builder.create()
			.show();
	}
	
	// 尽可能使用本方法
	public static long downloadAndShowProgress(Context context, String url, 
			String iconUrl, String label, String packageName, String fileName, int versionCode, int type)
	{
		// Tasks are matched by URL, so calling twice with the same URL returns the existing task
		// id and does not queue a second download.
		XDownloadManager xdm = AppsMarket.getInstance().getDownloadManager();
		XDownloadTask task = xdm.findByUrl(url);
		if (task != null)
		{
			int state = task.state();
			long id = task.getId();
			// A finished task whose file still exists is installed again without downloading; if
			// the file is gone, the task is removed and the code falls through to a new download.
			if (state == XDownload.STATE_COMPLETE)
			{
				// check if file still exists.
				File file = new File(task.getDestFilename());
				if (file.exists())
				{
					Intent reinstall = new Intent();
					reinstall.setAction("com.sollevik.store.REINSTALL");
					reinstall.putExtra("icon_url", iconUrl);
					reinstall.putExtra("label", label);
					reinstall.putExtra("package_name", packageName);
					reinstall.putExtra("version_code", versionCode);
					reinstall.putExtra("type", type);
					LocalBroadcastManager.getInstance(context).sendBroadcast(reinstall);

					AppInfo appInfo = new AppInfo(packageName, label, iconUrl, versionCode, type);
					DownloadInfo downloadInfo = new DownloadInfo(id, context, packageName);
					downloadInfo.setAppInfo(appInfo);
					AppsMarket.app.putDownloadInfo(packageName, downloadInfo);
					// Records an "installing" text for the package through putInstallFailed before
					// the install starts.
					AppsMarket.app.putInstallFailed(packageName, context.getString(R.string.installing));
					if (type == AppInfo.TYPE_APK)
					{
						Utils.install(context, packageName, Uri.fromFile(file));
					}
					else if (type == AppInfo.TYPE_HPK)
					{
						Utils.installHpk(context, packageName, file);
					}
					return id;
				}
				// need to delete the task, because the file might be removed.
				xdm.remove(id);
			}
			else
			{
				// A running or paused task keeps any DownloadInfo already registered; one is
				// created only when the package has none.
				if (null == AppsMarket.app.getDownloadInfo(packageName))
				{
					AppInfo appInfo = new AppInfo(packageName, label, iconUrl, versionCode, type);
					DownloadInfo downloadInfo = new DownloadInfo(id, context, packageName);
					downloadInfo.setAppInfo(appInfo);
					AppsMarket.app.putDownloadInfo(packageName, downloadInfo);
				}
				return id;
			}
		}
		
		// id stays 0 unless addTask returns, so callers get 0 when queuing fails.
		long id = 0;
		task = null;
		
		try
		{
			String path = null;
			String name = null;
			// The type picks the folder and default file name: TYPE_APK gives "<packageName>.apk"
			// in the download directory and TYPE_HPK gives "<packageName>.hpk" in the hpk
			// directory, used when fileName is null or blank.
			if (type == AppInfo.TYPE_APK)
			{
				path = AppsMarket.getSolleVikDownloadDirectory();
				name = fileName;
				if (name == null || name.trim().isEmpty())
				{
					name = packageName + ".apk";
				}
			}
			else if (type == AppInfo.TYPE_HPK)
			{
				path = AppsMarket.getSolleVikHpkDirectory();
				name = fileName;
				if (name == null || name.trim().isEmpty())
				{
					name = packageName + ".hpk";
				}
			}
			task = new XDownloadTask(url, XTools.path(path, name));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The description holds the same fields as the DOWNLOAD_START and REINSTALL
			// broadcasts, stored as a JSON string on the task.
			task.setDescription(new JSONObject()
				.put("icon_url", iconUrl)
				.put("label", label)
				.put("package_name", packageName)
				.put("version_code", versionCode)
				.put("type", type)
				.toString());
			task.setExtra("D");
			task.setExtraPackage(packageName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// The DownloadInfo is registered and the local DOWNLOAD_START broadcast sent only
			// after addTask has returned an id.
			id = xdm.addTask(task);
			AppInfo appInfo = new AppInfo(packageName, label, iconUrl, versionCode, type);
			DownloadInfo downloadInfo = new DownloadInfo(id, context, packageName);
			downloadInfo.setAppInfo(appInfo);
			AppsMarket.app.putDownloadInfo(packageName, downloadInfo);
			Intent intent = new Intent("com.sollevik.store.DOWNLOAD_START");
			intent.putExtra("icon_url", iconUrl);
			intent.putExtra("label", label);
			intent.putExtra("package_name", packageName);
			intent.putExtra("version_code", versionCode);
			intent.putExtra("type", type);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return id;
	}

	// 尽可能使用downloadAndShowProgress方法
	public static long downloadApkAndShowProgress(Context context, String url,
		String iconUrl, String label, String packageName, String fileName, int versionCode)
	{
		// Shortcut that fixes type to TYPE_APK.
		return Utils.downloadAndShowProgress(context, url, iconUrl, label, packageName, fileName, versionCode, AppInfo.TYPE_APK);
	}

	// 尽可能使用downloadAndShowProgress方法
	public static long downloadHpkAndShowProgress(Context context, String url,
		String iconUrl, String label, String packageName, String fileName, int versionCode)
	{
		// Shortcut that fixes type to TYPE_HPK.
		return Utils.downloadAndShowProgress(context, url, iconUrl, label, packageName, fileName, versionCode, AppInfo.TYPE_HPK);
	}

	/**
	 * True only if oldName exists in dir and renameTo succeeds; a missing source returns false
	 * without trying.
	 */
	public static boolean reName(String dir, String oldName, String newName)
	{
		boolean result = false;
		File fHpk = new File(dir, oldName);
		if (fHpk.exists())
		{
			File fObb = new File(dir, newName);
			if (fHpk.renameTo(fObb))
				result = true;
		}
		return result;
	}

	/**
	 * False when there is no active network or it is not yet connected.
	 */
	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only activities that take the default category count, which is what a plain startActivity
	 * with this action would resolve.
	 */
	public static boolean isIntentAvailable(Context context, String action)
	{
		if (!TextUtils.isEmpty(action))
		{
			final PackageManager packageManager = context.getPackageManager();
			final Intent intent = new Intent(action);
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return !list.isEmpty();
		}
		return false;
	}

	/**
	 * A null intent returns false; a non-null one is resolved the same way as the action-string
	 * overload.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		if (intent != null)
		{
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return !list.isEmpty();
		}
		return false;
	}
	
	/**
	 * Returns null both for null input and for text that does not parse, after logging the parse
	 * error.
	 */
	public static JSONObject toJSONObject(String s)
	{
		JSONObject json = null;
		if (s != null)
		{
			try
			{
				json = new JSONObject(s);
			}
			catch (Exception e)
			{
				Debug.e("util", e.getMessage(), e);
			}
		}
		return json;
	}
	
	/**
	 * Same contract as toJSONObject: null for null or unparsable text.
	 */
	public static JSONArray toJSONArray(String s)
	{
		JSONArray json = null;
		if (s != null)
		{
			try
			{
				json = new JSONArray(s);
			}
			catch (Exception e)
			{
				Debug.e("util", e.getMessage(), e);
			}
		}
		return json;
	}
	

	// 检测OB机器
	public static boolean checkObDevice(Context ct)
	{
		boolean ret = false;
		UsbManager usbManager = (UsbManager) ct.getApplicationContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// 查看每一个连接在UsbHost上的设备
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if (vid == 11205 && pid == 1027)
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Matches vendor id 0x1d27 with product id 1536, 1537 or 0x1250 and stops at the first match.
	 */
	public static boolean checkDevice(Context ct)
	{ // 设备有Camera
		boolean ret = false;
		UsbManager usbManager = (UsbManager) ct.getApplicationContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// 查看每一个连接在UsbHost上的设备
		while (deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if (vid == 0x1d27 && (pid == 1536 || pid == 1537 || pid == 0x1250))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	// --------------licence
	public static boolean hasLicence(String pkg)
	{
		// The licence file is named by the lowercased MD5 of the package name under "Market/" on
		// external storage, and only a non-empty file counts.
		if (pkg == null)
			throw new RuntimeException("packageName can not be null!");

		String fileName = XTools.MD5(pkg).toLowerCase(Locale.ENGLISH);
		File file = XUtil.sdcard("Market/" + fileName);
		return file.exists() && file.length() > 0;
	}

	/**
	 * Writes the licence only when no non-empty file exists, so an existing licence is never
	 * overwritten; an empty file is replaced.
	 */
	public static void updateLicence(String pkg, String licence)
	{
		if (pkg == null)
			throw new RuntimeException("packageName can not be null!");
		if (licence == null)
			throw new RuntimeException("licence can not be null!");

		String fileName = XTools.MD5(pkg).toLowerCase(Locale.ENGLISH);
		File file = XUtil.sdcard("Market/" + fileName);

		if (file.exists() && file.length() > 0)
		{
			Debug.i(TAG, "licence already exist! [" + pkg + "]");
		}
		else
		{
			boolean ret = XTools.save(file, licence, Const.UTF_8);
			if (!ret)
			{
				Debug.e(TAG, "write licence failed! [" + pkg + "]");
			}
		}
	}

	/**
	 * Any type other than TYPE_APK or TYPE_HPK returns false.
	 */
	public static boolean isInstalled(final String packageName, int type)
	{
		boolean isInstall = false;
		if (type == AppInfo.TYPE_APK)
		{
			isInstall = isApkInstalled(packageName);
		}
		else if (type == AppInfo.TYPE_HPK)
		{
			isInstall = isHpkInstalled(packageName);
		}
		return isInstall;
	}

	public static boolean isApkInstalled(String packageName)
	{
		PackageManager pm = AppsMarket.app.getPackageManager();
		// Looks for launchable ACTION_MAIN activities in the package, so an installed package with
		// none reports false.
		List<ResolveInfo> ris = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).setPackage(packageName), 0);
		return !ris.isEmpty();
	}

	/**
	 * An HPK counts as installed when "<packageName>.obb" exists in the hpk directory; a null
	 * directory gives false.
	 */
	public static boolean isHpkInstalled(String packageName)
	{
		boolean isInstall = false;

		String hpkDirectory = AppsMarket.getSolleVikHpkDirectory();
		if (hpkDirectory != null)
		{
			File hpkFile = new File(hpkDirectory, packageName + ".obb");
			return hpkFile.exists();
		}
		return isInstall;
	}

	public static boolean isInstalledOBB(String path, String pkg)
	{
		boolean isInstall = false;
		try
		{
			// path is joined with no separator, so it must end with one; e.g. "/mnt/usb/" and
			// "a.b" give "/mnt/usb/a.b.obb".
			File packageFile = new File(path + pkg + ".obb");
			return packageFile.exists();
		}
		catch (Exception e)
		{
		}
		return isInstall;
	}

	/**
	 * A new random UUID on each call, so the value is not stable across calls.
	 */
	public static String getMyUUID()
	{
		UUID uuid = UUID.randomUUID();
		String uniqueId = uuid.toString();
		Debug.d("ksn", "----->UUID" + uuid);
		return uniqueId;
	}

	public static void writeFileSdcard(String fileName, String message)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(fileName);
			// getBytes() uses the platform default charset; any failure is only printed, and a
			// partly written file may remain.
			byte[] bytes = message.getBytes();
			fout.write(bytes);
			fout.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String readFileSdcard(String fileName)
	{
		String res = "";
		try
		{
			FileInputStream fin = new FileInputStream(fileName);
			// The buffer is sized from available() and filled with one read; on any failure the
			// result is "".
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = new String(buffer, "UTF-8");
			fin.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * NEW_TASK is needed because callers may pass a non-Activity context.
	 */
	public static void gotoPreloadActivity(Context c)
	{
		Intent in = new Intent(c, PreloadActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(in);
	}

	/**
	 * Returns true when either USB check finds a match, and false (with a warning) only when both
	 * fail.
	 */
	public static boolean notCamera(Context c)
	{
		boolean cd = checkDevice(c);
		boolean ob = checkObDevice(c);
		if (!cd && !ob)
		{
			Debug.w(TAG, "no camera found!");
			return false;
		}
		return true;
	}
	
	/**
	 * Both USB checks run before the network test, but nothing else happens when the network is
	 * down.
	 */
	public static void checkCamera(Context c)
	{
		boolean cd = checkDevice(c);
		boolean ob = checkObDevice(c);

		if (!AppsMarket.app.isNetworkAvailable())
		{
			Debug.e(TAG, "no active connection!");
			return ;
		}

		boolean checkService = XUtil.isInstalled(c, "com.sollevik.heyhaservice");
		boolean checkOB = XUtil.isInstalled(c, "com.sollevik.heyhaservice.ob");
		// A camera with neither service package installed goes straight to preload; otherwise the
		// component list is built and checked in order.
		if (!checkService && !checkOB && (cd || ob))
		{
			// 有Camera但是没有体感组件
			Debug.w(TAG, "has a camera, but no service!");
			gotoPreloadActivity(c);
		}
		else
		{
			// The service entry is added only for the service package that is installed, the plain
			// one first, so at most one appears.
			List<PreloadInfo> mUpdateList = new ArrayList<PreloadInfo>();
			if (checkService)
			{
				mUpdateList.add(new PreloadInfo(c, "com.sollevik.heyhaservice", "heyhaservice.apk", "嘿哈系体感件-1", AppInfo.TYPE_APK));
			}
			else if (checkOB)
			{
				mUpdateList.add(new PreloadInfo(c, "com.sollevik.heyhaservice.ob", "heyhaservice.ob.apk", "嘿哈体感组件-1", AppInfo.TYPE_APK));
			}
			// The system components are always checked, even when neither a camera nor a service
			// is found.
			mUpdateList.add(new PreloadInfo(c, "com.SolleVik.SolleVikNewWorld", "SolleVikNewWorld.apk", "嘿哈系统组件-1", AppInfo.TYPE_APK));
			mUpdateList.add(new PreloadInfo(c, "com.sollevik.ed.SolleVik.Launcher", "Launcher.obb", "嘿哈系统组件-2", AppInfo.TYPE_HPK));
			mUpdateList.add(new PreloadInfo(c, "com.sollevik.ed.Engine", "Engine.obb", "嘿哈系统组件-3", AppInfo.TYPE_HPK));
			mUpdateList.add(new PreloadInfo(c, "com.sollevik.ed.common", "Common.obb", "嘿哈系统组件-4", AppInfo.TYPE_HPK));
			// Starts the asynchronous chain at index 0; each step decides whether to continue.
			checkPreload(mUpdateList, 0, c);
		}

	}
	
	/**
	 * Each index is handled in its own request callback, so checks run one at a time; the chain
	 * ends at the first item needing preload or at the end of the list.
	 */
	private static void checkPreload(final List<PreloadInfo> mUpdateList, final int index,
		final Context c)
	{
		Debug.d(TAG, "checkPreload: " + index);
		// Passing the last index means no component needs an update, so the app's service is
		// started.
		if (index >= mUpdateList.size())
		{
			Debug.i(TAG, "need not to do preload!");
			AppsMarket.app.startService();
			return;
		}
		final PreloadInfo info = mUpdateList.get(index);
		if (info.isInstall())
		{
			// The latest details come from the request queue; the callback either opens preload or
			// moves on to index + 1.
			AppsMarket.app.getRequestQueue().put(new Request<JSONObject>()
			{
				@Override
				public JSONObject execute()
				{
					return AppsMarket.app.client().getDetail(info.getPackageName());
				}

				@Override
				public void callback(JSONObject json)
				{
					if (json == null)
					{
						Debug.e(TAG,
							"[" + info.getTypeName() + ":" + info.getPackageName() + "] http return null!");
						// A null response skips this component, so a failed request never blocks
						// later checks.
						checkPreload(mUpdateList, index + 1, c);
					}
					else
					{
						AppInfo latestInfo = AppInfo.parse(json);
						if (latestInfo != null)
						{
							try
							{
								if (info.getType() == AppInfo.TYPE_APK)
								{
									PackageManager pm = c.getPackageManager();
									PackageInfo pi = pm.getPackageInfo(info.getPackageName(), 0);
									if (pi != null)
									{
										// Only a strictly lower installed versionCode opens
										// preload; e.g. installed 5 against latest 6 opens it,
										// while 6 against 6 goes on.
										if (pi.versionCode < latestInfo.getVersionCode())
										{
											Debug.w(TAG, "[apk:" + info.getPackageName() + "] has new version, goto preload!");
											gotoPreloadActivity(c);
										}
										else
										{
											checkPreload(mUpdateList, index + 1, c);
										}
									}
								}
								else if (info.getType() == AppInfo.TYPE_HPK)
								{
									// The installed version is read from the .obb itself; a
									// missing file, or one whose version cannot be loaded, counts
									// as up to date.
									File fhpk = new File(AppsMarket.getSolleVikHpkDirectory() + "/" + info.getPackageName() + ".obb");
									if (fhpk.exists())
									{
										SolleVikPak hpk = new SolleVikPak(fhpk);
										try
										{
											hpk.load();
											if (hpk.getVersionCode() < latestInfo.getVersionCode())
											{
												Debug.w(TAG, "[hpk:" + info.getPackageName() + "] has new version, goto preload!");
												gotoPreloadActivity(c);
												// Returns here so that the recursive call below
												// never runs once preload has opened.
												return;
											}
										}
										catch (Exception e)
										{
											Debug.e(TAG, "hpk get curVersionCode failed!" + XTools.toString(e));
										}
										finally
										{
											if (hpk != null)
												hpk.close();
										}
									}
									checkPreload(mUpdateList, index + 1, c);
								}
							}
							catch (Exception e)
							{
								Debug.e( TAG, "check new version failed! [" + info.getTypeName() + ":" + info.getPackageName() + "]", e);
								checkPreload(mUpdateList, index + 1, c);
							}
						}
						else
						{
							checkPreload(mUpdateList, index + 1, c);
						}
					}
				}
			});
		}
		else
		{
			// A component that is not installed at all opens preload without asking the server.
			Debug.w( TAG, "[" + info.getTypeName() + ":" + info.getPackageName() + "] not installed goto preload!");
			Utils.gotoPreloadActivity(c);
		}
	}
	
	/**
	 * Does nothing when no USB mount point is found.
	 */
	public static void checkUsbDir(final Context context)
	{
		String usbRootDir = XUtil.getFirstUsbMountPoint();
		if (usbRootDir != null)
		{
			String usbDir = XTools.path(usbRootDir, "sollevik/hpk");
			File srcFile = new File(AppsMarket.getSolleVikHpkDirectory());
			long needSpace = getTotalSizeOfFilesInDir(srcFile);
			// Compares the total size of the hpk directory with free space on the USB target;
			// equal values also block, e.g. 500 MB needed against 500 MB free shows the message.
			if (needSpace >= XUtil.XMountInfo.getFreeMemory(usbDir))
			{
				Utils.showMessage( context, context.getString(R.string.template_dependent), "U盘内存剩余不足无法迁移！");
			}
			else
			{
				Intent it = new Intent(context, CopyActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// CopyActivity is started from the application context with NEW_TASK, so the
				// caller's context need not be an Activity.
				context.getApplicationContext().startActivity(it);
			}
		}
	}
	
	/**
	 * Sums file lengths recursively; a plain file returns its own length.
	 */
	private static long getTotalSizeOfFilesInDir(final File file)
	{
		if (file.isFile())
			return file.length();
		// listFiles is null for a missing or unreadable directory, which then adds 0 to the total.
		final File[] children = file.listFiles();
		long total = 0;
		if (children != null)
			for (final File child : children)
				total += getTotalSizeOfFilesInDir(child);
		return total;
	}

}
