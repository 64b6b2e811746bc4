package com.mivorio.dev842139.app975206;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting progress and stopping when asked.
 */
final class HttpFetcher {
    /** Follows a download: its size, each chunk, and whether to stop. */
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Bytes so far; true stops the download. */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    private HttpFetcher() {
    }

    /**
     * Downloads url into target. An HTTP error or a content type among the unacceptable ones
     * throws IOException and writes nothing; a stop asked by the callback returns normally.
     */
    static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            String mime = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Refused content type " + mime);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            // FileOutputStream truncates the target, so it is opened only after the status and
            // type checks pass; a refused download leaves the file untouched.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports come once at least getBufferSize bytes arrived since the last one;
                    // with 65536 and 8192-byte reads, after 65536, then 131072 bytes.
                    if (total - reported >= callback.getBufferSize()) {
                        reported = total;
                        if (callback.onProgress(total)) {
                            // A stop leaves the partial file in target, closes both streams and
                            // skips the final report.
                            return;
                        }
                    }
                }
            }
            // The last chunks may fall below the reporting step, so the full count is reported
            // once more; its answer is ignored.
            callback.onProgress(total);
        } finally {
            // Runs on every path, including the error throws above.
            connection.disconnect();
        }
    }
}
