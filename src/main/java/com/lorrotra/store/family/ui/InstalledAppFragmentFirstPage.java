/*
 * Builds the first store page from the five fixed tiles in item_ids, each showing a bundled image
 * and a mirrored copy of its content layer, and sends clicks to fixed destinations. Tile 0 opens
 * MoreAppsActivity and is the only tile whose icon and text are shown; tiles 1 to 4 open
 * AppDetailActivity for one hard-coded package name each. Tile 0 alone gets this fragment as key
 * listener, so DPAD_CENTER on it opens it too, and its MENU presses are counted in menuDownCount
 * to call toggleDebug.
 */
package com.lorrotra.store.family.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.activity.AppDetailActivity;
import com.lorrotra.store.family.activity.MoreAppsActivity;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.store.AppInfo;
import com.sollevik.util.ImageUtil;

import java.util.List;

public class InstalledAppFragmentFirstPage  extends Fragment implements 
    View.OnClickListener, View.OnKeyListener {
    
    public void setAppEntries(List<AppInfo> entries) {
    }

    /**
     * Tile ids in switch order: index i here selects case i in onCreateView and the matching
     * branch in openDetail.
     */
    static final public int[] item_ids = {
        R.id.fp_item_0,
        R.id.fp_item_1,
        R.id.fp_item_2,
        R.id.fp_item_3,
        R.id.fp_item_4,
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_installed_apps_first_page, container, false);
        
        for(int i = 0; i < item_ids.length; i++) {
            View vFrame = v.findViewById(item_ids[i]);
            View vLayer = vFrame.findViewById(R.id.first_page_item);
            ImageView vItem = (ImageView) vFrame.findViewById(R.id.first_page_item_image);
            ImageView vIcon = (ImageView) vFrame.findViewById(R.id.first_page_item_icon);
            TextView vText  = (TextView) vFrame.findViewById(R.id.first_page_item_text);
            ImageView vRefl = (ImageView) vFrame.findViewById(R.id.first_page_item_reflecting);
           
            // Icon and text start hidden on every tile, and only case 0 shows them again.
            vIcon.setVisibility(View.GONE);
            vText.setVisibility(View.GONE);
            
            switch(i){
              case 0:
              
                  vItem.setImageBitmap(getBitmap(R.drawable.icon_shop_launchers, false));
                  vIcon.setVisibility(View.VISIBLE);
                  vText.setVisibility(View.VISIBLE);
                  
                  // Only tile 0 is given the key listener, so onKey and the MENU counter only ever
                  // see keys from that tile.
                  vFrame.setOnKeyListener(this);
                  break;
              case 1:
                  vItem.setImageBitmap(getBitmap(R.drawable.icon_shop_safe, false));
                  break;
              case 2:
                  vItem.setImageBitmap(getBitmap(R.drawable.icon_shop_games, false));
                  break;
              case 3:
                  vItem.setImageBitmap(getBitmap(R.drawable.icon_shop_zoo, false));
                  break;
              case 4:
                  vItem.setImageBitmap(getBitmap(R.drawable.icon_shop_bulu, false));
                  break;
            }
            
            // Taken after the switch so the layer is captured with its image and icon and text
            // visibility already set.
            vRefl.setImageBitmap(makeReflecting(vLayer));
            vFrame.setOnClickListener(this);
        }

        return v;
    }
    
    private Bitmap getBitmap(int id) {
        return getBitmap(id, false);
    }
    
    /**
     * With shadow true the bitmap also goes through ImageUtil.gray; every call in this class
     * passes false, so images keep their drawn colours.
     */
    private Bitmap getBitmap(int id, boolean shadow) {
        Drawable drawable = getResources().getDrawable(id);
        Bitmap bitmap = ImageUtil.toBitmap(drawable);
        if (shadow) {
            bitmap = ImageUtil.gray(bitmap);
        }
        return bitmap;
    }
    
    /**
     * The mirror is sized by the store-safe icon width and the reflection height dimensions, both
     * converted to pixels for the current screen density.
     */
    private Bitmap makeReflecting(Bitmap bitmap) {
        final int width = getResources().getDimensionPixelSize(R.dimen.icon_store_safe_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.icon_reflecting_height);
        return ImageUtil.reflect(bitmap, width, height);
    }
    private Bitmap makeReflecting(View view) {
        Bitmap bitmap = ImageUtil.toBitmap(view);
        return makeReflecting(bitmap);
    }
    @Override
    public void onClick(View v) {
        openDetail(v);
    }
    
    /**
     * Tile 0 returns right after starting MoreAppsActivity. Every other tile resolves to a package
     * name and goes through jumpDetail, and an id outside item_ids leaves packageName null, so
     * jumpDetail does nothing.
     */
    public void openDetail(View v) {
        int id = v.getId();
        String packageName = null;
        if(id == R.id.fp_item_0) {
            Debug.i("------------------", "----------------");
            Intent intent = new Intent(getActivity(), MoreAppsActivity.class);
            getActivity().startActivity(intent);
            
            return;
        } else if(id == R.id.fp_item_1) {
            packageName = "com.lorrotra.SolleVikSafetyLauncherF";
        } else if(id == R.id.fp_item_2) {
            packageName = "com.lorrotra.SolleVikSportsLauncherF";
        } else if(id == R.id.fp_item_3) {
            packageName = "com.lorrotra.SolleVikZoo";
        } else if(id == R.id.fp_item_4) {
            packageName = "com.lorrotra.SolleVikWayBulooF";
        }
        
        jumpDetail(packageName);
    }
    
    public void jumpDetail(String packageName) {
        // Only the package name is passed as an extra, with no version code.
        if (!TextUtils.isEmpty(packageName)) {
            Intent intent = new Intent(getActivity(), AppDetailActivity.class);
            intent.putExtra("packageName", packageName);
            getActivity().startActivity(intent);
        }
    }
    
    public void jumpComingSoon() {
        // Shows a message dialog titled with the hint string resource and a fixed message text.
        Utils.showMessage(getActivity(), getActivity().getString(R.string.dialog_title_hint), "敬请期待!");
    }
    
    /**
     * Counts consecutive MENU key-downs on tile 0; it belongs to the fragment instance, so each
     * new instance starts counting from zero.
     */
    private int menuDownCount;
    // Pressing MENU more than five times in a row toggles debug mode.
    private void updateDebugTrigger(int keyCode, int action) {
        // Only key-downs count, so the MENU key-up between presses does not reset the counter.
        // Example: five MENU downs leave it at 5, the sixth makes it 6, which is over 5, so
        // toggleDebug runs and the count returns to 0; any other key-down in between sets it back
        // to 0.
        if (action == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_MENU == keyCode) {
                menuDownCount++;
                if (menuDownCount > 5) {
                    AppsMarket.app.toggleDebug();
                    menuDownCount = 0;
                }
            } else {
                menuDownCount = 0;
            }
        }
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The counter runs before the DPAD_CENTER check, so every key-down on tile 0 either adds
        // to or resets the count, including the one that opens the tile.
        if (R.id.fp_item_0 == v.getId()) {
            updateDebugTrigger(keyCode, event.getAction());
        }
        // DPAD_CENTER key-down opens the tile and is consumed; all other keys return false and
        // keep their default handling.
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
            && event.getAction() == KeyEvent.ACTION_DOWN) {
            openDetail(v);
            return true;
        }
        
        return false;
    }
    
}
