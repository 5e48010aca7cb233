package com.miletia.mongoose.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that links open.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the screen of this app that an andromo://ScreenClass/page link names, with the page
     * as its NAVIGATION_PAGE; false when no screen of the app has that name.
     */
    public static boolean tryOpenInApp(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra("com.miletia.mongoose.sounds.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens url in an app that views it; throws ActivityNotFoundException when there is none.
     */
    public static void startViewIntent(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that opens an sms or smsto link: a message to write for smsto, a view of it
     * otherwise.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
