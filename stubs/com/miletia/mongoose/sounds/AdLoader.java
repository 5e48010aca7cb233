/*
 * Stand-in for the ad service, which is not part of this code: it shows no ad and folds the
 * screen's ad slot away, so that the screen runs without one.
 */
package com.miletia.mongoose.sounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSlots.AdSlot slot) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
