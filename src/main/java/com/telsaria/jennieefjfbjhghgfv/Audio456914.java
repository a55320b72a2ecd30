/*
 * Shows a list of audio tracks with a player control bar, and keeps both in step with a bound
 * playback service (AudioService) and a bound download cache service (AudioCacheService). onCreate
 * either builds a fixed playlist from resource arrays or asks Audio456914_PlaylistManager to load
 * or expand one; that result comes back by local broadcast and is read from the manager's current
 * playlist. onStart binds both services and registers the receivers that onStop removes again.
 * When the playback service connects, the activity either adopts the service's copy of the same
 * playlist or hands its own over. Taps, menu items and context menu entries become intents to the
 * playback, cache or SetRingtoneService services, while player broadcasts drive the seek bar,
 * times, title and play/pause buttons.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click handler for the control bar buttons (onClick), as the row tap listener
 * (onItemSelected) and as the row context-menu builder (onCreateItemContextMenu) of
 * AudioListAdapter; all of them work on the shared playlist, audioService and audioCacheService
 * fields.
 */
public class Audio456914 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioContextListener {
    private static boolean initialState = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * Preference file for PLAYLIST_MODE and REPEAT_MODE, reached through getPrefs; the list scroll
     * index and player state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.telsaria.jennieefjfbjhghgfv.AudioActivity";
    /**
     * Asset subfolder set on every playlist built here; the track-info lookup puts it in front of
     * an asset file name to open the file.
     */
    private static final String PLAYLIST_FOLDER = "Audio456914/playlist_884008_686881_456914";
    /**
     * File name given to the playlist manager for loading, saving and expanding this playlist; the
     * cache-and-play entry also passes it along in its load intent.
     */
    private static final String PLAYLIST_NAME = "Audio456914_playlist.json";
    /**
     * cacheConnection selects CACHE_FILENAME on the cache service and preloads
     * PRELOADED_CACHE_FILENAME as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PRELOADED_CACHE_FILENAME = "Audio456914_cache.dat";
    /**
     * Ids of the managed dialogs used with showDialog and onCreateDialog: 2 shows the gathered
     * track info, and 3 is the progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to go on with
     * the stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Resource id of the app name, looked up once in onCreate; share text falls back to a
     * listening-to line that names the app.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view and onPrepareDialog scrolls back to it, while a newly filled dialog
     * starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Background color of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Kind of ringtone request waiting for a permission (1 ringtone, 2 notification, 3 alarm) and
     * the track it is for; both are -1 when nothing waits. They carry the request across the
     * permission dialog or the settings screen and are cleared on each outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setNowPlayingTitle. It is kept even while the title view is missing, so
     * it can be saved, restored and compared with the no-track string.
     */
    private String statusText;
    /**
     * One toast reused by showMessage, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyThemeColors replaces both in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true once the playback service connects; serviceBinding marks a bind
     * request that onStop must release even if it never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Playback service taken from the binder on connection; it is null before that and after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * The activity's playlist: built in onCreate for a fixed list or replaced by the manager's
     * result, and possibly swapped for the service's instance of the same playlist on connection.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from a successful bindService call in onStart, before the connection itself arrives,
     * until onStop or a disconnect clears it.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder; read by the context menu, the cache sync task and the
     * file check. Most menu actions fall back to starting the service with an intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Feature switches that start true and are only read here; each one gates both a menu entry
     * and its action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Background pass that reconciles cache records with files and with the player; it is
     * restarted on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Running metadata lookup for the track-info dialog. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when its result is shown.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen; OK and cancel clear it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being looked up; it is saved as a parcelable, and onCreate treats
     * a restored value as a lookup still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Address of the last stream whose status page could not be read; isNewHtml skips a second
     * lookup for it. volatile makes a write done on another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs the playlist manager to expand it; it turns on the refresh
     * action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the player are ready; onCreate sets it
     * false, and both onServiceConnected and refreshList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change keeps a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action of the options menu, or null while the menu is not built or has no refresh
     * item.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the refresh item existed, so onCreateOptionsMenu
     * shows it then; saved under StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needsRefreshAction;
    private AudioCacheControl cacheControl;
    /**
     * Views cached on first use; onStop drops trackTitleView and seekBar so the next sync finds
     * them again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start, and played once the player and the playlist are both ready, by whichever of
     * onServiceConnected or refreshList gets there first.
     */
    private int pendingAutoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkVisible holds
     * the state the next tick will apply. stopTitleBlink leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Ticks once a second while the player plays. Each run copies the player's position to the
     * seek bar and elapsed label, and posts itself again only if still playing, so pausing or
     * stopping ends the loop; a null seekBar after onStop ends it too.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService, requested in onStart or, when not yet bound, by playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder passes the service through a reference whose target can be null, so the
            // code below checks audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are synced first, so a paused track of this playlist can start blinking
            // right after.
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service holds a non-empty playlist that is this same playlist, the
                    // activity adopts the service's instance, so both share one current index and
                    // order. A different non-empty playlist is left playing untouched, and the
                    // adapter keeps the activity's own.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        // An empty or missing service playlist gets this one, with the retry count
                        // reset and auto-play off.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over the generic auto-play
                    // of track 0; either request is used up here so refreshList does not play it
                    // again.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow the modes stored in the preference file.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops; serviceBinding stays set so onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The working cache file is selected before the bundled one is preloaded.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.preloadFile(PRELOADED_CACHE_FILENAME);
            // The cache records are brought in line with the files and the player.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reaches the activity only
            // through it.
            cacheTask.owner = Audio456914.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropping the bound flag lets the next onStart bind again.
            cacheControl = null;
        }
    };

    /**
     * Builds the screen, restores saved state and starts getting the playlist; binding to the
     * services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456914_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, music_controls, which
            // onToolbarSwatchReady looks up to color the bar.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseVisibility toggles
        // them often; the other buttons only get this activity as click listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so RecyclerView need not remeasure
        // itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not yet resolved.
        if (this.appNameResId == -1)
            this.appNameResId = AppInfoUtils.getAppNameResId(this);

        // Turned on when a restored pendingTrackItem shows a lookup was under way.
        boolean lookupPending = false;
        if (savedInstanceState != null) {
            // These keys must match the KEY_ constants that onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lookupPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null)
                setNowPlayingTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not repeat the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean playlistLoading = Audio456914_PlaylistManager.isLoading(this);
        // Unless the manager is already loading one, an expandable track list goes through the
        // playlist manager and a fixed one is built here right away.
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456914_track_types, R.array.Audio456914_track_files);
            if (playlistExpandable) {
                // Load the saved playlist through the PlaylistManager service; the refresh action is needed.
                needsRefreshAction = true;
                // Maximum age handed to the manager: one day normally, zero while a track-info
                // dialog is open or being fetched.
                startPlaylistLoad((showingTrackInfo || lookupPending) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else { // use the built-in track list
                Playlist.Builder builder = new Playlist.Builder(this);
                // Fixed list built from the four track resource arrays; its id is the class name,
                // the same id that expandPlaylist gives its playlist.
                builder.folder = PLAYLIST_FOLDER;
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio456914_track_files, R.array.Audio456914_track_titles, R.array.Audio456914_track_descriptions, R.array.Audio456914_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Puts the list on screen; audioService is still null in onCreate, so any
                // auto-play waits for the connection.
                refreshList();
            }
        } else {// The manager is loading the playlist, and its broadcast delivers it
            if (savedInstanceState == null) {
                // determine if it could possibly be expanded
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456914_track_types, R.array.Audio456914_track_files);
            }
            // The spinner is shown only if the load is still running when this is checked.
            if (Audio456914_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio456914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Class names of possible parent screens, from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegated to the shared parentChecker with the material style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Creates the two managed dialogs; the framework calls onPrepareDialog before each showing,
     * and that is where their content and work come from.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater inflater;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // A fresh view each time the dialog is created; trackInfoView follows it so
                // onPrepareDialog and onSaveInstanceState reach the current one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later state save does
                        // not record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the lookup and forgets the item;
                        // removeDialog discards the dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;

            default:
                // Any other id goes to the base activity.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with primaryColor; SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the player's playlist, the icon and the
     * preference file, then shows message if it is non-empty; the options menu passes null to skip
     * the toast.
     */
    private void applyShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        // Store the mode in the Playlist.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        // Apply the change to the playback service's Playlist instance also.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The player's playlist is shuffled only when it does not already visit the tracks
                // in the order of the activity's playlist, which was just shuffled above.
                boolean servicePlaylistMatches = false;
                if (playlist != null)
                    servicePlaylistMatches = servicePlaylist.hasSameOrder(playlist);
                if (!servicePlaylistMatches)
                    servicePlaylist.shuffle();
            }
        }
        // Update the icon that represents the shuffle mode.
        updateShuffleIcon(mode);
        // Store the shuffle mode in a preference file for later recall.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning; getShuffleMode and onPrepareOptionsMenu
                // read this key.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * OFF and any unknown mode use the plain repeat icon in secondaryColor; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain one, both tinted with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable drawable;
            int color;
            switch (repeatMode) {
                default:
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the player first, then on the activity's playlist, then on the icon
     * and in the stored preference; unlike shuffle, the player gets it through setRepeatMode
     * rather than a playlist field.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context entries are added with the track index as item id and the action as group id, so
        // the id picks the track and the group picks the case; -1 marks an item this screen did
        // not add.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1){
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one flow. Without permission to write system
            // settings, the user is first sent to the settings screen; otherwise the storage
            // permission step follows. The literals 1, 2 and 3 double as permission request codes.
            case AUDIO_CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_PLAY_TRACK:
            // Play and resume both call playTrack with the row's index.
            case AUDIO_CONTEXT_MENU_PLAY_ACTUAL_TRACK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Queues a download of the row's track; missing items, items that are not cacheable
            // and live streams are skipped. A bound service is called directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the cache service.
            case AUDIO_CONTEXT_MENU_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else {
                        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
                break;

            // Builds the play request the cache service is given to fire later; it names the track
            // index, player type 0, the playlist id, the manager's action prefix and, when
            // present, the title.
            case AUDIO_CONTEXT_MENU_CACHE_AND_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;
                    // Each PendingIntent gets a fresh request code from NotificationIds so it does
                    // not match an earlier one, which with flags 0 would come back with its old
                    // extras.
                    int autoplayRequestCode = NotificationIds.next();
                    Playlist currentPlaylist = playlist;
                    String text = audioItem.title;
                    Intent playbackIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY", null, this, AudioService.class);
                    playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", trackIndex);
                    playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID", currentPlaylist.id);
                    playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_MANAGER_PREFIX", Audio456914_PlaylistManager.getActionPrefix());
                    if (text != null && !text.isEmpty())
                        playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TITLE", text);

                    // A second PendingIntent, which starts a load of PLAYLIST_NAME through the
                    // playlist manager, rides along in the play request.
                    Intent loadIntent = Audio456914_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                    playbackIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    // Download the track through the cache service, which starts playback when the download is done.
                    PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playbackIntent, 0);
                    if (autoplayPendingIntent != null) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri, false, true, autoplayPendingIntent);
                        else {
                            Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", true);
                            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        // getService gave no PendingIntent, so no download is started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;

            // Cancelling needs the bound service; without it the case ends at the generic return.
            case AUDIO_CONTEXT_MENU_CANCEL_CACHE_TRACK:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Pause and stop act only on the track the player is on now, in this same playlist;
            // the retry count is reset and auto-play turned off before the action intent goes to
            // the service.
            case AUDIO_CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                break;

            case AUDIO_CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                break;

            case AUDIO_CONTEXT_MENU_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // If this track is the current one, also move the player back to the start.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                        needRefresh = true;
                    }
                    // Rows are redrawn so the cleared resume position shows.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the downloaded copy, either directly on the bound service or through a
            // DELETE intent that starts it.
            case AUDIO_CONTEXT_MENU_UNCACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Shares the row's track as plain text through an ACTION_SEND intent; a missing
            // playlist or item gives a toast instead.
            case AUDIO_CONTEXT_MENU_SHARE: {
                String text = "";
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            // Fallback: a listening-to line naming the app.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog for dialog 3.
            case AUDIO_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds a row's context menu, only for a valid index. The track-info entry needs an item and
     * the ringtone entry a device with telephony; the cache and player entries come from
     * addCacheEntries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony())
                    menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            if (track != null)
                addCacheEntries(menu, position, track);
        }
    }

    /**
     * The download and player entries of a row, each only where its case in
     * onContextItemSelected acts. The cache state is known only while the cache service is bound.
     */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem track)
    {
        // With no bound cache service the empty record is used, so the row counts as neither
        // downloading nor cached.
        CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(track.uri) : CacheItem.empty();
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        boolean inCache = audioCacheService != null && audioCacheService.isInCache(track.uri);
        // Download entries appear only for a cacheable, non-live track that is not queued, not
        // downloading and not already in the cache.
        if (track.isCacheable() && !track.type.isLiveStream() && !downloading && !inCache) {
            menu.add(AUDIO_CONTEXT_MENU_CACHE_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(AUDIO_CONTEXT_MENU_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading && audioCacheService != null)
            menu.add(AUDIO_CONTEXT_MENU_CANCEL_CACHE_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
        if (inCache)
            menu.add(AUDIO_CONTEXT_MENU_UNCACHE_TRACK, position, 0, R.string.audio_context_menu_delete_download);
        // Player entries need the playback service.
        if (audioService == null)
            return;
        // The player's track of this playlist: paused, or playing (preparing counts).
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
        if (!current)
            menu.add(AUDIO_CONTEXT_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
        else if (audioService.isPaused())
            menu.add(AUDIO_CONTEXT_MENU_PLAY_ACTUAL_TRACK, position, 0, R.string.audio_context_menu_resume);
        else
            menu.add(AUDIO_CONTEXT_MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
        if (current)
            menu.add(AUDIO_CONTEXT_MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
        // Start over is offered for the current track, or for any track with a saved resume
        // position above 0.
        if (current || cacheItem.resumePosition > 0)
            menu.add(AUDIO_CONTEXT_MENU_RESET_TRACK, position, 0, R.string.audio_context_menu_start_over);
    }

    /**
     * Group ids of the context menu entries, read back in onContextItemSelected; the first three
     * equal the request kinds 1, 2 and 3 passed to setRingtoneWithPermission.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_CACHE_AND_PLAY_TRACK = 11;
    private static final int AUDIO_CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_CACHE_TRACK = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_ACTUAL_TRACK = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_TRACK = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET_TRACK = 18;
    private static final int AUDIO_CONTEXT_MENU_UNCACHE_TRACK = 19;
    /**
     * Bundle keys; onCreate reads the same strings as literals, so a rename must change both.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Track-info dialog contents. showTrackInfoAsync or the helper classes fill them, they are
     * saved and restored with the instance state, and onPrepareDialog shows them, hiding the
     * section of each empty field.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Saves the scroll position and player state each time the screen leaves the front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current track, to
     * the activity's own preferences; refreshList later scrolls back to that row.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            // Record the current index within the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, so 0 is stored.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player is bound and holds this same playlist; most control updates, and every
     * broadcast AudioServiceReceiver handles, depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text for one track. After a title, the non-empty artist, album and year follow
     * in brackets, comma-separated: title T with artist A and year Y gives T (A, Y), and with only
     * year Y gives T (Y). A shareable item adds a space and its uri; without a title the uri alone
     * is used. The result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String audioText = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0){
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                audioText = audioTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    audioText = audioTitle + " (";
                    if (hasArtist) {
                        audioText += itemArtist;
                        if (hasAlbum) {
                            audioText += ", " + itemAlbum;
                            if (hasYear)
                                audioText += ", " + itemYear;
                        } else {
                            if (hasYear)
                                audioText += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            audioText += itemAlbum;
                            if (hasYear)
                                audioText += ", " + itemYear;
                        } else {
                           if (hasYear)
                                audioText += itemYear;
                        }
                    }
                    audioText += ")";
                }
                if (audioItem.isShareable()) {
                    if (audioText.length() > 0)
                        audioText += " ";
                    audioText += audioItem.uri;
                }
            } else {
                audioText = "";
                String audioName = audioItem.uri;
                if (audioName != null && audioName.length() > 0)
                    audioText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, audioText);
    }

    /**
     * Runs a ringtone request once writing to storage is allowed. The kind and track are stored
     * first so the permission result can still find them. Without the permission it asks, showing
     * a rationale first when the platform says one is due; with it, the sound is set and the
     * stored request cleared.
     */
    private void setRingtoneWithPermission(int requestKind, int trackPosition)
    {
        pendingPermissionRequest = requestKind;
        pendingPermissionTrack = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind serves as request code, so
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio456914.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                String rationaleText = getString(R.string.file_save_permission_request);
                showRationaleDialog(rationaleText, listener, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestKind);
        }
        else {
            // Request 3 (alarm) uses ringtone type 4.
            switch (requestKind) {
                case 1:
                    setRingtoneForType(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForType(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForType(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * True for a non-null address that is not the last one that failed; while lastBadHtml is null,
     * any non-null address counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * A record's file counts only when the cache service is bound, the name is non-empty and the
     * file exists at the service's cached path.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Asks the user to let this app change system settings. The request is stored first; OK opens
     * the system screen for this package, and the answer comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS, while cancel or dismissal clear the stored request.
     */
    private void requestWriteSettings(int requestKind, int trackPosition)
    {
        pendingPermissionRequest = requestKind;
        pendingPermissionTrack = trackPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.jennieefjfbjhghgfv"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        String rationaleText = getString(R.string.write_settings_permission_request);
        showRationaleDialog(rationaleText, listener, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the player while keeping the player's current
     * track. If the player's playlist already equals the activity's, only the state is copied
     * over. A player holding some other playlist is left alone, and nothing is handed over.
     */
    private void syncTrackList(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Find the service's current track in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The player's index is kept while its item is still the one playing, so index
                    // 3 stays 3. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by uri; -1 means not found.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    // An index outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist also takes over the player's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the player had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the track-info and refresh state; a pending lookup item is saved so the lookup can
     * start again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        state.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshPending);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that a configuration change is keeping a retained instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop undoes each step, and the flag and null checks keep a repeated call from
     * binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure the playback service is started and bound.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind.
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; cacheBound covers a pending connection too.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Local broadcasts from the playback service.
            IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results of SetRingtoneService requests.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Load, save, expand and error results of the playlist manager; PlaylistManagerReceiver
        // reads the playlist itself from the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Sync the UI with the service and playlist when the activity starts.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still loading or saving,
     * stops the cache pass, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !(Audio456914_PlaylistManager.isLoading(this) || Audio456914_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested bind is released whether or not it has connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so syncPlaybackUi looks them up again and takes the title from
        // the service; with seekBar null, the progress loop stops at its next tick unless onStart
        // has found the bar again.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshPending, so a later menu build does not show a stale spinner.
        hideRefreshSpinner();
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED asks for a new expansion, SAVED reloads the file with a one-day limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio456914_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Colors the control bar from the toolbar swatch; -1 means no swatch color. The text color is
     * passed on, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager to build the full track list from the resource arrays. An empty
     * playlist with this screen's folder, modes and id is set as the manager's current playlist
     * before the request. The result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks
     * for a save of PLAYLIST_NAME afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456914_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist tempPlaylist = builder.build();

        Audio456914_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456914_track_files);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456914_track_titles);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456914_track_descriptions);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456914_track_types);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load PLAYLIST_NAME; the answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, on which the receiver starts an expansion instead.
     */
    private void startPlaylistLoad(long tooOldMilliseconds)
    {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.action.LOAD", null, this, Audio456914_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldMilliseconds);
        startService(intent);
    }

    /**
     * This screen's playlist is set as the manager's current playlist before the SAVE request,
     * which names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.action.SAVE", null, this, Audio456914_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio456914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the playlist in the list, scrolls to the row saved by savePosition, and plays a
     * requested track when the player is already bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456914));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the player is stopped, or paused on another playlist (&& binds
                // tighter than ||); a player paused on this playlist keeps its track. Either way,
                // the request is used up.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the control bar in line with the player; called on start, on connection, after a new
     * playlist arrives, when playback starts and after a play request.
     */
    private void syncPlaybackUi()
    {
        // Looked up on every call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Nothing from this playlist is loaded in the player, so reset and disable the controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setNowPlayingTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The player holds this playlist, so enable the seek bar
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // Media has been prepared
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when no title view is cached yet, nothing
                // was set, or the no-track text shows, so a title set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setNowPlayingTitle(audioService.getNowPlayingText());
                // Show the current elapsed time
                String time = "0:00";
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    time = TimeFormatter.format(currentPosition);
                } else
                    seekBar.setProgress(0);
                setElapsedTime(time);
                // Show the total time
                time = "0:00";
                int totalPosition = audioService.getDuration();
                if (totalPosition != -1)
                    time = TimeFormatter.format(totalPosition);
                setTotalTime(time);

                if (audioService.isPlaying()) {
                    // media is playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else
                seekBar.setProgress(0);
            // Now attach the seek bar listener in case the user moves the slider
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count here. The elapsed label follows the thumb even
                    // when the player is on another playlist, but a seek is sent only for this
                    // playlist's track.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setElapsedTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Refresh the play/pause button visibility with the current playing status
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Of the two buttons, pause shows only while a track of this playlist plays, and play shows
     * otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showMessage(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls. -1 takes the primary text color of the toolbar theme, keeping the
     * earlier color when that attribute is missing; any other value is used as given. The
     * secondary color is derived from the primary through the same theme; shuffle and repeat get
     * it here, and their mode icons retint later.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            // Take the text color from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else
            primaryColor = color;
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Finds the label once and caches it; nothing happens while the layout has none.
     */
    private void setElapsedTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view as a spinner; before the menu exists it only records the
     * wish in refreshPending.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Collapses the spinner if the item exists, and always clears the recorded wish.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Starts the elapsed-time blink that marks this playlist's track as paused.
     */
    private void startTitleBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only once the label has been found, and forces the label visible so a stop in its
     * hidden phase leaves no blank label.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Build.VERSION_CODES.M the check always passes; from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device counts as having telephony unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        if (telephony != null)
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Checks for mounted external storage, a playlist, a valid index, a non-live track and, for
     * the ringtone type, telephony; it then hands the track and the playlist folder to
     * SetRingtoneService. Each failed check ends in a toast.
     */
    private void setRingtoneForType(int trackPosition, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackPosition))
                    trackItem = playlist.getItem(trackPosition);
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is passed since asset files have subfolder paths
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Preference file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when none was saved; applyShuffleMode writes
     * it with mode.name().
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode = null;
        if (prefs != null)
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null)
                return playlist.playlistMode;
            if (audioService != null)
                return audioService.getPlaylistMode();
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same lookup for the repeat mode, OFF when none was saved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shows a lookup result. The task and pending item are cleared at once; the rest is posted to
     * the handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfoAsync(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfoStatus;
                    // No result, or the empty one, gives just the item title and no status block.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoStatus = "";
                    } else {
                        String EOLN = System.getProperty("line.separator");
                        // A song title goes under the item title after a blank line, for example
                        // Radio, then a blank line, then Tune. The status block lists online or
                        // offline, current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + EOLN + EOLN + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        trackInfoStatus = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOLN + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + EOLN + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + EOLN + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + EOLN + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = trackInfoStatus;

                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * First step of the track-info helpers (Audio456914TrackInfoCallback and
     * Audio456914ShowTrackInfoRunnable) after dialog 3 is removed: the lookup behind it is over.
     */
    static void resetTrackInfoSpinner(Audio456914 activity)
    {
        activity.trackInfoTask = null;
    }

    /**
     * The helpers call this once the fields are set. A new dialog starts scrolled to the top, and
     * onPrepareDialog fills the views from the fields when dialog 2 is shown.
     */
    static void refreshTrackInfoViews(Audio456914 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing waits behind the progress dialog any more, so a state save does not bring it back
     * with a new lookup.
     */
    static void hideTrackInfoSpinner(Audio456914 activity)
    {
        activity.pendingTrackItem = null;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup for
     * pendingTrackItem; the framework calls this each time either dialog is shown, including after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        CharSequence title = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Missing title text falls back to track_has_no_title.
                        title = "";
                        final TextView titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                title = trackInfoTitle;
                            else
                                title = getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }
                        View heading;
                        View line;
                        TextView textView;
                        // Each section (artist, album, year, status block, description) shows its
                        // heading, divider and text only when its field is non-empty.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the new text is laid out;
                                    // the saved offset is then applied.
                                    scrollView.post(new Runnable(){
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the metadata load for the pending item; the result arrives through
                // Audio456914TrackInfoListener (live stream) or Audio456914TrackInfoCallback (file or
                // asset).
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose page failed before gets the empty result straight away.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // It also remembers a stream whose status page failed in lastBadHtml.
                            Audio456914TrackInfoListener response = new Audio456914TrackInfoListener(this, audioItem);
                            HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(response);
                            trackInfoTask = loader;
                            loader.execute(new String[]{ audioItem.uri });
                        } else
                            showTrackInfoAsync(audioItem, TrackInfo.empty());
                    } else {
                        pendingTrackItem = audioItem;
                        // Shows the artist, album and year tags of the file.
                        Audio456914TrackInfoCallback response = new Audio456914TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(response);
                            trackInfoTask = task;
                            try {
                                // Asset files are stored under the playlist's subfolder
                                String fileName = audioItem.uri;
                                // Until a recreated screen has its list again, the manager holds it.
                                Playlist source = (playlist != null) ? playlist : Audio456914_PlaylistManager.getCurrentPlaylist();
                                String folder = (source != null) ? source.folder : null;
                                // With folder F and file a.mp3 the asset path is F/a.mp3; an empty
                                // or missing folder leaves the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException ioe) {
                                // An unreadable asset still shows the dialog, with only the title
                                // and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable(){
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfoAsync(audioItem, null);
                                        }
                                    });
                            }
                        } else {
                            // Other items are read by their uri.
                            FileInfoTask task = new FileInfoTask(response);
                            trackInfoTask = task;
                            task.execute(new String[]{ audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on a later message
                    // rather than while it is being prepared, and a toast says no info came.
                    if (handler != null)
                        handler.post(new Audio456914TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Stores the text in statusText even while the title view is missing.
     */
    private void setNowPlayingTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Row tap; negative positions are ignored.
     */
    @Override
    public final void onItemSelected(int track)
    {
        if (track < 0)
            return;
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a track of this playlist. The playlist's current index moves first, the item is
     * checked through the adapter, and the whole playlist goes to the player with the index in a
     * play intent. Without the service nothing is sent, although the index has already moved.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(track);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi take the new title from the
            // service.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected then
            // syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                syncPlaybackUi();
        }
    }

	/**
	 * Control bar buttons; a null view is ignored.
	 */
	@Override
	public void onClick(View target)
	{
		if (target == null)
			return;
		int id = target.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Specify that the audio service should use this
				// playlist
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
				intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE",
						0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the player when it holds this playlist; otherwise only the
            // playlist's own cursor moves and the rows are redrawn, without playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any mode other than sequential switches back
            // to sequential.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Share is forced onto the action bar when visible. The refresh item stays only for expandable
     * playlists and shows a spinner that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            // The shuffle choices change the mode but leave eventHandled false, so the base class
            // sees them as well.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Repeat choices act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;

            // Share text comes from the player's now-playing line, plus the uri of a shareable
            // item, when the player is prepared. Otherwise it comes from the playlist's current
            // track, and failing both, a listening-to line with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, playingText);
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(selectedItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                eventHandled = true;
                break;

            // Saves the scroll position, then asks the manager to rebuild the list.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
        }
        if (!eventHandled){
            if (super.onOptionsItemSelected(item)){
                return true;
            }
            return false;
        }
        return eventHandled;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int resourceId;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    resourceId = R.id.shuffle_mode_off;
                else
                    resourceId = R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(resourceId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId;
                switch (mode) {
                    default:
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(resourceId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Display name of a ringtone type for toasts; other values throw, and the callers here pass
     * only the three RingtoneManager types.
     */
    private String getTypeName(int ringtoneType)
    {
        String ringtoneName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 are the request kinds, and a grant sets the stored track's sound; the
     * stored request is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * After the settings screen, if writing is now allowed and a request is stored, the storage
     * permission step runs next; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Player broadcasts; each one is ignored unless the player holds this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATE");
                intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the time before the
                    // track plays.
                    case Preparing:
                        if (audioService != null)
                            setNowPlayingTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;

                    // Paused makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;

                    // Stopped resets the controls and blanks the title, unless it shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setNowPlayingTitle("");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null){
                    int position = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                }
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no-track; a non-empty one is blanked when the player has
                // stopped and the title is not the no-track text.
                String nowPlayingText = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }
                }
                setNowPlayingTitle(nowPlayingText);
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorMessage = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setNowPlayingTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with the
     * player, off the main thread, and reports whether any record changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio456914 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean stateChanged = false;
            // Needs both the playlist and the bound cache service.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkChecker.isCachingAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistMatchesService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceItem = playlistMatchesService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean audioItemMatches = trackItem.isSameAs(serviceItem);
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem info = owner.audioCacheService.getItem(trackUri);
                                // A flagged file that is gone, or caching that is no longer
                                // allowed, clears the flag; a DOWNLOADED record without the flag
                                // gets it when the file exists, and drops to NONE when it does
                                // not.
                                if (info.cached) {
                                    // Clear the saved flag when the cached file is gone
                                    if (!(storageAvailable && owner.isCachedFilePresent(info.fileName))) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        stateChanged = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(info.fileName))
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    stateChanged = true;
                                }
                                CacheItem.CacheState state = info.state;
                                // A QUEUED record is queued again when downloads are allowed; a
                                // PLAYING or STREAMING record on a track the player is not on
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again on the service
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        owner.audioCacheService.enqueueDownload(trackItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatchesService || !audioItemMatches)) {
                                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            if (playlistMatchesService && audioItemMatches) {
                                // Mirror the player's state on the current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                                    stateChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem info = owner.audioCacheService.getItem(trackUri);
                                if (info.cached) {
                                    if (!(storageAvailable && owner.isCachedFilePresent(info.fileName))) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        stateChanged = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(info.fileName))
                                        owner.audioCacheService.setItemFlag(trackUri, true);
                                    else
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only for a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object passed)
        {
            Boolean result = (Boolean) passed;
            if (!isCancelled()) {
                boolean stateChanged = result.booleanValue();
                if (stateChanged && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. The loaded or expanded playlist is read from
     * Audio456914_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reset is judged against the old playlist before it is replaced: the player gets
                // the new one when it had none or held the same one.
                boolean reset = false;
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        reset = true;
                // Modes stored by this screen override those carried by the loaded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio456914_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;
                    syncTrackList(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    syncPlaybackUi();
                    // Blink the elapsed time while this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTitleBlink();
                    }
                }
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reset = false;
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        reset = true;
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio456914_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;
                    syncTrackList(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusParam = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS");
                if (statusParam != null) {
                    // Only ERROR_EXPANDING hides the spinner; load errors, save errors and other
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusParam);
                    switch (status) {
                        default:
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

}
