package com.miletia.mongoose.sounds;

import android.net.Uri;

/**
 * Tells kinds of links apart and formats them for display.
 */
public final class UrlHelper {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UrlHelper() {
    }

    /**
     * A link to a screen of this app: andromo://ScreenClass/page.
     */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * One of the app's own pages, under file:///android_asset/.
     */
    public static boolean isLocalUri(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The link as a person would read it: decoded, and a local page by its path in the app.
     */
    public static String getDisplayUrl(Uri uri) {
        String url = Uri.decode(uri.toString());
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }

    /**
     * The tel: URI of the number that a tel link names.
     */
    public static Uri getDialTarget(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
    }

    /**
     * Encodes the characters of text that a URL can't hold, keeping its slashes.
     */
    public static String escape(String text) {
        return Uri.encode(text, "/");
    }
}
