/*
 * Looks up what is installed locally for a package, either as an apk known to the PackageManager
 * or as an hpk file with the .obb suffix read through SolleVikPak, and queues update downloads
 * through the app's XDownloadManager. Every public method is static and picks its path from the
 * type code, AppInfo.TYPE_APK or AppInfo.TYPE_HPK; other codes are logged. The version lookups
 * return -1 rather than throwing when nothing can be read. All of them read shared state from
 * AppsMarket: the application object, its download manager and USB path, and the download and hpk
 * directories.
 */
package com.lorrotra.store.family.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.XTools;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class FUpdaterHelper implements FUpdate {


    /**
     * 本地应用程序的信息
     *
     * @param type 0 apk, 1 hpk
     */
    public static AppInfo getLocalAppInfo(String packageName, int type) {
        // Stays null when the package has no MAIN activity, the hpk directory is null, the .obb
        // file is missing, parsing fails or the type is unknown.
        AppInfo appInfo = null;
        if (type == AppInfo.TYPE_APK) {
            PackageManager manager = AppsMarket.app.getPackageManager();
            // Asks only for activities handling ACTION_MAIN inside this package; an apk without
            // such an activity yields an empty list and a null result.
            List<ResolveInfo> ris = manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).setPackage(packageName), 0);
            for (ResolveInfo info : ris) {
                try {
                    appInfo = AppInfo.parse(info, manager);
                } catch (Exception e) {
                    Debug.e("FUPDATE", "load apk info failed! : " + packageName + " : " + e);
                }
                // Only the first matching activity is parsed; the break runs whether parsing
                // succeeded or not, so later activities are never tried.
                break;
            }
        } else if (type == AppInfo.TYPE_HPK) {
            String hpkDir = AppsMarket.getSolleVikHpkDirectory();
            if (hpkDir != null) {
                // Only the hpk directory is searched here, for a file named packageName plus
                // ".obb".
                File hpkFile = new File(hpkDir, packageName + ".obb");
                if (hpkFile.exists()) {
                    SolleVikPak hpk = new SolleVikPak();
                    try {
                        hpk.load(hpkFile);
                        appInfo = AppInfo.parse(hpk);
                    } catch (Exception e) {
                        Debug.e("FUPDATE", "load hpk failed! : " + hpkFile);
                    } finally {
                        // Closing in finally releases the pack even when load or parse threw.
                        hpk.close();
                    }
                }
            }
        } else {
            Debug.e("FUPDATE", "getLocalAppInfo() invalid type!");
        }
        return appInfo;
    }

    /**
     * 当前apk或hpk的版本号
     *
     * @param type 0 apk, 1 hpk
     * @return -1 获取失败
     */
    public static int getCurVersionCode(String packageName, int type) {
        // -1 is the failure value for both types and for an unknown type.
        int versionCode = -1;
        if (type == AppInfo.TYPE_APK) {
            versionCode = getCurVersionCodeOfApk(packageName);
        } else if (type == AppInfo.TYPE_HPK) {
            versionCode = getCurVersionCodeOfHpk(packageName);
        } else {
            Debug.e("FUPDATE", "helper: unknown app type! packageName=" + packageName + ", type=" + AppInfo.toTypeName(type));
            versionCode = -1;
        }

        return versionCode;
    }

    public static int getCurVersionCodeOfApk(String packageName) {
        int versionCode = -1;
        PackageInfo pi = null;
        // 获取当前版本号
        try {
            // getPackageInfo throws when the package is not installed; that is caught, pi stays
            // null and -1 is returned.
            pi = AppsMarket.app.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            Debug.e("FUPDATE", "helper: get PackageInfo failed! packageName=" + packageName, e);
        }
        if (pi != null) {
            versionCode = pi.versionCode;
        } else {
            Debug.e("FUPDATE", "helper: getPackageInfo failed! packageName=" + packageName);
        }
        return versionCode;
    }

    public static int getCurVersionCodeOfHpk(String packageName) {
        int versionCode = -1;
        String hpk_name = "";
        // A copy on the USB path wins over the local one. Example: USB path "/mnt/usb" and package
        // "a.b" give "/mnt/usb/a.b.obb"; if that file is absent the name falls back to the hpk
        // directory plus "/a.b.obb".
        if (AppsMarket.app.getUsbPath() != null) {
            String usbFilePath = AppsMarket.app.getUsbPath() + "/" + packageName + ".obb";
            File usbFile = new File(usbFilePath);
            hpk_name = usbFilePath;
            if (!usbFile.exists()) {//sd卡不存在hpk文件，使用本地路径hpk
                hpk_name = AppsMarket.getSolleVikHpkDirectory() + "/" + packageName + ".obb";
            }
        } else {
            hpk_name = AppsMarket.getSolleVikHpkDirectory() + "/" + packageName + ".obb";
        }

        File file = new File(hpk_name);
        if (file.exists()) {
            SolleVikPak solleVikPak = new SolleVikPak();
            try {
                solleVikPak.load(file);
                // Any load failure resets the result to -1; the pack is closed in finally either
                // way.
                versionCode = solleVikPak.getVersionCode();
            } catch (Exception e) {
                versionCode = -1;
                Debug.e("FUPDATE", "helper: hpk load failed! packageName=" + packageName, e);
            } finally {
                solleVikPak.close();
            }
        } else {
            Debug.e("FUPDATE", "helper: hpk not found! packageName=" + packageName);
        }

        return versionCode;
    }

    /**
     * 下载
     *
     * @param type        0 apk, 1 hpk
     * @param saveFileName 只包含文件名，不用路径
     */
    public static long download(String packageName, int type, int versionCode, String downloadUrl, String saveFileName) {
        // Stays -1 only if the manager never hands back an id; otherwise it becomes the id of the
        // reused or newly added task.
        long downloadId = -1;

        XDownloadManager downloadManager = AppsMarket.app.getDownloadManager();
        // Tasks are looked up by URL, so calling again for the same URL returns the existing
        // task's id rather than queuing a second download.
        XDownloadTask task = downloadManager.findByUrl(downloadUrl);
        if (task != null) {
            int state = task.state();
            // A completed task whose file has since been deleted is restarted; tasks in any other
            // state are left as they are.
            if (state == XDownload.STATE_COMPLETE) {
                String path = task.getDestFilename();
                File file = new File(path);
                if (!file.exists()) {
                    // 重新下载
                    downloadManager.restart(task.getId());
                }
            }
            downloadId = task.getId();
        } else {
            String savePath = saveFileName;
            try {
                String path;
                if (type == AppInfo.TYPE_APK) {
                    path = AppsMarket.getSolleVikDownloadDirectory();
                    // An empty or blank saveFileName falls back to packageName plus ".apk" in the
                    // download directory.
                    if (savePath == null || savePath.trim().isEmpty()) {
                        savePath = packageName + ".apk";
                    }
                } else if (type == AppInfo.TYPE_HPK) {
                    path = AppsMarket.getSolleVikHpkDirectory();

                    // When an .obb for this package already exists on the USB path, the download
                    // is saved in the USB directory, where getCurVersionCodeOfHpk also looks
                    // first.
                    if (AppsMarket.app.getUsbPath() != null) {
                        String usbFilePath = AppsMarket.app.getUsbPath() + "/" + packageName + ".obb";
                        File usbFile = new File(usbFilePath);
                        if (usbFile.exists()) {//sd卡路径hpk文件存在，更新sd卡存在的hpk文件
                            path = AppsMarket.app.getUsbPath();
                        }
                    }

                    if (savePath == null || savePath.trim().isEmpty()) {
                        savePath = packageName + ".hpk";
                    }
                } else {
                    // An unknown type throws here and the catch below logs it.
                    throw new RuntimeException("unknown type! type=" + AppInfo.toTypeName(type) + ", packageName=" + packageName);
                }
                savePath = XTools.path(path, savePath);
                task = new XDownloadTask(downloadUrl, savePath);
                // Package, version and type travel with the task as a JSON description string.
                JSONObject jsObj = buildJsonDescription(packageName, versionCode, type);
                task.setDescription(jsObj.toString());
                task.setExtra("U");
                task.setExtraPackage(packageName);
            } catch (Exception e) {
                Debug.e("FUPDATE", "helper: create XDownloadTask failed!", e);
            }
            // The id returned by addTask is what download hands back for a new task.
            downloadId = downloadManager.addTask(task);
        }

        return downloadId;
    }

    private static JSONObject buildJsonDescription(String packageName, int versionCode, int type) {
        JSONObject object = new JSONObject();
        try {
            // putOpt skips a key whose value is null, so a null packageName leaves "package_name"
            // out; the two ints are always stored.
            object.putOpt("package_name", packageName);
            object.putOpt("version_code", versionCode);
            object.putOpt("type", type);
        } catch (Exception e) {
            // A failure is only logged; the object is returned with whatever keys were already
            // put.
            Debug.e("FUPDATE", "helper: buildJsonDescription failed!", e);
        }
        return object;
    }
}
