/*
 * Answers from the active network of the system connectivity service, reached through the context
 * the application stores at startup.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network counts as not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
