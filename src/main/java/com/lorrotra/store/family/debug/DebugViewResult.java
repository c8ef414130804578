/*
 * Holds one immutable command result and renders it as JSON for RETURN_JSON_RESULT. toJSONValue
 * converts the data recursively: collections become arrays, AppInfo objects become objects with
 * their fields, null becomes JSON null, and other values are left as they are.
 */
package com.lorrotra.store.family.debug;

import com.sollevik.store.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * 调试命令的 JSON 结果：{"success":b,"code":"0"|code,"message":...,"data":...}。
 */
public class DebugViewResult
{
    private final boolean success;
    private final String code;
    private final String message;
    private final Object data;

    private DebugViewResult(boolean success, String code, String message, Object data)
    {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /** data: AppInfo 或 List&lt;AppInfo&gt; */
    public static DebugViewResult success(String message, Object data)
    {
        // A success always carries code "0".
        return new DebugViewResult(true, "0", message, data);
    }

    public static DebugViewResult failure(String code, String message)
    {
        // A failure never has data, so its data key is written as JSON null.
        return new DebugViewResult(false, code, message, null);
    }

    JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("success", success);
        // Every key is written even when its value is null, because org.json's put with a Java
        // null would remove the key instead.
        json.put("code", toJSONValue(code));
        json.put("message", toJSONValue(message));
        json.put("data", toJSONValue(data));
        return json;
    }

    // AppInfo -> JSONObject，集合 -> JSONArray，null -> JSONObject.NULL
    private static Object toJSONValue(Object value) throws JSONException
    {
        if (value == null)
            return JSONObject.NULL;
        // Converts each item in turn, so a list of AppInfo becomes an array of objects and nested
        // lists become nested arrays.
        if (value instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toJSONValue(item));
            return array;
        }
        // Strings, numbers and booleans are put in as they are.
        if (!(value instanceof AppInfo))
            return value;

        // 键名与 AppInfo.parse（camelCase）一致
        AppInfo app = (AppInfo) value;
        JSONObject json = new JSONObject();
        json.put("packageName", toJSONValue(app.getPackageName()));
        json.put("name", toJSONValue(app.getName()));
        // type, versionCode, byteSize and price go in as returned; the object-valued getters pass
        // through toJSONValue, so a null keeps its key with JSON null.
        json.put("type", app.getType());
        json.put("versionCode", app.getVersionCode());
        json.put("versionName", toJSONValue(app.getVersionName()));
        json.put("iconUrl", toJSONValue(app.getIconUrl()));
        json.put("downloadUrl", toJSONValue(app.getDownloadUrl()));
        json.put("byteSize", app.getByteSize());
        json.put("price", app.getPrice());
        // The status enum is written by its constant name, or as JSON null when it is unset.
        json.put("appStatus", app.getAppStatus() == null ? JSONObject.NULL : app.getAppStatus().name());
        return json;
    }
}
