package com.miletia.squirrel.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Retrieves, loads and stores Playlist objects.
 * <p/>
 * <p>
 * Listens to {@link #ACTION_LOAD} and {@link #ACTION_EXPAND} intents.
 * <br>
 * Emits broadcasts on success:
 * <br>{@link #BROADCAST_PLAYLIST_LOADED}
 * <br>{@link #BROADCAST_PLAYLIST_EXPANDED}
 * <br>On failure:
 * <br>{@link #BROADCAST_ERROR}
 * </p>
 *
 */
public class PlaylistManager extends IntentService {

    /**
     * The name for the intent service thread.
     */
    private static final String THREAD_NAME = "PlaylistManager";

    /**
     * Name for saving variables in shared preferences.
     */
    private static final String PREFERENCES_NAME = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager";

    /**
     * Used to store the status {@link PlaylistStatus} in shared preferences
     * to persist it between the creating and destroying the instance.
     */
    private static final String STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ string starts with getIntentPrefix(). The EXTRA_ keys below use
     * a shorter prefix without the class part.
     */
    private static final String ACTION_LOAD = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.miletia.squirrel.sounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miletia.squirrel.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.miletia.squirrel.sounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.miletia.squirrel.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.miletia.squirrel.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miletia.squirrel.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miletia.squirrel.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miletia.squirrel.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miletia.squirrel.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Instance of the currently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status of this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Manages local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Retrieves the playlist from file.
     */
    private volatile Playlist.Loader loader;

    /**
     * Expands the playlist with file and user information from arrays.
     */
    private volatile Playlist.Expander expander;

    /**
     * If true then all processes will be stopped as soon as possible and the current {@link #status} set to
     * {@link PlaylistStatus#CANCELLED_LOADING} or {@link PlaylistStatus#CANCELLED_EXPANDING}.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super(THREAD_NAME);
    }

    /**
     * Creates an intent that loads the playlist from the given file without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // counts as fresh.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys.
     */
    public static String getIntentPrefix() {
        return "com.miletia.squirrel.sounds.Audioplayer_1586190395_d75d135deb.PlaylistManager.";
    }

    /**
     * Reads the status that setStatus last committed, so it outlives the service instance. It
     * returns UNKNOWN if no status was ever stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Returns true, if and only if the service
     * is currently expanding a playlist.
     *
     * @param context The context used to retrieve the status from the preferences.
     * @return true, if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true, if and only if the service
     * is currently loading either the linked playlist
     * or those entries that are not manually entered.
     *
     * @param context The context used to retrieve the status from the preferences.
     * @return true, if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true, if and only if the service
     * is currently saving either the whole linked playlist
     * or those entries that are not manually entered.
     *
     * @param context The context used to retrieve the status from the preferences.
     * @return true, if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts here because an expansion started with EXTRA_SAVE_AFTER_EXPANDING ends
        // with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        // The field is static, so it is shared by all instances and survives onDestroy.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader used by savePlaylist, so its state is
        // left alone.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.Loader.State.NEW || this.loader.state == Playlist.Loader.State.RUNNING))
            this.loader.state = Playlist.Loader.State.CANCELLED;
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.NEW || this.expander.state == Playlist.Expander.State.RUNNING))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the {@link #currentPlaylist} in the background.
     *
     * @param intent Intent used to load, expand or save the {@link #currentPlaylist}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // IntentService handles one intent at a time on its worker thread. Cancellation
            // arrives on the main thread through onStartCommand, which is why the shared fields
            // are volatile.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
                // the extra is missing. createLoadIntent always passes 0.
                long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename fails before any loader is created. A null filename
                // is left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAge_millisecs);

                // A cancel may arrive while loadPlaylist runs, so this check comes after loading.
                // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        this.broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The broadcast carries the status loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING. It stays LOADING if the file was EDITED or
                        // the loader was cancelled.
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // The field is read once into a local, so the expansion works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;

                    // A missing extra gives id 0, and Resources.getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set. savePlaylist
                    // itself rejects a null or empty name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it from the main thread.
                            this.expander = new Playlist.Expander(current.id, current.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The Expander is built from id and title only, so the remaining
                                // metadata is copied over by hand.
                                this.expander.description = current.description;
                                this.expander.author = current.author;
                                this.expander.imageName = current.imageName;
                                this.expander.language = current.language;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel can arrive during addTracks or build. Checking here means a
                    // cancelled expansion never reports EXPANDED and never saves.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // This call also replaces currentPlaylist with the expanded playlist.
                        this.broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds when the intent is handled. A null
                // playlist ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist (or user data about a playlist) from file.
     *
     * @param filename     Filename of the file.
     * @param maxAge_ms File age limitation in milliseconds.
     * @return The playlist loaded from file, or null on error.
     */
    @Nullable
    private Playlist loadPlaylist(String filename, long maxAge_ms) {
        Playlist result = null;

        // Create a new loader
        if ((this.loader = new Playlist.Loader()) != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the age.
                long currentTime_ms = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Loading has been cancelled
                if (this.loader.isCancelled()) {
                    result = null;
                }
                // User data or playlist data found and file not edited
                else if (this.loader.state != Playlist.Loader.State.EDITED) {
                    long age_ms = currentTime_ms - this.loader.timestamp;

                    // Loaded playlist is stale
                    if (maxAge_ms > 0 && (age_ms < 0 || age_ms > maxAge_ms)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    // Loaded playlist is fresh
                    else {
                        result = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException x) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException x) {
                x.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Tries to save the playlist to the file using a {@link Playlist.Loader loader}.
     *
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // This replaces the loader used for loading. onDestroy relies on the SAVING status to
            // leave this one uncancelled.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    // The return skips the error status below. Only an IOException from save
                    // reaches it.
                    return;
                }
                catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Changes the {@link #status} of the service.
     * Also saves it in the preferences.
     *
     * @param status New status for the service.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is also stored in preferences so the static isExpanding-style checks see it
        // without access to this instance.
        this.status = status;
        this.saveStatusPreference(STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast. Its boolean result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the intent is passed on, so code reached from that call
        // already sees the loaded playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a failure. Null filename or id
        // extras are left out.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Processes cancellations while all other requests
     * are being forwarded to {@link #onHandleIntent(Intent)} as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread, so the flags are set while a queued load or expansion
            // may still be running. cancelled is never reset for this instance.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();

                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // saving.
                this.stopSelf();
            }
        }

        // The CANCEL intent still goes to super and reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
