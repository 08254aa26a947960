/*
 * Drives the audio cache and the playlist code under Robolectric. First it queues a download for
 * each URL in the urls property and polls until none is QUEUED or DOWNLOADING. It then saves the
 * cache map and prints the recorded broadcasts and the size of each cached file. Next it expands a
 * playlist through PlaylistManager with saving, clears the current playlist, reloads it from id +
 * ".json" and prints its tracks. Last, it opens ExampleScreen in portrait and landscape and prints
 * what the controls report.
 */
package com.miletia.squirrel.sounds;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Starts the app's services on the user's input. Robolectric stands in for Android, and Host does
 * Android's part; this class does the part of the app that is not in the project. See README.md:
 * mvn -q test -Dtest=Example -Durls=URL,URL [-Dcache=FILE] [-Dplaylist=ID] [-Dtitle=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prefix of the AudioCacheService action and broadcast names, as in CACHE + "action.START" or
     * CACHE + "broadcast." + a name.
     */
    private static final String CACHE = "com.miletia.squirrel.sounds.AudioCache.";
    private static final String PLAYLISTS = PlaylistManager.getIntentPrefix();
    /**
     * Keys of the EXPAND request's extras are this prefix plus a name, such as PLAYLIST_EXTRA +
     * "FILENAME".
     */
    private static final String PLAYLIST_EXTRA = "com.miletia.squirrel.sounds.PlaylistManager.extra.";

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Context context = Host.context();
        String urlList = System.getProperty("urls", "").trim();
        // An empty or missing urls property gives no URLs rather than split's one empty string, so
        // the loops below do nothing and the wait ends at once.
        final String[] urls = urlList.isEmpty() ? new String[0] : urlList.split(",");

        System.out.println("== Audio cache");
        // Set up before the service is started, so the printed list can include broadcasts sent
        // from the START action onward.
        List<Intent> cacheBroadcasts = Host.record(CACHE + "broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR");
        AudioCacheService started = (AudioCacheService) Host.run(new Intent(context, AudioCacheService.class).setAction(CACHE + "action.START"));
        // The binder hands back the service object, so the calls below go straight to its methods
        // rather than through intents.
        final AudioCacheService service = ((ServiceBinder<AudioCacheService>) started.onBind(new Intent())).getService();
        // Makes the file named by the cache property, sounds.cache by default, the current one
        // before any download is queued.
        service.setCurrentFile(System.getProperty("cache", "sounds.cache"), false);
        for (String url : urls) {
            // The 0 and 1 are the flags and the start id; each URL goes through the same DOWNLOAD
            // action a client would send.
            service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url), 0, 1);
        }
        // A URL that ended in ERROR or CANCELLED also counts as finished here, so the wait cannot
        // hang on a failed download.
        Host.await(() -> {
            for (String url : urls) {
                CacheItem.CacheItemStatus status = service.getItem(url).status;
                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        // Saving comes after the wait so the written map holds the final status of every URL.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        // Lets the services started by the save request run before the recorded broadcasts are
        // printed.
        Host.runStartedServices();
        print(cacheBroadcasts);
        for (String url : urls) {
            String path = service.getCachePath(url);
            // File.length gives 0 for a path with no file behind it, so a URL that was not
            // downloaded prints 0 bytes.
            System.out.println(url + " -> " + path + " (" + new File(path).length() + " bytes)");
        }

        System.out.println("== Playlist");
        List<Intent> playlistBroadcasts = Host.record(PLAYLISTS + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        String id = System.getProperty("playlist", "sounds");
        // An Expander with no tracks added builds a playlist with this id and title and an empty
        // track list.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(id, System.getProperty("title", "Sounds")).build());
        // Asks for the expanded playlist to be saved under id + ".json", the same file the load
        // below reads.
        Host.run(new Intent(context, PlaylistManager.class)
                .setAction(PLAYLISTS + "action.EXPAND")
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", id + ".json"));
        // Clearing it first means the playlist printed below can only have come from the load.
        PlaylistManager.setCurrentPlaylist(null);
        Host.run(PlaylistManager.createLoadIntent(context, id + ".json"));
        print(playlistBroadcasts);
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        System.out.println("Loaded " + loaded.id + " \"" + loaded.title + "\":");
        for (Playlist.Track track : loaded.tracks) {
            System.out.println("  " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
        }

        System.out.println("== Controls");
        // Each open applies its qualifiers before creating a new screen, so the two counts come
        // from separate activities in different configurations.
        System.out.println("Span count in portrait: " + ExampleScreen.open(ExampleScreen.PORTRAIT).spanCount());
        ExampleScreen landscape = ExampleScreen.open(ExampleScreen.LANDSCAPE);
        System.out.println("Span count in landscape: " + landscape.spanCount());
        // Checks the long preference title in the landscape screen's first settings row.
        System.out.println("Preference title single-line: " + landscape.preferenceTitle().isSingleLine());
    }

    /**
     * Prints each broadcast's action and its extras Bundle, in the order of the list.
     */
    private static void print(List<Intent> broadcasts) {
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
