/*
 * On its worker thread, takes the AudioCacheMap parcelled under AUDIO_CACHE and writes it with
 * AudioCacheMap.write to the private file named by FILENAME. It then broadcasts SAVED or ERROR,
 * echoing FILENAME. The file is the one AudioCacheLoader reads back.
 */
package com.CyleRia.AghaniMisrya;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to FILENAME in the app's private files; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.CyleRia.AghaniMisrya.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        // A missing map, or a missing or empty name, sends ERROR without touching any file.
        if (cache != null && fileName != null && fileName.length() > 0) {
            // MODE_PRIVATE replaces any existing file of that name instead of appending.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName));
    }
}
