package com.mivorio.dev842139.app975206;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the ad container stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the banner container; leaves it empty. */
    static void show(Activity activity, LinearLayout container) {
    }

    /** Would refresh the banner; does nothing. */
    static void resume() {
    }
}
