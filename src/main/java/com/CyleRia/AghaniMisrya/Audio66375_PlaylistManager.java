package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist on its worker thread. Each step is stored
 * as a PlaylistStatus in this class's own preferences file and announced by broadcast. Other
 * components can follow progress this way without binding to the service.
 */
@SuppressWarnings({"WeakerAccess"})
public class Audio66375_PlaylistManager extends IntentService {

    // Status of Playlist Manager
    // -----------------------------------------------
    //A representation of the states of the background task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //Playlist currently being processed by the background task.
    private static Playlist currentPlaylist;
    //Temporary object to load/save a playlist from/to files
    private volatile PlaylistStore fileStore;
    //Temporary object to expand a playlist.
    private volatile PlaylistExpander expander;
    //Whether the service has been asked to stop the background task
    private volatile boolean cancelled;


    // Constructor
    // -----------------------------------------------
    public Audio66375_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio66375_PlaylistManager");
    }


    // Current Playlist Accessor & Mutator
    // -----------------------------------------------
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives any one service instance while the process
        // lives. EXPAND and SAVE act on whatever LOAD or EXPAND last stored here. It is null until
        // a load or an expand succeeds.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Status Accessor
    // -----------------------------------------------

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // • If there is no shared preferences,
        //   or
        // • if the shared preferences does not have a status key,
        // return status as UNKNOWN.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Get this manager's shared preferences.
        final SharedPreferences sharedPreferences =
                contextWrapper.
                        getSharedPreferences(
                                "com.CyleRia.AghaniMisrya" +
                                        ".Audio66375.PlaylistManager",
                                Context.MODE_PRIVATE);
        // • If a shared preference has been located, and
        // • it has a status preference,
        // get its value.
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            // This reads the status that setStatus persists. The preferences file name here must
            // match the one in setStatus exactly, or readers will always see UNKNOWN.
            final String status = sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored name matches no constant.
            // Renaming or removing a PlaylistStatus constant therefore breaks reading a value
            // stored before that change.
            currentStatus = PlaylistStatus.valueOf(status);
        }
        return currentStatus;
    }


    // Status Query Methods
    // -----------------------------------------------
    /**
     * Returns whether the current status is EXPANDING.
     *
     * @param   contextWrapper
     *          Context that currently owns the caller of this method.
     *
     * @return  Whether the task is currently performing an *expand* operation.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, not the volatile field, so it works from any component
        // holding a context. The value stays until the next setStatus, so it can outlast the task
        // that wrote it.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the current status is LOADING or EXPANDING.
     *
     * @param   contextWrapper
     *          Context that currently owns the caller of this method.
     *
     * @return  Whether the task is currently performing a *load* or *expand* operation.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The status is read once into a local, so both comparisons test the same value.
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the current status is SAVING or EXPANDING.
     *
     * @param   contextWrapper
     *          Context that currently owns the caller of this method.
     *
     * @return  Whether the task is currently performing a *save* or *expand* operation.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    // Playlist Load
    // -----------------------------------------------
    private Playlist loadPlaylist(final String fileName, final long threshold) {
        // Returns a playlist only when the file loads and is fresh enough; every other outcome
        // returns null and the status says why. "now" is taken before load, so loading time is not
        // counted in the age. Example: now 1,000,000, file timestamp 900,000, threshold 86,400,000
        // gives an age of 100,000, which is within the limit, so the result is FRESH. A timestamp
        // later than now gives a negative age and counts as STALE. A threshold of 0 or less turns
        // the age check off. A cancelled load returns null without changing the status, leaving
        // LOADING for the caller to replace; a failed one sets ERROR_LOADING.
        Playlist resultantPlaylist = null;
        //Instantiate an empty PlaylistStore.
        this.fileStore = new PlaylistStore();
        //If the PlaylistStore was instantiated successfully,
        if (this.fileStore != null) try {
            //Get the current system time.
            final long now = System.currentTimeMillis();
            //Try and load the file from the filesystem.
            this.fileStore.load(this, fileName);
            //If the load failed, update play list manager status.
            if (this.fileStore.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            //If the load was cancelled or failed,
            if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) return resultantPlaylist;
            //Calculate how old the loaded playlist's file is.
            final long age = now - this.fileStore.timestamp;
            //If the specified threshold is greater than 0, and
            //the age of the playlist's data file is either -ve or greater than the threshold,
            boolean playlistExpired = (threshold > 0 && (age < 0 || age > threshold));
            //Set status.
            if (playlistExpired) {
                //Update play list manager status.
                this.setStatus(PlaylistStatus.STALE);
            } else {
                //The playlist is fresh enough.
                //• Convert the PlaylistStore into a Playlist object and return it.
                resultantPlaylist = this.fileStore.toPlaylist(this);
                //Update play list manager status.
                this.setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException. It must be caught first so that
            // a missing file reports NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null here means STALE, NOT_FOUND, ERROR_LOADING, or a cancelled or failed load.
        // onHandleIntent tells these apart by the status and the cancel flags.
        return resultantPlaylist;
    }


    // Playlist Save
    // -----------------------------------------------
    private void savePlaylist(final Playlist playlist, final String path) {
        //If the specified Playlist object or
        //          file path is invalid,
        if (playlist == null || path == null || "".equals(path)) {
            //Update play list manager status.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            //report the error.
            this.broadcastError(path, null);
        } else {
            //Update play list manager status.
            this.setStatus(PlaylistStatus.SAVING);
            //Convert specified playlist into PlaylistStore object
            this.fileStore = new PlaylistStore(playlist);
            //If the conversion failed,
            if (this.fileStore == null) return;
            // Only IOException is handled. SAVED and PLAYLIST_SAVED follow only when save returns
            // without throwing and the store was neither cancelled nor failed.
            try {
                //Try and save the current playlist to the specified file.
                this.fileStore.save(this, path);
                //If the save was cancelled or failed, report the error.
                if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) throw new IOException("Playlist not saved");
                //------------------------------------------------------------------
                //Update play list manager status.
                this.setStatus(PlaylistStatus.SAVED);
                //Broadcast the PLAYLIST_SAVED action.
                Intent savedIntent = new Intent();
                // The status is committed as SAVED before this broadcast, so a receiver that calls
                // getStatus already sees SAVED.
                savedIntent.setAction("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Extra keys lack the Audio66375 segment that the action names carry, so the
                // Audio66376 manager uses the same keys. Receivers must use these exact strings.
                savedIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", path);
                sendBroadcast(savedIntent);
                //------------------------------------------------------------------
            } catch (IOException e) {
                //•Print stack trace for debugging,
                e.printStackTrace();
                //Save failed.
                //------------------------------------------------------------------
                //Update play list manager status.
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                //Report the error.
                this.broadcastError(path, null);
                //------------------------------------------------------------------
            }
        }
    }


    // Update Status
    // -----------------------------------------------
    private void setStatus(final PlaylistStatus newStatus) {
        // »Update the status.
        this.status = newStatus;
        // Get this manager's shared preferences.
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(
                        "com.CyleRia.AghaniMisrya" +
                                ".Audio66375.PlaylistManager", Context.MODE_PRIVATE);
        // The field is set before the preferences are touched, so broadcastError reports the new
        // status even when preferences are unavailable. commit writes synchronously, so getStatus
        // elsewhere sees the new value before any broadcast sent afterwards.
        if (sharedPreferences != null) {
            // Get an editor for the shared preferences.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Save status to shared preferences.
                editor.putString("STATUS", newStatus.name());
                // Commit changes.
                editor.commit();
            }
        }
    }


    // Broadcast
    // -----------------------------------------------
    private void broadcastError(final String path, final String playlistId) {
        //Instantiate an object of the Intent class.
        final Intent errorIntent = new Intent();
        //Set the broadcast action.
        errorIntent.setAction("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.broadcast.ERROR");
        //Set the broadcast's category to DEFAULT in order to be visible to this app.
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //• Relay the error as an extra to the calling Intent.
        errorIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", this.status.name());
        // The STATUS extra is this.status at call time, so callers always set the status before
        // calling this. A null path or id is left out rather than sent.
        if (path != null)
            errorIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", path);
        if (playlistId != null)
            errorIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        //Broadcast the intent.
        this.sendBroadcast(errorIntent);
    }


    // IntentService Methods
    // -----------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // This runs on the main thread, possibly while onHandleIntent is still working. It can only
    // signal the store and the expander, which must stop by themselves.
    @Override
    public void onDestroy() {
        // If
        // • not saving, and
        // • file store exists, and
        // • either of download/upload are running
        // attempt to cancel them.
        if (this.status != PlaylistStatus.SAVING) {
            // This is skipped while the status is SAVING, so a save in progress is allowed to
            // finish.
            if (this.fileStore != null &&
                    (this.fileStore.isLoading() || this.fileStore.isSaving()))
                this.fileStore.state = TaskState.CANCELLED;
        }
        // if expander exists, and
        // • either connection/download threads are running
        // attempt to interrupt them.
        if (this.expander != null &&
                (this.expander.isConnecting() || this.expander.isDownloading()))
            this.expander.cancel();
        // Call the superclass's onDestroy()
        super.onDestroy();
    }

    // Intents run on the single worker thread one at a time, in arrival order, so LOAD, EXPAND and
    // SAVE never overlap. A CANCEL also arrives here after onStartCommand has acted on it, and
    // does nothing.
    @Override
    protected void onHandleIntent(Intent intent) {
        //If the service was called with a valid intent,
        if (intent != null) {
            final String action = intent.getAction();
            // Action names include this class's Audio66375 segment, so this manager answers only
            // its own actions.
            if ("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.LOAD".equals(action)) {
                //Update play list manager status.
                this.setStatus(PlaylistStatus.LOADING);
                //Get filename of playlist.
                final String fileName = intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours. Zero or a negative
                // value turns the staleness check off.
                final long threshold = intent.getLongExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                //If a filename was given,
                if (fileName != null && !"".equals(fileName)) {
                    //**************************************************************
                    //Try to load playlist from the filesystem.
                    final Playlist loadedPlaylist = loadPlaylist(fileName, threshold);
                    //**************************************************************
                    //If the task, the file store or the expander was cancelled,
                    //broadcast error.
                    if (cancelled ||
                            (this.fileStore != null && this.fileStore.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        //Update play list manager status.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        //Broadcast the error.
                        this.broadcastError(fileName, null);
                    } else {
                        //If the load resulted in a valid playlist,
                        if (loadedPlaylist != null) {
                            //instantiate an object of the Intent class.
                            Intent loadedIntent = new Intent();
                            //Set the broadcast action.
                            loadedIntent.setAction("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            //Set the broadcast's category to DEFAULT in order to be visible to this app.
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Set current play list.
                            setCurrentPlaylist(loadedPlaylist);
                            //• Relay the playlist's path & name as an extra to the calling Intent.
                            loadedIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
                            //broadcast the intent.
                            sendBroadcast(loadedIntent);
                        } else {
                            //instantiate an object of the Intent class.
                            Intent notLoadedIntent = new Intent();
                            //Set the broadcast action.
                            notLoadedIntent.setAction("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            //Set the broadcast's category to DEFAULT in order to be visible to this app.
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //• Relay the error as an extra to the calling Intent.
                            notLoadedIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
                            // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
                            //broadcast the intent.
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    //No filename: update play list manager status and broadcast the error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // A missing or empty filename gives an ERROR broadcast. FILENAME is attached
                    // only when the name was the empty string.
                    this.broadcastError(fileName, null);
                }
            } else if ("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.EXPAND".equals(action)) {
                //Update play list manager status.
                this.setStatus(PlaylistStatus.EXPANDING);
                //Get the current playlist.
                final Playlist oldPlaylist = getCurrentPlaylist();
                // Stays null unless the expander builds a playlist. Null with no cancel ends as
                // ERROR_EXPANDING.
                Playlist newPlaylist = null;
                // Expanding needs a playlist already loaded or expanded in this process. Without
                // one, the result is an ERROR with neither a filename nor an id.
                if (oldPlaylist != null) {
                    //Get old playlist's ID.
                    final String oldPlaylistId = oldPlaylist.getId();
                    //Get resource ids
                    final int filesId =
                            intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource id defaults to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException, so all four ids must be supplied.
                    final int titlesId =
                            intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId =
                            intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId =
                            intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Expand.
                    //-----------------------------------------------
                    // Get filename to which new playlist is saved.
                    String fileName =
                            intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                    // Get whether to save new playlist after expansion.
                    boolean saveAfterExpand =
                            !"".equals(fileName) &&
                                    intent.getBooleanExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    //If the service was cancelled,update play list manager status &
                    // |broadcast the error.
                    if (cancelled) {
                        // A cancel that arrived before this point skips building, and no new
                        // expander is created.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.getId());
                        return;
                    } else {
                        //If an old playlist was caught,
                        if (oldPlaylist != null) {
                            //Get resources.
                            final Resources resources = getResources();
                            if (resources != null) {
                                //--------------------------------------------------------------
                                //Instantiate playlist Expander.
                                expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getSource());
                                // Only the tracks come from resources. Name, author, genre and
                                // cover art are carried over from the old playlist.
                                if (expander != null) {
                                    //Expand playlist from the pre-defined resources.
                                    //-----------------------------------------------------
                                    //Get all the string arrays of the playlist.
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(typesId);
                                    //Expand the playlist using the previously loaded parts.
                                    newPlaylist = expander
                                            .withName(oldPlaylist.getName())
                                            .with(oldPlaylist.getAuthor())
                                            .with(oldPlaylist.getGenre())
                                            .with(oldPlaylist.getCoverArt())
                                            .withTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    //If the expansion was cancelled,
                    //•broadcast the error.
                    if (expander != null && expander.isCancelled()) {
                        //Update play list manager status.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancelled expander wins over any built playlist: the result is dropped
                        // and the current playlist stays as it was.
                        this.broadcastError(null, oldPlaylistId);
                        //•Else if the expand operation returned a valid playlist,
                    } else if (newPlaylist != null) {
                        //Update play list manager status.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The current playlist is replaced before the broadcast, so a receiver
                        // that calls getCurrentPlaylist gets the expanded one.
                        if (newPlaylist != null) {
                            //instantiate an object of the Intent class.
                            Intent expandedIntent = new Intent();
                            //Set the broadcast action.
                            expandedIntent.setAction("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            //Set the broadcast's category to DEFAULT in order to be visible to this app.
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Set current play list.
                            setCurrentPlaylist(newPlaylist);
                            //• Relay the playlist's ID as an extra to the calling Intent.
                            expandedIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            //broadcast the intent.
                            sendBroadcast(expandedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and the final status becomes SAVED or
                        // ERROR_SAVING. A null filename passes the saveAfterExpand test and ends
                        // as ERROR_SAVING.
                        if (saveAfterExpand) {
                            this.savePlaylist(newPlaylist, fileName);
                        }
                        //•Else (something went wrong),
                    } else {
                        //Update play list manager status.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //•Broadcast the error.
                        this.broadcastError(null, oldPlaylistId);
                    }
                    // If an old playlist was NOT caught,
                    // • update play list manager status.
                    // • broadcast error
                } else {
                    //Update play list manager status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.SAVE".equals(action)) {
                //Update play list manager status.
                this.setStatus(PlaylistStatus.SAVING);
                //Get filename of playlist.
                final String fileName = intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                //Try save playlist to files.
                final Playlist newPlaylist = getCurrentPlaylist();
                // SAVE writes whatever getCurrentPlaylist holds. With nothing loaded, or with no
                // filename, it ends as ERROR_SAVING.
                this.savePlaylist(newPlaylist, fileName);
            } else if ("com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // This runs on the main thread before the intent is queued. A CANCEL therefore takes effect
    // while a long task is still running on the worker thread, which sees it through the volatile
    // fields.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //If service was called with a cancel order,
        if (intent != null &&
                "com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            //remember that the job was cancelled.
            this.cancelled = true;
            //signal file store
            if (this.fileStore != null)
                this.fileStore.state = TaskState.CANCELLED;
            //if playlist expander is working,
            if (this.expander != null)
                //always interrupt it.
                this.expander.cancel();
            //stop the service.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued. It reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
