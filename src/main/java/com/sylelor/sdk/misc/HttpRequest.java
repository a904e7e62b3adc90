/*
 * Sends one HTTPS request per execute call and reports only whether the status code was 2xx.
 * Opening the connection, writing the body and reading the status run in that order. Any exception
 * along the way, including a non-HTTPS URL failing the cast, makes execute return false.
 */
package com.sylelor.sdk.misc;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {
	/**
	 * Both timeouts are 30 s, in milliseconds.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	private static final int DEFAULT_READ_TIMEOUT = 30000;

	public HttpRequest() {
	}

	public boolean execute(URL url, String method, byte[] body, Proxy proxy) {
		try {
			HttpsURLConnection connection = openConnection(url, proxy);
			sendRequest(connection, url, method, body, proxy);
			return readResponse(connection);
		} catch (Exception ex) {
			// SDK can't handle exception , just fail , try next time
		}
		return false;
	}

	private HttpsURLConnection openConnection(URL url, Proxy proxy) throws IOException {
		HttpsURLConnection result;

		if (proxy != null) {
			result = (HttpsURLConnection) url.openConnection(proxy);
		} else {
			result = (HttpsURLConnection) url.openConnection();
		}

		result.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		result.setReadTimeout(DEFAULT_READ_TIMEOUT);

		return result;
	}

	private void sendRequest(HttpsURLConnection connection, URL url, String method, byte[] body, Proxy proxy)
			throws IOException {
		connection.setRequestMethod(method);
		// A null body sends no output; setDoOutput must come before getOutputStream.
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}
	}

	private boolean readResponse(HttpsURLConnection connection) throws IOException {
		// getResponseCode completes the request and waits for the reply.
		int statusCode = connection.getResponseCode();
		return isSuccessCode(statusCode);
	}

	private boolean isSuccessCode(int statusCode) {
		// Integer division: 204 / 100 is 2, so success; 301 / 100 is 3, so failure.
		return statusCode / 100 == 2;
	}

}
