/*
 * Checks that a PlaylistStore whose state is set to CANCELLED before it starts does no work,
 * whether saving or loading, and keeps the CANCELLED state.
 */
package com.CyleRia.AghaniMisrya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCancelledStoreDoesNoWorkAndStaysCancelled() throws Exception {
        PlaylistStore saver = new PlaylistStore(new PlaylistExpander("p1", "Mine").build());
        // Setting the state before save means no file is written, as the files directory check
        // shows.
        saver.state = TaskState.CANCELLED;
        saver.save(app, "cancelled.json");
        assertTrue(saver.isCancelled());
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());

        // A real saved.json is written first, so the cancelled load below has a file it could have
        // read.
        new PlaylistStore(new PlaylistExpander("p1", "Mine").build()).save(app, "saved.json");
        PlaylistStore loader = new PlaylistStore();
        loader.state = TaskState.CANCELLED;
        loader.load(app, "saved.json");
        assertTrue(loader.isCancelled());
        // A cancelled load leaves toPlaylist returning null.
        assertNull(loader.toPlaylist(app));
    }
}
