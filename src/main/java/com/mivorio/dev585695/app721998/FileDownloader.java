/*
 * Downloads one URL at a time on the IntentService worker thread into a file or directory,
 * reporting each stage as a local broadcast that copies the request's extras. onStartCommand runs
 * on the main thread and acts on cancel requests at once, before they are queued. onHandleIntent
 * runs each queued download through download, which holds a Wi-Fi lock while UrlDownloader fetches
 * the data and ProgressReporter sends progress. The volatile fields are the state shared between
 * the two threads.
 */
package com.mivorio.dev585695.app721998;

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

public class FileDownloader extends IntentService {

    private static final int MIN_CHUNK_SIZE = 2 * 1024 * 1024;

    /**
     * A cancel request carries this action with EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP;
     * one without EXTRA_FROM_URI cancels whatever is running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev585695.app721998.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev585695.app721998.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev585695.app721998.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev585695.app721998.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev585695.app721998.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev585695.app721998.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev585695.app721998.extra.OVERWRITE";
    /**
     * Each broadcast starts from a copy of the request's extras, then sets EXTRA_FROM_URI and,
     * where it applies, the resolved path, error message or byte counts.
     */
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev585695.app721998.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev585695.app721998.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev585695.app721998.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev585695.app721998.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev585695.app721998.extra.TOTAL_BYTES";
    LocalBroadcastManager broadcastManager;
    /**
     * Assigned just before each transfer so that onStartCommand and onDestroy can flag it, and not
     * cleared afterwards.
     */
    volatile ProgressReporter reporter;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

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
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, and 0 on either side skips the age check: with a
                // running timestamp of 100, a cancel stamped 90 is ignored while 0, 100 or 120
                // goes through.
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download is ignored
                boolean ok = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // The URI must be non-empty and match the running download exactly; the CANCELLED
                // broadcast carries the running fromUri, which is null if no download has started.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent was handled in onStartCommand and is no download. A cancel flag left by
        // an earlier download does not carry over to this one.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Overwrite defaults to true when the extra is absent; a null accept header or MIME type
        // list is passed on as it is.
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File result = download(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
            // A cancel during the transfer sends CANCELLED here, even after onStartCommand sent
            // one, and no DOWNLOADED follows.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }
            // A null result means download already sent ERROR. With overwrite false and an
            // existing file, download returns that file untouched, so DOWNLOADED is still sent for
            // it.
            if (result != null) {
                String path = result.getAbsolutePath();
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                // Replaces the request's TO_PATH, which may name a directory, with the absolute
                // path of the actual file.
                i.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(i);
            }
            return;
        }
        sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Returns the target file, or null after an IOException. When to is a directory the name is
     * guessed from the URL, so from ending in /files/report.pdf gives to/report.pdf; if no name
     * comes back, IllegalArgumentException propagates out of onHandleIntent.
     */
    private File download(final String from, final String to, final String acceptHeader, final Collection<String> mimeTypes, final boolean overwrite, final Intent originalIntent) {
        File result = null;
        if (from != null && to != null) {
            result = new File(to);
            if (result.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename != null) {
                    result = new File(result, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (overwrite || !result.exists()) {
                WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees it.
                        lock.setReferenceCounted(false);
                        try {
                            // If acquiring is unsupported the error is printed and the download
                            // goes ahead without the lock.
                            lock.acquire();
                        } catch (final UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String path = result.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction(BROADCAST_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        i.putExtras(originalIntent.getExtras());
                    }
                    i.putExtra(EXTRA_FROM_URI, from);
                    i.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(i);
                    // The reporter gets its own copy of the request intent for its progress
                    // broadcasts.
                    reporter = new ProgressReporter(from, new Intent(originalIntent));
                    UrlDownloader.download(from, result, acceptHeader, mimeTypes, reporter);
                } catch (final IOException e) {
                    e.printStackTrace();
                    // The IOException message becomes EXTRA_ERROR_MESSAGE, and the null result
                    // keeps onHandleIntent from sending DOWNLOADED.
                    sendError(from, e.getMessage(), originalIntent);
                    result = null;
                } finally {
                    if ((lock != null) && (lock.isHeld())) {
                        lock.release();
                    }
                }
            }
        }
        return result;
    }

    private void sendCancelled(String uri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String uri, String message, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Listener for UrlDownloader: it records the total size, sizes chunks from it and turns each
     * progress call into a PROGRESS broadcast.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        /**
         * Stays 0 until setTotalBytes is called, so progress sent before then reports a total of
         * 0.
         */
        private long totalBytes;
        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, but never below MIN_CHUNK_SIZE. For example, 100 MiB
            // gives 5,242,880, while 10 MiB or an unset total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), MIN_CHUNK_SIZE);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and the true return value tells the caller
            // the transfer was cancelled.
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }
    }
}
