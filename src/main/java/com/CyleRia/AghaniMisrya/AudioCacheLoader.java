/*
 * Runs on the IntentService worker thread: it opens the private file named by the FILENAME extra,
 * parses it with AudioCacheMap.read, and broadcasts LOADED with the map under AUDIO_CACHE. If
 * opening or parsing throws, it broadcasts ERROR instead. Either broadcast carries the same
 * FILENAME, so a receiver can tell which load answered.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files back into an AudioCacheMap; broadcasts LOADED with
 * it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.CyleRia.AghaniMisrya.extra.";
    private static final String BROADCAST = "com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent result;
        try (FileInputStream in = openFileInput(fileName)) {
            result = new Intent(BROADCAST + "LOADED").putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST + "ERROR");
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
    }
}
