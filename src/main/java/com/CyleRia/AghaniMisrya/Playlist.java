/*
 * Keeps shallow copies of the values map and track list passed to the constructor: the lists are
 * new, but the row arrays are shared with the caller. The String getters read a fixed key from
 * values and return null when it is absent. The Value getters always return a new Value, whose
 * value is null when the key is absent.
 */
package com.CyleRia.AghaniMisrya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: an id, a name, named values (title, source, description, ...) and tracks. Each track
 * is a row of file, title, description and track type. PlaylistExpander builds playlists and
 * PlaylistStore saves and loads them.
 */
public class Playlist {
    /**
     * Column indices within each track row; rows made by addTracks and by PlaylistStore.load have
     * exactly four entries.
     */
    static final int FILE = 0, TITLE = 1, DESCRIPTION = 2, TRACK_TYPE = 3;

    /** One named value of a playlist, carried whole from one playlist to the next. */
    public static class Value {
        final String name;
        final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    final String id;
    final String name;
    final Map<String, String> values;
    final List<String[]> tracks;

    Playlist(String id, String name, Map<String, String> values, List<String[]> tracks) {
        this.id = id;
        this.name = name;
        // New collections, so later adds or puts in a PlaylistExpander do not reach this playlist.
        this.values = new HashMap<>(values);
        this.tracks = new ArrayList<>(tracks);
    }

    public String getId() { return id; }
    public String getName() { return name; }

    /** The track rows: file, title, description and track type. */
    public List<String[]> getTracks() { return tracks; }
    /**
     * Each column call builds a fresh array in track order; an empty playlist gives an empty
     * array.
     */
    public String[] getTitles() { return column(TITLE); }
    public String[] getDescriptions() { return column(DESCRIPTION); }
    public String[] getTrackTypes() { return column(TRACK_TYPE); }

    public String getTitle() { return values.get("title"); }
    public String getSource() { return values.get("source"); }
    public String getDescription() { return values.get("description"); }
    public String getType() { return values.get("type"); }
    public String getCategory() { return values.get("category"); }
    public String getImage() { return values.get("image"); }
    public String getVersion() { return values.get("version"); }
    public String getDirectory() { return values.get("directory"); }
    public String getFolder() { return values.get("folder"); }
    public String getBaseUri() { return values.get("baseUri"); }
    public String getCoverImage() { return values.get("coverImage"); }
    public String getFlags() { return values.get("flags"); }
    public String getCreatedTime() { return values.get("createdTime"); }
    public String getTimestamp() { return values.get("timestamp"); }

    /**
     * The Value keeps its key, so PlaylistExpander.with(getAuthor()) stores it back under
     * "author".
     */
    public Value getAuthor() { return value("author"); }
    public Value getGenre() { return value("genre"); }
    public Value getCoverArt() { return value("coverArt"); }
    public Value getSettings() { return value("settings"); }
    public Value getEntries() { return value("entries"); }
    public Value getTags() { return value("tags"); }
    public Value getOptions() { return value("options"); }
    public Value getAttributes() { return value("attributes"); }
    public Value getExtras() { return value("extras"); }

    private Value value(String key) {
        return new Value(key, values.get(key));
    }

    private String[] column(int index) {
        String[] column = new String[tracks.size()];
        // Every row must have more than index entries; a shorter row copied in through withTracks
        // throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < column.length; i++) column[i] = tracks.get(i)[index];
        return column;
    }
}
