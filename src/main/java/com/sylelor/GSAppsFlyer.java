/*
 * Wraps the AppsFlyer SDK with static hooks that start tracking for the shared game activity, set
 * the customer user id and log named events. Each call swallows every exception, so a failure
 * never reaches the caller.
 */
package com.sylelor;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GSAppsFlyer {
    private static void start(String devKey)
    {
        try
        {
            // init must run before sendDeepLinkData, and both use the activity held by
            // GSGameInstance.
            AppsFlyerLib.getInstance().init(GSGameInstance.getSharedInstance().getActivity(), devKey);
            AppsFlyerLib.getInstance().sendDeepLinkData(GSGameInstance.getSharedInstance().getActivity());
        }
        catch(Exception ignored){}

    }
    private static void setCustomUserID(String userID)
    {
        try
        {
            AppsFlyerLib.getInstance().setCustomerUserId(userID);
        }
        catch(Exception ignored){}
    }

    private static void logEvent(String eventName, String[] eventKey, String[] eventValue)
    {
        try
        {
            Map<String, Object> eventsValueMap = new HashMap<String, Object>();
            // Keys and values are paired by index: eventValue must be at least as long as eventKey
            // or the whole event is dropped, and a repeated key keeps its last value.
            for (int i = 0 ; i < eventKey.length ; i++){
                eventsValueMap.put(eventKey[i], eventValue[i]);
            }
            AppsFlyerLib.getInstance().trackEvent(GSGameInstance.getSharedInstance().getContext(),
                    eventName, eventsValueMap);
        }
        catch(Exception ignored)
        {}
    }
    private static void applicationWillEnterForeground()
    {}
    private static void applicationDidEnterBackground()
    {}
}
