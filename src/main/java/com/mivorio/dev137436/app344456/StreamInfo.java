/*
 * The constructor fixes the station statistics and the summary, while title, artist and album stay
 * public and mutable so readTags can fill them in after building the object.
 */
package com.mivorio.dev137436.app344456;

/**
 * What a track-info lookup found: a station's statistics (status, listeners, bitrate in kbit/s) and
 * a summary of what it plays, or a file's own tags. none() is the one value that means no data.
 */
public class StreamInfo {
	/**
	 * none() always returns this one instance, so callers can test for no data with ==.
	 */
	private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String summary;
	// A file's own tags, as readTags found them; null for a station's statistics
	public String title, artist, album;

	StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String summary) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.summary = summary;
	}

	public static StreamInfo none() {
		return NONE;
	}

	public String getSummary() {
		return summary;
	}
}
