/*
 * Holds an album's playlist as public fields plus a list of AudioItem tracks, and offers two
 * helpers for it. PlaylistBuilder collects an id, a title, the public fields and the tracks, and
 * build copies them into a new Playlist. PlaylistLoader either writes a given Playlist as one JSON
 * object to a private app file, or reads such a file back into a new Playlist that toPlaylist
 * returns. Both helpers keep a volatile PlaylistLoader.State so another thread can watch or cancel
 * the work. Load and save move that state from RUNNING to DONE or FAILED, and a cancelled state
 * makes load and build produce nothing.
 */
package com.telnoria.happy_asmara_full_album;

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
 * An album's playlist. PlaylistBuilder makes one; PlaylistLoader saves it to and loads it from a
 * JSON file among the app's private files.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public String artwork;
    public String imageUrl;
    public String author;
    public String category;
    /**
     * Starts empty, so a Playlist never has a null items list; load and build append to it rather
     * than replacing it.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Saved and restored as a plain int together with position and mode; nothing in this file
     * checks it against the size of items.
     */
    public int currentItem;
    public int position;
    public int mode;

    /**
     * Loads a playlist from a private file or saves one to it. Another thread may cancel it by
     * setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        /** The course of a load, a save or an expansion. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load's first check and
         * by finish.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch; load reads it back. */
        public long savedTimeMillis;
        /**
         * The playlist that save writes. Load replaces it with the one it read, and toPlaylist
         * returns whichever is current.
         */
        private Playlist playlist;

        /** Creates a loader to load a playlist with. */
        public PlaylistLoader() {
            // Leaves playlist null until a load succeeds.
            this(null);
        }

        /** Creates a loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the private file filename; does nothing once cancelled.
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file cannot be read or holds no saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before the call makes load return without opening the file or changing
            // the state, so the state stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // try-with-resources closes the stream on every path, including when parsing throws. A
            // missing file raises FileNotFoundException, which is an IOException, so the second
            // catch marks FAILED and rethrows it.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8192-byte chunks first, because JSONObject
                // parses only complete text.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8 to match the bytes that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback gives null for a missing key. Android's
                // JSONObject.put drops a key whose value is null, so a field saved as null comes
                // back as null, not as an empty string.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.thumbnail = json.optString("thumbnail", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // getInt throws JSONException when the key is missing or not a number. These three
                // ints, items and savedTimeMillis are therefore required, and a file lacking any
                // of them fails the whole load.
                loaded.currentItem = json.getInt("currentItem");
                loaded.position = json.getInt("position");
                loaded.mode = json.getInt("mode");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null));
                    // A missing path becomes an empty string rather than null; TrackResolver
                    // treats an empty path the same as having no cached file.
                    item.path = track.optString("path", "");
                    loaded.items.add(item);
                }
                // Read last, so savedTimeMillis changes only after every track has parsed.
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Replaced only on success; a failed load leaves any earlier playlist in place.
                playlist = loaded;
                // Turns RUNNING into DONE, but keeps a CANCELLED that was set during the read.
                finish();
            } catch (JSONException e) {
                // Malformed or incomplete JSON is reported as an IOException that keeps the
                // JSONException as its cause, so callers deal with a single exception type.
                state = State.FAILED;
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving, to the private file filename.
         * @throws IOException if it cannot be written.
         */
        public void save(Context context, String filename) throws IOException {
            // Sets RUNNING without looking at the current state, so a save runs even after a
            // cancel.
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes
            // the stream on every path.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The same timestamp is written into the JSON and kept in savedTimeMillis, so a
                // later load of this file reads back exactly this value.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // Each track is written under the same keys that load reads back.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType)
                            .put("path", item.path));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("thumbnail", playlist.thumbnail)
                        .put("artwork", playlist.artwork).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("currentItem", playlist.currentItem).put("position", playlist.position)
                        .put("mode", playlist.mode).put("items", tracks).put("savedTimeMillis", now);
                // Encoded as UTF-8, the charset that load decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                // Updated only after the write returns without error.
                savedTimeMillis = now;
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                // JSONObject.put declares JSONException; it is wrapped here with its cause, as in
                // load.
                throw new IOException("cannot write playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Returns the playlist loaded or given. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Shared by load and save: it turns RUNNING into DONE and leaves any other state, such as
         * a CANCELLED set meanwhile, as it is.
         */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from an id, a title, the public fields and the tracks added. Another thread
     * may cancel it.
     */
    public static class PlaylistBuilder {
        public String description;
        public String thumbnail;
        public String artwork;
        public String imageUrl;
        public String author;
        public String category;
        /** The tracks so far; addTracks copies the list before adding to it. */
        public List<AudioItem> items;
        public int currentItem;
        public int position;
        public int mode;
        /**
         * Fixed by the constructor. All the other fields are public and are read only when build
         * runs.
         */
        private final String id;
        private final String title;
        /**
         * Reuses PlaylistLoader.State. Volatile so that cancel from another thread is seen inside
         * the addTracks loop and in build.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /** Starts a playlist with the given id and title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, with the title, description and type at the same index ("" if
         * an array is shorter); stops once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Once cancelled, returns without touching items, so a chain of calls still works.
            if (state == PlaylistLoader.State.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // Works on a copy and publishes it at the end, so a list the caller assigned to items
            // is never modified by this call.
            List<AudioItem> tracks = items == null ? new ArrayList<AudioItem>() : new ArrayList<>(items);
            // Cancel is checked before each track. A cancel midway keeps the tracks added so far,
            // and they are still stored into items below.
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                // files sets the track count. For example, with files {a, b} and titles {"T"},
                // track a gets "T" and track b gets ""; extra entries in the other arrays are
                // ignored.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            items = tracks;
            return this;
        }

        private static String at(String[] values, int i) {
            // A null array, or an index past its end, yields an empty string, never null.
            return values != null && i < values.length ? values[i] : "";
        }

        /** Returns the playlist, or null once cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.thumbnail = thumbnail;
            playlist.artwork = artwork;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            // items is null if addTracks never ran. The tracks are copied into the Playlist's own
            // list, so later changes to items do not reach it.
            if (items != null) {
                playlist.items.addAll(items);
            }
            playlist.currentItem = currentItem;
            playlist.position = position;
            playlist.mode = mode;
            // A cancel that arrives while build is running is kept, but the playlist is still
            // returned.
            if (state != PlaylistLoader.State.CANCELLED) {
                state = PlaylistLoader.State.DONE;
            }
            return playlist;
        }

        /** Stops addTracks and makes build return null. */
        public void cancel() {
            // The running addTracks loop stops at its next check. A build already past its first
            // check still returns a playlist.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
