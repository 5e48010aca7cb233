package com.miletia.mongoose.sounds;

import android.content.Context;

/**
 * Screen facts that the layouts depend on, read from the app's resources so that they follow
 * the device's configuration.
 */
public final class ScreenInfo {

    private ScreenInfo() {
    }

    /**
     * True on screens at least 600dp wide in their smallest dimension (see values-sw600dp).
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getBoolean(R.bool.wide_screen);
    }

    /**
     * The width in pixels that a grid's preferred columns share; divided by the preferred
     * number of columns it gives the target width of one column.
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }

}
