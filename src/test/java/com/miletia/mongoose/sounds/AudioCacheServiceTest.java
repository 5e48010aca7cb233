/*
 * Exercises the audio cache service under Robolectric against a real HTTP server on a free
 * loopback port, which serves a good sound, an HTML page under an .mp3 path and a 404. Each test
 * sends action intents to the service, then runs by hand the helper IntentService that the service
 * started (downloader, saver, loader or updater), passing the exact intent it used. The main
 * looper is idled so that results and broadcasts come back, and the local broadcasts are recorded
 * in arrival order. The last two tests drive AudioCacheMap directly. Teardown stops the server,
 * unregisters the receiver, destroys the service and empties the cache directory, so that nothing
 * carries over into the next test.
 */
package com.miletia.mongoose.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.miletia.mongoose.sounds.";
    /**
     * Only the length of this body is ever checked, after it has been downloaded and written to
     * disk.
     */
    private static final byte[] SOUND = new byte[20000];

    private Application app;
    private HttpServer server;
    /**
     * Holds the short action names in arrival order; assertions compare whole lists, so both order
     * and count matter.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/sound.mp3", 200, "audio/mpeg", SOUND);
        // An HTML body under an audio-looking path; the tests expect it to end as ERROR with no
        // file kept.
        serve("/page.mp3", 200, "text/html", "<html></html>".getBytes());
        serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Any broadcast whose name is missing here is silently dropped from received, and a list
        // assertion then fails.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts that carry the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so that the lists compare against short names such as
                // DOWNLOADED.
                received.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; each send delivers its own start command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The broadcast manager outlives a test: leave no receiver registered with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // listFiles gives null when the directory doesn't exist, hence the empty-array fallback.
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }

    /**
     * A zero-length body is sent with length -1, which tells HttpServer there is no response body;
     * that is how the 404 gets an empty reply.
     */
    private void serve(String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService service() {
        return controller.get();
    }

    /** Hands the service an intent as Android does. */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(PREFIX + "extra." + extra, value);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** Plays the host: runs the next service that the code started, with the very intent it used. */
    private Intent runStarted(Class<? extends IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work that runs off the main thread, such as a file deletion. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Returns the URL that was fetched, which is also the item's key in the cache.
     */
    private String download(String path) {
        send("DOWNLOAD", "FROM_URI", url(path));
        runStarted(FileDownloader.class);
        return url(path);
    }

    /**
     * The first download asks for autoplay with a PendingIntent. A repeat request for the same URI
     * must answer ALREADY_IN_CACHE as the third broadcast and leave the service out of the
     * foreground.
     */
    @Test
    public void downloadFetchesIntoCacheAndFiresAutoplay() {
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url("/sound.mp3"))
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
                        new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // Checked straight after the start command, before the downloader has run, so the service
        // is already in the foreground while the download is pending.
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        Intent started = runStarted(FileDownloader.class);

        String uri = url("/sound.mp3");
        // The downloader writes to the same path that the service reports for the URI.
        assertEquals(service().getPath(uri), started.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), received);
        assertTrue(service().isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getItem(uri).getStatus());
        assertEquals(SOUND.length, new File(service().getPath(uri)).length());
        // Local broadcasts go through LocalBroadcastManager in-process, not through the
        // application's broadcast list, so the autoplay broadcast is the first one recorded there.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service()).isForegroundStopped());

        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals("ALREADY_IN_CACHE", received.get(2));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void failedRefusedAndCancelledDownloadsAreReported() {
        // The 404 and the HTML page each produce DOWNLOADING then ERROR, and the page's file must
        // not remain on disk.
        String missing = download("/missing.mp3");
        assertEquals(CacheItem.Status.ERROR, service().getItem(missing).getStatus());
        String page = download("/page.mp3");
        assertEquals(CacheItem.Status.ERROR, service().getItem(page).getStatus());
        assertFalse(new File(service().getPath(page)).exists());
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), received);

        send("DOWNLOAD", "FROM_URI", url("/sound.mp3"));
        Intent intent = shadowOf(app).getNextStartedService();
        // Destroying the downloader before its work runs simulates it being stopped mid-queue; the
        // item is then expected to be CANCELLED and not cached.
        org.robolectric.android.controller.IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        downloader.destroy();
        downloader.handleIntent();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service().getItem(url("/sound.mp3")).getStatus());
        assertFalse(service().isCached(url("/sound.mp3")));
    }

    @Test
    public void noNetworkRefusesDownload() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, download returns false, starts no downloader and shows no
        // notification.
        assertFalse(service().download(url("/sound.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        final String uri = download("/sound.mp3");
        final File file = new File(service().getPath(uri));
        send("DELETE", "FROM_URI", uri);
        // The deletion finishes off the main thread, so the test waits for DELETED before checking
        // the file; the item then reports READY.
        idleUntil(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service().isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service().getItem(uri).getStatus());
    }

    @Test
    public void saveWritesCacheFileThenStartsQueuedLoad() throws Exception {
        String uri = download("/sound.mp3");
        // LOAD_CACHE arrives while the save is pending. The saver runs first and the loader is
        // started only after it, so the load reads what was just written.
        send("SAVE_CACHE", "FILENAME", "save.cache");
        send("LOAD_CACHE", "FILENAME", "save.cache");
        runStarted(AudioCacheSaver.class);
        assertTrue(received.contains("SAVED"));
        // The first argument caps the number of entries (see the eviction test); null means no
        // deletion callback.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("save.cache"));
        assertEquals(service().getPath(uri), saved.getItem(uri).getPath());

        runStarted(AudioCacheLoader.class);
        assertEquals("LOADED", received.get(received.size() - 1));
        assertTrue(service().isDownloaded(uri));
    }

    @Test
    public void loadReplacesCacheKeepingNewEntriesAndMergesOtherFile() throws Exception {
        // The same map is saved twice: load.cache holds only a, and other.cache holds both a and
        // b.
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.setDownloaded("http://example.invalid/a.mp3", "/sounds/a.mp3");
        file.save(app.getFileStreamPath("load.cache"));
        file.setDownloaded("http://example.invalid/b.mp3", "/sounds/b.mp3");
        file.save(app.getFileStreamPath("other.cache"));

        send("LOAD_CACHE", "FILENAME", "load.cache");
        // This entry is created while the load is still pending, and it must survive the load
        // replacing the cache.
        service().setPinned("http://example.invalid/new.mp3", true);
        runStarted(AudioCacheLoader.class);
        assertEquals(List.of("LOADED"), received);
        assertEquals("/sounds/a.mp3", service().getPath("http://example.invalid/a.mp3"));
        assertTrue(service().getItem("http://example.invalid/new.mp3").isPinned());

        // Another component loads a file to fold into the current cache.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        // A MERGE_AND_DELETE load folds b into the current cache, keeps new.mp3 pinned, and
        // deletes other.cache in the background, hence the polling.
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        idle();
        assertEquals("/sounds/b.mp3", service().getPath("http://example.invalid/b.mp3"));
        assertTrue(service().getItem("http://example.invalid/new.mp3").isPinned());
        idleUntil(() -> !app.getFileStreamPath("other.cache").exists());

        // A file that doesn't exist ends the load with ERROR.
        send("LOAD_CACHE", "FILENAME", "absent.cache");
        runStarted(AudioCacheLoader.class);
        assertEquals("ERROR", received.get(received.size() - 1));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        new AudioCacheMap(10, null).save(app.getFileStreamPath("first.cache"));
        new AudioCacheMap(10, null).save(app.getFileStreamPath("second.cache"));
        send("LOAD_CACHE", "FILENAME", "first.cache");
        runStarted(AudioCacheLoader.class);
        // The download begins while first.cache is current; its intent is held back until
        // second.cache has been loaded.
        send("DOWNLOAD", "FROM_URI", url("/sound.mp3"));
        Intent download = shadowOf(app).getNextStartedService();
        send("LOAD_CACHE", "FILENAME", "second.cache");
        runStarted(AudioCacheLoader.class);

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        // On finishing, the service starts an updater that names first.cache, the file that was
        // current when the download began, so the result is recorded on disk there.
        Intent update = runStarted(AudioCacheUpdater.class);
        assertEquals("first.cache", update.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        assertEquals("DOWNLOADED", received.get(received.size() - 1));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app.getFileStreamPath("first.cache"));
        assertTrue(first.isDownloaded(url("/sound.mp3")));
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        // onBind returns the ServiceBinder, and a bound client talks to the service through the
        // controller interface.
        AudioCacheController cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        String uri = "http://example.invalid/x.mp3";
        cache.setPinned(uri, true);
        cache.setStatus(uri, 40);
        // The later call replaces the progress and status, so the item reads 50 and DOWNLOADING.
        cache.updateProgressStatus(uri, 50, CacheItem.Status.DOWNLOADING);
        CacheItem item = cache.getItem(uri);
        assertTrue(item.isPinned());
        assertEquals(50, item.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertFalse(cache.isCached(uri));
        assertTrue(cache.getPath(uri).startsWith(cache.getCacheDirectory() + File.separator));
        assertEquals("", cache.getTempPath(uri));
        // Setting DOWNLOADED by status alone makes the item count as cached, but not as
        // downloaded.
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        assertTrue(cache.isCached(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A capacity of 2 with three entries forces one eviction. The callback records the evicted
        // URI and whether its deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File dir = Files.createTempDirectory("cache").toFile();
        // Pinned before it is added, so the pinned entry is exempt from eviction even though it is
        // the oldest.
        map.setPinned("pinned", true);
        for (String name : new String[] {"pinned", "old", "new"}) {
            File f = new File(dir, name);
            Files.write(f.toPath(), SOUND);
            map.setDownloaded(name, f.getPath());
        }
        // The eviction deletes the file off the main thread; the least recently used unpinned
        // entry, old, is the one removed.
        idleUntil(() -> deleted.size() == 1);
        assertEquals("old true", deleted.get(0));
        assertFalse(new File(dir, "old").exists());
        assertTrue(map.isCached("pinned"));
        assertTrue(map.isCached("new"));
    }

    @Test
    public void mapSaveThenLoadGivesSameItemsAndMergeKeepsBoth() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded("a", "/a.mp3");
        map.setPinned("a", true);
        map.setProgress("b", 30, CacheItem.Status.DOWNLOADING);
        map.setTempPath("b", "/b.part");
        File file = File.createTempFile("map", ".json");
        map.save(file);
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("c", CacheItem.Status.QUEUED);
        loaded.load(file);
        for (String uri : new String[] {"a", "b"}) {
            CacheItem a = map.getItem(uri);
            CacheItem b = loaded.getItem(uri);
            // Comparing lists checks all five fields in one assertion and shows every field when
            // they differ.
            assertEquals(List.of(a.getPath(), a.getTempPath(), a.getStatus(), a.getProgress(), a.isPinned()),
                    List.of(b.getPath(), b.getTempPath(), b.getStatus(), b.getProgress(), b.isPinned()));
        }
        AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.setStatus("d", CacheItem.Status.QUEUED);
        // After the merge, c (kept through the earlier load), d, and a and b from the file all
        // report a status other than READY.
        merged.mergeFrom(loaded);
        for (String uri : new String[] {"a", "b", "c", "d"}) {
            assertTrue(uri, merged.getItem(uri).getStatus() != CacheItem.Status.READY);
        }
    }
}
