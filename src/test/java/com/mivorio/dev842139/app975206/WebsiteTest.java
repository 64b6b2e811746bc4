/*
 * Tests the website screen and the launcher. A fresh website activity is built and set up for each
 * test, and its WebViewClient is taken from the WebView shadow so that tests can call loading,
 * error and renderer callbacks directly. The launcher test walks every listed screen and checks
 * the title and the started class for each.
 */
package com.mivorio.dev842139.app975206;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset page the screen loads first and loads again after a retry.
     */
    private static final String PAGE = "file:///android_asset/Website735764/index.html";
    private Website735764 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Website735764.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // Read after setup, so the tests call the client that the activity installed.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void launcherStartsEachScreenItLists() {
        Launcher launcher = Robolectric.setupActivity(Launcher.class);
        ListView list = launcher.getListView();
        assertEquals(Launcher.SCREENS.length, list.getAdapter().getCount());
        // SCREENS and TITLES are read as parallel arrays; each pass takes the one intent its click
        // started, so the next pass sees only its own.
        for (int i = 0; i < Launcher.SCREENS.length; i++) {
            assertEquals(launcher.getString(Launcher.TITLES[i]), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Launcher.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsItsContentAndKeepsWebLinks() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Returning false leaves https links to the WebView, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void handsTelLinksToTheDialerAndToastsWhenNothingTakesALink() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getData().toString());

        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; the client still claims the mailto link and shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadOffersARetryThatReloadsThePage() {
        client.onPageStarted(webView, PAGE, null);
        // A host lookup failure during the load blanks the view with about:blank and shows the
        // retry dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the reload is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistoryAndIsPassedOnOnceTheRendererHasGone() {
        webView.loadUrl("https://example.org/page");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The key is handled by going back one page, after which no earlier page remains.
        assertFalse(webView.canGoBack());

        webView.loadUrl("https://example.org/page");
        // After onRenderProcessGone with no detail, a back press is still reported as handled.
        client.onRenderProcessGone(webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }
}
