package com.mivorio.dev137436.app344456;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for AdManager, the front of the ad network. The ad network is not rebuilt here: these
 * are the calls the app makes, and none of them shows an ad.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void init(Context context) {
	}

	public static void addBanner(Activity activity, ViewGroup layout) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void refresh() {
	}

	public static void onInterstitialDone() {
	}
}
