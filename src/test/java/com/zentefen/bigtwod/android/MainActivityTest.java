/*
 * Launches MainActivity through Robolectric, so GSDataClient starts from the real lifecycle with
 * no machine id given. The launch event must carry the package as app_id and the build's version
 * name. Pausing must leave the store file in the files directory. Stopping the activity and the
 * collector at the end frees the port and the SDK's static state.
 */
package com.zentefen.bigtwod.android;

import static com.sylelor.sdk.TestSupport.awaitEvent;
import static com.sylelor.sdk.TestSupport.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sylelor.GSGameInstance;
import com.sylelor.sdk.TestSupport;

import collector.DataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

/** Starts the app as Android does; the collector stand-in prints each event that reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchSendsAppLaunchAndPauseWritesStore() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertSame(activity, GSGameInstance.getSharedInstance().getActivity());

		// The collector starts after the activity, so app_launch arrives only once the sender
		// thread has the server clock.
		DataCollector collector = TestSupport.startCollector();
		try {
			Map<String, Object> launch = awaitEvent(collector, "app_launch");
			assertEquals("com.zentefen.bigtwod.android", section(launch, "application", "app_id"));
			assertEquals("16.0.0.1", section(launch, "application", "app_version"));

			controller.pause();
			assertTrue(new File(activity.getFilesDir(), "sdk_data/log").isFile());
		} finally {
			controller.stop().destroy();
			collector.stop();
		}
	}
}
