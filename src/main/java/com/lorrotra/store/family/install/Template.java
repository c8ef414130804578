/*
 * Moves one template package through a persisted update state machine: read the installed version,
 * fetch the latest details from the server, download the package, then install it. A caller drives
 * it by calling heartbeat repeatedly with the elapsed time dt. Each call runs the handler for the
 * current state, and most handlers advance one step and save through the TemplateManager from
 * setManager. Any failure goes through fireError, which sets FLAG_ERROR and a growing retry delay.
 * When that delay runs out, heartbeat calls reset and the cycle restarts from STATE_INIT.
 */
package com.lorrotra.store.family.install;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.AppsMarket.PackageChangeObserver;
import com.lorrotra.store.family.update.FUpdaterHelper;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.Trigger;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.SolleVikPak;
import com.sollevik.util.XTools;

import java.io.File;

import org.json.JSONObject;

import shine.download.XDownload;
import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class Template {
    public static final String TAG = "TEMPLATE";

    /**
     * Bits combined in the flags field; isset needs every bit of its argument to be set.
     */
    public static final int FLAG_FINISH = 1 << 0;
    public static final int FLAG_ERROR = 1 << 1;
    public static final int FLAG_START_INIT = 1 << 2;
    public static final int FLAG_START_INSTALL = 1 << 3;
    /* 默认值 */
    public static final int FLAG_AUTO_DOWNLOAD = 1 << 4;
    /**
     * With this cleared a finished download waits in STATE_DOWNLOAD_COMPLETE; with
     * FLAG_AUTO_DOWNLOAD cleared a needed update waits in STATE_INIT_COMPLETE.
     */
    public static final int FLAG_AUTO_INSTALL = 1 << 5;

    /**
     * States advance in numeric order, and isInitComplete and isDownloadComplete depend on that
     * order in their >= tests, so any new state must keep it.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_INIT_COMPLETE = 1;
    public static final int STATE_DOWNLOAD = 2;
    public static final int STATE_DOWNLOAD_COMPLETE = 3;
    public static final int STATE_UNINSTALL = 4;
    public static final int STATE_UNINSTALLED = 5;
    public static final int STATE_INSTALL = 6;
    public static final int STATE_INSTALLED = 7;

    /**
     * Package fields are package-private because TemplateDB reads and writes them directly.
     */
    String packageName;
    /* 模板当前版本 */
    int curVersionCode;
    /* 最新版本信息 */
    String name;
    String downloadUrl;
    String iconUrl;
    int versionCode;
    /* 下载信息 */
    long downloadId;
    String dstFilename;
    long totalBytes;
    long curBytes;
    /* 当前状态信息 */
    int state;
    int flags;
    String errorMessage;

    /**
     * Counts failures for the life of the object; reset and release leave it alone, so each retry
     * waits longer than the last.
     */
    int errorCount;

    /**
     * The retry delay starts at FIRST_ERROR_PERIOD and doubles with each error up to
     * MAX_ERROR_PERIOD, as computed in fireError.
     */
    public static final int FIRST_ERROR_PERIOD = 1000;
    public static final int MAX_ERROR_PERIOD = 180000;

    /**
     * Paces polling of the download task; triError holds the retry delay after an error.
     */
    private Trigger triDownloading;
    private Trigger triError;
    private TemplateManager manager;

    /**
     * -1 marks the version codes and the download id as unknown; both auto flags start on.
     */
    public Template(String packageName) {
        this.packageName = packageName;
        this.curVersionCode = -1;
        this.name = null;
        this.downloadUrl = null;
        this.iconUrl = null;
        this.versionCode = -1;
        this.downloadId = -1;
        this.dstFilename = null;
        this.totalBytes = 0;
        this.curBytes = 0;
        this.state = STATE_INIT;
        this.flags = FLAG_AUTO_DOWNLOAD | FLAG_AUTO_INSTALL;
        this.errorMessage = null;
        this.errorCount = 0;

        this.triDownloading = new Trigger(FIRST_ERROR_PERIOD);
        this.triError = new Trigger(FIRST_ERROR_PERIOD);
    }

    /**
     * Used by TemplateDB, which fills in the fields from a row afterwards.
     */
    Template() {
        this(null);
    }

    /**
     * Removes any pending download from the download manager, ignoring failures, then clears the
     * same fields as reset. Assigning the default flags also drops FLAG_ERROR, but nothing is
     * saved.
     */
    public void release() {
        if (downloadId != -1) {
            try {
                AppsMarket.app.getDownloadManager().remove(downloadId);
            } catch (Exception e) {
            }
        }

        this.curVersionCode = -1;
        this.name = null;
        this.downloadUrl = null;
        this.iconUrl = null;
        this.versionCode = -1;
        this.downloadId = -1;
        this.dstFilename = null;
        this.totalBytes = 0;
        this.curBytes = 0;
        this.state = STATE_INIT;
        this.flags = FLAG_AUTO_DOWNLOAD | FLAG_AUTO_INSTALL;
        this.errorMessage = null;
    }

    /**
     * Puts the template back in STATE_INIT and saves it. The flag assignment also clears
     * FLAG_START_INIT and FLAG_START_INSTALL, so the next heartbeat sends a fresh server request.
     * The old download id is forgotten, not removed from the download manager.
     */
    public void reset() {
        this.curVersionCode = -1;
        this.name = null;
        this.downloadUrl = null;
        this.iconUrl = null;
        this.versionCode = -1;
        this.downloadId = -1;
        this.dstFilename = null;
        this.totalBytes = 0;
        this.curBytes = 0;
        this.state = STATE_INIT;
        this.flags = FLAG_AUTO_DOWNLOAD | FLAG_AUTO_INSTALL;
        set(FLAG_ERROR, false);
        this.errorMessage = null;

        save();
    }

    void setManager(TemplateManager manager) {
        this.manager = manager;
    }

    /**
     * True only when all the given bits are set; isset(FLAG_AUTO_DOWNLOAD | FLAG_AUTO_INSTALL)
     * needs both.
     */
    public boolean isset(int flags) {
        return (this.flags & flags) == flags;
    }

    public void set(int flags, boolean v) {
        if (v)
            this.flags |= flags;
        else
            this.flags &= ~flags;
    }

    public void set(int flags) {
        set(flags, true);
    }

    /**
     * While FLAG_ERROR is set no state handler runs, and once triError.test(dt) passes, reset
     * restarts the whole cycle. STATE_INSTALLED does nothing and is the end of the cycle.
     */
    public void heartbeat(long now, long dt) {
        if (hasError()) {
            if (triError.test(dt)) {
                reset();
            }
        } else {
            switch (state) {
            case STATE_INIT:
                updateInit(now, dt);
                break;
            case STATE_INIT_COMPLETE:
                updateInitComplete(now, dt);
                break;
            case STATE_DOWNLOAD:
                updateDownload(now, dt);
                break;
            case STATE_DOWNLOAD_COMPLETE:
                updateDownloadComplete(now, dt);
                break;
            case STATE_UNINSTALL:
                updateUninstall(now, dt);
                break;
            case STATE_UNINSTALLED:
                updateUninstalled(now, dt);
                break;
            case STATE_INSTALL:
                updateInstall(now, dt);
                break;
            case STATE_INSTALLED:
                break;
            }
        }
    }

    /* 异步函数 */
    public void updateInit(long now, long dt) {
        // The flag keeps this to one request per attempt; the state stays STATE_INIT until the
        // callback arrives on some later heartbeat.
        if (!isset(FLAG_START_INIT)) {
            set(FLAG_START_INIT);

            {
                // The installed version comes from the package's .obb file. If the file is missing
                // or can't be read, curVersionCode stays -1, which later counts as not installed.
                String s = AppsMarket.getSolleVikHpkDirectory() + "/" + packageName
                        + ".obb";
                File f = new File(s);
                if (f.exists()) {
                    SolleVikPak hpk = new SolleVikPak();
                    try {
                        hpk.load(f);

                        curVersionCode = hpk.getVersionCode();
                    } catch (Exception e) {
                        Debug.e(TAG,
                                "init: get curVersionCode from hpk fialed! ["
                                        + packageName + "]");
                    } finally {
                        hpk.close();
                    }
                }
            }

            /* 请求服务器获取信息 */
            AppsMarket.app.getRequestQueue().put(
                    new Request<JSONObject>() {
                        @Override
                        public JSONObject execute() {
                            return AppsMarket.app
                                    .client()
                                    .getTemplateDetail(packageName);
                        }

                        @Override
                        public void callback(JSONObject detail) {
                            // Missing keys come back as empty strings or a versionCode of 0
                            // through optString and optInt; only a null response counts as an
                            // error.
                            if (detail != null) {
                                name = detail.optString("name");
                                downloadUrl = detail.optString("downloadUrl");
                                iconUrl = detail.optString("iconUrl");
                                versionCode = detail.optInt("versionCode");

                                state = STATE_INIT_COMPLETE;
                            } else {
                                fireError("init: get detail failed! ["
                                        + packageName + "]");
                            }
                        }
                    });
        }
    }

    public void updateInitComplete(long now, long dt) {
        // Installed version 5 against server version 5 ends in STATE_INSTALLED. Installed 3
        // against server 5, or no local file, goes on to download.
        if ((curVersionCode != -1) && (curVersionCode >= versionCode)) {
            state = STATE_INSTALLED;

            save();
        } else if (isset(FLAG_AUTO_DOWNLOAD)) {
            state = STATE_DOWNLOAD;

            save();
        }
    }

    /**
     * Does nothing until setManager has been called, so such a template changes only in memory.
     */
    private void save() {
        if (manager != null)
            manager.saveTemplate(this);
    }

    public void updateDownload(long now, long dt) {
        // The first call starts the download and keeps its id, and later calls only poll it. The
        // file name is the URL's last path segment: a URL ending in /pkg/tpl.hpk gives tpl.hpk,
        // and with no slash the whole URL is used.
        if (downloadId == -1) {
            String fileName = downloadUrl.substring(downloadUrl
                    .lastIndexOf('/') + 1);
            downloadId = FUpdaterHelper.download(packageName,
                    AppInfo.TYPE_HPK, versionCode, downloadUrl,
                    fileName);

            save();
        } else if (triDownloading.test(dt)) {
            final XDownloadManager xdm = AppsMarket.app.getDownloadManager();

            XDownloadTask task = xdm.lookup(downloadId);
            if (task != null) {
                // Byte counts are copied only once the total is known, so getProgress keeps
                // reporting 0 until then.
                if (task.getTotalBytes() > 0) {
                    this.totalBytes = task.getTotalBytes();
                    this.curBytes = task.getCurBytes();
                }

                switch (task.state()) {
                // Running, paused or removed tasks just wait for the next poll.
                case XDownload.STATE_DEFAULT:
                case XDownload.STATE_PENDING:
                case XDownload.STATE_DOWNLOADING:
                case XDownload.STATE_PAUSED:
                case XDownload.STATE_REMOVED:
                    break;
                case XDownload.STATE_COMPLETE: /* complete */
                    dstFilename = task.getDestFilename();
                    state = STATE_DOWNLOAD_COMPLETE;

                    // Dropped from the download manager once the destination file name is
                    // recorded.
                    xdm.remove(downloadId);
                    save();

                    Debug.i(TAG, "download complete! [" + packageName
                            + ":tpl] " + dstFilename);
                    break;
                case XDownload.STATE_ERROR: /* error */
                    // downloadId keeps its value here; the reset after the retry delay clears it,
                    // so a new download starts from the beginning.
                    fireError("XDownload.STATE_ERROR");

                    xdm.remove(downloadId);

                    Debug.e(TAG, "download error! [" + packageName + ":tpl]");
                    break;
                default:
                    fireError("invalid XDownload.state[" + task.getState()
                            + "]");

                    xdm.remove(downloadId);

                    Debug.e(TAG, "unknown XDownloadTask.state["
                            + task.getState() + "]" + "! state=" + state
                            + ", packageName=" + packageName + ", type=tpl");
                    break;
                }
            } else {
                // A task the manager no longer knows is treated as a failure.
                fireError("download task missing!");
            }
        }
    }

    public void updateDownloadComplete(long now, long dt) {
        if (isset(FLAG_AUTO_INSTALL)) {
            state = STATE_UNINSTALL;

            save();
        }
    }

    /**
     * This and updateUninstalled only move one state forward per heartbeat, so installation starts
     * two heartbeats after STATE_UNINSTALL is reached.
     */
    public void updateUninstall(long now, long dt) {
        state = STATE_UNINSTALLED;

        save();
    }

    public void updateUninstalled(long now, long dt) {
        state = STATE_INSTALL;

        save();
    }

    public void updateInstall(long now, long dt) {
        // The flag limits this to one observer and one install call per attempt. The state stays
        // STATE_INSTALL until the observer sees the package added.
        if (!isset(FLAG_START_INSTALL)) {
            set(FLAG_START_INSTALL);

            File f = new File(dstFilename);
            if (f.exists()) {
                // Registered before installHpk is called, so it is already listening when the
                // package is added, and it then records the new version as installed.
                AppsMarket.app.addObserver(new PackageChangeObserver() {
                    @Override
                    public void onDeletePackage(String packageName) {
                    }

                    @Override
                    public void onAddPackage(AppInfo pinfo) {
                        if (packageName.equals(pinfo.getPackageName())) {
                            curVersionCode = versionCode;
                            state = STATE_INSTALLED;

                            save();

                            Debug.i(TAG, "template installed! [" + packageName
                                    + ":tpl]");
                        }
                    }
                });

                Utils.installHpk(AppsMarket.app, packageName, f);
            } else {
                fireError("download file missing when install! [" + packageName
                        + ":tpl]");
            }
        }
    }

    /**
     * False before the server details arrive and after installation, true from download through
     * install, and an unknown state throws RuntimeException.
     */
    public boolean hasNewVersion() {
        boolean ret;

        switch (state) {
        case STATE_INIT:
            ret = false;
            break;
        case STATE_INIT_COMPLETE:
            ret = (curVersionCode == -1) || (curVersionCode < versionCode);
            break;
        case STATE_DOWNLOAD:
        case STATE_DOWNLOAD_COMPLETE:
        case STATE_UNINSTALL:
        case STATE_UNINSTALLED:
        case STATE_INSTALL:
            ret = true;
            break;
        case STATE_INSTALLED:
            ret = false;
            break;
        default:
            throw new RuntimeException("invalid state " + state + "! ["
                    + packageName + "]");
        }

        return ret;
    }

    /**
     * The state is left as it is; heartbeat stops running handlers until the retry delay passes.
     */
    private void fireError(String cause) {
        set(FLAG_ERROR);

        errorMessage = cause;

        // The delay doubles per error: errorCount 0 gives 1000, 1 gives 2000 and 7 gives 128000,
        // and from 8 on the value is clamped to 180000. Capping the shift at 16 keeps 1000 << 16
        // inside int range.
        triError.restart(XTools.clamp(FIRST_ERROR_PERIOD << Math.min(errorCount++, 16),
                FIRST_ERROR_PERIOD, MAX_ERROR_PERIOD));

        save();

        Debug.e(TAG, cause);
    }

    public boolean hasError() {
        return isset(FLAG_ERROR);
    }

    public boolean isDownloading() {
        return !hasError() && (state == STATE_DOWNLOAD);
    }

    /**
     * Relies on numeric state order: true for STATE_INIT_COMPLETE and every later state.
     */
    public boolean isInitComplete() {
        return state >= STATE_INIT_COMPLETE;
    }

    public boolean isDownloadComplete() {
        return state >= STATE_DOWNLOAD_COMPLETE;
    }

    public boolean isInstalled() {
        return state == STATE_INSTALLED;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCurBytes() {
        return curBytes;
    }

    /**
     * 512 of 2048 bytes gives 0.25, and an unknown total gives 0. Every state after the download
     * counts as 1.0.
     */
    public float getProgress() {
        float ret;

        switch (state) {
        case STATE_DOWNLOAD:
            ret = (totalBytes >= 1) ? ((float) curBytes / totalBytes) : 0.0f;
            break;
        case STATE_DOWNLOAD_COMPLETE:
        case STATE_UNINSTALL:
        case STATE_UNINSTALLED:
        case STATE_INSTALL:
        case STATE_INSTALLED:
            ret = 1.0f;
            break;
        default:
            ret = 0.0f;
            break;
        }

        return ret;
    }

    public static String toStateName(int state) {
        String s;

        switch (state) {
        case STATE_INIT:
            s = "STATE_INIT";
            break;
        case STATE_INIT_COMPLETE:
            s = "STATE_INIT_COMPLETE";
            break;
        case STATE_DOWNLOAD:
            s = "STATE_DOWNLOAD";
            break;
        case STATE_DOWNLOAD_COMPLETE:
            s = "STATE_DOWNLOAD_COMPLETE";
            break;
        case STATE_UNINSTALL:
            s = "STATE_UNINSTALL";
            break;
        case STATE_UNINSTALLED:
            s = "STATE_UNINSTALLED";
            break;
        case STATE_INSTALL:
            s = "STATE_INSTALL";
            break;
        case STATE_INSTALLED:
            s = "STATE_INSTALLED";
            break;
        default:
            s = "STATE_" + state;
            break;
        }

        return s;
    }

    /**
     * Prefers the server name. Otherwise it strips the prefix and one separator character, so
     * com.sollevik.ed.SolleVik.Foo becomes Foo.
     */
    public String getDisplayName() {
        String prefix = "com.sollevik.ed.SolleVik";

        return (name != null) ? name
                : packageName.startsWith(prefix) ? packageName.substring(prefix
                        .length() + 1) : packageName;
    }

    public String getDisplayState() {
        String s;

        switch (state) {
        case STATE_INIT:
            s = "检测中...";
            break;
        case STATE_INIT_COMPLETE:
            s = "检测完成";
            break;
        case STATE_DOWNLOAD:
            // Truncates to two decimals: progress 0.12345 gives 1234 / 100 = 12.34%.
            s = (int) (getProgress() * 10000) / 100f + "%";
            break;
        case STATE_DOWNLOAD_COMPLETE:
            s = "下载完成";
            break;
        case STATE_UNINSTALL:
            s = "卸载中...";
            break;
        case STATE_UNINSTALLED:
            s = "卸载完成";
            break;
        case STATE_INSTALL:
            s = "安装中...";
            break;
        case STATE_INSTALLED:
            s = "已安装";
            break;
        default:
            s = "Err state " + state;
            break;
        }

        return s;
    }

    public int getState() {
        return state;
    }

    /**
     * One line for logging, with the same two-decimal percentage as getDisplayState and the error
     * message only when FLAG_ERROR is set.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("[" + packageName + ":" + name + "]");
        s.append(" " + toStateName(state));
        s.append(" [" + curBytes + "/" + totalBytes + "]");
        s.append(" " + (int) (getProgress() * 10000) / 100f + "%");
        if (hasError()) {
            s.append(" ERROR: " + errorMessage);
        }

        return s.toString();
    }
}
