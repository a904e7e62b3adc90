/*
 * The helpers share no state: each poll re-reads the collector's event list, and an event's name
 * is the event field of its base section. await polls every 50 ms and fails the test after 25 s;
 * awaitEvent builds on it to wait for the sender thread. callNative invokes a method by name with
 * a null target, which works only for static methods.
 */
package com.sylelor.sdk;

import static org.junit.Assert.assertTrue;

import collector.DataCollector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the collector stand-in, waits for what reaches it, and calls the engine's entry points. */
public final class TestSupport {
	/** The build's key file is both the collector's key store and the client's trust store. */
	public static DataCollector startCollector() throws Exception {
		return new DataCollector(System.getProperty("javax.net.ssl.trustStore"),
				System.getProperty("javax.net.ssl.trustStorePassword"));
	}

	/** Waits past two cycles of the sender thread (10 s each). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> events(DataCollector collector, String name) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object event : collector.events) {
			// Every received event must carry a base map; one without it throws a
			// NullPointerException here.
			Map<String, Object> base = (Map<String, Object>) ((Map<String, Object>) event).get("base");
			if (name.equals(base.get("event"))) {
				found.add((Map<String, Object>) event);
			}
		}
		return found;
	}

	public static Map<String, Object> awaitEvent(DataCollector collector, String name) throws InterruptedException {
		await(() -> !events(collector, name).isEmpty());
		// Gives the earliest arrival with that name.
		return events(collector, name).get(0);
	}

	/** Calls a private static entry point as the engine's JNI does. */
	public static void callNative(Class<?> type, String name, Object... args) throws Exception {
		// Matching is by name only, so among overloads the first one that getDeclaredMethods lists
		// is called.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	@SuppressWarnings("unchecked")
	public static Object section(Map<String, Object> event, String section, String key) {
		return ((Map<String, Object>) event.get(section)).get(key);
	}
}
