/*
 * Checks the audio cache end to end under Robolectric: AudioCacheService turns DOWNLOAD, DELETE
 * and cancel requests into FileDownloader runs against a local ContentServer, and AudioCacheLoader
 * reads the saved map back. The service and the downloader are driven by direct onStartCommand and
 * onHandleIntent calls on the test thread, while AppHost runs whatever services were started. A
 * LocalBroadcastManager receiver records every downloader broadcast in order, and the tests
 * compare those action lists with file contents and cache states. One test serves a body in two
 * halves from its own HttpServer so that a cancel can land in the middle of a download.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are built from this prefix, and downloaderActions strips the
     * broadcast part back off.
     */
    private static final String PREFIX = "com.telsaria.jennieefjfbjhghgfv.";
    /**
     * Filled on the main looper as broadcasts are delivered, so a test must idle the looper before
     * it reads this list.
     */
    private final List<Intent> downloaderBroadcasts = new ArrayList<>();
    private Application app;
    private ContentServer server;
    /**
     * Only the cancel test creates this server, so tearDown stops it only when it is set.
     */
    private HttpServer slowServer;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            downloaderBroadcasts.add(intent);
        }
    };
    private final AppHost host = new AppHost();
    /**
     * Set by cacheService, and tearDown destroys it only when a test created one.
     */
    private AudioCacheService service;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetworkChecker.setContext(app); // as a screen does in onCreate
        // url() asks the server for its port instead of assuming one.
        server = ContentServer.start(0);
        IntentFilter f = new IntentFilter();
        // Only these five downloader actions reach the receiver, and every test's expected action
        // list is drawn from them.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            f.addAction(PREFIX + "FileDownloader.broadcast." + a);
        }
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // this keeps broadcasts that carry the default category from being dropped.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        // The broadcast manager outlives the test: its receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) service.onDestroy();
        server.stop();
        if (slowServer != null) slowServer.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * Checks the condition before each pause, so a condition that already holds returns at once.
     * Otherwise it sleeps 10 ms and idles the main looper so broadcasts posted from worker threads
     * get delivered, and it fails with "timed out" once ten seconds have passed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private AudioCacheService cacheService(String cacheFile) {
        service = host.bindable(AudioCacheService.class);
        service.selectFile(cacheFile); // as a screen does once bound
        return service;
    }

    /**
     * The intent goes straight to the service instance's onStartCommand with start id 1 and no
     * looper idling, so any work it hands to other services waits for runStartedServices or a
     * manual start.
     */
    private void send(String action, String key) {
        Intent i = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        i.putExtra(PREFIX + "extra.FROM_URI", key);
        service.onStartCommand(i, 0, 1);
    }

    /**
     * Leaves only the action's last word, e.g. "...FileDownloader.broadcast.PROGRESS" becomes
     * "PROGRESS", in the order received.
     */
    private List<String> downloaderActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : downloaderBroadcasts) {
            actions.add(i.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test public void downloadIntentCachesTheTrackAndSavesTheMap() throws Exception {
        String key = url("/tracks/remote.wav");
        cacheService("download_test.dat");
        send("DOWNLOAD", key);
        // Runs the services the DOWNLOAD request started, which includes the FileDownloader that
        // fetches the track.
        host.runStartedServices();

        File file = new File(service.getCachedPath(key));
        // The cached file must match the stub the content server serves byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/remote.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
        assertTrue(service.isInCache(key));
        // The map is written under the name given to selectFile in the app's file storage, which
        // the loader then reads.
        assertTrue(app.getFileStreamPath("download_test.dat").exists());
        // Asked again, the cached track starts no download and holds no foreground.
        send("DOWNLOAD", key);
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheMap active = AudioCacheService.findCache("download_test.dat");
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "download_test.dat");
        // The loader runs synchronously on the test thread, so the map it registers is in place
        // when the next line reads it.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.findCache("download_test.dat");
        // A different object proves the map was rebuilt from the saved file and not returned from
        // memory.
        assertNotSame(active, loaded);
        assertTrue(loaded.isInCache(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(key));
        assertEquals(file.getPath(), loaded.getPath(key));
    }

    @Test public void cancelWhileDownloadingLeavesNoFileAndTheQueueGoesOn() throws Exception {
        // A body of 5 MB whose second half waits until the cancel is sent: FileDownloader looks
        // at its cancel flag at each 2 MB progress step.
        CountDownLatch cancelSent = new CountDownLatch(1);
        slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/slow.wav", exchange -> {
            // Each half is 2560 KiB, so the first half alone passes the 2 MB step and yields a
            // PROGRESS broadcast while the second half is still held back.
            byte[] half = new byte[2560 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length of 5 MiB covers both halves, so the client expects more data
            // after the first half.
            exchange.sendResponseHeaders(200, 2 * half.length);
            exchange.getResponseBody().write(half);
            try {
                cancelSent.await();
                exchange.getResponseBody().write(half);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            // Runs whether the second half was written or the write failed, so the exchange is
            // always closed.
            exchange.close();
        });
        slowServer.start();
        String key = "http://localhost:" + slowServer.getAddress().getPort() + "/slow.wav";
        cacheService("cancel_test.dat");
        host.runStartedServices(); // the cache file's loader
        send("DOWNLOAD", key);
        // The downloader runs on its own worker thread, so the cancel can reach it mid-download.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // Start id 1 is the slow download, and each later start takes the next id.
        downloader.onStartCommand(download, 0, 1);
        // A PROGRESS broadcast shows the first half has arrived and the download is mid-flight
        // before the cancel is sent.
        await(() -> downloaderActions().contains("PROGRESS"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(key).state);

        String queued = url("/tracks/remote.wav");
        send("DOWNLOAD", queued);
        // The second DOWNLOAD request starts the downloader again, with id 2, and it queues behind
        // the slow one.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        service.cancelDownload(key);
        // Cancelling starts the downloader once more, and that start takes id 3.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // The first download is still held, so only the cancel could have stopped the service.
        boolean stoppedByCancel = shadowOf(downloader).isStoppedBySelf();
        // Releases the second half so the cancelled download can see its flag and end.
        cancelSent.countDown();
        // A stop with id 3 means the last start, the cancel, has been handled, with the queued
        // download finished as well.
        await(() -> shadowOf(downloader).getStopSelfId() == 3);
        // Delivers the broadcasts the worker posted before stopping.
        shadowOf(getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertFalse(service.isInCache(key));
        assertFalse(downloaderActions().contains("ERROR"));
        // The download queued behind the cancelled one still runs to its end.
        assertFalse(stoppedByCancel);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(queued).state);
        File dir = new File(service.getCachedPath(key)).getParentFile();
        // The cache directory holds only the queued track's file, so the cancelled download's
        // partial file was removed.
        assertEquals(Arrays.asList(new File(service.getCachedPath(queued)).getName()), Arrays.asList(dir.list()));
    }

    @Test public void deleteRemovesTheFileAndClearsTheRecord() throws Exception {
        String key = url("/tracks/remote.wav");
        cacheService("delete_test.dat");
        send("DOWNLOAD", key);
        host.runStartedServices();
        File file = new File(service.getCachedPath(key));
        assertTrue(file.exists());

        send("DELETE", key);
        // Polled rather than checked at once, since the delete need not have finished when send
        // returns.
        await(() -> !service.isInCache(key));
        assertFalse(file.exists());
        // A deleted track's record goes back to READY; it is not removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(key).state);
    }

    /**
     * Every call writes to the same track.wav in the cache directory. onHandleIntent runs
     * synchronously, so all broadcasts are already posted when idle delivers them. The text/html
     * entry makes an HTML answer count as unacceptable.
     */
    private File download(String path) throws Exception {
        File to = new File(app.getCacheDir(), "track.wav");
        Intent i = new Intent(app, FileDownloader.class)
            .putExtra(PREFIX + "extra.FROM_URI", url(path))
            .putExtra(PREFIX + "extra.TO_PATH", to.getPath())
            .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*")
            .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
        shadowOf(getMainLooper()).idle();
        return to;
    }

    @Test public void goodFileIsDownloadedWithProgress() throws Exception {
        File to = download("/tracks/remote.wav");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloaderActions());
        // The stub fits within one progress step, so the single PROGRESS broadcast reports the
        // whole file, e.g. progress bytes equal total bytes equal the file's length.
        Intent progress = downloaderBroadcasts.get(1);
        assertEquals(to.length(), progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(to.length(), progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // The DOWNLOADED broadcast carries the absolute target path, even though the request gave
        // the path as built from the cache directory.
        assertEquals(to.getAbsolutePath(), downloaderBroadcasts.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/remote.wav").toPath()), Files.readAllBytes(to.toPath()));
    }

    @Test public void missingFileIsAnError() throws Exception {
        File to = download("/tracks/missing.wav");
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), downloaderActions());
        // The HTTP status appears in the error message, and no file is left behind.
        assertTrue(downloaderBroadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(to.exists());
    }

    @Test public void htmlAnswerIsAnError() throws Exception {
        File to = download("/page.html");
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), downloaderActions());
        // The rejected MIME type is named in the error message, and the partial file is gone.
        assertTrue(downloaderBroadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }
}
