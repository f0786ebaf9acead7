/*
 * Static helpers for connectivity and time. The network counts as available only when an active
 * network exists and reports itself connected.
 */
package com.calmevel.pvp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since the epoch, as the server sends them, to milliseconds.
     */
    public static long getTime(double seconds) {
        // The cast truncates: 1.5 s gives 1500 ms, and 0.0009 s gives 0.
        return (long) (seconds * 1000);
    }
}
