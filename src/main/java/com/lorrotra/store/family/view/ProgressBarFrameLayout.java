/*
 * Draws an app tile that overlays a corner badge (installed, update available or purchased) and,
 * while the app downloads or installs, an Arcs progress view on its content. Package add and
 * remove events from AppsMarket, DownloadInfo callbacks and local broadcasts matched on the
 * package_name extra all post messages to mHandler. The handler updates the progress view and then
 * recomputes the badge through judgeCorner. Progress values and status text are written to fields
 * first and read when the handler runs. The package name must be set before any of these events
 * can match this tile.
 */
package com.lorrotra.store.family.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.downloads.DownloadInfo;
import com.lorrotra.store.family.downloads.DownloadInfoObserver;
import com.lorrotra.store.family.entity.FLoadInstalledAppsCallBack;
import com.sollevik.store.AppInfo;

import java.util.List;

/**
 * 顶层是一个FrameLayout, 它加入了一个ProgressBar用来显示进度，以及角标: 已安装、可更新、已购买
 */
public class ProgressBarFrameLayout extends FocusHighlightFrameLayout
        implements DownloadInfoObserver, AppsMarket.PackageChangeObserver {

    /**
     * Shared by every instance; judgeCorner asks it for install, update, USB and purchase state.
     */
    private static AppsMarket SOLLEVIK = AppsMarket.getInstance();

    /**
     * Drawable ids for the three badges, looked up by name in the first setCorner call that has a
     * corner view, then shared by all instances; -1 means not looked up yet.
     */
    private static boolean RESID_LOADED = false;
    private static int RESID_INSTALL = -1;
    private static int RESID_UPDATE = -1;
    private static int RESID_PURCHASED = -1;

    /**
     * Message codes for mHandler; any other code, such as the 0 sent by the package callbacks,
     * only reruns the badge refresh.
     */
    private static final int ADD = 2;
    private static final int HIDE = 4;
    private static final int UPDATE_PROGRESS = 3;
    private static final int UPDATE_TEXT = 5;

    // 子View的tag为此值时作为角标
    private static final int INSTALL_TAG = 1;

    /**
     * Values passed to setCorner to choose the badge; CORNER_NONE hides it.
     */
    public static final int CORNER_NONE = 0;
    public static final int CORNER_INSTALLED = 1;
    public static final int CORNER_UPDATE = 2;
    public static final int CORNER_PURCHASED = 3;

    private String mPackageName;
    private long mVersionCode;

    /**
     * Set by the first onDownloadSuccess and cleared by every waiting, running, paused or progress
     * callback, so the installing text is sent once per finished download.
     */
    private boolean mDownloaded;

    private AnimationDrawable animation;

    /**
     * Shown by judgeCorner when an installed package counts as USB data; nothing in this class
     * hides it again.
     */
    private ImageView mUsbRim;
    //角标: 已安装, 可更新, 已购买
    private ImageView mCorner;

    /**
     * Delegates with defStyle 0.
     */
    public ProgressBarFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The observer is removed again in onDetachedFromWindow and added back in onAttachedToWindow.
        SOLLEVIK.addObserver(this);

        // Reads the content-area size, margins and gravity later used to place the progress view;
        // a missing attribute falls back to 0, which for gravity becomes TOP in
        // generateLayoutGravity.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarFrameLayout, 0, 0);

        try {
            mContentAreaWidth = a.getDimensionPixelSize(R.styleable.ProgressBarFrameLayout_contentAreaWidth, 0);
            mContentAreaHeight = a.getDimensionPixelSize(R.styleable.ProgressBarFrameLayout_contentAreaHeight, 0);
            mMarginLeft = a.getDimensionPixelSize(R.styleable.ProgressBarFrameLayout_marginLeft, 0);
            mMarginRight = a.getDimensionPixelSize(R.styleable.ProgressBarFrameLayout_marginRight, 0);
            mMarginTop = a.getDimensionPixelSize(R.styleable.ProgressBarFrameLayout_marginTop, 0);
            mGravity = a.getInt(R.styleable.ProgressBarFrameLayout_contentLayoutGravity, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        //可能在xml中定义了ImageView作为已安装角标的位置
        mCorner = (ImageView) findViewById(R.id.icon_installed);
        // These lookups can return null here; onFinishInflate repeats them once the XML children
        // exist.
        mUsbRim = (ImageView) findViewById(R.id.bg_store_usb);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus publishes this tile's package name to the shared
                // AppsMarket.curPackageName; losing focus leaves it as it is.
                if (hasFocus) AppsMarket.curPackageName = mPackageName;
            }
        });
    }

    /**
     * When true, a package that is purchased but not installed shows no badge instead of the
     * purchased badge.
     */
    private boolean mPurchasedTab;

    public void setPurchasedTab(boolean purchasedTab) {
        mPurchasedTab = purchasedTab;
    }

    /**
     * Shows the corner view with the cached drawable for the given corner, or hides it; does
     * nothing when no corner view was found.
     */
    private void setCorner(int corner) {
        if (mCorner == null) return;

        if (!RESID_LOADED) {
            RESID_INSTALL = getResources().getIdentifier("corner_installed", "drawable", getContext().getPackageName());
            RESID_UPDATE = getResources().getIdentifier("corner_update", "drawable", getContext().getPackageName());
            RESID_PURCHASED = getResources().getIdentifier("corner_buy", "drawable", getContext().getPackageName());
            RESID_LOADED = true;
        }
        int resid = -1;
        switch (corner) {
            case CORNER_INSTALLED:
                resid = RESID_INSTALL;
                break;
            case CORNER_UPDATE:
                resid = RESID_UPDATE;
                break;
            case CORNER_PURCHASED:
                resid = RESID_PURCHASED;
                break;
            case CORNER_NONE:
                break;
        }
        // resid stays -1 for CORNER_NONE and for any unlisted value, so both hide the badge.
        if (resid != -1) {
            mCorner.setImageResource(resid);
            mCorner.setVisibility(View.VISIBLE);
        } else {
            mCorner.setVisibility(View.GONE);
        }
    }

    /**
     * Installed with a newer version gives the update badge, installed otherwise gives the
     * installed badge, not installed but purchased gives the purchased badge, and anything else
     * gives none. Example: a purchased, uninstalled package on the purchased tab gets CORNER_NONE.
     * Without a package name nothing changes.
     */
    public void judgeCorner() {
        if (mPackageName == null) return;

        if (SOLLEVIK.isInstalled(mPackageName)) {
            // Assumes the tile has a bg_store_usb child whenever an installed package counts as
            // USB data.
            if (SOLLEVIK.getAppInfoManager().isUsbdata(mPackageName))
                mUsbRim.setVisibility(View.VISIBLE);

            if (SOLLEVIK.hasNewVersion(mPackageName)) {
                setCorner(CORNER_UPDATE);
            } else {
                setCorner(CORNER_INSTALLED);
            }
        } else {
            if (SOLLEVIK.getAppInfoManager().isPurchased(mPackageName)) {
                if (mPurchasedTab) {
                    setCorner(CORNER_NONE);
                } else {
                    setCorner(CORNER_PURCHASED);
                }
            } else {
                setCorner(CORNER_NONE);
            }
        }
        invalidate();
    }

    /**
     * Same as judgeCorner, whose decision already covers purchase state.
     */
    public void judgeCornerPurchased() {
        judgeCorner();
    }

    /**
     * The tile showing the added package hides its progress view; every tile then posts message 0
     * so the handler's default branch reruns judgeCorner and invalidate.
     */
    @Override
    public void onAddPackage(AppInfo app) {
        if (!TextUtils.isEmpty(mPackageName)
                && mPackageName.equals(app.getPackageName())) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(GONE);
            }
        }
        // 在主线程刷新角标
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Handles a removed package the same way as onAddPackage.
     */
    @Override
    public void onDeletePackage(String packageName) {
        if (!TextUtils.isEmpty(mPackageName)
                && mPackageName.equals(packageName)) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(GONE);
            }
        }
        // 在主线程刷新角标
        mHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Starts from the icon_installed child; a child tagged "1" then takes its place, and the
        // first such child wins.
        mCorner = (ImageView) findViewById(R.id.icon_installed);
        mUsbRim = (ImageView) findViewById(R.id.bg_store_usb);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            // Every non-null child tag must be a String holding an integer, because it is cast and
            // parsed here.
            if (tag != null && (Integer.valueOf((String) tag) == INSTALL_TAG)) {
                mCorner = (ImageView) child;
                break;
            }
        }
    }

    /**
     * With an icon_app_border child present, a touch is passed on only when its raw screen point
     * lies inside that child's on-screen bounds; otherwise the event is refused. Example: a border
     * at screen (100, 200) sized 150 by 150 gives x 100..250 and y 200..350, so a touch at (260,
     * 210) returns false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ImageView img = (ImageView) findViewById(R.id.icon_app_border);
        if (img != null) {
            int[] location = new int[2];
            img.getLocationOnScreen(location);
            Rect rect = new Rect(0, 0, img.getWidth(), img.getHeight());
            // The rect is built in the child's own size and moved to its screen position so it can
            // be compared with getRawX and getRawY, which are screen coordinates.
            rect.offsetTo(location[0], location[1]);

            float x = ev.getRawX();
            float y = ev.getRawY();
            if (rect.contains((int) x, (int) y)) {
                return super.dispatchTouchEvent(ev);
            } else {
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only stores the name; it neither refreshes the badge nor subscribes to downloads.
     */
    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setVersionCode(long versionCode) {
        mVersionCode = versionCode;
    }

    /* begin DownloadInfoObserver */
    @Override
    public void onWaitingForDownload() {
        mDownloaded = false;
    }

    @Override
    public void onDownloadRunning() {
        mDownloaded = false;
    }

    @Override
    public void onDownloadPaused() {
        mDownloaded = false;
    }

    @Override
    public void onDownloadProgressUpdate(long downloadedSize, long length) {
        // The values go into shared fields and are drawn when UPDATE_PROGRESS is handled, so
        // several quick updates can be drawn once with the latest values.
        mDownloaded = false;

        mMax = (int) length;
        mCurrent = (int) downloadedSize;
        mHandler.sendEmptyMessage(UPDATE_PROGRESS);
    }

    @Override
    public void onDownloadSuccess(Uri downloadFileUri) {
        // Guards against repeated success callbacks re-sending the installing text.
        if (!mDownloaded) {
            mDownloaded = true;
            mStatusText = mInstalling;
            mHandler.sendEmptyMessage(UPDATE_TEXT);
        }
    }

    @Override
    public void onCancelDownload() {
        // Hides the bar and stops listening to this package's DownloadInfo; a later DOWNLOAD_START
        // broadcast subscribes again.
        mHandler.sendEmptyMessage(HIDE);
        DownloadInfo info = AppsMarket.app.getDownloadInfo(mPackageName);
        info.deleteObserver(this);
    }

    @Override
    public void onDownloadError() {
        // The failure text uses the same UPDATE_TEXT path; the arc keeps its last progress.
        mStatusText = getContext().getString(R.string.download_failed);
        mHandler.sendEmptyMessage(UPDATE_TEXT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: the receivers, the package observer and the DownloadInfo
        // observer that onDetachedFromWindow dropped are registered again.
        if (mInstallReceiver == null) mInstallReceiver = new InstallReceiver(getContext());
        if (mDownloadReceiver == null) mDownloadReceiver = new DownloadReceiver(getContext());
        if (mCancelInstallReceiver == null) mCancelInstallReceiver = new CancelInstallReceiver(getContext());
        if (mReinstallReceiver == null) mReinstallReceiver = new ReinstallReceiver(getContext());
        SOLLEVIK.addObserver(this);
        // Resubscribes under the same check that onDetachedFromWindow uses to unsubscribe.
        if (!TextUtils.isEmpty(mPackageName) && AppsMarket.app.isInDownloadingMap(mPackageName)) {
            AppsMarket.app.getDownloadInfo(mPackageName).addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view detaches only from a DownloadInfo that is still in the downloading map. Each
        // receiver is unregistered once and its field nulled, so repeated detaches skip it and
        // onAttachedToWindow registers a new one.
        if (!TextUtils.isEmpty(mPackageName)) {
            if (AppsMarket.app.isInDownloadingMap(mPackageName)) {
                DownloadInfo info = AppsMarket.app.getDownloadInfo(mPackageName);
                info.deleteObserver(this);
            }
        }

        if (mInstallReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mInstallReceiver);
            mInstallReceiver = null;
        }
        if (mDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
        if (mCancelInstallReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCancelInstallReceiver);
            mCancelInstallReceiver = null;
        }
        if (mReinstallReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReinstallReceiver);
            mReinstallReceiver = null;
        }

        AppsMarket.getInstance().deleteObserver(this);
    }

    /*
     * 读取的xml中的属性 of ProgressBarFrameLayout
     */
    private int mContentAreaWidth;
    private int mContentAreaHeight;
    private int mMarginLeft;
    private int mMarginRight;
    private int mMarginTop;
    private int mGravity;

    /**
     * Maps the integer contentLayoutGravity attribute to a side; these numbers are the attribute
     * values read from XML, not Android Gravity constants.
     */
    private enum ContentLayoutGravity {
        LEFT(4),
        TOP(8),
        RIGHT(6),
        BOTTOM(2),
        CENTER(5);

        private final int gravity;

        private ContentLayoutGravity(int gravity) {
            this.gravity = gravity;
        }

        public int gravity() {
            return gravity;
        }
    }
    /* end 读取的xml中的属性 */

    private ContentLayoutGravity generateLayoutGravity(int val) {
        // Returns the entry whose number equals val, or TOP when none matches, for example the
        // default 0; a value of 6 gives RIGHT.
        for (ContentLayoutGravity cl : ContentLayoutGravity.values()) {
            if (val == cl.gravity()) {
                return cl;
            }
        }

        return ContentLayoutGravity.TOP;
    }

    /**
     * Translates the entry to an Android Gravity flag; CENTER and the default branch both give
     * Gravity.CENTER.
     */
    private int getGravity(ContentLayoutGravity contentLayoutGravity) {
        int gravity;
        switch (contentLayoutGravity) {
            case LEFT:
                gravity = Gravity.LEFT;
                break;
            case RIGHT:
                gravity = Gravity.RIGHT;
                break;
            case TOP:
                gravity = Gravity.TOP;
                break;
            case BOTTOM:
                gravity = Gravity.BOTTOM;
                break;
            case CENTER:
            default:
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }

    /* begin 图标下面的ProgressBar */
    private Arcs mProgressBar;
    /* end 图标下面的ProgressBar */

    private int mMax;
    /**
     * Staged for the handler: callbacks and receivers set mMax, mCurrent and mStatusText, then
     * UPDATE_PROGRESS and UPDATE_TEXT draw them.
     */
    private int mCurrent;
    private String mStatusText;
    /**
     * Read from resources once while the view is built; used as status text after a finished
     * download and on reinstall.
     */
    private final String mInstalling = getContext().getString(R.string.installing);

    /**
     * 在主线程更新进度条和角标
     */
    private Handler mHandler = new Handler() {
        // The Handler is made without a looper while fields initialize, so it runs on the looper
        // of the thread that built the view. Every message, whatever its code, ends by rerunning
        // judgeCorner and invalidating.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ADD:
                    // Creates the bar the first time, or resets and shows an existing one.
                    addProgressBar();
                    break;

                case UPDATE_PROGRESS:
                    if (mProgressBar != null) {
                        // Skipped while no bar exists; the values stay in the fields.
                        mProgressBar.setProgress(mCurrent, mMax);
                    }
                    break;

                case UPDATE_TEXT:
                    if (mProgressBar != null) {
                        mProgressBar.setText(mStatusText);
                    }
                    break;

                case HIDE:
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
            judgeCorner();
            invalidate();
        }
    };

    private class InstallReceiver extends BroadcastReceiver {
        /**
         * Registers itself with LocalBroadcastManager as soon as it is built, so creating the
         * field also subscribes it; onDetachedFromWindow unregisters it.
         */
        public InstallReceiver(Context context) {
            IntentFilter filter = new IntentFilter("com.sollevik.store.INSTALL_RESULT");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Built while fields initialize, so this receiver is registered before the constructor body
     * runs.
     */
    private InstallReceiver mInstallReceiver = new InstallReceiver(getContext());

    private class DownloadReceiver extends BroadcastReceiver {
        /**
         * Listens for download start and download cancel, each acted on only by the tile whose
         * package name equals the broadcast's package_name extra.
         */
        public DownloadReceiver(Context context) {
            IntentFilter filter = new IntentFilter("com.sollevik.store.DOWNLOAD_START");
            filter.addAction("com.sollevik.store.CANCEL_DOWNLOAD");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(mPackageName)) {
                //根据包名添加监听
                if (mPackageName.equals(intent.getStringExtra("package_name"))) {
                    String action = intent.getAction();
                    if ("com.sollevik.store.DOWNLOAD_START".equals(action)) {
                        // ADD is queued before subscribing, so any UPDATE_PROGRESS a callback
                        // sends afterwards is handled after the bar exists.
                        mHandler.sendEmptyMessage(ADD);
                        DownloadInfo info = AppsMarket.app.getDownloadInfo(mPackageName);
                        info.addObserver(ProgressBarFrameLayout.this);
                    }
                    if ("com.sollevik.store.CANCEL_DOWNLOAD".equals(action)) {
                        // Hides the bar, then stages progress 0 of Integer.MAX_VALUE and empty
                        // text. The fields are set at once, so the queued messages draw these
                        // reset values.
                        mHandler.sendEmptyMessage(HIDE);
                        mMax = Integer.MAX_VALUE;
                        mCurrent = 0;
                        mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                        mStatusText = "";
                        mHandler.sendEmptyMessage(UPDATE_TEXT);
                    }
                }
            }
        }
    }

    private DownloadReceiver mDownloadReceiver = new DownloadReceiver(getContext());

    private class CancelInstallReceiver extends BroadcastReceiver {
        /**
         * Hides the bar for the matching package; the badge is refreshed only by a later handler
         * message.
         */
        public CancelInstallReceiver(Context context) {
            IntentFilter filter = new IntentFilter("com.sollevik.store.CANCEL_INSTALL");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(mPackageName)) {
                if (mPackageName.equals(intent.getStringExtra("package_name"))) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(GONE);
                    }
                }
            }
        }
    }

    private CancelInstallReceiver mCancelInstallReceiver = new CancelInstallReceiver(getContext());

    private class ReinstallReceiver extends BroadcastReceiver {
        public ReinstallReceiver(Context context) {
            IntentFilter filter = new IntentFilter("com.sollevik.store.REINSTALL");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(mPackageName)) {
                if (mPackageName.equals(intent.getStringExtra("package_name"))) {
                    // A reinstall shows the bar with current equal to max and the installing text.
                    // The bar is added at once (this runs on the main thread), so its reset of an
                    // existing bar comes before the values set here.
                    addProgressBar();
                    mMax = Integer.MAX_VALUE;
                    mCurrent = Integer.MAX_VALUE;
                    mStatusText = mInstalling;
                    mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                    mHandler.sendEmptyMessage(UPDATE_TEXT);
                }
            }
        }
    }

    private ReinstallReceiver mReinstallReceiver = new ReinstallReceiver(getContext());

    /**
     * The first call creates an Arcs view sized to the XML content area, places it by the mapped
     * gravity with left, top and right margins, and adds it above the existing children. It takes
     * no clicks or focus, so those stay with the tile. Later calls stage 0 of Integer.MAX_VALUE
     * with empty text, post only UPDATE_TEXT and show the bar again. The arc keeps its drawn value
     * until an UPDATE_PROGRESS arrives. It changes the view tree, so callers run it on the view's
     * thread.
     */
    private void addProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = new Arcs(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mContentAreaWidth, mContentAreaHeight, getGravity(generateLayoutGravity(mGravity)));
            lp.leftMargin = mMarginLeft;
            lp.topMargin = mMarginTop;
            lp.rightMargin = mMarginRight;
            addView(mProgressBar, lp);

            mProgressBar.setClickable(false);
            mProgressBar.setFocusable(false);
        } else {
            mMax = Integer.MAX_VALUE;
            mCurrent = 0;
            mStatusText = "";
            mHandler.sendEmptyMessage(UPDATE_TEXT);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 若该包正在下载或安装失败, 显示进度条并监听下载, 再刷新已安装角标
     */
    public void addDownloadInfoObserverIfNecessary(final String packageName) {
        // A null or empty name is ignored and leaves the stored name unchanged.
        if (!TextUtils.isEmpty(packageName)) {
            mPackageName = packageName;

            //showProgress
            if (AppsMarket.app.isInDownloadingMap(packageName) && !AppsMarket.app.isInstallFailed(packageName)) {
                mHandler.sendEmptyMessage(ADD);
                DownloadInfo info = AppsMarket.app.getDownloadInfo(packageName);
                info.addObserver(this);
            }

            //设置图标底下的流程tag
            if (AppsMarket.app.isInstallFailed(packageName)) {
                // A failed install shows the bar at current equal to max, with the failure text
                // from getInstallFailed. The bar is added at once, so its reset of an existing bar
                // comes before the values set here.
                addProgressBar();
                mMax = Integer.MAX_VALUE;
                mCurrent = Integer.MAX_VALUE;
                mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                mStatusText = AppsMarket.app.getInstallFailed(packageName);
                mHandler.sendEmptyMessage(UPDATE_TEXT);
            }

            //检查是否在已安装的列表中, 显示已安装的图标
            AppsMarket.app.getAppInfoManager().loadInstalledLaunchers(
                    new FLoadInstalledAppsCallBack() {
                        @Override
                        public void onLoadFinish(List<AppInfo> apps) {
                            // Only the corner view's visibility changes here; its drawable stays
                            // whatever setCorner last chose.
                            if (mCorner == null) return;
                            for (AppInfo info : apps) {
                                if (info.getPackageName().equals(packageName)) {
                                    mCorner.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            // Reached when no installed launcher app has this package name,
                            // including when the list is empty.
                            mCorner.setVisibility(View.GONE);
                            return;
                        }
                    }

            );
        }
    }
}
