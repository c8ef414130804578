/*
 * Wraps the store back end's HTTP API as blocking calls that return parsed JSON. Each public
 * method builds a form-encoded POST and passes it to getJsonResponse, which sends it, un-gzips the
 * body if needed, and parses it as UTF-8 JSON. Any failure there is logged and turns into a null
 * result, so callers only ever see null and never an exception. Most methods then check the
 * envelope's "success" flag and return only its "data" part. The constructor must run first,
 * because it initialises SolleVik, which the MAC-address parameters rely on.
 */
package com.lorrotra.store.family.client;

import android.content.Context;
import android.content.Intent;

import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.http.HTTPClient;
import com.sollevik.http.HTTPRequest;
import com.sollevik.http.HTTPResponse;
import com.sollevik.util.XTools;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class FamilyClient
{
    static private final String TAG = "FCLIENT";

    private Context ctx;

    private String storeId;

    /**
     * Base address for the requests built through toApiUrl; the QR, payment and purchased-list
     * calls ignore it and use a fixed address instead.
     */
    private String apiUrl;

    public FamilyClient(Context ctx, String storeId, String apiUrl)
    {
        // Runs before any request can be built, so SolleVik.getEthMac() in the request methods is
        // never called before SolleVik is set up.
        SolleVik.init(ctx);

        this.ctx = ctx;
        this.storeId = storeId;
        this.apiUrl = apiUrl;
    }

    private String toApiUrl(String path)
    {
        return this.apiUrl.replaceAll("[/\\\\]+$", "") + "/" + path;
    }

    public JSONObject getQrCode(String packageName) {
        // Uses a fixed literal address, not apiUrl, so this call does not follow the base passed
        // to the constructor.
        HTTPRequest req = new HTTPRequest("http://pay.store.example/family/api".replaceAll("^\\/+", "") + "/qr");
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        req.addParameter("packageName", packageName);
        // Sends the device's Ethernet MAC so the server can tie the QR code to this box.
        req.addParameter("mac", SolleVik.getEthMac());
        JSONObject json = this.getJsonResponse(req);
        if (json != null) {
            // A missing or non-boolean "success" counts as false, so such replies are logged as
            // failures and yield null.
            if (json.optBoolean("success")) {
                return json.optJSONObject("data");
            }
            else {
                Debug.e(TAG, "getQrCode() failed! [" + packageName + "]");
            }
        }
        else {
            Debug.e(TAG, "getQrCode() error! [" + packageName + "]");
        }
        return null;
    }

    /**
     * Returns the envelope's "data" as a string when "success" is true; org.json's optString gives
     * an empty string rather than null when "data" is absent, so null here always means an error
     * or a failed call.
     */
    public String getPayResult(String tradeNo) {
        HTTPRequest req = new HTTPRequest("http://pay.store.example/family/api".replaceAll("^\\/+", "") + "/buyPhase/scanCode");
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        req.addParameter("tradeNo", tradeNo);
        JSONObject json = this.getJsonResponse(req);
        if (json != null) {
            if (json.optBoolean("success")) {
                return json.optString("data");
            }
            else {
                Debug.e(TAG, "getPayResult() failed! [" + tradeNo + "]");
            }
        }
        else {
            Debug.e(TAG, "getPayResult() error! [" + tradeNo + "]");
        }
        return null;
    }

    /**
     * Unlike its siblings, it returns the whole response envelope without checking "success" and
     * logs nothing itself; null only means the request or parsing failed.
     */
    public JSONObject getBuyPag() {
        HTTPRequest req = new HTTPRequest("http://pay.store.example/family/api".replaceAll("^\\/+", "") + "/buyPhase/purchasedList");
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        req.addParameter("mac", SolleVik.getEthMac());
        JSONObject json = this.getJsonResponse(req);
        return json;
    }

    public JSONObject getDetail(String packageName)
    {
        HTTPRequest req = new HTTPRequest(this.toApiUrl("/app/detail.do"));
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        // POST BODY
        req.addParameter("packageName", packageName);
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
        {
            if (json.optBoolean("success"))
            {
                return json.optJSONObject("data");
            }
            else
            {
                Debug.e(TAG, "getDetail() failed! [" + packageName + "]");
            }
        }
        else
        {
            Debug.e(TAG, "getDetail() error! [" + packageName + "]");
        }
        return null;
    }

    public String getLicence(String packageName)
    {
        HTTPRequest req = new HTTPRequest(this.toApiUrl("/app/licence.do"));
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        // POST BODY
        req.addParameter("packageName", packageName);
        // This endpoint takes the MAC under the name "k_mac", not "mac" as the fixed-address calls
        // do.
        req.addParameter("k_mac", SolleVik.getEthMac());
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
        {
            if (json.optBoolean("success"))
            {
                return json.optString("data");
            }
            else
            {
                Debug.e(TAG, "getLicence() failed! [" + packageName + "]");
            }
        }
        else
        {
            Debug.e(TAG, "getLicence() error! [" + packageName + "]");
        }
        return null;
    }

    /**
     * Both numbers are sent as decimal strings, and the page number goes out under the name
     * "page".
     */
    public JSONObject getPaged(int pageSize, int pageNum)
    {
        HTTPRequest req = new HTTPRequest(this.toApiUrl("/app/list.do"));
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        // POST BODY
        req.addParameter("pageSize", pageSize + "");
        req.addParameter("page", pageNum + "");
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
        {
            if (json.optBoolean("success"))
            {
                return json.optJSONObject("data");
            }
            else
            {
                Debug.e(TAG, "getPaged() failed! [pageSize=" + pageSize + ", pageNum=" + pageNum + "]");
            }
        }
        else
        {
            Debug.e(TAG, "getPaged() error! [pageSize=" + pageSize + ", pageNum=" + pageNum + "]");
        }
        return null;
    }

    public JSONObject getChildren(String packageName)
    {
        HTTPRequest req = new HTTPRequest(this.toApiUrl("/app/children.do"));
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        req.addHeader("Accept-Encoding", "gzip");
        // POST BODY
        req.addParameter("packageName", packageName);
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
        {
            if (json.optBoolean("success"))
            {
                return json.optJSONObject("data");
            }
            else
            {
                Debug.e(TAG, "getChildren() failed! [packageName=" + packageName + "]");
            }
        }
        else
        {
            Debug.e(TAG, "getChildren() error! [packageName=" + packageName + "]");
        }
        return null;
    }

    /**
     * Returns true only when a response arrived and its "success" is true; a transport or parse
     * failure and a "success" of false both give false, but only the former is logged here.
     */
    public boolean incDownloadCount(String packageName)
    {
        boolean ret = false;
        HTTPRequest req = new HTTPRequest(this.toApiUrl("/app/download_plus.do"));
        req.setMethod("POST");
        // No Accept-Encoding header is sent here, yet getDecodedContent still un-gzips the body if
        // the server marks it as gzip.
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // POST BODY
        req.addParameter("packageName", packageName);
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
            ret = json.optBoolean("success");
        else
            Debug.e(TAG, "incDownloadCount() error! [packageName=" + packageName + "]");
        return ret;
    }

    public JSONObject getTemplateDetail(String packageName)
    {
        // ---------------------------------------------------------------------
        // 仅支持模板
        // ---------------------------------------------------------------------
        HTTPRequest req = new HTTPRequest(this.toApiUrl("template/detail.do"));
        req.setMethod("POST");
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // POST BODY
        req.addParameter("packageName", packageName);
        JSONObject json = this.getJsonResponse(req);
        if (json != null)
        {
            if (json.optBoolean("success"))
            {
                return json.optJSONObject("data");
            }
            else
            {
                Debug.e(TAG, "getTemplateDetail() failed! [packageName=" + packageName + "]");
            }
        }
        else
        {
            Debug.e(TAG, "getTemplateDetail() error! [packageName=" + packageName + "]");
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // http/custom
    // ---------------------------------------------------------------------

    protected final JSONObject getJsonResponse(HTTPRequest req)
    {
        // Stays null when getJsonResponse0 throws, which is how every public method learns that
        // the request failed.
        JSONObject json = null;
        try
        {
            json = this.getJsonResponse0(req);
        }
        catch (Exception e)
        {
            Debug.e(TAG, "get json response : " + e.getMessage());
        }
        return json;
    }

    /**
     * Every failure leaves through throwException, which always throws; that is why res can be
     * dereferenced after the send block, since it is only reached when client.send returned.
     */
    private final JSONObject getJsonResponse0(HTTPRequest req)
            throws Exception
    {
        if (req == null)
            throw new NullPointerException("req is null");
        HTTPClient client = null;
        HTTPResponse res = null;
        JSONObject json = null;
        String content;

        client = new HTTPClient();
        try
        {
            res = client.send(req);

            // A successful send broadcasts the HTTP error intent with "name" set to false, so
            // listeners can clear an error state.
            this.ctx.sendBroadcast(new Intent("com.sollevik.http.error").putExtra("name", false));
        }
        catch (SocketTimeoutException e)
        {
            // A timeout is reported without sending the error broadcast, unlike the general
            // failure branch below.
            throwException("http timout! [" + req.toString() + "]\n" + e.getMessage());
        }
        catch (Exception e)
        {
            // Any other send failure broadcasts "name" true before the exception is rethrown with
            // the request text.
            this.ctx.sendBroadcast(new Intent("com.sollevik.http.error").putExtra("name", true));

            throwException("http error! [" + req.toString() +"]", e);
        }

        // Any status other than 200, redirects included, is treated as a failure.
        if (res.getCode() != 200)
        {
            throwException("http bad response! " + " ");
        }

        byte[] buf = getDecodedContent(res);
        if (buf == null)
            throwException("http response empty! request: \n" + req.toString());

        // The body is always decoded as UTF-8 whatever charset the response declares.
        content = new String(buf, Charset.forName("utf-8"));
        try
        {
            json = new JSONObject(content);
        }
        catch (Exception e)
        {
            throwException("parse json failed! content: \n" + content);
        }
        return json;
    }

    /**
     * Returns the raw body, or the gunzipped body when the Content-Encoding header contains
     * "gzip"; a null response or null content gives null.
     */
    private final static byte[] getDecodedContent(HTTPResponse res)
    {
        if (res == null)
            return null;
        byte[] content = res.getContent();
        if (content != null)
        {
            String ce = res.getHeader("Content-Encoding"); // gzip-decompress
            if (ce != null && ce.contains("gzip"))
                return content = XTools.gzipDecompress(content);
        }
        return content;
    }

    /**
     * Logs the message, with the cause's stack trace when one is given, and then always throws a
     * plain Exception that wraps the cause.
     */
    private final static void throwException(String msg, Throwable t)
            throws Exception
    {
        if (t != null)
        {
            Debug.e(TAG, msg, t);
        }
        else
        {
            Debug.e(TAG, msg);
        }
        throw new Exception(msg, t);
    }

    private final static void throwException(String msg) throws Exception
    {
        throwException(msg, null);
    }
}
