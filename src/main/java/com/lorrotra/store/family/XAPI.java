/*
 * Builds the store's endpoint URLs: getApiUrl picks a base address by store id, getFullUrl joins
 * it with an endpoint path and extra segments through makeUrl, and each url_store_* method passes
 * a fixed path. Since store_id returns an empty string, every URL is built on API_URL_TEST with no
 * "store" segment.
 */
package com.lorrotra.store.family;

public class XAPI {

    public static final String API_URL_TEST = "http://192.168.1.232/crm_v1/api";

    public static final String API_URL_FUNBXO = "http://203.0.113.40:11001/family/api";

    public static final String API_URL_LETV = "http://api.store-b.example/api";
    /**
     * Set during class initialisation; the API_URL_* values it reads are compile-time constants,
     * so they are already in place.
     */
    public static final String URL_STORE_LIST_ALL = getFullUrl("/app/list");

    private XAPI() {
    }


    /**
     * 获取商店ID
     *
     * @return 商店ID，目前为<code>""</code>
     */
    public static String store_id() {
        return "";
    }

    /**
     * 获取商店的接口地址
     *
     * @return 与商店ID对应的接口地址
     */
    public static String getApiUrl() {
        // Any store id other than "letv" or "ixtebex" falls through to API_URL_TEST.
        return "letv".equals(store_id()) ? API_URL_LETV :
                "ixtebex".equals(store_id()) ? API_URL_FUNBXO :
                        API_URL_TEST;
    }

    /**
     * The "letv" branch inserts a "store" segment before the endpoint; the other two branches are
     * the same. params reach makeUrl as separate segments, e.g. getFullUrl("/app/detail", 7) gives
     * API_URL_TEST + "/app/detail/7".
     */
    public static String getFullUrl(String endpoint, Object... params) {
        return "letv".equals(store_id())
                ? makeUrl(makeUrl(getApiUrl(), "store", endpoint), params)
                : "ixtebex".equals(store_id())
                ? makeUrl(makeUrl(getApiUrl(), endpoint), params)
                : makeUrl(makeUrl(getApiUrl(), endpoint), params);
    }
    
    /**
     * 家长模式接口
     * @return 家长模式接口地址
     */
    public static String url_store_children(){
    	return getFullUrl("/app/children");
    }

    /**
     * 获取应用详细信息的接口
     *
     * @return 应用详细信息的接口地址
     */
    public static String url_store_app_detail() {
        return getFullUrl("/app/detail");
    }

    /**
     * 获取应用license的接口
     *
     * @return 应用license的接口地址
     */
    public static String url_store_get_licence() {
        return getFullUrl("/app/licence");
    }
    
    /**
     * 下载plus应用
     * @return 下载plus应用的接口地址
     */
    public static String url_store_download_plus() {
        return getFullUrl("/app/download_plus");
    }

    public static String url_store_list_all() {
        return getFullUrl("/app/list");
    }

    /**
     * 获取模板的详细信息
     *
     * @return 模板详细信息的接口地址
     */
    public static String url_store_template_detail() {
        return getFullUrl("/template/detail");
    }

    /**
     * Returns null for a null apiUrl. Otherwise trailing slashes and backslashes are cut from the
     * trimmed base, and each param is turned into text with String.valueOf, its slash runs
     * collapsed to one "/" and its outer slashes dropped, then appended after a "/". Example:
     * ("base/", "/app//list/") gives "base/app/list".
     */
    public static String makeUrl(String apiUrl, Object... params) {
        String url = null;

        if (null != apiUrl) {
            StringBuilder sb = new StringBuilder();
            sb.append(apiUrl.trim().replaceAll("[\\\\/]+$", ""));

            if (null != params && params.length > 0) {
                for (Object obj : params) {
                    String str = String.valueOf(obj);
                    sb.append("/");
                    sb.append(str.replaceAll("[\\\\/]+", "/").replaceAll("(^/+)|(/+$)", ""));
                }
            }

            url = sb.toString();
        }

        return url;
    }
}
