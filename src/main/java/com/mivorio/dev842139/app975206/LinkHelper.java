package com.mivorio.dev842139.app975206;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for links that leave the WebView.
 */
final class LinkHelper {
    private LinkHelper() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK; an activity keeps the screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens an app link, {@code mivorio://ScreenClass/page}: the screen of this package with that
     * class name, given the rest of the path as its navigation page. False when there is no such
     * screen.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        try {
            Class<?> cls = Class.forName(activity.getPackageName() + "." + screen);
            // Only activity classes are started, so a host naming any other class is refused.
            if (!Activity.class.isAssignableFrom(cls)) {
                return false;
            }
            Intent intent = new Intent(activity, cls);
            String page = uri.getPath();
            // A path of just "/" names no page, so no extra is sent.
            if (page != null && page.length() > 1) {
                intent.putExtra(activity.getPackageName() + ".NAVIGATION_PAGE", page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** An intent that writes a text message to the number of an sms: or smsto: link. */
    static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
