/*
 * Drives the launcher screen end to end under Robolectric. Each test launches the activity and
 * waits for the playlist manager to fill the list. It then acts through rows, buttons, the options
 * menu and the row context menu, and checks views, dialogs, toasts, started intents and the bound
 * audio and cache services. setUp clears static singletons and starts the content server before
 * every test, so no receivers or cache maps leak between tests. The last tests call the playlist
 * manager intent service directly and collect its local broadcasts in a list.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 456927 as its launcher entry starts it, with the content server as the remote host and
 * Robolectric's media player and metadata retriever as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio456927Test {

    /**
     * Every action and extra key is built from this prefix, so the concatenated strings must match
     * the app's keys exactly; a mismatch makes an extra read back as its default and a filter
     * match nothing.
     */
    private static final String PREFIX = "com.telsaria.jennieefjfbjhghgfv.";
    /**
     * Row 1's URI: it is the data-source key for the injected metadata, the cache key, and part of
     * the shared text, so it must equal the playlist's URI character for character.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote.wav";
    /**
     * Private file the playlist is saved to; writeList, the refresh test and the manager tests all
     * read or write this same name.
     */
    private static final String JSON = "Audio456927_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in every setUp; it owns the bound services and the settle loop that lets
     * background work and posts finish.
     */
    private AppHost host;
    private ActivityController<Audio456927> controller;
    private Audio456927 screen;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test in this JVM: the broadcast manager, with the receivers of earlier
        // tests, and the registry of cache maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this reset, a cache map filled by an earlier test would survive and isInCache
        // could already be true at launch.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Started before each test; the remote track, its metadata lookup and the stream status
        // page all depend on it answering.
        AppHost.startContentServer();
        // Every source lasts three seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AppHost();
        // The tests read player state through this reference, so isPlaying, isPaused and
        // getCurrentPosition reflect what the screen's buttons did.
        audio = host.bindable(AudioService.class);
        // The cache is bound with its START action; the download, cancel and sync tests query it
        // directly through this reference.
        cache = host.bindable(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Null in the manager tests, which never launch the screen.
        if (controller != null) {
            // The activity is taken down before the host, so its unbinding and receiver removal
            // run while the services still exist.
            controller.pause().stop().destroy();
        }
        host.destroy();
    }

    /**
     * setup() runs create, start, resume and visible. The list is filled asynchronously, so launch
     * polls until the adapter has rows.
     */
    private Audio456927 launch() throws Exception {
        controller = Robolectric.buildActivity(Audio456927.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio456927.class.getName()));
        screen = controller.setup().get();
        // The playlist manager loads or expands the list on its own.
        for (int i = 0; i < 300 && (list().getAdapter() == null || list().getAdapter().getItemCount() == 0); i++) {
            // At most 300 rounds of 50 ms, about 15 s; if the list never fills, the loop just ends
            // and the test's own assertions fail.
            host.settle(50);
        }
        // One more settle, so work posted after the list fills, such as the save after expanding,
        // has finished.
        host.settle(100);
        return screen;
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Scrolling only requests a layout, so the holder appears after the main looper runs the
     * posted pass. If it never appears within 50 tries, holder.itemView throws and the test fails.
     */
    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 50 && holder == null; i++) {
            // The first try skips the sleep; later tries wait 20 ms each, about 1 s in all.
            Thread.sleep(i == 0 ? 0 : 20);
            shadowOf(Looper.getMainLooper()).idle();
            holder = list().findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    private String rowTitle(int position) throws Exception {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean rowIsCurrent(int position) throws Exception {
        // The row_current marker is the only per-row sign of which track the player holds.
        return row(position).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        // The settle lets the service command and the resulting UI update land before the caller
        // asserts.
        screen.findViewById(id).performClick();
        host.settle(100);
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) throws Exception {
        // The selection handler is called directly rather than through the toolbar's menu view, so
        // item visibility does not block it.
        screen.onOptionsItemSelected(option(id));
        host.settle(100);
    }

    /** Long-presses the row and returns the titles of its context menu, which stays open. */
    private List<String> rowMenu(int position) throws Exception {
        // The long press opens the context menu as an AlertDialog whose adapter items are
        // MenuItems; reading their titles leaves the dialog showing, ready for a click.
        row(position).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void rowMenu(int position, int label) throws Exception {
        // The lookup matches by the label's string, not its id, so it depends on the displayed
        // titles.
        int index = rowMenu(position).indexOf(screen.getString(label));
        if (index < 0) {
            // The menu is opened a second time only to list the available titles in the failure
            // message.
            fail("no " + screen.getString(label) + " in " + rowMenu(position));
        }
        // The latest dialog is the menu just opened by the lookup above, so the index refers to
        // it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    private void idleFor(long millis) throws Exception {
        // This moves the main looper's clock forward, not just its queue. With 3000 ms media,
        // idleFor(1000) leaves playback at 0:01 and idleFor(3000) reaches the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle(50);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Presses OK on the track-info dialog. Robolectric's showDialog prepares a managed dialog only
     * when it creates it, where a device prepares it at each showing, so the test drops it too.
     */
    private void closeInfo() {
        pressOk();
        // Dropping the managed dialog makes the next showing create it again, so it is prepared
        // with the new track; otherwise it would keep the previous texts.
        screen.removeDialog(2);
    }

    private void pressOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismiss and the click callbacks posted by the button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the playlist and then backdates its modified time by age ms. For example, 25 * 3600 *
     * 1000 = 90,000,000 ms is older than the 86,400,000 ms limit in the load test, so the file
     * counts as stale.
     */
    private void writeList(String json, long age) throws Exception {
        FileOutputStream out = app.openFileOutput(JSON, Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Set after closing the stream, so the write itself cannot move the time forward again.
        app.getFileStreamPath(JSON).setLastModified(System.currentTimeMillis() - age);
    }

    /** A saved list of one live stream. */
    private static String streamList(String uri) {
        // currentIndex -1 means no track is selected, and type STREAM is what routes this track to
        // the status lookup and the alarm-sound refusal.
        return "{\"id\":\"" + Audio456927.class.getName() + "\",\"folder\":\"Audio456927/playlist_884008_686881_456927\","
                + "\"playlistMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"tracks\":[{\"uri\":\""
                + uri + "\",\"title\":\"Gone radio\",\"description\":\"Its server is down\",\"type\":\"STREAM\"}]}";
    }

    /**
     * A stream whose status lookup the tests expect to fail.
     */
    private static final String DEAD_STREAM_LIST = streamList("http://localhost:1/stream");

    /**
     * The WRITE_SETTINGS app op is what the screen checks; MODE_ERRORED sends it down the
     * settings-screen branch.
     */
    private void canWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // ---------- The jobs, as a user does them ----------

    @Test
    public void opensWithTheExpandedListAndNoTrack() throws Exception {
        // No saved file exists, so the manager expands the list from resources to five rows and
        // saves it, with no track selected.
        launch();

        assertEquals("Audio 456927", screen.getSupportActionBar().getTitle());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sample tone", rowTitle(0));
        assertEquals("Episode 1", rowTitle(3));
        assertEquals("Episode 2", rowTitle(4));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue("saved after expanding", app.getFileStreamPath(JSON).exists());
    }

    @Test
    public void playsPausesSkipsSeeksStopsAndFollowsRepeat() throws Exception {
        launch();
        // Tapping a row starts playback of that row.
        row(0).performClick();
        host.settle(100);

        assertEquals("Sample tone", text(R.id.track_title));
        // Matches the 3000 ms duration from the media info provider.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(rowIsCurrent(0));
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());

        // Next and previous move one row in sequential order.
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(rowIsCurrent(1));
        click(R.id.prev);
        assertTrue(rowIsCurrent(0));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, so progress 2000 becomes a seek to
        // 2000 ms and the label shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, audio.getCurrentPosition());

        choose(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        // After a stop the title is empty, unlike the "No track" text shown before any track was
        // chosen.
        assertEquals("", text(R.id.track_title));

        // With repeat on all songs, the end of the last track goes on with the first.
        click(R.id.indicator_repeat);
        // Two presses move repeat from off to the current song and then to all songs, following
        // the cycle checked in the next test.
        click(R.id.indicator_repeat);
        row(4).performClick();
        host.settle(100);
        // Starting the last row and idling its full 3000 ms ends the track, so repeat-all wraps
        // playback to row 0.
        idleFor(3000);
        assertTrue(audio.isPlaying());
        assertTrue(rowIsCurrent(0));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptForTheNextStart() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        // Each press reports the new mode by toast; repeat cycles off, current song, all songs,
        // off.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu items set the modes directly, and the full lifecycle teardown before relaunch
        // makes the next start read them back.
        choose(R.id.repeat_mode_single);
        choose(R.id.shuffle_mode_off);
        controller.pause().stop().destroy();

        launch();
        // Called by hand so the check marks are refreshed from the kept modes before they are
        // read.
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The kept repeat mode only reaches the service when a track is played.
        row(4).performClick();
        host.settle(100);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsFileTagsAndStreamStatus() throws Exception {
        // Empty headers, so the key matches a retriever set up with the plain URI.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2024");
        launch();

        // The lookup runs off the main thread; the settle waits for the info dialog to replace the
        // progress one.
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.settle(1000);
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A file on the content server", dialogText(R.id.description_text));
        closeInfo();

        // Row 2 is a live stream; its status line comes from the content server's status page.
        rowMenu(2, R.string.audio_context_menu_track_info);
        host.settle(1000);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Listeners: ") && status.contains("Bitrate: "));
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream"));
    }

    @Test
    public void streamWithAFailingStatusPageShowsBasicInfoAndIsNotFetchedAgain() throws Exception {
        // Age 0 makes the file fresh, so launch loads it instead of expanding, leaving one row.
        writeList(DEAD_STREAM_LIST, 0);
        launch();
        assertEquals("Gone radio", rowTitle(0));

        rowMenu(0, R.string.audio_context_menu_track_info);
        host.settle(1000);
        assertEquals("Gone radio", dialogText(R.id.title_text));
        assertEquals("Its server is down", dialogText(R.id.description_text));
        // The status line is hidden because the status page failed, while the saved title and
        // description still show.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // The screen's lastHtml field is expected to hold the stream URI after the failed lookup.
        assertEquals("http://localhost:1/stream", screen.lastHtml);
        closeInfo();
        assertFalse(screen.showingTrackInfo);

        rowMenu(0, R.string.audio_context_menu_track_info);
        // The failure is remembered, so the second request starts no task and shows the basic info
        // straight away.
        assertNull("no lookup", screen.infoTask);
        host.settle(100);
        assertEquals("Gone radio", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A server that takes the connection and never answers.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        try {
            // The stream points at the silent socket, so the lookup blocks and the progress dialog
            // stays up.
            writeList(streamList("http://localhost:" + silent.getLocalPort() + "/stream"), 0);
            launch();
            rowMenu(0, R.string.audio_context_menu_track_info);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Kept before cancelling, since the screen's field may be cleared by the cancel.
            MetadataLoadTask task = screen.infoTask;

            // Cancelling the dialog must cancel the task and drop the pending row.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingItem);
            host.settle(200);
            assertFalse(progress.isShowing());
        } finally {
            // The lookup waits on the connection; closing it lets the task runner go on.
            silent.close();
        }
        // Once the socket is closed the task finishes; the settle lets its completion run, and the
        // cancelled result must not show the info dialog or set lastHtml.
        host.settle(200);
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.lastHtml);
    }

    @Test
    public void setsSoundsAfterThePermissionStepsAndRefusesAStream() throws Exception {
        // Storage is mounted, settings writing is refused, and the storage permission is denied
        // with a rationale, so both permission steps are needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();

        rowMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        pressOk();
        // OK on the first rationale opens the system settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        // The app op is granted before the result arrives, so the screen moves on to the storage
        // rationale.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        pressOk();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; only then is the ringtone
        // service started.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The -1 default only appears if the extra is missing, failing the check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Sample tone", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio456927/playlist_884008_686881_456927", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));

        // Row 2 is a stream, which is refused with a toast and no started service.
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String sharedText() {
        // Pops the next started activity, so each call consumes one share intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheRowMenu() throws Exception {
        launch();
        choose(R.id.share);
        // peek leaves the intent queued, so sharedText reads the same one.
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).peekNextStartedActivity().getAction());
        // With no track the text names only the screen.
        assertEquals("Listening to Audio", sharedText());

        rowMenu(1, R.string.audio_context_menu_share);
        // A row share adds the track title and its URI.
        assertEquals("Listening to Remote track " + REMOTE, sharedText());

        row(0).performClick();
        host.settle(100);
        choose(R.id.share);
        // After a track is played, the options share names it.
        assertEquals("Listening to Sample tone", sharedText());
    }

    @Test
    public void refreshShowsTheSpinnerUpdatesAndSavesTheListThatTheNextStartLoads() throws Exception {
        launch();
        // Removing the file proves that the refresh saved a new one.
        assertTrue(app.getFileStreamPath(JSON).delete());

        // Selected without settling, so the spinner can be seen while the refresh is still
        // running.
        screen.onOptionsItemSelected(option(R.id.refresh));
        assertTrue("spinner", option(R.id.refresh).isActionViewExpanded());
        host.settle(1000);
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(JSON).exists());
        controller.pause().stop().destroy();
        host.settle(100);

        // A one-stream file is written over the refreshed list; the next launch must load it
        // rather than expand.
        writeList(DEAD_STREAM_LIST, 0);
        launch();
        assertEquals(PlaylistStatus.SAVED, Audio456927_PlaylistManager.getStatus(screen));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Gone radio", rowTitle(0));
    }

    @Test
    public void downloadsDeletesAndDownloadsAndPlaysATrack() throws Exception {
        launch();
        // Only the remote file row offers a download; row 0 and the stream row do not.
        assertFalse(rowMenu(0).contains("Download"));
        assertFalse(rowMenu(2).contains("Download"));

        // The download goes through the cache service; 1500 ms lets it finish.
        rowMenu(1, R.string.audio_context_menu_download);
        host.settle(1500);
        assertTrue(cache.isInCache(REMOTE));
        // The cache reports where the file was written, so the test can see it disappear after the
        // delete.
        File file = new File(cache.getCachedPath(REMOTE));
        assertTrue(file.exists());
        assertTrue(rowMenu(1).contains("Delete download"));

        rowMenu(1, R.string.audio_context_menu_delete_download);
        host.settle(500);
        assertFalse(file.exists());
        assertFalse(cache.isInCache(REMOTE));

        // Download and play both fetches the file and starts it once it is cached.
        rowMenu(1, R.string.audio_context_menu_download_and_play);
        host.settle(1500);
        assertTrue(cache.isInCache(REMOTE));
        assertTrue(audio.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        // While the track plays, its row menu offers Stop.
        assertTrue(rowMenu(1).contains("Stop"));
        idleFor(1000);
        // After 1000 ms of playback, start over must seek back below 1000 ms.
        rowMenu(1, R.string.audio_context_menu_start_over);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() < 1000);
        rowMenu(1, R.string.audio_context_menu_pause);
        host.settle(100);
        assertTrue(audio.isPaused());
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        launch();
        // Queued directly on the service, so the row sees a pending download without waiting.
        cache.enqueueDownload(REMOTE);
        assertTrue(rowMenu(1).contains("Cancel download"));
        rowMenu(1, R.string.audio_context_menu_cancel_download);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The cancel is sent as a started service, so it is the last one in the list.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void syncBringsCacheRecordsInLineWithTheFilesAndThePlayer() throws Exception {
        launch();
        rowMenu(1, R.string.audio_context_menu_download);
        host.settle(1500);
        // The file is removed behind the cache's back, so only the sync can notice.
        assertTrue(new File(cache.getCachedPath(REMOTE)).delete());
        // Playing row 0 gives the sync a player state to copy into the record keyed "sample.wav".
        row(0).performClick();
        host.settle(100);

        // Leaving the screen and coming back binds the cache service again, which runs the sync.
        controller.pause().stop();
        // Restarting rebinds the cache service, which runs the sync; no new activity is built.
        controller.restart().start().resume();
        host.settle(500);
        assertFalse("file gone", cache.getItem(REMOTE).cached);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("sample.wav").state);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitleLine() throws Exception {
        launch();
        row(0).performClick();
        host.settle(100);
        rowMenu(0, R.string.audio_context_menu_track_info);
        host.settle(500);
        assertEquals("Sample tone", dialogText(R.id.title_text));

        controller.recreate();
        // recreate builds a new activity, so the field must follow it; the helpers would otherwise
        // read the destroyed one.
        screen = controller.get();
        host.settle(300);
        // The managed info dialog is restored with the activity and still shows the same track.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sample tone", dialogText(R.id.title_text));
        assertEquals("Sample tone", text(R.id.track_title));
    }

    // ---------- The rules the jobs rest on: the playlist manager ----------

    private final List<Intent> sent = new ArrayList<Intent>();

    /**
     * Each call registers one more receiver into sent, so after a second call every broadcast is
     * recorded twice. The service is created but never started; tests feed it intents by hand.
     */
    private Audio456927_PlaylistManager manager() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PREFIX + "Audio456927.PlaylistManager.broadcast.PLAYLIST_" + action);
        }
        filter.addAction(PREFIX + "Audio456927.PlaylistManager.broadcast.ERROR");
        // An intent category missing from the filter prevents a match, so broadcasts sent with the
        // default category need it listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // onHandleIntent then runs on the test thread, and its local broadcasts wait on the main
        // looper until it is idled.
        return Robolectric.buildIntentService(Audio456927_PlaylistManager.class).create().get();
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent(PREFIX + "Audio456927.PlaylistManager.action." + action, null, app, Audio456927_PlaylistManager.class);
        // Every manager intent names the same file the screen uses.
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", JSON);
        return intent;
    }

    private String lastBroadcast() {
        // Idling first delivers the queued broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = sent.get(sent.size() - 1);
        // Keeps the action's last segment and appends the status extra, for example
        // "PLAYLIST_NOT_LOADED STALE", or "PLAYLIST_LOADED null" when no status is sent.
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " "
                + last.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadReportsAMissingOrStaleFileAsNotLoadedAndAFreshOneAsLoaded() throws Exception {
        Audio456927_PlaylistManager manager = manager();
        Intent load = managerIntent("LOAD");
        // 86,400,000 ms is 24 hours, the limit the 25-hour-old file below exceeds.
        load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // With no file present, the result is NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        writeList(DEAD_STREAM_LIST, 25 * 3600 * 1000L);
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // The intent from createLoadIntent sets no age limit here, so the same 25-hour-old file
        // loads and is reported FRESH.
        manager.onHandleIntent(Audio456927_PlaylistManager.createLoadIntent(app, JSON));
        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio456927_PlaylistManager.getStatus(app));
        assertEquals("Gone radio", Audio456927_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        // A lone brace replaces the file, and the failed parse reports ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(JSON, 0)) {
            out.write('{');
        }
        manager.onHandleIntent(load);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void expandKeepsTheFolderAndSavesWhenAskedAndACancelStopsIt() throws Exception {
        // The seed has a folder and an owner but no tracks; the test checks that expanding keeps
        // both.
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.folder = "Audio456927/playlist_884008_686881_456927";
        seed.ownerClassName = Audio456927.class.getName();
        Audio456927_PlaylistManager.setLoadedPlaylist(seed.build());
        Intent expand = managerIntent("EXPAND");
        // The four resource arrays give each track's file, title, description and type by
        // position.
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio456927_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456927_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456927_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456927_track_types);
        // With saving requested, the last broadcast is SAVED rather than EXPANDED.
        expand.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Audio456927_PlaylistManager manager = manager();
        manager.onHandleIntent(expand);
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio456927_PlaylistManager.getStatus(app));
        Playlist expanded = Audio456927_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(seed.folder, expanded.folder);
        assertEquals(Audio456927.class.getName(), expanded.id);
        assertTrue(app.getFileStreamPath(JSON).exists());

        manager = manager();
        // The cancel reaches the service through onStartCommand, before the next expand is
        // handled.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        // Clearing here leaves only the expand's broadcasts to check.
        sent.clear();
        manager.onHandleIntent(expand);
        // Called only to deliver the queued broadcasts; its result is not needed.
        lastBroadcast();
        assertEquals(PREFIX + "Audio456927.PlaylistManager.broadcast.ERROR", sent.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        // A cancelled expand must report only the error and never EXPANDED.
        assertFalse(sent.toString().contains("EXPANDED"));
    }
}

