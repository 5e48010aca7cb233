/*
 * Tests a playlist manager service under Robolectric by sending it action intents and checking
 * three things: what it broadcasts, the shared playlist it leaves behind and the status it stores.
 * setUp registers a local receiver that records each broadcast as a short string, so each test
 * compares one ordered list. handle builds the service with an intent and can first pass earlier
 * intents through onStartCommand, the way a CANCEL can arrive while work is queued. It then
 * handles the main intent and drains the main looper so the broadcasts arrive before the
 * assertions run.
 */
package com.miletia.mongoose.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are built from this prefix, and storedStatusAndCancel drops its last
     * character to get the name of the manager's preferences file.
     */
    private static final String PREFIX = Audioplayer_1586189708_eec3bae3ea_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out in full here rather than taken from the manager, so a renamed key
     * on the manager side shows up as a failing test.
     */
    private static final String EXTRA = "com.miletia.mongoose.sounds.PlaylistManager.extra.";

    private Application app;
    /**
     * Filled in delivery order on the main thread, so assertions compare both content and order.
     */
    private final List<String> received = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded, so any other action the manager sends is
        // filtered out and never shows up in received.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action PREFIX + "broadcast.ERROR" with STATUS "ERROR_SAVING" is
                // recorded as "ERROR ERROR_SAVING", while a broadcast without a STATUS extra is
                // recorded as just "PLAYLIST_LOADED".
                received.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                        + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The shared playlist is static, so clearing it keeps one test's playlist from leaking
        // into the next.
        Audioplayer_1586189708_eec3bae3ea_PlaylistManager.setSharedPlaylist(null);
    }

    @After
    public void tearDown() {
        // Releases the registration made in setUp so each test's receiver listens only during that
        // test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /** Hands the manager an intent as Android does, after the given ones reached onStartCommand. */
    private void handle(Intent intent, Intent... startedBefore) {
        IntentServiceController<Audioplayer_1586189708_eec3bae3ea_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.class, intent).create();
        for (Intent before : startedBefore) {
            // The service sees these intents through onStartCommand before the main intent is
            // handled, which is how a CANCEL gets ahead of a queued LOAD or EXPAND.
            controller.get().onStartCommand(before, 0, 1);
        }
        controller.handleIntent();
        // The local broadcasts sent while handling are delivered only once the main looper runs,
        // so without this idle call received would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Sounds");
        expander.tapString = "Tap";
        expander.useBlankTitles = true;
        // Gives a one-track playlist with id p1, tap string Tap and blank titles turned on, with
        // no descriptions or track types.
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, null, null).build();
    }

    private PlaylistStatus status() {
        return Audioplayer_1586189708_eec3bae3ea_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadGivesSharedPlaylist() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "list.json");
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), received);
        Playlist loaded = Audioplayer_1586189708_eec3bae3ea_PlaylistManager.getSharedPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Tap", loaded.tapString);
        assertTrue(loaded.useBlankTitles);
        assertEquals("A", loaded.getTracks().get(0).title);
        // Loading also publishes the same object as AudioService.currentPlaylist.
        assertSame(loaded, AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandAddsTracksFromArraysAndSaves() {
        Audioplayer_1586189708_eec3bae3ea_PlaylistManager.setSharedPlaylist(playlist());
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1586189708_eec3bae3ea_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1586189708_eec3bae3ea_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586189708_eec3bae3ea_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586189708_eec3bae3ea_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding with SAVE_AFTER_EXPANDING set gives two broadcasts in this order, and the
        // stored status ends as SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = Audioplayer_1586189708_eec3bae3ea_PlaylistManager.getSharedPlaylist();
        assertEquals(2, expanded.getTracks().size());
        assertEquals("sound_2.mp3", expanded.getTracks().get(1).file);
        assertSame(expanded, AudioService.currentPlaylist);
        assertEquals("The first sound", expanded.getTracks().get(0).description);
        assertEquals("Tap", expanded.tapString);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveWritesFileThatLoadReadsBack() {
        Audioplayer_1586189708_eec3bae3ea_PlaylistManager.setSharedPlaylist(playlist());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        Audioplayer_1586189708_eec3bae3ea_PlaylistManager.setSharedPlaylist(null);
        handle(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.loadIntent(app, "saved.json"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        assertEquals("a.mp3", Audioplayer_1586189708_eec3bae3ea_PlaylistManager.getSharedPlaylist().getTracks().get(0).file);

        // The third SAVE has no FILENAME extra, so the manager reports ERROR with status
        // ERROR_SAVING as the third recorded broadcast.
        handle(action("SAVE"));
        assertEquals("ERROR ERROR_SAVING", received.get(2));
    }

    @Test
    public void storedStatusAndCancel() throws Exception {
        // Writes STATUS straight into the manager's preferences, so the static status queries are
        // checked without running the service.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING counts as loading and as saving too, whereas SAVING, checked below,
        // counts only as saving.
        assertTrue(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.isSaving(app));
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1586189708_eec3bae3ea_PlaylistManager.isSaving(app));

        new Playlist.PlaylistFile(playlist()).save(app, "list.json");
        // CANCEL is seen before LOAD is handled, so LOAD broadcasts ERROR CANCELLED_LOADING and
        // stores that status instead of loading the file.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json"), action("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        Audioplayer_1586189708_eec3bae3ea_PlaylistManager.setSharedPlaylist(playlist());
        handle(action("EXPAND"), action("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "Cancelled");
        // An expander cancelled before addTracks builds a playlist with no tracks, even though two
        // files are passed in.
        expander.cancel();
        assertTrue(expander.addTracks(new String[] {"a", "b"}, null, null, null).build().getTracks().isEmpty());
    }

    @Test
    public void staleMissingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed below, which gives
        // STALE.
        Thread.sleep(20);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "absent.json"));
        FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        // LOAD without a filename broadcasts ERROR ERROR_LOADING instead of PLAYLIST_NOT_LOADED,
        // unlike the stale, missing and unreadable files.
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), received);
    }
}
