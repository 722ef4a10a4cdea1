/*
 * Static helpers that read, from a Context, the launcher label of the app and the colorPrimary of
 * its theme; the class cannot be instantiated.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;

public final class AppInfo {
	private AppInfo() {
	}

	/** The app's name as the launcher shows it. */
	public static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The theme's primary colour, -1 when it has none. */
	public static int getThemeColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, -1);
		// The colour is read into a local first because the TypedArray must be recycled once read.
		a.recycle();
		return color;
	}
}
