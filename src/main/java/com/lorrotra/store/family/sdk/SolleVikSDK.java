/*
 * Process-wide singleton that wraps SolleVikClient and keeps the session state. init builds it
 * once from the first Activity: it reads host_prefix, store_id and client_id from manifest
 * meta-data and restores uid, token and expire from the "sollevik.sdk" preferences. Every init
 * call then revalidates the session through checkLogin. Each public operation runs its network
 * call inside a Task, updates fields and preferences, then posts the callback to the main looper,
 * so callbacks run on the UI thread and may receive null. uid and token are shared by all
 * requests; login sets them and a successful logout clears them.
 */
package com.lorrotra.store.family.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.entity.FAppInfoManager;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.task.Task;
import com.sollevik.x.XPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolleVikSDK
{
    public static final String TAG = "sollevik-sdk";
    public static final String SDK_UID = "sollevik.sdk.uid";
    public static final String SDK_TOKEN = "sollevik.sdk.token";
    public static final String SDK_EXPIRE = "sollevik.sdk.expire";
    /**
     * Bound to the main looper so callbacks reach the UI thread whichever thread the Task runs on.
     */
    public Handler handler;
    private String host_prefix;
    private String store_id;
    private int client_id;
    private Activity activity;
    private static SolleVikSDK instance;
    private XPreferences prefs;
    public SolleVikClient client;
    /**
     * Not persisted; it stays false after construction until checkLogin or login gets a successful
     * server reply.
     */
    private boolean bLogin;
    public String uid;
    public String token;
    private String expire;
    
    /**
     * The result passed to this and the other callbacks is the raw server JSON, or null when the
     * request failed at any stage.
     */
    public interface LoginCallback
    {
        public void onLoginResult(JSONObject result);
    }

    public interface LogoutCallback
    {
        public void onLogoutResult(JSONObject result);
    }

    public interface AddOrderCallback
    {
        public void onAddOrderResult(JSONObject result);
    }

    
    public interface LoadPurchasedCallback
    {
        public void onLoadPurchasedResult(JSONObject result);
    }
    
    public interface GetLicenceCallback
    {
        public void onGetLicenceCallback(JSONObject result);
    }

    /**
     * loadMetaData must run before the client is built, because the client captures host_prefix,
     * client_id and store_id at construction.
     */
    private SolleVikSDK(Activity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        loadMetaData(this.activity);
        this.client = new SolleVikClient(host_prefix, client_id, store_id, SolleVik.getDeviceId32(), SolleVik.getCI());
        // Created on the Application context, so the saved session outlives the activity passed
        // in.
        this.prefs = new XPreferences(activity.getApplication(), "sollevik.sdk");
        this.uid = prefs.getString(SDK_UID, null);
        this.token = prefs.getString(SDK_TOKEN, null);
        this.expire = prefs.getString(SDK_EXPIRE, null);
        this.bLogin = false;
    }

    /**
     * If a key is missing, store_id and client_id take defaults (client_id becomes 10011) and
     * host_prefix becomes null. If getApplicationInfo throws, the fields keep their Java defaults.
     */
    private void loadMetaData(Activity activity) {
        Context ctx = activity.getApplicationContext();
        if (ctx != null) {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                }
                catch (Exception e) {
                    Debug.e(TAG, "load metadata failed!", e);
                }
                if (ai != null) {
                    host_prefix = ai.metaData.getString("host_prefix");
                    store_id = ai.metaData.getString("store_id", "letv");
                    client_id = ai.metaData.getInt("client_id", 10011);
                }
            }
        }
    }

    /**
     * Only the first activity is kept; later calls reuse that instance but still start a new login
     * check each time.
     */
    public synchronized static SolleVikSDK init(Activity activity) {
        if (instance == null) {
            instance = new SolleVikSDK(activity);
        }
        instance.checkLogin();
        return instance;
    }

    public boolean isLogin()
    {
        return bLogin;
    }

    /**
     * Without both a stored uid and token, no request is made and bLogin is set false at once.
     * Otherwise the server must reply success with a data object for the session to count, and
     * then the purchased list is reloaded.
     */
    private void checkLogin()
    {
        if (this.uid != null && this.token != null) {
            new Task() {
				@Override
				public void execute() throws Exception {
					JSONObject res = SolleVikSDK.this.client.getUserinfo(uid, token);
			        if (res != null && res.optBoolean("success")) {
			            JSONObject data = res.optJSONObject("data");
			            if (data != null) {
			                setExpire(data.optString("expire"));
			                bLogin = true;
			            }
			            else {
			                bLogin = false;
			            }
			        } else {
			        	bLogin = false;
			        }
			        
			        if (bLogin) {// 登录成功后，加载已购买列表。
			            loadPurchased(null);
			        }
				}
            }.call();
        }
        else {
            this.bLogin = false;
        }
    }

    /**
     * These setters write through to preferences so the next process start restores the same
     * session in the constructor.
     */
    private void setUid(String uid)
    {
        this.uid = uid;
        prefs.put(SDK_UID, uid);
    }

    private void setToken(String token)
    {
        this.token = token;
        prefs.put(SDK_TOKEN, token);
    }

    private void setExpire(String expire)
    {
        this.expire = expire;
        prefs.put(SDK_EXPIRE, expire);
    }

    public String getUid()
    {
        return this.uid;
    }

    public String getToken()
    {
        return this.token;
    }

    public String getExpire()
    {
        return this.expire;
    }

    /**
     * Every failure path (null reply, success false, no data) only clears bLogin; the previously
     * stored uid and token stay in place. The callback receives the reply even on failure.
     */
    public void login(final String m_type, final String m_uid, final String m_username, final String m_token, final LoginCallback callback) {
        new Task() {
            @Override
            public void execute() throws Exception {
                final JSONObject res = client.login(m_type, m_uid, m_username, m_token);
                if (res != null) {
                    if (res.optBoolean("success")) {
                        JSONObject data = res.optJSONObject("data");
                        if (data != null) {
                            setUid(data.optString("uid"));
                            setToken(data.optString("token"));
                            setExpire(data.optString("expire"));
                            bLogin = true;
                        }
                        else {
                            bLogin = false;
                        }
                    }
                    else {
                        bLogin = false;
                    }
                }
                else {
                    bLogin = false;
                }
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onLoginResult(res);
                            }
                            catch (Exception e) {
                                Debug.e(TAG, "login callback failed!", e);
                            }
                        }
                    });
                }
            }

        }.call();
    }

    /**
     * uid and token are cleared only when the server confirms success; expire is left as stored.
     * The callback is posted either way.
     */
    public void logout(final LogoutCallback callback) {
        new Task() {
            @Override
            public void execute() throws Exception {
                final JSONObject res = client.logout(uid, token);
                if (res != null && res.optBoolean("success")) {
                    setUid(null);
                    setToken(null);
                    bLogin = false;
                }
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onLogoutResult(res);
                            }
                            catch (Exception e) {
                                Debug.e(TAG, "logout callback failed!", e);
                            }
                        }
                    });
                }
            }
        }.call();
    }

    /**
     * Changes no state; it sends whatever uid and token are current, which may be null before
     * login.
     */
    public void addOrder(final String packageName, final AddOrderCallback callback) {
        new Task() {
            @Override
            public void execute() throws Exception {
                final JSONObject res = client.addOrder(uid, token, packageName);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onAddOrderResult(res);
                            }
                            catch (Exception e) {
                                Debug.e(TAG, "addOrder callback failed!", e);
                            }
                        }
                    });
                }
            }
        }.call();
    }
    
    /**
     * Fetches through AppsMarket.app.client().getBuyPag() rather than
     * SolleVikClient.loadPurchased. The result is applied before the callback is posted, so
     * purchase marks are in place when the callback runs.
     */
    public void loadPurchased(final LoadPurchasedCallback callback) {
        new Task() {
            @Override
            public void execute() throws Exception {
                final JSONObject res = AppsMarket.app.client().getBuyPag();
                onLoadPurchasedResult0(res);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onLoadPurchasedResult(res);
                            }
                            catch (Exception e) {
                                Debug.e(TAG, "loadPurchased callback failed!", e);
                            }
                        }
                    });
                }
            }
        }.call();
    }
    
    /**
     * Acts only on a successful reply with a non-empty data array; a null reply, success false or
     * an empty array leaves the old stored entries untouched.
     */
    private void onLoadPurchasedResult0(JSONObject result){
    	if(result != null){
    		if(result.optBoolean("success")){
    			JSONArray apps = result.optJSONArray("data");
    			if(apps!=null && apps.length()>0){
    				// "sollevik_prefs" is cleared as a whole, so any other keys kept in that file
    				// are lost as well.
    				XPreferences gPrefs = new XPreferences((Context)activity, "sollevik_prefs");
                    // 清除旧的已购买列表
                    gPrefs.clear();
                    FAppInfoManager aim = AppsMarket.app.getAppInfoManager();
    				for(int i=0;i<apps.length();i++){
    					JSONObject pag=apps.optJSONObject(i);
    					String packageName=pag.optString("packageName");
    					
    					if (!gPrefs.contains("purchased." + packageName)) {
                            // For uid "42" and package "a.b" this stores "purchased.42.a.b" =
                            // "yes" and marks the package purchased in the app-info manager.
                            gPrefs.put("purchased." + uid + "." + packageName, "yes");
                            aim.markAsPurchased(packageName);
                        }
    					Debug.e(TAG,"load-purchased: "+packageName);
    				}
    			}
    		}else{
    			Debug.i(TAG, "load purchased failed!");
    		}
    	}else{
    		Debug.i(TAG, "load purchased result is null");
    	}
    }

    
    /**
     * On a successful reply the data string is written by SolleVikUtil.updateLicence before the
     * callback is posted.
     */
    public void getLicence(final String packageName, final GetLicenceCallback callback) {
        new Task() {
            @Override
            public void execute() throws Exception {
                final JSONObject res = client.getLicence(uid, token, packageName, SolleVik.getEthMac());
                if (res != null) {
                    if (res.optBoolean("success")) {
                        String licence = res.optString("data");
                        SolleVikUtil.updateLicence(packageName, licence);
                    }
                }
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onGetLicenceCallback(res);
                            }
                            catch (Exception e) {
                                Debug.e(TAG, "getLicence callback failed!", e);
                            }
                        }
                    });
                }
            }
        }.call();
    }
}
