/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. Each step records a PlaylistStatus in a field and in a
 * private SharedPreferences file, so the static is...() helpers can check progress from any
 * ContextWrapper. The static currentPlaylist carries data between requests: LOAD stores what it
 * read, EXPAND rebuilds it from four string-array resources and stores the result, and SAVE writes
 * it out, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted on in
 * onStartCommand while the worker thread may still be busy.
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

public class Audio66622_PlaylistManager extends IntentService {


    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must run before either is sent; onDestroy checks it to leave
     * a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the store and expander of the latest task so onStartCommand and onDestroy, which
     * run on the main thread, can cancel them while the worker thread uses them; each load or save
     * replaces playlistStore.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never reset here, so once a CANCEL arrives, every later LOAD
     * or EXPAND handled by this same instance reports a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances of this class and the hand-off between separate requests: LOAD and
     * EXPAND write it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio66622_PlaylistManager() {
        super("Audio66622_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the saved
     * timestamp is within the age limit; every other outcome returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;

        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // currentTime is taken before load runs, so the age is measured from when loading
                // started and a slow read does not push the file past the limit.
                long savedTimeStamp, currentTime = System.currentTimeMillis(), age;
                playlistStore.load(this, filename);
                // A cancelled load that throws nothing sets no status here and returns null, so
                // the caller's status stays; a failed one sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    savedTimeStamp = playlistStore.timestamp;
                    age = currentTime - savedTimeStamp;
                    // A max age of zero or less turns the age check off. With the default of
                    // 86,400,000 ms, a file saved two hours ago has age 7,200,000 and is FRESH,
                    // one saved 25 hours ago is STALE, and a timestamp later than now gives a
                    // negative age, also STALE.
                    if (maxAgeMilliSeconds <= 0L || (age >= 0L && age <= maxAgeMilliSeconds)) {
                        // either no max age set or loaded playlist not out of date
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // loaded playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }


    /**
     * Returns the status last committed by setStatus to this class's preferences file, or UNKNOWN
     * if none was written; it reads storage, not the instance field, so it works from any
     * component.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException for a name matching no constant, so
            // only names written by setStatus should be stored under STATUS.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * A null playlist, a null or empty filename, a cancelled save or a failed save all end in
     * ERROR_SAVING plus an ERROR broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore lets onStartCommand cancel this save, while onDestroy leaves
            // it alone because status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // Turning a cancelled or failed save into an IOException sends it down the same
                // catch path as a real write error, so one block after the if handles every
                // failure.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    throw new IOException("Playlist not saved");
                }
                setStatus(PlaylistStatus.SAVED);
                // broadcast to UI thread that playlist has been saved
                Intent intent = new Intent();
                intent.setAction("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // reached here: playlist not saved
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a receiver that calls readStatus
     * after the broadcast that follows sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers must allow the FILENAME and PLAYLIST_ID extras to be missing, since each is added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistName) {
        Intent intent = new Intent();
        intent.setAction("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", filename);
        if (playlistName != null) intent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        sendBroadcast(intent);
    }

    /**
     * These helpers compare the persisted status, so they report what the last request recorded
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                // stop a load that is still in progress
                playlistStore.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            // stop an expansion that is still in progress
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance; unknown actions do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.action.LOAD".equals(action)) {
                // load playlist from previously saved playlist data file
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSeconds = intent.getLongExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // For a null filename the ERROR broadcast has no FILENAME extra; for an empty one
                // it carries an empty string.
                boolean invalidFilename = (filename == null || "".equals(filename));

                if (invalidFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // The checks follow the load so that a CANCEL arriving mid-load overrides the
                    // status loadPlaylist set; playlistExpander may still hold the expander of an
                    // earlier EXPAND in this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcast to UI thread that playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast, so a receiver reacting
                            // to PLAYLIST_LOADED can read it through getCurrentPlaylist.
                            Audio66622_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", filename);
                            // send broadcast
                            sendBroadcast(broadcastIntent);
                        } else {
                            // broadcast to UI thread that the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.action.EXPAND".equals(action)) {
                // if (loaded) expand playlist else broadcast error

                setStatus(PlaylistStatus.EXPANDING);

                // generate playlist from the resources
                Playlist playlist = null;
                Playlist toExpandPlaylist = Audio66622_PlaylistManager.getCurrentPlaylist();

                if (toExpandPlaylist != null) {

                    String playlistName = toExpandPlaylist.getName();
                    // A missing resource ID extra yields 0, which is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException; callers must pass all
                    // four IDs.
                    int filesResourceId = intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces saving off; a null filename with
                    // SAVE_AFTER_EXPANDING true still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandPlaylist.getName());
                        return;
                    } else {
                        if (toExpandPlaylist != null) {
                            // expand the current playlist with the entries from the resource arrays
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the current one's name, source,
                                // directory, title, description and category; only its entries
                                // come from the resource arrays.
                                playlistExpander = new PlaylistExpander(toExpandPlaylist.getName(), toExpandPlaylist.getSource());
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    playlist = playlistExpander.withDirectory(toExpandPlaylist.getDirectory())
                                            .withTitle(toExpandPlaylist.getTitle()).withDescription(toExpandPlaylist.getDescription())
                                            .withCategory(toExpandPlaylist.getCategory()).withEntries(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expander cancelled from
                    // onStartCommand or onDestroy reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (playlistExpander!= null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // broadcast to UI thread that playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio66622_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.PLAYLIST_ID", playlist.getName());
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast on the same thread, so receivers
                        // get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                } else {
                    // we have not loaded a playlist before calling expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; if that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.CyleRia.AghaniMisrya.PlaylistManager.extra.FILENAME");
                Playlist playlist = Audio66622_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ("com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which lets a CANCEL
        // reach a task the worker thread is still running.
        if (intent != null && "com.CyleRia.AghaniMisrya.Audio66622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super.onStartCommand and queued, and
            // onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
