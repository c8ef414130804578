/*
 * Pages a fixed list of apps for a ViewPager, twelve per page. The constructor copies the list
 * once and records its size. getCount turns that size into a page count, and getItem builds an
 * InstalledFragment for one position and fills it with that position's slice. The nested
 * SpecialComparator orders apps for callers that sort before building the adapter: apps whose
 * package names appear in SPECIAL_ORDER come first, in that list's order; the rest follow by
 * package name, and nulls go last.
 */
package com.lorrotra.store.family.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.ui.InstalledFragment;
import com.sollevik.store.AppInfo;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class InstallAppsAdapter extends FragmentPagerAdapter {

    private static AppsMarket SOLLEVIK = AppsMarket.getInstance();
    /**
     * 安装页面 每页数量
     */
    public static final int PAGE_SIZE = 12;
    /**
     * 及时加载 缓存页面 个数
     */
    public static final int PER_READ_PAGE = 5;
    /**
     * 安装页面 缓存应用 总个数
     */
    public static final int CACHED_ELEMENTS = PER_READ_PAGE * PAGE_SIZE;

    /**
     * Set once at construction, so later changes to the caller's list reach neither mData nor this
     * count, because the constructor copies the elements into its own list.
     */
    int mTotal;
    List<AppInfo> mData = new LinkedList<>();

    public InstallAppsAdapter(FragmentManager fm, List<AppInfo> data) {
        super(fm);
        if (data != null) {
            mData.addAll(data);
        }

        mTotal = mData.size();
    }

    @Override
    public Fragment getItem(int pos) {
        InstalledFragment result = new InstalledFragment();

        result.setPageSize(PAGE_SIZE);
        result.setPos(pos);

        // The data is all local, so every page within it is filled; a page past the data comes
        // back unfilled.
        int start = pos * PAGE_SIZE;

        if (start < mData.size()) {
            // Example: with 25 apps, pos 2 gives start 24 and _end 36, which passes the size, so
            // the else branch hands over only subList(24, 25).
            int _end = start + PAGE_SIZE;

            if (_end <= mData.size()) {
                result.fill(mData.subList(start, _end));
            } else {
                result.fill(mData.subList(start, mData.size()));
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        // Rounds up: 25 apps give (25 + 11) / 12 = 3 pages, 24 give 2, and an empty list gives 0.
        return (mTotal + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    public int getTotal() {
        return mTotal;
    }

    public static class SpecialComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            if (lhs == null) {
                if (rhs == null)
                    return 0;
                else
                    return 1;
            } else if (rhs == null) {
                return -1;
            }
            int si = getSpecialOrderValue(lhs.getPackageName());
            int sj = getSpecialOrderValue(rhs.getPackageName());
            // Higher scores sort first, so the first SPECIAL_ORDER entry (99999) precedes the
            // second (99998); any unlisted app scores 0 and falls behind all listed ones.
            if (si > sj)
                return -1;
            else if (si < sj)
                return 1;
            else
                return lhs.getPackageName().compareTo(rhs.getPackageName());
        }
    }

    private static final String[] SPECIAL_ORDER = {
            "com.SolleVik.PickFruitDance",
            "com.sollevik.ed.SolleVik.STU1L1",

            "com.lorrotra.SolleVikSafetyLauncherF",
            "com.lorrotra.SolleVikSportsLauncherF",
            "com.lorrotra.SolleVikZoo",
            "com.lorrotra.SolleVikWayBulooF",

            "com.sollevik.ed.SolleVik.WLXSX",
            "com.sollevik.ed.SolleVik.WLXAQ",
            "com.sollevik.ed.SolleVik.WLWYX",
            "com.sollevik.ed.SolleVik.WLTGS",
            "com.sollevik.ed.SolleVik.WLTGQ",

            "com.lorrotra.SolleVikCN"
    };

    private static int getSpecialOrderValue(String packageName) {
        // Counting down from 99999 keeps every listed package above the 0 returned for unlisted
        // ones.
        int max = 99999;
        for (int i = 0; i < SPECIAL_ORDER.length; ++i) {
            if (SPECIAL_ORDER[i].equals(packageName))
                return max - i;
        }
        return 0;
    }

}
