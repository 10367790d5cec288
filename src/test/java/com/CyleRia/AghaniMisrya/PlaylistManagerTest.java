/*
 * Runs one set of job tests against each of 21 playlist manager services, loading each class by
 * name from its number. Each manager keeps its current playlist in static state, which the tests
 * reach by reflection under either of two method names. Actions and extras are built from a
 * per-manager prefix, intents go straight to onHandleIntent, and broadcasts are read back as a
 * name plus an optional status, then cleared. The tests cover expand, save, load, cancel and the
 * status readers.
 */
package com.CyleRia.AghaniMisrya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of the 21 playlist managers, each started as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each number forms the class name Audio<number>_PlaylistManager, and the runner makes one
     * test instance per number.
     */
    private static final String[] NUMBERS = {"66375", "66376", "66377", "66501", "66510", "66515",
            "66517", "66518", "66519", "66521", "66522", "66528", "66582", "66583", "66622", "66623",
            "66628", "66629", "66634", "66637", "66641"};
    // Managers whose EXPAND hands the old playlist's getTracks() to the expander.
    private static final List<String> KEEP_TRACKS = Arrays.asList("66377", "66501", "66510",
            "66515", "66517", "66518", "66522", "66528", "66582", "66583", "66634", "66637", "66641");

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String n : NUMBERS) managers.add(new Object[]{n});
        return managers;
    }

    private final String number;
    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private IntentService manager;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        // A number with no matching class throws ClassNotFoundException and fails that run when it
        // is constructed.
        this.type = (Class<? extends IntentService>) Class.forName(
                "com.CyleRia.AghaniMisrya.Audio" + number + "_PlaylistManager");
        // Two managers use a different package prefix in their action and extra names; all the
        // others use the app package.
        this.prefix = number.equals("66517") || number.equals("66518")
                ? "com.example.AghaniMisrya" : "com.CyleRia.AghaniMisrya";
    }

    @Before
    public void createManager() throws Exception {
        // Each test gets a new service, but the playlist is static, so it is set to null and
        // earlier broadcasts are dropped.
        manager = Robolectric.buildService(type).create().get();
        setCurrent(null);
        shadowOf(app).clearBroadcastIntents();
    }

    // Helpers

    private Object callStatic(String[] names, Class<?>[] types, Object... args) throws Exception {
        // Uses the first name that has a static method with these parameter types, so one helper
        // serves managers whose accessors have different names.
        for (String name : names) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(null, args);
            } catch (NoSuchMethodException e) {
                // Try the next name.
            }
        }
        // Fails only when no name matches, and lists every name tried.
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic(new String[]{"getCurrentPlaylist", "getPlaylist"}, new Class<?>[0]);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic(new String[]{"setCurrentPlaylist", "setPlaylist"}, new Class<?>[]{Playlist.class}, playlist);
    }

    private Object status(String... names) throws Exception {
        // The status readers take a ContextWrapper, and the application is passed as one.
        return callStatic(names, new Class<?>[]{ContextWrapper.class}, app);
    }

    private Intent intent(String action) {
        // Example: for number 66375 a LOAD intent has the action
        // com.CyleRia.AghaniMisrya.Audio66375.PlaylistManager.action.LOAD.
        return new Intent(prefix + ".Audio" + number + ".PlaylistManager.action." + action);
    }

    private Intent expand(String fileName, boolean save) {
        // Extra keys carry the prefix but not the number. The ids point at the test arrays of
        // files, titles, descriptions and track types that the expansion reads, and
        // SAVE_AFTER_EXPANDING decides whether PLAYLIST_SAVED follows.
        return intent("EXPAND")
                .putExtra(prefix + ".PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra(prefix + ".PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(prefix + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(prefix + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(prefix + ".PlaylistManager.extra.FILENAME", fileName)
                .putExtra(prefix + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
    }

    private Intent withFile(Intent intent, String fileName) {
        return intent.putExtra(prefix + ".PlaylistManager.extra.FILENAME", fileName);
    }

    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(manager, intent);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the handler's own exception, so the status test can catch
            // Resources.NotFoundException directly.
            throw (Exception) e.getCause();
        }
    }

    /** The broadcasts sent since the last call, as "NAME" or "NAME STATUS". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        String broadcast = prefix + ".Audio" + number + ".PlaylistManager.broadcast.";
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(prefix + ".PlaylistManager.extra.STATUS");
            // Example: an ERROR broadcast with STATUS ERROR_LOADING is recorded as "ERROR
            // ERROR_LOADING"; one without STATUS is recorded as its short name alone.
            sent.add(intent.getAction().replace(broadcast, "") + (status == null ? "" : " " + status));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        // The first element of each track array is its file name.
        for (String[] track : playlist.getTracks()) files.add(track[0]);
        return files;
    }

    /**
     * Leaves a saved playlist in fileName by expanding a fresh one with saving on. It then clears
     * the current playlist and the broadcasts, so the test starts with nothing loaded.
     */
    private void savedPlaylist(String fileName) throws Exception {
        setCurrent(new PlaylistExpander("p1", "Mine").build());
        handle(expand(fileName, true));
        setCurrent(null);
        broadcasts();
    }

    // Jobs

    @Test
    public void expandBuildsOnTheCurrentPlaylistAndSavesIt() throws Exception {
        // One expansion of the fresh playlist yields exactly the two resource tracks, each stored
        // as file, title, description and type.
        setCurrent(new PlaylistExpander("p1", "Mine").build());
        handle(expand("list.json", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(Arrays.asList("track1.mp3", "track2.mp3"), files(current()));
        assertArrayEquals(new String[]{"track2.mp3", "Second track", "The second example track", "audio"},
                current().getTracks().get(1));

        // An empty file name skips the save, so only PLAYLIST_EXPANDED is sent.
        handle(expand("", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts());
        assertEquals(KEEP_TRACKS.contains(number)
                        ? Arrays.asList("track1.mp3", "track2.mp3", "track1.mp3", "track2.mp3")
                        : Arrays.asList("track1.mp3", "track2.mp3"),
                files(current()));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        setCurrent(new PlaylistExpander("p1", "Mine").build());
        // Expanding without saving gives the playlist its content; SAVE then writes it as a
        // separate job.
        handle(expand("", false));
        Playlist saved = current();
        handle(withFile(intent("SAVE"), "saved.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());

        setCurrent(null);
        handle(withFile(intent("LOAD"), "saved.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(saved.getId(), current().getId());
        assertEquals(saved.getName(), current().getName());
        assertEquals(files(saved), files(current()));
        assertArrayEquals(saved.getTitles(), current().getTitles());
        assertEquals(saved.values, current().values);
        // A playlist that was just loaded reports FRESH.
        assertEquals(PlaylistStatus.FRESH, status("getStatus", "readStatus"));
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws Exception {
        savedPlaylist("old.json");
        // The 20 ms sleep makes the file older than the 5 ms MAX_AGE_MILLISECS, so the load
        // refuses it as STALE.
        Thread.sleep(20);
        handle(withFile(intent("LOAD"), "old.json")
                .putExtra(prefix + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 5L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

        // A missing file is reported as PLAYLIST_NOT_LOADED NOT_FOUND, while an empty or absent
        // file name is an ERROR broadcast.
        handle(withFile(intent("LOAD"), "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        handle(withFile(intent("LOAD"), ""));
        handle(intent("LOAD"));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_LOADING"), broadcasts());
        // None of these loads set a current playlist.
        assertNull(current());
    }

    @Test
    public void expandOrSaveWithNothingLoadedIsAnError() throws Exception {
        // With no current playlist both expand and save fail; a save with an empty file name fails
        // even when a playlist is set.
        handle(expand("list.json", true));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
        handle(withFile(intent("SAVE"), "list.json"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());

        setCurrent(new PlaylistExpander("p1", "Mine").build());
        handle(withFile(intent("SAVE"), ""));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts());
    }

    @Test
    public void cancelEndsTheNextLoadOrExpandOnce() throws Exception {
        savedPlaylist("list.json");
        // CANCEL goes through onStartCommand rather than the handler, so it is already recorded
        // when the next job runs, and that LOAD ends as CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        handle(withFile(intent("LOAD"), "list.json"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
        assertNull(current());

        Playlist before = new PlaylistExpander("p1", "Mine").build();
        setCurrent(before);
        // The expand that follows is cancelled too and leaves the current playlist equal to the
        // one set before it.
        handle(expand("list.json", true));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(before, current());
    }

    @Test
    public void statusReadersReportTheStoredStatus() throws Exception {
        setCurrent(new PlaylistExpander("p1", "Mine").build());
        try {
            // No resource ids: getStringArray(0) stops the expansion while it is EXPANDING.
            handle(intent("EXPAND"));
            fail("expected Resources.NotFoundException");
        } catch (Resources.NotFoundException expected) {
            // The thrown failure leaves the stored status at EXPANDING, so all three combined
            // readers report true.
            assertEquals(PlaylistStatus.EXPANDING, status("getStatus", "readStatus"));
            assertTrue((Boolean) status("isExpanding"));
            assertTrue((Boolean) status("isLoadingOrExpanding", "isLoading"));
            assertTrue((Boolean) status("isSavingOrExpanding", "isSaving"));
        }

        // A file that is not a playlist leaves the store failed: the load ends as ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(withFile(intent("LOAD"), "broken.json"));
        // Unreadable content gives PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike the ERROR
        // broadcast sent for a missing file name.
        assertTrue(broadcasts().contains("PLAYLIST_NOT_LOADED ERROR_LOADING"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status("getStatus", "readStatus"));
        // After the failed load no reader reports an operation in progress.
        assertFalse((Boolean) status("isExpanding"));
        assertFalse((Boolean) status("isLoadingOrExpanding", "isLoading"));
        assertFalse((Boolean) status("isSavingOrExpanding", "isSaving"));
    }
}
