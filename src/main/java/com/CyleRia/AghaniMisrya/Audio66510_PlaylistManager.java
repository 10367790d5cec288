/*
 * Runs playlist work on IntentService's single worker thread and reports each outcome by
 * broadcast. A LOAD request reads a playlist file through PlaylistStore and, if it is fresh
 * enough, makes it the shared current playlist. EXPAND gives that playlist and four string-array
 * resources to a PlaylistExpander and may save the result. SAVE writes the current playlist to a
 * named file. Each request records its progress as a PlaylistStatus in a field and in private
 * preferences, which the static helpers read for other components. CANCEL is handled on the main
 * thread in onStartCommand, which flags and cancels the work in progress.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService delivers each started intent to onHandleIntent on one worker thread in arrival
 * order, while onStartCommand and onDestroy run on the main thread; that split is why the task
 * fields below are volatile.
 */
public class Audio66510_PlaylistManager extends IntentService {

    /**
     * Inbound actions a caller sets on the Intent that starts this service; CANCEL is acted on in
     * onStartCommand, the other three in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.action.CANCEL";

    /**
     * Outbound broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry
     * EXTRA_STATUS with the status name at the moment of sending.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME, MAX_AGE_MILLISECS and SAVE_AFTER_EXPANDING are read from requests, the four RES_ID
     * keys give string-array resource ids for EXPAND, and STATUS and PLAYLIST_ID are written into
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * LOAD and EXPAND replace this only on success, and they do it before sending their broadcast,
     * so a receiver calling getCurrentPlaylist sees the new value.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by a CANCEL in onStartCommand and never cleared, so later LOADs, and EXPANDs that find a
     * current playlist, handled by this instance end cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by a new PlaylistStore for each load or save; onStartCommand and onDestroy cancel
     * it by writing its state directly.
     */
    private volatile PlaylistStore store;               // load / save operation
    /**
     * Created per EXPAND and kept afterwards, so its cancelled state still counts in the cancel
     * check after a later LOAD.
     */
    private volatile PlaylistExpander expander;         // expand operation
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field, while
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREF_KEY_STATUS = "STATUS";

    // Constructor - required even when empty
    public Audio66510_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio66510_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * SAVE and EXPAND both read the playlist set here rather than anything in their intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last committed by setStatus, giving UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // Determine if the service is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    // Determine if the service is expanding
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }
    // Determine if the service is saving or expanding the current playlist
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the stored playlist only when the store finished without cancel or failure and its
     * timestamp passes the age check, otherwise null; on a plain cancel the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load so age counts from the start of the request; with the
                // one-day default, a store stamped 25 hours earlier gives age 90,000,000 ms, over
                // 86,400,000, so STALE.
                long now = System.currentTimeMillis();
                // A FileNotFoundException from here ends in NOT_FOUND, any other IOException in
                // ERROR_LOADING, and both leave playlist null.
                store.load(this, filename);
                if(store.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(store.isCancelled() || store.isFailed())
                    playlist = null;
                else {
                    // Too old or dated in the future counts as stale; a non-positive maximum age disables the check
                    long age = now - store.timestamp;
                    // A timestamp one second ahead gives age -1000, which fails age >= 0 and
                    // reports STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        // FRESH is set whatever getPlaylist returns, so a null here reaches the
                        // caller as NOT_LOADED carrying FRESH.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Saves only a non-null playlist under a non-empty filename. Anything else, or an IOException
     * from the store, ends in ERROR_SAVING and an error broadcast. SAVED is set only after save
     * returns normally and the store was neither cancelled nor failed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces the field, so a CANCEL during the write reaches this store,
            // while onDestroy leaves it alone because status is SAVING.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    saved = !store.isCancelled() && !store.isFailed();
                    if (saved)
                        setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    // Leaves saved false, so the branch below records ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            // Broadcast an intent with information about the playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            sendBroadcast(broadcastIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }


    /**
     * The field is set before the commit, so once this returns both broadcastError here and
     * getStatus in other components see newStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Set application's shared preferences to contain a simple status string field
        SharedPreferences prefs = getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66510.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();    // Synchronous write
            }
        }
    }

    /**
     * Reports the status current at call time, so every caller sets the failure status first; a
     * null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled
        if (status != PlaylistStatus.SAVING && store != null) {
            // Only pending or running tasks are cancelled; finished ones keep the state they ended
            // in.
            if (store.isPending() || store.isRunning())
                store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    // Handle all received intents, initiating long-running work as needed
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Committed before any check, so isLoadingOrExpanding reports true for the whole
                // request, including one that fails for a missing filename.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day by default

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // The load counts as cancelled if the CANCEL flag is set, this load's store
                    // was cancelled, or the expander kept from an earlier EXPAND is cancelled; any
                    // loaded playlist is then dropped.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast an intent with information about the playlist
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast a not-loaded intent with status information about why playlist was not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, telling the receiver why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // Missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // No checks happen here; savePlaylist turns a null current playlist or a missing
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist cplaylist = currentPlaylist;      // Local copy of the shared playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(cplaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist cplaylist = currentPlaylist;      // Local copy of the shared playlist
                if (cplaylist != null) {
                    final String oldPlaylistID = cplaylist.getId();

                    // A missing id extra defaults to 0; each id must name a string-array resource
                    // or getStringArray below throws.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still reads the flag; the later
                    // save then fails in savePlaylist with ERROR_SAVING after EXPANDED was
                    // broadcast.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // intent waited in the queue skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Don't do any more work since already cancelled
                        broadcastError(null, cplaylist.getId());
                        return;
                    } else if (cplaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and name and is
                            // given its tracks, titles, descriptions and types plus the resource
                            // arrays; expand returns the result or null.
                            expander = new PlaylistExpander(cplaylist.getId(), cplaylist.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                expandedPlaylist = expander.withTracks(cplaylist.getTracks())       // Previously loaded tracks to be expanded
                                        .withTitles(cplaylist.getTitles())
                                        .withDescriptions(cplaylist.getDescriptions())
                                        .withTrackTypes(cplaylist.getTrackTypes())
                                        .withResources(files, titles, descriptions, track_types)
                                        .expand();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result, so a cancelled expansion is
                    // discarded and the error names the old id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        String newPlaylistID = "";
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            newPlaylistID = expandedPlaylist.getId();
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistID);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so status moves on to SAVED or
                        // ERROR_SAVING with a broadcast of its own.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // No current playlist existed, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // CANCEL reaches a store or expander the worker is using right now.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the service to stop, which leads to onDestroy and its cancel
                // checks.
                stopSelf();
            }
        }

        // super still queues the intent, CANCEL included, for onHandleIntent, which takes no
        // action on it.
        return super.onStartCommand(intent, flags, startId);
    }

}
