/*
 * A stand-in for the radio station servers the app's shipped lists point at: NOT the real
 * stations, only something on this machine to play and to ask. It serves, on loopback:
 *   /stream         a live stream without end: MP3 frames of silence at 128 kbit/s, in real time
 *   /7.html         its SHOUTcast (v1) statistics page, counted from its own listeners:
 *                   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *                   (current = open /stream connections, unique = their distinct client addresses,
 *                   peak = the most current seen, max = the limit below; more listeners are refused)
 *   /files/NAME.mp3 the remote files of the shipped lists: a few seconds of silence with ID3 tags
 *                   (title, artist, album, year) from FILES below
 *
 * Run:  java stubs/StationServer.java [port]
 * The port is the first argument, else $STATION_PORT, else 8017 (the port the shipped arrays in
 * src/main/res/values/arrays.xml use). $STATION_MAX_LISTENERS sets the limit (default 32).
 * Tests start it in-process with StationServer.start(0) and read port().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
	public static final int DEFAULT_PORT = 8017;
	static final String STATION_TITLE = "Loopback FM - Silence, live";
	static final int BITRATE = 128;

	/** The remote files: name, title, artist, album, year. */
	static final String[][] FILES = {
			{"morning", "Morning Hum", "The Loopbacks", "Localhost Sessions", "2015"},
			{"noon", "Noon Quiet", "The Loopbacks", "Localhost Sessions", "2015"},
			{"evening", "Evening Still", "Port 8017", "Stand-in Tunes", "2016"},
			{"night", "Night Pause", "Port 8017", "Stand-in Tunes", "2016"},
	};

	// One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono: a header and zeros, which decode
	// to 1152 samples of silence
	static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC4;
	}
	static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final int maxListeners;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	private StationServer(int port, int maxListeners) throws IOException {
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::stats);
		server.createContext("/files/", this::file);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on the port (0: any free one) with the default listener limit. */
	public static StationServer start(int port) throws IOException {
		return new StationServer(port, 32);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void stream(HttpExchange exchange) throws IOException {
		InetAddress client = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			if (listeners.size() >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", STATION_TITLE);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			long next = System.nanoTime();
			while (true) {
				out.write(FRAME);
				out.flush();
				next += FRAME_NANOS;
				long wait = next - System.nanoTime();
				if (wait > 0) {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away, or the server stops
		} finally {
			synchronized (this) {
				listeners.remove(client);
			}
			exchange.close();
		}
	}

	private void stats(HttpExchange exchange) throws IOException {
		String page;
		synchronized (this) {
			page = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners
					+ "," + new HashSet<>(listeners).size() + "," + BITRATE + "," + STATION_TITLE
					+ "</body></html>";
		}
		send(exchange, "text/html", page.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void file(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		for (String[] file : FILES) {
			if (path.equals("/files/" + file[0] + ".mp3")) {
				send(exchange, "audio/mpeg", mp3(file[1], file[2], file[3], file[4], 115));
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** An MP3 file: an ID3v2.3 tag with the four text frames, then frames of silence. */
	static byte[] mp3(String title, String artist, String album, String year, int frames) {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		String[][] texts = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
		for (String[] text : texts) {
			byte[] value = text[1].getBytes(StandardCharsets.ISO_8859_1);
			tags.writeBytes(text[0].getBytes(StandardCharsets.ISO_8859_1));
			tags.writeBytes(int32(value.length + 1, 8));
			tags.writeBytes(new byte[] {0, 0, 0}); // flags, then encoding 0: ISO-8859-1
			tags.writeBytes(value);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0});
		file.writeBytes(int32(tags.size(), 7)); // the tag size is "synchsafe": 7 bits a byte
		file.writeBytes(tags.toByteArray());
		for (int i = 0; i < frames; i++) {
			file.writeBytes(FRAME);
		}
		return file.toByteArray();
	}

	private static byte[] int32(int value, int bits) {
		int mask = (1 << bits) - 1;
		return new byte[] {(byte) ((value >> (3 * bits)) & mask), (byte) ((value >> (2 * bits)) & mask),
				(byte) ((value >> bits) & mask), (byte) (value & mask)};
	}

	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getenv("STATION_PORT");
		String max = System.getenv("STATION_MAX_LISTENERS");
		StationServer server = new StationServer(
				port != null ? Integer.parseInt(port) : DEFAULT_PORT,
				max != null ? Integer.parseInt(max) : 32);
		System.out.println("Station server on http://localhost:" + server.port()
				+ "/  (/stream, /7.html, /files/NAME.mp3)");
	}
}
