/*
 * Client for the store's auth and mall HTTP APIs, held as a single static instance. init must run
 * first: it stores the activity and casts its Application to AppsMarket, whose client id, user id,
 * token, store id and request queue every call reads. Each public method builds an HTTPRequest
 * carrying the SOLLEVIK-CI header and the device id, then puts a Request on that queue. The
 * Request's execute fetches a JSON response through SolleVikClient, and its callback hands the
 * result, possibly null, to the caller's callback. Exceptions thrown by a caller's callback are
 * logged and not rethrown into the queue.
 */
package com.lorrotra.store.family;

import android.app.Activity;

import com.lorrotra.store.family.sdk.SolleVikClient;
import com.lorrotra.store.family.util.Utils;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.http.HTTPRequest;
import com.sollevik.request.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolleVikSDK {

    private static final String ApiAuthUrl = "https://uc.store.example/uc";

    private static final String ApiMallUrl = "http://pay.store.example/pay";

    public static final String TAG = "sollevik-sdk";

    /**
     * Shared by every caller. Each init replaces its activity and app, so all holders see the most
     * recent ones.
     */
    private static final SolleVikSDK instance = new SolleVikSDK();

    private Activity activity;

    private AppsMarket SOLLEVIK;

    private SolleVikSDK() {
    }

    public static SolleVikSDK init(Activity activity) {
        instance.activity = activity;
        // Throws ClassCastException unless the activity's Application is an AppsMarket.
        instance.SOLLEVIK = (AppsMarket) instance.activity.getApplication();
        return instance;
    }

    public void login(final LoginCallback callback) {
        // Login sends the client id, store id and device id but no uid or token, unlike the other
        // calls.
        final HTTPRequest req = new HTTPRequest(ApiAuthUrl + "/api/auth/login");
        req.addHeader("SOLLEVIK-CI", SolleVik.getCI());
        req.addParameter("client_id", SOLLEVIK.client_id);
        req.addParameter("way", 0);
        req.addParameter("storeId", SOLLEVIK.store_id());
        req.addParameter("device", SolleVik.getDeviceId32());

        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {

            @Override
            public JSONObject execute() {
                return SolleVikClient.getJsonResponse(req);
            }

            @Override
            public void callback(JSONObject result) {
                if (callback != null) {
                    try {
                        callback.onLoginResult(result);
                    } catch (Exception e) {
                        Debug.e(TAG, "login() callback failed!", e);
                    }
                }
            }
        });
    }

    public void logout(final LogoutCallback callback) {
        final HTTPRequest req = new HTTPRequest(ApiAuthUrl + "/api/auth/logout");
        req.addHeader("SOLLEVIK-CI", SolleVik.getCI());
        req.addParameter("client_id", SOLLEVIK.client_id);
        // The uid and token are read when logout is called, not when the queued request runs.
        req.addParameter("uid", SOLLEVIK.uid);
        req.addParameter("token", SOLLEVIK.token);
        req.addParameter("device", SolleVik.getDeviceId32());

        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {

            @Override
            public JSONObject execute() {
                return SolleVikClient.getJsonResponse(req);
            }

            @Override
            public void callback(JSONObject result) {
                if (callback != null) {
                    try {
                        callback.onLogoutResult(result);
                    } catch (Exception e) {
                        Debug.e(TAG, "logout() callback failed!", e);
                    }
                }
            }
        });
    }

    public void addOrder(String packageName, final AddOrderCallback callback) {
        final HTTPRequest req;
        Debug.e(TAG, "addOrder: " + ApiMallUrl + "/api/mall/order");
        req = new HTTPRequest(ApiMallUrl + "/api/mall/order");
        // The method is set to GET explicitly here, while login and logout leave HTTPRequest's
        // default.
        req.setMethod("GET");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("SOLLEVIK-CI", SolleVik.getCI());
        req.addParameter("client_id", SOLLEVIK.client_id);
        req.addParameter("uid", SOLLEVIK.uid);
        req.addParameter("token", SOLLEVIK.token);
        req.addParameter("storeId", SOLLEVIK.store_id());
        req.addParameter("packageName", packageName);
        req.addParameter("device", SolleVik.getDeviceId32());

        Debug.e(TAG, ">>: " + req.getRequestURI());

        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {
            @Override
            public JSONObject execute() {
                return SolleVikClient.getJsonResponse(req);
            }

            @Override
            public void callback(JSONObject result) {
                if (callback != null) {
                    try {
                        callback.onAddOrderResult(result);
                    } catch (Exception e) {
                        // Appends the raw result to the log message so that a failing response can
                        // be inspected.
                        Debug.e(TAG, "addOrder() callback failed!\n" + result, e);
                    }
                }
            }
        });
    }

    public void loadPurchased(final LoadPurchasedCallback callback) {
        final HTTPRequest req = new HTTPRequest(ApiMallUrl + "/api/mall/purchased");
        req.setMethod("GET");
        req.addHeader("SOLLEVIK-CI", SolleVik.getCI());
        req.addParameter("client_id", SOLLEVIK.client_id);
        req.addParameter("uid", SOLLEVIK.uid);
        req.addParameter("token", SOLLEVIK.token);
        req.addParameter("storeId", SOLLEVIK.store_id());
        req.addParameter("device", SolleVik.getDeviceId32());

        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {
            @Override
            public JSONObject execute() {
                return SolleVikClient.getJsonResponse(req);
            }

            @Override
            public void callback(JSONObject result) {
                // Purchases are recorded in prefs before the caller's callback runs. A failure
                // there is logged without stopping the callback.
                try {
                    onLoadPurchasedResult0(result);
                } catch (Exception e) {
                    Debug.e(TAG, "onLoadPurchasedResult0() failed");
                }

                if (callback != null) {
                    try {
                        callback.onLoadPurchasedResult(result);
                    } catch (Exception e) {
                        Debug.e(TAG, "loadPurchased() callback failed!", e);
                    }
                }
            }
        });
    }

    /**
     * For a successful result, marks each package in data as purchased by storing "yes" under
     * "purchased." plus its package name. Failed or null results are only logged.
     */
    private void onLoadPurchasedResult0(JSONObject result) {
        if (result != null) {
            if (result.optBoolean("success")) {
                JSONArray apps = result.optJSONArray("data");
                if (apps != null && apps.length() > 0) {
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject o = apps.optJSONObject(i);
                        // optString returns "" when packageName is missing, giving the key
                        // "purchased.". An element that is not a JSON object makes o null, and the
                        // resulting exception ends the loop and is caught in callback.
                        String packageName = o.optString("packageName");
                        // Existing keys are left unchanged, so each package is written at most
                        // once, even across repeated loads.
                        if (!SOLLEVIK.prefs().contains("purchased." + packageName)) {
                            SOLLEVIK.prefs().put("purchased." + packageName, "yes");
                        }
                        Debug.e(TAG, "load-purchased: " + packageName);
                    }
                }
            } else {
                Debug.i(TAG, "load purchased failed!");
            }
        } else {
            Debug.i(TAG, "load purchased result is null");
        }
    }

    public void getLicence(final String packageName, final GetLicenceCallback callback) {
        final HTTPRequest req = new HTTPRequest(ApiMallUrl + "/api/mall/licence");
        req.setMethod("GET");
        req.addHeader("SOLLEVIK-CI", SolleVik.getCI());
        req.addParameter("client_id", SOLLEVIK.client_id);
        req.addParameter("uid", SOLLEVIK.uid);
        req.addParameter("token", SOLLEVIK.token);
        req.addParameter("storeId", SOLLEVIK.store_id());
        req.addParameter("packageName", packageName);
        req.addParameter("device", SolleVik.getDeviceId32());
        // Unlike the other calls, this one also sends the Ethernet MAC from SolleVik.getEthMac.
        req.addParameter("mac", SolleVik.getEthMac());

        SOLLEVIK.getRequestQueue().put(new Request<JSONObject>() {
            @Override
            public JSONObject execute() {
                return SolleVikClient.getJsonResponse(req);
            }

            @Override
            public void callback(JSONObject result) {
                if (result != null) {
                    JSONObject jsonResult = result;
                    // The licence is stored through Utils.updateLicence only on success. The
                    // caller's callback runs afterwards either way, including for a null result.
                    if (jsonResult.optBoolean("success")) {
                        // optString gives "" when data is missing, so a successful response
                        // without data stores an empty licence.
                        String licence = jsonResult.optString("data");
                        Utils.updateLicence(packageName, licence);
                    }
                }
                if (callback != null) {
                    try {
                        callback.onGetLicenceCallback(result);
                    } catch (Exception e) {
                        Debug.e(TAG, "getLicence() callback failed!", e);
                    }
                }
            }
        });
    }

    /**
     * Receives the raw licence response after any successful licence has already been stored.
     */
    public interface GetLicenceCallback {
        void onGetLicenceCallback(JSONObject response);
    }

    /**
     * Receives the raw response after the purchased packages have been written to prefs.
     */
    public interface LoadPurchasedCallback {
        void onLoadPurchasedResult(JSONObject response);
    }

    /**
     * 添加订单接口
     */
    public interface AddOrderCallback {
        void onAddOrderResult(JSONObject response);
    }

    public interface LogoutCallback {
        void onLogoutResult(JSONObject response);
    }

    public interface LoginCallback {
        void onLoginResult(JSONObject response);
    }
}
