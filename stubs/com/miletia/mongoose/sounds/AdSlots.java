/*
 * Stand-in for the ad service's slots, which are not part of this code (see AdLoader).
 */
package com.miletia.mongoose.sounds;

public final class AdSlots {

    private AdSlots() {
    }

    public enum AdSlot {
        DEFAULT
    }
}
