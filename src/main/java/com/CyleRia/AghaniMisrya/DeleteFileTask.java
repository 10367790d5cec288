/*
 * Holds its callback from construction and calls it once, on the main thread, after doInBackground
 * returns.
 */
package com.CyleRia.AghaniMisrya;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all were deleted to its callback. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCompleteCallback callback;

    public DeleteFileTask(DeleteCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= keeps going after a failure so every path is tried. A path that doesn't exist makes
        // delete() return false and counts as a failure; no paths at all give true.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteComplete(deleted);
    }
}
