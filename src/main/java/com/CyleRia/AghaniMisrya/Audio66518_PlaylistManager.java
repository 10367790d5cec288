/*
 * Runs playlist load, expand and save requests as a background service: onStartCommand sees each
 * intent first on the main thread, and the IntentService worker then passes it to onHandleIntent,
 * one at a time. Load reads a file through PlaylistStore and rejects it when it is older than a
 * maximum age. Expand rebuilds the current playlist with PlaylistExpander from four string-array
 * resources and can save it afterwards, and save writes the current playlist through
 * PlaylistStore. Every step records a PlaylistStatus in a field and in a private SharedPreferences
 * entry that readStatus and the is... helpers poll. A cancel intent flags the instance and marks
 * the running store or expander cancelled, and the worker checks those marks after its call
 * returns.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * tasks on a background thread, and communicating back with the UI thread using
 * intents.
 */
public class Audio66518_PlaylistManager extends IntentService
{

    /**
     * Task for the latest load or save, replaced by each such request. The worker thread writes it
     * while onDestroy and onStartCommand read it on the main thread, hence volatile.
     */
    private volatile PlaylistStore store;
    /**
     * Set only by the expand action and kept afterwards, so later load requests also check its
     * cancel state.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and never cleared, so load and expand requests
     * handled later by this instance are treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Latest status from updateStatus; broadcastError and the not-loaded broadcast send it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;


    /**
     * Static, so it outlives each service instance and is shared with callers; a successful load
     * or expand replaces it, and the save action writes whatever it holds.
     */
    private static Playlist current;



    /**
     * Returns what the last successful load, expand or setCurrentPlaylist stored, and null before
     * any of them has run.
     */
    static Playlist getCurrentPlaylist()
    {
        return current;
    }



    /**
     * Returns null when the file is missing, unreadable or stale, or when the load was cancelled
     * or interrupted. The status set by updateStatus tells these cases apart, except cancel,
     * which leaves the status unchanged; an interrupted load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long staleness)
    {
        Playlist playlist = null;

        store = new PlaylistStore();
        if(store != null)
        {
            try
            {
                // Taken before load, so the age counts from the start of the request rather than
                // from when reading finished.
                long currentTime = System.currentTimeMillis();

                // A FileNotFoundException from here sets NOT_FOUND and any other IOException sets
                // ERROR_LOADING; neither reaches the caller.
                store.load(this, fileName);

                // A cancelled store skips both branches and returns null with the status still
                // LOADING, leaving the caller's cancel check to decide what is reported.
                if(!store.isCancelled() && !store.isInterrupted())
                {
                    long age = currentTime - store.timestamp;
                    // A staleness of zero or less disables the check, and a negative age
                    // (timestamp after the start time) counts as stale. With the default
                    // 86,400,000 ms, a file stamped 90,000,000 ms before the start is STALE, while
                    // one stamped 3,600,000 ms before is read.
                    if(staleness > 0 && (age < 0 || age > staleness))
                    {
                        // Too old: report it as stale and load nothing
                        updateStatus(PlaylistStatus.STALE);
                    }

                    else
                    {
                        // FRESH is stored only after reading, so an IOException from readPlaylist
                        // leaves ERROR_LOADING instead.
                        playlist = store.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(store.isInterrupted())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Reads the status that the last request stored, so callers can poll without a reference to
     * the service; the result stays UNKNOWN while the key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE, and the name must match the one updateStatus writes to.
        SharedPreferences settings = context.getSharedPreferences("com.example.AghaniMisrya.Audio66518.PlaylistManager", 0);
        if(settings != null)
        {
            if(settings.contains("STATUS"))
            {
                // valueOf needs the exact constant name, which updateStatus stores through
                // status.name(); any other stored text makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        settings.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }



    /**
     * Lets callers supply the playlist that a later expand or save request reads when it is
     * handled.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        current = playlist;
    }



    /**
     * On success this returns early. A null playlist, a null or empty file name, an IOException or
     * a cancelled or failed store falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // A null or empty name goes straight to ERROR_SAVING without creating a store.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            // Set again here because the expand path calls this method without passing through the
            // SAVE branch.
            updateStatus(PlaylistStatus.SAVING);

            // Replaces any load store, so onDestroy and a cancel intent now act on this save task.
            store = new PlaylistStore(playlist);
            if(store != null)
            {
                try
                {
                    store.save(this, fileName);
                    // A cancelled or interrupted save is turned into an IOException, so it shares
                    // the catch path and ends as ERROR_SAVING.
                    if(store.isCancelled() || store.isInterrupted())
                    {
                        throw new IOException("Playlist not saved");
                    }
                    updateStatus(PlaylistStatus.SAVED);

                    Intent reportIntent = new Intent();
                    reportIntent.setAction("com.example.AghaniMisrya.Audio66518.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    reportIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
                    // Returning here keeps the ERROR_SAVING update below for failures only.
                    sendBroadcast(reportIntent);
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached for rejected arguments and for any IOException caught above. updateStatus runs
        // first because broadcastError sends this.status.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }



    /**
     * Records each change twice: in the field for this instance's broadcasts, and in
     * SharedPreferences for readStatus and the is... helpers.
     */
    private void updateStatus(PlaylistStatus status)
    {
        // Save the latest status, to send out with any error broadcast
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.example.AghaniMisrya.Audio66518.PlaylistManager", 0);
        if(settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if(settingsEditor != null)
            {
                settingsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                settingsEditor.commit();
            }
        }
    }



