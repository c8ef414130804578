/*
 * A Ticker that works in one of two sections. In section 1 it drives unpacking and installing of
 * the bundled asset APKs through a small status machine on the PreloadActivity. In any other
 * section it posts each tick's heartbeat onto that activity's UI thread. The constructor starts in
 * section 2, so the unpack path runs only after setSection(1) is called. Every path that finds all
 * apps installed switches back to section 2. The activity is held through a WeakReference, so this
 * ticker does not keep a destroyed activity from being collected.
 */
package com.lorrotra.store.family.preload;

import com.lorrotra.store.family.activity.PreloadActivity;
import com.sollevik.core.Debug;
import com.sollevik.core.Ticker;
import com.sollevik.core.Trigger;

import java.lang.ref.WeakReference;

public class PreloadChecker extends Ticker implements Preload
{
    private WeakReference<PreloadActivity> ref;
    private Trigger triTimeout;

    public PreloadChecker(PreloadActivity activity)
    {
        super(true, TAG);
        this.ref = new WeakReference<PreloadActivity>(activity);
        // Built with 60000 ms (1 × 60 × 1000); the installing state uses it to repeat
        // installAssetsApk.
        this.triTimeout = new Trigger(1 * 60 * 1000L);
        this.section = 2;
        this.status = STATUS_ASSETS_DEFAULT;
    }

    @Override
    public void tick(long now, long dt) throws Exception
    {
        if(section==1)
        {
            updateAssetsUnpack(now, dt);
        }else
        {
            // The Runnable below captures these final copies of the tick arguments.
            final long tmnow = now;
            final long tmdt = dt;
            // If the activity has already been collected, the tick does nothing.
            final PreloadActivity activity = ref.get();
            if (activity != null)
            {
                // The heartbeat runs later on the UI thread, not inside this tick.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.heartbeat(tmnow, tmdt);
                    }
                });
            }
        }
    }

    @Override
    public void onStart()
    {
        Debug.e(TAG,"---->> onStart");
    }

    @Override
    public void onStop()
    {
        Debug.e(TAG,"---->> onStop");
    }

    private int status;
    private int section;

    public static final int STATUS_ASSETS_DEFAULT = 0;//the very begin
    public static final int STATUS_ASSETS_UNPACKING = 1;//starting unpack asset apks
    public static final int STATUS_ASSETS_INSTALLING = 2;//all asset apks are ready to install
    public static final int STATUS_ASSETS_SET = 3;//all asset apks are installed

    public static final int STATUS_PRELOAD_INIT = 0;
    public static final int STATUS_PRELOAD_DOWLOAD = 1;
    public static final int STATUS_PRELOAD_INSTALL = 2;
    public static final int STATUS_PRELOAD_FINISH  = 3;


    public void updateAssetsUnpack(long now, long dt) throws Exception
    {

        final PreloadActivity activity = ref.get();
        if (activity != null)
        {

            // This is checked before the switch on every tick, so any status leaves for section 2
            // as soon as everything is installed.
            if ((activity.isAllInstalled()))
            {
                setSection(2);
                return;
            }

            if(activity.isAllAssetsUnpacked())
            {

            }

            switch (status)
            {
                case STATUS_ASSETS_DEFAULT://应该在解压前判断，是否有安装情况,有安装，section=2
                {
                    if(activity.isAllInstalled())
                    {
                        setSection(2);
                        return;
                    }
                    // The status advances before unpacking starts, so the next tick waits in the
                    // UNPACKING state instead of starting the unpack again.
                    status = STATUS_ASSETS_UNPACKING;
                    activity.unpackAllAssetsApk();
                }break;
                case STATUS_ASSETS_UNPACKING:
                {
                    // Installing begins only after every asset APK reports that it is unpacked.
                    if(activity.isAllAssetsUnpacked())
                    {
                        status = STATUS_ASSETS_INSTALLING;
                        activity.installAssetsApk();
                    }
                }break;
                case STATUS_ASSETS_INSTALLING://考虑到用户可能不会许某些应用授权,或者该弹出页面应时,则有此默认的延时处理
                {
                    if(activity.isAllInstalled())
                    {
                        setSection(2);
                        return;
                    }
                    // Each time the trigger fires while something is still not installed, the
                    // install request is issued again.
                    if(triTimeout.test(dt))
                    {
                        activity.installAssetsApk();
                    }
                }break;
                case STATUS_ASSETS_SET:
                {
                    setSection(2);
                }break;
            }
        }
    }

    /**
     * tick only tests for 1, so any value other than 1 takes the heartbeat path.
     */
    public void setSection(int section) {
        this.section = section;
    }

}
