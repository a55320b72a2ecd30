/*
 * Exercises AudioService under Robolectric with a two-track playlist whose sources
 * ShadowMediaPlayer fakes as one-second clips that prepare at once. Each test sends play, pause or
 * stop intents through a ServiceController and then idles the main looper, so preparation,
 * completion and broadcasts all run on the test thread. A LocalBroadcastManager receiver collects
 * state, error and now-playing broadcasts in order, and states() reduces them to the sequence of
 * state names. Further tests cover playing from a registered cache file, repeat modes, error
 * recovery, and the path where the playlist first has to be loaded or expanded by another service
 * before playback starts.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * ShadowMediaPlayer never fetches these addresses, so nothing has to listen on that port for
     * playback to work.
     */
    private static final String A = "http://localhost:8765/a.wav";
    private static final String B = "http://localhost:8765/b.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds all three broadcast kinds in arrival order; tests pick states out with states() or
     * read the last entry for errors.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created once per test; every send goes through this same controller and
        // instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        String[] uris = {A, B};
        // The playlist id is also the class name that the notification's content intent opens, as
        // the first test checks.
        playlist = new Playlist.Builder("Audio456900", null).addTracks(uris, new String[]{"Track A", "Track B"},
            uris, new String[]{"file", "file"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * Idling after each start lets preparation finish and the resulting state broadcasts arrive
     * before the test asserts; an index of -1 is sent where the test does not pick a track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // Advances the main looper by the full one-second duration, so the player's completion
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Keeps only state-change broadcasts and drops error and now-playing ones, so the lists hold
     * names such as "Preparing" and "Playing".
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playGoesThroughPreparingToPlaying() {
        assertTrue(service.isStopped());
        send(AudioService.ACTION_PLAY, 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // The first broadcast carries the now-playing text, and index 1 selects the second title.
        assertEquals("Track B", received.get(0).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // With no cache registered, the track is played by streaming its address.
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Audio456900", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws IOException {
        NetworkChecker.setContext(context);
        // The cache file needs to exist but may be empty, since the shadow player never reads it.
        AudioCacheMap cache = new AudioCacheMap(null);
        java.io.File file = new java.io.File(cache.createPath(B));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath(B, file.getPath());
        cache.setDownloaded(B, true);
        // The service looks up the cache under this name; the finally block registers null so
        // later tests stream again.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(AudioService.ACTION_PLAY, 1);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void pauseThenPlayResumes() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        send(AudioService.ACTION_PLAY, -1);

        // Resuming goes from Paused straight to Playing with no second Preparing, and the track
        // index is unchanged.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void endOfLastTrackStopsWhenRepeatIsOff() {
        send(AudioService.ACTION_PLAY, 1);
        playToEnd();
        assertTrue(service.isStopped());
        // With repeat off, the last track's end stops playback and leaves the index on that track.
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void endOfLastTrackWrapsWhenRepeatingAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 1);
        playToEnd();
        assertTrue(service.isPlaying());
        // Repeating all wraps from the last index, 1, back to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackPlaysItAgainWhenRepeatingOne() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 0);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        // Repeating one replays the same index from position 0.
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void trackThatFailsGivesErrorAndNextRequestWorks() {
        // Makes setting B as the data source throw, so playback fails before it prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreachable"));
        send(AudioService.ACTION_PLAY, 1);

        assertTrue(service.isStopped());
        // One failed attempt leaves retryCount at 1, and the last broadcast is the error, with a
        // message.
        assertEquals(1, service.retryCount);
        Intent error = received.get(received.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertNotNull(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());
        // A good request afterwards plays and resets retryCount to 0.
        assertEquals(0, service.retryCount);
    }

    @Test
    public void stopEndsPlaybackAndLeavesTheForeground() {
        send(AudioService.ACTION_PLAY, 0);
        send(AudioService.ACTION_STOP, -1);

        assertEquals("Stopped", states().get(states().size() - 1));
        assertFalse(service.isPrepared());
        // Once unprepared, the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The stop id matches the start id 1 that send always uses.
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    @Test
    public void downloadedTrackPlaysOnceItsPlaylistIsLoaded() {
        // With no playlist set, a PLAY request cannot start until the playlist named by its id
        // arrives.
        service.setPlaylist(null);
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio456900");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // The service fires the load intent it was given instead of playing, so the "load" service
        // is the next one started.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Delivering the loaded playlist resumes the pending request, which plays index 1 after
        // the looper runs.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void downloadedTrackPlaysOnceEachManagerHasExpandedItsList() throws Exception {
        AppHost.startContentServer(); // the lists' episodes come from its feed
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String screen : new String[]{"900", "903", "906", "914", "927"}) {
            String name = "Audio456" + screen;
            // Each screen has its own manager class, found by name as the package plus "Audio456"
            // plus the screen number plus "_PlaylistManager".
            Class<?> manager = Class.forName(AudioService.class.getPackage().getName() + "." + name + "_PlaylistManager");
            // The list to expand has no tracks yet: the expansion adds them from the resources.
            Method set = manager.getDeclaredMethod(screen.equals("906") || screen.equals("927")
                ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class);
            // Screens 906 and 927 take the empty playlist through setLoadedPlaylist; the others
            // take it through setCurrentPlaylist.
            set.invoke(null, new Playlist.Builder("expand" + screen, null).build());
            Intent expand = new Intent("com.telsaria.jennieefjfbjhghgfv." + name + ".PlaylistManager.action.EXPAND", null, context, manager);
            for (String[] array : arrays) {
                // Each array is looked up by a name such as Audio456900_track_files, and its
                // resource id is passed in the matching _RES_ID extra.
                expand.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra." + array[0] + "_RES_ID",
                    context.getResources().getIdentifier(name + "_track_" + array[1], "array", context.getPackageName()));
            }
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
            intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "expand" + screen);
            intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 0, expand, PendingIntent.FLAG_IMMUTABLE));
            controller.withIntent(intent).startCommand(0, 1);
            // Runs the expand service that the PLAY request started through its pending intent.
            new AppHost().runStartedServices();
            // Clears the manager's playlist so the next screen begins without it.
            set.invoke(null, (Playlist) null);

            // Each assertion carries the screen's name, so a failure shows which manager broke.
            assertEquals(name, "expand" + screen, service.getPlaylist().id);
            assertEquals(name, 1, service.getPlaylist().getCurrentIndex());
            assertTrue(name, service.isPlaying());
        }
    }
}
