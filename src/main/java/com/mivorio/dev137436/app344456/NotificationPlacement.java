/*
 * Int constants for where a SlideNotification appears, plus the key and reader for its auto-hide
 * setting in the default shared preferences.
 */
package com.mivorio.dev137436.app344456;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;

/**
 * Where a SlideNotification shows, and whether it hides by itself.
 */
public final class NotificationPlacement {
	public static final class Position {
		public static final int TOP = 0;
		public static final int BOTTOM = 1;
	}

	public static final class AutoHide {
		public static final String KEY = "AUTO_HIDE_NOTIFICATIONS";

		/** On unless the user turned it off. */
		public static boolean isEnabled(Activity activity) {
			// true is the default when the key has never been written.
			return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY, true);
		}
	}
}
