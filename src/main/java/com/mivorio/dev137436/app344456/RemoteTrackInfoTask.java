/*
 * A TrackInfoTask that fetches a statistics page from the host and port of the stream uri it is
 * given. It strips HTML tags and parses the comma-separated fields into a StreamInfo. Any failure
 * gives StreamInfo.none().
 */
package com.mivorio.dev137436.app344456;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast-style statistics, /7.html on the stream's host and
 * port. Its body holds seven comma-separated fields: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate, song title. An answer that cannot be read gives none().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	public RemoteTrackInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			// Protocol, host and port come from the stream URL, while its path is replaced. A port
			// of -1, when none is given, keeps the protocol's default.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// Shoutcast servers send the statistics page, not the stream, only to a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			// split with a limit of 7 keeps any commas in the title, the last field. For
			// "12,1,40,100,9,128,Band - Song, Live", fields[6] is "Band - Song, Live".
			String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return StreamInfo.none();
			}
			// The fields are passed to StreamInfo in the order 1, 0, 4, 2, 3, 5, 6 of the page. A
			// non-numeric field throws NumberFormatException, which gives none().
			return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (IOException | NumberFormatException e) {
			return StreamInfo.none();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
