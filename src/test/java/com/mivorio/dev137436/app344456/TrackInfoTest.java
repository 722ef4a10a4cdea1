/*
 * Runs the three TrackInfoTask kinds as real AsyncTasks and collects their StreamInfo answers
 * through one callback. RemoteTrackInfoTask is pointed at a local StationServer, whose listener
 * counts follow the open /stream connections, and at servers that give other content or refuse the
 * connection. LocalTrackInfoTask and FallbackTrackInfoTask get the tags that
 * ShadowMediaMetadataRetriever holds for their data source. Each task must answer exactly once.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final List<StreamInfo> results = new ArrayList<>();
	// As Radio61480 passes it: the callback shows whatever the task answers
	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onResult(StreamInfo info) {
			results.add(info);
		}
	};
	private StationServer station;
	/**
	 * Open /stream connections count as station listeners until stop disconnects them, before the
	 * server itself is stopped.
	 */
	private final List<HttpURLConnection> listeners = new ArrayList<>();

	@After
	public void stop() {
		for (HttpURLConnection listener : listeners) {
			listener.disconnect();
		}
		if (station != null) {
			station.stop();
		}
	}

	private String startStation() throws Exception {
		station = new StationServer(0, "Live Title, Live Artist", 50, 128, "assets/Radio61480/station.mp3");
		return "http://localhost:" + station.getPort();
	}

	private void listen(String base) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/stream").openConnection();
		listeners.add(connection);
		// Reading one byte returns only after the server has counted this connection and started
		// sending, so the task sees it as a listener.
		connection.getInputStream().read();
	}

	// Waits for the AsyncTask, then lets the main looper deliver its one answer
	private StreamInfo answer(TrackInfoTask<?> task) throws Exception {
		// get blocks up to 30 seconds for the background work; the callback runs on the main
		// looper, which Robolectric only runs here when idled.
		task.get(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals(1, results.size());
		return results.remove(0);
	}

	private StreamInfo remote(String uri) throws Exception {
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
		task.execute(uri);
		return answer(task);
	}

	@Test
	public void remoteTaskReadsTheStationsListenersBitrateAndTitle() throws Exception {
		String base = startStation();
		listen(base);
		StreamInfo info = remote(base + "/stream");
		// One open listener gives current, peak and unique 1; max 50, bitrate 128 and the summary
		// come from what startStation passed to the server.
		assertEquals(1, info.status);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.peakListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Live Title, Live Artist", info.getSummary());

		// A second connection from the same loopback address raises current and peak to 2, while
		// unique stays 1 because the server counts distinct addresses.
		listen(base);
		info = remote(base + "/stream");
		assertEquals(2, info.currentListeners);
		assertEquals(2, info.peakListeners);
		assertEquals(1, info.uniqueListeners);
	}

	@Test
	public void remoteTaskGivesNoneForAnotherAnswerOrNoAnswer() throws Exception {
		// An ordinary 200 page here, and below a port closed right after binding so the connection
		// is refused, must both yield the shared StreamInfo.none() instance.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = "<html><body>It works!</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		other.start();
		try {
			assertSame(StreamInfo.none(), remote("http://127.0.0.1:" + other.getAddress().getPort() + "/stream"));
		} finally {
			other.stop(0);
		}
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		assertSame(StreamInfo.none(), remote("http://127.0.0.1:" + closed.getLocalPort() + "/stream"));
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station Sample");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
		// The tag is in bits per second, while the tests expect 128 in info.bitrate.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
	}

	@Test
	public void localAndFallbackTasksReadTheFilesTags() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio61480/station.mp3");
		// The shadow keys tags by data source, here the asset's descriptor, offset and length, so
		// only a retriever given the same source sees them.
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
		LocalTrackInfoTask local = new LocalTrackInfoTask(callback);
		local.execute(afd);
		StreamInfo info = answer(local);
		assertEquals("Station Sample\nSample Artist\nSample Album", info.getSummary());
		assertEquals(128, info.bitrate);

		String uri = startStation() + "/station.mp3";
		addTags(DataSource.toDataSource(uri));
		FallbackTrackInfoTask fallback = new FallbackTrackInfoTask(callback);
		fallback.execute(uri);
		info = answer(fallback);
		assertEquals("Station Sample\nSample Artist\nSample Album", info.getSummary());
		assertEquals(128, info.bitrate);

		// A file with no tags
		fallback = new FallbackTrackInfoTask(callback);
		// Tags are keyed by the exact URI, so the ?untagged variant has none.
		fallback.execute(uri + "?untagged");
		assertSame(StreamInfo.none(), answer(fallback));
	}
}
