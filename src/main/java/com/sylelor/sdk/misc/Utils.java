/*
 * Shared helpers for the SDK: logging under one tag, CRC32 of UTF-8 text, dot-path lookup in
 * nested maps, JSON conversion to and from text and bytes, and file I/O that reports failure by a
 * log line or a null. It also keeps a clock corrected to the server's Date header. getTimeMillis
 * adds an offset of 0 until setTimeMillis has succeeded once, so before that it returns local time
 * unchanged.
 */
package com.sylelor.sdk.misc;

import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

/**
 * JSON goes through json-simple, so whole numbers come back as Long and maps and lists stay
 * mutable.
 */
public class Utils {
	private static final String TAG = "GSDataClient";

	// server time minus local time, set by setTimeMillis
	private static long timeOffset;

	public static void Log(int priority, String msg) {
		android.util.Log.println(priority, TAG, msg);
	}

	/**
	 * The unsigned 32-bit checksum comes back as a long from 0 to 4294967295, so it is never
	 * negative.
	 */
	public static long Crc32(String value) {
		CRC32 crc32 = new CRC32();
		crc32.update(value.getBytes(StandardCharsets.UTF_8));
		return crc32.getValue();
	}

	/**
	 * Walks a dot path such as "event.END_TIME". A missing step gives null.
	 */
	@SuppressWarnings("unchecked")
	public static Object getDeepObject(Map<String, Object> map, String path) {
		Object value = map;
		// split takes a regex, which is why the dot is escaped; a path without dots is a single
		// lookup.
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	public static String JSONEncode(Object object) {
		return JSONValue.toJSONString(object);
	}

	/**
	 * Text that is no JSON gives null.
	 */
	public static Object JSONDecode(String json) {
		return JSONValue.parse(json);
	}

	public static Object JSONClone(Object object) {
		return JSONDecode(JSONEncode(object));
	}

	/**
	 * Pack and unpack are inverses over UTF-8 bytes; unpacking bytes that are not JSON gives null,
	 * as JSONDecode does.
	 */
	public static byte[] JSONPack(Object object) {
		return JSONEncode(object).getBytes(StandardCharsets.UTF_8);
	}

	public static Object JSONUnpack(byte[] data) {
		return JSONDecode(new String(data, StandardCharsets.UTF_8));
	}

	public static void writeFile(File file, byte[] data) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			// Priority 6 is Android's ERROR level. The failure is only logged, and the caller gets
			// no signal.
			Log(6, "writeFile " + file + " : " + e);
		}
	}

	/**
	 * Gives null when the file is missing or can't be read.
	 */
	public static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Takes the server time from the Date header of a request to the collector's host and keeps
	 * its offset to the local clock. Any failure gives false.
	 */
	public static boolean setTimeMillis(int timeoutMs) {
		try {
			URL url = new URL("https://" + DataClientCore.SERVER_HOST + "/");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setRequestMethod("HEAD");
			// getDate sends the HEAD request and reads the Date header. It gives 0 when the header
			// is absent, and the check below treats that as failure.
			long serverTime = connection.getDate();
			long localTime = System.currentTimeMillis();
			connection.disconnect();
			if (serverTime == 0) {
				return false;
			}
			// Example: a server time of 10,000 and a local time of 9,400 give an offset of 600, so
			// getTimeMillis(20,000) returns 20,600.
			timeOffset = serverTime - localTime;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static long getTimeMillis(Long localTime) {
		return localTime + timeOffset;
	}
}
