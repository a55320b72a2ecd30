/*
 * Drives the Audio456906 screen through Robolectric the way a user would, checking the screen
 * itself and the bound AudioService and AudioCacheService. Every track is shadowed as two minutes
 * long. launch() starts the screen from its launcher entry, and helpers settle the host after each
 * action so the services and background lookups can answer. Lists saved under the screen's file
 * name replace the bundled expansion, so tests can set the rows. Some tests hold AsyncTask lookups
 * on their own executor to cancel or rotate the screen mid-lookup. The last tests feed intents to
 * the playlist manager and check its broadcasts and recorded status.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio456906Test {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String X = "com.telsaria.jennieefjfbjhghgfv.";
    /**
     * The remote file row on the content server, used as a uri in saved lists and as a metadata
     * key.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private ActivityController<Audio456906> controller;
    private Audio456906 activity;
    private AudioService player;
    private AudioCacheService cache;

    @Before public void setUp() throws Exception {
        AppHost.startContentServer();
        // Every track lasts two minutes and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Services are bound before the screen starts, so the screen connects to these instances.
        player = host.bindable(AudioService.class);
        cache = host.bindable(AudioCacheService.class, new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After public void tearDown() {
        // Always runs when a screen was launched. A test that destroyed its screen launches again
        // before ending, so the controller always refers to a live screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
    }

    private void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio456906.class.getName());
        controller = Robolectric.buildActivity(Audio456906.class, intent).setup();
        activity = controller.get();
        // 100 ms lets the playlist manager deliver the list.
        host.settle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // Measured and laid out at 1080×4000 so the rows exist. Rows are then found by adapter
        // position rather than by child index.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowCount() {
        // Reads the adapter only, so no layout is needed.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle(50);
    }

    /** The labels of a row's context menu, as a long press shows them. */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The entry of a row's context menu with this label, or null. */
    private MenuItem entry(int position, int label) {
        // Built fresh on each call, so entries follow the row's current cache and playing state.
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(label).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // Null means the row does not offer that entry, which tests use to check what is offered.
        return null;
    }

    /** Picks an entry of a row's context menu; choose also lets the services run. */
    private void select(int position, int label) {
        // Does not settle. Some tests must catch a state, such as a queued download or a pending
        // lookup, before the services move on.
        MenuItem item = entry(position, label);
        assertNotNull(activity.getString(label), item);
        activity.onContextItemSelected(item);
    }

    private void choose(int position, int label) throws Exception {
        select(position, label);
        host.settle(50);
    }

    /** The options menu, as the toolbar holds it. */
    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) throws Exception {
        // The toolbar's item, so handlers read and set the same checked state the tests check
        // later.
        MenuItem item = optionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        host.settle(50);
    }

    @Test public void opensWithTheExpandedListAndNoTrack() throws Exception {
        launch();
        assertEquals("Audio 456906", activity.getSupportActionBar().getTitle().toString());
        assertEquals(5, rowCount());
        assertEquals("Sample tone", rowTitle(0));
        assertEquals("Episode 1", rowTitle(3));
        assertEquals("No track", text(R.id.track_title));
        // Before any track is chosen, the total reads "0:00" and the play button shows.
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertTrue(app.getFileStreamPath("Audio456906_playlist.json").exists());
    }

    @Test public void playsPausesSkipsSeeksAndFollowsTheRepeatMode() throws Exception {
        launch();
        row(1).performClick();
        host.settle(50);
        assertEquals("Remote track", text(R.id.track_title));
        // 120000 ms shows as "2:00".
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user seek to 61000 ms shows as "1:01". Two seconds of looper time later the elapsed
        // time must have moved on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.settle(50);
        assertEquals("1:01", text(R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("1:01", text(R.id.time_current));

        // Repeat one: the end of the track plays it again; repeat off then moves on.
        click(R.id.indicator_repeat);
        // Sixty seconds from about 1:03 passes the 2:00 end. With repeat-one, the same row (index
        // 1) plays again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        // Two more presses move repeat to all and then to off. 120 s later the track has ended and
        // the next row, the live stream, plays.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
        host.settle(50);
        assertEquals("Live stream", text(R.id.track_title));
        // The service's list follows the shuffle button too, so the next end picks a shuffled track.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());

        // The stop entry empties the title line and brings back the play button.
        option(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test public void shuffleAndRepeatCycleWithToastsAndAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The toast and icon expected after each of three presses. Repeat-all and repeat-off share
        // one icon, so only the toast tells them apart.
        String[] repeats = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeats[i], ShadowToast.getTextOfLatestToast());
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // Set through the menu, then the screen is destroyed and launched again to check that both
        // modes were kept.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        launch();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // The restored shuffle mode is off, so one press turns it on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    private static Dialog lastDialog() {
        // The newest dialog shown, including ones since closed. Calling it with none shown throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.get(shown.size() - 1);
    }

    /** The text of a view in the track-info dialog, once the lookup has answered; null if hidden. */
    private String dialogText(int id) throws Exception {
        // Waits up to 200 rounds of 20 ms for an AlertDialog to replace the progress dialog, then
        // reads whatever dialog is newest.
        for (int i = 0; (i < 200) && !(lastDialog() instanceof AlertDialog); i++) {
            host.settle(20);
        }
        TextView view = lastDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test public void trackInfoShowsStreamStatusAndFileTagsAndCanBeCancelled() throws Exception {
        // Tags are keyed by a DataSource built from the URL with no headers, matching how the
        // screen's lookup asks for them.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        // The stream's title view starts with its title and a blank line. Its status text is
        // checked after, with listeners and bitrate on their own lines.
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream\n\n"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online\nListeners: "));
        assertTrue(status, status.contains("\nBitrate: "));
        lastDialog().dismiss();

        choose(1, R.string.audio_context_menu_track_info);
        // The remote file has no title tag, so its track title is shown, along with the registered
        // artist and year.
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        lastDialog().dismiss();

        // Cancelling the progress dialog stops the lookup, held back here as a slow server
        // would: no info dialog follows.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        select(1, R.string.audio_context_menu_track_info);
        Dialog progress = lastDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.settle(50);
        // The held lookup runs only after the cancel has been processed.
        lookups.runAll();
        host.settle(50);
        // The progress dialog is still the newest dialog, so no info dialog was opened.
        assertSame(progress, lastDialog());
    }

    /** A list of (uri, title, type) tracks as the screen builds it, to save as an earlier run would. */
    private static Playlist list(String... tracks) {
        // Splits flat (uri, title, type) triples into columns. For
        // ("u1","T1","file","u2","T2","asset"), columns[0] is {"u1","u2"}, columns[1] is
        // {"T1","T2"} and columns[2] is {"file","asset"}. The argument count must be a multiple of
        // three.
        String[][] columns = new String[3][tracks.length / 3];
        for (int i = 0; i < tracks.length; i++) {
            columns[i % 3][i / 3] = tracks[i];
        }
        Playlist.Builder builder = new Playlist.Builder(Audio456906.class.getName(), null);
        builder.folder = "Audio456906/playlist_884008_686881_456906";
        // The titles are passed twice, so each track's description equals its title.
        return builder.addTracks(columns[0], columns[1], columns[1], columns[2]).build();
    }

    private void save(Playlist list) throws Exception {
        // The file name the screen loads at start, so a saved list replaces the bundled expansion
        // while it is fresh.
        new Playlist.PlaylistLoader(list).writeFile(app, "Audio456906_playlist.json");
    }

    private String shared() {
        // Each call consumes the next started activity, which must be a send intent. Its text is
        // returned.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test public void sharesTheTrackPlayingAndARowWithItsDetails() throws Exception {
        Playlist saved = list(REMOTE, "Remote track", "file", "sample.wav", "Sample tone", "asset");
        // Album and network are set only on the saved remote track, and the row share shows them
        // in parentheses.
        saved.getItem(0).album = "Album";
        saved.getItem(0).network = "Net";
        save(saved);
        launch();
        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track (Album, Net) " + REMOTE, shared());
        choose(1, R.string.audio_context_menu_share);
        // The asset row has no URL, so its share is the title alone.
        assertEquals("Listening to Sample tone", shared());
        row(0).performClick();
        host.settle(50);
        option(R.id.share);
        // Sharing the playing track from the options menu gives its title and URL, without the
        // album and network.
        assertEquals("Listening to Remote track " + REMOTE, shared());
    }

    @Test public void refreshExpandsUnderTheSpinnerAndSavesTheList() throws Exception {
        // A fresh one-track list, so the launch loads it and shows a single row.
        save(list(REMOTE, "Saved track", "file"));
        launch();
        assertEquals(1, rowCount());
        assertEquals("Saved track", rowTitle(0));

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Right after the tap, the refresh item's action view, the spinner, is expanded. It
        // collapses once the expansion has run.
        assertTrue(refresh.isActionViewExpanded());
        host.settle(100);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rowCount());
        assertEquals("Episode 2", rowTitle(4));
        // Reads the file back to check that the refresh saved all five expanded tracks, not only
        // that it showed them.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.readFile(app, "Audio456906_playlist.json");
        assertEquals(5, saved.createPlaylist(app).size());
    }

    @Test public void aStreamWhoseStatusPageFailsShowsItsBasicInfoAndIsNotAskedAgain() throws Exception {
        // A one-element array serves as a counter the handler lambda can change.
        int[] asked = {0};
        // Loopback on a port the system picks. Every path answers 404 with no body.
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            // A saved one-row list whose stream points at this failing server.
            save(list("http://localhost:" + station.getAddress().getPort() + "/stream", "Station", "stream"));
            launch();
            for (int i = 0; i < 2; i++) {
                choose(0, R.string.audio_context_menu_track_info);
                assertEquals("Station", dialogText(R.id.title_text));
                // The description equals the title because list() passes the titles as
                // descriptions.
                assertEquals("Station", dialogText(R.id.description_text));
                assertNull(dialogText(R.id.shoutcast_text));
                lastDialog().dismiss();
            }
            // Two info lookups made a single request, so the failure was remembered for the second
            // one.
            assertEquals(1, asked[0]);
        } finally {
            station.stop(0);
        }
    }

    @Test public void setsARingtoneAfterThePermissionStepsAndRefusesTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        String writeSettings = AppOpsManager.OPSTR_WRITE_SETTINGS, storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The app-op is refused by its string name, so the screen first asks the user.
        appOps.setMode(writeSettings, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        choose(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) lastDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Agreeing opens the system write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it in the settings screen, then the storage permission.
        appOps.setMode(writeSettings, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // The grant goes to the shadow and to the screen's callback, as the system does both.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The tone is set by a started SetRingtoneService. Its intent carries the track, the
        // ringtone type and the folder of the screen's list.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Sample tone", ((AudioItem) set.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio456906/playlist_884008_686881_456906", set.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));

        choose(2, R.string.audio_context_menu_alarm_sound);
        // The stream row (2) is refused with a toast, and no service is started.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 20 ms, then a final check that fails the test if done still does not
        // hold.
        for (int i = 0; (i < 200) && !done.getAsBoolean(); i++) {
            host.settle(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test public void cachesFromTheRowMenuAndSyncsOnReturn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String episode1 = "http://localhost:8765/podcast/episode1.wav";
        String episode2 = "http://localhost:8765/podcast/episode2.wav";
        launch();
        // Rows 0 (asset) and 2 (stream) have no download entry.
        assertNull(entry(0, R.string.audio_context_menu_download));
        assertNull(entry(2, R.string.audio_context_menu_download));
        choose(1, R.string.audio_context_menu_download);
        // The download finishes and the cached file exists at the path the cache reports for the
        // uri.
        await(() -> cache.isInCache(REMOTE));
        File file = new File(cache.getCachedPath(REMOTE));
        assertTrue(file.exists());
        // Once the track is cached, its row no longer offers a download.
        assertNull(entry(1, R.string.audio_context_menu_download));
        choose(1, R.string.audio_context_menu_delete_download);
        await(() -> !cache.isInCache(REMOTE));
        assertFalse(file.exists());

        // Download-and-play waits for the file and then plays it from the cache.
        choose(3, R.string.audio_context_menu_download_and_play);
        await(() -> "Episode 1".equals(text(R.id.track_title)));
        assertTrue(cache.isInCache(episode1));

        select(4, R.string.audio_context_menu_download);
        // Only the main looper runs, not the host's services, so the second episode stays QUEUED
        // and can still be cancelled.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(episode2).state);
        select(4, R.string.audio_context_menu_cancel_download);
        // Cancelling starts the download service with the CANCEL action and the uri to stop.
        assertNotNull(shadowOf(app).getNextStartedService());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(episode2, cancel.getStringExtra(X + "extra.FROM_URI"));

        row(1).performClick();
        host.settle(50);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A seek to 61000 ms followed by start over must bring the elapsed time back to "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        choose(1, R.string.audio_context_menu_start_over);
        assertEquals("0:00", text(R.id.time_current));

        // Back on the screen, the records follow the files and the player.
        cache.setItemState(episode2, CacheItem.CacheState.PLAYING);
        assertTrue(new File(cache.getCachedPath(episode1)).delete());
        controller.pause().stop().restart().resume();
        // The sync stops the stale PLAYING record, drops the in-cache flag of the deleted file,
        // and marks the remote track, which is playing uncached, as STREAMING.
        await(() -> cache.getItem(episode2).state == CacheItem.CacheState.STOPPED);
        assertFalse(cache.isInCache(episode1));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(REMOTE).state);
    }

    @Test public void rotationKeepsTheTrackInfoDialogAndTheTitleLine() throws Exception {
        launch();
        row(0).performClick();
        host.settle(50);
        // Row 0 plays while the info dialog is opened for row 1, so the title line and the dialog
        // name different tracks.
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Remote track", dialogText(R.id.title_text));
        RuntimeEnvironment.setQualifiers("+land");
        // A landscape configuration change recreates the screen, so the activity is read again.
        controller.configurationChange();
        activity = controller.get();
        host.settle(100);
        assertEquals("Sample tone", text(R.id.track_title));
        // A device brings a managed dialog back by creating and preparing it again from the saved
        // state; Robolectric's showDialog keeps dialogs out of that state, so the test takes
        // this step itself.
        activity.showDialog(2);
        Dialog restored = lastDialog();
        assertSame(activity, restored.getOwnerActivity());
        assertEquals("Remote track", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    @Test public void rotationDuringAnAssetLookupGoesOnWithIt() throws Exception {
        launch();
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected rather than run, so the screen can be recreated while one is
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        select(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // As a device does, the progress dialog is brought back before the list is loaded again.
        int held = lookups.size();
        activity.showDialog(3);
        // The lookup queued after the progress dialog was restored is run, and the info dialog it
        // opens shows the asset's title.
        lookups.get(held).run();
        assertEquals("Sample tone", dialogText(R.id.title_text));
    }

    @Test public void recreatedWhileTheManagerIsBusyShowsTheListItHolds() throws Exception {
        launch();
        // The status a running expansion leaves until it ends.
        app.getSharedPreferences(X + "Audio456906.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        activity = controller.get();
        // With the recorded status still reporting an expansion, the recreated screen shows the
        // five tracks the manager holds.
        assertEquals(5, rowCount());
    }

    @Test public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        save(list(REMOTE, "Saved track", "file"));
        File saved = app.getFileStreamPath("Audio456906_playlist.json");
        // Backdated 25 hours, older than a day, so the launch expands the bundled arrays instead
        // of loading the single saved row.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        launch();
        assertEquals(5, rowCount());
        assertEquals("Sample tone", rowTitle(0));
    }

    private Intent managerIntent(String action) {
        // Action names include the screen segment, while extra names do not. Every intent here
        // uses "expanded.json".
        return new Intent(X + "Audio456906.PlaylistManager.action." + action, null, app, Audio456906_PlaylistManager.class)
                .putExtra(X + "PlaylistManager.extra.FILENAME", "expanded.json");
    }

    @Test public void managerSavesAnExpansionWithItsFolderAndACancelEndsItsLaterWork() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(X + "Audio456906.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records each broadcast's suffix, followed by its STATUS extra when one is present.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "PlaylistManager.extra.STATUS");
                heard.add(intent.getAction().replace(X + "Audio456906.PlaylistManager.broadcast.", "") + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.folder = "Audio456906/playlist_884008_686881_456906";
        seed.id = Audio456906.class.getName();
        // A seed list with the screen's id and folder, given to the manager so the expansion can
        // be checked to keep the folder.
        Audio456906_PlaylistManager.setLoadedPlaylist(seed.build());
        Intent expand = managerIntent("EXPAND")
                .putExtra(X + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio456906_track_files)
                .putExtra(X + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456906_track_titles)
                .putExtra(X + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456906_track_descriptions)
                .putExtra(X + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456906_track_types)
                .putExtra(X + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio456906_PlaylistManager manager = Robolectric.buildIntentService(Audio456906_PlaylistManager.class, expand).create().get();
        // Run directly on this thread. The idle then delivers the local broadcasts, which are
        // posted to the main looper.
        manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        // The expansion is announced, then the save, because SAVE_AFTER_EXPANDING is true.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio456906_PlaylistManager.readStatus(manager));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.readFile(app, "expanded.json");
        assertEquals(5, saved.createPlaylist(app).size());
        assertEquals(seed.folder, saved.createPlaylist(app).folder);

        heard.clear();
        // Overwrites the saved list with a single "{", which cannot be parsed, so the load reports
        // NOT_LOADED with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("expanded.json", 0)) {
            out.write('{');
        }
        manager.onHandleIntent(managerIntent("LOAD"));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);

        heard.clear();
        // The cancel arrives through onStartCommand, and the load handled after it reports an
        // error with CANCELLED_LOADING.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 2);
        manager.onHandleIntent(managerIntent("LOAD"));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        // The expansion handled after that ends as CANCELLED_EXPANDING and never announces an
        // expanded list.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456906_PlaylistManager.readStatus(manager));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
