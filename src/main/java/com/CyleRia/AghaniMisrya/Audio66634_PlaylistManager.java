/*
 * Runs as an IntentService that takes load, expand and save requests for a playlist and handles
 * them one intent at a time on a worker thread, reporting each outcome by broadcast. LOAD reads a
 * file through a PlaylistStore and, if it is recent enough, makes it the static current playlist.
 * EXPAND builds a larger playlist from that current playlist plus four string-array resources, and
 * can then save it. SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus both in a field and in SharedPreferences, which the static is...() helpers read
 * back. A CANCEL intent is acted on in onStartCommand on the main thread, ahead of the queue, by
 * flagging and cancelling the active store and expander and stopping the service.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists.
 * For cancelling ALL (and freeing resources), send an intent with
 * {@link Audio66634_PlaylistManager#ACTION_CANCEL}.
 */
public class Audio66634_PlaylistManager extends IntentService {
    /**
     * Both prefixes hold the same text, so action and broadcast names differ only in their
     * suffixes; the extra keys below carry no Audio66634 segment.
     */
    final private static String INTENT_ACTION_BASE_PREFIX = "com.CyleRia.AghaniMisrya.";
    final private static String BROADCAST_ACTION_BASE_PREFIX = "com.CyleRia.AghaniMisrya.";

    // Service (intent) actions
    public static final String ACTION_LOAD = INTENT_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = INTENT_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = INTENT_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = INTENT_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist; its EXTRA_STATUS holds whatever status
     * loadPlaylist left, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS always, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing step
     * had one.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE_PREFIX + "Audio66634.PlaylistManager.broadcast.ERROR";

    // Extras
    public static final String EXTRA_STATUS = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource-ID extras name string-array resources read during EXPAND; each defaults
     * to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BROADCAST_ACTION_BASE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants
    final private static String STATUS_STORE_NAME = "com.CyleRia.AghaniMisrya.Audio66634.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; used when a LOAD intent has no max-age extra.
     */
    final private static long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

    /**
     * Static, so one playlist is shared by every instance of this service and by outside callers
     * of the static accessors; LOAD and EXPAND replace it, and SAVE writes it out.
     */
    static private Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before they are called.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on CANCEL and never cleared here, so once set, every later LOAD
     * and EXPAND handled by this instance ends as cancelled.
     */
    volatile private boolean cancelled;

