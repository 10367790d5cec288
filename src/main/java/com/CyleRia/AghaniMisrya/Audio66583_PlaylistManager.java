/*
 * Accepts load, expand and save requests for playlists and works through them one by one on the
 * IntentService worker thread, announcing each result by broadcast. Loading uses a PlaylistStore
 * and keeps the result only if the saved file is young enough. Expanding uses a PlaylistExpander
 * to add tracks from four string-array resources to the current playlist, and can save the result
 * afterwards. Loaded and expanded playlists are kept in a static field shared with other code
 * through getCurrentPlaylist and setCurrentPlaylist. Each step writes its status to private shared
 * preferences for the static isXXX checks. Cancel requests are applied at once on the calling
 * thread through a flag and the live store and expander.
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

public class Audio66583_PlaylistManager extends IntentService
{
    /**
     * Used in the action names, the broadcast names and the preferences file name, so each manager
     * class with a different prefix keeps its own actions, broadcasts and stored status.
     */
    private static final String PlaylistManagerName = "Audio66583" + ".PlaylistManager";
    // IntentService can perform
    // the following actions:
    public static final String ACTION_LOAD_PLAYLIST = "com.CyleRia.AghaniMisrya." + PlaylistManagerName + ".action.LOAD";
    /**
     * Works on the current playlist and reads the resource ids, the filename and the save flag
     * from extras.
     */
    public static final String ACTION_EXPAND_PLAYLIST =
            "com.CyleRia.AghaniMisrya." + PlaylistManagerName + ".action.EXPAND";
    /**
     * Writes the current playlist to the file given in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.CyleRia.AghaniMisrya." + PlaylistManagerName + ".action.SAVE";
    /**
     * Handled in onStartCommand; its queued copy is ignored in onHandleIntent.
     */
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER =
            "com.CyleRia.AghaniMisrya." + PlaylistManagerName + ".action.CANCEL";

    // Data(extras) in Intent
    public static final String EXTRA_FILENAME = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME";
    /**
     * The extra keys have no per-class prefix, unlike the action and broadcast names, so every
     * manager class uses the same key strings.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS";

    // Broadcasts from PlaylistManager which the service can broadcast:
    private static final String BroadcastsPackage =
            "com.CyleRia.AghaniMisrya." + PlaylistManagerName + ".broadcast.";
    /**
     * Sent with EXTRA_FILENAME once the loaded playlist has become the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BroadcastsPackage + "PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_STATUS, which tells why no playlist was
     * produced.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BroadcastsPackage + "PLAYLIST_NOT_LOADED";
    /**
     * Sent with EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BroadcastsPackage + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BroadcastsPackage + "PLAYLIST_SAVED";
    /**
     * Sent with EXTRA_PLAYLIST_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.
     */
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
            BroadcastsPackage + "ERROR";

    // Internal class fields:
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it, and onDestroy uses it to
     * decide whether to leave the store alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A fresh store is made for every load and save; it is volatile because the main thread marks
     * it cancelled while the worker thread uses it.
     */
    private volatile PlaylistStore store;
    /**
     * Made anew for each expand and left in place afterwards, so if it was cancelled, later loads
     * on this instance report CANCELLED_LOADING.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this class, so later loads and expands on this
     * instance stop with a cancelled status.
     */
    private volatile boolean cancelled;

    //----------------------------------------------------------------------------------------------------------------//
    //                                    getCurrentPlaylist()
    //----------------------------------------------------------------------------------------------------------------//

    static Playlist getCurrentPlaylist()
    {
        // Static, so it is shared by all instances and survives the service stopping. It is null
        // until a successful load or expand, or a call to setCurrentPlaylist.
        return currentPlaylist;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    loadPlaylist
    //----------------------------------------------------------------------------------------------------------------//

    // Reads playlist from file if it isn't older than maxFileAgeMillisecs; doesn't broadcast anything
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs)
    {
        Playlist playlist = null;
        // Kept in the field instead of a local, so onStartCommand or onDestroy can cancel it from
        // the main thread.
        store = new PlaylistStore();
        if (store == null)
            return playlist;

        // Check age of file & load it if it's not too old.
        try
        {
            // Taken before loading, so the time the load itself takes is not counted as file age.
            final long load_time_millisecs = System.currentTimeMillis();
            store.load(this, filename);

            // When the store is cancelled, no status is set here. It stays LOADING and
            // onHandleIntent decides what to report. A failed store gives ERROR_LOADING.
            if (!store.isCancelled() && !store.hasFailed())
            {
                // Check time since the playlist file was saved:
                final long age = load_time_millisecs - store.savedTimeMillis;

                // A limit of zero or less skips the age test. With the default limit of 86,400,000
                // ms, a file saved 10 hours ago has age 36,000,000 and is FRESH, while one saved
                // 30 hours ago has age 108,000,000 and is STALE. A negative age is STALE too.
                if (maxFileAgeMillisecs <= 0 || (age >= 0 && age <= maxFileAgeMillisecs))
                {
                    // Only a FRESH file is turned into a playlist; STALE, failed and cancelled
                    // loads return null.
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (store.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e)
        {
            // A missing file gets its own status, apart from other read errors, which become
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    getStatus()
    //----------------------------------------------------------------------------------------------------------------//

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Being static and reading only shared preferences, this works without a service instance;
        // UNKNOWN comes back when nothing has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.CyleRia.AghaniMisrya." + PlaylistManagerName, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains("STATUS"))
            {
                final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text does not name a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(s);
            }

        return status;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    setCurrentPlaylist()
    //----------------------------------------------------------------------------------------------------------------//

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    savePlaylist
    //----------------------------------------------------------------------------------------------------------------//

    // Saves playlist to file:
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The save needs a playlist and a non-empty filename. If the filename is null, the error
        // broadcast goes out without a filename extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // Can't save to file
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any store kept from an earlier load, so a cancel request now reaches this save.
        store = new PlaylistStore(playlist);

        if (store == null) return;

        // Save to file:
        try
        {
            store.save(this, filename);
            // Cancellation and failure both go to the catch, so a cancelled save is reported as
            // ERROR_SAVING.
            if (store.isCancelled() || store.hasFailed())
                throw new IOException("Playlist not saved");
            // SAVED is stored before the saved broadcast goes out.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that playlist has been saved to file:
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    setStatus
    //----------------------------------------------------------------------------------------------------------------//

    private void setStatus(PlaylistStatus status)
    {
        // The field changes first, so a broadcast built next on this thread carries the new
        // status.
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences("com.CyleRia.AghaniMisrya." + PlaylistManagerName, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so the status is stored before the broadcast that follows
                // and a receiver calling getStatus reads the new value.
                editor.commit();
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    broadcastError()
    //----------------------------------------------------------------------------------------------------------------//

    private void broadcastError(String filename, String playlistID)
    {
        // Used for all failures and cancels; the status extra tells which step failed.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    isXXX()
    //----------------------------------------------------------------------------------------------------------------//

    // Checks based on the status stored in shared preferences.
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads shared preferences, not the field, so the answer reflects the last status any
        // instance of this class stored, even after the service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        // An expand counts as loading because it replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        // An expand counts as saving because it may finish with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //                                    onCreate, onDestroy, onHandleIntent, onStartCommand
    //----------------------------------------------------------------------------------------------------------------//

    public Audio66583_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio66583_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * While the status is SAVING the store is not touched, so a write under way is not
     * interrupted; otherwise a pending or running load is marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Stop all current or pending load/expand operations:
        if (status != PlaylistStatus.SAVING)
            if (store != null)
                if (store.isPending() || store.isRunning())
                    store.state = TaskState.CANCELLED;

        // The expander is cancelled whatever the status, since an expand writes no file by itself.
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is stored first, so isLoading is true even for a request that fails
                // immediately.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, so a file up
                // to one day old is accepted.
                final long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;

                // Load into memory
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                else
                {
                    // Broadcast Error & take appropriate action
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename is reported as ERROR_LOADING before any store is
                    // made.
                    broadcastError(filename, null);
                    return;
                }

                // Check work before responding.
                if (cancelled)
                {
                    // The flag is checked after the load, so a cancel made during the load throws
                    // away even a good result.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Catches a cancel made by onStartCommand or onDestroy through the store's state.
                if (store == null || !store.isCancelled())
                {
                    // A cancelled expander left from an earlier expand also makes this load report
                    // CANCELLED_LOADING.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a FRESH playlist replaces the shared current playlist; any
                            // failure keeps the previous one.
                            currentPlaylist = playlist;// Set the current playlist.

                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        } else
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why.
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        }
                    } else
                    {
                        // Both cancel branches produce the same CANCELLED_LOADING error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // While this is stored, isExpanding, isLoading and isSaving all return true.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if another thread calls
                // setCurrentPlaylist during the expand.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null)
                {
                    final String playlistID = playlist.getId();
                    // An absent extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals is false for null, so a request with the save flag but no filename
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean should_save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand
                    if (cancelled)
                    {
                        // A cancel received before the expand begins ends it here, with the source
                        // playlist's id in the error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // Starts from the source playlist's id and name; kept in the field so
                            // a cancel can reach it while it builds.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());

                            if (expander != null)
                            {
                                // All four arrays are fetched first, so a bad resource id throws
                                // before building begins.
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);

                                // The build starts with the source tracks, copies options,
                                // attributes and extras, then appends the tracks described by the
                                // four resource arrays.
                                expandedPlaylist = expander.withTracks(playlist.getTracks()).with(playlist.getOptions()).with(playlist.getAttributes()).with(playlist.getExtras()).addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check work before responding (in case cancel has been requested)
                    if (expander != null && expander.isCancelled())
                    {
                        // A cancel during the build throws the result away, and the current
                        // playlist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // Broadcast availability of playlist
                    if (expandedPlaylist != null)
                    {
                        // Stored before broadcasting, so receivers that query getStatus see
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that playlist has been expanded
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set playlist:
                            currentPlaylist = expandedPlaylist;

                            // Carries the expanded playlist's id, not the source id kept in
                            // playlistID.
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcast_intent);
                        }

                        // Saving happens after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (should_save)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        // Reached when the build gives null or getResources returns null; the
                        // error carries the source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else
                { // PlaylistID will be null;
                    // There is no current playlist, so the error broadcast has neither an id nor a
                    // filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist repeats its own checks and status updates, so SAVING stays only if
                // the playlist and filename pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                // The cancel was applied in onStartCommand; this queued copy only needs to be
                // dropped.
                ; // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy
        // instead of waiting behind queued requests.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                // A load or expand still in progress sees the flag at its next check and reports a
                // cancelled status.
                cancelled = true;

                // Unlike onDestroy, this cancels the store even during a save, so an explicit
                // cancel stops a write too.
                if (store != null) store.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping leads to onDestroy, which cancels anything still pending or running.
                stopSelf();
            }
        }

        // The base class queues each intent, cancel included, for onHandleIntent and returns the
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
