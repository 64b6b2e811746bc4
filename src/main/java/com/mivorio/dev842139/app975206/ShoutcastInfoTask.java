package com.mivorio.dev842139.app975206;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page, {@code /7.html}, whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
final class ShoutcastInfoTask extends InfoLoadTask<String, TrackInfo> {
    /** Told of the status found, or of the page that was not a status page. */
    interface Listener {
        void onTrackInfo(TrackInfo info);

        void onLoadError(String html, int code);
    }

    /** The server answered with a page that is not its status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The status page could not be fetched. */
    static final int NOT_FETCHED = -2;
    /** The server answered with an HTTP error page. */
    static final int HTTP_ERROR = -3;

    private final Listener listener;
    /**
     * Set only when a page was fetched but not parsed; null otherwise.
     */
    private String badHtml;
    /**
     * Stays 0 on success.
     */
    private int error;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // The status page sits at the root of the stream's host and port; port -1 keeps the
            // protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                int code = connection.getResponseCode();
                // Error bodies are read too; getErrorStream can give null, hence the empty string.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String html = in != null ? read(in) : "";
                // Tags are stripped and the split is capped at 7, so commas stay in the title:
                // "12,1,40,100,30,128,A, B" gives "A, B".
                String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (code == HttpURLConnection.HTTP_OK && fields.length == 7) {
                    try {
                        TrackInfo info = new TrackInfo(fields[6].trim());
                        info.currentListeners = Integer.parseInt(fields[0].trim());
                        info.online = Integer.parseInt(fields[1].trim());
                        info.peakListeners = Integer.parseInt(fields[2].trim());
                        info.maxListeners = Integer.parseInt(fields[3].trim());
                        info.uniqueListeners = Integer.parseInt(fields[4].trim());
                        info.bitrate = Integer.parseInt(fields[5].trim());
                        return info;
                    } catch (NumberFormatException e) {
                        // not a status page
                    }
                }
                badHtml = html;
                // A 200 that does not parse is NOT_A_STATUS_PAGE; any other code, redirects
                // included, is HTTP_ERROR.
                error = code == HttpURLConnection.HTTP_OK ? NOT_A_STATUS_PAGE : HTTP_ERROR;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connection or read failure; badHtml stays null.
            error = NOT_FETCHED;
        }
        // Failures give the shared empty info, never null.
        return TrackInfo.empty();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The error is reported first; onTrackInfo is always called, with empty info on failure.
        if (error != 0) {
            listener.onLoadError(badHtml, error);
        }
        listener.onTrackInfo(info);
    }
}
