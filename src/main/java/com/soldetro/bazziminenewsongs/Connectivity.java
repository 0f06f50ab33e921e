/*
 * Answers whether the device is online and whether a download may start now. It fetches
 * ConnectivityManager through the process's Application, found by reflection, so callers need no
 * Context.
 */
package com.soldetro.bazziminenewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state from ConnectivityManager. Its callers hold no Context, so it asks the
 * process's application for the manager.
 */
public final class Connectivity {
    private Connectivity() {
    }

    private static ConnectivityManager manager() {
        try {
            // The static currentApplication method of ActivityThread is called by reflection with
            // no receiver.
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (ReflectiveOperationException e) {
            // A failed lookup is rethrown as IllegalStateException instead of being reported as
            // offline.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOnline() {
        NetworkInfo network = manager().getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return null != network && network.isConnected();
    }

    // downloads that nobody asked for just now wait for a network that is not metered
    public static boolean canDownload() {
        // Both conditions are needed: a connected but metered network gives false.
        return isOnline() && !manager().isActiveNetworkMetered();
    }
}
