/*
 * Stand-in for the live radio station's server (a Shoutcast-style station), which cannot be had
 * here. On 127.0.0.1 it serves /stream (an endless MP3 stream: the station file's frames repeated,
 * about once a second, named by the title it was started with), /station.mp3 (the station file
 * itself) and /7.html, the Shoutcast statistics computed from its own state: current listeners
 * (open /stream connections), status, peak listeners, max listeners, unique listeners (distinct
 * client addresses), bitrate, song title.
 *
 * Run from the project folder:
 *   java stubs/server/station/StationServer.java [port [title [max [bitrate [file]]]]]
 * defaults: 8000, "Station Sample", 100, 128, assets/Radio61480/station.mp3
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String title;
	private final int max, bitrate;
	private final byte[] file, frames;
	private final Set<String> clients = new HashSet<>();
	private int current, peak;

	public StationServer(int port, String title, int max, int bitrate, String path) throws IOException {
		this.title = title;
		this.max = max;
		this.bitrate = bitrate;
		file = Files.readAllBytes(Paths.get(path));
		// The stream repeats the audio frames without the file's ID3v2 tag
		int start = 0;
		if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
			start = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
		}
		frames = Arrays.copyOfRange(file, start, file.length);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/stream", this::stream);
		server.createContext("/station.mp3", exchange -> send(exchange, "audio/mpeg", file));
		server.createContext("/7.html", exchange -> send(exchange, "text/html", stats().getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	synchronized String stats() {
		// Status is always 1 here, while a Shoutcast server reports 0 when no source is connected.
		return "<html><body>" + current + ",1," + peak + "," + max + "," + clients.size() + "," + bitrate + ","
				+ title + "</body></html>";
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Connections beyond max are never refused, unlike a full Shoutcast server, and no in-stream
	 * ICY metadata is sent even when a client asks for it.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			peak = Math.max(peak, ++current);
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", title);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(frames);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away, or the server stops
		} finally {
			synchronized (this) {
				current--;
			}
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
				args.length > 1 ? args[1] : "Station Sample", args.length > 2 ? Integer.parseInt(args[2]) : 100,
				args.length > 3 ? Integer.parseInt(args[3]) : 128,
				args.length > 4 ? args[4] : "assets/Radio61480/station.mp3");
		System.out.println("Station server on http://localhost:" + server.getPort() + "/stream");
	}
}
