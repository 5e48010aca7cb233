package com.miletia.mongoose.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands, and saves playlists on a background thread.
 */
public class Audioplayer_1586189708_eec3bae3ea_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a playlist handed over with setSharedPlaylist outlives this service instance and
     * is what EXPAND and SAVE read.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The trailing dot lets action and broadcast names be built by appending; without it, the
     * prefix also names the status preferences file.
     */
    private static final String ACTION_PREFIX = "com.miletia.mongoose.sounds.Audioplayer_1586189708_eec3bae3ea" +
                                                ".PlaylistManager.";

    public Audioplayer_1586189708_eec3bae3ea_PlaylistManager() {
        super("Audioplayer_1586189708_eec3bae3ea_PlaylistManager");
    }

    /**
     * Creates an Intent that asks the PlaylistManager to load the specified playlist file.
     *
     * @param context The Context in which this method is called
     * @param playlistFile The name of the file to load
     */
    static Intent loadIntent(Context context, String playlistFile) {
        // A LOAD request for this component; onHandleIntent compares the action against the same
        // prefix.
        final Intent intent = new Intent(
                ACTION_PREFIX + "action.LOAD",
                null,
                context,
                Audioplayer_1586189708_eec3bae3ea_PlaylistManager.class);
        intent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME",
                        playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is never rejected as stale. Without this extra, onHandleIntent uses a
        // 24-hour default.
        intent.putExtra(
                "com.miletia.mongoose.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Loads the named playlist file.
     *
     * @param playlistFile The name of the file containing the playlist
     * @param maxAge The number of milliseconds since the most recent update to the file
     *               after which this method should consider the file stale and ignore it
     * @return The loaded playlist, as a Playlist object. If no playlist was found, or
     *         if the playlist was too old, this method returns null.
     */
    private Playlist loadPlaylist(final String playlistFile, final long maxAge) {
        // Returns null for a missing, failed, cancelled or stale file; only the stale and
        // exception paths set a status here.
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // Taken before load so the time spent loading does not count toward the file's
            // age.
            final long timeLoadStart = System.currentTimeMillis();
            this.playlistFile.load(this, playlistFile);
            boolean loaded = !this.playlistFile.isCancelled() && (this.playlistFile.state != Playlist.PlaylistFile.FileStatus.FAILED);
            long age = 0;
            if (loaded) {
                age = timeLoadStart - this.playlistFile.timestamp;
                // With maxAge 86,400,000 ms (24 h), a file stamped 25 h before the load
                // started has age 90,000,000 and is rejected as STALE. A timestamp in the
                // future (negative age) is also rejected.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    loaded = false;
                    setStatus(PlaylistStatus.STALE);
                }
            }
            if (loaded) {
                playlist = new Playlist(this.playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                // Only reached on a successful, non-stale load.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Must precede the IOException catch, since FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the PlaylistStatus of the last operation on a playlist.
     *
     * @param c A ContextWrapper whose shared preferences hold the stored status.
     *          Typically an Activity or Service.
     * @return The PlaylistStatus of the last operation on the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in saveStatus, or readers see UNKNOWN. A stored name
        // that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences statusPrefs = c.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Allows an entity external to the PlaylistManager to assign a Playlist object to it
     * so that the object may then be expanded and/or saved.
     *
     * @param playlist The Playlist object that is to be expanded and/or saved.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist to be saved, as a Playlist object.
     * @param playlistFile The name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFile) {
        // An empty or null name is treated as a save error and reported without writing anything.
        if ((playlist == null) || (playlistFile == null) || ("".equals(playlistFile))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL or onDestroy can reach the file in progress.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        try {
            // On success this returns early; an IOException falls through to the error report
            // below.
            this.playlistFile.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFile);
            return;
        } catch (IOException e) {e.printStackTrace();}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Assigns a status code to a playlist operation and stores that code.
     *
     * @param status The status code.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted with commit, which writes synchronously, so readStatus in
        // another component sees it once this returns.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts a message that a playlist has been saved.
     *
     * @param fn The name of the file to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String fn) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME", fn);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a PlaylistStatus code to a private SharedPreference file.
     *
     * @param key The unique key to associate with the status code.
     * @param status The status code.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (statusPrefs == null) {return;}
        SharedPreferences.Editor editor = statusPrefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Broadcasts a message that the PlaylistManager encountered an error.
     *
     * @param fn The name of the playlist file with which the PlaylistManager was working.
     * @param id The ID of the Playlist object with which the PlaylistManager was working.
     */
    private void broadcastError(String fn, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.STATUS", status.name());
        // A null name or id leaves that extra out of the broadcast.
        if (fn != null) {broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME", fn);}
        if (id != null) {broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.PLAYLIST_ID", id);}
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the Playlist object that is currently available to the PlaylistManager.
     *
     * @return The Playlist object
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Checks whether a playlist is currently being expanded by the PlaylistManager.
     *
     * @param c A ContextWrapper of the context within which this method is called.
     * @return A Boolean indicating whether the PlaylistManager is currently expanding
     *         a playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is currently being loaded or expanded by the PlaylistManager.
     *
     * @param c A ContextWrapper of the context within which this method is called.
     * @return A Boolean indicating whether the PlaylistManager is currently loading
     *         or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether a playlist is currently being saved or expanded by the PlaylistManager.
     *
     * @param c A ContextWrapper of the context within which this method is called.
     * @return A Boolean indicating whether the PlaylistManager is currently saving
     *         or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread.
     *
     * @param intent The intent naming the action and carrying its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The intent can be null when the system restarts the service.
        if (intent == null) {return;}

        final String action = intent.getAction();
        String playlistFile = null;
        boolean savePlaylist = false;
        long maxAge = 0;
        Playlist expandedPlaylist = null;
        Playlist expandingPlaylist = null;
        String expandingId = null;

        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // Status is LOADING even for a bad file name, until the error below overwrites it.
            setStatus(PlaylistStatus.LOADING);
            playlistFile = intent.getStringExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME");
            maxAge = intent.getLongExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                         1000L * 3600L * 24L);
            if ((playlistFile == null) || ("".equals(playlistFile))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAge);
            // Cancellation can come from the CANCEL flag, the file state, or the expander; any one
            // of them overrides the load result.
            if ((cancelled)
                || ((this.playlistFile != null) && (this.playlistFile.isCancelled()))
                || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            if (loadedPlaylist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    ACTION_PREFIX
                    + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS holds whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME", playlistFile);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                ACTION_PREFIX
                + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so receivers can read it with getSharedPlaylist.
            sharedPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME", playlistFile);
            broadcastIntent.putExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            expandingPlaylist = sharedPlaylist;
            if (expandingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            expandingId = expandingPlaylist.id;
            // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descsResId = intent.getIntExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            playlistFile = intent.getStringExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME");
            // An empty name disables the save. A null name passes this test, but savePlaylist then
            // reports ERROR_SAVING.
            savePlaylist = (!"".equals(playlistFile)) && (intent.getBooleanExtra(
                "com.miletia.mongoose.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingPlaylist.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it during
                    // addTracks or build.
                    expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descs = resources.getStringArray(descsResId);
                    String[] types = resources.getStringArray(typesResId);

                    // Display settings of the source playlist carry over to the expanded one.
                    expander.playUri = expandingPlaylist.playUri;
                    expander.tapButtonResId = expandingPlaylist.tapButtonResId;
                    expander.tapString = expandingPlaylist.tapString;
                    expander.useBlankTitles = expandingPlaylist.useBlankTitles;
                    expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                }
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = intent.getStringExtra("com.miletia.mongoose.sounds.PlaylistManager.extra.FILENAME");
            expandedPlaylist = sharedPlaylist;
            savePlaylist(expandedPlaylist, playlistFile);
            return;
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        } else {
            return;
        }

        // Catches a cancellation that arrived while the tracks were being added or built.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandingId);
            return;
        }

        if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, expandingId);
            return;
        }

        // Expanded successfully

        setStatus(PlaylistStatus.EXPANDED);

        // The audio service gets the expanded playlist, as listeners do through sharedPlaylist.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before broadcasting so receivers reading the shared playlist get the
        // expanded one.
        sharedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(
            "com.miletia.mongoose.sounds.PlaylistManager.extra.PLAYLIST_ID",
            expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);

        // Saving runs after the EXPANDED broadcast, so the stored status then moves on to SAVING
        // and then SAVED or ERROR_SAVING.
        if (savePlaylist) {
            savePlaylist(expandedPlaylist, playlistFile);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist file operation only if no playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if ((playlistFile.state == Playlist.PlaylistFile.FileStatus.STARTED)
                    || (playlistFile.state == Playlist.PlaylistFile.FileStatus.RUNNING)) {
                    // The file operation is expected to check this state and stop at its next
                    // opportunity.
                    playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
            }
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandStatus.STARTED) || (expander.state == Playlist.PlaylistExpander.ExpandStatus.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches work already
        // running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Never reset within this instance; stopSelf below ends it.
                cancelled = true;
                if (playlistFile != null) {
                    // Set the file status to "cancelled" so that file operations
                    // will stop at the next opportunity
                    playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
