/*
 * Sends blocking HTTP calls to fixed auth and mall base URLs and returns the parsed JSON body.
 * Each method builds an HTTPRequest, adds the SOLLEVIK-CI header and common parameters (device,
 * client_id and mostly storeId), appends its own parameters and hands the request to
 * getJsonResponse. client.send returns the response directly, so every call waits for the network
 * and belongs off the main thread; SolleVikSDK runs them inside Task. Any failure on the way comes
 * back as null after logging, so callers must check for null before reading fields.
 */
package com.lorrotra.store.family.sdk;

import com.sollevik.core.Debug;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;

import org.json.JSONObject;

public class SolleVikClient {
    private static final String TAG = "SolleVikClient";
    private static final String ApiAuthUrl = "https://uc.market.example/uc";
    private static final String ApiMallUrl = "https://pay.market.example/pay";
    /**
     * These five fields are set once in the constructor and never reassigned, so one instance
     * always sends the same device, CI and store identity.
     */
    private String device;
    private String ci;
    private int client_id;
    private String store_id;
    private String host_prefix;

    public SolleVikClient(String host_prefix,int client_id, String store_id, String device, String ci) {
        this.host_prefix = host_prefix;
        this.client_id = client_id;
        this.store_id = store_id;
        this.device = device;
        this.ci = ci;
    }
    
    /**
     * Checks a stored uid and token against the server; SolleVikSDK reads success and data.expire
     * from the result.
     */
    public JSONObject getUserinfo(String uid, String token) {
    	HTTPRequest req = new HTTPRequest(ApiAuthUrl + "/api/auth/userinfo");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("storeId", store_id);
        req.addParameter("uid", uid);
        req.addParameter("token", token);
        JSONObject json = getJsonResponse(req);
        return json;
	}

    /**
     * Exchanges an external account (type, id, name, token) for a session; SolleVikSDK reads
     * data.uid, data.token and data.expire from a successful reply.
     */
    public JSONObject login(String m_type, String m_uid, String m_username, String m_token) {
        HTTPRequest req = new HTTPRequest(ApiAuthUrl + "/api/auth/login");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("storeId", store_id);
        req.addParameter("m_type", m_type);
        req.addParameter("m_uid", m_uid);
        req.addParameter("m_username", m_username);
        req.addParameter("m_token", m_token);
        JSONObject json = getJsonResponse(req);
        return json;
    }

    /**
     * Sends no storeId, unlike the other calls; only uid and token identify the session.
     */
    public JSONObject logout(String uid, String token) {
    	HTTPRequest req = new HTTPRequest(ApiAuthUrl + "/api/auth/logout");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("uid", uid);
        req.addParameter("token", token);
        JSONObject json = getJsonResponse(req);
        return json;
	}

    /**
     * Forced to GET with a form content-type header; the full request URI is logged before
     * sending.
     */
    public JSONObject addOrder(String uid, String token, String packageName) {
        Debug.e(TAG,"addOrder: "+ApiMallUrl + "/api/mall/order");
    	HTTPRequest req = new HTTPRequest(ApiMallUrl + "/api/mall/order");
        req.setMethod("GET");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("storeId", store_id);
        req.addParameter("uid", uid);
        req.addParameter("token", token);
        req.addParameter("packageName", packageName);
        Debug.e(TAG,">>: "+req.getRequestURI());
        JSONObject json = getJsonResponse(req);
        return json;
    }


    /**
     * Same parameter set as getUserinfo, sent as GET to the purchased endpoint.
     */
    public JSONObject loadPurchased(String uid, String token) {
        HTTPRequest req = new HTTPRequest(ApiMallUrl + "/api/mall/purchased");
        req.setMethod("GET");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("storeId", store_id);
        req.addParameter("uid", uid);
        req.addParameter("token", token);
        JSONObject json = getJsonResponse(req);
        return json;
    }

    /**
     * The mac parameter is whatever the caller passes; SolleVikSDK passes SolleVik.getEthMac().
     */
    public JSONObject getLicence(String uid, String token, String packageName, String ethMac) {
        HTTPRequest req = new HTTPRequest(ApiMallUrl + "/api/mall/licence");
        req.setMethod("GET");
        req.addHeader("SOLLEVIK-CI", ci);
        req.addParameter("device", device);
        req.addParameter("client_id", client_id);
        req.addParameter("storeId", store_id);
        req.addParameter("uid", uid);
        req.addParameter("token", token);
        req.addParameter("packageName", packageName);
        req.addParameter("mac", ethMac);
        JSONObject json = getJsonResponse(req);
        return json;
    }

    /**
     * Turns every exception from getJsonResponse0 into a null result and logs only the message, so
     * the cause of a failure shows only in the log.
     */
    public static JSONObject getJsonResponse(HTTPRequest req) {
        JSONObject result = null;
        try {
            result = getJsonResponse0(req);
        }
        catch (Exception e) {
            Debug.e(TAG, "get json response : " + e.getMessage());
        }
        return result;
    }

    /**
     * Checks run in order: null request, send failure (message carries the request text), non-200
     * status, null body (message carries the request content), then JSON parse failure (message
     * carries the body). A 500 reply, for example, throws with code 500 and the status message
     * before the body is read.
     */
    private static final JSONObject getJsonResponse0(HTTPRequest req) throws Exception {
        if (req == null) {
            throw new NullPointerException("req is null");
        }
        HTTPClient client = new HTTPClient();
        HTTPResponse res;
        try {
            res = client.send(req);
        }
        catch (Exception e) {
            throw new Exception("[" + req.toString() + "] : " + e.getMessage());
        }

        // Only exactly 200 counts as success; other 2xx codes such as 204 are also rejected.
        if (res.getCode() != 200) {
            throw new Exception("bad reaponse state! : " + res.getCode() + " " + res.getMessage());
        }

        String content = res.getContentString();
        if (content == null) {
            throw new Exception("content is null! request: \n" + new String(req.getContent()));
        }

        JSONObject json;
        try {
            json = new JSONObject(content);
        }
        catch (Exception e) {
            // The parser's own exception is dropped; only the raw content is kept in the message.
            throw new Exception("parse json failed! content: \n" + content);
        }
        return json;
    }
}
