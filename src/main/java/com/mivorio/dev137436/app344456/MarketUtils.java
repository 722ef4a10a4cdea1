/*
 * Builds and opens app-store links for a build that is neither of the two alternative store kinds.
 * The two build checks always return false, and getAlternateStoreLink returns null. getAmazonAppId
 * pulls a package id out of a link, and openMarketLink views a URI with a web fallback.
 */
package com.mivorio.dev137436.app344456;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build targets Google Play, neither Amazon nor an alternate store.
 */
public final class MarketUtils {
	private static final String DETAILS_ID = "details?id=";

	public static boolean isAmazonBuild() {
		return false;
	}

	public static boolean isAlternateStoreBuild() {
		return false;
	}

	/** The package id of a "details?id=" link, or "" when it has none. */
	public static String getAmazonAppId(String link) {
		int start = link.indexOf(DETAILS_ID);
		if (start < 0) {
			return "";
		}
		String id = link.substring(start + DETAILS_ID.length());
		int end = id.indexOf('&');
		return end < 0 ? id : id.substring(0, end);
	}

	/** No alternate store is targeted, so there is no link to it. */
	public static String getAlternateStoreLink(Context context, String link) {
		return null;
	}

	/** Views the market URI, or the web URL when no app handles the market URI. */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			context.startActivity(viewIntent(context, marketUri));
		} catch (ActivityNotFoundException e) {
			// The fallback is not caught, so an ActivityNotFoundException for the web URL reaches
			// the caller.
			context.startActivity(viewIntent(context, webUrl));
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
