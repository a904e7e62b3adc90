/*
 * Feeds an event pipeline built on DataClientCore: lifecycle calls, logins and game records become
 * event maps added to the inherited producerQueue. Timed events (session and game_record) are kept
 * in cacheQueue under their key from start to end. On each start the running duration resumes;
 * endEvent strips the timing fields, enqueues the event and uncaches it. onCreate must run first
 * because it sets the DeviceContext the rest reads.
 */
package com.sylelor.sdk;

import android.content.Context;
import android.util.Log;

import com.sylelor.sdk.misc.DataClientCore;
import com.sylelor.sdk.misc.DeviceContext;
import com.sylelor.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

public class GSDataClient extends DataClientCore {
	public static void onCreate(Context context, String machineId) {
		Utils.Log(Log.INFO, "---------------onCreate----------------");
		
		// Context and machine id are assigned before any DeviceContext getter below runs.
		DeviceContext.context = context;
		DeviceContext.machineId = machineId;
		
		DataClientCore.onCreate();
		
		Map<String, Object> device = new HashMap<String, Object>();
		device.put("id_type", DeviceContext.getMachineIdType());
		device.put("mid_crc32", Utils.Crc32(DeviceContext.getMachineId()));

		device.put("imei_id", DeviceContext.getIMEI());
		device.put("serial_id", DeviceContext.getSerialId());
		device.put("android_id", DeviceContext.getAndroidId());
		device.put("os_product", DeviceContext.getOSProduct());
		device.put("os_device", DeviceContext.getOSDevice());
		device.put("country_code_sim", DeviceContext.getSIMCountry());
		
		Map<String, Object> eventLog = new HashMap<String, Object>();
		eventLog.put("device", device);
		GSDataClient.addEvent("app_launch", eventLog);
	}

	public static void onResume() {
		Utils.Log(Log.INFO, "---------------onResume----------------");
		
		long currentTime = System.currentTimeMillis();
		DataClientCore.onResume(currentTime);
		onResumeSession(currentTime);
	}

	public static void onPause() {
		Utils.Log(Log.INFO, "---------------onPause----------------");
		
		long currentTime = System.currentTimeMillis();
		DataClientCore.onPause(currentTime);
	}
	
	public static void onDestroy() {
		Utils.Log(Log.INFO, "---------------onDestroy----------------");
		
		DataClientCore.onDestroy();
	}

	public static void addEvent(String eventKey) {
		addEvent(eventKey, buildBaseEvent(eventKey, null));
	}

	@SuppressWarnings("unchecked")
	public static void addEvent(String eventKey, Map<String, Object> eventLog) {
		// A map already carrying base is queued as given; otherwise buildBaseEvent wraps it, so
		// callers may pass raw properties.
		if(!eventLog.containsKey("base")) {
			eventLog = buildBaseEvent(eventKey, eventLog);
		}
		
		synchronized(producerQueue) {
			producerQueue.add(eventLog);
		}
	}

	public static synchronized void startEvent(String eventKey, Map<String, Object> properties) {
		// The queue is published before the new timed event is cached, and a second start with the
		// same key replaces the cached entry.
		publishQueue();
		Map<String, Object> eventLog = buildDurationEvent(eventKey, properties);
		cacheQueue.put(eventKey, eventLog);
	}

	@SuppressWarnings("unchecked")
	public static synchronized void endEvent(String eventKey, Map<String, Object> eventLog, Boolean update) {
		long currentTime = System.currentTimeMillis();
		
		Map<String, Object> event = (Map<String, Object>) Utils.getDeepObject(eventLog, "event");
		// With update, the time since START_TIME is added to the stored duration: duration 5000
		// with start 1000 and now 4000 becomes 8000, and end_time becomes 4000.
		if (update) {
			Long duration = (Long)event.get("duration");
			long from = (Long)event.get(START_TIME);
			duration += currentTime - from;
			event.put("duration", duration);
			event.put("end_time", currentTime);
		}
		
		// The timing fields exist only while the event is cached, so they are removed before it is
		// queued.
		event.remove(START_TIME);
		event.remove(END_TIME);
		event.remove(IS_RUNNING);
		
		producerQueue.add(eventLog);
		cacheQueue.remove(eventKey);
	}
	
	@SuppressWarnings("unchecked")
	private static synchronized void onResumeSession(Long currentTime) {
		// The do-while(false) is only a block to break out of: a live session is resumed in place,
		// an expired one is closed unchanged and falls through to a new start.
		Map<String, Object> eventLog = (Map<String, Object>)cacheQueue.get("session");
		do {
			if (eventLog != null) {
				if(!isSessionExpire(eventLog, currentTime)) {
					Map<String, Object> event = (Map<String, Object>) eventLog.get("event");
					event.put(START_TIME, currentTime);
					event.put(IS_RUNNING, true);
					return;
				}
				
				endEvent("session", eventLog, false);
				break;
			}
		} while(false);
		
		startEvent("session", null);
	}
	
	// a session paused for more than 30 seconds counts as expired
	private static boolean isSessionExpire(Map<String, Object> eventLog, Long currentTime) {
		Long endTime = (Long)Utils.getDeepObject(eventLog, "event.END_TIME");
		// The comparison is strict, so a gap exactly equal to SESSION_EXPIRE_TIME still counts as
		// the same session.
		return (currentTime - endTime) > SESSION_EXPIRE_TIME;
	}

	@SuppressWarnings("unchecked")
	public static void login(String accountID) {
		globalProperties.updateAccountId(accountID);
		addEvent("login");
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized void gameStart(String jsonString) {
		// The same room_id as the cached game record resumes it; a different room closes the old
		// record without adding time and starts a new one with status false.
		Map<String, Object> eventLog = (Map<String, Object>)Utils.JSONDecode(jsonString);
		do {
			Map<String, Object> preEventLog = (Map<String, Object>)cacheQueue.get("game_record");
			if (preEventLog != null) {
				Object preRoomID = Utils.getDeepObject(preEventLog, "event.room_id");
				Object currentRoomID = eventLog.get("room_id");
				if (preRoomID.equals(currentRoomID)) {
					Map<String, Object> event = (Map<String, Object>) preEventLog.get("event");
					event.put(START_TIME, System.currentTimeMillis());
					event.put(IS_RUNNING, true);
					return;
				}
				
				endEvent("game_record", preEventLog, false);
				break;
			}
		} while(false);
		
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.putAll(eventLog);
		properties.put("status", false);
		startEvent("game_record", properties);
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized void gameFinish(String jsonString) {
		// A game_record must already be cached; the finish JSON is merged into its event, status
		// is set to true and the elapsed time is added before it is queued.
		Map<String, Object> eventLog = (Map<String, Object>)Utils.JSONDecode(jsonString);
		Map<String, Object> preEventLog = (Map<String, Object>)cacheQueue.get("game_record");
		Map<String, Object> event = (Map<String, Object>)preEventLog.get("event");
		event.putAll(eventLog);
		event.put("status", true);

		endEvent("game_record", preEventLog, true);
	}

	public static void sceneStart(String sceneName) {
		
	}

	public static void sceneEnd() {
		
	}
}
