/*
 * The implementations here each update Radio61480 for one AudioItem.
 */
package com.mivorio.dev137436.app344456;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoCallback {
	void onResult(StreamInfo info);
}
