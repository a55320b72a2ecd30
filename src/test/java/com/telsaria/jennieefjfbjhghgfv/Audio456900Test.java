/*
 * Drives the Audio456900 activity end to end under Robolectric. Each test launches it through an
 * ActivityController, then pumps the looper and AppHost with await or settle until a condition
 * holds. It then checks the views, dialogs, toasts, started intents and local broadcasts that
 * result. The AudioService and AudioCacheService bound through AppHost in setUp let tests read
 * playback and cache state directly. State that outlives a test is reset in setUp and tearDown:
 * the static current playlist, the registered caches, the broadcast receiver and the activity. The
 * last three tests skip the activity and drive Audio456900_PlaylistManager with LOAD, EXPAND and
 * CANCEL intents, reading its status broadcasts.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Registering ManagedDialogs here applies it to every Activity the tests create, including
 * Audio456900 after a recreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio456900Test.ManagedDialogs.class)
public class Audio456900Test {
    /** Android's managed dialogs: Robolectric's own prepare a dialog only once and never save it. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }

        /**
         * Overrides ShadowActivity's showDialog and hands the call to the framework, returning its
         * result. The rotation test relies on this to see the info dialog again after recreate.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        /**
         * Forwarded in the same way, so a removed dialog leaves the activity's own dialog records
         * and not just the shadow's.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Common prefix for every action, extra and cache-service key the app uses.
     */
    private static final String P = "com.telsaria.jennieefjfbjhghgfv.";
    /**
     * The manager's actions and broadcasts are named PREFIX + "action." or PREFIX + "broadcast."
     * plus a name, as managerIntent and listen build them.
     */
    private static final String PREFIX = P + "Audio456900.PlaylistManager.";
    /**
     * Extras such as FILENAME, STATUS and MAX_AGE_MILLISECS are EXTRA plus the key.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Folder written into saved lists, and expected back in the SetRingtoneService extras and in
     * an expanded playlist.
     */
    private static final String FOLDER = "Audio456900/playlist_884008_686881_456900";
    /**
     * URI of the track at row 1, served by the content server that setUp starts. The ringtone test
     * checks the item it hands over against this value.
     */
    private static final String REMOTE = "http://localhost:8765/tracks/remote.wav";
    /**
     * Name of the file in the app's files directory where playlists are saved and loaded.
     */
    private static final String LIST = "Audio456900_playlist.json";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * Row titles, in order, of the list shown at launch. launch() waits until the adapter holds
     * exactly this many.
     */
    private static final List<String> ROWS = Arrays.asList("Sample tone", "Remote track", "Live stream", "Episode 1", "Episode 2");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Every intent the receiver gets, in arrival order. lastBroadcast reads only the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered only by listen(); tearDown always unregisters it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Null until a test launches the activity. tearDown checks this so that manager-only tests
     * skip the lifecycle calls.
     */
    private ActivityController<Audio456900> controller;
    private Audio456900 activity;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A BindException is retried every 500 ms. When tries reaches 600 the failure is rethrown,
        // so the wait is capped at about 300 s.
        for (int tries = 0; ; tries++) { // the port is fixed; another run on this machine may hold it a while
            try {
                AppHost.startContentServer();
                break;
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Every media source reports a 3000 ms duration and prepares with no delay. This is why a
        // track shows "0:03", and why idleFor(3100) runs a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A mounted state is set so that downloads and the cache can write to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache service is bound with its START action intent; the audio service is bound with
        // the host's default intent.
        cache = host.bindable(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        service = host.bindable(AudioService.class);
        // Statics live as long as the process, which here outlives a test.
        Audio456900_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio456900_cache.dat", null);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so no receiver may stay registered.
        if (controller != null) {
            // The activity is taken through pause, stop and destroy before the host is destroyed,
            // so its teardown still finds the services in place.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.destroy();
    }

    private void launch() throws Exception {
        launch(ROWS.size());
    }

    /**
     * setup() moves the activity through create, start and resume with a launcher intent. The wait
     * then ends only when the adapter reports exactly rows items; tests that load a saved
     * two-track list pass 2.
     */
    private void launch(int rows) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio456900.class.getName());
        controller = Robolectric.buildActivity(Audio456900.class, intent).setup();
        activity = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
    }

    private void await(BooleanSupplier done) throws Exception {
        // host.settle(30) runs at least once, and the loop repeats until done holds or 15 s of
        // wall-clock time have passed. The final assert evaluates done again, so a condition met
        // on the last pass still passes.
        long end = System.currentTimeMillis() + 15000;
        do {
            host.settle(30);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue("timed out", done.getAsBoolean());
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock, which fires playback's timed callbacks. For example,
        // 1000 ms moves the elapsed time to "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView list() {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 1080x1920 on every call. Without this, row() would find no holder for a position.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int index) {
        // A position with no laid-out holder makes findViewHolderForAdapterPosition return null,
        // and this line then throws a NullPointerException.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private boolean isMarkedCurrent(int index) {
        // A row counts as the current track when its row_current marker is VISIBLE.
        return row(index).findViewById(R.id.row_current).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu as a long press builds it, by title; pick selects one of its items. */
    private Map<String, MenuItem> rowMenu(int index) {
        // createContextMenu asks the row and its listeners to fill the menu builder, the same call
        // chain a long press goes through.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        // The LinkedHashMap keeps the menu's order, which the cache-menu test compares. If two
        // items share a title, only the later one is kept.
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    private void pick(int index, int titleRes) {
        // Items are looked up by their localized title. The asserts fail if the item is not
        // offered or if the activity does not report it as handled.
        MenuItem item = rowMenu(index).get(app.getString(titleRes));
        assertNotNull(app.getString(titleRes) + " not offered", item);
        assertTrue(activity.onContextItemSelected(item));
    }

    private Menu options() {
        // The options menu is read from the Toolbar. option() then calls onOptionsItemSelected
        // directly instead of clicking the item.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(options().findItem(id));
    }

    private void click(int id) throws Exception {
        // Settling after the click lets the service act on the command before the test asserts its
        // state.
        activity.findViewById(id).performClick();
        host.settle(30);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private boolean infoShowing() {
        // True only for a showing dialog that belongs to the current activity instance and
        // contains title_text. This rules out progress and permission dialogs, and dialogs left
        // over from an activity destroyed by recreate.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity
                && dialog.findViewById(R.id.title_text) != null;
    }

    private String sharedText() {
        // Removes the next started activity from the queue, so each share check reads a new
        // intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Takes the started intents up to the first for type, which is returned without being run. */
    private Intent nextStarted(Class<?> type) {
        // Service intents of other types that come first are dropped from the queue. A null return
        // means no intent of the given type was started.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // The filter needs CATEGORY_DEFAULT, or it would reject broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private String lastBroadcast() {
        // LocalBroadcastManager delivers on the main looper, so the looper is idled first. The
        // result is the action after the prefix, plus any STATUS extra, e.g. "PLAYLIST_NOT_LOADED
        // NOT_FOUND". If nothing has arrived, get() throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return last.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : "");
    }

    private Intent managerIntent(String action) {
        // The intent names the manager class explicitly and always carries FILENAME = LIST, the
        // file that saveList writes.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio456900_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", LIST);
        return intent;
    }

    /** A saved list of two live streams, as the manager's SAVE writes it. */
    private void saveList(String uri0, String uri1) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(Audio456900.class.getName(), null);
        builder.folder = FOLDER;
        // One array serves as both the titles and the descriptions of the two tracks.
        String[] titles = {"Saved stream", "Saved stream"};
        builder.addTracks(new String[]{uri0, uri1}, titles, titles, new String[]{"stream", "stream"});
        // The list is written to LIST, the same file the manager's LOAD reads and the activity
        // loads at launch.
        new Playlist.PlaylistLoader(builder.build()).writeFile(app, LIST);
    }

    @Test
    public void opensWithTheExpandedListAndNoTrack() throws Exception {
        launch();
        assertEquals("Audio 456900", activity.getSupportActionBar().getTitle());
        assertEquals(ROWS, rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // Launching saves the expanded list, so the file exists even though no test code wrote it.
        assertTrue(app.getFileStreamPath(LIST).exists());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        launch();
        // A click on row 0 starts playback; the service state is polled until it plays.
        row(0).performClick();
        await(() -> service.isPlaying());
        assertEquals("Sample tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertTrue(isMarkedCurrent(0));
        idleFor(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A user change (fromUser true) to 2000 ms is expected to seek the service: 2000 / 1000 =
        // 2 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle(30);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, service.getCurrentPosition() / 1000);

        click(R.id.pause);
        assertTrue(service.isPaused() && visible(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying() && visible(R.id.pause));
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(isMarkedCurrent(1));
        click(R.id.prev);
        assertEquals("Sample tone", text(R.id.track_title));
        option(R.id.stop);
        host.settle(30);
        assertTrue(service.isStopped() && visible(R.id.play));
    }

    @Test
    public void endOfTrackFollowsTheRepeatAndShuffleModes() throws Exception {
        launch();
        // The first repeat click turns on repeat-one. After 3100 ms the track passes its 3000 ms
        // end and starts again, with the same title.
        click(R.id.indicator_repeat);
        row(0).performClick();
        await(() -> service.isPlaying());
        idleFor(3100);
        assertTrue(service.isPlaying());
        assertEquals("Sample tone", text(R.id.track_title));

        // The second repeat click moves to repeat-all, and shuffle is then turned on.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        Set<String> heard = new HashSet<>();
        // Five track ends must produce all five titles, so shuffle has to visit every track before
        // any repeats.
        for (int i = 0; i < ROWS.size(); i++) {
            idleFor(3100);
            host.settle(30);
            heard.add(text(R.id.track_title));
        }
        assertEquals(new HashSet<>(ROWS), heard);

        // The third repeat click turns repeat off and shuffle goes back off. When the last row's
        // track ends there is no next track, so the service stops.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        row(4).performClick();
        await(() -> "Episode 2".equals(text(R.id.track_title)) && service.isPlaying());
        idleFor(3100);
        host.settle(30);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndIconsAndAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The icon is identified by the resource it was inflated from, since drawables cannot be
        // compared directly.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu's radio options set the same modes the indicators cycle through. Relaunching
        // then shows whether they were kept.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();
        launch();
        // onPrepareOptionsMenu is called directly so the checked states are refreshed from the
        // kept modes before they are read.
        activity.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void trackInfoShowsFileTagsAndStreamStatus() throws Exception {
        // Tags are registered for REMOTE before launch, so the info lookup for row 1 finds them.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        launch();
        pick(1, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Row 2 is the live stream. Its dialog is expected to show a status line and the list's
        // description.
        pick(2, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: "));
        assertEquals("A live stream from the content server", dialogText(R.id.description_text));
    }

    @Test
    public void failedStatusPageShowsBasicInfoOnceFetchedAndCancelStopsTheLookup() throws Exception {
        String unreachable;
        // The socket binds a free port and is closed at the end of the try block, which leaves a
        // URL whose status page lookup fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        saveList(unreachable, REMOTE);
        launch(2);
        pick(0, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        assertEquals("Saved stream", dialogText(R.id.title_text));
        // The status line is hidden when the status page fails; the basic info still shows.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();
        pick(0, R.string.audio_context_menu_track_info);
        // The second request shows the dialog without starting a new infoTask, so the info from
        // the first fetch is reused.
        assertNull("fetched again", activity.infoTask);
        await(this::infoShowing);
        ShadowDialog.getLatestDialog().cancel();

        // The lookup is held until the user has cancelled the progress dialog.
        List<Runnable> lookups = new ArrayList<>();
        // The executor collects each task instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        pick(1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.settle(30);
        // The held lookup runs only after the cancel, and afterwards no info dialog may appear.
        lookups.get(0).run();
        host.settle(100);
        assertFalse(progress.isShowing());
        assertFalse(infoShowing());
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenStartsTheService() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored WRITE_SETTINGS app op makes the app lack permission to write system settings,
        // so the activity has to ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        pick(1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(30);
        // Accepting the request should start the system's write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is delivered after the op is allowed. The activity is expected to ask for
        // storage permission next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted first, then the callback receives the last request code, with
        // a result of 0 (granted).
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent set = nextStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(FOLDER, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals(REMOTE, item.uri);

        // Row 2 is a live stream, so setting it as the alarm sound is refused and no ringtone
        // service starts.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheRowMenu() throws Exception {
        launch();
        option(R.id.share);
        // With nothing playing, the shared text names no track.
        assertEquals("Listening to Audio", sharedText());
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        row(0).performClick();
        await(() -> service.isPlaying());
        option(R.id.share);
        assertEquals("Listening to Sample tone", sharedText());
    }

    @Test
    public void refreshSpinsSavesTheListKeepsTheServiceOnItsTrackAndTheNextStartLoadsIt() throws Exception {
        launch();
        row(1).performClick();
        await(() -> service.isPlaying());
        Playlist before = service.getPlaylist();
        File saved = app.getFileStreamPath(LIST);
        // The file is backdated by 60 s, so a save during refresh is visible in lastModified even
        // with coarse timestamps.
        saved.setLastModified(System.currentTimeMillis() - 60000);
        long savedBefore = saved.lastModified();
        MenuItem refresh = options().findItem(R.id.refresh);
        option(R.id.refresh);
        // While refreshing, the item's action view stays expanded. The wait ends once it collapses
        // and the file has been rewritten.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded() && saved.lastModified() > savedBefore);
        assertEquals(ROWS, rowTitles());
        // The service now holds the new list, on the track it is playing.
        assertTrue(service.getPlaylist() != before);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && isMarkedCurrent(1));

        controller.pause().stop().destroy();
        // Listening starts before the relaunch, so the launch's own broadcast is captured.
        // PLAYLIST_LOADED shows that the saved file was read rather than expanded again.
        listen("PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        launch();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
    }

    @Test
    public void cacheMenuDownloadsDeletesPlaysStartsOverAndCancels() throws Exception {
        launch();
        // Menu for row 1, a remote track that is not cached and not playing, in menu order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Download and play", "Download", "Play"), new ArrayList<>(rowMenu(1).keySet()));
        // The live stream at row 2 offers no download.
        assertFalse(rowMenu(2).containsKey("Download"));
        pick(1, R.string.audio_context_menu_download);
        await(() -> cache.isInCache(REMOTE));
        assertTrue(new File(cache.getCachedPath(REMOTE)).exists());
        assertTrue(rowMenu(1).containsKey("Delete download"));
        assertFalse(rowMenu(1).containsKey("Download"));

        String path = cache.getCachedPath(REMOTE);
        pick(1, R.string.audio_context_menu_delete_download);
        await(() -> !cache.isInCache(REMOTE));
        assertFalse(new File(path).exists());

        pick(1, R.string.audio_context_menu_download_and_play);
        await(() -> service.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(rowMenu(1).keySet().containsAll(Arrays.asList("Pause", "Stop", "Start over")));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle(30);
        // The seek moves playback to 2 s; start over is expected to bring it back to 0 s.
        pick(1, R.string.audio_context_menu_start_over);
        host.settle(30);
        assertEquals(0, service.getCurrentPosition() / 1000);
        pick(1, R.string.audio_context_menu_pause);
        host.settle(30);
        assertTrue(rowMenu(1).containsKey("Resume from the saved position"));

        // Episode 1 is downloaded and then cancelled. The two FileDownloader intents are taken in
        // start order, and both must name the same source URI.
        pick(3, R.string.audio_context_menu_download);
        pick(3, R.string.audio_context_menu_cancel_download);
        Intent download = nextStarted(FileDownloader.class);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals(download.getStringExtra(FROM_URI), cancel.getStringExtra(FROM_URI));
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
    }

    @Test
    public void cacheSyncFollowsTheFilesOnStorageAndThePlayer() throws Exception {
        launch();
        pick(1, R.string.audio_context_menu_download);
        await(() -> cache.isInCache(REMOTE));
        row(1).performClick();
        await(() -> service.isPlaying() && !service.isStreaming());
        // The cached file is deleted while it plays from the cache, and not as a stream.
        assertTrue(new File(cache.getCachedPath(REMOTE)).delete());
        controller.pause().stop();
        // Restarting and resuming the activity triggers a sync against storage. The item leaves
        // the cache but keeps its PLAYING state.
        controller.restart().resume();
        await(() -> !cache.isInCache(REMOTE));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws Exception {
        launch();
        row(0).performClick();
        await(() -> service.isPlaying());
        pick(1, R.string.audio_context_menu_track_info);
        await(this::infoShowing);
        // recreate destroys the activity and builds a new instance, so the field must be read
        // again.
        controller.recreate();
        activity = controller.get();
        host.settle(100);
        assertTrue(infoShowing());
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertEquals("Sample tone", text(R.id.track_title));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysAndARotationDoesNotStartItAgain() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, Audio456900.class.getName())
                .putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio456900.class, intent).setup();
        activity = controller.get();
        await(() -> service.isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        option(R.id.stop);
        // The recreated activity receives the same intent. The service must stay stopped, so the
        // extra must not start the track a second time.
        controller.recreate();
        activity = controller.get();
        host.settle(100);
        assertTrue(service.isStopped());
    }

    @Test
    public void managerLoadsOnlyAFreshFile() throws Exception {
        listen("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        app.startService(managerIntent("LOAD"));
        // Runs the service intents that startService queued, so the manager handles LOAD before
        // the broadcast is read.
        host.runStartedServices();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        saveList(REMOTE, REMOTE);
        // The file is backdated by 2 * 86400000 ms, two days, which the default max age rejects as
        // STALE.
        app.getFileStreamPath(LIST).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        app.startService(managerIntent("LOAD"));
        host.runStartedServices();
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // A max age of 0 is expected to load the two-day-old file.
        app.startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.runStartedServices();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(REMOTE, Audio456900_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
    }

    @Test
    public void managerExpandKeepsIdAndFolderAndSavesWhenAsked() throws Exception {
        listen("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The seed list has no tracks, only a folder and an owner. Expansion must keep these, as
        // the assertions further on check.
        Playlist.Builder seed = new Playlist.Builder(app);
        seed.folder = FOLDER;
        seed.ownerClassName = Audio456900.class.getName();
        Audio456900_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456900_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456900_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456900_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456900_track_types);
        app.startService(expand);
        host.runStartedServices();
        assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
        // Without SAVE_AFTER_EXPANDING nothing is written to LIST.
        assertFalse(app.getFileStreamPath(LIST).exists());

        // The same intent is sent again with the save flag. This time the final broadcast is
        // PLAYLIST_SAVED and the file exists.
        app.startService(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.runStartedServices();
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Playlist expanded = Audio456900_PlaylistManager.getCurrentPlaylist();
        assertEquals(ROWS.size(), expanded.size());
        assertEquals(Audio456900.class.getName(), expanded.id);
        assertEquals(FOLDER, expanded.folder);
        assertTrue(app.getFileStreamPath(LIST).exists());
    }

    @Test
    public void managerCancelEndsTheLoadItInterrupts() throws Exception {
        listen("PLAYLIST_LOADED", "ERROR");
        saveList(REMOTE, REMOTE);
        Audio456900_PlaylistManager manager = Robolectric.buildService(Audio456900_PlaylistManager.class).create().get();
        // CANCEL is delivered through onStartCommand before the LOAD runs.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        // onHandleIntent is not public, so it is called through reflection. It runs LOAD
        // synchronously on the test thread after the cancel.
        java.lang.reflect.Method handle = Audio456900_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, managerIntent("LOAD"));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        // The manager's status must match the CANCELLED_LOADING status that the broadcast reports.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio456900_PlaylistManager.getStatus(manager));
    }
}
