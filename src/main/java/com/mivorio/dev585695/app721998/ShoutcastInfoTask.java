/*
 * Fetches a Shoutcast server's status page in the background and turns it into a ShoutcastInfo for
 * a listener. doInBackground derives the page address from the stream URL, reads the page and
 * parses it, and records the reason in errorCode when it returns null. onPostExecute then reports
 * that code and delivers the shared empty info instead, so the listener always receives a non-null
 * value.
 */
package com.mivorio.dev585695.app721998;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream's Shoutcast server for its status page /7.html and hands the parsed info to the
 * listener on the main thread. Executed with the stream's URL.
 */
final class ShoutcastInfoTask extends LoadTask<String, ShoutcastInfo> {

    interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);

        /** Called before onShoutcastInfoLoaded(ShoutcastInfo.empty()) when the fetch failed. */
        default void onFetchError(String uri, int code) {
        }
    }

    /** The server could not be reached or answered an error. */
    static final int ERROR_CONNECTION = -1;
    /** The status page did not parse. */
    static final int ERROR_PARSE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    /**
     * Set in doInBackground and read in onPostExecute so that the error callback can name the
     * stream.
     */
    private String uri;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first URL is used, and at least one must be passed.
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps the protocol, host and port and replaces the path and query; a port of -1
            // means the protocol's default. Example: a stream on port 8000 with path /live gives
            // the same host and port with path /7.html.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server sends the status page, rather than the stream, to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_CONNECTION;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_PARSE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onFetchError(uri, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfoLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole page is buffered before decoding, so multibyte characters split across
            // reads are decoded intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page is one line inside <body>: current listeners, status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may hold commas). Null if it does
     * not parse.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body element the whole page is used, and any tags are stripped before
        // splitting.
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: 12,1,40,100,10,128,Artist - Song, Live gives
        // the title Artist - Song, Live.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each of the first six fields must be a whole number after trimming; any other
                // text fails the parse.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
    }
}
