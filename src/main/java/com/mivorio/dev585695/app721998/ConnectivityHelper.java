/*
 * Answers network and storage questions from the application Context, through
 * ConnectivityManager's active network info and the app's files directory. Every check returns
 * false, without throwing, when the Context or the system service is missing.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage checks. They take no arguments and use the application Context that
 * MivorioApplication keeps; without it they report false.
 */
public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = MivorioApplication.getContext();
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the callers
        // read as not connected.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the app's storage, where the audio cache lives, can take files. */
    public static boolean isStorageAvailable() {
        Context context = MivorioApplication.getContext();
        if (context == null)
            return false;
        File dir = context.getFilesDir();
        // Checks only that some space is usable, not that a given file fits: even 1 free byte
        // passes.
        return dir != null && dir.canWrite() && dir.getUsableSpace() > 0;
    }
}
