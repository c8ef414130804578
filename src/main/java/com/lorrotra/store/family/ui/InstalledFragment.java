/*
 * Shows one page of a paged app list on twelve store tiles, each with a shuffled background, an
 * icon, a name and a mirrored image, and opens AppDetailActivity when a tile is clicked. The owner
 * sets page size and position, checks isLoaded and calls load, which runs ATLoadPagedAppList with
 * this fragment as its DataView. setData then marks installed apps that are not downloading as
 * installed, replaces the entries and redraws through refresh, while fill replaces the entries
 * without redrawing. mLoaded is cleared by load and by a changed size or position, and set by fill
 * or setData.
 */
package com.lorrotra.store.family.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.util.BitmapUtil;
import com.lorrotra.store.family.util.CustomNetworkImageView;
import com.lorrotra.store.family.view.ProgressBarFrameLayout;
import com.sollevik.store.AppInfo;
import com.sollevik.store.AppStatus;
import com.sollevik.store.PageDto;
import com.sollevik.store.work.ATLoadPagedAppList;
import com.sollevik.store.work.DataView;
import com.sollevik.util.ImageUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class InstalledFragment extends Fragment implements View.OnClickListener, DataView {
    
    private boolean mLoaded;
    private int mPos;
    private int mPageSize;

    private String mId = UUID.randomUUID().toString();
    private List<AppInfo> mAppEntries;
    private ATLoadPagedAppList mLoader;
    private View mView;
    /**
     * Static, so every InstalledFragment shares the one AppsMarket returned by getInstance when
     * the class is initialized.
     */
    private static AppsMarket SOLLEVIK = AppsMarket.getInstance();


    /**
     * Twelve backgrounds, one for each tile id in mIds; drawable 1 appears twice.
     */
    private static final Integer[] mBackgroundIds = {
        R.drawable.bg_store_apps_0,
        R.drawable.bg_store_apps_1,
        R.drawable.bg_store_apps_2,
        R.drawable.bg_store_apps_3,
        R.drawable.bg_store_apps_4,
        R.drawable.bg_store_apps_5,
        R.drawable.bg_store_apps_6,
        R.drawable.bg_store_apps_7,
        R.drawable.bg_store_apps_8,
        R.drawable.bg_store_apps_9,
        R.drawable.bg_store_apps_10,
        R.drawable.bg_store_apps_1,
    };
    /**
     * Arrays.asList wraps the static array without copying it, so the shuffle in the constructor
     * reorders mBackgroundIds itself, and each new instance shuffles the order the previous one
     * left.
     */
    private List<Integer> mBackgroundIdsList = Arrays.asList(mBackgroundIds);

    private static final int[] mIds = new int[]{
        R.id.first_store_apps,
        R.id.second_store_apps,
        R.id.third_store_apps,
        R.id.fourth_store_apps,
        R.id.fifth_store_apps,
        R.id.sixth_store_apps,
        R.id.seventh_store_apps,
        R.id.eighth_store_apps,
        R.id.ninth_store_apps,
        R.id.tenth_store_apps,
        R.id.eleventh_store_apps,
        R.id.twelfth_store_apps,
    };

    public void load() {
        mLoaded = false;

        // The loader receives the page size first and mPos + 1 second, so mPos 0 sends 1 and mPos
        // 2 sends 3.
        mLoader.execute(new Integer[] {
            mPageSize, mPos + 1
        });
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getPos() {
        return mPos;
    }

    /**
     * Only a real change clears mLoaded, so setting the same size again keeps an already loaded
     * page marked loaded.
     */
    public void setPageSize(int size) {
        if (mPageSize != size) {
            this.mPageSize = size;
            mLoaded = false;
        }
    }

    public void setPos(int pos) {
        if (mPos != pos) {
            this.mPos = pos;
            mLoaded = false;
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public void setData(JSONObject data) {
        
        // A result replaces the earlier entries, as fill does. mLoaded becomes true even when
        // parsing returns null.
        PageDto dto = PageDto.parse(data);
        if(dto != null) {
        for (AppInfo app : dto) {

                // An installed app that is not in the downloading map is shown as installed; one
                // still in the map keeps the status it was parsed with.
                if (SOLLEVIK.isInstalled(app.getPackageName())) {

                    if(!SOLLEVIK.isInDownloadingMap(app.getPackageName())) {

                        app.setAppStatus(AppStatus.INSTALL_SUCCEEDED);
                    }

                }

            }
            mAppEntries.clear();
            mAppEntries.addAll(dto.getData());
        }

        mLoaded = true;
        refresh();
    }

    /**
     * Field initializers run before this body, so mBackgroundIdsList already wraps the array when
     * it is shuffled. The loader is created once per fragment and reports its results back to this
     * fragment.
     */
    public InstalledFragment() {
        Collections.shuffle(mBackgroundIdsList);
        mAppEntries = new LinkedList<AppInfo>();
        mLoader = new ATLoadPagedAppList(this);
    }

    /**
     * Unlike setData this does not call refresh, so the tiles show these entries only at the next
     * onCreateView or refresh.
     */
    public synchronized void fill(List<AppInfo> entries) {
        mAppEntries.clear();
        mAppEntries.addAll(entries);
        mLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_store_apps, container, false);
        if (mAppEntries != null) {
            refresh();
        }
        return mView;
    }

    private void refresh() {
        // A result that comes before onCreateView, or after the fragment is removed, is drawn
        // by the next onCreateView, if any.
        if (mAppEntries != null && mView != null && isAdded()) {
            // Mirror sizes in pixels, read once per refresh and captured by every tile's drawable
            // listener.
            final int reflectingViewWidth = getResources().getDimensionPixelSize(R.dimen.store_icon_reflecting_width);
            final int reflectingViewHeight = getResources().getDimensionPixelSize(R.dimen.icon_reflecting_height);
            // Tile i uses mIds[i] and background i, so at most twelve entries are shown.
            for (int i = 0; i < mAppEntries.size() && i < mIds.length; i++) {
                ProgressBarFrameLayout root = (ProgressBarFrameLayout) mView.findViewById(mIds[i]);
                final ImageView reflectingView = (ImageView) root.findViewById(R.id.ic_reflecting);
                final View contentContainer = root.findViewById(R.id.content_container);
                final View defaultContent = root.findViewById(R.id.default_content);

                final ImageView background = (ImageView) root.findViewById(R.id.bg_store_apps);
                // Background i comes from the shuffled list, so tile backgrounds differ between
                // instances but stay the same across refreshes of one instance.
                background.setImageResource(mBackgroundIdsList.get(i));

                AppInfo appEntry = mAppEntries.get(i);
                CustomNetworkImageView icon = (CustomNetworkImageView) root.findViewById(R.id.icon_store_app);
                // Each time the icon gets a new drawable, the background is shown, the placeholder
                // is hidden and, when the tile has a reflection view, the mirror is rebuilt by
                // rendering contentContainer to a bitmap and reflecting it at the sizes above.
                icon.setDrawableChangeListener(new CustomNetworkImageView.DrawableChangeListener() {
                    @Override
                    public void onDrawableChange(Drawable d) {
                        background.setVisibility(View.VISIBLE);
                        defaultContent.setVisibility(View.GONE);
                        
                        if (reflectingView != null) {
                            Bitmap reflectingBitmap =  BitmapUtil.createReflectedBitmap(
                            		BitmapUtil.convertViewToBitmap(contentContainer), reflectingViewWidth, reflectingViewHeight);
                            reflectingView.setImageBitmap(reflectingBitmap);
                        }
                    }
                });
                // A non-null locally loaded package icon is set as the icon background before the
                // URL is checked.
                if (AppsMarket.app.loadIcon(appEntry.getPackageName()) != null) {
                    icon.setBackground(AppsMarket.app.loadIcon(appEntry.getPackageName()));
                }
                // With no icon URL, an installed package's local icon is copied through a bitmap
                // into a new background, and an exception there is printed and leaves the earlier
                // background in place. With a URL, the background is cleared and the Volley image
                // loader fetches the image.
                if (appEntry.getIconUrl() == null || appEntry.getIconUrl().isEmpty()) {
                    if(SOLLEVIK.isInstalled(appEntry.getPackageName())){

                        Drawable drawable = AppsMarket.app.loadIcon(appEntry.getPackageName());
                        if(drawable != null){
                            try {
                                Bitmap bitmap = ImageUtil.toBitmap(drawable);
                                icon.setBackground(ImageUtil.toDrawable(bitmap));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    icon.setBackground(null);
                    icon.setImageUrl(appEntry.getIconUrl(), SOLLEVIK.getVolley().getImageLoader());
                }


                TextView label = (TextView) root.findViewById(R.id.label_store_app);
                label.setText(appEntry.getName());
                root.setPurchasedTab(true);

                root.addDownloadInfoObserverIfNecessary(appEntry.getPackageName());
                root.setVisibility(View.VISIBLE);
                root.setOnClickListener(this);

                // The version code is set before judgeCorner is called, so judgeCorner runs with
                // this entry's package observer and version code already in place.
                root.setVersionCode(appEntry.getVersionCode());
                root.judgeCorner();
            }
        }
    }

    @Override
    public void onClick(View v) {
        String packageName = null;
        // MIN_VALUE marks that no version code is known; an id not found in mIds leaves entry
        // null.
        int versionCode = Integer.MIN_VALUE;
        AppInfo entry = null;
        int id = v.getId();

        // A tile drawn for a longer list stays shown after fill or setData replaces it with a
        // shorter one, so its index may be past the end of mAppEntries.
        for (int i = 0; i < mIds.length; i++) {
            if (id == mIds[i]) {
                entry = i < mAppEntries.size() ? mAppEntries.get(i) : null;
                break;
            }
        }

        if (entry != null) {
            packageName = entry.getPackageName();
            versionCode = entry.getVersionCode();
        }
        // Example: a click on mIds[3] with four entries opens the detail screen for entry 3 with
        // its package name and version code; with three entries, entry stays null and nothing
        // opens.
        if (!TextUtils.isEmpty(packageName) && versionCode != Integer.MIN_VALUE) {
            Intent intent = new Intent(getActivity(), AppDetailActivity.class);
            intent.putExtra("packageName", packageName);
            intent.putExtra("versionCode", versionCode);
            getActivity().startActivity(intent);
        }
    }
    
}
