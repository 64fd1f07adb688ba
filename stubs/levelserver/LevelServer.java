/*
 * Stand-in for the level server, which can't be had here. It serves a folder over HTTP with the
 * JDK's com.sun.net.httpserver, on 127.0.0.1:
 *   GET /status/<id>            200 when custom/<id>.zip exists, else 404
 *   GET /custom/<id>.plist|.zip the player's custom levels, put there by whoever tries it
 *   GET /packs                  the base name of each pack in packs/, one a line
 *   GET /packs/<file>           a pack's plist or zip
 * Anything else is 404. Start it alone: java stubs/levelserver/LevelServer.java PORT FOLDER
 */
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class LevelServer {

	/** Serves the folder on the port, 0 for any free one. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.startsWith("/status/")) {
			body = new File(folder, "custom/" + path.substring(8) + ".zip").isFile() ? new byte[0] : null;
		} else if (path.equals("/packs")) {
			StringBuilder list = new StringBuilder();
			String[] names = new File(folder, "packs").list();
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".plist")) {
					list.append(name, 0, name.length() - 6).append('\n');
				}
			}
			body = list.toString().getBytes(StandardCharsets.UTF_8);
		} else if ((path.startsWith("/custom/") || path.startsWith("/packs/")) && !path.contains("..")) {
			File file = new File(folder, path.substring(1));
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Level server on http://127.0.0.1:" + args[0] + "/");
	}
}
