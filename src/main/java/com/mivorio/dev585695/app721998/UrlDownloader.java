/*
 * Streams an HTTP response body into a file. It first checks the status and content type, then
 * copies in 8 KB reads while a ProgressListener learns the length, gets progress roughly every
 * getChunkSize bytes and may cancel. The listener is called on the caller's thread: setTotalBytes
 * once, then onProgress. A failed or stopped transfer leaves no file, and the connection is
 * disconnected on every path after it is opened.
 */
package com.mivorio.dev585695.app721998;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file with an HTTP GET.
 */
public final class UrlDownloader {

    /**
     * Callbacks driven by the copy loop; getChunkSize is read once per download, before any data
     * is read.
     */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** The response's length, or 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Writes the response body of from to the file to. A status other than 200 or a content type
     * listed in unacceptableMimeTypes fails with an IOException before the file is written. When
     * the listener stops the download, or reading fails, the partial file is deleted.
     */
    public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lower-cased: "text/html; charset=utf-8" becomes
                // "text/html", so entries in the collection must be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
            }
            long totalBytes = 0;
            try {
                // A missing header makes parseLong(null) throw NumberFormatException, which leaves
                // 0; a negative length is clamped to 0.
                totalBytes = Math.max(Long.parseLong(connection.getHeaderField("Content-Length")), 0);
            } catch (NumberFormatException e) {
                // Unknown length
            }
            listener.setTotalBytes(totalBytes);
            // Clamped to at least 1, so nextReport always moves past the current count.
            long chunk = Math.max(listener.getChunkSize(), 1);

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(to);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = chunk;
                int n;
                // One more report follows the loop unless the last read triggered one, which is
                // detected by nextReport still equalling bytes + chunk. For 20000 bytes with chunk
                // 10000, reports come at 16384 and then at 20000. A true result from that last
                // report also deletes the finished file.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // The next threshold is set chunk bytes past the current count, not past the
                    // old threshold: with 8192-byte reads and chunk 10000, reports fire at 16384
                    // and then at 32768 (past 26384).
                    if (bytes >= nextReport) {
                        nextReport = bytes + chunk;
                        // A true result stops reading at once; the partial file is deleted below.
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // The last report tells the whole length.
                if (!stopped && bytes + chunk != nextReport)
                    stopped = listener.onProgress(bytes);
                // Closed inside the try so a close failure also reaches the catch and deletes the
                // file; closing again there has no further effect.
                out.close();
            } catch (IOException e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                        // The read or write error is the one reported
                    }
                }
                // Deleted before rethrowing so a failed read or write leaves no partial file; the
                // caller still gets the original exception.
                to.delete();
                throw e;
            } finally {
                // The response stream is closed on success, on failure and on a stop.
                in.close();
            }
            // A stop is not an error: the method returns normally after the deletion, so a caller
            // can tell a stop from success only through its own listener.
            if (stopped)
                to.delete();
        } finally {
            connection.disconnect();
        }
    }
}
