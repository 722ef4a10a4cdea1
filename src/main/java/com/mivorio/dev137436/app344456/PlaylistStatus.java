/*
 * Fourteen states for loading, saving and expanding. Each of the three has in-progress, success
 * and error forms, and loading and expanding also have cancelled forms.
 */
package com.mivorio.dev137436.app344456;

/**
 * What Radio61480_PlaylistManager last did with a playlist; kept in its preferences (readStatus).
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
