package com.mivorio.dev585695.app721998;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as intents start it, with the services it starts run the way Android runs
 * them, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here; names are built as P plus a suffix.
     */
    private static final String P = "com.mivorio.dev585695.app721998.";
    /**
     * Filled in setUp with the low byte of each index, so a byte-for-byte compare catches
     * truncation or shifted data.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; broadcast() and count() search it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller start() created, so tearDown can destroy them; a test that destroys one
     * itself must also remove it from this list.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Keeps the slow handler blocked after its first 20000 bytes; counting it down lets that
     * response finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so a blocked slow response does not hold up other requests such as
        // the track queued behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO, AUDIO.length));
        // A text/html type with a parameter under an .mp3 name; the test expects this download to
        // end in ERROR mentioning text/html. 13 is the body length in bytes.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), 13));
        // Announces 40000 bytes but sends only 20000 before waiting; see send.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", AUDIO, 2 * AUDIO.length));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; any other broadcast the service sends is not.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released first so a blocked server thread can finish at once instead of waiting out its
        // 20-second limit.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Registers null for test_cache.dat, the same step savedCacheLoadsBackInAFreshService uses
        // to mimic a fresh process, so no loaded map carries over to the next test.
        AudioCacheService.registerCache("test_cache.dat", null);
        server.stop(0);
    }

    /** Sends the body; past its bytes (the slow track) it waits for slowRelease and sends them again. */
    private void send(HttpExchange exchange, String type, byte[] body, int length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length, not the body's, goes out as Content-Length; for the slow track it
        // is twice the body.
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Flushed so the client has the first half before the handler blocks.
        out.flush();
        // Only the slow track declares more bytes than its body holds.
        if (length > body.length) {
            try {
                // Waits at most 20 seconds; after a timeout the second half is still sent.
                slowRelease.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body);
        }
        out.close();
    }

    private Intent action(String name) {
        // An explicit intent for AudioCacheService whose action is P + "AudioCache.action." +
        // name.
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // Creates the service and delivers one command with flags 0 and start id 1; later commands
        // on the same controller pass ids 2, 3 and so on by hand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** The service as a screen gets it, through its ServiceBinder. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a ServiceBinder, and its serviceReference yields the live service
        // instance that the test reads from.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private Intent nextStarted(Class<?> type) {
        // Takes the next intent the app passed to startService, and asserts that one exists and
        // names the expected class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends android.app.IntentService> void runNext(Class<T> type) {
        // Runs the intent synchronously on the test thread: create, a single onHandleIntent
        // through handleIntent, then destroy.
        Robolectric.buildIntentService(type, nextStarted(type)).create().handleIntent().destroy();
        // Idles the main looper so work posted during the run, such as local broadcasts, is
        // delivered before assertions.
        ShadowLooper.idleMainLooper();
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                return intent;
        // Returns the first matching broadcast, or null if none was recorded.
        return null;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                n++;
        return n;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 15 seconds, idling the main looper each round so results posted from
        // worker or server threads are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadFillsTheCacheAndAutoplaysThenDeleteRemovesTheFile() throws Exception {
        String url = base + "/track.mp3";
        // The service is expected to fire this PendingIntent, which shows up as a test.AUTOPLAY
        // broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        ServiceController<AudioCacheService> controller = start(download(url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        // The service only starts the download; the test runs the started FileDownloader intent
        // itself.
        runNext(FileDownloader.class);

        AudioCacheService service = bind(controller);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        File file = new File(service.getCacheDirectory(), item.fileName);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        Intent downloaded = broadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The autoplay broadcast is a global one, so it is looked up on the shadow application
        // rather than in the local recorder.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // DELETE goes to the same service instance as start id 2.
        controller.withIntent(action("DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        // Polled rather than asserted at once, because DELETED is not expected to arrive within
        // startCommand.
        idleUntil(() -> broadcast(P + "AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        item = service.getCacheItem(url);
        assertFalse(item.downloaded);
        // The entry stays in the map after its file is removed, back in READY with downloaded
        // false.
        assertEquals(CacheItem.CacheState.READY, item.status);
    }

    @Test
    public void missingFileAndRefusedContentTypeEndInError() {
        // No context is registered for this path, so the server answers 404.
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        ServiceController<AudioCacheService> controller = start(download(missing));
        runNext(FileDownloader.class);
        controller.withIntent(download(page)).startCommand(0, 2);
        runNext(FileDownloader.class);

        AudioCacheService service = bind(controller);
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).status);
            // getEntryPath gives the file the entry would use; a failed download leaves none
            // there.
            assertFalse(new File(service.getEntryPath(url)).exists());
        }
        // The service sends the downloader's message under ERROR_MESSAGE.
        assertEquals(2, count(P + "AudioCache.broadcast.ERROR"));
        // Indexes 0 and 1 rely on these two ERROR broadcasts being the only recorded ones, in
        // request order: the 404 first, then the page.
        assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadWithNothingToFetchLeavesTheForeground() {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = start(download(url));
        runNext(FileDownloader.class);
        // The only download has finished, so the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Already cached, no url, offline: no download starts, so none holds the foreground.
        controller.withIntent(download(url)).startCommand(0, 2);
        // An empty url is treated as nothing to fetch.
        controller.withIntent(download("")).startCommand(0, 3);
        // A null active network makes the device offline for the next command.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.withIntent(download(base + "/page.mp3")).startCommand(0, 4);
        // After the cached, empty and offline requests, the service is still out of the
        // foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadIntoAFolderTakesItsNameFromTheUrl() throws Exception {
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        // FileDownloader runs alone, without the service; TO_PATH names a folder, so the file
        // takes the url's last segment, track.mp3.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/track.mp3").putExtra(P + "extra.TO_PATH", folder.getPath()))
                .create().handleIntent().destroy();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> first = start(download(url));
        runNext(FileDownloader.class);
        CacheItem saved = bind(first).getCacheItem(url);
        // SAVE_CACHE starts an AudioCacheSaver intent for the given name, which runNext handles
        // right after.
        first.withIntent(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat")).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("test_cache.dat", broadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        first.destroy();
        // Removed so tearDown does not destroy it a second time.
        services.remove(first);
        // A new process starts with no map in memory.
        AudioCacheService.registerCache("test_cache.dat", null);

        ServiceController<AudioCacheService> second = start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        runNext(AudioCacheLoader.class);
        AudioCacheService service = bind(second);
        // Loading alone does not make the map current; the entry is absent until setCurrentCache
        // selects the loaded name.
        assertFalse(service.hasEntry(url));
        service.setCurrentCache("test_cache.dat");
        // The loaded map is taken as it is; no second load is started.
        assertNull(shadowOf(app).getNextStartedService());
        CacheItem loaded = service.getCacheItem(url);
        assertEquals(saved.status, loaded.status);
        assertEquals(saved.downloaded, loaded.downloaded);
        assertEquals(saved.fileName, loaded.fileName);
        // The downloaded file outlived the first service's destroy and is still found through the
        // loaded entry.
        assertTrue(new File(service.getEntryPath(url)).exists());
    }

    @Test
    public void changeWhileTheSaveIsWrittenKeepsTheCacheDirty() {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = start(download(url));
        runNext(FileDownloader.class);
        Intent save = action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat");
        controller.withIntent(save).startCommand(0, 2);
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, null).create();
        // onHandleIntent runs directly on the test thread, so the test can act before destroy(),
        // after which SAVED is checked.
        saver.get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        // The file is written; the status changes before its SAVED arrives.
        SystemClock.sleep(1);
        // Changed after the file is written but before destroy(); the 1 ms clock advance keeps
        // this change apart from the save's instant.
        bind(controller).setEntryStatus(url, CacheItem.CacheState.READY);
        saver.destroy();
        assertNotNull(broadcast(P + "AudioCache.broadcast.SAVED"));

        // Still dirty, so a save only if changed starts the saver again.
        controller.withIntent(save.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        // With ONLY_IF_CHANGED set, another saver intent being started shows the cache is still
        // dirty; nextStarted fails if none was started.
        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void cancelDuringASlowDownloadEndsCancelledAndTheQueueGoesOn() throws Exception {
        String url = base + "/slow.mp3";
        String next = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = start(download(url));
        // Both downloads are queued before either one runs.
        controller.withIntent(download(next)).startCommand(0, 2);
        // Started, not handled directly: the downloads run on the downloader's own worker thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, null).create();
        // Unlike handleIntent, onStartCommand passes each intent to the IntentService's worker
        // thread, so the blocked slow download and later intents can overlap.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        AudioCacheService service = bind(controller);
        File file = new File(service.getEntryPath(url));
        // Waits until the slow download is DOWNLOADING and its first half is on disk.
        idleUntil(() -> service.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADING && file.length() > 0);

        // cancelDownload starts a third FileDownloader intent, which is fed in next with start id
        // 3.
        service.cancelDownload(url);
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 3);
        // The downloader does not stop: the queued download and the cancel intent still run.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Lets the blocked response finish so the worker can move on to the queued track and the
        // cancel intent.
        slowRelease.countDown();
        // stopSelf with id 3 shows the last of the three intents has been handled.
        idleUntil(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        downloader.destroy();

        // One cancelled url yields exactly two CANCELLED broadcasts, and no ERROR may follow, so
        // the stop is not reported as a failure.
        assertEquals(2, count(P + "FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).status);
        assertFalse(file.exists());
        // The download queued behind the cancelled one still completes.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(next).status);
        assertNull(broadcast(P + "AudioCache.broadcast.ERROR"));
    }
}