    /**
     * Holds the store of the latest load or save so onStartCommand and onDestroy, running on the
     * main thread, can mark it cancelled while the worker uses it.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistExpander expander;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio66634_PlaylistManager() {
        super("Audio66634_PlaylistManager");
    }

    /**
     * Load a playlist.
     * @param filename the filename to load the playlist from.
     * @param maxAgeInMilliseconds max age of the playlist in milliseconds (set 0 to ignore;
     *        negative values mean the playlist file never expires).
     *
     * @return a {@link Playlist} object. {@code null} if the playlist is not found, is stale or
     * if an error occurs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // When the store reports cancelled without throwing, the status is left as the caller set
        // it (normally LOADING) and the result is null; failed sets ERROR_LOADING.
        Playlist playlist = null;

        // A fresh store is made for each load and published in the field before load() starts, so
        // a cancel arriving during the load can reach it.
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // The clock is read before load(), so the time the load itself takes is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example: now = 100,000,000 and lastModified = 10,000,000 give an age of
                    // 90,000,000, which exceeds the default 86,400,000, so the status becomes
                    // STALE and null is returned; a lastModified later than now gives a negative
                    // age, which is also treated as stale.
                    long fileAgeInMilliseconds = now - storage.lastModified;

                    // A non-positive max age disables the age check
                    if (maxAgeInMilliseconds > 0 && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is only built when the file is within age, so a stale file
                        // yields null even though it was read.
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // Update status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                // Update status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until some setStatus has written the key.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences statusStorage = contextWrapper.getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
        if (statusStorage != null && statusStorage.contains("STATUS")) {
            // valueOf needs the stored text to match a PlaylistStatus constant name, which holds
            // for values written by setStatus.
            s = PlaylistStatus.valueOf(statusStorage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Set the current {@link Playlist} object.
     * This is also set after a playlist is loaded or expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio66634_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the store and ends in ERROR_SAVING plus an
     * error broadcast. An IOException from save(), or a cancelled or failed store, ends the same
     * way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false unless the store finishes neither cancelled nor failed, so every other path
        // falls through to ERROR_SAVING.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Update status
            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left from a load, so a later cancel targets this save.
            storage = new PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                saved = !storage.isCancelled() && !storage.isFailed();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Let everyone know about the result
        if (saved) {
            // Update status
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved
            Intent intent = new Intent();
            // Only the filename is sent; receivers get the playlist itself through
            // getCurrentPlaylist.
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        else {
            // Update status
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so by the time a broadcast follows,
     * readStatus already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save last status (so that other processes can check the current status)
        SharedPreferences statusStorage = getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
        if (statusStorage != null) {
            SharedPreferences.Editor statusEditor = statusStorage.edit();
            if (statusEditor != null) {
                // Key "STATUS" must match the one readStatus reads.
                statusEditor.putString("STATUS", newStatus.name());
                // Commit changes
                statusEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so it reports the value from the setStatus call just before it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, this reads the persisted status, not the instance field, so it
     * works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is not marked cancelled, so a save in progress is not flagged; a
        // load store that is still pending or running is.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        // Unlike the store, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // IntentService takes care of stopping itself
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent after another, so
        // loads, expands and saves never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get file name and max age
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Max age
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load the file from storage only, do not download
                if (filename != null && !"".equals(filename)) {
                    // A null or empty filename skips this and ends in ERROR_LOADING with an error
                    // broadcast.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel via the flag, the store or the expander turns any load result into
                    // CANCELLED_LOADING, even a playlist that was read successfully.
                    if (!cancelled && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // Sanity check
                        if (playlist != null) {
                            // Notify listeners
                            if (playlist != null) {
                                // Broadcast playlist loaded
                                Intent dataIntent = new Intent();
                                dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                Audio66634_PlaylistManager.setCurrentPlaylist(playlist);
                                dataIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(dataIntent);
                            }
                        }
                        else {
                            // Broadcast playlist not loaded
                            Intent dataIntent = new Intent();
                            dataIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set; for example, an
                            // out-of-date file reports STALE.
                            dataIntent.putExtra(EXTRA_STATUS, status.name());
                            dataIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(dataIntent);
                        }
                    }
                    else {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast error
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Becomes true only when a save is requested; it decides whether savePlaylist runs
                // after a successful expansion.
                boolean added = false;
                // Expansion always starts from the shared current playlist; with none set, it ends
                // in ERROR_EXPANDING with no playlist id.
                Playlist originalPlaylist = Audio66634_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                // Expand
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.getId();
                    // Get resource IDs of the arrays
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // With an ID left at its default 0, getStringArray throws
                    // Resources.NotFoundException, so callers must supply all four.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Should we save the expanded playlist to a file after expanding it?
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it and the
                    // run ends in ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(filename)) {
                        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpanding) {
                            added = true;
                        }
                    }

                    // The cancel flag is checked once, before any resource is read; a cancel
                    // arriving later is seen only through the expander.
                    if (cancelled) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlistId = originalPlaylist.getId();
                        // Broadcast error
                        broadcastError(null, playlistId); // filename is null, playlistId is not
                        return;
                    }
                    else if (originalPlaylist != null) {
                        // Get the resources object
                        Resources resources = getResources();
                        if (resources != null) {
                            // Prepare the expander
                            expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getTitle());
                            // Expand now
                            if (expander != null) {
                                // Four arrays are read from the resource IDs and handed together
                                // to addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the original id and title, copies the
                                // description, type, tracks and timestamp, then adds the resource
                                // tracks before expand() builds the result.
                                expandedPlaylist = expander
                                        .setDescription(originalPlaylist.getDescription())
                                        .setType(originalPlaylist.getType())
                                        .setTracks(originalPlaylist.getTracks())
                                        .setTimestamp(originalPlaylist.getTimestamp())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast error
                        broadcastError(null, playlistId); // filename is null, playlistId is not
                    }
                    else if (expandedPlaylist != null) {
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify listeners
                        if (expandedPlaylist != null) {
                            // Broadcast playlist expanded
                            Intent dataIntent = new Intent();
                            dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current one before the
                            // broadcast, which carries only its id.
                            Audio66634_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            dataIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(dataIntent);
                        }

                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        if (added) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error
                        broadcastError(null, playlistId); // filename is null, playlistId is not
                    }
                }
                else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, playlistId); // playlistId is null in this case
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Get file name
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save
                savePlaylist(Audio66634_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled by onStartCommand() instead.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if cancel was requested and, if so, cancel
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                // Set first so the worker sees it even when no store or expander exists yet.
                cancelled = true;

                if (storage != null) {
                    // The store's state field is written directly; the expander has its own
                    // cancel().
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The CANCEL intent is passed on and queued as well; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
