/*
 * Holds a player playlist and two ways to obtain one: PlaylistFile reads and writes it as a JSON
 * object in a private app file, and PlaylistExpander assembles one from parallel string arrays.
 * Both track their progress in a volatile state that cancellation freezes, and both stop between
 * tracks once cancelled, leaving the tracks added so far. The Playlist constructor that takes a
 * PlaylistFile copies the file's settings into a new playlist with its own track list.
 */
package com.miletia.mongoose.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the audio player: its display settings and its tracks.
 */
public class Playlist {

    /**
     * Immutable once built; the same Track objects can be shared between playlists.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * These fields are filled only by the constructors, PlaylistFile.load and
     * PlaylistExpander.build; playUri and tapString may be null.
     */
    String id;
    String name;
    String playUri;
    int tapButtonResId;
    String tapString;
    boolean useBlankTitles;
    /**
     * getTracks returns this list itself, so changes a caller makes to it show up in the playlist.
     */
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        playUri = file.playlist.playUri;
        tapButtonResId = file.playlist.tapButtonResId;
        tapString = file.playlist.tapString;
        useBlankTitles = file.playlist.useBlankTitles;
        // The new playlist gets its own list that holds the same Track objects.
        tracks.addAll(file.playlist.tracks);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * A playlist in the app's private file of a given name, as JSON. load and save set state,
     * and load stops between tracks once it is CANCELLED.
     */
    public static class PlaylistFile {

        public enum FileStatus { STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Stays null until load or save runs.
         */
        volatile FileStatus state;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /** The playlist saved, or the one that load fills. */
        private final Playlist playlist;

        /**
         * Starts with an empty id and name, for load to fill.
         */
        public PlaylistFile() {
            this.playlist = new Playlist("", "");
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileStatus.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for an unreadable one.
         */
        public void load(Context context, String fileName) throws IOException {
            // A plain assignment, so starting a new load clears a CANCELLED left by an earlier
            // run.
            state = FileStatus.STARTED;
            // A missing file throws FileNotFoundException here, before the try, so state is left
            // at STARTED rather than FAILED.
            String text = AudioCacheMap.readText(context.openFileInput(fileName));
            try {
                JSONObject o = new JSONObject(text);
                setState(FileStatus.RUNNING);
                timestamp = o.getLong("timestamp");
                playlist.id = o.getString("id");
                playlist.name = o.getString("name");
                // A key that is absent reads back as null; save leaves the key out when the value
                // is null, so null survives a round trip.
                playlist.playUri = o.optString("playUri", null);
                // Required keys: a missing one throws JSONException, which sets FAILED.
                playlist.tapButtonResId = o.getInt("tapButtonResId");
                playlist.tapString = o.optString("tapString", null);
                playlist.useBlankTitles = o.getBoolean("useBlankTitles");
                JSONArray array = o.getJSONArray("tracks");
                // Tracks are appended to what the playlist already holds, so loading twice into
                // one PlaylistFile doubles the list.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    playlist.tracks.add(new Track(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("type")));
                }
                // Has no effect when cancelled, so a cancelled load returns normally with state
                // CANCELLED and a partial track list.
                setState(FileStatus.FINISHED);
            } catch (JSONException e) {
                setState(FileStatus.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist that this file was made with, stamped with the time.
         */
        public void save(Context context, String fileName) throws IOException {
            state = FileStatus.STARTED;
            // The stamp is kept even when the write below fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("playUri", playlist.playUri)
                        .put("tapButtonResId", playlist.tapButtonResId).put("tapString", playlist.tapString)
                        .put("useBlankTitles", playlist.useBlankTitles).put("tracks", array);
                setState(FileStatus.RUNNING);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    // Only JSONException is caught, so a write failure propagates with state left
                    // at RUNNING.
                    out.close();
                }
                setState(FileStatus.FINISHED);
            } catch (JSONException e) {
                setState(FileStatus.FAILED);
                throw new IOException(e);
            }
        }

        // A cancelled file stays cancelled.
        private synchronized void setState(FileStatus next) {
            if (state != FileStatus.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Builds an expanded playlist from string arrays of tracks. cancel stops it between tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandStatus { STARTED, RUNNING, CANCELLED, FINISHED }

        volatile ExpandStatus state = ExpandStatus.STARTED;
        String playUri;
        int tapButtonResId;
        String tapString;
        boolean useBlankTitles;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds a track for each file; a missing title, description or type is empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call appends to the tracks from earlier calls; after cancel it adds nothing and
            // the state stays CANCELLED.
            setState(ExpandStatus.RUNNING);
            // The files array sets the count: with three files and one title, tracks 1 and 2 get
            // an empty title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        /**
         * Returns the same Playlist on every call; after a cancel it still returns the tracks
         * added so far.
         */
        public Playlist build() {
            playlist.playUri = playUri;
            playlist.tapButtonResId = tapButtonResId;
            playlist.tapString = tapString;
            playlist.useBlankTitles = useBlankTitles;
            setState(ExpandStatus.FINISHED);
            return playlist;
        }

        /**
         * Synchronized with setState, so a state change in progress cannot overwrite the cancel.
         */
        public synchronized void cancel() {
            state = ExpandStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandStatus.CANCELLED;
        }

        private synchronized void setState(ExpandStatus next) {
            if (state != ExpandStatus.CANCELLED) {
                state = next;
            }
        }

        /**
         * A null array or a short one yields "" for every missing position.
         */
        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }
    }
}
