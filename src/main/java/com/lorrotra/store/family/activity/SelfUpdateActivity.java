/*
 * Shows the progress of the app's self-update and keeps the user on this screen until the update
 * reaches its upgrade stage. onCreate registers the activity with the app's tickable manager under
 * a per-instance key, and onDestroy removes it. On each tick, the 500-interval trigger is tested
 * against the elapsed dt. When it fires, refreshUpdateInfo is posted to the UI thread. It reads
 * state, remote version data and byte counts from the shared updater, then fills the views. Once
 * the updater's state is STATE_UPGRADE or later, the activity finishes itself.
 */
package com.lorrotra.store.family.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.update.FSelfUpdater;
import com.sollevik.core.Tickable;
import com.sollevik.core.Trigger;
import com.sollevik.util.XTools;

import java.util.UUID;

/**
 * 自更新激活
 *
 */

public class SelfUpdateActivity extends BaseFragmentActivity implements Tickable{
    public static final String TAG = "SelfUpdateActivity";
    Trigger triUpdate = new Trigger(500);

    FSelfUpdater updater;
    String updaterKey ;
    TextView vTitle;
    TextView vSubject;
    TextView vTime;
    TextView vVersion;
    TextView vSize;
    TextView vDescription;
    TextView vInfo;
    TextView vStatus;

    ProgressBar vProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_update);
        // The random UUID suffix gives each instance its own key, so removeTickable in onDestroy
        // removes only this instance's registration.
        updaterKey = "com.lorrotra.store-SelfUpdateActivity-"+ UUID.randomUUID().toString();
        updater = AppsMarket.app.getSelfUpdater();
        // find views
        vTitle = (TextView) findViewById(R.id.self_update_title);
        vSubject = (TextView) findViewById(R.id.self_update_subject);
        vTime = (TextView) findViewById(R.id.self_update_time);
        vVersion = (TextView) findViewById(R.id.self_update_version);
        vSize = (TextView) findViewById(R.id.self_update_size);
        vDescription = (TextView) findViewById(R.id.self_update_description);
        vInfo = (TextView) findViewById(R.id.self_update_info);

        vProgress = (ProgressBar) findViewById(R.id.self_update_progress);
        vStatus = (TextView) findViewById(R.id.self_update_status);

        // These are placeholder values. refreshUpdateInfo overwrites the primary progress on its
        // first run, but it never sets the secondary progress, so that stays at 20.
        vProgress.setProgress(10);
        vProgress.setSecondaryProgress(20);

        // handle update form updater
        AppsMarket.app.getTickableManager().addTickable(updaterKey, this);
        // The views are filled right away, rather than left empty until the trigger first fires.
        refreshUpdateInfo();
    }
    @Override
    protected void onDestroy(){
        // Unregistering first stops ticks from posting refreshes to an activity that is being torn
        // down.
        AppsMarket.app.getTickableManager().removeTickable(updaterKey);
        super.onDestroy();
    }



    @Override
    public void tick(long tick, long dt) throws Exception {
        if(triUpdate.test(dt)){
            // Views may only be changed on the UI thread, so the refresh is posted there whatever
            // thread delivers the tick.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUpdateInfo();
                }
            });
        }
    }

    private void refreshUpdateInfo(){

        int tState = updater.getState();
        // STATE_UPGRADE and any later state end this screen, and none of the fields below are
        // read.
        if(tState >= FSelfUpdater.STATE_UPGRADE){
            finish();
            return;
        }

        String tStateName = updater.getStateName();
        long tModifyTime = updater.getRemoteModifyTime();
        int tVersionCode = updater.getRemoteVersionCode();
        String tVersionName = updater.getRemoteVersionName();
        String tDescription = updater.getDescription();
        long tCurBytes= updater.getCurBytes();
        long tTotalBytes= updater.getTotalBytes();

        // The value is a whole percent. Multiplying before dividing keeps precision: 512 of 2048
        // bytes gives 100*512/2048 = 25. An unknown total of 0 leaves the bar at 0.
        int tProgress = 0;
        if(tTotalBytes > 0){
            tProgress = (int)(100*tCurBytes/tTotalBytes);
            // A started download never shows 0%. For 3 of 1000 bytes, 100*3/1000 is 0, which is
            // raised to 1.
            if(tProgress<1 && tCurBytes>0){
                tProgress = 1;
            }
        }
        

        // The speed is floored at 1 to keep the division defined. For example, 3,000,000 bytes
        // left at a speed of 100,000 gives 30 seconds. The result is clamped to 0 if the current
        // count exceeds the total.
        long tSpeed = Math.max(1, AppsMarket.app.getDownloadManager().getSpeed());
        int tleftSec = Math.max(0, (int)((tTotalBytes-tCurBytes)/tSpeed));


        vTitle.setText(tStateName);
        vTime.setText(XTools.format(tModifyTime, 2));
        vVersion.setText(tVersionName+" ( "+tVersionCode+" )");
        vSize.setText(XTools.toHRSize(tTotalBytes));
        vDescription.setText(tDescription);

        vInfo.setText(XTools.toHRSize(tCurBytes)+"/"+XTools.toHRSize(tTotalBytes)
                +getString(R.string.selfupdate_about_time)+tleftSec+getString(R.string.selfupdate_second));
        vProgress.setProgress(tProgress);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Consuming the back key's down event stops the default back handling from running, so the
        // user cannot leave while the update runs.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
