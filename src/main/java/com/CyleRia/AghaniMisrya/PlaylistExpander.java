/*
 * Collects a name, a values map and track rows, and each with or set call first moves the state
 * from PENDING to RUNNING through start(). build() copies these into a new Playlist and marks the
 * state FINISHED, unless cancel() came first, in which case it returns null. Tracks are appended
 * with addTracks or withTracks and then edited one column at a time with withTitles and its
 * siblings. Many members are aliases of these.
 */
package com.CyleRia.AghaniMisrya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a new playlist: each with/set member sets a value or adds tracks and returns the builder,
 * build() or expand() returns the playlist. cancel() may be called from another thread while the
 * builder runs; a cancelled expander builds nothing.
 * <p>
 * {@code new PlaylistExpander(id, name).build()} is an empty playlist, the first one a component
 * hands to a playlist manager.
 */
public class PlaylistExpander {
    private final String id;
    private String name;
    private final Map<String, String> values = new HashMap<>();
    private final List<String[]> tracks = new ArrayList<>();
    /**
     * PENDING until the first with or set call, RUNNING after it, FINISHED after a successful
     * build, and CANCELLED from any state once cancel() is called.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Playlist build() {
        // The early check avoids copying for a cancelled expander. The second check, under the
        // same lock as cancel(), decides atomically: a cancel before it yields null, and a cancel
        // after it only changes the state.
        if (isCancelled()) return null;
        Playlist playlist = new Playlist(id, name, values, tracks);
        synchronized (this) {
            if (isCancelled()) return null;
            state = TaskState.FINISHED;
        }
        return playlist;
    }

    public Playlist expand() { return build(); }

    /**
     * Synchronized with start() and build(), so CANCELLED is never overwritten by RUNNING or
     * FINISHED.
     */
    public synchronized void cancel() { state = TaskState.CANCELLED; }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }
    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }
    // Before any value is set the expander is still connecting; after that it is downloading.
    public boolean isConnecting() { return isPending(); }
    public boolean isDownloading() { return isRunning(); }

    public PlaylistExpander withName(String name) {
        start();
        this.name = name;
        return this;
    }

    /** Carries a value of the old playlist over under its own name. */
    public PlaylistExpander with(Playlist.Value value) { return set(value.name, value.value); }
    /**
     * The value goes under the Value's own name, so passing a "genre" Value sets genre rather than
     * author.
     */
    public PlaylistExpander setAuthor(Playlist.Value author) { return with(author); }

    public PlaylistExpander withTitle(String title) { return set("title", title); }
    public PlaylistExpander setSource(String source) { return set("source", source); }
    public PlaylistExpander setDescription(String description) { return set("description", description); }
    public PlaylistExpander withDescription(String description) { return setDescription(description); }
    public PlaylistExpander setType(String type) { return set("type", type); }
    public PlaylistExpander setCategory(String category) { return set("category", category); }
    public PlaylistExpander withCategory(String category) { return setCategory(category); }
    public PlaylistExpander withImage(String image) { return set("image", image); }
    public PlaylistExpander withVersion(String version) { return set("version", version); }
    public PlaylistExpander withDirectory(String directory) { return set("directory", directory); }
    public PlaylistExpander setFolder(String folder) { return set("folder", folder); }
    public PlaylistExpander setBaseUri(String baseUri) { return set("baseUri", baseUri); }
    public PlaylistExpander setCoverImage(String coverImage) { return set("coverImage", coverImage); }
    public PlaylistExpander setFlags(String flags) { return set("flags", flags); }
    public PlaylistExpander setCreatedTime(String createdTime) { return set("createdTime", createdTime); }
    public PlaylistExpander setTimestamp(String timestamp) { return set("timestamp", timestamp); }

    /** Adds copies of the given track rows, such as an old playlist's getTracks(). */
    public PlaylistExpander withTracks(List<String[]> rows) {
        // Rows are cloned, so setColumn edits don't reach the source playlist's arrays. A cancel
        // stops the copy partway, which build() then ignores by returning null.
        start();
        for (String[] row : rows) {
            if (isCancelled()) break;
            tracks.add(row.clone());
        }
        return this;
    }

    public PlaylistExpander setTracks(List<String[]> rows) { return withTracks(rows); }

    /** Sets the titles of the tracks added so far, in order. */
    public PlaylistExpander withTitles(String[] titles) { return setColumn(Playlist.TITLE, titles); }
    public PlaylistExpander withDescriptions(String[] descriptions) { return setColumn(Playlist.DESCRIPTION, descriptions); }
    public PlaylistExpander withTrackTypes(String[] trackTypes) { return setColumn(Playlist.TRACK_TYPE, trackTypes); }

    /** Appends one track per file, with the title, description and type at the same index. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        start();
        // The count comes from files: the other arrays must be at least as long. With 3 files and
        // 2 titles, two rows are added and then i = 2 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            tracks.add(new String[]{files[i], titles[i], descriptions[i], trackTypes[i]});
        }
        return this;
    }

    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    private PlaylistExpander set(String key, String value) {
        start();
        values.put(key, value);
        return this;
    }

    private PlaylistExpander setColumn(int index, String[] column) {
        start();
        // Stops at the shorter of the column and the track list: 5 titles for 3 tracks set 3 and
        // ignore the rest, while 2 titles for 3 tracks leave the third title unchanged.
        for (int i = 0; i < column.length && i < tracks.size(); i++) tracks.get(i)[index] = column[i];
        return this;
    }

    private synchronized void start() {
        // Only moves PENDING forward, so it never undoes CANCELLED or FINISHED.
        if (state == TaskState.PENDING) state = TaskState.RUNNING;
    }
}
