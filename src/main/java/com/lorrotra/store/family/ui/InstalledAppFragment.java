/*
 * Binds the tiles named in sIds to the AppInfo entries given through setAppEntries, one tile per
 * entry, and turns clicks and MENU presses on a tile into actions on that entry. The entry list
 * must be set before onCreateView, which binds tile i to entry i, fills in its name and icon, and
 * attaches this fragment as both click and key listener. onClick and onKey map a tile id back to
 * the same index through matching if-chains. A click either launches the app or, when its install
 * failed, opens AppDetailActivity, while MENU opens AppDetailActivity directly.
 */
package com.lorrotra.store.family.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.util.CustomNetworkImageView;
import com.lorrotra.store.family.view.ProgressBarFrameLayout;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XUtil;

import java.util.List;

public class InstalledAppFragment  extends Fragment implements 
    View.OnClickListener, View.OnKeyListener {
    private static final String TAG = "InstalledAppFragment";
    /**
     * Kept by reference as given. onCreateView reads it only while building the view, so a list
     * set after the view exists is drawn only when the view is created again, while onClick and
     * onKey read the current list on each event.
     */
    private List<AppInfo> mAppEntries;
    
    /**
     * Tile ids in display order: position i here is the tile for entry i, and the if-chains in
     * onClick and onKey use the same order, so reordering one without the others makes a tile act
     * on a different entry.
     */
    static int[] sIds = new int[]{
        R.id.first,
        R.id.second,
        R.id.third,
        R.id.fourth,
        R.id.fifth,
        R.id.sixth,
        R.id.seventh,
        R.id.eighth,
        R.id.ninth,
        R.id.tenth,
        R.id.eleventh,
        R.id.twelfth,
    };
    
    public void setAppEntries(List<AppInfo> entries) {
        mAppEntries = entries;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_installed_apps, container, false);
        // With a null or empty list the layout is returned as inflated, and no tile gets listeners
        // or is made visible here.
        if ((mAppEntries != null) && (mAppEntries.size() > 0)) {
            for (int i = 0; i < mAppEntries.size(); i++) {
                ProgressBarFrameLayout root = (ProgressBarFrameLayout) v.findViewById(sIds[i]);
                final TextView reflectingView = (TextView)root.findViewById(R.id.label_reflecting);
                final View contentContainer = root.findViewById(R.id.content_container);
                final View defaultContent = root.findViewById(R.id.default_content);
                CustomNetworkImageView icon = (CustomNetworkImageView)root.findViewById(R.id.icon_app);
                // Once the icon view reports a new drawable the placeholder content is hidden, and
                // nothing in this class shows it again.
                icon.setDrawableChangeListener(new CustomNetworkImageView.DrawableChangeListener() {
                    @Override
                    public void onDrawableChange(Drawable d) {
                        defaultContent.setVisibility(View.GONE);
                    }
                });
                TextView label_app = (TextView) root.findViewById(R.id.label_app);
                
                AppInfo appEntry = mAppEntries.get(i);
                label_app.setText(appEntry.getName());
                // The mirrored label is written only when the tile layout has both the reflection
                // label and the content container.
                if (reflectingView != null && contentContainer != null) {
                    reflectingView.setText(appEntry.getName());
                }
                
                String url = appEntry.getIconUrl();
                // With no icon URL the locally loaded package icon becomes the icon background;
                // with a URL the local icon is set as the error image and the URL is handed to the
                // Volley image loader.
                if (TextUtils.isEmpty(url)) {
                    icon.setBackground(AppsMarket.app.loadIcon(appEntry.getPackageName()));
                } else {
                    icon.setErrorImageDrawable(AppsMarket.app.loadIcon(appEntry.getPackageName()));
                    icon.setImageUrl(url, AppsMarket.app.getVolley().getImageLoader());
                }
                // Listeners and visibility are set only for tiles that have an entry, so the
                // remaining tiles get no handlers from this method.
                root.addDownloadInfoObserverIfNecessary(appEntry.getPackageName());
                root.setOnClickListener(this);
                root.setOnKeyListener(this);
                root.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        String packageName = null;
        // Integer.MIN_VALUE marks that no entry was found; an id not in the chain leaves entry,
        // packageName and versionCode at these defaults after the error is logged.
        int versionCode = Integer.MIN_VALUE;
        AppInfo entry = null;
        int id = v.getId();
        if(id == R.id.first) {
            entry = mAppEntries.get(0);
        } else if(id == R.id.second) {
            entry = mAppEntries.get(1);
        } else if(id == R.id.third) {
            entry = mAppEntries.get(2);
        } else if(id == R.id.fourth) {
            entry = mAppEntries.get(3);
        } else if(id == R.id.fifth) {
            entry = mAppEntries.get(4);
        } else if(id == R.id.sixth) {
            entry = mAppEntries.get(5);
        } else if(id == R.id.seventh) {
            entry = mAppEntries.get(6);
        } else if(id == R.id.eighth) {
            entry = mAppEntries.get(7);
        } else if(id == R.id.ninth) {
            entry = mAppEntries.get(8);
        } else if(id == R.id.tenth) {
            entry = mAppEntries.get(9);
        } else if(id == R.id.eleventh) {
            entry = mAppEntries.get(10);
        } else if(id == R.id.twelfth) {
            entry = mAppEntries.get(11);
        } else {
            Debug.e(TAG, "invalid id[" + v.getId() + "]");
        }
        if (entry != null) {
            packageName = entry.getPackageName();
            versionCode = entry.getVersionCode();
        }
        // A failed install sends the user to the detail screen with package name and version code;
        // otherwise the app is started by package name, and an empty or null name does nothing.
        if (AppsMarket.app.isInstallFailed(packageName)) {
            Intent intent = new Intent(getActivity(), AppDetailActivity.class);
            intent.putExtra("packageName", packageName);
            intent.putExtra("versionCode", versionCode);
            getActivity().startActivity(intent);
        } else if (!TextUtils.isEmpty(packageName)) {
            XUtil.startApplication(getActivity(), packageName);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean res = false;
        // Only a MENU key-down does anything; key-up events and all other keys return false, so
        // the view's normal key handling still runs.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            String packageName = null;
            int versionCode = Integer.MIN_VALUE;
            AppInfo entry = null;
            int id = v.getId();
            if(id == R.id.first) {
                entry = mAppEntries.get(0);
            } else if(id == R.id.second) {
                entry = mAppEntries.get(1);
            } else if(id == R.id.third) {
                entry = mAppEntries.get(2);
            } else if(id == R.id.fourth) {
                entry = mAppEntries.get(3);
            } else if(id == R.id.fifth) {
                entry = mAppEntries.get(4);
            } else if(id == R.id.sixth) {
                entry = mAppEntries.get(5);
            } else if(id == R.id.seventh) {
                entry = mAppEntries.get(6);
            } else if(id == R.id.eighth) {
                entry = mAppEntries.get(7);
            } else if(id == R.id.ninth) {
                entry = mAppEntries.get(8);
            } else if(id == R.id.tenth) {
                entry = mAppEntries.get(9);
            } else if(id == R.id.eleventh) {
                entry = mAppEntries.get(10);
            } else if(id == R.id.twelfth) {
                entry = mAppEntries.get(11);
            }
            if(entry != null) {
                packageName = entry.getPackageName();
                versionCode = entry.getVersionCode();
            }
            // The detail screen opens only when an entry was found, its package name is non-empty
            // and its version code differs from the MIN_VALUE default.
            if (!TextUtils.isEmpty(packageName) && versionCode != Integer.MIN_VALUE) {
                Intent intent = new Intent(getActivity(), AppDetailActivity.class);
                intent.putExtra("packageName", packageName);
                intent.putExtra("versionCode", versionCode);
                getActivity().startActivity(intent);
            }
            // A MENU key-down is consumed whether or not a detail screen was opened.
            res = true;
        }
        return res;
    }
    
}
