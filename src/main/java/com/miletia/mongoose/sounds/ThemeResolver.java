package com.miletia.mongoose.sounds;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from a context's theme.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The theme's window background colour; transparent when the background is not a colour.
     */
    public static int resolveWindowColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.TRANSPARENT;
    }
}
