/*
 * Base for fragment screens that keeps the display full screen and on while in the foreground.
 * onCreate builds the wake lock and sets the UI flags; onResume sets the flags again and acquires
 * the lock, and onPause releases it.
 */
package com.lorrotra.store.family.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sollevik.core.Debug;

import java.lang.reflect.Field;

public class BaseFragmentActivity extends FragmentActivity {
    private static final String TAG = "BaseFragmentActivity";
    private static final String POWER_LOCK = TAG;
    private PowerManager.WakeLock mWakeLock = null;
    private static boolean wallpaperChanged = false;

    public static void setWallpaperChanged(boolean status){
        wallpaperChanged = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness; ON_AFTER_RELEASE keeps it on
        // briefly after release.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, POWER_LOCK);
        setDecorView();
    }

    private void setDecorView() {
        View decorView = getWindow().getDecorView();

        if(decorView != null) {
            int flag = View.SYSTEM_UI_FLAG_FULLSCREEN;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Field immersive = View.class.getField("SYSTEM_UI_FLAG_IMMERSIVE");
                    // Read by reflection; on failure only the full-screen flag is applied.
                    flag |= immersive.getInt(null);
                } catch (Exception e) {
                    Debug.e(TAG, "set SYSTEM_UI_FLAG_IMMERSIVE failed!");
                }
            }

            decorView.setSystemUiVisibility(flag);
        } else
            Debug.e(TAG, "getDecorView() get null!");
    }


    private void setWallpaper() {
        if (wallpaperChanged) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system can clear these flags, so they are set on every resume.
        setDecorView();
        setWallpaper();

        // The isHeld check keeps the lock's count at one, so the single release in onPause frees
        // it.
        if(mWakeLock != null && !mWakeLock.isHeld())
            mWakeLock.acquire();
    }
}
