/*
 * Stand-in for the DFU web API, a server that can't be had here: a small working server on the
 * JDK's com.sun.net.httpserver that serves the releases of a folder laid out as
 * FOLDER/<manufacturer>/<model>/<name>.zip, the last zip by name being a model's latest release.
 * Start: java stubs/dfu/DfuServer.java PORT FOLDER (port 0 takes any free one).
 */
package dfu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * DFU API on localhost: /token, /release/&lt;manufacturer&gt;/&lt;model&gt;/latest and /files/&lt;id&gt;
 */
public class DfuServer {

	private static final String ROOT = "/api/dfu/v1";

	private final HttpServer server;
	private final Path folder;
	// file id -> zip that it names
	private final Map<String, Path> files = new ConcurrentHashMap<>();

	public DfuServer(int port, Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ROOT + "/token", this::token);
		server.createContext(ROOT + "/release/", this::release);
		server.createContext(ROOT + "/files/", this::file);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		DfuServer server = new DfuServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("DFU API stand-in on http://localhost:" + server.getPort() + ROOT);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A body {"date":"yyyy-MM-ddTHH:mm:ss"} gets a new random token
	 */
	private void token(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (body.matches("\\s*\\{\\s*\"date\"\\s*:\\s*\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\"\\s*}\\s*")) {
			answer(exchange, 200, "\"token\":\"" + UUID.randomUUID() + "\"");
		} else {
			answer(exchange, 400, "\"message\":\"a date yyyy-MM-ddTHH:mm:ss is needed\"");
		}
	}

	/**
	 * The latest zip of /release/&lt;manufacturer&gt;/&lt;model&gt;/latest, as a file id; a known model
	 * with no zip has a null release
	 */
	private void release(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring((ROOT + "/release/").length()).split("/");
		Optional<Path> latest = Optional.empty();
		Path model = parts.length == 3 && parts[2].equals("latest") ? folder.resolve(parts[0]).resolve(parts[1]) : null;
		boolean known = model != null && Files.isDirectory(model);
		if (known) {
			try (Stream<Path> zips = Files.list(model)) {
				latest = zips.filter(path -> path.toString().endsWith(".zip")).max(Path::compareTo);
			}
		}
		if (latest.isPresent()) {
			String fileId = UUID.nameUUIDFromBytes(latest.get().toString().getBytes(StandardCharsets.UTF_8)).toString();
			files.put(fileId, latest.get());
			answer(exchange, 200, "\"release\":{\"file_id\":\"" + fileId + "\"}");
		} else if (known) {
			answer(exchange, 200, "\"release\":null");
		} else {
			answer(exchange, 404, "\"message\":\"no release found\"");
		}
	}

	/**
	 * The bytes of the zip that /files/&lt;id&gt; names
	 */
	private void file(HttpExchange exchange) throws IOException {
		Path zip = files.get(exchange.getRequestURI().getPath().substring((ROOT + "/files/").length()));
		if (zip == null) {
			answer(exchange, 404, "\"message\":\"unknown file\"");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		send(exchange, 200, Files.readAllBytes(zip));
	}

	/**
	 * Standard answer {"code":N,"data":{...}}, with N as the HTTP status too
	 */
	private static void answer(HttpExchange exchange, int code, String data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, code, ("{\"code\":" + code + ",\"data\":{" + data + "}}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
