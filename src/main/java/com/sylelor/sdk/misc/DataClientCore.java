/*
 * Runs a background sender for analytics events. The protected builders create event maps, and
 * publishQueue moves produced events from producerQueue into a new batch. It converts their times
 * with Utils.getTimeMillis, stamps one package_id on the batch and appends it to store. store
 * holds cacheQueue at index 0, producerQueue at index 1 and pending batches from index 2 on; it is
 * written to a file on pause and read back in onCreate. The worker thread posts the oldest batch
 * and removes it only after a 2xx response. onCreate must run first, since it creates every shared
 * field.
 */
package com.sylelor.sdk.misc;

import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class DataClientCore {
	/**
	 * Byte budget for one mainLoop pass: once the packed bodies sent in the pass add up to 5,000
	 * or more, the pass ends and the rest wait for the next tick.
	 */
	private static final int BATCH_SEND_SIZE = 5 * 1000;
	private static final String SDK_VERSION = "0.0.2";
	static final String SERVER_HOST = "data-collector.example";
	/**
	 * Pause between mainLoop passes, in milliseconds (10 s).
	 */
	private static final int SDK_THREAD_INTERVAL = 10 * 1000;
	/**
	 * Position in store of the oldest pending batch; positions 0 and 1 hold cacheQueue and
	 * producerQueue, so batches start here.
	 */
	private static final int CONSUMER_INDEX = 2;

	protected static final int SESSION_EXPIRE_TIME = 30 * 1000;

	/**
	 * Bookkeeping keys kept inside a duration event's event map beside start_time, end_time and
	 * duration; START_TIME marks when the current running stretch began.
	 */
	protected static final String START_TIME = "START_TIME";
	protected static final String END_TIME = "END_TIME";
	protected static final String IS_RUNNING = "IS_RUNNING";

	private static Thread sdkThread;
	private static URL url;
	private static HttpRequest httpRequest;
	protected static GlobalProperties globalProperties;

	private static String logFilePath;
	private static String logFileName;
	protected static List<Object> producerQueue;
	protected static Map<String, Object> cacheQueue;
	/**
	 * Persisted root list: [cacheQueue, producerQueue, batch, batch, ...], wrapped by
	 * Collections.synchronizedList.
	 */
	private static List<Object> store;

	/**
	 * False from onPause until onResume; while false, publishQueue, peekQueue and removeQueue do
	 * nothing, so no batch is built or sent.
	 */
	private static Boolean isRunning;

	public static void onCreate() {
		logFilePath = DeviceContext.context.getFilesDir().getAbsolutePath() + "/sdk_data";
		logFileName = "log";

		globalProperties = new GlobalProperties();
		httpRequest = new HttpRequest();

		// If the URL cannot be built, url stays null, every execute call then returns false, and
		// batches stay queued.
		try {
			url = new URL(String.format(
					"https://%s/1.0/projects/%s/events/%s",
					SERVER_HOST,
					DeviceContext.getAppId(),
					Utils.Crc32(DeviceContext.getMachineId())
			));
		} catch (Exception e) {
		}

		isRunning = true;
		// Must run before the thread starts, because mainLoop and publishQueue read store and the
		// two queues.
		readStoreFromFile();
		Utils.Log(Log.INFO, "readStoreFromFile : " + Utils.JSONEncode(store));

		sdkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks until Utils.setTimeMillis succeeds, so no batch is published or sent
				// before that.
				initThread();
				while (!Thread.currentThread().isInterrupted()) {
					try {
						mainLoop();
						Thread.sleep(SDK_THREAD_INTERVAL);
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the while condition sees it and the
						// thread ends.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		sdkThread.start();
	}

	public static void onResume(Long time) {
		isRunning = true;
		// START_TIME is reset and each event runs again, so the next pause counts from this resume.
		onResumeDurationEvent(time);
	}

	public static void onPause(Long time) {
		// Cleared first, so the worker stops peeking and removing batches while the paused state
		// is saved.
		isRunning = false;
		onPauseDurationEvent(time);
		// Saves store with unsent batches and the paused cached events, so the next onCreate
		// reloads them.
		writeStoreToFile();
	}

	public static void onDestroy() {
		// Ends the worker loop; sdkThread is null unless onCreate ran first.
		sdkThread.interrupt();
	}

	private static void initThread() {
		Utils.Log(Log.INFO, "initThread");
		long st = System.currentTimeMillis();
		// retry until the time is set, or until onDestroy interrupts the thread
		while (!Thread.currentThread().isInterrupted() && !Utils.setTimeMillis(5 * 1000)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		long et = System.currentTimeMillis();
		Utils.Log(Log.INFO, "initThread time : " + (et - st));
	}

	/**
	 * Sends pending batches oldest first. A pass stops when none is left, a post fails (the batch
	 * stays for the next pass), removal returns null because the app paused, or the bytes sent
	 * reach BATCH_SEND_SIZE. Example: bodies of 3,000 and 2,500 bytes give 5,500 >= 5,000, so the
	 * pass ends after the second.
	 */
	private static void mainLoop() {
		Utils.Log(Log.INFO, "mainLoop");

		boolean result;
		List<Object> q;
		byte[] requestData;
		int totalSendSize = 0;

		// push producer queue to consumer queue
		publishQueue();

		while (true) {
			q = (List<Object>) peekQueue();
			if (q == null) {
				return;
			}

			Utils.Log(Log.INFO, "consumerQueue to pack : " + Utils.JSONEncode(q));
			requestData = Utils.JSONPack(q);
			totalSendSize += requestData.length;

			// The null last argument means no proxy.
			result = httpRequest.execute(url, "POST", requestData, null);
			if (result) {
				// call remove if we have response of previous request
				q = (List<Object>) removeQueue();
				if (q == null) {
					return;
				}
			} else {
				return;
			}
			if (totalSendSize >= BATCH_SEND_SIZE) {
				return;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected synchronized static void publishQueue() {
		if (!isRunning || producerQueue.size() == 0) {
			return;
		}

		// move the produced events into a new consumer batch only while the session is the only cached event
		if (cacheQueue.size() <= 1 && cacheQueue.containsKey("session")) {
			// A shallow copy: clearing producerQueue below leaves the batch intact, while the
			// event maps inside are shared and edited in place.
			List<Object> consumerQueue = new ArrayList<Object>(producerQueue);
			String packageId = UUID.randomUUID().toString();

			for (Object object : consumerQueue) {
				Map<String, Object> eventLog = (Map<String, Object>) object;
				Map<String, Object> base = (Map<String, Object>) eventLog.get("base");
				// Each recorded time is replaced by Utils.getTimeMillis of it; start_time and
				// end_time only when present.
				base.put("timestamp", Utils.getTimeMillis((Long) base.get("timestamp")));
				base.put("package_id", packageId);
				Map<String, Object> event = (Map<String, Object>) eventLog.get("event");
				if (event.containsKey("start_time")) {
					event.put("start_time", Utils.getTimeMillis((Long) event.get("start_time")));
				}
				if (event.containsKey("end_time")) {
					event.put("end_time", Utils.getTimeMillis((Long) event.get("end_time")));
				}
				// An event with no fields of its own is dropped, so only base and the global
				// sections are posted.
				if (event.isEmpty()) {
					eventLog.remove("event");
				}
			}

			// Appended at the end, so batches go out in creation order from CONSUMER_INDEX.
			store.add(consumerQueue);
			producerQueue.clear();
		}
	}

	private synchronized static Object peekQueue() {
		if (isRunning && store.size() > CONSUMER_INDEX) {
			return store.get(CONSUMER_INDEX);
		} else {
			return null;
		}
	}

	private synchronized static Object removeQueue() {
		if (isRunning && store.size() > CONSUMER_INDEX) {
			return store.remove(CONSUMER_INDEX);
		} else {
			return null;
		}
	}

	private synchronized static void writeStoreToFile() {
		File file = new File(logFilePath, logFileName);
		byte[] data = Utils.JSONPack(store);
		Utils.writeFile(file, data);
	}

	@SuppressWarnings("unchecked")
	private synchronized static void readStoreFromFile() {
		File file = new File(logFilePath, logFileName);
		byte[] contentArray = Utils.readFile(file);

		try {
			store = (List<Object>) Utils.JSONUnpack(contentArray);
			// After wrapping, cacheQueue and producerQueue are the same objects as store's first
			// two entries, so changes to them are saved with store.
			store = Collections.synchronizedList(store);
			cacheQueue = (Map<String, Object>) store.get(0);
			producerQueue = (List<Object>) store.get(1);
		} catch (Exception e) {
			store = Collections.synchronizedList(new ArrayList<Object>());
			cacheQueue = new HashMap<String, Object>();
			producerQueue = new ArrayList<Object>();
			store.add(cacheQueue);
			store.add(producerQueue);
		}
	}

	/**
	 * Builds {base, device, application, member if set, event}. A user map holding device, member,
	 * application or event is merged by section: an existing section gets the user values put over
	 * it, other keys are added as they are. Any other map becomes the event section, e.g.
	 * {"level": 3} gives event={"level": 3}.
	 */
	protected static Map<String, Object> buildBaseEvent(String eventName, Map<String, Object> eventLog) {
		Map<String, Object> newEventLog = new HashMap<>();
		Map<String, Object> base = new HashMap<>();
		base.put("event", eventName);
		base.put("version", SDK_VERSION);
		base.put("timestamp", System.currentTimeMillis());
		base.put("timezone", TimeZone.getDefault().getID());
		newEventLog.put("base", base);

		// Refreshes network_type before the snapshot is taken.
		globalProperties.updateMutableProps();
		newEventLog.putAll(globalProperties.getSnapshot());

		if (eventLog != null && !eventLog.isEmpty()) {
			// The second layer is belongs to device, event, member, application
			if (eventLog.containsKey("device") || eventLog.containsKey("member") ||
					eventLog.containsKey("application") || eventLog.containsKey("event")) {
				for (Map.Entry<String, Object> entry : eventLog.entrySet()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> value = (Map<String, Object>) newEventLog.get(entry.getKey());
					if (value != null) {
						// ignore old value when set property multiple time
						value.putAll((Map<String, Object>) entry.getValue());
					} else {
						newEventLog.put(entry.getKey(), entry.getValue());
					}
				}
			} else {
				newEventLog.put("event", eventLog);
			}
		}

		// Every built event has an event map, which publishQueue and the duration handlers read.
		if (!newEventLog.containsKey("event")) {
			Map<String, Object> event = new HashMap<>();
			newEventLog.put("event", event);
		}

		return newEventLog;
	}

	/**
	 * onPauseDurationEvent later adds the time since START_TIME to duration and sets end_time.
	 */
	protected static Map<String, Object> buildDurationEvent(String eventName, Map<String, Object> eventLog) {
		// duration events are updated on resume/pause
		Map<String, Object> newEventLog = buildBaseEvent(eventName, eventLog);
		@SuppressWarnings("unchecked")
		Map<String, Object> event = (Map<String, Object>) newEventLog.get("event");

		long time = System.currentTimeMillis();
		event.put("start_time", time);
		event.put("duration", 0L);
		event.put(START_TIME, time);
		event.put(IS_RUNNING, true);
		return newEventLog;
	}

	/**
	 * Sets START_TIME and IS_RUNNING on every cached event, whatever its earlier state.
	 */
	private synchronized static void onResumeDurationEvent(Long time) {
		for (Map.Entry<String, Object> entry : cacheQueue.entrySet()) {
			Map<String, Object> event = (Map<String, Object>) Utils.getDeepObject((Map<String, Object>) entry.getValue(), "event");
			event.put(START_TIME, time);
			event.put(IS_RUNNING, true);
		}
	}

	/**
	 * Only running events change, so a second pause adds nothing. Example: duration 1,000,
	 * START_TIME 5,000 and a pause at 9,000 give duration 5,000 and end_time 9,000. Each cached
	 * value needs duration, START_TIME and IS_RUNNING, or the unboxing throws.
	 */
	private synchronized static void onPauseDurationEvent(Long time) {
		for (Map.Entry<String, Object> entry : cacheQueue.entrySet()) {
			Map<String, Object> event = (Map<String, Object>) Utils.getDeepObject((Map<String, Object>) entry.getValue(), "event");
			if ((Boolean) event.get(IS_RUNNING)) {
				event.put("duration", (Long) event.get("duration") + time - (Long) event.get(START_TIME));
				event.put("end_time", time);
				event.put(END_TIME, time);
				event.put(IS_RUNNING, false);
			}
		}
	}

	/**
	 * Debug dump; the peeked batch is null when paused or when no batch is pending.
	 */
	public static void printCacheStore() {
		Utils.Log(Log.DEBUG, "store SIZE : " + store.size());
		Utils.Log(Log.DEBUG, "cacheQueue SIZE : " + cacheQueue.size());
		Utils.Log(Log.DEBUG, "producerQueue SIZE : " + producerQueue.size());
		Utils.Log(Log.DEBUG, "store : " + Utils.JSONEncode(store));
		Utils.Log(Log.DEBUG, "cacheQueue : " + Utils.JSONEncode(cacheQueue));
		Utils.Log(Log.DEBUG, "producerQueue : " + Utils.JSONEncode(producerQueue));
		Utils.Log(Log.DEBUG, "peek consumerQueue : " + Utils.JSONEncode(peekQueue()));
	}

	public static void printGlobalProperties() {
		Utils.Log(Log.DEBUG, "GlobalProperties : " + Utils.JSONEncode(globalProperties.getSnapshot()));
	}
}
