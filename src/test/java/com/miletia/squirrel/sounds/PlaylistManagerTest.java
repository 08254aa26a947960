/*
 * Tests the playlist manager service's load, expand, save and cancel requests. Before each test, a
 * one-track "morning" playlist is made current. Each request then goes through Host.run, and run()
 * flattens the broadcasts it ends with into "ACTION STATUS" strings for comparison. Playlists are
 * written to and read from the app's private files, so one test's saved file can be loaded back
 * within it.
 */
package com.miletia.squirrel.sounds;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getIntentPrefix();
    private static final String EXTRA = "com.miletia.squirrel.sounds.PlaylistManager.extra.";

    private final Context context = Host.context();
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        Host.reset();
        // Broadcast actions are PREFIX plus "broadcast." plus a name; run() relies on that shape
        // to strip the front.
        broadcasts = Host.record(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        // Resetting the current playlist keeps tests from depending on what an earlier test left
        // current.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("morning", "Morning").addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                        new String[] {"First"}, new String[] {"loop"}).build());
    }

    private Intent intent(String action) {
        return new Intent(context, PlaylistManager.class).setAction(PREFIX + "action." + action);
    }

    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
    }

    /** Runs the request and returns the broadcasts it ended with, as "ACTION STATUS". */
    private String run(Intent request) {
        broadcasts.clear();
        Host.run(request);
        StringBuilder result = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The 10 characters are "broadcast.", so for example PREFIX +
            // "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            result.append(result.length() > 0 ? ", " : "").append(broadcast.getAction().substring(PREFIX.length() + 10))
                    .append(status != null ? " " + status : "");
        }
        return result.toString();
    }

    private Intent load(String filename) {
        return PlaylistManager.createLoadIntent(context, filename);
    }

    private static Playlist current() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        Playlist.Expander expander = new Playlist.Expander("evening", "Evening");
        expander.author = "Ann";
        expander.language = "en";
        new Playlist.Loader(expander.addTracks(new String[] {"b.mp3"}, new String[] {"B"}, new String[] {"Second"},
                new String[] {"track"}).build()).save(context, "evening.json");

        assertEquals("PLAYLIST_LOADED", run(load("evening.json")));
        assertEquals("evening", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertEquals("Evening Ann en", loaded.title + " " + loaded.author + " " + loaded.language);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals("b.mp3 B Second track", track.file + " " + track.title + " " + track.description + " " + track.type);
        // A load also hands the same instance to AudioService and stores FRESH as the status.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStoredStatus(Host.application()));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        new Playlist.Loader(current()).save(context, "old.json");
        // Waiting 20 ms against a 10 ms maximum age makes the saved file older than allowed, so it
        // is reported STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("none.json")));
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load("bad.json")));
        // An empty file name ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(load("")));
    }

    @Test
    public void expandAddsTheAppSoundsAndSavesThem() {
        Playlist before = current();
        // The author is set on the current instance; expansion must keep the id, title and author
        // while adding the app's sounds.
        before.author = "Bo";

        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED",
                run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));
        Playlist expanded = current();
        assertEquals("morning Morning Bo", expanded.id + " " + expanded.title + " " + expanded.author);
        String[] titles = context.getResources().getStringArray(R.array.sound_titles);
        // The expanded playlist has as many tracks as the title array, and its last track comes
        // from the last entries of the four arrays.
        assertEquals(titles.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(titles.length - 1);
        assertEquals("waves.mp3 Waves Waves on a sandy beach track", last.file + " " + last.title + " " + last.description + " " + last.type);
        assertSame(expanded, AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expansion fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expandIntent()));

        // The file written by SAVE_AFTER_EXPANDING loads back with the expanded tracks.
        assertEquals("PLAYLIST_LOADED", run(load("expanded.json")));
        assertEquals("waves.mp3", current().tracks.get(titles.length - 1).file);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
        assertTrue(context.getFileStreamPath("saved.json").exists());

        PlaylistManager.setCurrentPlaylist(null);
        // A failed save must not leave a file behind.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json")));
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        assertEquals("ERROR CANCELLED_LOADING", cancelWhileRunning(load("none.json")));
        assertEquals("ERROR CANCELLED_EXPANDING", cancelWhileRunning(expandIntent()));
    }

    /** Delivers the request and then CANCEL to one instance, as Android does while the request is under way. */
    private String cancelWhileRunning(Intent request) {
        PlaylistManager service =
                Robolectric.buildService(PlaylistManager.class).create().get();
        // The worker looper is paused so both requests wait in its queue and CANCEL arrives, as
        // start 2, before the first request runs.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).pause();
        broadcasts.clear();
        service.onStartCommand(request, 0, 1);
        service.onStartCommand(intent("CANCEL"), 0, 2);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is expected; the list is printed as the failure message.
        assertEquals(broadcasts.toString(), 1, broadcasts.size());
        return "ERROR " + broadcasts.get(0).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void storedStatusOutlivesTheService() throws Exception {
        try (FileOutputStream out = context.openFileOutput("edited.json", Context.MODE_PRIVATE)) {
            // A file marked edited with a zero timestamp loads as PLAYLIST_NOT_LOADED with status
            // LOADING, leaving a stored loading state that the static checks below read. The null
            // author shows the current playlist was not replaced.
            out.write("{\"edited\":true,\"timestamp\":0,\"id\":\"mine\",\"tracks\":[]}".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED LOADING", run(load("edited.json")));
        assertTrue(PlaylistManager.isLoadingOrExpanding(Host.application()));
        assertFalse(PlaylistManager.isExpanding(Host.application()));
        assertFalse(PlaylistManager.isSavingOrExpanding(Host.application()));
        assertNull(current().author);
    }
}
