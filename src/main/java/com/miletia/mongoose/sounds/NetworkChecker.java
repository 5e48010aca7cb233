package com.miletia.mongoose.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The app hands it the application context
 * once, before asking.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
