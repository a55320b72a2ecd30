/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives a bound
 * playback service, a bound cache service and a playlist manager service from it. onCreate either
 * builds the playlist from resource arrays or asks the manager to load or expand a saved one; the
 * manager hands its result back through its static current-playlist slot and a local broadcast,
 * which PlaylistManagerReceiver adopts and syncs with the playback service. onStart binds both
 * services and registers three local receivers, and onStop releases the bindings and unregisters
 * the receivers. Playback state reaches the screen through service broadcasts and a once-a-second
 * progress runner. List rows offer context actions: setting a sound after a settings and storage
 * permission chain, sharing, a track-info dialog filled by background lookups, and download, play
 * and cache commands.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus, so the adapter calls back into onItemSelected and
 * onCreateItemContextMenu, and the framework routes the chosen entry to onContextItemSelected.
 */
public class Audio456900 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemListener, AudioListAdapter.AudioContextListener {

    /**
     * Replaced from PodcastPreferences at each onStart, so the starting value lasts only until the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and put back on the title view
     * in onCreate, and several paths compare it with the no_track string to decide whether a newer
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * The list the adapter shows. It stays null while the manager loads or expands it, and may
     * later be swapped for the playback service's instance in onServiceConnected or for the
     * manager's instance in PlaylistManagerReceiver, so code that uses it checks for null first.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * applyThemeColors keeps this starting value only when it gets -1 and no toolbar theme
     * attribute is set; otherwise it becomes the toolbar title color. It tints play, pause,
     * previous, next and the time and title texts, and marks active shuffle and repeat.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off. applyThemeColors first copies accentColor
     * into it and then, when a toolbar theme exists, replaces it with that theme's secondary text
     * color.
     */
    private int inactiveColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart binds only when both are false, so a bind still in flight
     * is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private Audio456900.AudioServiceReceiver audioServiceReceiver;
    private Audio456900.SetRingtoneReceiver ringtoneReceiver;
    private Audio456900.PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds bindService's return value from onStart, so it is true from the request on, not only
     * after the connection; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheLoader;
    private Audio456900.CacheSyncTask cacheTask;
    /**
     * When true and no autoPlayTrack is set, the next service connection or refreshList that finds
     * both sides ready starts track 0 and clears this flag.
     */
    private boolean pendingReload;

