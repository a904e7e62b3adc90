/*
 * Stand-in for the data collector server (data-collector.example), which can't be had here.
 * HTTPS on 127.0.0.1:443 with the key that the build makes; stubs/hosts points the name here.
 * Any request is answered, with the Date header that sets the SDK's clock. A POST to
 * /1.0/projects/<app>/events/<mid> has its body unpacked, and each event is kept and printed as
 * one line; a body that is no JSON list gets 400.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONValue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DataCollector {
	private static final String EVENTS_PATH = "/1\\.0/projects/[^/]+/events/[^/]+";

	/** Each event received, and beside it at the same index the path it was posted to. */
	public final List<Object> events = new CopyOnWriteArrayList<Object>();
	public final List<String> paths = new CopyOnWriteArrayList<String>();

	private final HttpsServer server;

	public DataCollector(String keyStoreFile, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod())) {
			status = 404;
			if (path.matches(EVENTS_PATH)) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Object batch = JSONValue.parse(new String(body, StandardCharsets.UTF_8));
				status = 400;
				if (batch instanceof List) {
					List<?> batchEvents = (List<?>) batch;
					for (Object event : batchEvents) {
						System.out.println("collector " + path + " " + JSONValue.toJSONString(event));
					}
					// a batch is kept whole at once, paths first, so a reader never sees part of it
					paths.addAll(Collections.nCopies(batchEvents.size(), path));
					events.addAll(batchEvents);
					status = 200;
				}
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
