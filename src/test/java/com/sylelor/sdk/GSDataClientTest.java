/*
 * Runs the GSDataClient SDK end to end against DataCollector. Each test adds events before the
 * collector starts and then reads them back by name from what it received. The helpers start the
 * SDK with machine id "m-1", start the collector, and count log lines under the SDK's tag.
 * tearDown destroys the SDK and stops the collector, so the next test gets a fresh start and a
 * free port. Private engine entry points are reached through callNative, and DataClientCore is
 * driven directly where a test needs chosen pause and resume times.
 */
package com.sylelor.sdk;

import static com.sylelor.sdk.TestSupport.await;
import static com.sylelor.sdk.TestSupport.awaitEvent;
import static com.sylelor.sdk.TestSupport.callNative;
import static com.sylelor.sdk.TestSupport.events;
import static com.sylelor.sdk.TestSupport.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.sylelor.sdk.misc.DataClientCore;

import collector.DataCollector;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's state is static: each test starts and ends it. Events are queued while the collector
 * stand-in is down, so the sender thread, which waits for the server clock, sends them as one
 * batch once the collector starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GSDataClientTest {
	/**
	 * The files directory of this application holds the SDK's store at sdk_data/log.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private DataCollector collector;

	@After
	public void tearDown() {
		GSDataClient.onDestroy();
		if (collector != null) {
			collector.stop();
		}
	}

	private void start() {
		GSDataClient.onCreate(context, "m-1");
		GSDataClient.onResume();
	}

	private void startCollector() throws Exception {
		collector = TestSupport.startCollector();
	}

	private File storeFile() {
		return new File(context.getFilesDir(), "sdk_data/log");
	}

	/**
	 * Counts the entries whose message starts with the text, so a message logged twice counts as
	 * two.
	 */
	private static int logged(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSDataClient")) {
			count += item.msg.startsWith(text) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void appLaunchReachesCollectorWithServerClock() throws Exception {
		start();
		startCollector();
		Map<String, Object> launch = awaitEvent(collector, "app_launch");

		// The path ends with the CRC32 of machine id "m-1", the same value the launch event
		// carries as mid_crc32.
		assertEquals("/1.0/projects/" + context.getPackageName() + "/events/3468352436", collector.paths.get(0));
		assertEquals("m-1", section(launch, "device", "machine_id"));
		assertEquals(3468352436L, section(launch, "device", "mid_crc32"));
		assertNotNull(section(launch, "base", "package_id"));
		// The timestamp comes from the server-corrected clock; the collector runs on this host, so
		// it stays within 5 s of local time.
		long timestamp = (Long) section(launch, "base", "timestamp");
		assertTrue(Math.abs(System.currentTimeMillis() - timestamp) < 5000);
	}

	@Test
	public void addEventMergesSectionsOrWrapsTheLog() throws Exception {
		start();
		Map<String, Object> plain = new HashMap<>();
		plain.put("score", 5L);
		GSDataClient.addEvent("plain", plain);
		Map<String, Object> device = new HashMap<>();
		device.put("carrier", "test-carrier");
		Map<String, Object> sections = new HashMap<>();
		sections.put("device", device);
		GSDataClient.addEvent("sections", sections);
		GSDataClient.addEvent("bare");
		startCollector();

		assertEquals(5L, section(awaitEvent(collector, "plain"), "event", "score"));
		Map<String, Object> merged = awaitEvent(collector, "sections");
		assertEquals("test-carrier", section(merged, "device", "carrier"));
		assertEquals("m-1", section(merged, "device", "machine_id"));
		assertFalse(awaitEvent(collector, "bare").containsKey("event"));
	}

	@Test
	public void loginSetsAccountForLaterEvents() throws Exception {
		start();
		// setLoginAccount queues a login event and tags it and all later events with the account;
		// app_launch was queued earlier and has no member section.
		callNative(GSDataClientNative.class, "setLoginAccount", "acc-7");
		GSDataClient.addEvent("after_login");
		startCollector();

		assertEquals("acc-7", section(awaitEvent(collector, "login"), "member", "account_id"));
		assertEquals("acc-7", section(awaitEvent(collector, "after_login"), "member", "account_id"));
		assertFalse(awaitEvent(collector, "app_launch").containsKey("member"));
	}

	@Test
	public void gameRecordResumesSameRoomAndClosesAnother() throws Exception {
		start();
		// A room id that is not JSON, and a finish before any room, yield no record: only the two
		// records checked below arrive.
		callNative(GSDataClientNative.class, "setRoomID", "not json");
		callNative(GSDataClientNative.class, "setGameFinish", "{\"score\":9}");
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":1,\"table\":\"a\"}");
		// Repeating the same room resumes the open record instead of starting a second one.
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":1,\"table\":\"a\"}");
		// A different room closes room 1's record as unfinished and opens room 2, which the finish
		// below completes.
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":2,\"table\":\"b\"}");
		callNative(GSDataClientNative.class, "setGameFinish", "{\"score\":9}");
		startCollector();

		// the second room's start publishes the first record, so the two come in two batches
		await(() -> events(collector, "game_record").size() == 2);
		List<Map<String, Object>> records = events(collector, "game_record");
		Map<String, Object> left = records.get(0);
		assertEquals("a", section(left, "event", "table"));
		assertEquals(false, section(left, "event", "status"));
		assertEquals(0L, section(left, "event", "duration"));
		Map<String, Object> finished = records.get(1);
		assertEquals("b", section(finished, "event", "table"));
		assertEquals(true, section(finished, "event", "status"));
		assertEquals(9L, section(finished, "event", "score"));
		assertNotNull(section(finished, "event", "end_time"));
		assertNull(section(finished, "event", "START_TIME"));
	}

	@Test
	public void purchaseFlagsRecordOnlyZeroAndOne() throws Exception {
		start();
		// Only flags 0 and 1 record an event. Flag 2 adds nothing, so together with app_launch the
		// collector receives exactly 3 events.
		GSDataClientNative.setPurchaseFlag(0);
		GSDataClientNative.setPurchaseFlag(1);
		GSDataClientNative.setPurchaseFlag(2);
		startCollector();

		awaitEvent(collector, "purchase_cancel");
		awaitEvent(collector, "purchase");
		assertEquals(3, collector.events.size());
	}

	@Test
	public void durationsCountEachRunningPeriodAndSessionRestartsAfter31s() throws Exception {
		start();
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":1}");
		long pausedAt = System.currentTimeMillis();
		DataClientCore.onPause(pausedAt);
		// A 30 s gap keeps the session open; the 31 s gap that follows ends it, so exactly one
		// session event is closed.
		resume(pausedAt + 30000L);
		DataClientCore.onPause(pausedAt + 31000L);
		resume(pausedAt + 62000L);
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":2}");
		startCollector();

		// the closed session is published with the first room's record
		long duration = (Long) section(awaitEvent(collector, "game_record"), "event", "duration");
		// Only running time counts: the brief run before the first pause plus the 1000 ms from
		// T+30 s to T+31 s. The pauses are excluded, hence at least 1000 ms and well under the 62
		// s span.
		assertTrue(duration >= 1000L && duration < 6000L);
		List<Map<String, Object>> sessions = events(collector, "session");
		assertEquals(1, sessions.size());
		duration = (Long) section(sessions.get(0), "event", "duration");
		assertTrue(duration >= 1000L && duration < 6000L);
		assertNull(section(sessions.get(0), "event", "END_TIME"));
	}

	/** GSDataClient.onResume with a given time. */
	private static void resume(long time) throws Exception {
		DataClientCore.onResume(time);
		callNative(GSDataClient.class, "onResumeSession", time);
	}

	@Test
	public void storeSurvivesRestartAndCorruptStoreStartsEmpty() throws Exception {
		start();
		GSDataClient.addEvent("queued");
		// onPause writes the queue to the store, so the restarted SDK sends the queued event
		// together with both launches.
		GSDataClient.onPause();
		GSDataClient.onDestroy();
		start();
		startCollector();
		awaitEvent(collector, "queued");
		assertEquals(2, events(collector, "app_launch").size());
		GSDataClient.onDestroy();
		collector.stop();

		Files.write(storeFile().toPath(), "{corrupt".getBytes(StandardCharsets.UTF_8));
		start();
		startCollector();
		awaitEvent(collector, "app_launch");
		// Store content that cannot be parsed is dropped, so only the new launch arrives.
		assertEquals(1, collector.events.size());
	}

	@Test
	public void sendingWaitsForGameRecordAndKeepsFailedBatch() throws Exception {
		start();
		// the game's start publishes app_launch; what is queued during the game is held
		callNative(GSDataClientNative.class, "setRoomID", "{\"room_id\":3}");
		GSDataClient.addEvent("in_game");
		startCollector();
		awaitEvent(collector, "app_launch");
		// After a short wait only app_launch has arrived; in_game stays queued while the room is
		// open.
		Thread.sleep(500);
		assertEquals(1, collector.events.size());

		// the collector goes down: the next cycle publishes the batch and fails to send it
		collector.stop();
		callNative(GSDataClientNative.class, "setGameFinish", "{\"score\":1}");
		// The second log line marks the cycle that packed the finished game's batch while the
		// collector was down.
		await(() -> logged("consumerQueue to pack") == 2);
		Thread.sleep(500);

		startCollector();
		// The batch whose send failed is kept, and a later cycle delivers it once the collector is
		// back.
		awaitEvent(collector, "game_record");
		awaitEvent(collector, "in_game");
		GSDataClient.onPause();
		List<?> store = (List<?>) JSONValue.parse(new String(Files.readAllBytes(storeFile().toPath()), StandardCharsets.UTF_8));
		assertEquals(2, store.size());
	}

	@Test
	public void onDestroyBeforeClockIsSetStopsSender() throws Exception {
		// Destroying the SDK before the clock is set must end the sender thread: it logs its clock
		// attempt once and never reaches mainLoop.
		start();
		GSDataClient.onDestroy();
		await(() -> logged("initThread time") == 1);
		Thread.sleep(500);
		assertEquals(0, logged("mainLoop"));
	}

	@Test
	public void dumpsWriteStoreAndPropertiesToLog() throws Exception {
		start();
		// login queues an event beside app_launch, hence a queue size of 2. The dumps are logged
		// at DEBUG level.
		GSDataClient.login("acc-7");
		GSDataClient.printCacheStore();
		GSDataClient.printGlobalProperties();

		String dump = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSDataClient")) {
			dump += item.type == Log.DEBUG ? item.msg + "\n" : "";
		}
		assertTrue(dump.contains("producerQueue SIZE : 2"));
		assertTrue(dump.contains("\"event\":\"login\""));
		assertTrue(dump.contains("GlobalProperties : ") && dump.contains("\"account_id\":\"acc-7\""));
	}
}
