/*
 * Subclasses supply doInBackground for their own parameter type P. readTags is a static helper for
 * the subclasses that read a file's tags with MediaMetadataRetriever.
 */
package com.mivorio.dev137436.app344456;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up track info in the background and hands it to its callback once, unless cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
	private final TrackInfoCallback callback;

	protected TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// The result is passed on as returned, so the callback gets whatever doInBackground gave,
		// null included.
		callback.onResult(info);
	}

	// A file's title, artist and album, one a line, and its bitrate; none() when it has no such tags
	static StreamInfo readTags(MediaMetadataRetriever retriever) {
		StringBuilder summary = new StringBuilder();
		String[] tags = new String[3];
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM };
		for (int i = 0; i < keys.length; i++) {
			String value = retriever.extractMetadata(keys[i]);
			// Blank tags are skipped and their slot stays null; title "A" and artist " B " give
			// the summary A, a newline, B, and a null album.
			if (value != null && value.trim().length() > 0) {
				tags[i] = value.trim();
				summary.append(summary.length() > 0 ? "\n" : "").append(tags[i]);
			}
		}
		// A bitrate alone does not count as data.
		if (summary.length() == 0) {
			return StreamInfo.none();
		}
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		int kbps = 0;
		try {
			// The bit/s value is divided by 1000 and truncated, so 128000 gives 128; a missing or
			// non-numeric value leaves 0.
			kbps = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
		} catch (NumberFormatException e) {
		}
		StreamInfo info = new StreamInfo(0, 0, 0, 0, 0, kbps, summary.toString());
		info.title = tags[0];
		info.artist = tags[1];
		info.album = tags[2];
		return info;
	}
}
