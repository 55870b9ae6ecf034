/*
 * Stand-in for the servers that the app talks to, none of which can be had here: the channel API
 * (the catalogue, encrypted on each request as Security.decrypt undoes it, and a plain status),
 * the FPT token link, the pages that type 3 and 4 streams scrape, the streams and the channel
 * icons. One HTTPS server on port 443 answers for channels.example, which runs point at this
 * machine (stubs/hosts); its certificate is the self-signed one that the build makes. It serves
 * the files under stubs/server/data, paces each stream out in ten parts as a live source does (one
 * whose name ends in "-drop" breaks off halfway, as a source that goes down does), and records each
 * stream asked for and each other request that fails.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

	/** The key that ChannelJsonParse and RegisterJsonParse decrypt with. */
	private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	private static final Path DATA = Paths.get("stubs/server/data");
	private static StandInServer running;

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Each stream asked for and each other request that fails, in order, as "path?query status". */
	public final List<String> streams = new CopyOnWriteArrayList<>();

	/** Starts the server once; later calls return the one running. */
	public static synchronized StandInServer start() throws Exception {
		if (running == null) {
			running = new StandInServer();
		}
		return running;
	}

	private StandInServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance(
				new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// A thread for each connection: under Conscrypt a handshake in progress holds up the next
		// connection.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.startsWith("/api/v1/tv_category_v2/")) {
			send(exchange, 200, encrypt(Files.readAllBytes(DATA.resolve("catalogue.json"))));
		} else if (path.equals("/api/v1/status")) {
			send(exchange, 200, ("{\"status\":\"ok\",\"tokens\":" + tokens.size() + "}")
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/v1/token")) {
			String st = exchange.getRequestHeaders().getFirst("st");
			String e = exchange.getRequestHeaders().getFirst("e");
			if (st == null || e == null) {
				send(exchange, 401, new byte[0]);
				return;
			}
			// Letters only: the app rewrites each "500" or "1000" in a stream path, token included.
			String token = new Random().ints(24, 'a', 'z' + 1).collect(StringBuilder::new,
					StringBuilder::appendCodePoint, StringBuilder::append).toString();
			tokens.add(token);
			// Headers would write the name as "X-token"; the app looks for "X-TOKEN" as the link
			// sends it, so the name goes into the map beneath as it is.
			Field names = Headers.class.getDeclaredField("map");
			names.setAccessible(true);
			((Map<String, List<String>>) names.get(exchange.getResponseHeaders()))
					.put("X-TOKEN", List.of(token));
			send(exchange, 200, new byte[0]);
		} else {
			Path file = DATA.resolve(path.substring(1));
			boolean stream = path.startsWith("/live/") || path.startsWith("/fptplay/");
			int status = !Files.isRegularFile(file) ? 404
					: path.startsWith("/fptplay/") && !tokens.contains(token(query)) ? 403 : 200;
			if (stream || status != 200) {
				streams.add(path + (query == null ? "" : "?" + query) + " " + status);
			}
			if (status != 200) {
				send(exchange, status, new byte[0]);
			} else if (stream) {
				sendPaced(exchange, Files.readAllBytes(file), path.contains("-drop."));
			} else {
				String type = URLConnection.guessContentTypeFromName(path);
				if (type != null) {
					exchange.getResponseHeaders().add("Content-Type", type);
				}
				send(exchange, 200, Files.readAllBytes(file));
			}
		}
	}

	/** The value of "token" in a stream's query, as playVideo appends token_fpt. */
	private static String token(String query) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("token=")) {
				return pair.substring("token=".length());
			}
		}
		return "";
	}

	private static byte[] encrypt(byte[] plain) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encode(cipher.doFinal(plain));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	/** Sends the body in ten parts; one that drops sends half of them, then closes short. */
	private static void sendPaced(HttpExchange exchange, byte[] body, boolean drop) throws Exception {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		int part = (body.length + 9) / 10;
		for (int from = 0; from < (drop ? body.length / 2 : body.length); from += part) {
			Thread.sleep(50);
			out.write(body, from, Math.min(part, body.length - from));
			out.flush();
		}
	}
}