    /**
     * These four flags gate the matching context-menu entries in onCreateItemContextMenu and are
     * tested again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean shareVisible = true;
    /**
     * True when the track resource arrays describe a list the playlist manager must expand. Saved
     * as PlaylistIsExpandable; it decides whether onStop saves the list and whether onRestart
     * reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text on the
     * same toast.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so it posts onto the thread that created the activity; the
     * track-info code uses it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * refreshItem is the toolbar refresh entry while the menu has one. refreshAnimating records a
     * spinner request made while that entry did not exist, and onCreateOptionsMenu replays it.
     * needRefresh decides whether the entry is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefresh;

    /**
     * Holds the sound type code of a request waiting on a permission: 1 for ringtone, 2 for
     * notification, 3 for alarm. The same numbers are the context menu group ids and the
     * permission request codes. -1 means nothing is pending, and this field and
     * pendingPermissionIndex are always reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Track index taken once from the launching intent's AutoPlayTrack extra, -1 meaning none.
     * Whichever of onServiceConnected or refreshList first finds both the service and the playlist
     * ready acts on it and resets this to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * trackInfoView is inflated each time onCreateDialog builds dialog 2, and onPrepareDialog
     * fills it; trackInfoDialog keeps that dialog so updateTrackInfoViews can prepare it again.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * True from showTrackInfo until dialog 2's OK button or a cancel. It and trackInfoScrollY are
     * saved with the instance state, and a restored true makes onCreate, when it loads the
     * playlist at all, pass a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the row whose info dialog 3 is loading; it is saved as GettingTrackInfo.
     * infoTask is the running lookup, cancelled by the progress dialog's cancel, by
     * stopTrackInfoLookup and by onDestroy.
     */
    AudioItem pendingTrackItem;
    MetadataLoadTask infoTask;
    /**
     * The last live-stream URL whose status page failed. A live stream with this URL skips
     * the HTML fetch and shows empty info. It is volatile so a value written on another thread is
     * seen here, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate asks AppInfoUtils for the app name resource; the share paths pass it back
     * to AppInfoUtils.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * rotation is the display rotation read in onCreate. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private int rotation = -1;
    private boolean retainingConfig;

    private static boolean logEnabled = true;

    /**
     * One checker shared by every instance through the static field; isParentReachable asks it
     * with the string given there.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * Runs each time the playback service binds. If the service already holds a non-empty playlist
     * that isSamePlaylist the local one, the activity adopts the service's instance, so both sides work
     * on one object with one current index and state. A different non-empty playlist in the
     * service is left alone. A null or empty one is replaced by the local playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference, whose get can yield null,
            // which is why each later step tests audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is settled, so the controls show whatever the service is
            // playing right away.
            updatePlaybackUi();
            if (audioService != null) {
                // The blink state lives in the activity, so a service already paused on this list
                // has its elapsed-time blink started again on each connect.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist plist = audioService.getPlaylist();
                if ((plist != null) && (plist.size() != 0)) {
                    if (playlist.isSamePlaylist(plist)) {
                        playlist = plist;
                        // Every place that hands the service a list also resets retryCount; the
                        // connect path and playTrackAt also turn auto-play off, so the service
                        // starts fresh on the list it receives.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over pendingReload, and both are cleared so refreshList does
                // not play again. Example: launched with AutoPlayTrack 4, this plays row 4 and
                // sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                } else if (pendingReload) {
                    playTrackAt(0);
                    pendingReload = false;
                }
            }
            // Refreshed after the connect because getShuffleMode and getRepeatMode can fall back
            // on the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound changes; audioService and bindRequested keep their values until
            // onStop or onDestroy reset them.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service first selects the shared cache file and preloads this screen's own
            // one; then a CacheSyncTask starts unless one is already held. onStop cancels and
            // clears the task, so the next connection starts a new one.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio456900_cache.dat");
            if (cacheTask == null) {
                cacheTask = new Audio456900.CacheSyncTask();
                cacheTask.owner = Audio456900.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * type must be a RingtoneManager TYPE constant, not the 1-to-3 menu code, because
     * getSoundTypeName throws IllegalArgumentException for any other value on the live-stream and
     * no-storage paths. Checks run in order: external storage mounted, a playlist, a valid index,
     * not a live stream, and telephony for ringtones; the first failure shows a toast and nothing
     * is started.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work and reports back through the
                        // RINGTONE_SET or ERROR local broadcast that onStart registers
                        // SetRingtoneReceiver for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of setting a sound on API 23 and later when the app cannot write system settings:
     * it records the pending request and asks the user, through showPermissionDialog, to open the
     * system screen. The answer comes back in onActivityResult with request code 50, which
     * continues with requestStoragePermission.
     */
    private void requestSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The package URI makes the system settings screen open on this app's own
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.jennieefjfbjhghgfv"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other value drop the pending request, as the
                        // cancel listener does.
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second step: with the storage permission already granted, the sound is set at once, mapping
     * menu code 1, 2 or 3 to the RingtoneManager type. Otherwise the runtime request uses the menu
     * code as its request code, after an explaining dialog if the system asks for a rationale, and
     * onRequestPermissionsResult maps the code back.
     */
    private void requestStoragePermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits for a callback on this path, so the pending request ends here.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio456900.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            };
            showPermissionDialog(message, listener, cancelListener);
        } else {
            // No dialog first; the system prompt follows directly, and its result lands in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing by back or an
     * outside touch goes to the cancel listener, so every way out of the dialog reaches one of the
     * two.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * requestCode is the menu code used when asking. An empty grantResults, which an interrupted
     * request produces, counts as denied. The pending fields are cleared for every code, including
     * those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission used. The outcome rests on
        // canWriteSettings, not on resultCode. Example: Set as ringtone on row 3 records code 1
        // and index 3; after the grant this calls requestStoragePermission(1, 3).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields are left out of the saved instance state, so an activity recreated
                // while the settings screen was open finds -1 here and nothing happens.
                if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456900_activity_title);
    }

    /**
     * Lowercases the type name, giving audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, then gets a playlist in one of three
     * ways and applies theme colors. The playback service is not bound until onStart, so any
     * autoplay waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456900_activity_title);

        // set up gui
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The controls stub is inflated at most once; View.NO_ID leaves the inflated root with the
        // id its own layout gives it, and an inflate that yields null hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up track list
        recyclerView = findViewById(R.id.recycler);
        // Row content never changes the list view's own size, so RecyclerView can skip measuring
        // the whole view again when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfoUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the info dialog was showing or a lookup was pending; it
        // picks the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent extra is read only on a fresh start, so a rotation does not play the launch
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingReload = false;
        // Three paths: the manager idle with an expandable list loads the saved copy; the manager
        // idle with a fixed list builds it here from the resource arrays; the manager busy leaves
        // the list to arrive through PlaylistManagerReceiver, showing the spinner while it
        // expands.
        if (!Audio456900_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456900_track_types, R.array.Audio456900_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age given to the manager: a day normally, 0 when the info dialog is
                // being restored. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long delay = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(delay);
            } else {
                // The folder is the prefix later joined to each asset track's file name in
                // onPrepareDialog; shuffle and repeat come from the stored preferences.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.folder = "Audio456900/playlist_884008_686881_456900";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio456900_track_files, R.array.Audio456900_track_titles, R.array.Audio456900_track_descriptions, R.array.Audio456900_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved PlaylistIsExpandable and NeedRefreshAction values are kept
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio456900_track_types, R.array.Audio456900_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio456900_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // rotation stays -1 if no default display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch title color.
        applyThemeColors(-1);
    }

    /**
     * Builds the text for sharing a track. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999), and a shareable item gets its URI appended after a space. With no
     * title the URI alone is used, and every path wraps the result in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parts join with commas in the order artist, album, year, skipping missing ones:
                // album B and year 1999 alone give Song (B, 1999).
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                str = title;
            } else {
                // A null item, or one with neither title nor URI, leaves str empty before the
                // wrapping.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    str = item.uri;
                }
            }
        }
        str = getString(R.string.listening_to, str);
        return str;
    }

    /**
     * Binds the playback service with the START action and player type 0 unless a bind is
     * connected or pending, binds the cache service, and registers the three local receivers; each
     * receiver is created only while its field is null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent newIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
            bindService(newIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection selects the cache files.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value is kept, so a refused bind leaves cacheBound false and the next
            // onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio456900.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio456900.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio456900.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Usually finds no connected service yet and shows the idle state; onServiceConnected
        // calls it again once the service arrives.
        updatePlaybackUi();
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position lives in the
     * activity's own preferences instead, through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsaria.jennieefjfbjhghgfv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is, along with the playlist's player state
     * name and current index; refreshList reads listIndex back to scroll. commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Gates most UI updates: true only when both sides exist and the service's list isSamePlaylist
     * the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // true when the file a cache entry points to is present on storage
    private boolean cachedFileExists(String fileName) {
        // A null or empty name counts as missing, as does an unbound cache service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // hands the freshly loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentSongPlaylist = audioService.getPlaylist();
            if (currentSongPlaylist != null) {
                Playlist.beginComparison();
                // When the service holds another object than the local one, the new list is used
                // only if it isSamePlaylist the service's. A service playing some other list is left
                // untouched by the early return.
                if (!currentSongPlaylist.isEqualTo(playlist)) {
                    if (!currentSongPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service plays; otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: old index -1 while the service plays x.mp3,
                    // found at 5 in the new list, makes 5 current; a matching old index 2 is
                    // carried over as 2.
                    int currentIndex = currentSongPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentSongPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null) {
                            currentIndex = newPlaylist.indexOf(currentSong);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentSong.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes: SEQUENTIAL checks shuffle off and
     * any other mode checks on; ONE_TRACK and ALL_TRACKS pick their own entries and every other
     * repeat mode picks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With needRefresh the refresh entry is kept and remembered, and a spinner requested before
     * the menu existed starts now; without it the entry is removed and refreshItem nulled, so
     * spinner calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String sharingText = "";
                // Sharing prefers the prepared service: its now-playing text unless it is the
                // no_track string, plus the current item's URI when shareable. Without one, the
                // local current row is used, and empty text falls back to listening_to with the
                // app name.
                boolean realPlayback = (audioService != null) && (audioService.isPrepared());
                if (realPlayback) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && (nowPlayingItem.isShareable())) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += nowPlayingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharingText = getListeningText(playlist.getCurrentItem());
                }
                String shareSubject = (sharingText.length() == 0) ? getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId)) : sharingText;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(sharingIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own action and class, so it reaches the
                    // running service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Expands the refresh action view when the entry exists; otherwise records the request in
     * refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu created later does not start the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the cache service's records for this playlist in line with files on storage and with
     * current playback, on a background thread, reading the owner's fields directly; owner must be
     * set before execute. It returns whether any record changed, so onPostExecute redraws the rows
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio456900 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Both network checks are read once per run and used for every row.
                boolean canCache = NetworkChecker.isCachingAllowed();
                boolean canAutoDownload = NetworkChecker.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean nowPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with an empty item
                    // instead of the service's current item.
                    AudioItem nowPlayingSong = nowPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean nowPlaying = item.isSameAs(nowPlayingSong);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A row flagged cached loses the flag when caching is not allowed
                                // or its file is gone; a DOWNLOADED row without the flag gains it
                                // if the file is present, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(canCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (canCache && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Rows still QUEUED are queued again when downloads are allowed,
                                // but only cacheable, non-live items.
                                if (canAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!nowPlayingThisPlaylist || !nowPlaying) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row the service is on takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; other service states leave it as set above.
                            if (nowPlayingThisPlaylist && nowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the file checks run; playing states are left
                    // as they are.
                    int itemCount = owner.playlist.size();
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem state = owner.cacheService.getItem(uri);
                                if (state.cached) {
                                    if (!(canCache && owner.cachedFileExists(state.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (state.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (canCache && owner.cachedFileExists(state.fileName)) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // The change flag travels boxed to onPostExecute through the raw AsyncTask type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean changed = (Boolean) results;
            // A cancelled run, as after onStop, leaves the list alone.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reposts itself on the seek bar every 1000 ms while the service plays, updating progress and
     * elapsed time; once playback stops it does not repost. A position of -1 shows 0:00 as the
     * time.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Leaves the label visible, so a blink stopped on its hidden phase does not keep the time
     * hidden.
     */
    private void stopTitleBlink() {
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the elapsed-time label on each tick. It is started when playback pauses and stopped
     * through stopTitleBlink. titleBlink starts false, so the first tick hides the label.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
                titleBlink = !titleBlink;
            }
        }
    });
    /**
     * Phase of the blink: true means the next tick shows the label.
     */
    private boolean titleBlink = false;

    /**
     * Looks the seek bar up again on each call, since onStop drops the field. When the service is
     * on this list it enables the bar, fills max, progress, times and title from a prepared
     * service, and starts the progress runner if playing; otherwise it shows the idle state with
     * no_track.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it reads no_track, so any other title text stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only while the service is still on this list; the
                // elapsed time follows the thumb whenever a service exists. A new listener
                // replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar off at 0, play shown, both times 0:00, title no_track, blink
                // stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows only while playing on this list and play shows otherwise, so exactly one of the
     * two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even if the view is missing, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Undoes what onStart set up, after saving an expandable playlist if the manager is not
     * already saving or expanding. The cache task is cancelled with interruption, and its loop
     * checks isCancelled before each row.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio456900_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A requested bind is released whether or not it has connected yet; unbindService throws
        // IllegalArgumentException for a connection that was never bound. Both flags are reset
        // so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Each receiver is unregistered and its field nulled, which lets onStart register a new
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Only an expandable list is refreshed here: the manager's EXPANDED status expands again,
     * SAVED reloads with a day's max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus pstatus = Audio456900_PlaylistManager.getStatus(this);
            if (pstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pstatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Cancels a running info lookup and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is in progress; the next onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads. The dialog's scroll offset is read only while it shows;
     * otherwise TrackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play hands the local list to the service and sends the play action with the current index, 0
     * without a playlist. Previous and next go through the service when it plays this list.
     * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            String action = null;
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    action = audioService.getPlayAction();
                    intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    action = audioService.getPauseAction();
                    intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    action = audioService.getStopAction();
                    intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Without the service on this list, previous and next only move the local current
                // row and redraw the rows; no sound starts.
                if (isPlayingThisPlaylist()) {
                    action = audioService.getPreviousAction();
                    intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    action = audioService.getNextAction();
                    intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative row indexes are ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the local list, then reads the item through the adapter, so nothing
     * is sent without an adapter or a matching row. The list goes to the service with the play
     * action and index; if not yet bound, the same intent binds, otherwise the UI refreshes at
     * once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                serviceIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropped so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * RingtoneManager's types are 1 for ringtone, 2 for notification and 4 for alarm, so menu code
     * 3 is not a valid input and callers translate the codes first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Group ids encode the action and item ids carry the track index: 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info, 11 to 19 the download and player actions of
     * addCacheMenuItems. onContextItemSelected switches on the same numbers, so both
     * places must change together. An invalid index adds nothing, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    addCacheMenuItems(menu, item, index);
                }
            }
        }
    }

    /**
     * Offers groups 11 to 19 only where onContextItemSelected acts on the row: the downloads for a
     * remote file not kept yet, cancel while it is queued or downloading, delete once it is kept;
     * play for a row the service is not on, and for its current row resume or pause, stop and
     * start over. Start over also offers itself for a row with a stored position to clear.
     */
    private void addCacheMenuItems(ContextMenu menu, AudioItem item, int index) {
        // Without a cache service an empty CacheItem is read; the cancel entry and the
        // resume-based start-over entry also test cacheService directly, since their actions need
        // it.
        CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                if (cacheService != null) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cacheItem.cached) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        if (cacheItem.cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        if (audioService != null) {
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped()) {
                if (audioService.isPaused()) {
                    menu.add(15, index, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_start_over);
            } else {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                if ((cacheService != null) && (cacheItem.resumePosition > 0)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    /**
     * Item ids carry the row and group ids the action; -1 means no row and goes to super. Groups 1
     * to 3 first need permission to write system settings, then the storage permission, before
     * setAsSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // Shares the chosen row's listening text, whether or not it is the row playing.
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String sharingText = getListeningText(item);
                            String shareSubject = (sharingText.length() == 0) ? getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId)) : sharingText;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            // Showing progress dialog 3 starts the lookup from onPrepareDialog, which reads
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a play intent for this row, carrying the playlist id, the
            // manager's action prefix, the title and a second PendingIntent that loads the saved
            // playlist file, is wrapped in a PendingIntent and handed to the cache service with
            // the download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from NotificationIds.next, so the
                        // system does not return an earlier one whose intent matches.
                        int requestId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_MANAGER_PREFIX", Audio456900_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio456900_PlaylistManager.createLoadIntent(this, "Audio456900_playlist.json");
                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Play and resume both restart through playTrackAt for that row.
            case 14:
            case 15:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only to the row the service is on in this list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Audio456900.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Start over: on the current row it seeks to 0 and clears the stored resume position;
            // on another row it only clears the position, which needs the cache service. Rows
            // redraw only when an action ran.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean actionTaken = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setResumePosition(playlist.getTrackUri(index), 0);
                        }
                        actionTaken = true;
                    } else if (cacheService != null) {
                        cacheService.setResumePosition(playlist.getTrackUri(index), 0);
                        actionTaken = true;
                    }
                    if (actionTaken) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Known groups whose conditions failed also end here, so the event counts as consumed.
        return true;
    }

    /**
     * Starts a new expansion: a playlist built with this screen's folder and modes but no tracks
     * goes into the manager's static slot, then the EXPAND intent names the resource arrays and
     * file and asks for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456900_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.folder = "Audio456900/playlist_884008_686881_456900";
        playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio456900_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456900_track_files);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456900_track_titles);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456900_track_descriptions);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456900_track_types);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456900_playlist.json");
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.action.SAVE", null, this, Audio456900_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456900_playlist.json");
        Audio456900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file, passing maxAgeMillis as the accepted age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.action.LOAD", null, this, Audio456900_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456900_playlist.json");
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only hands it the current playlist, then scrolls to the
     * stored row. A pending autoplay runs only if the service is stopped, or paused on another
     * list; the pending value is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio456900);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePosition; 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                Playlist plist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(plist);
                // Example: a service paused on this same list keeps its pause; paused on another
                // list, or stopped, it starts the pending row.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingReload = false;
            } else if (pendingReload) {
                Playlist plist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(plist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingReload = false;
            }
        }
    }

    /**
     * getString has a default, so shuffleMode is null only when no preferences object exists, and
     * only then are the playlist and service asked. A stored name that is not a PlaylistMode makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffleMode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The local list is shuffled, then the service's list only if its order now differs, so a
     * shared instance is not shuffled twice. The toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sameOrder = (playlist != null) ? currentPlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored as PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon and stores it as
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint; SHUFFLE keeps
     * the current drawable and only applies the accent tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int shuffleResId;
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleColor = inactiveColor;
                    shuffleResId = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(shuffleResId));
                    indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleResId = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(shuffleResId));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the accent
     * tint; OFF and other modes use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int repeatResId;
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatColor = inactiveColor;
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatColor = accentColor;
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatColor = accentColor;
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatColor = inactiveColor;
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatResId));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the toast on first use with empty text and sets the message on each call.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch; a real swatch colors the controls bar, and then the title color drives
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Example: with -1 and a toolbar theme set, accentColor becomes that theme's primary text
     * color and inactiveColor its secondary text color; a swatch title color becomes accentColor
     * directly. The controls are then tinted from both results.
     */
    private void applyThemeColors(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            boolean hasToolbarTheme = (toolbarThemeResId != 0);
            if (hasToolbarTheme) {
                swatchTitleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                accentColor = swatchTitleColor;
            }
        } else {
            accentColor = swatchTitleColor;
        }

        inactiveColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        boolean hasToolbarTheme = (toolbarThemeResId != 0);
        if (hasToolbarTheme) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Example for a live stream: item title Radio and song Hit give Radio, a blank line, then Hit;
     * the shoutcast text lists online status, listeners, peak, max and bitrate on separate lines.
     * Without info only the title remains. Artist, album and year are emptied, so dialog 2 hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // Compared by identity with the shared empty TrackInfo, which the failure paths pass in.
        if ((info != null) && (info != TrackInfo.empty())) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the handler's thread removes progress
     * dialog 3, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL also gives false.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Empties the track-info fields and scrolls the dialog back to the top, before a track's info
     * is filled in.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Ends the track-info lookup: a task still running is cancelled, and neither the task nor its
     * item is kept.
     */
    void stopTrackInfoLookup() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
    }

    /**
     * Fills info dialog 2's views from the track-info fields once the dialog exists, by preparing
     * it again. Before that, showDialog(2) fills them as it creates the dialog.
     */
    void updateTrackInfoViews() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty. Dialog 3 starts the lookup for
     * pendingTrackItem: live streams through the HTML loader unless their URL failed last time,
     * assets through an AssetFileDescriptor, other files by path.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the dialog lays out the
                            // new text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream whose URL matches lastBadHtml skips the fetch and goes
                    // straight to showTrackInfo with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoListener listener = new TrackInfoListener(this, item);
                            HtmlTrackInfoLoader infoLoader = new HtmlTrackInfoLoader(listener);
                            infoTask = infoLoader;
                            infoLoader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Until a recreated screen has its list again, the manager holds it.
                                Playlist source = (playlist != null) ? playlist : Audio456900_PlaylistManager.getCurrentPlaylist();
                                String folder = (source != null) ? source.folder : null;
                                // Example: folder music and URI a.mp3 open music/a.mp3; a null or
                                // empty folder opens a.mp3.
                                String assetFileName = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to load, so the progress dialog is removed in a posted runnable
                    // instead of from inside this callback, with a toast that says so.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Each creation inflates a new view into trackInfoView, which onPrepareDialog then
                // fills; OK and cancel both mark the dialog as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                // Cancel stops the lookup and removes the dialog, so the next showDialog(3) builds
                // and prepares it anew; with no task running, the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Every broadcast is ignored unless the service is playing this list. State changes update
     * buttons, time, title and blink and then redraw rows; positions move the seek bar;
     * now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATE");
                intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                // The state name is turned back into a PlaybackState with valueOf.
                switch (AudioService.PlaybackState.valueOf(playerStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears the title to empty, except when it already reads
                        // no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // While paused the elapsed time blinks until a later state change calls
                    // stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a text arriving while stopped is blanked unless the
                // title reads no_track, matching the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded lists replace the local one, take the stored modes, are synced with the
     * service and shown; a load that found nothing starts an expansion; among errors only an
     * expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the new list goes to the service only
                // if a service exists and it has no list or is on the same list as the old local
                // one.
                boolean playThisList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playThisList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio456900_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager's static slot and SAVE
                    // action.
                    savePlaylist();

                    // audioService is non-null whenever playThisList is true.
                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the paused blink, as onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so an expansion starts, which also shows the spinner.
                expandPlaylist();
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playThisList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio456900_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Unlike the load branch no save is sent here; the EXPAND request already
                    // asked the manager to save afterwards.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden even when the manager's slot held no list.
                hideRefreshSpinner();

            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name outside PlaylistStatus makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
