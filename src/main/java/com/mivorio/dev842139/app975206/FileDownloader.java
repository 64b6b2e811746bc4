/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancel
 * intents are handled at once in onStartCommand on the main thread. onHandleIntent records the
 * active URL and timestamp in volatile fields, downloadFile resolves the target file and holds a
 * Wi-Fi lock while HttpFetcher streams the data, and results go out as local broadcasts.
 * Cancelling works through shared state: onStartCommand or onDestroy set the service's cancelled
 * flag and the current ProgressBroadcaster's flag, which is handed back to HttpFetcher on each
 * progress callback, and the worker then sends the cancelled broadcast.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Provides support for downloading files from URLs into directories in a background service. Provides ability to
 * set requirements for mime type and cancel an active download.
 *
 * Operation is as follows:
 *  Send the service an intent to perform a download. Intent should contain:
 *  -- extra.FROM_URI -- URL to download from
 *  -- extra.TO_PATH -- directory to download to along with full path of filename <br/>
 *         <i>if to_path is a directory, the filename will be guessed from the from_uri</i>
 *  -- extra.TIMESTAMP -- integer used to correlate a cancel request with a download request
 *  -- extra.ACCEPT_HEADER -- an optional accept string mime type
 *  -- extra.UNACCEPTABLE_MIME_TYPES -- an optional string list of mime types to refuse to download
 *
 * A download can be cancelled by sending the service an intent with the CANCEL action. Intent should contain:
 *  -- extra.FROM_URI -- URL to download from
 *  -- extra.TIMESTAMP -- an optional integer. If present, and not smaller than the timestamp used to start the
 *           original download, the cancel will take place.
 *
 * Progress, cancelled, error, and success information is sent via broadcast messages.
 */
public class FileDownloader extends IntentService {
    /**
     * Marks a cancel request; such intents are matched in onStartCommand against the download
     * recorded in fromUri and timestamp.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app975206.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app975206.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app975206.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app975206.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app975206.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app975206.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Boolean extra that onHandleIntent reads with a default of true; when false and the target
     * file exists, that file is reported as downloaded without fetching.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app975206.extra.OVERWRITE";
    /**
     * These three keys are only written into outgoing broadcasts: byte counts for progress and the
     * message for errors.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app975206.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app975206.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them; each carries
     * the request's extras plus FROM_URI.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app975206.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app975206.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app975206.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the fetch returns,
     * and it takes precedence over a completed file.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    /**
     * Callback of the latest fetch, kept so the cancel paths can flag the transfer in flight; null
     * until the first download starts.
     */
    ProgressBroadcaster progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so a fetch still in progress when the
        // service is destroyed gets a cancelled answer on its next progress report.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // React to cancel actions right away. Otherwise queue it up for the actual download.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, which bypasses the ordering check below.
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0) ;

                // With an active download stamped 100, a cancel stamped 90 is ignored, while 100,
                // 120 or 0 cancels it; a download stamped 0 accepts any cancel.
                boolean shouldCancel =
                        (0 == timestamp) || (0 == this.timestamp) || (timestamp >= this.timestamp);

                // A cancel without FROM_URI stops whatever is running; otherwise the URL must be
                // non-empty, equal the active one and pass the timestamp check.
                if (   null == fromUri
                        || (   fromUri.length() > 0
                        && fromUri.equals(this.fromUri)
                        && shouldCancel
                )
                ) {
                    cancelled = true;
                    if (progress != null)
                        progress.cancelled = true;

                    // The worker sends the CANCELLED broadcast once the fetch has stopped.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still passed to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Recorded before any work so that cancel intents arriving during the fetch can match this
        // request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing URL or destination ends the request with an error broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A null file without a cancel means downloadFile already sent an error broadcast, so
        // nothing more is sent here.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }

    }

    /**
     * Returns the resolved file on success or when skipping an existing one, and null after
     * turning an IOException into an error broadcast; the IllegalArgumentException for an
     * unguessable filename is not caught here.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        // For a directory destination the name comes from the URL: a URL ending in
        // /files/report.pdf with toPath /sdcard/Download gives /sdcard/Download/report.pdf.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetFile = new File(targetFile, filename);
        }

        // No downloading broadcast is sent on this path, but onHandleIntent still reports the file
        // as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = mgr.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // Without reference counting, the one release in the finally block frees the lock;
                // an acquire failure is only logged and the download goes on without it.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                    // cannot do anything from here
                }
            }

            String toFile = targetFile.getAbsolutePath();
            broadcastDownloading(fromUri, toFile, originalIntent);

            // The callback gets its own copy of the request intent and is stored in the field
            // before the blocking fetch so the cancel paths can reach it while the fetch runs.
            progress = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            HttpFetcher.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progress);

            return targetFile;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Runs however the method exits, so the lock does not outlive the request.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Request extras are copied first, so FROM_URI and TO_PATH are then overwritten, TO_PATH
     * holding the resolved file path instead of a possible directory.
     */
    private void broadcastDownloading(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancelled and error broadcasts copy extras straight from the request intent rather than
     * through getExtras, then set FROM_URI and, for errors, the message.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Given to HttpFetcher; it turns progress reports into broadcasts and answers each one with
     * whether the transfer has been cancelled.
     */
    final class ProgressBroadcaster implements HttpFetcher.ProgressCallback {
        /**
         * Written from the main thread by a cancel or onDestroy and read on the worker thread in
         * onProgress.
         */
        boolean cancelled;

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Kept for progress broadcasts and buffer sizing; stays 0 until the fetcher calls this.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Progress broadcasts stop once the flag is set, and the flag's value is returned on every
         * call.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * Five percent of the total but at least 2 MiB: a 100,000,000-byte file gives 5,000,000,
         * while a 10,000,000-byte file or an unknown total of 0 gives 2,097,152.
         */
        @Override
        public final int getBufferSize() {
            return Math.max((int) (totalBytes * 0.05d), 2048 * 1024);
        }

    }

    /**
     * Runs on whichever thread calls onProgress and sends both counts with the request extras.
     */
    private void broadcastProgress(String fromUri,
                                   long progressBytes,
                                   long totalBytes,
                                   Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

}
