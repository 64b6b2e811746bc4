package com.mivorio.dev842139.app975206;

import android.app.Activity;

/**
 * Stand-in for the ad service's slot allocation, which is not rebuilt: every screen gets slot 0.
 */
final class AdSlotAllocator {
    private AdSlotAllocator() {
    }

    static int allocate(Activity activity) {
        return 0;
    }
}
