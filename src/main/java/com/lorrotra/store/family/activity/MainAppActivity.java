/*
 * Runs the main tile screen. onCreate wires the tile click handlers, starts a looping banner
 * animation, registers two local broadcast receivers and an application observer, then opens
 * CheckDeviceActivity or runs Utils.checkCamera. A tile click tries to launch its package; if that
 * fails, jumpDetail queues a detail request, and its callback opens AppDetailActivity or
 * stayActivity. Download and reinstall broadcasts are recorded in mDownloadAppsInfo, keyed by
 * package name. Pressing Back twice within three seconds logs out and ends the process, and
 * onDestroy undoes the registrations made in onCreate.
 */
package com.lorrotra.store.family.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;
import com.lorrotra.store.family.sdk.SolleVikSDK;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.request.Request;
import com.sollevik.store.AppInfo;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAppActivity extends BaseFragmentActivity implements  ViewPager.OnPageChangeListener, AppsMarket.PackageChangeObserver, View.OnClickListener {

    private static final String TAG = "MainAppActivity";
    private AppsMarket SOLLEVIK = AppsMarket.getInstance();

    /**
     * JSON key under which generateRequestContent stores the array of package names.
     */
    private static final String REQ_PACKAGE_NAMES = "pkgs";

    private View sollevikZoo;
    private View hyehaBuloo;
    private View sollevikSports;//sportlanucher
    private View sollevikNj;//oxfordlanucher
    private View sollevikSafety;//safetylanucher

    private View sollevikSay;
    private View sollevikMore;
    private View mLoadingView;

    private AnimationSet animation;

    private List<AppInfo> mAppsInfoList = new ArrayList<AppInfo>();
    /**
     * Filled by DownloadReceiver with one entry per package; a later broadcast for the same
     * package replaces the earlier entry.
     */
    private Map<String, AppInfo> mDownloadAppsInfo = new HashMap<String, AppInfo>();
    /**
     * Filled by filter from preferences on first use and then kept, so this instance does not see
     * later changes to the preference.
     */
    private JSONArray mResponseBlacklist;

    private DownloadReceiver mDownloadObserver;

    private CancelInstallReceiver mCancelInstallObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        Debug.e( TAG, "onCreate: "+System.currentTimeMillis() );

        initViewButton();
        initAnimation();

        // Each receiver registers itself in its constructor, so creating it here is what
        // subscribes it; onDestroy unregisters both.
        mDownloadObserver = new DownloadReceiver(this);
        mCancelInstallObserver = new CancelInstallReceiver(this);
        ((AppsMarket)getApplication()).addObserver(this);

        // When Utils.notCamera returns false, CheckDeviceActivity opens on top of this screen;
        // when it returns true, Utils.checkCamera runs instead.
        if(!Utils.notCamera(this)){
        	//check camera
        	Intent intent = new Intent(this,CheckDeviceActivity.class);
            startActivity(intent);
        }else{
        	Utils.checkCamera(this);
        }
        
    }

    public void initViewButton(){

        mLoadingView = findViewById(R.id.loading_content);
        
        sollevikSay = findViewById(R.id.sollevik_say);
        sollevikMore = findViewById(R.id.sollevik_mor);
        sollevikZoo = findViewById(R.id.sollevik_zoo);
        hyehaBuloo = findViewById(R.id.sollevik_buloo);
        sollevikSafety = findViewById(R.id.sollevik_safety);
        sollevikNj = findViewById(R.id.sollevik_nj);
        sollevikSports = findViewById(R.id.sollevik_sports);

        sollevikMore.setOnClickListener( this );
        sollevikZoo.setOnClickListener(  this );
        hyehaBuloo.setOnClickListener( this );
        sollevikSafety.setOnClickListener( this );
        sollevikNj.setOnClickListener( this );
        sollevikSports.setOnClickListener( this );

    }

    public void initAnimation(){

        // The banner moves 2630 pixels left over 160000 ms. fillAfter holds it at the end, and the
        // listener resets and restarts it after each run, so it loops until clearAnimation is
        // called.
        animation = new AnimationSet(true);
        TranslateAnimation tr = new TranslateAnimation(0, -2630, 0, 0);
        tr.setDuration(160000);
        tr.reset();
        animation.addAnimation(tr);
        animation.setFillAfter(true);
        sollevikSay.startAnimation(animation);
        animation.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationEnd(Animation animation) {
                animation.reset();
                sollevikSay.startAnimation( animation );

            }
            public void onAnimationRepeat(Animation animation) {

            }

        });

    }
    
    protected void refresh() {

        mLoadingView.setVisibility( View.GONE );
        mAppsInfoList.clear();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Reads a comma-separated value from the "test" preferences. No value gives an empty
     * LinkedList. Otherwise Arrays.asList returns a fixed-size list, so callers cannot add or
     * remove entries. Example: "a,b" gives [a, b], and "a," gives [a] because split drops trailing
     * empty strings.
     */
    public List<String> getMarkedPackages(){
    	
    	SharedPreferences sP = getSharedPreferences("test",MODE_PRIVATE);
    	String markedPkgs = sP.getString("marked", "");
    	List<String> pkgsList;
    	if(markedPkgs.isEmpty()){
    		pkgsList = new LinkedList<String>();
    	}else{
    		String[] strArray = markedPkgs.split(",");
    		pkgsList = Arrays.asList(strArray);
    	}
    	return pkgsList;
    	
    }
   

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Debug.e( TAG, "onDestroy: "+System.currentTimeMillis() );
        
        // The null checks, and setting each field back to null, keep a receiver from being
        // unregistered twice.
        if (mDownloadObserver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadObserver);
            mDownloadObserver = null;
        }

        if (mCancelInstallObserver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelInstallObserver);
            mCancelInstallObserver = null;
        }

        ((AppsMarket) getApplication()).deleteObserver(MainAppActivity.this);

    }

    /**
     * Builds {"pkgs": [name, ...]} in list order; an empty list gives an empty array. The catch
     * exists only because put declares a checked exception.
     */
    private JSONObject generateRequestContent(List<AppInfo> appInfos) {
        JSONArray packages = new JSONArray();
        for (AppInfo v : appInfos) {
            packages.put(v.getPackageName());
        }
        JSONObject requestContent = new JSONObject();
        try {
            requestContent.put(REQ_PACKAGE_NAMES, packages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestContent;
    }

    /**
     * Sets the icon URL on each AppInfo in place, from the response entry keyed by its package
     * name, and returns the same list. A package missing from the response gets "", because
     * optString returns that for an absent key.
     */
    private List<AppInfo> populateIconUrl(List<AppInfo> source, JSONObject response) {
        final int length = source.size();
        AppInfo appInfo = null;
        String key = null;
        for (int i = 0; i < length; i++) {
            appInfo = source.get(i);
            key = appInfo.getPackageName();
            appInfo.setIconUrl(response.optString(key));
        }
        return source;
    }

    /**
     * 过滤云端返回的数据
     */
    private Map<String, AppInfo> filter(Map<String, AppInfo> source) {
        // This app's own package is removed first, then every blacklisted package.
        String packageName = getPackageName();
        source.remove(packageName);
        // The stored text is parsed on first use. If it is absent or is not a JSON array, the
        // constructor throws, the field stays null and the next call tries again.
        if (mResponseBlacklist == null) {
	        try {
	        	mResponseBlacklist = new JSONArray(getSharedPreferences("sollevik_cloud_pref", Context.MODE_PRIVATE).getString(
	        			"sollevik_black_list", ""));
			} catch (JSONException e) {
			}
        }
        // Each element is a string that holds a JSON object with a "packageName". An element that
        // fails to parse is logged and skipped, and the loop goes on. If the parsed array is
        // missing or empty, R.array.blacklist is used instead.
        if (mResponseBlacklist != null && mResponseBlacklist.length() > 0) {
        	for (int i = 0; i < mResponseBlacklist.length(); ++i) {
        		try {
					JSONObject object = new JSONObject(mResponseBlacklist.optString(i));
					String removePkgName = object.optString("packageName");
		            source.remove(removePkgName);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
        	}
		} else {
	        for (String v : getResources().getStringArray(R.array.blacklist)) {
	            source.remove(v);
	        }
		}
        return source;
    }

    private class DownloadReceiver extends BroadcastReceiver {

        public DownloadReceiver(Context context) {
            // Registered only with the in-process LocalBroadcastManager, so it receives only
            // broadcasts sent through that manager inside this app.
            IntentFilter intentFilter = new IntentFilter("com.sollevik.store.DOWNLOAD_START");
            intentFilter.addAction("com.sollevik.store.CANCEL_DOWNLOAD");
            intentFilter.addAction("com.sollevik.store.REINSTALL");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Start and reinstall are handled the same way. A missing version code or type becomes
            // Integer.MIN_VALUE.
            if ("com.sollevik.store.DOWNLOAD_START".equals(action) || "com.sollevik.store.REINSTALL".equals(action)) {
                AppInfo appInfo = new AppInfo(
                        intent.getStringExtra("package_name"),
                        intent.getStringExtra("label"),
                        intent.getStringExtra("icon_url"),
                        intent.getIntExtra("version_code", Integer.MIN_VALUE),
                        intent.getIntExtra("type", Integer.MIN_VALUE));
                mDownloadAppsInfo.put(intent.getStringExtra("package_name"), appInfo);
            } else if ("com.sollevik.store.CANCEL_DOWNLOAD".equals(action)) {

            }
        }
    }

    private class CancelInstallReceiver extends BroadcastReceiver {

        public CancelInstallReceiver(Context context) {
            IntentFilter intentFilter = new IntentFilter("com.sollevik.store.CANCEL_INSTALL");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Orders by firstInstallTime, oldest first. The explicit comparison avoids the overflow that
     * casting a long difference to int could cause.
     */
    public static final Comparator<AppInfo> INSTALL_TIME_COMPARATOR = new Comparator<AppInfo>() {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            long lhsTime = lhs.firstInstallTime;
            long rhsTime = rhs.firstInstallTime;
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    };


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onAddPackage(AppInfo item) {

    }

    @Override
    public void onDeletePackage(String pkgName) {

    }
    
    @Override
    public void onBackPressed(){
    	
    		super.onBackPressed();
    		
    		AppsMarket.app.clearInstallFailedAll();
    		
    		setWallpaperChanged(false);
    	 
    }

    @Override
    public void onClick(View v) {

        // Each tile maps to one fixed package. The "more" tile opens MoreAppsActivity and stops
        // the banner, and only the sollevikNj tile goes through startObb.
        switch (v.getId()){
            case R.id.sollevik_mor:
                Intent intent2 = new Intent();
                intent2.setClass( MainAppActivity.this, MoreAppsActivity.class );
                startActivity(intent2);
                sollevikSay.clearAnimation();
                break;
            case R.id.sollevik_zoo:
                startApk("com.lorrotra.SolleVikZoo" );
                break;
            case R.id.sollevik_buloo:
                startApk( "com.lorrotra.SolleVikWayBulooF" );
                break;
            case R.id.sollevik_sports:
                startApk( "com.lorrotra.SolleVikSportsLauncherF" );
                break;
            case R.id.sollevik_nj:
                startObb( "com.sollevik.ed.SolleVik.OxfordLauncher" );
                break;
            case R.id.sollevik_safety:
                startApk( "com.lorrotra.SolleVikSafetyLauncherF" );
                break;

        }

    }

    /**
     * XUtil.startApplication reports whether the launch happened; when it returns false, the
     * detail lookup still takes the user to a screen for that package.
     */
    public void startApk(String packageName ){
        boolean started = XUtil.startApplication(this, packageName);
        if( !started ){
            jumpDetail(packageName);
            Debug.e( TAG, "start apk failed! ["+packageName+"]" );
        }
    }

    /**
     * Same fallback as startApk, but the launch goes through AppsMarket.startSolleVikLauncher.
     */
    public void startObb(String packageName){
        boolean started = AppsMarket.startSolleVikLauncher(this, packageName);
        if ( !started ) {
            jumpDetail(packageName);
            Debug.e( TAG, "start apk failed! ["+packageName+"]" );
        }
    }

    public void jumpDetail( final String packageName ){

        // execute fetches the detail JSON and callback receives it. A null result opens
        // stayActivity; otherwise AppDetailActivity opens with the package name as its
        // "packageName" extra, unless that name is empty.
        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {
                @Override
                public JSONObject execute() {
                    return SOLLEVIK.client().getDetail(packageName);
                }

                @Override
                public void callback(JSONObject result) {

                    if( result == null ){
                        Intent intent = new Intent(MainAppActivity.this, stayActivity.class);
                        startActivity(intent);
                    }else{
                        if( TextUtils.isEmpty(packageName )){
                            return;
                        }
                        Intent intent = new Intent(MainAppActivity.this, AppDetailActivity.class);
                        intent.putExtra( "packageName", packageName );
                        startActivity( intent );
                    }

                }
            }, true);
    }

    /**
     * Time of the last counted Back press; 0 means no press has been counted yet.
     */
    long exitTime = 0L;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only ACTION_DOWN counts. Example: presses at 10000 ms and 12500 ms are 2500 ms apart,
        // under 3000, so the second one quits. A second press at 14000 ms would instead restart
        // the window and show the prompt again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long tmnow = System.currentTimeMillis();

                if (exitTime == 0) {
                    exitTime = tmnow;
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                } else if (tmnow - exitTime < 3000) {
                    // Logout is tried only when the third-party SDK exists and reports a login;
                    // quit runs in every case.
                    if( SOLLEVIK.thirdPartySdk != null && SOLLEVIK.thirdPartySdk.isLogin()){
                        SOLLEVIK.thirdPartySdk.logout();
                        // The SolleVik SDK logout is tried only when the third-party SDK was logged
                        // in. Its result is ignored, and quit runs without waiting for it.
                        if( SOLLEVIK.sdk.isLogin() ){
                        	SOLLEVIK.sdk.logout(new SolleVikSDK.LogoutCallback() {
								
                        		@Override
                        		public void onLogoutResult(JSONObject result) {
                        		
                        		}
                        	});
                        }
                    }
                    quit();
                } else {
                    exitTime = tmnow;
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                }
            }

            // 告诉系统处理完毕
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 程序退出
     */
    private void quit() {

        // For one device-model prefix, the home screen is brought forward with CLEAR_TOP before
        // finishing; the other prefix adds nothing.
        if ( XTools.startsWithIgnoreCase(SolleVik.getModel(), "letv") ) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } else if ( XTools.startsWithIgnoreCase(SolleVik.getModel(), "ixtebex") ) {
        }

        // finish closes this activity, and System.exit(0) then ends the whole process, together
        // with anything else of this app running in it.
        finish();
        System.exit(0);
    }
}
