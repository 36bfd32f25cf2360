package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService sets the context in
 * onCreate; without one no network is reported.
 */
public final class NetworkChecker {
    static volatile Context context;

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        Context c = context;
        if (c == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
