/*
 * Serves playlist load, expand and save requests, queued as intents and processed in turn on an
 * IntentService worker thread. Every step records a PlaylistStatus in a volatile field and in a
 * private preferences file, so other components can poll it through readStatus and the is*
 * helpers, while outcomes are announced by broadcasts with file name, playlist id or status
 * extras. Load and expand publish their result in a static playlist shared across the process;
 * expand takes that playlist as input and save writes it out. A cancel intent, handled in
 * onStartCommand on the main thread, sets flags that the worker inspects between steps.
 */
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
 * A handler for tasks related to playlists:
 * 1) loading,
 * 2) saving,
 * 3) expanding.
 * <p>
 * The current status is kept in shared preferences, so clients can query it
 * through the static helper methods. The handler sends broadcasts about
 * situations in which the client(s) might be interested (like having
 * successfully loaded/saved or failed to load/save a playlist). The last
 * loaded or expanded {@link Playlist} is kept in a static field, which is
 * made available to its clients through a separate static method.
 */
public class Audio66528_PlaylistManager extends IntentService {
    /**
     * Process-wide; written by a successful load or expand or by setPlaylist, read by getPlaylist
     * and by the expand and save jobs.
     */
    private static Playlist playlist;

    /**
     * Raised by a cancel intent and not cleared anywhere in this class, so each later load or
     * expand on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Touched by both threads: the worker runs it, while onStartCommand and onDestroy may set its
     * state to CANCELLED; each load or save installs a fresh store.
     */
    private volatile PlaylistStore storage;
    /**
     * Left in place after its expand job, so the load path also tests it for a cancel.
     */
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last persisted status; broadcastError reads it, which is why error paths call
     * updateStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66528_PlaylistManager() {
        super("Audio66528_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return Audio66528_PlaylistManager.playlist;
    }

    /**
     * The preferences file persists across service instances, so this returns whatever status was
     * last stored, or UNKNOWN when none has been.
     */
    static PlaylistStatus readStatus(ContextWrapper callingActivity) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                callingActivity.getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                // updateStatus stores status.name(), so valueOf yields the matching constant
                // again.
                retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

    static void setPlaylist(Playlist playlist) {
        Audio66528_PlaylistManager.playlist = playlist;
    }

    /**
     * Null means cancelled, failed, stale or missing. All but a cancel set a status of their own
     * (a failed store or an IOException gives ERROR_LOADING); after a cancel LOADING remains.
     */
    private Playlist loadPlaylist(String fileToLoad, long maxAge) {
        Playlist retval = null;

        this.storage = new PlaylistStore();

        if (storage != null) {
            try {
                // Taken before load(), so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();

                // - loading
                storage.load(this, fileToLoad);
                // Staleness is decided before readPlaylist, so an outdated file is never unpacked.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // - unpacking
                    long age = now - storage.timestamp;
                    // maxAge at or below zero skips the check; a timestamp ahead of now gives a
                    // negative age and counts as stale. For example, with maxAge 3,600,000 ms a
                    // file stamped 90 minutes before has age 5,400,000 ms and is reported STALE,
                    // while one stamped 30 minutes before is read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        retval = storage.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to yield
                // NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Reached from the save action and from a successful expand; a missing playlist or a null or
     * empty name fails immediately with ERROR_SAVING and an error broadcast, and no store is
     * created.
     */
    private void savePlaylist(Playlist playlist, String fileToSave) {
        if (playlist == null ||
                fileToSave == null || "".equals(fileToSave)) {

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        } else {
            // Set here because the expand path enters straight from EXPANDED; onDestroy leaves the
            // store running while the status is SAVING.
            updateStatus(PlaylistStatus.SAVING);

            this.storage = new PlaylistStore(playlist);

            if (storage == null) return;

            try {
                storage.save(this, fileToSave);
                // Both a cancelled and a failed store are raised as IOException, funnelling them
                // into the one ERROR_SAVING handler.
                if (storage.isCancelled() || storage.hasFailed()) {
                    throw new IOException("Playlist not saved");
                }

                updateStatus(PlaylistStatus.SAVED);

                // Notify client.
                Intent intent = new Intent();
                // An implicit broadcast: any receiver registered for this action and the default
                // category gets the file name.
                intent.setAction("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileToSave);

                this.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileToSave, null);
            }
        }
    }

    /**
     * The field is updated before the preferences; commit writes synchronously, so by the time a
     * broadcast follows, readStatus already returns the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status; the file name and id extras are added only when non-null.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent intent = new Intent();
        String intentAction
                = "com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.broadcast.ERROR";

        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());

        if (null != fileName) {
            intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileName);
        }

        if (null != playlistId) {
            intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper callingActivity) {
        return readStatus(callingActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper callingActivity) {
        PlaylistStatus status = readStatus(callingActivity);

        // An expand also counts as loading, so clients waiting on a load also wait through an
        // expand.
        return status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper callingActivity) {
        PlaylistStatus status = readStatus(callingActivity);

        // An expand also counts as saving, whether or not it was asked to save afterwards.
        return status == PlaylistStatus.SAVING ||
                    status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // Ask still running tasks to cancel themselves; a running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            // The field may still hold a finished store from an earlier job; only a pending or
            // running one is cancelled.
            if (null != storage && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executes on the single worker thread, one intent at a time, so jobs within this service
     * never overlap; cancel and destroy interact with them only through the volatile fields.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (null != workIntent) {
            String action = workIntent.getAction();
            if ("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the name is validated, so even an immediate failure is preceded by
                // LOADING.
                updateStatus(PlaylistStatus.LOADING);

                String fileToLoad
                        = workIntent.getStringExtra(
                        "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME"
                );
                // Defaults to one day when the extra is absent; zero or less disables the age
                // check.
                long maxAge
                        = workIntent.getLongExtra(
                        "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                if (null != fileToLoad && !"".equals(fileToLoad)) {
                    Playlist playlist = loadPlaylist(fileToLoad, maxAge);
                    // The cancel test takes priority over the loaded result and over the status
                    // loadPlaylist set, so a late cancel still discards a good playlist and
                    // reports CANCELLED_LOADING.
                    if (cancelled ||
                            ((null != this.storage && this.storage.isCancelled()) ||
                                    (null != expander && expander.isCancelled()))) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileToLoad, null);
                    }
                    else if (null != playlist) {
                        if (null != playlist) {
                            Intent intent = new Intent();
                            intent.setAction("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before broadcasting so a receiver calling getPlaylist gets
                            // the loaded playlist.
                            setPlaylist(playlist);
                            intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileToLoad);
                            this.sendBroadcast(intent);
                        }
                    }
                    else {
                        // notify client
                        Intent intent = new Intent();
                        intent.setAction("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", fileToLoad);
                        this.sendBroadcast(intent);
                    }
                }
                else { // no file name given
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    // With a null name the error broadcast omits the FILENAME extra.
                    broadcastError(fileToLoad, null);
                }
            }
            else if ("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.action.EXPAND".equals(action)) {
                // Persisted first, so while this job runs isLoading and isSaving both return true.
                updateStatus(PlaylistStatus.EXPANDING);

                // Expand needs a playlist already published by a load, expand or setPlaylist;
                // otherwise it ends in ERROR_EXPANDING with an error broadcast carrying neither
                // file name nor id.
                Playlist playlist = Audio66528_PlaylistManager.playlist;
                if (null != playlist) {
                    // Used for error notifications below.
                    String playlistId = playlist.getId();

                    // Ids of the four string arrays read below; 0 is used when an extra is
                    // missing.
                    int filesResId
                            = workIntent.getIntExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    int titlesResId
                            = workIntent.getIntExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    int descriptionsResId
                            = workIntent.getIntExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    int trackTypesResId
                            = workIntent.getIntExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    String fileToSave
                            = workIntent.getStringExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME"
                    );
                    // Requires the flag and a name other than the empty string; a null name still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave
                            = workIntent.getBooleanExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    ) && !"".equals(fileToSave);

                    Resources resources = null;
                    // A cancel seen before expansion ends the job at once, without an expander
                    // being created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (null != (resources = getResources())) {
                        // Assigned to the field before expand() runs, so onStartCommand and
                        // onDestroy can cancel it mid-expansion.
                        this.expander
                                = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (null != expander) {
                            // The expander is seeded with the current playlist's tracks, category,
                            // description and flags, then given tracks built from these four
                            // arrays; expand() returns the extended playlist.
                            String[] fileList
                                    = resources.getStringArray(filesResId);
                            String[] titleList
                                    = resources.getStringArray(titlesResId);
                            String[] descriptionList
                                    = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList
                                    = resources.getStringArray(trackTypesResId);

                            // Load
                            playlist = expander
                                    .setTracks(playlist.getTracks())
                                    .setCategory(playlist.getCategory())
                                    .setDescription(playlist.getDescription())
                                    .setFlags(playlist.getFlags())
                                    .addTracks(fileList, titleList, descriptionList, trackTypeList)
                                    .expand();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Tested after expand() returns, so a cancel during expansion overrides its
                    // result and the static playlist is left as it was.
                    if (null != expander && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (null != playlist) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (null != playlist) {
                            Intent intent = new Intent();
                            intent.setAction("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // via getPlaylist.
                            Audio66528_PlaylistManager.playlist = playlist;
                            intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            this.sendBroadcast(intent);
                        }

                        // Saving happens after the EXPANDED broadcast, so that broadcast goes out
                        // even if the save fails; status then moves through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, fileToSave);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else { // null == playlist
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Writes out the static playlist; if none exists yet, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(
                        Audio66528_PlaylistManager.playlist,
                        workIntent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME")
                );
            }
            else if ("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for each arriving intent before it is queued, so a cancel takes
     * effect while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.CyleRia.AghaniMisrya.Audio66528.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (null != storage) {
                    // A marked store makes a running load read as cancelled and a running save
                    // fail into ERROR_SAVING.
                    storage.state = TaskState.CANCELLED;
                }
                // Ask still running tasks to cancel themselves.
                if (expander != null) expander.cancel();

                // stopSelf asks the system to stop the service, which ends in onDestroy.
                stopSelf();
            }
        }

        // The base class queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
