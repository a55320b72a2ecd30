/*
 * Drives the Audio456903 screen the way a user would, through Robolectric, and checks the results
 * on the screen, in the bound AudioService player and in the AudioCacheService cache. The screen's
 * own playlist manager is then driven by hand. setUp starts the content server and binds both
 * services before any test runs. launch() fills controller and activity, and every helper assumes
 * it has already run. Each UI helper ends with host.settle so that background work and the
 * services finish before the assertions read anything. The manager tests skip the screen and feed
 * intents to one service instance in order, reading back the status it records.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of Audio456903 as a user does them, the screen started from its launcher entry with the
 * content server up, then the rules they rest on in the screen and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456903Test {

    /**
     * Prefix of the manager's action and broadcast names. It ends in a dot, so cutting it off
     * "…PlaylistManager.broadcast.PLAYLIST_LOADED" leaves "broadcast.PLAYLIST_LOADED", which is
     * the form the refresh test compares.
     */
    private static final String MANAGER = "com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.";
    /**
     * Prefix of the manager's extra names. Unlike MANAGER, it has no screen segment, so one set of
     * extra names is read by the manager for any screen.
     */
    private static final String EXTRA = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts the content server, binds services and runs pending work. Tests call settle(ms) after
     * an action so its effects are visible before they assert.
     */
    private final AppHost host = new AppHost();
    /**
     * Null until launch() runs; tearDown uses that to tell whether a screen exists.
     */
    private ActivityController<Audio456903> controller;
    private Audio456903 activity;
    private AudioCacheService cache;
    private AudioService player;
    /**
     * Shared by every launch. launch() copies it, so an extra added between launches, such as
     * AutoPlayTrack, reaches only later starts.
     */
    private final Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() throws Exception {
        // The server must be up before the screen starts, because remote rows and the live stream
        // point at it.
        AppHost.startContentServer();
        launchIntent.setClassName(app, Audio456903.class.getName());
        // Every data source reports a 3000 ms duration and no prepare delay. That makes totals
        // read "0:03", and letting 3500 ms pass always runs a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The cache is bound with its START action intent; the player below is bound without one.
        cache = host.bindable(AudioCacheService.class, new Intent(
            "com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, app, AudioCacheService.class));
        player = host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        // The screen's receivers sit on the process-wide LocalBroadcastManager until it stops.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The host goes last, after the screen has let go of its services.
        host.destroy();
    }

    /** Starts the screen from its launcher entry and lets its playlist arrive. */
    private void launch() throws Exception {
        // setup() runs the whole create-to-resume sequence. Each call takes a fresh copy of
        // launchIntent.
        controller = Robolectric.buildActivity(Audio456903.class, new Intent(launchIntent)).setup();
        activity = controller.get();
        // Gives the playlist manager time to expand or load the list and hand it to the screen.
        host.settle(300);
    }

    private RecyclerView list() {
        // The list is measured and laid out by hand so the RecyclerView creates its children. At
        // 480×2000 every row fits unscrolled, so child index equals adapter position.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches from the content root, so the id is found anywhere in the screen's layout.
        return text(activity.findViewById(android.R.id.content), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // 100 ms lets the player service answer before the screen's text or icons are read.
        host.settle(100);
    }

    private void tapRow(int position) throws Exception {
        list().getChildAt(position).performClick();
        host.settle(100);
    }

    /** The options menu, which the support toolbar holds. */
    private Menu menu() {
        // The support Toolbar owns the options menu, so items and their checked state are read
        // from it rather than from the activity.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) throws Exception {
        // Calls the handler directly with the item, as a tap on the menu entry would.
        activity.onOptionsItemSelected(menu().findItem(id));
        host.settle(100);
    }

    /** Lets the player's clock run. */
    private void play(long millis) throws Exception {
        // Advances the main looper's clock, which the shadowed media player uses as its playback
        // clock. The settle afterwards lets the screen's progress updates land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle(50);
    }

    @Test
    public void opensWithItsTitleTheExpandedListAndNoTrack() throws Exception {
        launch();
        assertEquals("Audio 456903", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = list();
        // The launch expands the bundled track arrays into five rows, from "Sample tone" at row 0
        // to "Episode 2" at row 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Sample tone", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Episode 2", text(list.getChildAt(4), R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
        // After the first expansion the screen leaves its list saved under this file name; later
        // tests read it back.
        assertTrue(activity.getFileStreamPath("Audio456903_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsStopsAndSeeksThroughTheService() throws Exception {
        launch();
        tapRow(1);
        assertEquals("Remote track", text(R.id.track_title));
        // The 3000 ms duration set in setUp shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(player.isPlaying());
        // Only the tapped row shows the current-track marker.
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.row_current).getVisibility());
        // One second of playback moves the elapsed time to "0:01".
        play(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Sends the listener a user change to 2000 ms, as dragging the thumb would. The player
        // should seek there: 2000 / 1000 = 2 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle(50);
        assertEquals(2, player.getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        // From row 1, next moves to row 2 ("Live stream") and prev returns to row 1.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", text(R.id.track_title));

        option(R.id.stop);
        assertTrue(player.isStopped());
        // After a stop the title line is empty, not the "No track" shown before anything has
        // played.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    private int icon(int id) {
        // The resource id the indicator's drawable was inflated from, which tells repeat-one apart
        // from the other repeat icons.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Leaves the screen as a user does, and starts it again. */
    private void relaunch() throws Exception {
        // Leaves the screen the whole way down, so only state the screen or the services persisted
        // carries over to the next launch.
        controller.pause().stop().destroy();
        host.settle(100);
        launch();
    }

    @Test
    public void shuffleAndRepeatCycleFollowTheTrackEndAndAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // With repeat-one, the 3000 ms remote track reaches its end within 3500 ms and starts
        // again instead of moving on.
        option(R.id.repeat_mode_single);
        tapRow(1);
        play(3500);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(player.isPlaying());
        option(R.id.repeat_mode_off);
        // Row 4 is the last row. With repeat off, reaching its end leaves the player stopped.
        tapRow(4);
        play(3500);
        assertTrue(player.isStopped());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        // Shuffle and repeat-all are set through the menu and must survive the screen being
        // destroyed and started again.
        relaunch();
        // Rebuilds the menu so its checked items reflect the modes the new screen restored.
        activity.invalidateOptionsMenu();
        host.settle(50);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // The restored shuffle mode also reaches the player service's playlist, not just the menu.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
    }

    /** The row's context menu, as a long press builds it. */
    private Menu rowMenu(int position) {
        // Builds the context menu the way a long press does, by letting the row's view fill a
        // fresh menu. Each call reflects the row's current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, int titleRes) throws Exception {
        Menu menu = rowMenu(position);
        // Entries are matched by their label text, because the offered entries change with the
        // track's cache and playing state.
        int index = titles(menu).indexOf(activity.getString(titleRes));
        assertTrue(activity.getString(titleRes) + " not offered", index >= 0);
        // Does not settle. Callers wait through info or await, or settle themselves, before
        // reading results.
        activity.onContextItemSelected(menu.getItem(index));
    }

    /** Lets background work and the services run until done holds (at most 10 s). */
    private void await(BooleanSupplier done) throws Exception {
        // A real wall-clock deadline of 10 s. The download and lookup threads run outside the
        // looper, so they finish only with real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(20);
        }
    }

    /** The open track-info dialog's text of the view id, or null when it is hidden. */
    private String info(int id) throws Exception {
        // The newest dialog may still be the progress dialog while the lookup runs. Only a shown
        // AlertDialog means the info has arrived.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsFileTagsAndFallsBackToTheTrackTitle() throws Exception {
        // A file row served by the content server. Its tags are keyed by this exact URL string.
        String remote = "http://localhost:8765/tracks/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Song", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        // No album tag was registered, so that view stays hidden and the helper returns null.
        assertEquals(null, info(R.id.album_text));
        // The description comes from the track list, not from the file's tags.
        assertEquals("A file on the content server", info(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // The bundled tone has no tags: the track's own title, and no artist.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Sample tone", info(R.id.title_text));
        assertEquals(null, info(R.id.artist_text));
    }

    @Test
    public void liveStreamInfoShowsItsStatus() throws Exception {
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        // The title view of a stream holds the title, a blank line, then more text. Only the start
        // is fixed.
        assertTrue(info(R.id.title_text).startsWith("Live stream\n\n"));
        // The content server answers the status lookup, so the status text starts with the online
        // state and the listener count, and later includes the bitrate.
        assertTrue(info(R.id.shoutcast_text).startsWith("Status: online\nListeners: "));
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: "));
    }

    @Test
    public void cancelStopsTheLookupAndAFailedStatusPageIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 makes the system pick a free port, which is read back through getAddress when the
        // stream URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                Thread.sleep(500); // slow enough to cancel the lookup
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // A saved list, as the playlist manager wrote it, whose stream's server has no status page.
            String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
            // A one-track list made of the stream alone. Its arrays give, in order, the uris,
            // titles, descriptions and types.
            Playlist saved = new Playlist.Builder(Audio456903.class.getName(), null).addTracks(new String[]{stream},
                new String[]{"Bad radio"}, new String[]{"No status here"}, new String[]{"stream"}).build();
            // Written under the name the screen loads from, so the launch reads this list instead
            // of expanding the bundled one; hence the single row.
            new Playlist.PlaylistLoader(saved).writeFile(app, "Audio456903_playlist.json");
            launch();
            assertEquals(1, list().getAdapter().getItemCount());

            choose(0, R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Cancelled while the status request is still waiting out its 500 ms.
            progress.cancel();
            host.settle(1000);
            assertFalse(progress.isShowing());
            // A full second after the cancel, the progress dialog is still the newest dialog, so
            // no info dialog followed the cancelled lookup.
            assertEquals(progress, ShadowDialog.getLatestDialog());

            int fetchedOnce = 0;
            // Two lookups in a row. The first records the fetch count (for example 1), and the
            // second must leave it unchanged, so a failed status page is not requested again.
            for (int i = 0; i < 2; i++) {
                choose(0, R.string.audio_context_menu_track_info);
                assertEquals("Bad radio", info(R.id.title_text));
                assertEquals("No status here", info(R.id.description_text));
                // With no status to show, the stream's status view is hidden and only the title
                // and description appear.
                assertEquals(null, info(R.id.shoutcast_text));
                ShadowDialog.getLatestDialog().dismiss();
                fetchedOnce = (i == 0) ? fetches.get() : fetchedOnce;
            }
            assertTrue(fetchedOnce > 0);
            assertEquals(fetchedOnce, fetches.get());
        } finally {
            // Stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionStepsAndRefusesAStream() throws Exception {
        // The ringtone path requires mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app-op is refused at first, so the screen must ask the user before
        // doing anything else.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        choose(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Agreeing to the request sends the user to the system write-settings screen, started for
        // a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(20);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows the setting, and the result comes back to the screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // With the setting allowed, the screen asks next for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow and also reported to the screen's callback, as the
        // system does both.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle(200);
        // 200 ms lets the work that sets the tone finish and post its toast.
        assertEquals("Sample tone is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Row 2 is the live stream. It is refused with a toast before any permission step.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    private String shared() {
        // Each call consumes the next activity started. The shares below are read in the order
        // they were made.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
        launch();
        option(R.id.share);
        // With nothing playing, the share names only the app.
        assertEquals("Listening to Audio", shared());
        tapRow(1);
        option(R.id.share);
        // A playing remote track is shared with its title and URL.
        assertEquals("Listening to Remote track http://localhost:8765/tracks/remote.wav", shared());
        choose(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2 http://localhost:8765/podcast/episode2.wav", shared());
        choose(0, R.string.audio_context_menu_share);
        // The bundled tone has no URL to share, so only its title is sent.
        assertEquals("Listening to Sample tone", shared());
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpandingAndTheNextStartLoadsTheSavedList() throws Exception {
        // Collects the manager's broadcasts in arrival order, without their prefix.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // An intent filter must list every category the intent carries, so DEFAULT is listed to
        // match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(MANAGER.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        launch();
        // With no saved list, the first start expands the bundled arrays and never reports a load.
        assertEquals("[broadcast.PLAYLIST_EXPANDED]", results.toString());
        // Time stamp of the list the first start saved, compared against after the refresh.
        long saved = activity.getFileStreamPath("Audio456903_playlist.json").lastModified();

        // Called without settling, so the spinner can be seen while the expansion is still
        // running.
        activity.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        // A real wait of over a second, so a rewritten file gets a time stamp later than the first
        // save.
        Thread.sleep(1100);
        host.settle(300);
        // Once the expansion ends, the spinner collapses and the list still holds five rows.
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(activity.getFileStreamPath("Audio456903_playlist.json").lastModified() > saved);

        relaunch();
        // The broadcasts build up: the first start expanded, the refresh expanded again, and the
        // new start loaded the saved file.
        assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_LOADED]", results.toString());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Episode 1", text(list().getChildAt(3), R.id.row_title));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void rotationKeepsTheOpenTrackInfoAndTheTitleLine() throws Exception {
        launch();
        tapRow(1);
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Sample tone", info(R.id.title_text));
        // Recreating the screen replaces the activity object, so activity must be read again from
        // the controller.
        controller.recreate();
        activity = controller.get();
        host.settle(300);
        assertEquals("Remote track", text(R.id.track_title));
        // The info dialog for row 0 is back after the recreate, while the title line still names
        // the track the player holds.
        assertEquals("Sample tone", info(R.id.title_text));
        assertEquals("A one-second tone bundled with the app", info(R.id.description_text));
    }

    @Test
    public void cacheEntriesDownloadPlayCancelDeleteAndStartOverAndTheSyncFollowsFilesAndPlayer() throws Exception {
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String episode = "http://localhost:8765/podcast/episode1.wav";
        launch();
        // The asset row (0) and the stream row (2) offer no download. The remote file row (1)
        // offers download-and-play, download and play.
        assertFalse(titles(rowMenu(0)).contains("Download"));
        assertFalse(titles(rowMenu(2)).contains("Download"));
        assertTrue(titles(rowMenu(1)).containsAll(Arrays.asList("Download and play", "Download", "Play")));

        // Starting a download changes that row's menu to offer a cancel.
        choose(1, R.string.audio_context_menu_download);
        assertTrue(titles(rowMenu(1)).contains("Cancel download"));
        choose(1, R.string.audio_context_menu_cancel_download);
        // Started services are read in order: first the download request, which has no action,
        // then the cancel request.
        assertEquals(null, shadowOf(app).getNextStartedService().getAction());
        assertEquals("com.telsaria.jennieefjfbjhghgfv.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        choose(3, R.string.audio_context_menu_download_and_play);
        // Waits for the download to finish and playback to start.
        await(() -> player.isPlaying());
        assertEquals("Episode 1", text(R.id.track_title));
        // The episode plays from the cached file, not as a stream.
        assertFalse(player.isStreaming());
        // While a cached track plays, its row offers playback controls and deleting the download.
        assertTrue(titles(rowMenu(3)).containsAll(Arrays.asList("Pause", "Stop", "Start over", "Delete download")));
        play(2000);
        choose(3, R.string.audio_context_menu_start_over);
        host.settle(50);
        // After 2 s of playback, start over puts the position back at 0 s.
        assertEquals(0, player.getCurrentPosition() / 1000);
        choose(3, R.string.audio_context_menu_pause);
        host.settle(50);
        assertTrue(player.isPaused());
        choose(3, R.string.audio_context_menu_resume);
        host.settle(50);
        assertTrue(player.isPlaying());

        // The file goes behind the cache's back: the sync at the next start drops its flag.
        assertTrue(new File(cache.getCachedPath(episode)).delete());
        // Pausing, stopping and then restarting the screen is the return that makes it check its
        // cache records against the files.
        controller.pause().stop();
        host.settle(50);
        controller.restart().start().resume();
        // The sync clears only the in-cache flag of the deleted file. Its record stays, still
        // PLAYING, because the player holds the track.
        await(() -> !cache.isInCache(episode) && cache.getItem(episode).state == CacheItem.CacheState.PLAYING);

        choose(3, R.string.audio_context_menu_stop);
        host.settle(50);
        assertTrue(player.isStopped());
        // A second download of the same episode, now stopped, brings back the file and the flag.
        choose(3, R.string.audio_context_menu_download);
        await(() -> cache.isInCache(episode));
        choose(3, R.string.audio_context_menu_delete_download);
        await(() -> !cache.isInCache(episode));
        // Deleting the download removes the file at its cached path as well as the flag.
        assertFalse(new File(cache.getCachedPath(episode)).exists());
    }

    @Test
    public void autoPlayTrackStartsOnlyWhenThePlayerIsStopped() throws Exception {
        // AutoPlayTrack 1 makes the first launch start playing row 1 by itself.
        launchIntent.putExtra("AutoPlayTrack", 1);
        launch();
        assertTrue(player.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        launchIntent.putExtra("AutoPlayTrack", 3);
        // The second launch asks for row 3, but the player is already playing, so the current
        // track stays "Remote track".
        relaunch();
        assertEquals("Remote track", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void startOverAndAReloadedListFindTheTrackByItsUri() throws Exception {
        String remote = "http://localhost:8765/tracks/remote.wav";
        launch();
        // A saved resume position of 5000 ms for the remote track's uri.
        cache.setResumePosition(remote, 5000);
        choose(1, R.string.audio_context_menu_start_over);
        // Start over clears the position, and no record appears under the track's title, so
        // records are keyed by uri.
        assertEquals(0, cache.getItem(remote).resumePosition);
        assertFalse(cache.containsItem("Remote track"));

        tapRow(3);
        Playlist before = player.getPlaylist();
        option(R.id.refresh);
        // A refresh hands the player a new Playlist object.
        assertTrue(player.getPlaylist() != before);
        // The new list finds the playing track by its uri and keeps its index (3), its row marker
        // and its playback.
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list().getChildAt(3).findViewById(R.id.row_current).getVisibility());
        assertTrue(player.isPlaying());
    }

    /** The playlist manager as the system runs it: one instance handles the intents in turn. */
    private Audio456903_PlaylistManager manager;

    private String handle(String action, String file, boolean save) {
        // Each intent carries every extra the manager reads. The maximum age of 86400000 ms is 24
        // hours, and the four array ids name the bundled track resources.
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio456903_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456903_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456903_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456903_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456903_track_types);
        // CANCEL must go through onStartCommand, the way a start arrives from the system. Other
        // actions run straight through onHandleIntent on this thread, so their status is final on
        // return.
        if (action.equals("CANCEL")) {
            manager.onStartCommand(intent, 0, 1);
        } else {
            manager.onHandleIntent(intent);
        }
        // The status the manager recorded for the app, as an enum name.
        return Audio456903_PlaylistManager.getStatus(app).name();
    }

    @Test
    public void managerLoadsOnlyAFreshFile() throws Exception {
        manager = Robolectric.buildIntentService(Audio456903_PlaylistManager.class).create().get();
        // No file under the name yields NOT_FOUND.
        assertEquals("NOT_FOUND", handle("LOAD", "list.json", false));
        Playlist saved = new Playlist.Builder("id", null).addTracks(new String[]{"a.wav"}, new String[]{"A"},
            new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).writeFile(app, "list.json");
        // A file written just now is within the 24 h limit and loads, so its track becomes the
        // manager's current list.
        assertEquals("FRESH", handle("LOAD", "list.json", false));
        assertEquals("A", Audio456903_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // Backdated by two days, past the one-day limit, so the next load reports STALE.
        assertTrue(app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE", handle("LOAD", "list.json", false));
        // The load intent the manager builds itself, without the test's extras, reports the same
        // two-day-old file as FRESH.
        manager.onHandleIntent(Audio456903_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals(PlaylistStatus.FRESH, Audio456903_PlaylistManager.getStatus(app));
    }

    @Test
    public void managerExpandsKeepingIdAndFolderSavesWhenAskedAndStopsOnCancel() throws Exception {
        manager = Robolectric.buildIntentService(Audio456903_PlaylistManager.class).create().get();
        // A seed list with only a folder and an owner. It becomes the current list so the
        // expansion can be checked to keep both.
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.folder = "Audio456903/playlist_884008_686881_456903";
        seed.ownerClassName = Audio456903.class.getName();
        Audio456903_PlaylistManager.setCurrentPlaylist(seed.build());
        // Without SAVE_AFTER_EXPANDING the expansion is only reported and no file is written.
        assertEquals("EXPANDED", handle("EXPAND", "kept.json", false));
        assertFalse(app.getFileStreamPath("kept.json").exists());
        assertEquals("SAVED", handle("EXPAND", "kept.json", true));
        Playlist expanded = Audio456903_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        // The expanded list keeps the seed's owner as its id, and keeps its folder.
        assertEquals(Audio456903.class.getName(), expanded.id);
        assertEquals(seed.folder, expanded.folder);
        assertTrue(app.getFileStreamPath("kept.json").exists());

        // After a CANCEL, the next expansion and the next load both report a cancelled status, so
        // the cancel affects work handled later, not only the current task.
        handle("CANCEL", null, false);
        assertEquals("CANCELLED_EXPANDING", handle("EXPAND", "kept.json", true));
        assertEquals("CANCELLED_LOADING", handle("LOAD", "kept.json", false));
    }
}