    /**
     * Sends the generic ERROR broadcast. The file name and playlist id extras are added only when
     * non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String fileName, String id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.AghaniMisrya.Audio66518.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field rather than from a parameter, so every caller sets the
        // status first.
        errorIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
        {
            errorIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
        }
        if(id != null)
        {
            errorIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(errorIntent);
    }



    public Audio66518_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio66518_PlaylistManager");
        // Gives broadcastError and onDestroy a non-null status before any request has run.
        status = PlaylistStatus.UNKNOWN;
    }



    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }



    /**
     * EXPANDING also counts as loading here, just as isSaving below counts it as saving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }



    /**
     * True for the whole expand, whether or not that expand goes on to save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
    }



    /**
     * Cancels unfinished loading and expanding work as the service instance is about to be
     * destroyed.<br />
     * A save in progress is left alone.
     */
    @Override
    public void onDestroy()
    {
        // A running save is left to finish; a load is stopped by setting the store state directly.
        if(status != PlaylistStatus.SAVING)
        {
            if(store != null)
            {
                if(store.isPending() || store.isRunning())
                {
                    store.state = TaskState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }



    /**
     * Performs the requested operation using the provided parameters.<br />
     * Supported actions:
     * <ul>
     *     <li>The <i>load</i> action loads a playlist from a file.</li>
     *     <li>The <i>expand</i> action expands the current playlist.</li>
     *     <li>The <i>save</i> action saves the current playlist.</li>
     * </ul>
     *
     * @param intent The intent describing the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing and leaves the stored status unchanged.
        if (intent != null)
        {
            final String action = intent.getAction();
            if("com.example.AghaniMisrya.Audio66518.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the name is checked, so isLoading is true for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME");

                // Default max age is 1 day
                long maxAge = intent.getLongExtra("com.example.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A null or empty name sets ERROR_LOADING and sends the generic ERROR broadcast
                // rather than PLAYLIST_NOT_LOADED.
                if(fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Checked before the result, so a cancel that arrives after the file was read
                    // still discards the playlist. Any expander left from an earlier expand is
                    // checked too.
                    if(cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is reported as an error
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }

                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            // Report the new playlist

                            Intent reportIntent = new Intent();
                            reportIntent.setAction("com.example.AghaniMisrya.Audio66518.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist; the status stays FRESH from loadPlaylist.
                            current = playlist;
                            reportIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(reportIntent);
                        }

                    }
                    else
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.AghaniMisrya.Audio66518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        errorIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(errorIntent);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            else if("com.example.AghaniMisrya.Audio66518.PlaylistManager.action.EXPAND".equals(action))
            {
                // Makes isExpanding, isLoading and isSaving all true until this branch stores a
                // final status.
                updateStatus(PlaylistStatus.EXPANDING);

                String id = null;
                // Works on the shared playlist from an earlier load, expand or setCurrentPlaylist.
                // With none, ERROR_EXPANDING is broadcast with neither a file name nor an id.
                Playlist playlist = current;

                if(playlist != null)
                {
                    id = playlist.getId();
                    // Each of the four array ids defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers supply
                    // all four.
                    int filesResById = intent.getIntExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResById = intent.getIntExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResById = intent.getIntExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResById = intent.getIntExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING to be true and a name that is not empty. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(fileName)
                            && intent.getBooleanExtra(
                            "com.example.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // An earlier cancel intent ends the request here, before any expander is
                    // created.
                    if(cancelled)
                    {
                        // Cancellation is reported as an error
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if(playlist != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if(expander != null)
                            {
                                String[] files = res.getStringArray(filesResById);
                                String[] titles = res.getStringArray(titlesResById);
                                String[] descriptions = res.getStringArray(descriptionsResById);
                                String[] trackTypes = res.getStringArray(trackTypesResById);
                                // If build returns null, the code below reports ERROR_EXPANDING.
                                playlist = expander
                                        .withTracks(playlist.getTracks())
                                        .with(playlist.getSettings())
                                        .with(playlist.getEntries())
                                        .with(playlist.getTags())
                                        .withResources(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }

                    // Checked before the result, so a cancelled expander discards whatever build
                    // returned.
                    if(expander != null && expander.isCancelled())
                    {
                        // Cancellation is reported as an error
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null)
                        {
                            // Report the new playlist

                            Intent reportIntent = new Intent();
                            reportIntent.setAction("com.example.AghaniMisrya.Audio66518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting and before any
                            // save, so the saved file matches what receivers see.
                            current = playlist;
                            reportIntent.putExtra("com.example.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(reportIntent);
                        }

                        // Runs after PLAYLIST_EXPANDED is sent and moves the status from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if(save)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if("com.example.AghaniMisrya.Audio66518.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is stored before savePlaylist checks its arguments, so even a rejected
                // save passes through SAVING.
                updateStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("com.example.AghaniMisrya.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist; when that is null, the request ends as ERROR_SAVING.
                savePlaylist(current, fileName);
            }

            else if("com.example.AghaniMisrya.Audio66518.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }



    /**
     * (Re)starts the service with the provided parameters, if any.<br />
     * The only <i>action</i> the service handles on startup is <i>cancel</i>, which cancels
     * running tasks and stops the service.
     *
     * @param intent The intent describing the operation to perform.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before super queues the intent for onHandleIntent, so a cancel
        // can reach work already running on the worker.
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.example.AghaniMisrya.Audio66518.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(store != null)
                {
                    // Marks the store directly; load and save check isCancelled once their calls
                    // return.
                    store.state = TaskState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // Stops the service, but super below still queues this cancel intent, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
