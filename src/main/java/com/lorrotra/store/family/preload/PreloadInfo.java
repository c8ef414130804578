/*
 * Describes one app to preload: its package, bundled asset APK, type (APK or HPK), the installed
 * version and the latest version known to the store. init() reads the installed version from
 * PackageManager or from the package's .obb pak. start() runs ATLoadDetail with this object as its
 * DataView; setData, the DataView method, fills in the download URL, icon, names and new version
 * from the JSON detail. isNeedUpdate compares the two versions. unpackAssets starts a
 * PreloadUnpacker thread, which writes unpack state and byte progress back through the setters
 * here. flags holds Preload FLAG_ bits.
 */
package com.lorrotra.store.family.preload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.store.work.ATLoadDetail;
import com.sollevik.store.work.DataView;
import com.sollevik.util.SolleVikPak;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PreloadInfo implements Preload, DataView
{

    /**
     * At most one unpack thread is kept here; it is replaced only when it is null or interrupted.
     */
    private PreloadUnpacker threadAssetUnpack;

    public PreloadInfo(Context mContext, String mPackageName, String mAssetsApkFile, String mAppName, int mType )
    {
        this.context = mContext;
        this.packageName = mPackageName;
        this.assetsApkFile = mAssetsApkFile;
        this.displayName = mAppName;
        this.type = mType;
        this.flags = 0;
        this.versionCode = VC_DEFAULT;
        this.newVersionCode = VC_DEFAULT;
        // Unpack state starts at FINISH, so isAssetsUnpacked is true until an unpack thread sets
        // RUNNING.
        this.assetsUnpack = ASSETS_UNPACK_FINISH;
    }

    public PreloadInfo(Context mContext, String mPackageName, String mAssetsApkFile, int mtype)
    {
        // The display name falls back to the package name.
        this(mContext, mPackageName, mAssetsApkFile, mPackageName, mtype);
    }

    /**
     * versionCode stays VC_DEFAULT when the app or the .obb is missing or unreadable, or when the
     * type is neither APK nor HPK; isNeedUpdate then reports true.
     */
    public void init()
    {
        if (this.type == AppInfo.TYPE_APK)
        {
            // apk app
            PackageManager pm = context.getPackageManager();
            try
            {
                PackageInfo pi = pm.getPackageInfo(this.packageName, 0);
                versionCode = pi.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // 应用未安装、忽略异常处理
            }
            catch (Exception e)
            {
                Debug.e(TAG, "info: apk get curVersionCode failed!", e);
            }
        }
        else if (this.type == AppInfo.TYPE_HPK)
        {
            // hpk apk
            File fhpk = new File(AppsMarket.getSolleVikHpkDirectory()+"/"+ packageName + ".obb");
            if (fhpk.exists())
            {
                SolleVikPak hpk = new SolleVikPak(fhpk);
                try
                {
                    hpk.load();
                    this.versionCode = hpk.getVersionCode();
                } catch (Exception e)
                {
                    Debug.e(TAG, "info: hpk get curVersionCode failed!", e);
                }
                finally
                {
                    if(hpk!=null)
                    {
                        hpk.close();
                    }
                }
            }
        }
    }

    /**
     * Clears the flags and the download state, but keeps both version codes and the unpack state.
     */
    public void reset()
    {
        this.flags = 0;
        this.totalBytes = 0;
        this.curBytes = 0;
        this.dstFile = null;
        this.downloadId = 0L;
    }

    /**
     * All bits in flag must be set: with flags 0x03, isset(0x03) is true, while isset(0x06) is
     * false because 0x04 is missing.
     */
    public boolean isset(int flag)
    {
        return ((this.flags & flag) == flag);
    }

    public void set(int flag)
    {
        this.flags |= flag;
    }

    public void unset(int flag)
    {
        this.flags &= (~flag);
    }

    public void set(int flag, boolean v)
    {
        if (v)
        {
            set(flag);
        }
        else
        {
            unset(flag);
        }
    }

    public void start()
    {
        new ATLoadDetail(this).execute(packageName);
    }

    public boolean isLatestVersionCodeGot()
    {
        // True only when newVersionCode holds a real version rather than one of the two sentinels.
        return (newVersionCode == VC_DEFAULT || newVersionCode == VC_GET_FAILED ? false : true);
    }

    public boolean isNeedUpdate()
    {
        // Examples: installed 5 and new 7 gives true; installed 7 and new VC_GET_FAILED (-2) gives
        // false because 7 < -2 fails; installed VC_DEFAULT always gives true.
        return (this.versionCode == VC_DEFAULT || this.versionCode < this.newVersionCode ? true : false);
    }


    @Override
    public void setData(JSONObject data)
    {
        // A null payload counts as a failed lookup. If AppInfo.parse returns null, every field is
        // left as it was, including newVersionCode.
        if (data == null)
        {
            this.newVersionCode = VC_GET_FAILED;
        }
        else
        {
            try
            {
                AppInfo detail = AppInfo.parse(data);
                if (detail != null)
                {
                    this.downloadUrl = detail.getDownloadUrl();
                    this.iconUrl = detail.getIconUrl();
                    this.appName = detail.getName();
                    this.fileName = detail.getFileName();
                    this.newVersionCode = detail.getVersionCode();
                }
            }
            catch (Exception e)
            {
                this.newVersionCode = VC_GET_FAILED;
                Debug.e(TAG, "newVersionCode failed! [" + this.packageName + "]");
            }
        }
    }

    public boolean isInstall()
    {
        boolean flag = false;

        // Any type other than APK or HPK reports not installed.
        if (this.type == AppInfo.TYPE_APK)
        {
            flag = isInstalledAPK();
        }
        else if (this.type == AppInfo.TYPE_HPK)
        {
            flag = isInstalledOBB();
        }

        return flag;
    }

    /**
     * Walks every installed package. On a match it also updates versionCode as a side effect, so a
     * call after an install refreshes the installed version.
     */
    public boolean isInstalledAPK()
    {
        boolean result = false;

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages)
        {
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) >= 0)
            {
                if (pi.packageName.equals(this.packageName))
                {
                    versionCode = pi.versionCode;
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public void unpackAssets()
    {
        // A thread that finished without being interrupted is not started again, so once the first
        // unpack ends later calls do nothing.
        if (threadAssetUnpack == null)
        {
            threadAssetUnpack = new PreloadUnpacker(this);
            threadAssetUnpack.start();
        }
        else if (threadAssetUnpack.isInterrupted())
        {
            threadAssetUnpack = new PreloadUnpacker(this);
            threadAssetUnpack.start();
        }
    }

    /**
     * Checks the USB path first and falls back to the HPK directory; any exception is swallowed
     * and reported as not installed.
     */
    public boolean isInstalledOBB()
    {
        boolean result = false;

        String obbPath;

        try
        {
            File hpk = null;
            if(AppsMarket.app.getUsbPath()!=null)
            {
                obbPath = AppsMarket.app.getUsbPath() + "/" + packageName + ".obb";
                hpk = new File(obbPath);
            }
            // hpk is still null here when there is no USB path.
            if(hpk==null || !hpk.exists())
            {
                obbPath = AppsMarket.getSolleVikHpkDirectory() + "/" + packageName + ".obb";
                hpk = new File(obbPath);
            }
            if (hpk.exists())
            {
                result = true;
            }

        }
        catch (Exception e)
        {
        }

        return result;
    }

    // 下面为getter和setter方法
    public boolean isAssetsUnpacking()
    {
        return (this.assetsUnpack == ASSETS_UNPACK_RUNNING);
    }

    public boolean isAssetsUnpacked()
    {
        return (this.assetsUnpack == ASSETS_UNPACK_FINISH);
    }

    public int getAssetsUnpack()
    {
        return this.assetsUnpack;
    }

    public void setAssetsUnpack(int assetsUnpack)
    {
        this.assetsUnpack = assetsUnpack;
    }

    public String getAssetsApkFile()
    {
        return assetsApkFile;
    }

    public void setAssetsApkFile(String mAssetsApkFile)
    {
        this.assetsApkFile = mAssetsApkFile;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String mIconUrl)
    {
        this.iconUrl = mIconUrl;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }
    public String getTypeName()
    {
        // Any type other than TYPE_APK is reported as "hpk".
        return (type == AppInfo.TYPE_APK ? "apk" : "hpk");
    }
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public int getNewVersionCode()
    {
        return newVersionCode;
    }

    public void setNewVersionCode(int newVersionCode)
    {
        this.newVersionCode = newVersionCode;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getCurBytes()
    {
        return this.curBytes;
    }

    public void setCurBytes(long curbytes)
    {
        this.curBytes = curbytes;
    }

    public long getTotalBytes()
    {
        return this.totalBytes;
    }

    public void setTotalBytes(long totalbytes)
    {
        this.totalBytes = totalbytes;
    }

    public boolean isDownload()
    {
        return isset(FLAG_DOWNLOAD);
    }

    public boolean isChecked()
    {
        return isset(FLAG_CHECK_FINISH);
    }

    public String getDstFile()
    {
        return this.dstFile;
    }

    public void setDstFile(String file)
    {
        this.dstFile = file;
    }

    public long getDownloadId()
    {
        return this.downloadId;
    }

    public void setDownloadId(long id)
    {
        this.downloadId = id;
    }

    public long getUnpackTotalBytes()
    {
        return this.unpackTotalBytes;
    }

    public void setUnpackTotalBytes(long totalbytes)
    {
        this.unpackTotalBytes = totalbytes;
    }

    public long getUnpackCurBytes()
    {
        return this.unpackCurBytes;
    }

    public void setUnpackCurBytes(long curbytes)
    {
        this.unpackCurBytes = curbytes;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o instanceof PreloadInfo)
        {
            // Equality depends only on packageName, which must be non-null on this object.
            return (this.packageName.equals(((PreloadInfo) o).packageName) ? true : false);
        }

        return false;
    }
    private Context context;
    private String packageName;
    private String assetsApkFile;
    private String displayName;
    private int type;
    /**
     * Holds the Preload FLAG_ bits; it is changed only through set and unset and cleared by reset.
     */
    private int flags;
    private int versionCode;
    /**
     * Either VC_DEFAULT, VC_GET_FAILED, or the version read from the store detail in setData.
     */
    private int newVersionCode;
    /**
     * One of the ASSETS_UNPACK_ states; the unpack thread writes it and other threads read it.
     */
    private int assetsUnpack;
    private long downloadId;
    private long curBytes;
    private long totalBytes;
    /**
     * These two unpack progress fields are written by PreloadUnpacker as it copies the asset.
     */
    private long unpackCurBytes;
    private long unpackTotalBytes;
    private String downloadUrl;
    private String iconUrl;
    private String appName;
    private String fileName;
    private String dstFile;
}
