/*
 * Drives the Audio456914 screen and its playlist manager service under Robolectric, checking what
 * the user sees after each step. Tests launch the screen through launch(), then call settle() so
 * AppHost can finish the work of bound and started services before anything is asserted. Helpers
 * read views, build a row's context menu the way a long press does, fire its entries by group id,
 * and drive the toolbar's options menu. Playback time moves only when the main looper is idled for
 * a span, so play(millis) acts as the clock. Manager tests skip the screen: they start the service
 * directly, gather its local broadcasts and compare the last one.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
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
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio456914Test {
    /**
     * Prefix for the manager's extras; keys are built as M + "FILENAME", M + "MAX_AGE_MILLISECS"
     * and so on.
     */
    private static final String M = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.";
    /**
     * One file name shared by saveList, the manager's LOAD and EXPAND intents and readFile, so a
     * list written here is the one the screen and the manager read.
     */
    private static final String JSON = "Audio456914_playlist.json";
    /**
     * The tests expect row 1 of the default list to be this track: the options-menu share text
     * ends with this URL, and metadata and cache checks are keyed by it.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * JUnit builds a new instance per test, so this list starts empty each time; lastBroadcast
     * reads its end and one test counts its size.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Stays null in tests that never launch the screen, which is why tearDown checks it.
     */
    private ActivityController<Audio456914> controller;
    private Audio456914 a;
    private AudioCacheService cache;

    /**
     * Static and run once for the class, so every test shares the same content server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startContentServer();
    }

    @Before
    public void setUp() {
        // Every track lasts five seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Registers the player service so the screen's binding reaches an instance; a later test
        // calls this again to keep the instance it inspects.
        host.bindable(AudioService.class);
        // Kept so download tests can ask the cache service directly what it holds; it is
        // registered with its START action.
        cache = host.bindable(AudioCacheService.class,
            new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test, so no receiver of this one may stay registered.
        if (controller != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Runs after the screen is destroyed, so the screen has already released the services
        // before the host shuts them down.
        host.destroy();
    }

    private Audio456914 launch() throws Exception {
        // A launcher intent mirrors a start from the home screen; setup() carries the activity
        // through create, start and resume before settle() runs.
        controller = Robolectric.buildActivity(Audio456914.class, new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio456914.class.getName())).setup();
        a = controller.get();
        settle();
        return a;
    }

    private void settle() throws Exception {
        // All waiting goes through this one call, so every test waits the same amount.
        host.settle(300);
    }

    private void play(long millis) {
        // Advances the paused main looper's clock and runs callbacks due within the span; progress
        // text and the end of a track depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Scrolling and idling lets RecyclerView lay out the row first; otherwise
        // findViewHolderForAdapterPosition can return null for an off-screen row, such as row 4 of
        // 5, and itemView would throw.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private boolean rowCurrent(int position) {
        return row(position).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu as a long press builds it, and the entry of the group, or null. */
    private MenuItem rowEntry(int position, int group) {
        // createContextMenu runs the row's menu listeners as a long press would; the loop returns
        // the first entry in the group, and null lets tests assert that an entry is not offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) {
        // Calls the screen's handler directly, without showing a menu; the entry must exist or
        // null is passed.
        a.onContextItemSelected(rowEntry(position, group));
    }

    private Menu options() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        // Runs the item's action as a tap would; idling then lets posted work finish, and tests
        // that need services to respond also call settle().
        options().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    private AlertDialog latestDialog() {
        // Only AlertDialogs are expected; the test that must see no AlertDialog uses instanceof on
        // ShadowDialog instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = (TextView) latestDialog().findViewById(id);
        // A hidden field reads as "", so a test can check in one assertEquals that a value is
        // absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package, which drives whether the screen
        // must first send the user to system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Saves a list as the screen's playlist file, as the manager would. */
    private void saveList(String[] files, String[] types) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(Audio456914.class.getName(), null);
        builder.folder = "Audio456914/playlist_884008_686881_456914";
        // The same array fills the three string parameters, so a track's path also fills the other
        // two; the failure test, for example, expects the stream URL as the dialog title.
        new Playlist.PlaylistLoader(builder.addTracks(files, files, files, types).build()).writeFile(app, JSON);
    }

    private void startManager(Intent intent) throws Exception {
        // Robolectric only records startService; runStartedServices then hands the intents to the
        // services.
        app.startService(intent);
        host.runStartedServices();
    }

    private Intent managerIntent(String action) {
        // The action is ACTION_PREFIX + "action." + name, for example the "LOAD" action.
        return new Intent(Audio456914_PlaylistManager.ACTION_PREFIX + "action." + action, null, app,
            Audio456914_PlaylistManager.class);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(Audio456914_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audio456914_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audio456914_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addAction(Audio456914_PlaylistManager.PLAYLIST_SAVED);
        filter.addAction(Audio456914_PlaylistManager.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the app context, so it hears every manager broadcast until tearDown
        // removes it.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    private String lastBroadcast() {
        // Throws if nothing has arrived, so a missing broadcast fails the test at once.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(Audio456914_PlaylistManager.EXTRA_STATUS);
        // Strips the broadcast prefix and appends any status; for example, PLAYLIST_NOT_LOADED
        // with status NOT_FOUND reads "PLAYLIST_NOT_LOADED NOT_FOUND".
        return last.getAction().replace(Audio456914_PlaylistManager.ACTION_PREFIX + "broadcast.", "")
            + (status != null ? " " + status : "");
    }

    @Test
    public void opensWithTheFeedsEpisodesAndNoTrack() throws Exception {
        launch();
        assertEquals("Audio 456914", a.getSupportActionBar().getTitle());
        // With no playlist file saved, the screen shows the five tracks.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sample tone", rowTitle(0));
        assertEquals("Live stream", rowTitle(2));
        assertEquals("Episode 2", rowTitle(4));
        assertEquals("No track", text(R.id.track_title));
        // With no track selected the total time reads zero.
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        launch();
        row(1).performClick();
        // Lets the player service prepare the track; the five-second media info then shows as
        // "0:05".
        settle();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(rowCurrent(1));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser true acts as a drag to 2500 ms, shown as "0:02" because seconds are truncated;
        // one more second of playback gives 3500 ms, shown as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current));
        play(1000);
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        assertTrue(rowCurrent(2));
        click(R.id.prev);
        assertEquals("Remote track", text(R.id.track_title));
        option(R.id.stop);
        settle();
        // After stop the title is empty, not the "No track" shown at launch.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        launch();
        row(4).performClick();
        settle();
        // Row 4 is the last track; 6000 ms passes its 5000 ms length, so with the starting repeat
        // mode playback ends and the play button returns.
        play(6000);
        assertTrue(shown(R.id.play));
        option(R.id.repeat_mode_all);
        click(R.id.play);
        // With repeat-all, the end of the last track wraps round to row 0.
        play(6000);
        assertEquals("Sample tone", text(R.id.track_title));
        option(R.id.repeat_mode_single);
        // With repeat-single, the same track starts again and playback continues.
        play(6000);
        assertEquals("Sample tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndAreKept() throws Exception {
        launch();
        // The repeat button cycles off → current song → all songs → off, each step announced by a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_all);
        // Menu choices must survive the screen's destruction; onPrepareOptionsMenu is called
        // directly so the relaunched screen marks its checked items.
        controller.pause().stop().destroy();
        launch();
        a.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // Tags are keyed by the remote URL, which is row 1, so its dialog shows them.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();
        pick(1, 6);
        settle();
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        controller.pause().stop().destroy();
        launch();
        pick(2, 6);
        settle();
        // startsWith, because a live stream's title line can carry more text after the name.
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online") && status.contains("Bitrate: "));
        // A stream has no artist tag, so the field is hidden.
        assertEquals("", dialogText(R.id.artist_text));
    }

    @Test
    public void aFailedStatusPageIsNotFetchedAgainAndCancelStopsTheLookup() throws Exception {
        // The second stream's host takes the request and never answers.
        ServerSocket silent = new ServerSocket(0);
        saveList(new String[]{"http://localhost:1/stream", "http://localhost:" + silent.getLocalPort() + "/stream"},
            new String[]{"stream", "stream"});
        launch();
        pick(0, 6);
        settle();
        assertEquals("http://localhost:1/stream", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        // The screen records the URL whose status page failed.
        assertEquals("http://localhost:1/stream", a.lastBadHtml);
        latestDialog().cancel();
        pick(0, 6);
        // A second lookup of the same failed URL starts no task, yet after settling the dialog
        // still appears.
        assertNull(a.trackInfoTask);
        settle();
        assertTrue(latestDialog().isShowing());
        latestDialog().cancel();
        pick(1, 6);
        MetadataLoadTask task = a.trackInfoTask;
        assertNotNull(task);
        // Cancelling the waiting dialog must cancel the hanging task and clear the pending item,
        // so no info dialog follows.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        // Closing the socket after cancellation releases the unanswered connection before the
        // assertions.
        silent.close();
        assertTrue(task.isCancelled());
        assertNull(a.pendingTrackItem);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void setsSoundsAfterThePermissionStepsAndRefusesAStream() throws Exception {
        // Storage must be mounted for the flow to reach the storage permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the op refused, the first step is a dialog asking for the write-settings
        // permission.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, 1);
        assertEquals(app.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen moves on to request
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Granting on the app is needed as well, since the callback alone does not change what a
        // permission check returns.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Once both steps pass, the screen starts SetRingtoneService with the chosen type and the
        // track.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Sample tone", item.title);
        pick(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // Row 2 is the live stream; a toast refuses it, and no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesTheTrackFromBothMenus() throws Exception {
        launch();
        pick(0, 4);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row menu's share text holds only the title, while the options menu's share for the
        // playing remote track appends its URL.
        assertEquals("Listening to Sample tone", share.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        settle();
        option(R.id.share);
        share = shadowOf(a).getNextStartedActivity();
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsSavesAndTheNextStartLoadsTheSavedList() throws Exception {
        saveList(new String[]{"sample.wav"}, new String[]{"asset"});
        launch();
        // A saved one-track list is loaded instead of the five default tracks.
        assertEquals(1, list().getAdapter().getItemCount());
        option(R.id.refresh);
        // The refresh item's action view stays expanded while the work runs and collapses when it
        // ends.
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.readFile(app, JSON);
        // The refresh also rewrites the file with all five tracks.
        assertEquals(5, saved.createPlaylist(app).size());
        controller.pause().stop().destroy();
        settle();
        saveList(new String[]{"sample.wav", REMOTE}, new String[]{"asset", "file"});
        launch();
        // A two-track file saved after the refresh is what the next launch shows, so the screen
        // reads the file again rather than keeping the five-track list.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadsDeletesAndSyncsTheCache() throws Exception {
        launch();
        assertNull(rowEntry(1, 19));
        pick(1, 12);
        // Picking group 13 right after group 12 must start a service with the cancel action and
        // the remote URL.
        pick(1, 13);
        Intent cancel = shadowOf(app).getAllStartedServices().get(shadowOf(app).getAllStartedServices().size() - 1);
        assertEquals("com.telsaria.jennieefjfbjhghgfv.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI"));
        // AppHost hands IntentServices their intents in order, so the download still ends.
        settle();
        // Once the download ends, group 12 is no longer offered, and group 19 removes the track
        // from the cache.
        assertTrue(cache.isInCache(REMOTE));
        assertNull(rowEntry(1, 12));
        pick(1, 19);
        settle();
        assertFalse(cache.isInCache(REMOTE));
        // Group 11 plays the track and brings it back into the cache.
        pick(1, 11);
        settle();
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(cache.isInCache(REMOTE));
        play(2500);
        pick(1, 18);
        play(1000);
        // After group 18, the position reads zero even though one more second passes.
        assertEquals("0:00", text(R.id.time_current));
        // The sync runs when the cache service connects: the file is gone behind its back.
        new File(cache.getCachedPath(REMOTE)).delete();
        controller.pause().stop();
        // Stopping and then restarting the screen reconnects the cache service, which triggers the
        // sync.
        controller.restart().start().resume();
        settle();
        assertFalse(cache.isInCache(REMOTE));
        // The item remains and is PLAYING, but it is no longer cached, so the download entry is
        // offered again.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);
        assertNotNull(rowEntry(1, 12));
    }

    @Test
    public void rowMenuOffersOnlyEntriesThatAct() throws Exception {
        launch();
        // Each entry is offered only where it acts on that row and its current state.
        assertNull(rowEntry(2, 12));
        assertNull(rowEntry(0, 11));
        assertNull(rowEntry(1, 18));
        row(1).performClick();
        settle();
        assertNull(rowEntry(1, 14));
        assertNotNull(rowEntry(1, 17));
        // Group 16 on the playing row pauses it, and group 15 resumes it.
        pick(1, 16);
        settle();
        assertTrue(shown(R.id.play));
        assertNull(rowEntry(1, 16));
        pick(1, 15);
        settle();
        assertTrue(shown(R.id.pause));
        assertNotNull(rowEntry(2, 14));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitleLine() throws Exception {
        launch();
        row(1).performClick();
        settle();
        pick(0, 6);
        settle();
        assertEquals("Sample tone", dialogText(R.id.title_text));
        // recreate() gives a new activity instance, so a must be fetched again before reading
        // views.
        controller.recreate();
        a = controller.get();
        settle();
        assertTrue(latestDialog().isShowing());
        assertEquals("Sample tone", dialogText(R.id.title_text));
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysAndARotationDoesNotStartItAgain() throws Exception {
        AudioService player = host.bindable(AudioService.class);
        controller = Robolectric.buildActivity(Audio456914.class, new Intent(Intent.ACTION_MAIN)
            .setClassName(app, Audio456914.class.getName()).putExtra("AutoPlayTrack", 1)).setup();
        a = controller.get();
        settle();
        assertEquals("Remote track", text(R.id.track_title));
        option(R.id.stop);
        settle();
        controller.recreate();
        a = controller.get();
        settle();
        // After a stop and a rotation the player stays stopped, so the extra is acted on only
        // once.
        assertTrue(player.isStopped());
    }

    @Test
    public void managerLoadsOnlyAFreshFile() throws Exception {
        listen();
        // 86400000 ms is one day; a file with no saved copy yet reports NOT_FOUND.
        Intent load = managerIntent("LOAD").putExtra(M + "FILENAME", JSON).putExtra(M + "MAX_AGE_MILLISECS", 86400000L);
        startManager(load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        saveList(new String[]{"sample.wav"}, new String[]{"asset"});
        // Back-dating the file by two days makes it older than the one-day limit, so it reports
        // STALE.
        app.getFileStreamPath(JSON).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        startManager(load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        // putExtra changes the same intent; with a limit of 0 the two-day-old file loads.
        startManager(load.putExtra(M + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(1, Audio456914_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void managerExpandsKeepingTheFolderAndSavesAndCancelStopsIt() throws Exception {
        listen();
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.folder = "Audio456914/playlist_884008_686881_456914";
        seed.ownerClassName = Audio456914.class.getName();
        // The seeded current playlist carries the folder, which expansion must keep in the saved
        // file.
        Audio456914_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = managerIntent("EXPAND").putExtra(M + "FILES_RES_ID", R.array.Audio456914_track_files)
            .putExtra(M + "TITLES_RES_ID", R.array.Audio456914_track_titles)
            .putExtra(M + "DESCRIPTIONS_RES_ID", R.array.Audio456914_track_descriptions)
            .putExtra(M + "TRACK_TYPES_RES_ID", R.array.Audio456914_track_types)
            .putExtra(M + "FILENAME", JSON).putExtra(M + "SAVE_AFTER_EXPANDING", true);
        startManager(expand);
        // Expansion broadcasts first and saving last, so exactly two broadcasts have arrived here.
        assertEquals(Audio456914_PlaylistManager.PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.readFile(app, JSON);
        Playlist expanded = saved.createPlaylist(app);
        assertEquals(5, expanded.size());
        assertEquals("Audio456914/playlist_884008_686881_456914", expanded.folder);
        Audio456914_PlaylistManager manager = Robolectric.buildService(Audio456914_PlaylistManager.class).create().get();
        // The CANCEL action is delivered before the expand intent is handled, so the expansion
        // stops with one error broadcast, bringing the count to three.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, broadcasts.size());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
    }
}
