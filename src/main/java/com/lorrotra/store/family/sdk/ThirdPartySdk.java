/*
 * Abstract contract for external account and payment providers. A provider is named by getType and
 * supplies its app credentials and session values, and it runs login and pay flows that report
 * through LoginCallback and PayCallback. onActivityResult lets the host activity forward results
 * from the provider's own screens.
 */
package com.lorrotra.store.family.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

public abstract class ThirdPartySdk
{
    /**
     * Values a provider's getType can return to identify itself.
     */
    public static final String TYPE_LETV = "letv";
    public static final String TYPE_STORM = "storm";
    public static final String TYPE_IXTEBEX = "ixtebex";

    public abstract String getType();

    public abstract String getUsername();

    public abstract String getNickname();

    public abstract String getAppId();

    public abstract String getAppKey();

    public abstract String getAppSecret();

    public abstract String getToken();

    public abstract String getSid();

    public abstract void init(Application application);

    public abstract boolean isLogin();

    /**
     * Completion is reported only through the callback; onLogout in LoginCallback carries the
     * logged-out case.
     */
    public abstract void login(Activity activity, LoginCallback callback);

    /**
     * The keys expected in param are set by each implementation.
     */
    public abstract void pay(Activity activity, Map<String, String> param, PayCallback callback);

    public abstract void logout();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public interface LoginCallback
    {
        public void onSuccess();

        public void onFailed();

        public void onLogout();
    }

    public interface PayCallback
    {
        public void onPaySuccess();

        public void onPayFailed();
    }
}
