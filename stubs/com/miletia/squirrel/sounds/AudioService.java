package com.miletia.squirrel.sounds;

/**
 * Stand-in for the app's playback service, which is not part of this project. The
 * PlaylistManager hands it each playlist that it loads or expands; this stand-in only holds the
 * last one.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
