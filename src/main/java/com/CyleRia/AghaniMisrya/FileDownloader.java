/*
 * Each start intent first passes onStartCommand on the main thread, which records a CANCEL's URL
 * in cancelledUrl. The intent is then queued for onHandleIntent on the single worker. The worker
 * skips the network when TO_PATH exists without OVERWRITE. Otherwise it streams the HTTP body into
 * TO_PATH plus TEMP_SUFFIX, checking cancelledUrl between chunks, and renames the file into place.
 * Every broadcast carries FROM_URI, so receivers can match it to their request.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH, through a temporary file beside it, on its worker thread and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. CANCEL with FROM_URI stops that
 * download; it is acted on in onStartCommand, on the main thread, while the worker downloads.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.CyleRia.AghaniMisrya.extra.";
    private static final String BROADCAST = "com.CyleRia.AghaniMisrya.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.CyleRia.AghaniMisrya.FileDownloader.action.CANCEL";

    // The URL whose download is to stop.
    private volatile String cancelledUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as each intent is delivered, before it waits in the queue, so a cancel takes
        // effect while the worker is still busy with an earlier download. Because cancelledUrl is
        // volatile, the worker sees the write.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrl = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // A missing URL or path ends the request with no broadcast at all.
        if (url == null || url.length() == 0 || toPath == null) return;
        final File target = new File(toPath);
        // An existing target without OVERWRITE falls straight through to DOWNLOADED with no
        // request made.
        if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // A cancel is only sent for a download that has reported DOWNLOADING.
            cancelledUrl = null;
            sendBroadcast(broadcast("DOWNLOADING", url).putExtra(EXTRA + "TO_PATH", toPath));
            // Writing to the temporary file means a partial body never appears at TO_PATH;
            // AudioCacheMap.getTempFilePath names the same file.
            final File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                final int code = connection.getResponseCode();
                // Integer division keeps only the class: 200 and 206 give 2 and pass, while 304
                // gives 3 and 404 gives 4 and fail. A -1 from a response that is not valid HTTP
                // gives 0 and also fails.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                final String type = connection.getContentType();
                final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are stripped before the lookup, so "audio/mpeg; charset=utf-8" is
                // compared as "audio/mpeg", and the comparison is exact and case-sensitive.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The check comes before each write, so a cancel stops the loop after at
                        // most one more read. Returning here closes both streams, the finally
                        // block disconnects, and neither ERROR nor DOWNLOADED is sent.
                        if (url.equals(cancelledUrl)) {
                            temp.delete();
                            sendBroadcast(broadcast("CANCELLED", url));
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                // renameTo returns false rather than throwing, so the failure is turned into an
                // IOException to reach the shared cleanup below.
                if (!temp.renameTo(target)) throw new IOException("Cannot move " + temp + " to " + target);
            } catch (IOException e) {
                // Removes any partial temp file and leaves the target untouched, so a failed
                // OVERWRITE keeps the old file.
                temp.delete();
                // getMessage can be null, and ERROR_MESSAGE is then null too.
                sendBroadcast(broadcast("ERROR", url).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
                return;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Sent both after a fresh download and when an existing file was kept; AUTOPLAY is passed
        // through unchanged from the request.
        sendBroadcast(broadcast("DOWNLOADED", url)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", autoplay));
    }

    /**
     * Every broadcast shares the action prefix, the default category and FROM_URI.
     */
    private static Intent broadcast(String name, String url) {
        return new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", url);
    }
}
