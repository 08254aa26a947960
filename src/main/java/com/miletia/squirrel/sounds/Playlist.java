/*
 * Holds a playlist's fields and a track list that the two nested builders fill. Loader parses an
 * app file into a private Playlist and the public constructor copies it out, while Expander
 * collects tracks and build copies them into a new Playlist. Both builders keep a volatile state
 * that another thread may set to CANCELLED, and their loops check it on each step. The file is one
 * JSON object with timestamp, id, optional text fields and a tracks array of file, title,
 * description and type.
 */
package com.miletia.squirrel.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A {@link Loader} reads and writes it as a JSON app file, an
 * {@link Expander} builds it from the app's arrays of files, titles, descriptions and track types.
 */
public class Playlist {

    /**
     * Immutable; the four strings come as read from the JSON file or the app's arrays.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageName;
    public String language;
    /**
     * Final, so copies add to this list rather than replace it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so a Playlist comes only from a Loader or an Expander.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        // loader.playlist must have been set by load or by Loader(Playlist); the track list is
        // copied but the Track objects are shared.
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.title = loaded.title;
        this.description = loaded.description;
        this.author = loaded.author;
        this.imageName = loaded.imageName;
        this.language = loaded.language;
        this.tracks.addAll(loaded.tracks);
    }

    /**
     * Reads a playlist from an app file, or writes one to it with the time of saving. Another
     * thread may cancel a load by setting state to CANCELLED; the load then stops early.
     */
    public static class Loader {
        public enum State { NEW, RUNNING, CANCELLED, EDITED, DONE }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the read loops.
         */
        public volatile State state = State.NEW;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by load, or by the constructor for a playlist to be saved; save needs it set.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException. A file marked
         * as edited by hand leaves the state EDITED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only NEW moves to RUNNING, so a CANCELLED set before load starts is kept and the
            // read loop stops after its first read.
            if (state == State.NEW) {
                state = State.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // If cancelled mid-read, the text parsed below may be incomplete; a parse failure
                // is then not thrown, because of the cancel.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }

            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                // optString with a null fallback keeps an absent field null rather than an empty
                // string.
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageName = json.optString("imageName", null);
                loaded.language = json.optString("language", null);

                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks; the tracks read so far are kept in the playlist
                // set below.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // getLong throws when timestamp is missing, so such a file fails as unreadable.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;

                if (!isCancelled()) {
                    // edited is false when absent; a cancel that came during the load keeps the
                    // state CANCELLED.
                    state = json.optBoolean("edited") ? State.EDITED : State.DONE;
                }
            } catch (JSONException e) {
                // A parse failure after a cancel returns quietly, leaving the state CANCELLED.
                if (!isCancelled()) {
                    throw new IOException(e);
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Taken at save time, kept on the loader and written to the file.
                this.timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and load reads them back as null through optString.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("imageName", playlist.imageName)
                        .put("language", playlist.language).put("tracks", tracks);

                // MODE_PRIVATE replaces the file's contents rather than appending.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the app's arrays, one track per file.
     */
    public static class Expander {
        public enum State { NEW, RUNNING, CANCELLED, DONE }

        /**
         * Volatile so a cancel from another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.NEW;
        /**
         * Optional fields, set directly before build; each stays null if not set.
         */
        public String description;
        public String author;
        public String imageName;
        public String language;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A track whose title, description or type is missing from the shorter array gets "".
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only NEW moves to RUNNING, so repeated calls append tracks and an earlier cancel is
            // kept.
            if (state == State.NEW) {
                state = State.RUNNING;
            }
            // files alone sets the track count; extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            return this;
        }

        private static String item(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            // A cancel at any point before build wins, even after tracks were added.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.language = language;
            // The tracks are copied into the new playlist's own list, so later addTracks calls do
            // not change a built playlist.
            playlist.tracks.addAll(tracks);
            // DONE does not stop further addTracks calls; only CANCELLED does.
            state = State.DONE;
            return playlist;
        }
    }
}
