/*
 * Checks that HtmlTrackInfoLoader turns a stream's status page into a TrackInfo delivered on the
 * main looper. When the page cannot be read or is not a status line, the loader must report an
 * error code and then the shared empty TrackInfo. A last test checks that FileInfoTask passes file
 * tags from MediaMetadataRetriever to its callback. Pages come from either the local ContentServer
 * or a one-page JDK HttpServer, and tearDown stops whichever was started. load() and the tag test
 * poll with await, which keeps idling the main looper so results posted from background work can
 * arrive.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTest {
    /**
     * URL and code of each onError, in call order.
     */
    private final List<String> errors = new ArrayList<>();
    private TrackInfo info;
    private ContentServer server;
    private HttpServer pageServer;

    /**
     * Either field can still be null, since a test may start only one server or none.
     */
    @After public void tearDown() {
        if (server != null) server.stop();
        if (pageServer != null) pageServer.stop(0);
    }

    private TrackInfo load(String url) throws Exception {
        // onTrackInfo checks that it runs on the main looper; onError checks that no info came
        // before it, so errors must come ahead of the final empty info.
        new HtmlTrackInfoLoader(new HtmlTrackInfoLoader.Listener() {
            @Override public void onTrackInfo(TrackInfo i) {
                assertSame(getMainLooper(), Looper.myLooper());
                info = i;
            }
            @Override public void onError(String u, int code) {
                assertNull("error after the info", info);
                errors.add(u + " " + code);
            }
        }).execute(url);
        // Waits only for info, so an error path must still end in onTrackInfo, or await times out
        // after ten seconds.
        await(() -> info != null);
        return info;
    }

    /**
     * Polls every 10 ms for up to ten seconds, idling the main looper after each sleep; the
     * condition is tested before the deadline, so the test fails with timed out only while it is
     * still unmet.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** A server whose /7.html answers with the given page. */
    private String streamUrlServing(byte[] page) throws Exception {
        // Port 0 picks a free port. The returned URL names /stream, which this server answers with
        // 404, so a passing test shows the loader reads /7.html on the same host.
        pageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pageServer.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pageServer.start();
        return "http://localhost:" + pageServer.getAddress().getPort() + "/stream";
    }

    @Test public void liveStatusPageReachesTrackInfo() throws Exception {
        server = ContentServer.start(0);
        String stream = "http://localhost:" + server.getPort() + "/stream";
        // Keeping a stream connection open and reading from it makes this client the one current,
        // peak and unique listener while the status page loads.
        try (InputStream listening = new URL(stream).openStream()) {
            assertTrue(listening.read(new byte[64]) > 0);
            TrackInfo i = load(stream);
            assertTrue(errors.isEmpty());
            assertEquals(1, i.status);
            assertEquals(1, i.currentListeners);
            assertEquals(1, i.peakListeners);
            assertEquals(ContentServer.MAX_LISTENERS, i.maxListeners);
            assertEquals(1, i.uniqueListeners);
            assertTrue(i.bitrate > 0);
            assertFalse(i.getSongTitle().isEmpty());
        }
    }

    @Test public void songTitleKeepsItsCommas() throws Exception {
        // Fields run current, status, peak, max, unique, bitrate, title: here unique is 3, bitrate
        // 128, and everything after the sixth comma, commas included, is the song title.
        TrackInfo i = load(streamUrlServing("<html><body>2,1,5,32,3,128,Me, Myself, I</body></html>".getBytes("UTF-8")));
        assertEquals("Me, Myself, I", i.getSongTitle());
        assertEquals(3, i.uniqueListeners);
        assertEquals(128, i.bitrate);
    }

    @Test public void unreadablePageReportsMinusOneThenEmpty() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that very likely has no listener, so
        // the connection is refused and the loader reports -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String stream = "http://localhost:" + port + "/stream";
        // assertSame requires the one shared empty instance, not a new empty TrackInfo.
        assertSame(TrackInfo.empty(), load(stream));
        assertEquals(List.of(stream + " -1"), errors);
    }

    @Test public void pageThatIsNoStatusLineReportsMinusThreeThenEmpty() throws Exception {
        server = ContentServer.start(0);
        byte[] page;
        // An ordinary HTML page is fetched and then served as the status page, so it is readable
        // but holds no status line, which gives -3.
        try (InputStream in = new URL("http://localhost:" + server.getPort() + "/page.html").openStream()) {
            page = in.readAllBytes();
        }
        String stream = streamUrlServing(page);
        assertSame(TrackInfo.empty(), load(stream));
        assertEquals(List.of(stream + " -3"), errors);
    }

    @Test public void fileTagsReachTheCallback() throws Exception {
        // Nothing has to listen on this port: ShadowMediaMetadataRetriever answers from the
        // metadata registered for this exact URL string.
        String url = "http://localhost:8765/tracks/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A one-element array serves as a holder the lambda can write.
        TrackDetails[] got = new TrackDetails[1];
        new FileInfoTask(details -> got[0] = details).execute(url);
        await(() -> got[0] != null);
        assertEquals("Song", got[0].title);
        assertEquals("Band", got[0].artist);
        // No album was registered, so the task is expected to give an empty string, not null.
        assertEquals("", got[0].album);
        assertEquals("1999", got[0].year);
    }
}
