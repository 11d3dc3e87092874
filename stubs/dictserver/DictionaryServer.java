/*
 * Stand-in for the dictionary download server, which can't be had here. It serves, on this
 * machine only, the zip that string dictweblocation names: one entry dict.db, the sample
 * dictionary that the build makes from dictionary.sql beside this file (target/dict.db).
 * Start it on its own with main, or from a test with start and stop.
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DictionaryServer {
	public static final int PORT = 8642;
	public static final String PATH = "/dict.zip";
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving http://localhost:" + PORT + PATH + " (Ctrl-C stops)");
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		final byte[] zip = zip(new File(System.getProperty("dictserver.db", "target/dict.db")));
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, zip.length);
				OutputStream body = exchange.getResponseBody();
				body.write(zip);
				body.close();
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	// The entry's time is fixed, so the same dict.db always gives the same zip.
	public static byte[] zip(File db) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bytes);
		ZipEntry entry = new ZipEntry("dict.db");
		entry.setTime(315532800000L);
		zout.putNextEntry(entry);
		zout.write(Files.readAllBytes(db.toPath()));
		zout.closeEntry();
		zout.close();
		return bytes.toByteArray();
	}
}
