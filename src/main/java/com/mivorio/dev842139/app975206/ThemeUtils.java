package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes the screens read from their theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute names, 0 if it names none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The text and icon colour of a themed context. */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its opacity. */
    static int getInactiveColor(Context themed, int active) {
        // Integer halving: alpha 255 becomes 127, and 1 becomes 0.
        return Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme lacks the attribute; the array must not be used after recycle().
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
