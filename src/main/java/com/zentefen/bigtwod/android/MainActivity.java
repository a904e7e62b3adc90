/*
 * The activity registers itself with GSGameInstance and then forwards each lifecycle step to
 * GSDataClient. The SDK hears of create and resume after the superclass runs, and of pause and
 * destroy before it.
 */
package com.zentefen.bigtwod.android;

import android.app.Activity;
import android.os.Bundle;

import com.sylelor.GSGameInstance;
import com.sylelor.sdk.GSDataClient;

/**
 * The launcher activity. The native engine, not part of this project, draws the game.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is set before the SDK starts, so engine bridges that read GSGameInstance get this
        // activity.
        GSGameInstance.getSharedInstance().setActivity(this);
        GSDataClient.onCreate(this, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        GSDataClient.onResume();
    }

    @Override
    protected void onPause()
    {
        GSDataClient.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        GSDataClient.onDestroy();
        super.onDestroy();
    }
}
