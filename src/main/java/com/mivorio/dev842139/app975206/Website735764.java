/*
 * Shows a toolbar screen with a WebView that first loads a bundled asset page named by an intent
 * extra, else restores saved state, else loads a URL from a string resource. PageViewClient
 * decides, for each navigation, whether the WebView loads it or whether it goes to another app:
 * app links, tel, sms, mailto, geo, market and vnd.youtube links are sent out as intents. Page
 * start and finish events share pageLoading and lastUrl with the options menu, so the refresh item
 * animates during loads and refresh reloads the last real page. ChromeClient answers geolocation
 * prompts, parking the WebView callback in the pending fields until the permission result or a
 * dialog answers it. The pause and resume hooks forward to the WebView, start and stop cookie
 * syncing, and set resumed, which gates the load-error dialog.
 */
package com.mivorio.dev842139.app975206;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website735764 extends MivorioActivity {
    /**
     * Fine and coarse location, requested together under request code 1;
     * onRequestPermissionsResult matches on that same code.
     */
    private static String[] locationPermissions;
    private static MivorioActivity.ParentChecker parentChecker;
    WebView webView;
    /**
     * The value -1 means no ad slot yet, so onCreate allocates one only on the first pass for this
     * instance.
     */
    int adSlot = -1;
    MenuItem refreshItem;
    private int unusedState = -1;
    /**
     * When false, sms and smsto links go through launchUriWithAction and other non-special URLs
     * load in the WebView. When true, sms links load like other URLs, and any non-web URL is
     * normalized and opened in a browser.
     */
    private boolean handleSchemesExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomSupport = true;
    /**
     * URL of the last page start other than about:blank. Refresh and the error dialog's Retry load
     * it, and showLoadErrorDialog compares failing URLs against it.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; the load-error dialog is only shown while it is true.
     */
    private boolean resumed;
    /**
     * Held while a permission request or rationale dialog is open, so the result handler can
     * answer the WebView's prompt later.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    static {
        locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        parentChecker = new MivorioActivity.ParentChecker();
    }

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String methodName) {
        // The null check matters because onRenderProcessGone can clear webView at any time.
        if (webView != null) try {
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website735764_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adSlot == -1) {
            adSlot = AdSlotAllocator.allocate(this);
        }
        setToolbarTitle(R.string.Website735764_activity_title);
        // Creates the sync manager before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Turns on WebView geolocation only when the flag is set; otherwise ChromeClient denies
        // every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept in the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomSupport drives four of these zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden, so pinch zoom works without overlay controls.
        webView.getSettings().setBuiltInZoomControls(zoomSupport);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomSupport);
        webView.getSettings().setLoadWithOverviewMode(zoomSupport);
        webView.getSettings().setUseWideViewPort(zoomSupport);
        // Hands each download to any app that can view its URL and MIME type. If no activity
        // accepts it, the URL goes to the browser.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });
        String navigationUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationUrl = intent.getStringExtra("com.mivorio.dev842139.app975206.NAVIGATION_PAGE");
        }
        if (navigationUrl != null && !navigationUrl.equals("")) {
            webView.loadUrl("file:///android_asset/Website735764" + navigationUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website735764_webview_content));
        }
        // The ad layout is filled here and again in onDelayedAdLoad.
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captures the refresh item for the page callbacks. If a page started loading before the
        // menu existed, the animation starts now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only reaches the activity when no earlier page
        // exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Loading lastUrl rather than reloading matters after an error, because the view
                // then shows about:blank and reload would only repeat the blank page.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Only request code 1 with a parked geolocation callback is handled here; any other result
     * goes to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1 &&
                pendingLocationCallback != null &&
                pendingLocationOrigin != null) {
            boolean allPermissionsGranted;
            // An empty results array, as happens when the request is interrupted, counts as a
            // denial, and so does any single denied permission.
            if (grantResults.length > 0) {
                allPermissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }
            // The last argument false tells the WebView not to remember the answer, so the origin
            // is asked again next time.
            pendingLocationCallback.invoke(pendingLocationOrigin, allPermissionsGranted, false);
            // Cleared so a later permission result cannot answer the same prompt twice.
            pendingLocationOrigin = null;
            pendingLocationCallback = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // The saved bundle is what onCreate passes to webView.restoreState when no navigation
        // extra is present.
        if (webView != null) webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size. For example, an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be granted to allow the origin at once;
                // otherwise the callback is parked and the user is asked.
                if (ContextCompat.checkSelfPermission(Website735764.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website735764.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    boolean requestPermissions;
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // If neither permission needs a rationale, the system request goes out
                    // directly. Otherwise a dialog explains first: OK issues the request, while
                    // Cancel or dismissing it denies the origin.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website735764.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website735764.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        requestPermissions = true;
                    } else {
                        requestPermissions = false;
                    }
                    if (requestPermissions) {
                        ActivityCompat.requestPermissions(Website735764.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website735764.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website735764.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageViewClient extends WebViewClient {
        /**
         * Last link routed by handleUrlOverride, starting empty; an about:blank navigation replays
         * or reloads it.
         */
        String lastUri = "";

        private void showLoadErrorDialog(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the current page's URL, so failures of images or
            // scripts on a page are ignored. The view is blanked, and onPageStarted leaves lastUrl
            // unchanged for about:blank, so Retry reloads the page that failed.
            if (lastUrl != null &&
                    lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing; the page is still
                // blanked.
                if (resumed &&
                        !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website735764.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the link was handled outside the WebView and false to let the WebView
         * load it. Checks run in order: app links, fixed external schemes, then in-WebView or
         * external handling depending on handleSchemesExternally.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean result;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A failed app link shows a toast but still returns true, so the WebView never tries
            // to load it.
            if (UrlUtils.isAppLink(uri)) {
                if (!LinkHelper.openAppLink(Website735764.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                // The tel link is turned into a dial URI and encoded before ACTION_DIAL starts.
                startIntentWithFallback(Intent.ACTION_DIAL, UriEncoder.encode(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                result = true;
            } else if (("sms".equals(scheme) || "smsto".equals(scheme)) && !handleSchemesExternally) {
                launchUriWithAction(UriEncoder.encode(uri, 5432), scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5383), R.string.no_app_found_to_open_url);
                result = true;
            } else if (!handleSchemesExternally) {
                // The bundled webkit asset URL loads normally and is not recorded in lastUri.
                if ("file:///android_asset/webkit/".equals(url)) {
                    result = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Replays the last external-scheme link, or reloads the last page.
                    boolean result1 = false;
                    Uri lastUri = Uri.parse(this.lastUri);
                    if (lastUri != null) {
                        String scheme1 = lastUri.getScheme();
                        // A stored link with one of these schemes is dispatched again through
                        // handleUrlOverride. For example, a stored "tel:123" opens the dialer
                        // again, while a stored web page URL is simply reloaded.
                        if ("mivorio".equals(scheme1) || "tel".equals(scheme1) || "mailto".equals(scheme1) || "geo".equals(scheme1) || "market".equals(scheme1) || "vnd.youtube".equals(scheme1) || "sms".equals(scheme1) || "smsto".equals(scheme1)) {
                            result1 = true;
                        }
                    }
                    if (result1) {
                        handleUrlOverride(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUri);
                    }
                    // The about:blank navigation itself is always consumed, so it never replaces
                    // the current page through this path.
                    result = true;
                } else {
                    lastUri = url;
                    result = false;
                }
            } else {
                Uri normalUri = null;
                String newUrl = null;
                try {
                    // In external mode, web URLs stay in the WebView, while other URLs are
                    // normalized and handed to the browser.
                    if (UrlUtils.isWebUrl(uri)) {
                        result = false;
                        lastUri = url;
                    } else {
                        normalUri = UriEncoder.normalize(uri);
                        newUrl = normalUri.toString();
                        try {
                            LinkHelper.openInBrowser(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUri = newUrl;
                        result = true;
                    }
                } catch (Exception e) {
                    // Any failure during normalization or launch shows a toast with the furthest
                    // form reached: the web URL, the normalized URI, or the raw one. The link is
                    // still consumed.
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shorten(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUri = url;
                    } else if (normalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(normalUri)), Toast.LENGTH_SHORT).show();
                        lastUri = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUri = url;
                    }
                    result = true;
                }
            }
            return result;
        }

        private boolean launchUriWithAction(Uri uri, String action) {
            boolean result;
            // lastUri is recorded before the launch attempt, so even a failed SMS launch can be
            // replayed after about:blank.
            lastUri = uri.toString();
            try {
                Intent intent = LinkHelper.createSmsIntent(uri, action);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }
            return result;
        }

        /**
         * Records the URI, then starts an intent for it. A message id of 0 suppresses the failure
         * toast; otherwise that string is shown when no activity handles the intent.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int message) {
            boolean result;
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (message != 0) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }
            return result;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Stops the refresh animation and flushes cookies. After about:blank the history is
         * cleared, so canGoBack in onKeyDown finds nothing and back leaves the activity instead of
         * returning to the failed page.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastUrl keeps pointing at the real page after the error
            // dialog blanks the view.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both error callbacks feed showLoadErrorDialog with the failing
            // URL.
            showLoadErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showLoadErrorDialog(view, failingUrl);
        }

        /**
         * Returning true keeps the app alive after the renderer dies. The field is nulled, and the
         * activity code guards with webView != null in callWebViewMethod, the refresh item,
         * onKeyDown and onSaveInstanceState.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through to the default handling, so nothing is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            // A null or empty URL is stored as lastUri and consumed, so the WebView loads nothing
            // for it.
            if (url != null && !url.equals("")) {
                result = handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUri = url;
                result = true;
            }
            return result;
        }
    }
}
