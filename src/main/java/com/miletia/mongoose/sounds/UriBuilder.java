package com.miletia.mongoose.sounds;

import android.net.Uri;

/**
 * Makes the URIs that the screen's intents open.
 */
public final class UriBuilder {

    private UriBuilder() {
    }

    /**
     * The URI that an intent opens for a link; the kind number is the caller's own and leaves the
     * URI as it is.
     */
    public static Uri prepare(Uri uri, int kind) {
        return uri;
    }

    /**
     * Makes a link openable outside the app: one with no scheme gets http.
     */
    public static Uri fixUp(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri;
    }
}
