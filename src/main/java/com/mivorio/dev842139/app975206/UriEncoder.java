package com.mivorio.dev842139.app975206;

import android.net.Uri;

/**
 * Puts links from a page into the form other apps take: characters that may not stand in a URI
 * are percent-encoded, the URI's own delimiters and escapes stay.
 */
final class UriEncoder {
    private static final String KEEP = ":/?#[]@!$&'()*+,;=%";

    private UriEncoder() {
    }

    /** {@code flags} names the kind of link; every kind is encoded alike. */
    static Uri encode(Uri uri, int flags) {
        return Uri.parse(Uri.encode(uri.toString(), KEEP));
    }

    static Uri normalize(Uri uri) {
        return encode(uri, 0).normalizeScheme();
    }
}
