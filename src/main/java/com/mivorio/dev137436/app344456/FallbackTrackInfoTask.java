/*
 * A TrackInfoTask that opens the uri given as its first argument with MediaMetadataRetriever,
 * using empty headers, and reads its tags through readTags.
 */
package com.mivorio.dev137436.app344456;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's own tags (title, artist, album, bitrate) from its uri.
 */
public class FallbackTrackInfoTask extends TrackInfoTask<String> {
	public FallbackTrackInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return StreamInfo.none();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
