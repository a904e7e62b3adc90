/*
 * Checks that the GSAppsFlyer bridge passes its arguments on to AppsFlyerLib. start hands over the
 * running activity and the key, and sends deep-link data for that activity. setCustomUserID sets
 * the user id. logEvent pairs parallel key and value arrays into a map, which is tracked with the
 * application context. Arrays of unequal length must track nothing.
 */
package com.sylelor;

import static com.sylelor.sdk.TestSupport.callNative;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.appsflyer.AppsFlyerLib;
import com.zentefen.bigtwod.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GSAppsFlyerTest {
	@Test
	public void bridgeReachesAppsFlyerWithTheRunningActivity() throws Exception {
		// setup runs create, start and resume, so GSGameInstance holds this activity before the
		// bridge is called.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			MainActivity activity = controller.get();
			AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();

			callNative(GSAppsFlyer.class, "start", "dev-key");
			assertSame(activity, appsFlyer.context);
			assertEquals("dev-key", appsFlyer.devKey);
			assertSame(activity, appsFlyer.deepLinkActivity);

			callNative(GSAppsFlyer.class, "setCustomUserID", "user-9");
			assertEquals("user-9", appsFlyer.customerUserId);

			callNative(GSAppsFlyer.class, "logEvent", "level_up",
					new String[] {"level", "coins"}, new String[] {"3", "40"});
			Map<String, Object> expected = new HashMap<>();
			expected.put("level", "3");
			expected.put("coins", "40");
			assertEquals("level_up", appsFlyer.eventName);
			assertEquals(expected, appsFlyer.eventValues);
			assertSame(activity.getApplicationContext(), appsFlyer.eventContext);

			// more keys than values: the exception is swallowed and nothing is tracked
			appsFlyer.eventName = null;
			callNative(GSAppsFlyer.class, "logEvent", "unequal",
					new String[] {"level", "coins"}, new String[] {"3"});
			// eventName was cleared just before the call, so null here shows that trackEvent was
			// never reached.
			assertNull(appsFlyer.eventName);
		} finally {
			// The activity is torn down even when an assertion fails, so GSDataClient's static
			// state ends with this test.
			controller.pause().stop().destroy();
		}
	}
}
