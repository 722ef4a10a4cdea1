/*
 * A TrackInfoTask that reads tags from the bundled file behind its first AssetFileDescriptor. It
 * opens the retriever on the descriptor's offset and length, so only that file's bytes are read.
 */
package com.mivorio.dev137436.app344456;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own tags (title, artist, album, bitrate) and closes its descriptor.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public LocalTrackInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file the retriever cannot read gives StreamInfo.none(). The finally block still
			// releases the retriever and closes the descriptor.
			return StreamInfo.none();
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
			}
		}
	}
}
