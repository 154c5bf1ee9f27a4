/*
 * Holds the listener counts, bitrate and song title from a Shoutcast status page in immutable
 * fields, with one shared instance that stands for nothing read.
 */
package com.mivorio.dev585695.app721998;

/** The status a Shoutcast server reports for its stream (its 7.html page). */
final class ShoutcastInfo {
    /**
     * Zero counts and an empty title; empty() always returns this same object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The song now playing; "" when the server gave none. */
    String getStreamTitle() {
        return streamTitle;
    }

    /** The one instance that stands for "no info"; callers compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
