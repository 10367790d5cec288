/*
 * A store is made either empty, for load(), or with a playlist, for save(); the saving flag
 * decides whether isLoading or isSaving applies. Both operations enter RUNNING through begin() and
 * leave through end() as FINISHED or FAILED, and neither ever overwrites CANCELLED. The file is a
 * UTF-8 JSON object with saved, id, name, values and tracks, where each track is an array of four
 * strings or nulls. load() rebuilds that into a Playlist and the three timestamp fields.
 */
package com.CyleRia.AghaniMisrya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saves a playlist to, and loads one from, a JSON file in the app's private files, with the time
 * it was saved. A manager may set {@link #state} to CANCELLED from another thread while the work
 * runs; the work then stops and the state stays CANCELLED.
 */
public class PlaylistStore {
    /**
     * volatile so that a CANCELLED set from another thread is seen by the read loop and by begin()
     * and end().
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the loaded playlist was saved, in ms since the epoch; one value under three names. */
    public long timestamp, lastModified, savedTimeMillis;
    /**
     * Given by the constructor for saving, set by a successful load otherwise.
     */
    private Playlist playlist;
    /**
     * Fixed at construction; a loading store reports isLoading even before load() is called, since
     * PENDING counts.
     */
    private final boolean saving;

    public PlaylistStore() {
        this.saving = false;
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
        this.saving = true;
    }

    /**
     * Reads fileName. A missing file throws FileNotFoundException, an unreadable one IOException;
     * content that is not a playlist leaves the store failed.
     */
    public void load(Context context, String fileName) throws IOException {
        // A store cancelled beforehand returns quietly, with no exception and no file access.
        if (!begin()) return;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of file, and a cancel ends the loop early, leaving a partial
            // buffer that is never parsed.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
        } catch (IOException e) {
            end(TaskState.FAILED);
            throw e;
        }
        // Cancelled during the read: nothing is parsed, the playlist stays as it was and the state
        // stays CANCELLED.
        if (isCancelled()) return;
        try {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            final Map<String, String> values = new HashMap<>();
            final JSONObject jsonValues = json.getJSONObject("values");
            for (Iterator<String> keys = jsonValues.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // The isNull check keeps a JSON null as a Java null rather than turning it into
                // text.
                values.put(key, jsonValues.isNull(key) ? null : jsonValues.getString(key));
            }
            final List<String[]> tracks = new ArrayList<>();
            final JSONArray jsonTracks = json.getJSONArray("tracks");
            for (int i = 0; i < jsonTracks.length(); i++) {
                final JSONArray row = jsonTracks.getJSONArray(i);
                final String[] track = new String[4];
                // isNull is true for an index past the row's end, so a shorter row is padded with
                // nulls, and entries past the fourth are dropped.
                for (int j = 0; j < track.length; j++) track[j] = row.isNull(j) ? null : row.getString(j);
                tracks.add(track);
            }
            // A missing or non-numeric "saved" throws JSONException and fails the load; all three
            // fields get the same value.
            timestamp = lastModified = savedTimeMillis = json.getLong("saved");
            // id and name are optional and become null when absent.
            playlist = new Playlist(json.optString("id", null), json.optString("name", null), values, tracks);
            end(TaskState.FINISHED);
        } catch (JSONException e) {
            // No exception reaches the caller here: bad content only leaves hasFailed() true,
            // unlike the IOException path above.
            end(TaskState.FAILED);
        }
    }

    public void read(Context context, String fileName) throws IOException { load(context, fileName); }

    /** Writes the playlist and the time now to fileName. */
    public void save(Context context, String fileName) throws IOException {
        if (!begin()) return;
        final JSONObject json = new JSONObject();
        final JSONArray tracks = new JSONArray();
        try {
            // Built fully in memory first, so a JSONException fails the save before the file is
            // opened, and the old file survives.
            for (String[] row : playlist.tracks) tracks.put(new JSONArray(row));
            // The save time is taken now, not from the playlist, and load() reads it back into the
            // timestamp fields.
            json.put("saved", System.currentTimeMillis())
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("values", new JSONObject(playlist.values))
                    .put("tracks", tracks);
        } catch (JSONException e) {
            end(TaskState.FAILED);
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
            // Marked FINISHED inside the try, so an IOException from closing the stream still
            // turns the result into FAILED.
            end(TaskState.FINISHED);
        } catch (IOException e) {
            end(TaskState.FAILED);
            throw e;
        }
    }

    public void write(Context context, String fileName) throws IOException { save(context, fileName); }

    /** The loaded playlist; null until a load has finished. */
    public Playlist toPlaylist(Context context) { return playlist; }
    /**
     * For a store made with a playlist, this returns that playlist at once.
     */
    public Playlist getPlaylist(Context context) { return toPlaylist(context); }
    public Playlist readPlaylist(Context context) { return toPlaylist(context); }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }
    public boolean hasFailed() { return state == TaskState.FAILED; }
    public boolean isFailed() { return hasFailed(); }
    public boolean isInterrupted() { return hasFailed(); }
    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }
    /**
     * True for a loading store in PENDING or RUNNING, so new PlaylistStore().isLoading() is
     * already true.
     */
    public boolean isLoading() { return !saving && (isPending() || isRunning()); }
    public boolean isSaving() { return saving && (isPending() || isRunning()); }

    // Starts the work unless it was cancelled before it began.
    private synchronized boolean begin() {
        // Any other state, even FINISHED or FAILED, restarts as RUNNING, so a store can be loaded
        // or saved again.
        if (isCancelled()) return false;
        state = TaskState.RUNNING;
        return true;
    }

    // Ends the work, except that a cancel stays.
    private synchronized void end(TaskState result) {
        // Shares the lock with begin(), so a result never replaces a CANCELLED state.
        if (!isCancelled()) state = result;
    }
}
