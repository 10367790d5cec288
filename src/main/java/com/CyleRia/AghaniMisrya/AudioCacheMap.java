/*
 * Keeps one CacheItem per URL in a HashMap and implements CacheStore over it. The private item()
 * creates entries on demand for every setter, while the getters fall back to a fresh empty
 * CacheItem without storing it. setStatus notifies the optional CacheListener only on a real
 * change. write() and read() define one DataOutputStream byte layout, which is used both for the
 * saved file and, wrapped in a byte array, for Parcel transport.
 */
package com.CyleRia.AghaniMisrya;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: URL to CacheItem. It travels in intents to AudioCacheSaver and back from
 * AudioCacheLoader, and is saved in the same form.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** The shared empty cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /** Appended to a file path while its download is in progress. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Keys are URLs; an entry exists only once a setter has touched that URL.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Computed at construction and not written by write(), so a map from read() or from a parcel
     * recomputes it; the listener is not written either, and such a map has none until setListener
     * is called.
     */
    private final String cachePath;
    private CacheListener listener;

    public AudioCacheMap() {
        // On Android java.io.tmpdir is the app's cache directory.
        cachePath = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public boolean hasItem(String fileUrl) {
        return items.containsKey(fileUrl);
    }

    @Override
    public boolean isCached(String fileUrl) {
        // An unknown URL yields the empty item, whose complete is false.
        return getItem(fileUrl).complete;
    }

    @Override
    public CacheStatus getStatus(String fileUrl) {
        return getItem(fileUrl).status;
    }

    @Override
    public CacheItem getItem(String fileUrl) {
        final CacheItem item = items.get(fileUrl);
        // The fallback is not stored, so looking up unknown URLs never grows the map and hasItem
        // stays false for them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemValue(String url, int value) {
        item(url).value = value;
    }

    @Override
    public void setItemStatus(String url, int value, CacheStatus status) {
        setItemValue(url, value);
        // The value is set before the status, so a listener called from setStatus already sees the
        // new value.
        setStatus(url, status);
    }

    @Override
    public void setItemPath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public void setItemComplete(String url, boolean complete) {
        item(url).complete = complete;
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        final CacheItem item = item(url);
        // Setting the same status again does nothing: the listener hears only real changes, and
        // only after the field is updated.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChange(url, status);
        }
    }

    @Override
    public String getFilePath(String contentUrl) {
        return getItem(contentUrl).path;
    }

    @Override
    public String getTempFilePath(String url) {
        final String path = getFilePath(url);
        // With no path recorded, the temp path is empty too rather than ".part" alone; a path
        // "/c/audio/x" gives "/c/audio/x.part", the name FileDownloader writes to.
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    @Override
    public String generatePath(String url) {
        // The URL is not used: each call returns a new random name under cachePath, so two calls
        // for the same URL give different paths.
        return new File(cachePath, UUID.randomUUID().toString()).getPath();
    }

    // The item of the URL, created when missing.
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) items.put(url, item = new CacheItem());
        return item;
    }

    /** Writes the items; read() reads them back. */
    void write(OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        // Layout: the entry count, then for each entry the URL, value, status name, path and
        // complete flag. Entries follow HashMap order, so equal maps can be written in different
        // orders.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.value);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
        }
        out.flush();
    }

    /** Reads what write() wrote; IOException or IllegalArgumentException when it can't. */
    static AudioCacheMap read(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map, and a repeated URL merges into one item,
        // with the later fields winning.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.item(in.readUTF());
            item.value = in.readInt();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.complete = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel transport reuses the file layout as a single byte array, so a change to write()
        // or read() affects both paths.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(bytes);
        } catch (IOException e) {
            throw new BadParcelableException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
