package com.miletia.mongoose.sounds;

/**
 * The audio player's hooks for the playlist manager: each hands the player the playlist that it
 * is to play as its current one. The player itself is not part of this code.
 */
public class AudioService {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
