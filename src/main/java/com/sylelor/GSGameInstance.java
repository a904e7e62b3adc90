/*
 * A process-wide singleton holds the activity that MainActivity.onCreate registers, so static
 * bridge code can reach it and its application context.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's running activity for the bridges that the engine calls.
 */
public class GSGameInstance {
    private static final GSGameInstance sharedInstance = new GSGameInstance();

    private Activity activity;

    public static GSGameInstance getSharedInstance()
    {
        return sharedInstance;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Call setActivity first; until then the activity is null and this throws.
     */
    public Context getContext()
    {
        return activity.getApplicationContext();
    }
}
