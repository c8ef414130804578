/*
 * Fetches an app list with ATLoadAppList and pages it twelve per page. The constructor starts the
 * task with this adapter as its DataView, so the pager shows zero pages until setData receives the
 * JSON reply. setData rebuilds the list, registers each app with AppsMarket as owned, and then
 * refreshes the activity and the pager. getItem cuts the current list into page-sized views for
 * PurchasedAppsPageFragment.
 */
package com.lorrotra.store.family.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.activity.MoreAppsActivity;
import com.lorrotra.store.family.ui.PurchasedAppsPageFragment;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;
import com.sollevik.store.work.ATLoadAppList;
import com.sollevik.store.work.DataView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasedAppsAdapter extends FragmentStatePagerAdapter implements DataView {

    private static AppsMarket SOLLEVIK = AppsMarket.getInstance();
    /**
     * 设备列表 每页数量
     */
    public static final int PAGE_SIZE = 12;

    int mTotal;
    List<AppInfo> mData;

    MoreAppsActivity activity;
    ATLoadAppList task;

    public PurchasedAppsAdapter(FragmentManager fm, MoreAppsActivity activity) {
        super(fm);
        this.activity = activity;
        mData = new LinkedList<>();
        this.task = new ATLoadAppList(this);
        task.execute(new String[0]);
    }

    @Override
    public void setData(JSONObject data) {
        List<AppInfo> t_apps = new LinkedList<>();
        try {
            JSONArray item = data.optJSONArray("obj");
            for (int i = 0; i < item.length(); i++) {
                JSONObject appItem = item.getJSONObject(i);
                AppInfo appInfo = AppInfo.parse(appItem);
                if (appInfo != null) {
                    // getString throws if packageName is missing, and the outer catch then
                    // abandons the whole response; apps registered before that point stay
                    // registered in AppsMarket.
                    SOLLEVIK.putOwnedAppInfo(appItem.getString("packageName"), appInfo);
                    String packageName = appItem.optString("packageName");
                    if (SOLLEVIK.isInstalled(packageName)) {
                        // An installed app that is still in the downloading map keeps the status
                        // AppInfo.parse gave it.
                        if (!SOLLEVIK.isInDownloadingMap(packageName)) {
                            appInfo.setAppStatus(AppStatus.INSTALL_SUCCEEDED);
                        }
                    }
                    t_apps.add(appInfo);
                }
            }

            synchronized (mData) {
                // Entries that AppInfo.parse returns null for are dropped, so the total is the kept
                // count.
                mTotal = t_apps.size();
                // Clearing and refilling inside one locked block means code holding the same lock
                // never sees a half-built list.
                mData.clear();
                mData.addAll(t_apps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, in which case the previous list and total are shown
        // again.
        activity.__refresh();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int pos) {
        PurchasedAppsPageFragment frag = new PurchasedAppsPageFragment();
        int start = pos * PAGE_SIZE;
        // Clamped to mTotal: with 25 apps, pos 2 gets subList(24, 25), a view on mData rather than
        // a copy.
        int end = Math.min(start + PAGE_SIZE, mTotal);
        frag.setData(mData.subList(start, end));
        return frag;
    }

    @Override
    public int getCount() {
        return (mTotal + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    public int getTotal(){
        return mTotal;
    }
}
