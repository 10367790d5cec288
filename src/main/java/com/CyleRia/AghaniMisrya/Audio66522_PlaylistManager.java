/*
 * Handles playlist load, expand and save requests on an IntentService worker thread, choosing the
 * job by the intent action. Each job moves a PlaylistStatus through updateStatus, which keeps it
 * in a volatile field and in a private preferences file, so readStatus and the is* helpers can
 * answer from any context. Results go out as broadcasts carrying a file name, playlist id or
 * status. A successful load or expand replaces the process-wide static playlist, which expand then
 * extends and save writes out. Cancel intents are caught in onStartCommand on the main thread,
 * which flags this instance and stops the running store or expander; the worker checks those flags
 * after each step.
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
public class Audio66522_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process and by callers through getPlaylist and setPlaylist;
     * the load and expand jobs overwrite it only on success, and the expand and save jobs read it
     * as their input.
     */
    private static Playlist playlist;

    /**
     * Set only by a cancel intent in onStartCommand and never cleared in this class, so once set,
     * every later load or expand handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
     * thread while the worker thread uses it; each load or save replaces it with a new store.
     */
    private volatile PlaylistStore storage;
    /**
     * Created per expand job and kept afterwards, so a later load on this instance also checks
     * whether this earlier expander was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Copy of the last status written by updateStatus; broadcastError sends this value, so each
     * error path updates it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66522_PlaylistManager() {
        super("Audio66522_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return Audio66522_PlaylistManager.playlist;
    }

    /**
     * Reads the status last persisted by any instance of this service, since the preferences file
     * outlives the service; with no entry stored the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper callingActivity) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                callingActivity.getSharedPreferences(
                        "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager",
                            Context.MODE_PRIVATE
                );

        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                final String status = PlaylistStatus.UNKNOWN.name();
                // The stored text was written by status.name() in updateStatus, so valueOf maps it
                // back to the same constant.
                retval = PlaylistStatus.valueOf(prefs.getString("STATUS", status));
            }
        }

        return retval;
    }

    static void setPlaylist(Playlist playlist) {
        Audio66522_PlaylistManager.playlist = playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file. The status then
     * says which, except that a cancelled store leaves it at the caller's LOADING.
     */
    private Playlist loadPlaylist(String fileToLoad, long maxAge) {
        Playlist retval = null;

        this.storage = new PlaylistStore();

        if (storage != null) {
            try {
                // Taken before the load starts, so the age is measured from the moment loading
                // began rather than from when it finished.
                long now = System.currentTimeMillis();

                // - loading
                storage.load(this, fileToLoad);
                // The age is checked before readPlaylist, so a stale file is never unpacked into a
                // playlist.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // - unpacking
                    long age = now - storage.timestamp;
                    // A maxAge of zero or less turns the check off, and a negative age, from a
                    // timestamp later than now, counts as stale. With the default of one day,
                    // 86,400,000 ms, a file stamped 25 hours earlier has an age of 90,000,000 ms
                    // and is reported STALE.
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
                // Caught before the general IOException because FileNotFoundException is a
                // subclass of it; in the other order a missing file would be reported as
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Called by the save action and after a successful expand; a null playlist or a null or empty
     * name fails at once with ERROR_SAVING and an error broadcast, without creating a store.
     */
    private void savePlaylist(Playlist playlist, String fileToSave) {
        if (playlist == null ||
                fileToSave == null || "".equals(fileToSave)) {

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        } else {
            // Written here as well as by the caller because the expand path arrives straight from
            // EXPANDED; onDestroy checks for SAVING to leave a running store alone.
            updateStatus(PlaylistStatus.SAVING);

            this.storage = new PlaylistStore(playlist);

            if (storage == null) return;

            try {
                storage.save(this, fileToSave);
                // A cancelled or failed store is turned into an IOException so both end in the
                // single ERROR_SAVING path below.
                if (storage.isCancelled() || storage.hasFailed()) {
                    throw new IOException("Playlist not saved");
                }

                updateStatus(PlaylistStatus.SAVED);

                // Notify client.
                Intent intent = new Intent();
                // Sent with no target component, so any receiver registered for this action and
                // the default category gets the saved file name.
                intent.setAction(
                        "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME",
                        fileToSave
                );

                this.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileToSave, null);
            }
        }
    }

    /**
     * Writes the field first, then the preferences; commit is synchronous, so the value is stored
     * before the caller broadcasts, and a client reacting to a broadcast reads the same status
     * through readStatus.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager",
                        Context.MODE_PRIVATE
                );

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(
                        "STATUS",
                        status.name()
                );
                editor.commit();
            }
        }
    }

    /**
     * Error broadcast with the current status; a null file name or id leaves that extra out
     * instead of sending a null value.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent intent = new Intent();
        String intentAction
                = "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.broadcast.ERROR";

        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS",
                status.name()
        );

        if (null != fileName) {
            intent.putExtra(
                    "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME",
                    fileName
            );
        }

        if (null != playlistId) {
            intent.putExtra(
                    "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }

        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper callingActivity) {
        return readStatus(callingActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper callingActivity) {
        PlaylistStatus status = readStatus(callingActivity);

        // EXPANDING counts as loading too, so a client waiting for a load to end also waits
        // through an expand.
        return status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper callingActivity) {
        PlaylistStatus status = readStatus(callingActivity);

        // EXPANDING counts as saving as well, whether or not the expand job was asked to save.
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
            // The field may still hold the finished store of an earlier job; the pending or
            // running test limits the cancel to work still in progress.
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
     * Runs on the IntentService worker thread, one intent after another, so load, expand and save
     * never overlap within this service; cancel and destroy reach a running job only through the
     * volatile fields.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (null != workIntent) {
            String action = workIntent.getAction();
            if ("com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is persisted before the file name is checked, so clients see it even for
                // a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                String fileToLoad
                        = workIntent.getStringExtra(
                        "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME"
                );
                // An absent extra gives one day; a value of zero or less disables the age check in
                // loadPlaylist.
                long maxAge
                        = workIntent.getLongExtra(
                        "com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                if (null != fileToLoad && !"".equals(fileToLoad)) {
                    Playlist playlist = loadPlaylist(fileToLoad,
                            maxAge);
                    // The cancel test runs first and overrides whatever status loadPlaylist wrote,
                    // so a cancel arriving after a successful read still discards the playlist and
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
                            intent.setAction(
                                    "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getPlaylist sees the new one.
                            setPlaylist(playlist);
                            intent.putExtra(
                                    "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME",
                                    fileToLoad
                            );
                            this.sendBroadcast(intent);
                        }
                    }
                    else {
                        // notify client
                        Intent intent = new Intent();
                        intent.setAction(
                                "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra(
                                "com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS",
                                status.name()
                        );
                        intent.putExtra(
                                "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME",
                                fileToLoad
                        );
                        this.sendBroadcast(intent);
                    }
                }
                else { // no file name given
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    // A null name sends the error broadcast without a FILENAME extra.
                    broadcastError(fileToLoad, null);
                }
            }
            else if ("com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPANDING is persisted before the playlist check, so isLoading and isSaving both
                // report true while this job runs.
                updateStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist left by an earlier load, expand or setPlaylist; without
                // one the job ends with ERROR_EXPANDING and an error broadcast carrying neither
                // file name nor id.
                Playlist playlist = Audio66522_PlaylistManager.playlist;
                if (null != playlist) {
                    // Used for error notifications below.
                    String playlistId = playlist.getId();

                    // These four ids name the string arrays read below; 0 is the fallback when an
                    // extra is absent.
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
                    // Saving follows only when the flag is set and the name is not the empty
                    // string; a missing name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean shouldSave
                            = workIntent.getBooleanExtra(
                            "com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    ) && !"".equals(fileToSave);

                    Resources resources = null;
                    // A cancel received before expansion begins ends the job here without creating
                    // an expander.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (null != (resources = getResources())) {
                        // Stored in the field before expand() runs, so a cancel arriving meanwhile
                        // can reach this expander.
                        this.expander
                                = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (null != expander) {
                            // The expander starts from the current playlist's tracks, category,
                            // description and flags, appends tracks built from these four arrays,
                            // and expand() returns the result.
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

                    // Checked after expansion, so a cancel during expand() wins over any result
                    // and the static playlist stays unchanged.
                    if (null != expander && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (null != playlist) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (null != playlist) {
                            Intent intent = new Intent();
                            intent.setAction(
                                    "com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers can fetch the expanded
                            // playlist through getPlaylist.
                            Audio66522_PlaylistManager.playlist = playlist;
                            intent.putExtra(
                                    "com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId()
                            );
                            this.sendBroadcast(intent);
                        }

                        // The save runs after the EXPANDED broadcast, so clients get that even if
                        // the save then fails; status then moves to SAVING and on to SAVED or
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
            else if ("com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.action.SAVE"
                    .equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves the static playlist as it stands; if nothing has been loaded, expanded or
                // set yet, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(
                        Audio66522_PlaylistManager.playlist,
                        workIntent.getStringExtra(
                                "com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME"
                        )
                );
            }
            else if ("com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.action.CANCEL"
                            .equals(action)
            ) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel can act while an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.CyleRia.AghaniMisrya.Audio66522.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                this.cancelled = true;

                if (null != storage) {
                    // Marking the store lets a running load be seen as cancelled, and makes a
                    // running save end with ERROR_SAVING through its IOException path.
                    storage.state = TaskState.CANCELLED;
                }
                // Ask still running tasks to cancel themselves.
                if (expander != null) expander.cancel();

                // stopSelf asks the system to stop the service, which ends in onDestroy.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
