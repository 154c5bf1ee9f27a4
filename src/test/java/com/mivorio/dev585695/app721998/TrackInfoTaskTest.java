/*
 * Checks two background fetches that report back on the main thread. One sends a stream's status
 * page through a local proxy to a ShoutcastInfoTask listener, and the other sends an asset's tags
 * from Robolectric's shadow retriever to a TrackInfoCallback. Each test makes the background step
 * run inline, then idles the main looper to deliver the result.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info fetches: a stream's Shoutcast status and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Gives each test a fresh directory for the fake audio files and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Good, malformed and missing status pages; the made-up hosts reach 127.0.0.1 as a proxy. */
    @Test
    public void shoutcastStatusPage() throws Exception {
        HttpServer server = ProxyServer.start("/7.html", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String body = null;
            // The reply is chosen by the Host header, so one server can play several stations. Any
            // other host leaves body null, which the missing case expects to surface as error -1.
            if ("radio.example.com:8000".equals(host)) {
                body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>12,1,40,100,9,128,Artist, The - Song, Part 2</body></html>";
            } else if ("garbled.example.com:8000".equals(host)) {
                body = "<html><body>Server is busy</body></html>";
            }
            ProxyServer.reply(exchange, body);
        });
        // The background work now runs inside execute(), while the listener call is still queued
        // on the paused main looper until fetch idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            List<Object> good = fetch("http://radio.example.com:8000/live");
            assertEquals(1, good.size());
            ShoutcastInfo info = (ShoutcastInfo) good.get(0);
            // The first six comma-separated numbers fill the counters in this order. The title
            // keeps its own commas: "12,1,40,100,9,128,Artist, The - Song, Part 2" leaves "Artist,
            // The - Song, Part 2".
            assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners,
                    info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            assertEquals("Artist, The - Song, Part 2", info.getStreamTitle());

            List<Object> garbled = fetch("http://garbled.example.com:8000/live");
            // A page without the number list gives onFetchError(uri, -3) first, then the empty
            // info, and the flat list checks that order.
            assertEquals(Arrays.asList("http://garbled.example.com:8000/live", -3, ShoutcastInfo.empty()), garbled);

            List<Object> missing = fetch("http://gone.example.com:8000/live");
            assertEquals(Arrays.asList("http://gone.example.com:8000/live", -1, ShoutcastInfo.empty()), missing);
            // empty() hands back the same instance on every call.
            assertSame(ShoutcastInfo.empty(), missing.get(2));
            assertEquals("", ShoutcastInfo.empty().getStreamTitle());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            ProxyServer.stop(server);
        }
    }

    /** Runs a ShoutcastInfoTask; returns what its listener got, in order, once on the main thread. */
    private static List<Object> fetch(String streamUri) {
        // Both callbacks append to one list, so the order across them is recorded. An error adds
        // two entries and a loaded info adds one.
        List<Object> calls = new ArrayList<>();
        new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onFetchError(String uri, int code) {
                calls.add(uri);
                calls.add(code);
            }
        }).execute(streamUri);
        // Proves nothing reaches the listener before the main looper runs.
        assertTrue(calls.isEmpty());
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /** Tags of an asset reach a TrackInfoCallback; an unreadable file still answers, with no tags. */
    @Test
    public void assetTags() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AssetFileDescriptor tagged = openAsset("tagged.mp3");
        // Tags are registered under the descriptor, offset and length the task is given, so the
        // shadow matches only that exact triple.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        List<TrackMetadata> loaded = new ArrayList<>();
        // The cast gives the method reference its target type. This callback takes one
        // TrackMetadata, unlike the four-value lambda below.
        new AssetMetadataTask((TrackInfoCallback) loaded::add).execute(tagged);
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());
        TrackMetadata tags = loaded.get(0);
        assertEquals(Arrays.asList("Song A", "Band", "Album", "1999"), Arrays.asList(tags.title, tags.artist, tags.album, tags.year));

        AssetFileDescriptor broken = openAsset("broken.mp3");
        // The shadow retriever throws for this source, yet the test still expects one callback,
        // with every value null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("not audio"));
        List<String> answer = new ArrayList<>();
        new AssetMetadataTask((title, artist, album, year) -> answer.addAll(Arrays.asList(title, artist, album, year)))
                .execute(broken);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(null, null, null, null), answer);
    }

    private AssetFileDescriptor openAsset(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Both assets get the same bytes. Only what is registered with the shadow retriever
            // tells them apart.
            out.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
