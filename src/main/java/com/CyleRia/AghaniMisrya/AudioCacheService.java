package com.CyleRia.AghaniMisrya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service to manage an {@link AudioCacheMap} cache, download audio files, and save/load the cache
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * The cache for media item files
     */
    CacheStore cache;

    /**
     * The receiver for audio download broadcasts.<br>
     * Instantiated in {@link AudioCacheService#onCreate()} and unregistered in {@link AudioCacheService#onDestroy()}
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The receiver for save broadcasts<br>
     * Instantiated in {@link AudioCacheService#onCreate()} and unregistered in {@link AudioCacheService#onDestroy()}
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The name of the last file accepted for save
     */
    String saveFileName;
    /**
     * The receiver for load broadcasts<br>
     * Instantiated in {@link AudioCacheService#onCreate()} and unregistered in {@link AudioCacheService#onDestroy()}
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The name of the last file accepted for load
     */
    String loadFileName;
    /**
     * True if accepted a file to save
     */
    boolean saving;
    /**
     * The name of the file the current cache was loaded from<br>
     * The cache is saved to it before another file is loaded and when the service is destroyed
     */
    String pendingSaveFileName = "";
    /**
     * True if accepted a file to load
     */
    boolean loading;
    /**
     * The name of the file requested for load<br>
     * The file could be waiting for save to complete before load starts
     */
    String pendingLoadFileName = "";

    private final Handler handler = new Handler();

    /**
     * Listener set through {@link #setListener(CacheListener)}
     */
    CacheListener listener;

    /**
     * Creates a new instance
     */
    public AudioCacheService() {
        // The cache exists from construction, so CacheStore calls made before onCreate still reach
        // a map. onCreate replaces it only when it is null or the shared EMPTY instance.
        cache = new AudioCacheMap();
    }

    /**
     * Called when a client is binding to the service
     *
     * @param intent the intent that was used to bind to the service
     * @return a {@link ServiceBinder} for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Called by the system when the service is destroyed.
     * Unregisters the receivers and saves the cache to the file it was loaded from.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so saver, loader or downloader
        // broadcasts that arrive later cannot reach a service whose cache is about to be dropped.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing saveFileName matters for the final save below. saveCache skips a name equal
            // to saveFileName, so without this reset a save to the same file still under way would
            // suppress it.
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // This must run while cache is still set, because saveCache does nothing when cache is
        // null. It also does nothing when pendingSaveFileName is empty, that is, when no cache
        // file has been loaded yet.
        saveCache(pendingSaveFileName);
        // The listener is detached before the reference is dropped, so the cache stops calling
        // back into listeners tied to this service.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Called by the system every time a client explicitly starts the service.
     * Note that the client has to pass a specific action.
     *
     * @param intent  the intent carrying the requested action and its extras
     * @param flags   additional data about this start request
     * @param startId a unique integer representing this specific request to start
     * @return a constant telling how the system should proceed in the event
     * that the process running the service is killed.
     * <br>
     * The implementation for the {@link AudioCacheService} is to
     * perform the intent's requested functionality.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Actions are matched by exact string. A null, empty or unknown action only starts the
        // service.
        if ((action != null) && (action.length() > 0)) {
            if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.START")) {
                // starting only, nothing else to do
            } else {
                if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.SAVE_CACHE")) {
                    String fileName = intent.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                    // A missing or empty FILENAME extra falls back to the default cache file name.
                    // LOAD_CACHE below does the same.
                    if (fileName == null || fileName.length() == 0) {
                        fileName = "com.CyleRia.AghaniMisrya_cache.dat";
                    }
                    // SAVE_CACHE goes straight to saveCache. A save to a name whose save is still
                    // running is ignored.
                    saveCache(fileName);
                } else {
                    if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.LOAD_CACHE")) {
                        String fileName = intent.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                        if (fileName == null || fileName.length() == 0) {
                            fileName = "com.CyleRia.AghaniMisrya_cache.dat";
                        }
                        // LOAD_CACHE calls loadCache directly, so unlike requestLoad it does not
                        // first save the cache that is currently loaded.
                        loadCache(fileName);
                    } else {
                        if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.SET_ITEM")) {
                            // no handling for this action
                        } else {
                            if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.DOWNLOAD")) {
                                // A missing FROM_URI reaches downloadFile as null, which then does
                                // nothing and returns false.
                                downloadFile(intent.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI"),
                                        intent.getBooleanExtra("com.CyleRia.AghaniMisrya.extra.OVERWRITE", false),
                                        intent.getBooleanExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", false));
                            } else {
                                if (action.equals("com.CyleRia.AghaniMisrya.AudioCache.action.DELETE")) {
                                    deleteCachedFile(intent.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI"));
                                }
                            }
                        }

                    }
                }
            }
        }

        // START_NOT_STICKY - the service is not restarted after its process is killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service.
     * The implementation returns {@code true}, causing the {@code
     * onRebind(Intent)} method to be called the next time a client
     * binds to the service.
     * Clients can bind again simply by calling
     * {@link android.content.Context#bindService bindService(Intent, android.content.ServiceConnection, int)}.
     *
     * @param intent The Intent that was used to bind to this service.
     * @return Return {@code true} if you would like to have the service's {@link #onRebind(Intent)}
     * method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the cache and registers the broadcast receivers.
     */
    @Override
    public void onCreate() {
        // The identity check against EMPTY makes sure the listener below is set on a map of this
        // service's own rather than on the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters and nulls all three.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset together with a fresh registration, so the new receiver
                // never matches a file name left over from earlier.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 (TIRAMISU) on, receivers are registered as not exported, so broadcasts from
        // other apps are not delivered to them. Earlier versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The CacheStore methods delegate to cache. After onDestroy cache is null, and they return
     * false, NONE, CacheItem.empty() or "" while the setters do nothing.
     */
    @Override
    public final boolean hasItem(final String fileUrl) {
        return cache != null ? cache.hasItem(fileUrl) : false;
    }

    @Override
    public final boolean isCached(final String fileUrl) {
        return cache != null ? cache.isCached(fileUrl) : false;
    }

    @Override
    public final CacheStatus getStatus(final String fileUrl) {
        return cache != null ? cache.getStatus(fileUrl) : CacheStatus.NONE;
    }

    @Override
    public final CacheItem getItem(final String fileUrl) {
        return cache != null ? cache.getItem(fileUrl) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Stored on the service only and not passed to cache. The cache's own listener is set in
     * onCreate and by the loader receiver.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemValue(final String url, final int value) {
        if (cache != null) {
            cache.setItemValue(url, value);
        }
    }

    @Override
    public final void setItemStatus(final String url, final int value, final CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(url, value, status);
        }
    }

    @Override
    public final void setItemPath(final String url, final String path) {
        if (cache != null) {
            cache.setItemPath(url, path);
        }
    }

    @Override
    public final void setItemComplete(String url, boolean complete) {
        if (cache != null) {
            cache.setItemComplete(url, complete);
        }
    }

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final String getFilePath(String contentUrl) {
        return cache != null ? cache.getFilePath(contentUrl) : "";
    }

    @Override
    public final String getTempFilePath(String url) {
        return cache != null ? cache.getTempFilePath(url) : "";
    }

    @Override
    public final String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }

    /**
     * Returns true when a download was started or the file was already cached. Returns false for a
     * null or empty URL, a null cache, or no network when a download is needed.
     */
    public final boolean downloadFile(final String fileURL, final boolean overwrite, final boolean autoplay) {
        boolean res = false;
        if (cache != null && fileURL != null && fileURL.length() > 0) {
            // A download is needed when overwrite is asked, when the item is not marked cached, or
            // when its recorded file is missing on disk. The last case means a file deleted while
            // still marked cached is fetched again.
            if (overwrite || !cache.isCached(fileURL) || !new File(cache.getFilePath(fileURL)).exists()) {
                // With no network nothing is changed: the status stays as it was and false is
                // returned.
                if (NetworkChecker.isNetworkAvailable()) {
                    // Status goes to QUEUED here. The downloader receiver later moves it to
                    // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    cache.setStatus(fileURL, CacheStatus.QUEUED);
                    // The cache directory is created before the downloader starts. The result of
                    // mkdirs is ignored because it is false when the directory already exists.
                    new File(cache.getCachePath()).mkdirs();
                    // A new path is generated and recorded on every download, before TO_PATH is
                    // read from getFilePath.
                    var path = cache.generatePath(fileURL);
                    cache.setItemPath(fileURL, path);
                    final Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH", cache.getFilePath(fileURL));
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                    // decides whether a download is started here at all.
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.OVERWRITE", false);
                    var unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.CyleRia.AghaniMisrya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(i);
                    res = true;
                }
            } else {
                // For a file already cached and present on disk, the status is set to READY and
                // ALREADY_IN_CACHE is broadcast with the autoplay flag in place of a download.
                cache.setStatus(fileURL, CacheStatus.READY);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
                broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH", cache.getFilePath(fileURL));
                broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                res = true;
            }
        }
        return res;
    }

    public final void cancelDownload(final String fileURL) {
        // Only items in DOWNLOADING are cancelled. A QUEUED item that the downloader has not yet
        // reported is left alone.
        if (cache != null && fileURL != null && fileURL.length() > 0) {
            final var status = cache.getStatus(fileURL);
            if (status == CacheStatus.DOWNLOADING) {
                final Intent i = new Intent("com.CyleRia.AghaniMisrya.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
                startService(i);
            }
        }
    }

    public final boolean deleteCachedFile(final String fileURL) {
        boolean res = false;
        // Returns true once the item is cached, even when its path is empty or the deletion is
        // still running. Nothing is deleted when no network is available.
        if (cache != null && fileURL != null && fileURL.length() > 0) {
            if (NetworkChecker.isNetworkAvailable()) {
                if (cache.isCached(fileURL)) {
                    res = true;
                    final var path = cache.getFilePath(fileURL);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // the file is deleted by a task that reports back to the callback
                            new DeleteFileTask(new DeleteCompleteCallback(this, fileURL, path)).execute(new String[]{path});
                        } else {
                            // When the file is already gone, the item is marked incomplete and
                            // READY without a DELETED broadcast.
                            cache.setItemComplete(fileURL, false);
                            cache.setStatus(fileURL, CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Broadcast cache saved status
     *
     * @param fileName the file name of the saved cache
     */
    final void broadcastSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast cache loaded status
     *
     * @param fileName the file name of the loaded cache
     */
    final void broadcastLoaded(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast cache operation cancelled
     *
     * @param fileName the file name of the cancelled cache operation
     */
    final void broadcastCancelled(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast cache operation error
     *
     * @param fileName the file being operated on during the reported error
     */
    final void broadcastError(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts carry the name in FILE, whereas SAVED, LOADED and CANCELLED use
        // FILENAME.
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast downloaded status
     *
     * @param fileURL  the URL of the downloaded file
     * @param path     the path to the downloaded file
     * @param autoplay whether the downloaded file should be played
     */
    final void broadcastDownloaded(final String fileURL, final String path, boolean autoplay) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH", path);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the downloading file
     *
     * @param fileURL the URL of the downloading file
     * @param path    the path to the downloading file
     */
    final void broadcastDownloading(final String fileURL, final String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH", path);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast status
     *
     * @param fileURL the URL of the cached item whose status to send
     * @param status  the cache status to send
     */
    final void broadcastStatusChange(final String fileURL, final CacheStatus status) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, which CacheStatus.valueOf turns back into the
        // constant.
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.STATUS", status.name());
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILE", fileURL);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast error with an empty file name
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast error
     *
     * @param fileName the file being operated on during the reported error
     * @param message  the error message
     */
    final void broadcastError(String fileName, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast deleted
     *
     * @param fileURL the URL of the deleted file
     * @param path    the path to the deleted file
     */
    final void broadcastDeleted(final String fileURL, final String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.CyleRia.AghaniMisrya.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI", fileURL);
        broadcast.putExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH", path);
        sendBroadcast(broadcast);
    }

    /**
     * Starts saving the cache to disk
     */
    private void saveCache(final String fileName) {
        // Nothing happens for an empty name or a null cache. A request for the file already being
        // saved (saveFileName) is dropped, so repeats do not start duplicate saves. The saver
        // receiver clears saveFileName when the saver reports back.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(saveFileName)) {
                    var i = new Intent(this, AudioCacheSaver.class);
                    // This cast requires cache to be an AudioCacheMap. Any other CacheStore throws
                    // ClassCastException here.
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.FILENAME", fileName);
                    saving = true;
                    // The saver receiver matches SAVED, CANCELLED and ERROR against this name and
                    // ignores any other name.
                    saveFileName = fileName;
                    startService(i);
                }
            }
        }
    }

    /**
     * Starts reading the cache from disk
     */
    final void loadCache(final String fileName) {
        // A request for the file already being loaded is dropped. The cache currently in memory is
        // not saved first; requestLoad handles that.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(loadFileName)) {
                    final var i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.CyleRia.AghaniMisrya.extra.FILENAME", fileName);
                    loading = true;
                    loadFileName = fileName;
                    startService(i);
                    // The pending name is cleared so the saver receiver does not start the same
                    // load a second time.
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Requests a load of the given file. When a cache file is already in use, the current
     * cache is saved first and the load is carried out once the save has finished.
     */
    public final void requestLoad(final String fileName) {
        // With no file loaded yet, the load starts at once. Otherwise the current file is saved
        // first, and the new name waits in pendingLoadFileName until the saver reports SAVED,
        // CANCELLED or ERROR. Example: with "a.dat" loaded, requestLoad("b.dat") saves a.dat and
        // then loads b.dat. Asking for the file already loaded only clears any pending load.
        if (fileName != null && fileName.length() > 0) {
            if (pendingSaveFileName == null || pendingSaveFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(pendingSaveFileName)) {
                    pendingLoadFileName = fileName;
                    // If a save to pendingSaveFileName is already running, saveCache ignores this
                    // call, and the pending load starts when that running save reports back.
                    saveCache(pendingSaveFileName);
                } else {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Captures events of downloading
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The parent {@link AudioCacheService} object whose cache is updated
         */
        final AudioCacheService service;

        /**
         * Creates a new instance which is to capture all events of downloading
         *
         * @param service the parent {@link AudioCacheService} object whose cache is updated
         */
        public FileDownloaderReceiver(final AudioCacheService service) {
            this.service = service;
        }

        /**
         * Gets called whenever this receiver receives an intent
         *
         * @param context       - the context in which the receiver is running
         * @param intentMessage - the intent being received
         */
        @Override
        public void onReceive(Context context, Intent intentMessage) {

            final String action = intentMessage.getAction();

            // DOWNLOADING is tested on its own and the other three actions form one chain. An intent
            // has a single action, so at most one branch runs.
            if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0) {
                    // Only URLs the cache already holds are updated. Broadcasts for unknown URLs are
                    // ignored.
                    if (service.cache.hasItem(fileURL)) {
                        final var path = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH");
                        service.cache.setStatus(fileURL, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(fileURL, path);
                    }
                }
            }

            if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0) {
                    if (service.cache.hasItem(fileURL)) {
                        final var path = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH");
                        // Completion and the DOWNLOADED status are set before the broadcast goes out,
                        // so receivers of DOWNLOADED see the updated item.
                        service.cache.setItemComplete(fileURL, true);
                        service.cache.setStatus(fileURL, CacheStatus.DOWNLOADED);
                        final var autoplay = intentMessage.getBooleanExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fileURL, path, autoplay);
                    }
                }
            } else if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0) {
                    if (service.cache.hasItem(fileURL)) {
                        // A cancelled download only changes the status. The service sends no broadcast
                        // of its own here.
                        service.cache.setStatus(fileURL, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.ERROR".equals(action)) {
                final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0) {
                    if (service.cache.hasItem(fileURL)) {
                        service.cache.setStatus(fileURL, CacheStatus.ERROR);
                        final var errorMessage = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.ERROR_MESSAGE");
                        // A missing or empty message falls back to the error broadcast with an empty
                        // FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            service.broadcastError(fileURL, errorMessage);
                        } else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver that listens for events of AudioCacheSaver
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * The parent service
         */
        final AudioCacheService service;

        /**
         * Creates a new instance
         */
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        /**
         * Gets called whenever this receiver receives an intent
         *
         * @param context       the context in which the receiver is running
         * @param intentMessage the intent being received
         */
        @Override
        public void onReceive(Context context, Intent intentMessage) {
            final String action = intentMessage.getAction();
            if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                // Only the save named in saveFileName is handled. Results for other files are ignored.
                if (filename != null && filename.equals(service.saveFileName)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.saveFileName = "";
                    // A load waiting on requestLoad starts once the save ends, whether it was saved,
                    // cancelled or failed, so a failed save does not hold the load back.
                    if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                        service.loadCache(service.pendingLoadFileName);
                        // loadCache clears the pending name only when it starts the load. Clearing it
                        // here also drops the name when loadCache skipped it because that file was
                        // already loading.
                        service.pendingLoadFileName = "";
                    }
                }
            } else {
                if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                    if (filename != null && filename.equals(service.saveFileName)) {
                        service.broadcastCancelled(filename);
                        service.saving = false;
                        service.saveFileName = "";
                        if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                            service.loadCache(service.pendingLoadFileName);
                            service.pendingLoadFileName = "";
                        }
                    }
                } else {
                    if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                        if (filename != null && filename.equals(service.saveFileName)) {
                            service.broadcastError();
                            service.saving = false;
                            service.saveFileName = "";
                            if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                                service.loadCache(service.pendingLoadFileName);
                                service.pendingLoadFileName = "";
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Receiver that listens for events of AudioCacheLoader
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * The parent service
         */
        final AudioCacheService service;

        /**
         * Creates a new instance
         */
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        /**
         * Gets called whenever this receiver receives an intent
         *
         * @param context       the context in which the receiver is running
         * @param intentMessage the intent being received
         */
        @Override
        public void onReceive(Context context, Intent intentMessage) {
            final String action = intentMessage.getAction();
            // Results for any file other than loadFileName are ignored, so a late result from an
            // earlier load cannot replace the cache.
            if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                if (filename != null && filename.equals(service.loadFileName)) {
                    // The loaded file becomes the save target for later requestLoad calls and for
                    // onDestroy.
                    service.pendingSaveFileName = filename;
                    service.cache = (AudioCacheMap) intentMessage.getParcelableExtra("com.CyleRia.AghaniMisrya.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingLoadFileName)) {
                        service.pendingLoadFileName = "";
                    }
                    // The new map gets a LoadedCacheListener bound to this receiver, not the
                    // ServiceCacheListener set in onCreate.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else {
                if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                    if (filename != null && filename.equals(service.loadFileName)) {
                        service.broadcastCancelled(filename);
                        service.loading = false;
                        service.loadFileName = "";
                    }
                } else {
                    if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                        if (filename != null && filename.equals(service.loadFileName)) {
                            // The error is broadcast with an empty FILE extra, unlike the cancelled
                            // case, which carries the file name.
                            service.broadcastError();
                            service.loading = false;
                            service.loadFileName = "";
                        }

                    }
                }
            }
        }
    }
}
