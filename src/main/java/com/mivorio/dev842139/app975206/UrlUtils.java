package com.mivorio.dev842139.app975206;

import android.net.Uri;

/**
 * Tests and display forms of the links a page follows.
 */
final class UrlUtils {
    private static final int SHORT_LENGTH = 40;

    private UrlUtils() {
    }

    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader would write it, with percent escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A tel: link with the number only, as the dialer takes it ({@code tel://123} gives {@code tel:123}). */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    static String shorten(String text) {
        return text.length() <= SHORT_LENGTH ? text : text.substring(0, SHORT_LENGTH - 1) + "\u2026";
    }
}
