package com.miletia.squirrel.sounds;

/**
 * The app's playback service's entry for playlists: it keeps the last playlist that the
 * PlaylistManager loaded or expanded, for the playback part of the app.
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
