package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It reports
 * results by broadcast and keeps the last status in SharedPreferences for other components to
 * query. Action, broadcast and preference names carry Audio66521, but the extra keys do not, so
 * they match those of the other playlist managers.
 */
public class Audio66521_PlaylistManager extends IntentService {
    // enum
    private static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;

    // intent action keys
    private static final String ACTION_LOAD = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.action.CANCEL";

    // extra keys
    private static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcasts
    private static final String LOAD_BROADCAST_ACTION = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String LOAD_FAIL_BROADCAST_ACTION = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPAND_BROADCAST_ACTION = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVE_BROADCAST_ACTION = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager.broadcast.ERROR";

    // shared preferences
    private static final String PREFERENCE_FILENAME = "com.CyleRia.AghaniMisrya.Audio66521.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the maximum age LOAD uses when the intent has
     * no such extra.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is what the next EXPAND or SAVE works
     * on. It is written on the worker thread and read by callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
    private volatile PlaylistStore store;

    /**
     * Returns the current playlist.
     *
     * @return The {@link Playlist} that is either loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the serialized representation of a {@link Playlist} and creates the object.
     * <p/>
     * If the file does not exist, sets the status to <code>NOT_FOUND</code>.
     * <p/>
     * If the file is stale (older than <code>maxAgeMilliseconds</code> or dated in the future), sets
     * the status to <code>STALE</code>.
     * <p/>
     * If all goes well, the status is set to <code>FRESH</code>.
     *
     * @param filename           The name of the file where the playlist is stored.
     * @param maxAgeMilliseconds The maximum age of the playlist data in milliseconds. Zero or negative
     *                           turns this check off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before the read so the time spent reading is not counted in the file's
                // age.
                final long timeNow = System.currentTimeMillis();
                // A cancelled read that throws nothing returns null and leaves the status as it
                // was, LOADING when called from onHandleIntent; a failed one sets ERROR_LOADING.
                store.read(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    final long fileAge = timeNow - store.timestamp;
                    // Example: with the one-day default, a file stamped 90,000,000 ms ago is
                    // STALE, and so is one stamped in the future (negative age). A maximum of 0 or
                    // less skips both checks.
                    if ((maxAgeMilliseconds > 0) && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status is FRESH even if getPlaylist yields null; the caller then
                        // sends the not-loaded broadcast carrying FRESH.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current status of the <code>PlaylistManager</code> from SharedPreferences.
     *
     * @param context The Activity or Service context initiating the query.
     * @return The stored status, or <code>UNKNOWN</code> if not yet set.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String oldStatus = prefs.getString(KEY_STATUS, DEFAULT_PLAYLIST_STATUS.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name. The stored value survives the process, so work cut off midway leaves LOADING,
            // EXPANDING or SAVING here until the next setStatus.
            status = PlaylistStatus.valueOf(oldStatus);
        }
        return status;
    }

    /**
     * Sets the playlist that is currently in use, i.e., loaded or expanded, and ready to be returned
     * when requested.
     *
     * @param currentPlaylist A <code>Playlist</code> reference.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio66521_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a <code>Playlist</code> object as a serialized object to a file.
     *
     * @param playlist The reference to the object to be saved.
     * @param filename The name of the file to serialize to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING; the filename extra is
        // left out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store field lets a cancel request reach this write, while onDestroy
            // leaves it alone because the status is SAVING.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.write(this, filename);
                    if (store.isCancelled() || store.isFailed()) {
                        throw new IOException("Playlist not saved");
                    }
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(SAVE_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the value of the <code>status</code> variable and persists it to <code>SharedPreferences</code>
     * so that it can be read back with {@link #readStatus(ContextWrapper)}.
     *
     * @param status Effective status, an enumerated type.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, this.status.name());
                // commit() writes before returning, so readStatus in another component sees the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Notifies fellow classes that an error has occurred.
     */
    private void broadcastError(final String filename, final String expandedPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the moment of the call, so each caller sets the error status
        // first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true if the current object is expanding a playlist.
     *
     * @param context The Activity or Service context initiating the query.
     * @return <code>true</code> if <code>status</code> is EXPANDING or <code>false</code> otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current object is loading or expanding a playlist.
     *
     * @param context The Activity or Service context initiating the query.
     * @return <code>true</code> if <code>status</code> is LOADING or EXPANDING or <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the current object is about to save or has started saving an expanded playlist.
     *
     * @param context The Activity or Service context initiating the query.
     * @return <code>true</code> if <code>status</code> is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts because an expansion is followed by a save when SAVE_AFTER_EXPANDING is
        // set.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio66521_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio66521_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store writing under SAVING is not cancelled here, so a save under way is left to
        // finish; a pending or running read and any expansion are cancelled.
        if ((status != PlaylistStatus.SAVING) && store != null && (store.isPending() || store
                .isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent != null) {
            final String workIntentAction = workIntent.getAction();
            if (ACTION_LOAD.equals(workIntentAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, one day applies; pass 0 or less to accept a file of any age.
                final long maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist read while a cancel
                    // arrived is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(LOAD_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist. The status stays FRESH on success.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(LOAD_FAIL_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or
                        // FRESH.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(workIntentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever LOAD or setCurrentPlaylist put in place; with none,
                // ERROR_EXPANDING is broadcast with no playlist id.
                final Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    // Kept before expansion so error broadcasts name the input playlist, even
                    // though currentPlaylist is replaced on success.
                    final String partialPlaylistId = partialPlaylist.getId();
                    // All four array ids must be supplied: a missing one reads as 0, which is not
                    // a valid resource id, so getStringArray throws Resources.NotFoundException.
                    final int playListFiles = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitles = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptions = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypes = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.getId());
                        return;
                    } else if (partialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(partialPlaylist.getId(), partialPlaylist.getName());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(playListFiles);
                                final String[] titles = resources.getStringArray(playlistTitles);
                                final String[] descriptions = resources.getStringArray(playlistDescriptions);
                                final String[] trackTypes = resources.getStringArray(playlistTrackTypes);
                                expandedPlaylist = expander.setDescription(partialPlaylist.getDescription())
                                        .setSource(partialPlaylist.getSource())
                                        .setCreatedTime(partialPlaylist.getCreatedTime())
                                        .setType(partialPlaylist.getType())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before saving, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EXPAND_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(workIntentAction)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(workIntentAction)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches work already
            // running on the worker thread. The cancel intent itself still reaches onHandleIntent
            // and does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                // Once set, later LOAD and EXPAND requests handled by this instance end as
                // cancelled; SAVE does not check it.
                cancelled = true;
                if (store != null) {
                    // Unlike onDestroy, this marks the store cancelled even while it is writing.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
