/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. Commands go through
 * onStartCommand; the worker IntentService each command started is then built from its started
 * intent and run by hand, and the main looper is idled. Broadcasts are read off the shadow
 * application and cleared between steps, so each check sees only what the last step sent. The last
 * tests check AudioCacheMap alone: defaults for unknown URLs, path generation and parceling.
 */
package com.CyleRia.AghaniMisrya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs, each worker service run from the intent AudioCacheService started. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra key and broadcast name in these tests is one of these prefixes with a
     * short name appended.
     */
    private static final String ACTION = "com.CyleRia.AghaniMisrya.AudioCache.action.";
    private static final String EXTRA = "com.CyleRia.AghaniMisrya.extra.";
    private static final String BROADCAST = "com.CyleRia.AghaniMisrya.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow.mp3 response open after its first 100 bytes until a test or stop() counts it
     * down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once slow.mp3 has flushed its first bytes, so the cancel test knows the
     * download is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send the body chunked, so no length is declared up
            // front.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("la la la".getBytes("UTF-8"));
            }
        });
        // Answers 200 with an HTML content type and an empty body; the service turns this into an
        // ERROR whose message names the type.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // Sends 100 bytes, signals, then waits up to ten seconds for release before sending the
        // rest, so a download can be caught mid-transfer.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
                out.flush();
                firstChunkSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait is cut short.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A new service per test; broadcasts already recorded are cleared so each test starts with
        // none.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).clearBroadcastIntents();
    }

    @After
    public void stop() {
        // Releasing before stopping lets a blocked slow.mp3 handler finish now instead of waiting
        // out its ten seconds.
        release.countDown();
        server.stop(0);
    }

    // Helpers

    private void command(String action, String extra, String value) {
        // Delivers the command as Android would, with flags 0 and start id 1.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** Runs the worker service that AudioCacheService started last, as Android would. */
    private void runStarted(Class<? extends IntentService> type) throws Exception {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // start; the assertion checks that the command started the expected worker class.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        IntentService worker = Robolectric.buildService(type, started).create().get();
        // onHandleIntent is protected, so it is reached by reflection; the call runs synchronously
        // on the test thread, not on the worker's own thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(worker, started);
        // Runs anything the worker posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AudioCacheService's broadcasts since the last call, by name. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the service's broadcasts, shortened to the name after the prefix.
            if (intent.getAction().startsWith(BROADCAST)) sent.add(intent.getAction().substring(BROADCAST.length()));
        }
        // Clearing makes the next call report only newer broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /**
     * Returns the newest broadcast with that name without clearing, or null when none was sent.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(BROADCAST + name)) last = intent;
        }
        return last;
    }

    private String download(String path) throws Exception {
        String url = base + path;
        command("DOWNLOAD", "FROM_URI", url);
        runStarted(FileDownloader.class);
        return url;
    }

    // Jobs

    @Test
    public void downloadFetchesTheFileIntoTheCacheOnce() throws Exception {
        String url = download("/song.mp3");
        assertTrue(broadcasts().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertEquals("la la la", new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath()), "UTF-8"));

        // A second DOWNLOAD of a cached URL starts no worker, broadcasts ALREADY_IN_CACHE and sets
        // the status to READY instead of DOWNLOADED.
        command("DOWNLOAD", "FROM_URI", url);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(broadcasts().contains("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void aDownloadThatFailsIsAnErrorAndAnEmptyUriDoesNothing() throws Exception {
        // The HTML reply must end as ERROR, with the URL and the content type in the broadcast, no
        // cache entry and no temp file left behind.
        String url = download("/page.html");
        Intent error = lastBroadcast("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getTempFilePath(url)).exists());

        // Clears earlier broadcasts so the empty-URI check below expects an empty list.
        broadcasts();
        command("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(), broadcasts());
    }

    @Test
    public void cancelDownloadStopsADownloadInProgress() throws Exception {
        String url = base + "/slow.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        Intent started = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, started).create().get();
        // The worker runs on its own thread because the slow response blocks it until release.
        Thread worker = new Thread(() -> downloader.onHandleIntent(started));
        worker.start();
        // Waiting for the first chunk and idling the looper ensure the status has reached
        // DOWNLOADING before it is checked.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));

        // cancelDownload starts another intent; handing it to the running downloader's
        // onStartCommand, start id 2, delivers the cancel while onHandleIntent is still blocked.
        service.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the rest of the response lets the worker thread finish; join waits at most ten
        // seconds.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download ends as CANCELLED with no cache entry and no file at the final
        // path.
        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/song.mp3");
        String path = service.getFilePath(url);
        broadcasts();
        // DELETE starts no worker to run by hand, so the loop polls up to about two seconds (100 ×
        // 20 ms), idling the looper, until DELETED arrives.
        command("DELETE", "FROM_URI", url);
        for (int i = 0; i < 100 && lastBroadcast("DELETED") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After deletion the status returns to READY, not NONE.
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void aSavedCacheLoadsBack() throws Exception {
        // A value of 7, a path and the complete flag check that every item field survives a save
        // and a load.
        service.setItemStatus("http://a/1.mp3", 7, CacheStatus.DOWNLOADED);
        service.setItemPath("http://a/1.mp3", "/cache/1");
        service.setItemComplete("http://a/1.mp3", true);
        broadcasts();
        command("SAVE_CACHE", "FILENAME", "a.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals(Arrays.asList("SAVED"), broadcasts());

        // Swapping in an empty map proves the item below comes from a.dat.
        service.cache = new AudioCacheMap();
        command("LOAD_CACHE", "FILENAME", "a.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(Arrays.asList("LOADED"), broadcasts());
        CacheItem item = service.getItem("http://a/1.mp3");
        assertEquals(7, item.value);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals("/cache/1", item.path);
        assertTrue(service.isCached("http://a/1.mp3"));

        // With a.dat loaded, requestLoad saves it first, then loads b.dat.
        service.setItemStatus("http://a/2.mp3", 1, CacheStatus.READY);
        broadcasts();
        service.requestLoad("b.dat");
        runStarted(AudioCacheSaver.class);
        runStarted(AudioCacheLoader.class);
        // b.dat was never saved, so its load reports ERROR after the save succeeded.
        assertEquals(Arrays.asList("SAVED", "ERROR"), broadcasts());
        // Reloading a.dat shows that the save done first by requestLoad included the item added
        // after the first save.
        command("LOAD_CACHE", "FILENAME", "a.dat");
        runStarted(AudioCacheLoader.class);
        assertTrue(service.hasItem("http://a/2.mp3"));
    }

    @Test
    public void statusChangesAreBroadcastAndPassedToTheListener() {
        List<String> heard = new ArrayList<>();
        service.setListener((url, status) -> heard.add(url + " " + status));
        service.setStatus("http://a/1.mp3", CacheStatus.QUEUED);
        // Idling the looper before the checks lets anything posted to the main thread run, so both
        // the broadcast and the listener call are seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("http://a/1.mp3 QUEUED"), heard);
        Intent change = lastBroadcast("STATUS_CHANGE");
        // The status travels as the enum constant's name.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://a/1.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void onBindHandsOverTheService() {
        // onBind returns a ServiceBinder whose getService is the very same service instance.
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    // The rules of AudioCacheMap

    @Test
    public void anUnknownUrlIsNotCachedAndSettersCreateItems() {
        // An unknown URL reports no item, NONE and empty paths. Setting a path creates the item
        // without making it cached, and the temp path is that path plus TEMP_SUFFIX.
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.hasItem("u"));
        assertFalse(map.isCached("u"));
        assertEquals(CacheStatus.NONE, map.getStatus("u"));
        assertEquals("", map.getFilePath("u"));
        assertEquals("", map.getTempFilePath("u"));

        map.setItemPath("u", "/p");
        assertTrue(map.hasItem("u"));
        assertFalse(map.isCached("u"));
        assertEquals("/p" + AudioCacheMap.TEMP_SUFFIX, map.getTempFilePath("u"));
    }

    @Test
    public void generatePathGivesANewPathUnderTheCacheEachTime() {
        AudioCacheMap map = new AudioCacheMap();
        // The path lies directly under getCachePath, and a second call for the same URL returns a
        // different path.
        String first = map.generatePath("u");
        assertEquals(map.getCachePath(), new File(first).getParent());
        assertNotEquals(first, map.generatePath("u"));
    }

    @Test
    public void theMapCrossesAParcelWhole() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus("u", 3, CacheStatus.ERROR);
        // Here the complete flag alone makes isCached true, even though the status is ERROR.
        map.setItemComplete("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before the written data can be read back.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(3, copy.getItem("u").value);
        assertEquals(CacheStatus.ERROR, copy.getStatus("u"));
        assertTrue(copy.isCached("u"));
    }
}
