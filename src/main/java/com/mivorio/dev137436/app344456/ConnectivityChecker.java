/*
 * Static check of network connectivity through the application context, so callers need no Context
 * of their own.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** Whether a network is connected, asked through the application's context. */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, and so false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
