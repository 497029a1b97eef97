/*
 * Holds a playlist as plain public fields, with two helpers that build one. PlaylistStore reads
 * and writes the fields as JSON and tracks its progress in a volatile state that another thread
 * can watch. PlaylistExpander appends tracks and then builds a Playlist. Both helpers check for
 * CANCELLED between tracks, so a cancelled run returns normally with a partial list and keeps its
 * CANCELLED state. Track lists are passed by reference between Playlist, store and expander, not
 * copied.
 */
package did.chicapps.jamesarthur;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of tracks and the player's place in it. PlaylistStore keeps it in the app's private
 * files; PlaylistExpander makes a longer one from it.
 */
public class Playlist {

    /**
     * Every field is final, so the same Track can be shared safely between the playlists that hold
     * it.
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

    public String id;
    public String title;
    public List<Track> tracks = new ArrayList<>();
    /**
     * Index into tracks; nothing here checks that it is within the list's bounds.
     */
    public int currentTrack;
    public long currentPosition;
    public int playbackMode;

    private Playlist() {
    }

    /**
     * Takes the store's list itself, so later changes to either list show in both.
     */
    public Playlist(PlaylistStore store, Context context) {
        id = store.id;
        title = store.title;
        tracks = store.tracks;
        currentTrack = store.currentTrack;
        currentPosition = store.currentPosition;
        playbackMode = store.playbackMode;
    }

    /**
     * Reads and writes a playlist as one line of JSON in the app's private file of the given name,
     * with the time it was saved.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile so a cancel written on one thread is seen by the loop in load on another.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        String id;
        String title;
        List<Track> tracks = new ArrayList<>();
        int currentTrack;
        long currentPosition;
        int playbackMode;

        public PlaylistStore() {
        }

        /**
         * Shares the playlist's list rather than copying it, so save writes whatever the list
         * holds at that time.
         */
        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            tracks = playlist.tracks;
            currentTrack = playlist.currentTrack;
            currentPosition = playlist.currentPosition;
            playbackMode = playlist.playbackMode;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException where the file is missing; stops early once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file; the IOException catch
            // below marks it FAILED and rethrows it unchanged.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException(filename + " is empty");
                }
                JSONObject json = new JSONObject(line);
                // timestamp, currentTrack, currentPosition, playbackMode and tracks are required,
                // and a missing one ends in FAILED. id and title may be absent and are then null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                currentTrack = json.getInt("currentTrack");
                currentPosition = json.getLong("currentPosition");
                playbackMode = json.getInt("playbackMode");
                JSONArray array = json.getJSONArray("tracks");
                tracks = new ArrayList<>();
                // If cancelled here, the tracks read so far stay in place and the method returns
                // without error.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // A cancelled load keeps CANCELLED rather than reporting DONE.
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // Stamped before writing, so a failed save still leaves the new timestamp in this
            // object.
            timestamp = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // JSONObject.put with a null value stores no key. A null id or track field is
                // therefore omitted and read back as null through optString's fallback.
                writer.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", id)
                        .put("title", title)
                        .put("currentTrack", currentTrack)
                        .put("currentPosition", currentPosition)
                        .put("playbackMode", playbackMode)
                        .put("tracks", array)
                        .toString());
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // Reached only when writing and closing succeeded; there is no cancellation check in
            // save.
            state = StoreState.DONE;
        }
    }

    /**
     * Makes a longer playlist: the tracks it is handed, then one track a resource item. The list
     * it is handed stays as it was.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, CANCELLED, DONE
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public List<Track> tracks = new ArrayList<>();
        public int currentTrack;
        public long currentPosition;
        public int playbackMode;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or indexing them
         * throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Never overwrites CANCELLED, so a cancel made earlier still stops the loop below.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // Works on a copy so the list held before the call, possibly another playlist's, stays
            // unchanged.
            List<Track> expanded = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // If cancelled midway, the tracks added so far are still kept. With five files and a
            // cancel after two, tracks gains two.
            tracks = expanded;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The built playlist shares this list; a later addTracks replaces tracks with a new
            // list and does not touch it.
            playlist.tracks = tracks;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.playbackMode = playbackMode;
            // A cancelled expander still builds a playlist and keeps CANCELLED; only an
            // uncancelled one becomes DONE.
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
