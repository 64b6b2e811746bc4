package com.mivorio.dev842139.app975206;

import android.content.Context;

/**
 * The app's name, as the screens put it into shared texts.
 */
final class AppNames {
    private AppNames() {
    }

    /**
     * The context is not read. The result is always R.string.app_name.
     */
    static int getResId(Context context) {
        return R.string.app_name;
    }

    static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
