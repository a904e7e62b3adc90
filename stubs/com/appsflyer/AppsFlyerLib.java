/*
 * Stand-in for the AppsFlyer ad-attribution SDK, which is not rebuilt here: no served version has
 * the init(Context, String) that GSAppsFlyer calls. Only the called members; each call is logged
 * and what it was given is kept.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public Context context;
    public String devKey;
    public Activity deepLinkActivity;
    public String customerUserId;
    public Context eventContext;
    public String eventName;
    public Map<String, Object> eventValues;

    public static AppsFlyerLib getInstance()
    {
        return instance;
    }

    public void init(Context context, String devKey)
    {
        Log.i(TAG, "init " + devKey);
        this.context = context;
        this.devKey = devKey;
    }

    public void sendDeepLinkData(Activity activity)
    {
        Log.i(TAG, "sendDeepLinkData " + activity);
        deepLinkActivity = activity;
    }

    public void setCustomerUserId(String id)
    {
        Log.i(TAG, "setCustomerUserId " + id);
        customerUserId = id;
    }

    /**
     * Here trackEvent only logs and keeps its arguments, whereas the AppsFlyer SDK reports the
     * event to its servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
        eventContext = context;
        this.eventName = eventName;
        this.eventValues = eventValues;
    }
}
