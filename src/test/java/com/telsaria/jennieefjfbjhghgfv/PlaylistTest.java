/*
 * Exercises Playlist under Robolectric in four ways: building it from the Audio456900 arrays or
 * from plain string arrays, expanding a podcast feed fetched from a local ContentServer into its
 * episodes, saving to and loading from app-private JSON files through PlaylistLoader, and moving
 * through tracks by next, previous, repeat mode and shuffle. The helpers build new arrays and new
 * playlists on every call, so tests share nothing but the application context. Tests that start a
 * server stop it in a finally block, so its port is freed even when an assertion fails.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lines up by index with files(): slot 0 is an asset, 1 a remote file, 2 a live stream and 3 a
     * podcast feed.
     */
    private static String[] types() {
        return new String[]{"asset", "file", "stream", "podcast"};
    }

    /**
     * Only the first entry is a bare asset name; the other three are paths the content server
     * answers, so the port must belong to a running server or the feed fetch fails.
     */
    private static String[] files(int port) {
        String base = "http://localhost:" + port;
        return new String[]{"sample.wav", base + "/tracks/remote.wav", base + "/stream", base + "/podcast/feed.xml"};
    }

    /**
     * The same four strings serve as both titles and descriptions. The unreachable-feed test shows
     * build() yielding null when the feed cannot be fetched, so the fetch has finished by the time
     * build() returns.
     */
    private static Playlist expand(String[] files) {
        String[] texts = {"a", "b", "c", "d"};
        return new Playlist.Builder("list", "name").addTracks(files, texts, texts, types()).build();
    }

    @Test
    public void fixedListFromTheScreenArrays() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio456900_track_types, R.array.Audio456900_track_files));
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.folder = "Audio456900/playlist_884008_686881_456900";
        Playlist.Builder tracks = builder.addTracks(context, R.array.Audio456900_track_files, R.array.Audio456900_track_titles,
                R.array.Audio456900_track_descriptions, R.array.Audio456900_track_types);
        // Set on the builder returned by addTracks and before build(); the id asserted below
        // equals this value, not the folder.
        tracks.ownerClassName = "Audio456900";
        Playlist playlist = tracks.build();

        assertEquals("Audio456900", playlist.id);
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
        // An index past the end gives null rather than throwing, and a fresh playlist has no
        // current item (-1) and is Stopped.
        assertNull(playlist.getItem(4));
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void expansionTurnsTheFeedIntoItsEpisodes() throws Exception {
        ContentServer server = ContentServer.start(0);
        try {
            Playlist playlist = expand(files(server.getPort()));
            assertEquals("list", playlist.id);
            // Five items from four inputs: the feed at index 3 is replaced by its two episodes in
            // feed order, so episode 1 lands at 3 and episode 2 at 4.
            assertEquals(5, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertTrue(playlist.getItem(2).type.isLiveStream());
            AudioItem episode = playlist.getItem(3);
            assertEquals("http://localhost:" + server.getPort() + "/podcast/episode1.wav", episode.uri);
            assertEquals("Episode 1", episode.title);
            assertEquals("The first sample episode: a short low tone.", episode.description);
            assertTrue(episode.isCacheable());
            assertTrue(playlist.getItem(4).uri.endsWith("/podcast/episode2.wav"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreachableFeedFailsTheExpansion() throws Exception {
        // Starting and then stopping a server gives a port that very likely has no listener, so
        // the feed request is refused.
        ContentServer server = ContentServer.start(0);
        int port = server.getPort();
        server.stop();
        Playlist.Builder builder = new Playlist.Builder("list", "name");
        String[] texts = {"a", "b", "c", "d"};
        // A failed expansion makes build() return null, and the builder ends neither cancelled nor
        // still running.
        assertNull(builder.addTracks(files(port), texts, texts, types()).build());
        assertFalse(builder.isCancelled());
        assertFalse(builder.isRunning());
    }

    @Test
    public void saveAndLoadKeepTracksMetadataAndCurrentIndex() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("list", "name");
        builder.folder = "folder";
        builder.creator = "creator";
        builder.addTracks(new String[]{"a.wav", "http://host/b.wav", "http://host/live"}, new String[]{"A", "B", "C"},
                new String[]{"x", "y", "z"}, new String[]{"asset", "file", "stream"});
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        // Writing needs the playlist, while reading starts from an empty loader whose fields
        // readFile fills in.
        new Playlist.PlaylistLoader(saved).writeFile(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Taken before the read; the loaded timestamp need only be within a minute of it in either
        // direction, which allows for the write a moment earlier.
        long before = System.currentTimeMillis();
        loader.readFile(context, "saved.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        assertTrue(Math.abs(before - loader.timestamp) < 60000);
        Playlist loaded = loader.createPlaylist(context);
        // The loaded copy counts as the same playlist but not an equal one, and its items are new
        // objects: indexOf by object gives -1, while indexOfUri and AudioItem.areSame still match.
        assertTrue(loaded.isSamePlaylist(saved));
        assertFalse(loaded.isEqualTo(saved));
        assertEquals("name", loaded.name);
        assertEquals("folder", loaded.folder);
        assertEquals("creator", loaded.creator);
        // category was never set on the builder, so it comes back null.
        assertNull(loaded.category);
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("B", loaded.getItem(1).title);
        assertEquals("z", loaded.getItem(2).description);
        // The current index 2 set before saving survives the round trip, and item 2 is the stream.
        assertTrue(loaded.getCurrentItem().type.isLiveStream());
        assertEquals(1, loaded.indexOfUri("http://host/b.wav"));
        assertEquals(-1, loaded.indexOf(saved.getItem(1)));
        assertTrue(AudioItem.areSame(loaded.getItem(1), saved.getItem(1)));
    }

    @Test
    public void aMissingFileThrowsAndACancelledOrBadReadReturns() throws Exception {
        try {
            // A missing file throws FileNotFoundException out of readFile instead of marking the
            // loader failed.
            new Playlist.PlaylistLoader().readFile(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Valid JSON whose tracks value is a number rather than a list; the loader is expected to
        // mark this failed instead of throwing.
        out.write("{\"tracks\": 1}".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.readFile(context, "bad.json");
        assertTrue(bad.isFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in CANCELLED keeps that state through readFile, is not marked failed
        // even for this bad file, and creates no playlist.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.readFile(context, "bad.json");
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isFailed());
        assertNull(cancelled.createPlaylist(context));
    }

    /**
     * Three file tracks named 0, 1 and 2; the shuffle test relies on each call giving a fresh,
     * unshuffled playlist.
     */
    private static Playlist threeTracks() {
        String[] files = {"0", "1", "2"};
        return new Playlist.Builder("list", "name").addTracks(files, files, files, new String[]{"file", "file", "file"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // From no current track (-1) a manual next goes to 0, previous at 0 fails instead of
        // wrapping, and a completed next at the last track stays at 2 in the default repeat mode.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // In ONE_TRACK a completed track repeats, staying at 2, but previous and a manual next
        // still move, so the repeat applies only to COMPLETED.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a completed next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks();
        Playlist copy = threeTracks();
        // The mode and the current index are set before shuffle(); walking back with previous must
        // end at 1, so the shuffled order starts from the track that was current.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        // Each next must reach an index not yet seen, so with three tracks the walk stops after
        // two steps with all three visited.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        while (playlist.previous()) {
        }
        assertEquals(1, playlist.getCurrentIndex());
        // Because the shuffled order starts at 1, it cannot equal the unshuffled 0, 1, 2 of the
        // copy, while two fresh three-track lists match each other.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(copy));
        assertTrue(copy.hasSameOrder(threeTracks()));
    }
}
