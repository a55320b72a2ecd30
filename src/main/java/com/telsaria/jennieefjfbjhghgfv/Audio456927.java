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
 * Implements the click listener for the playback bar and the adapter's selection and context-menu
 * callbacks, so refreshAdapter can pass this activity to AudioListAdapter for all three roles.
 */
public class Audio456927 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioContextListener
{
     /**
      * Dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once, and
      * onPrepareDialog runs on every showDialog to fill the info views or to start a lookup.
      */
     private static final int TRACK_INFO_DIALOG_ID = 2;
     private static final int RETRIEVING_TRACK_INFO_DIALOG_ID = 3;

     /**
      * Request code for the system write-settings screen; onActivityResult matches it and then
      * checks the permission itself.
      */
     private static final int WRITE_SETTINGS_REQUEST = 50;

     /**
      * These three codes serve both as the pending sound kind and as the request code passed to
      * requestPermissions, so onRequestPermissionsResult and saveWithPermission can map them back
      * to a RingtoneManager type; for example 2 becomes TYPE_NOTIFICATION.
      */
     private static final int EXTERNAL_SAVE_PERMISSION_RINGTONE = 1;
     private static final int EXTERNAL_SAVE_PERMISSION_NOTIFICATION = 2;
     private static final int EXTERNAL_SAVE_PERMISSION_ALARM = 3;

     /**
      * Context-menu group ids select the action in onContextItemSelected, while the item id of
      * each entry carries the row position from onCreateItemContextMenu.
      */
     private static final int MENU_GROUP_SET_RINGTONE = 1;
     private static final int MENU_GROUP_SET_NOTIFICATION = 2;
     private static final int MENU_GROUP_SET_ALARM = 3;
     private static final int MENU_GROUP_SHARE = 4;
     private static final int MENU_GROUP_TRACK_INFO = 6;
     private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
     private static final int MENU_GROUP_DOWNLOAD = 12;
     private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
     private static final int MENU_GROUP_PLAY = 14;
     /**
      * Offered as the resume entry for a paused current track and handled by the same case as
      * MENU_GROUP_PLAY, so it calls playTrackAt.
      */
     private static final int MENU_PLAY_FROM_START = 15;
     private static final int MENU_GROUP_PAUSE = 16;
     private static final int MENU_GROUP_STOP = 17;
     private static final int MENU_GROUP_RESTART_CACHED_TRACK = 18;
     private static final int MENU_GROUP_DELETE_CACHE_FILE = 19;

     /**
      * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed to schedulePlaylistLoad as the maximum
      * age in milliseconds.
      */
     private static final long ONE_DAY = 86400000L;

     private static boolean loggingEnabled = true;

     /**
      * Static, so one checker is shared by every instance of this screen; only isParentReachable
      * uses it.
      */
     private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

     //audio

     private AudioService audioService;
     /**
      * bound becomes true in onServiceConnected; binding becomes true as soon as bindService is
      * called. onStart checks both so that one onStart never requests a second bind while the
      * first is still connecting.
      */
     private boolean bound = false;
     private boolean binding = false;

     /**
      * Read again from PodcastPreferences on every onStart.
      */
     private PlayerType playerType = PlayerType.STREAM;

     /**
      * Each receiver is created and registered in onStart, then unregistered and set to null in
      * onStop; a null field means it is not registered.
      */
     private Audio456927.AudioServiceReceiver audioServiceReceiver;
     private Audio456927.SetRingtoneReceiver ringtoneReceiver;
     /**
      * In-process broadcast manager; the service broadcasts this screen listens for come through
      * it, not through system-wide broadcasts.
      */
     private LocalBroadcastManager broadcastManager;

     /**
      * Exactly one of these two is made visible by updatePlayPauseButtons; both are found lazily
      * if onCreate did not find them.
      */
     private ImageButton playButton;
     private ImageButton pauseButton;

     /**
      * Can be replaced by the service's instance in onServiceConnected or by the manager's loaded
      * playlist in PlaylistManagerReceiver; each replacement must also be passed to the adapter,
      * which refreshAdapter or the connection code does.
      */
     private Playlist playlist;
     protected RecyclerView recycler;
     protected LinearLayoutManager layoutManager;

     /**
      * Started on each cache-service connection and cancelled in onStop, so at most one sync runs
      * per start.
      */
     private Audio456927.CacheSyncTask cacheSyncTask;

     /**
      * Views found lazily by their setters; seekBar and trackTitleView are set to null in onStop
      * so the next use looks them up again.
      */
     private TextView currentTimeView;
     private TextView totalTimeView;
     private SeekBar seekBar;
     private TextView trackTitleView;

     private Audio456927.PlaylistManagerReceiver playlistReceiver;
     /**
      * When true, track 0 is played once both the playlist and the service are present, either in
      * refreshAdapter or in onServiceConnected, and the flag is then cleared.
      */
     private boolean pendingPlaylistPlay;
     /**
      * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
      * once and then set back to -1.
      */
     private int autoPlayTrack = -1;

     /**
      * The sound kind and row waiting on a permission dialog or the settings screen; -1 means
      * nothing is pending, and every outcome sets both back to -1.
      */
     private int pendingPermissionType = -1;
     private int pendingTrackIndex = -1;
     /**
      * One Toast is reused so a new message replaces the one on screen instead of queuing behind
      * it.
      */
     private Toast toast = null;

     /**
      * Swatch color from the toolbar, applied as the background of the music controls.
      */
     private int toolbarColor;
     /**
      * Mirrors the last text given to setTrackTitle, even when no title view exists; saved in the
      * instance state and compared with the no_track string to tell a real title from the
      * placeholder.
      */
     private String statusText;

     /**
      * Set from bindService's return value, so it is true while the connection is requested and
      * not only after it connects.
      */
     private boolean cacheBound;
     private AudioCacheService cacheService;
     /**
      * Set to null when the cache service disconnects.
      */
     private AudioCacheControl pendingTask;

     //online

     private MenuItem refreshItem;
     private boolean progressActive;
     /**
      * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
      * expandable.
      */
     private boolean needRefreshAction;

     /**
      * True when the playlist comes from the manager service; it controls saving in onStop and the
      * reload in onRestart.
      */
     private boolean playlistExpandable;

     //save instance state

     private boolean retainedInstance;

     //theme support

     int appNameResId = -1;

     /**
      * Overwritten by applyThemeColors; this initial value remains only when no color is passed
      * and no toolbar theme attribute resolves.
      */
     private int primaryColor = -536870913;
     private int secondaryColor = -536870913;

     //config

     private boolean ringtoneAllowed = true;
     private boolean notificationAllowed = true;
     private boolean alarmAllowed = true;
     private boolean shareAllowed = true;
     private boolean shareMenuShown = true;

     /**
      * The visibility the next blink run applies to the current-time text.
      */
     private boolean currentTimeVisible = false;

     /**
      * Created with the activity, so its messages run on the main thread; dialog work and
      * empty-info results are posted through it.
      */
     private final Handler handler = new Handler();

     /**
      * Display rotation recorded in onCreate, or -1 when no display was returned.
      */
     private int rotation = -1;

     //track info

     private View trackInfoView;

     /**
      * True while the info dialog should be up; cleared by its OK and cancel handlers and saved
      * across recreation.
      */
     boolean showingTrackInfo;

     /**
      * Texts shown in the info dialog; populateTrackInfo fills them, and they are saved and
      * restored so a recreated dialog shows the same content.
      */
     String trackTitle;
     String trackAlbum;
     String trackArtist;
     String trackYear;
     String trackShoutcast;
     String trackDescription;
     /**
      * Scroll offset of the info dialog's scroll view, restored by a posted scrollTo in
      * onPrepareDialog and reset to 0 for new info.
      */
     int trackInfoScrollY;

     /**
      * Item whose info is being fetched; when it is non-null at a state save, onCreate treats the
      * dialog as showing and onPrepareDialog restarts the lookup.
      */
     AudioItem pendingItem;

     /**
      * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
      * cancel it.
      */
     MetadataLoadTask infoTask;

     /**
      * Volatile so a write from another thread is seen by the main thread; hasNewHtml compares a
      * stream uri against it to decide whether its status page must be fetched.
      */
     volatile String lastHtml;

     //***********************************************************************************
     //Initialization methods
     //***********************************************************************************

     @Override
     protected void setContentView()
     {
          // Supplies the layout for the base class to set.
          setContentView(R.layout.audio_main);
     }

     @Override
     protected boolean isParentReachable()
     {
          // Parent reachability is decided by the shared checker with the "material" style.
          return parentChecker.canReachParent(this, "material");
     }

     @Override
     protected boolean isDetailActivity()
     {
          // A list screen, not a detail screen.
          return false;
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

     @Override
     protected String getActivityTitleForAnalytics()
     {
          // Screen title reported to analytics.
          return getString(R.string.Audio456927_activity_title);
     }

     @Override
     protected String getActivityTypeForAnalytics()
     {
          // Screen type reported to analytics.
          return "Audio";
     }

     @Override
     public String[] getParentClassNamesArray()
     {
          // Parent activity class names come from a string array resource.
          return getResources().getStringArray(R.array.activity_000_classes);
     }

     @Override
     public void onCreate(Bundle savedInstanceState)
     {
          super.onCreate(savedInstanceState);

          // Must exist before onStart, which registers every receiver with it.
          broadcastManager = LocalBroadcastManager.getInstance(this);
          setToolbarTitle(R.string.Audio456927_activity_title);

          // The controls are inflated from a stub; with NO_ID the inflated view keeps the id from
          // its own layout instead of taking one from the stub.
          ViewStub stub = findViewById(R.id.music_controls);
          if(stub != null)
          {
               stub.setLayoutResource(R.layout.music_controls);
               stub.setInflatedId(View.NO_ID);
               // If nothing was inflated, the stub is hidden so it takes no space.
               if(stub.inflate() == null)
               {
                    stub.setVisibility(View.GONE);
               }
          }
          //controls

          if(playButton == null)
          {
               playButton = findViewById(R.id.play);
          }

          if(playButton != null)
          {
               playButton.setOnClickListener(this);
          }

          if(pauseButton == null)
          {
               pauseButton = findViewById(R.id.pause);
          }

          if(pauseButton != null)
          {
               pauseButton.setOnClickListener(this);
          }

          //set the onClick listener to the other buttons
          ImageButton button;

          // Prev, next, shuffle and repeat share this activity as their listener; onClick tells
          // them apart by view id.
          button = this.findViewById(R.id.prev);
          if(button != null)
          {
               button.setOnClickListener(this);
          }

          button = this.findViewById(R.id.next);
          if(button != null)
          {
               button.setOnClickListener(this);
          }

          button = this.findViewById(R.id.indicator_shuffle);
          if(button != null)
          {
               button.setOnClickListener(this);
          }

          button = this.findViewById(R.id.indicator_repeat);
          if(button != null)
          {
               button.setOnClickListener(this);
          }

          // The recycler must exist in audio_main; later methods call it without a null check,
          // apart from refreshAdapter.
          recycler = this.findViewById(R.id.recycler);
          recycler.setHasFixedSize(true);

          // use a linear layout manager
          layoutManager = new LinearLayoutManager(this);
          recycler.setLayoutManager(layoutManager);

          // -1 marks appNameResId as not yet computed.
          if(appNameResId == -1)
          {
               appNameResId = AppInfoUtils.getAppNameResId(this);
          }

          boolean wasShowingInfo;

          // Keys here match those written in onSaveInstanceState; a missing key yields null, false
          // or 0.
          if(savedInstanceState != null)
          {
               wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
               // showingTrackInfo keeps only the saved flag, while the local also counts a pending
               // lookup, which decides the load's maximum age below.
               showingTrackInfo = wasShowingInfo;

               lastHtml = savedInstanceState.getString("LastBad7Html");
               pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

               if(pendingItem != null)
               {
                    // A lookup interrupted by recreation counts as showing info, so the playlist
                    // load below uses a maximum age of 0.
                    wasShowingInfo = true;
               }

               trackTitle = savedInstanceState.getString("TrackInfoTitle");
               trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
               trackArtist = savedInstanceState.getString("TrackInfoArtist");
               trackYear = savedInstanceState.getString("TrackInfoYear");
               trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
               trackDescription = savedInstanceState.getString("TrackInfoDescription");
               trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

               statusText = savedInstanceState.getString("StatusText");

               if(statusText != null)
               {
                    // Puts back the title that was on screen, which may be an error or metadata
                    // text and not the service's text.
                    setTrackTitle(statusText);
               }

               progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
               needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
               playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
          }
          else
          {
               wasShowingInfo = false;
          }

          Intent intent = getIntent();

          // Intent extras are read only on first creation, so a rotation does not play the track
          // again.
          if(intent != null && savedInstanceState == null)
          {
               autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
               intent.getBooleanExtra("fromNotification", false);
          }

          // Cleared on every creation; only refreshAdapter and onServiceConnected act on it.
          pendingPlaylistPlay = false;

          // When the manager is already loading or expanding, no new request is made here; the
          // running one reports through PlaylistManagerReceiver.
          if(!Audio456927_PlaylistManager.isLoadingOrExpanding(this))
          {
               // Whether the playlist is expandable is judged from the track-type and file arrays.
               playlistExpandable = Playlist.isExpandable(this, R.array.Audio456927_track_types, R.array.Audio456927_track_files);

               if(playlistExpandable)
               {
                    // An expandable playlist needs the refresh menu item. The saved playlist is
                    // requested with ONE_DAY as the maximum age, or with 0 when the info dialog
                    // was showing or a lookup was pending.
                    needRefreshAction = true;

                    if(!showingTrackInfo && !wasShowingInfo)
                    {
                         schedulePlaylistLoad(ONE_DAY);
                    }
                    else
                    {
                         schedulePlaylistLoad(0L);
                    }
               }
               else
               {
                    // A fixed playlist is built at once from the resource arrays under its asset
                    // folder, with the persisted shuffle and repeat modes, and bound to the
                    // adapter immediately.
                    Playlist.Builder builder = new Playlist.Builder(this);

                    builder.folder = "Audio456927/playlist_884008_686881_456927";

                    Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio456927_track_files, R.array.Audio456927_track_titles, R.array.Audio456927_track_descriptions, R.array.Audio456927_track_types);

                    trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                    trackBuilder.playlistMode = loadShuffleMode();
                    trackBuilder.repeatMode = loadRepeatMode();
                    trackBuilder.ownerClassName = getClass().getName();

                    playlist = trackBuilder.build();

                    refreshAdapter();
               }
          }
          else
          {
               // On recreation the expandable flags come from the bundle; only a first creation
               // recomputes them here.
               if(savedInstanceState == null)
               {
                    needRefreshAction = Playlist.isExpandable(this, R.array.Audio456927_track_types, R.array.Audio456927_track_files);
                    playlistExpandable = needRefreshAction;
               }

               // While an expansion runs, progress should show on the refresh item; since the menu
               // may not exist yet, showRefreshItem may only record the request in progressActive.
               if(Audio456927_PlaylistManager.isExpanding(this))
               {
                    showRefreshItem();
               }
          }

          // The hardware volume keys control the music stream while this screen is in front.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);

          AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

          Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

          if(display != null)
          {
               rotation = display.getRotation();
          }

          // -1 asks applyThemeColors to take the primary text color from the toolbar theme.
          applyThemeColors(-1);
     }

     //***********************************************************************************
     //Interaction with AndromoActivity
     //***********************************************************************************

     @Override
     public void onBackPressed()
     {
          super.onBackPressed();
     }

     @Override
     public void onDelayedAdLoad()
     {
          super.onDelayedAdLoad();

          // The content ad is loaded again when the base class signals a delayed ad load.
          AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
     }

     @Override
     protected void onToolbarSwatchReady(int swatchColor, int textColor)
     {
          // -1 means no swatch; the control bar keeps its background then, but the text color is
          // still applied below.
          if(swatchColor != -1)
          {
               toolbarColor = swatchColor;

               LinearLayout layout = findViewById(R.id.music_controls);

               if(layout != null)
               {
                    layout.setBackgroundColor(toolbarColor);
               }
          }

          applyThemeColors(textColor);
     }

     @Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
          MenuInflater menuInflater = getMenuInflater();

          menuInflater.inflate(R.menu.audio_list_options_menu, menu);

          // Share is forced to show as an action icon when shown; otherwise it is removed from the
          // menu.
          if(shareMenuShown)
          {
               MenuItem item = menu.findItem(R.id.share);

               if(item != null)
               {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if(item != null)
                    {
                         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                         item.setIcon(R.drawable.ic_share_black_24dp);
                    }
               }
          }
          else
          {
               menu.removeItem(R.id.share);
          }

          // The refresh item is kept only for expandable playlists; a progress request recorded
          // before the menu existed is applied now.
          if(needRefreshAction)
          {
               refreshItem = menu.findItem(R.id.refresh);

               if(progressActive)
               {
                    showRefreshItem();
               }
          }
          else
          {
               refreshItem = null;
               menu.removeItem(R.id.refresh);
          }

          return super.onCreateOptionsMenu(menuInflater, menu, false);
     }

     @Override
     public boolean onPrepareOptionsMenu(Menu menu)
     {
          // The sub-items act as radio options: the persisted shuffle mode picks which one is
          // checked, and any mode other than SEQUENTIAL checks "on".
          MenuItem item = menu.findItem(R.id.shuffle_mode);

          if(item != null)
          {
               SubMenu subMenu = item.getSubMenu();

               if(subMenu != null)
               {
                    Playlist.PlaylistMode mode = loadShuffleMode();
                    int itemId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                    item = subMenu.findItem(itemId);

                    if(item != null)
                    {
                         item.setChecked(true);
                    }
               }
          }

          item = menu.findItem(R.id.repeat_mode);

          if(item != null)
          {
               SubMenu subMenu = item.getSubMenu();

               if(subMenu != null)
               {
                    Playlist.RepeatMode mode = loadRepeatMode();
                    // OFF is the default; for example ONE_TRACK checks repeat_mode_single and
                    // ALL_TRACKS checks repeat_mode_all.
                    int itemId = R.id.repeat_mode_off;

                    switch(mode)
                    {
                         case ONE_TRACK:
                              itemId = R.id.repeat_mode_single;
                              break;

                         case ALL_TRACKS:
                              itemId = R.id.repeat_mode_all;
                              break;

                         default:
                              break;
                    }

                    item = subMenu.findItem(itemId);

                    if(item != null)
                    {
                         item.setChecked(true);
                    }
               }
          }

          return super.onPrepareOptionsMenu(menu);
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
          // Items left unhandled fall through to the base class at the end.
          boolean handled = false;

          switch(item.getItemId())
          {
               case R.id.share:
               {
                    Intent intent;
                    String nowPlaying = "";

                    // When the service is prepared, its now-playing text is used unless it is the
                    // no_track placeholder, and a shareable item adds its uri after a space.
                    if((audioService != null) && audioService.isPrepared())
                    {
                         String text = audioService.getNowPlayingText();

                         if((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                         {
                              nowPlaying = getString(R.string.listening_to, text);
                         }

                         AudioItem currentItem = audioService.getCurrentItem();

                         if((currentItem != null) && currentItem.isShareable())
                         {
                              if(nowPlaying.length() > 0)
                              {
                                   nowPlaying = nowPlaying + " ";
                              }

                              nowPlaying = nowPlaying + currentItem.uri;
                         }
                    }
                    else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                         nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }

                    // When nothing was found, the text names the app instead of a track.
                    if(nowPlaying.length() == 0)
                    {
                         nowPlaying = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                    startActivity(intent);
                    handled = true;
                    break;
               }

               case R.id.stop:
               {
                    // Stop goes to the service as a started-service intent with its own stop
                    // action; without a connected service the item is still consumed.
                    if(audioService != null)
                    {
                         Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                         startService(intent);
                    }

                    handled = true;
                    break;
               }

               //playlist management

               case R.id.shuffle_mode_off:
               {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                    break;
               }

               case R.id.shuffle_mode_on:
               {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                    break;
               }

               // Each repeat option is applied and consumed only when a playlist exists.
               case R.id.repeat_mode_off:
               {
                    if(playlist != null)
                    {
                         setRepeatMode(Playlist.RepeatMode.OFF, null);
                         handled = true;
                    }

                    break;
               }

               case R.id.repeat_mode_single:
               {
                    if(playlist != null)
                    {
                         setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                         handled = true;
                    }

                    break;
               }

               case R.id.repeat_mode_all:
               {
                    if(playlist != null)
                    {
                         setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                         handled = true;
                    }

                    break;
               }

               case R.id.goto_current_track:
               {
                    // This option only shows a toast saying there is no current track.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
               }

               //Expansion methods

               case R.id.refresh:
               {
                    // The list position is stored first so refreshAdapter can scroll back to it
                    // once the expanded playlist arrives.
                    saveListPosition();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
               }

               default:
               {
                    break;
               }
          }

          if(!handled)
          {
               return super.onOptionsItemSelected(item);
          }

          return true;
     }

     @Override
     protected void onDestroy()
     {
          // A running metadata lookup is cancelled, and the pending item and service reference are
          // dropped with the activity.
          if(infoTask != null)
          {
               infoTask.cancel(true);
               infoTask = null;
          }

          pendingItem = null;
          audioService = null;

          super.onDestroy();
     }

     @Override
     protected Dialog onCreateDialog(int id)
     {
          Dialog dialog;

          switch(id)
          {
               // Both the OK button and cancelling clear showingTrackInfo, so a later state save
               // does not reopen the dialog.
               case TRACK_INFO_DIALOG_ID:
               {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                      showingTrackInfo = false;
                                 }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                      showingTrackInfo = false;
                                 }
                            })
                            .create();
                    break;
               }

               // Cancelling the progress dialog stops the lookup and removes the dialog, so the
               // next request builds a fresh one.
               case RETRIEVING_TRACK_INFO_DIALOG_ID:
               {
                    ProgressDialog progressDialog = new ProgressDialog(this);

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                              if(infoTask != null)
                              {
                                   infoTask.cancel(true);
                                   infoTask = null;

                                   pendingItem = null;
                                   removeDialog(RETRIEVING_TRACK_INFO_DIALOG_ID);
                              }
                         }
                    });

                    dialog = progressDialog;
                    break;
               }

               default:
               {
                    dialog = super.onCreateDialog(id);
                    break;
               }
          }

          return dialog;
     }

     @Override
     public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
     {
          // requestCode is the EXTERNAL_SAVE_PERMISSION value that saveWithPermission passed; only
          // a granted first result proceeds to setAsSound with the remembered row.
          switch(requestCode)
          {
               case EXTERNAL_SAVE_PERMISSION_RINGTONE:
               {
                    // If request is cancelled, the result arrays are empty.
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
               }

               case EXTERNAL_SAVE_PERMISSION_NOTIFICATION:
               {
                    // If request is cancelled, the result arrays are empty.
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
               }

               case EXTERNAL_SAVE_PERMISSION_ALARM:
               {
                    // If request is cancelled, the result arrays are empty.
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                         setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }

                    break;
               }

               default:
               {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
               }
          }

          // The pending request is cleared whatever the outcome, including the default case.
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
     }

     @Override
     protected void onStart()
     {
          super.onStart();

          // The player type is read again on every start so a change made elsewhere takes effect.
          playerType = PodcastPreferences.getPlayerType(this);

          // The audio service is bound, and created if needed, unless a bind is already up or in
          // progress; the result arrives in serviceConnection.
          if(!bound && !binding)
          {
               binding = true;

               Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.START", null, this, AudioService.class);
               intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);

               bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
          }

          // The cache service is bound the same way; cacheBound also covers a pending connection.
          if(!cacheBound)
          {
               Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, this, AudioCacheService.class);

               cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
          }

          // State, now-playing text, position, track-changed and error broadcasts from the audio
          // service go to AudioServiceReceiver.
          if(audioServiceReceiver == null)
          {
               IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED");

               filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);

               audioServiceReceiver = new Audio456927.AudioServiceReceiver();

               if(audioServiceReceiver != null)
               {
                    broadcastManager.registerReceiver(audioServiceReceiver, filter);
               }
          }

          // Ringtone results and errors from SetRingtoneService go to SetRingtoneReceiver.
          if(ringtoneReceiver == null)
          {
               IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET");

               filter.addAction("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);

               ringtoneReceiver = new Audio456927.SetRingtoneReceiver();

               if(ringtoneReceiver != null)
               {
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
               }
          }

          // Load, not-loaded, save, expand and error broadcasts from the playlist manager go to
          // PlaylistManagerReceiver.
          if(playlistReceiver == null)
          {
               IntentFilter filter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_LOADED");

               filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_SAVED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               filter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.ERROR");
               filter.addCategory(Intent.CATEGORY_DEFAULT);

               playlistReceiver = new Audio456927.PlaylistManagerReceiver();

               if(playlistReceiver != null)
               {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
               }
          }

          // Before the first connection audioService is null, so this shows the no-track state
          // until onServiceConnected refreshes again.
          refreshPlaybackUi();
     }

     @Override
     protected void onStop()
     {
          super.onStop();

          // Only expandable playlists are saved, and only when the manager is not already saving
          // or expanding them.
          if(playlistExpandable && !Audio456927_PlaylistManager.isSavingOrExpanding(this))
          {
               // The playlist, with its current index and state, is written back to its file
               // through the manager.
               savePlaylist();
          }

          // A sync still running is cancelled, so its onPostExecute does not redraw a stopped
          // screen.
          if(cacheSyncTask != null)
          {
               cacheSyncTask.cancel(true);
               cacheSyncTask = null;
          }

          // A requested bind is released whether or not it has connected yet.
          // Both flags are reset so that onStart binds again.
          if(bound || binding)
          {
               unbindService(serviceConnection);
               bound = false;
               binding = false;
          }

          if(cacheBound)
          {
               unbindService(cacheConnection);
               cacheBound = false;
          }

          if(audioServiceReceiver != null)
          {
               broadcastManager.unregisterReceiver(audioServiceReceiver);
               audioServiceReceiver = null;
          }

          if(ringtoneReceiver != null)
          {
               broadcastManager.unregisterReceiver(ringtoneReceiver);
               ringtoneReceiver = null;
          }

          if(playlistReceiver != null)
          {
               broadcastManager.unregisterReceiver(playlistReceiver);
               playlistReceiver = null;
          }

          // These views are dropped so the next refresh looks them up again.
          trackTitleView = null;
          seekBar = null;

          // Any refresh progress is collapsed; a running expansion is not stopped.
          hideRefreshItem();
     }

     @Override
     protected void onRestart()
     {
          super.onRestart();

          // When returning to an expandable playlist: an EXPANDED status expands again, a SAVED
          // status loads the file with a one-day maximum age, and any other status requests
          // nothing.
          if(playlistExpandable)
          {
               AdHelper.refreshAds();

               PlaylistStatus status = Audio456927_PlaylistManager.getStatus(this);

               if(status == PlaylistStatus.EXPANDED)
               {
                    expandPlaylist();
               }
               else
               {
                    if(status == PlaylistStatus.SAVED)
                    {
                         schedulePlaylistLoad(ONE_DAY);
                    }
               }
          }
     }

     @Override
     protected void onResume()
     {
          super.onResume();
     }

     @Override
     protected void onPause()
     {
          super.onPause();

          // Saving the list position here also stores the player state and current track in the
          // activity's preferences.
          saveListPosition();
          retainedInstance = false;
     }

     @Override
     protected void onUserLeaveHint()
     {
     }

     @Override
     public Object onRetainCustomNonConfigurationInstance()
     {
          // Marks that the instance is being retained across a configuration change.
          retainedInstance = true;

          return super.onRetainCustomNonConfigurationInstance();
     }

     @Override
     public void onSaveInstanceState(Bundle outState)
     {
          super.onSaveInstanceState(outState);

          // A pending lookup is parceled so onCreate can bring the info state back and the
          // progress dialog can restart it.
          if(pendingItem != null)
          {
               outState.putParcelable("GettingTrackInfo", pendingItem);
          }

          outState.putString("LastBad7Html", lastHtml);

          outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

          // The scroll offset is read from the live dialog only while it shows; otherwise no
          // offset is written and onCreate restores 0.
          if(showingTrackInfo)
          {
               if(trackInfoView != null)
               {
                    View view = trackInfoView.findViewById(R.id.scrollview);
                    if(view != null)
                    {
                         trackInfoScrollY = view.getScrollY();

                         outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
               }
          }

          outState.putString("TrackInfoTitle", trackTitle);
          outState.putString("TrackInfoAlbum", trackAlbum);
          outState.putString("TrackInfoArtist", trackArtist);
          outState.putString("TrackInfoYear", trackYear);
          outState.putString("TrackInfoShoutcast", trackShoutcast);
          outState.putString("TrackInfoDescription", trackDescription);

          outState.putBoolean("StartProgressWhenActionReady", progressActive);
          outState.putBoolean("NeedRefreshAction", needRefreshAction);
          outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

          outState.putString("StatusText", statusText);
     }

     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState)
     {
          super.onRestoreInstanceState(savedInstanceState);
     }

     @Override
     protected void onPrepareDialog(int id, Dialog dialog)
     {
          super.onPrepareDialog(id, dialog);

          // Title falls back to track_has_no_title. The artist, album, year, shoutcast and
          // description sections each show their heading, line and text only when the text is
          // non-empty, and are hidden otherwise.
          if(id == TRACK_INFO_DIALOG_ID)
          {
               if(showingTrackInfo && (trackInfoView != null))
               {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null)
                    {
                         String text;

                         if((trackTitle != null) && (trackTitle.length() > 0))
                         {
                              text = trackTitle;
                         }
                         else
                         {
                              text = getString(R.string.track_has_no_title);
                         }

                         titleTextView.setText(text);
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if((trackArtist != null) && (trackArtist.length() > 0))
                    {
                         if(artistHead != null)
                         {
                              artistHead.setVisibility(View.VISIBLE);
                         }

                         if(artistLine != null)
                         {
                              artistLine.setVisibility(View.VISIBLE);
                         }

                         if(artistTextView != null)
                         {
                              artistTextView.setText(trackArtist);
                              artistTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                         if(artistHead != null)
                         {
                              artistHead.setVisibility(View.GONE);
                         }

                         if(artistLine != null)
                         {
                              artistLine.setVisibility(View.GONE);
                         }

                         if(artistTextView != null)
                         {
                              artistTextView.setVisibility(View.GONE);
                         }

                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                         if(albumHead != null)
                         {
                              albumHead.setVisibility(View.VISIBLE);
                         }

                         if(albumLine != null)
                         {
                              albumLine.setVisibility(View.VISIBLE);
                         }

                         if(albumTextView != null)
                         {
                              albumTextView.setText(trackAlbum);
                              albumTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                         if(albumHead != null)
                         {
                              albumHead.setVisibility(View.GONE);
                         }

                         if(albumLine != null)
                         {
                              albumLine.setVisibility(View.GONE);
                         }

                         if(albumTextView != null)
                         {
                              albumTextView.setVisibility(View.GONE);
                         }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if((trackYear != null) && (trackYear.length() > 0))
                    {
                         if(yearHead != null)
                         {
                              yearHead.setVisibility(View.VISIBLE);
                         }

                         if(yearLine != null)
                         {
                              yearLine.setVisibility(View.VISIBLE);
                         }

                         if(yearTextView != null)
                         {
                              yearTextView.setText(trackYear);
                              yearTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                         if(yearHead != null)
                         {
                              yearHead.setVisibility(View.GONE);
                         }

                         if(yearLine != null)
                         {
                              yearLine.setVisibility(View.GONE);
                         }

                         if(yearTextView != null)
                         {
                              yearTextView.setVisibility(View.GONE);
                         }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                         if(shoutcastHead != null)
                         {
                              shoutcastHead.setVisibility(View.VISIBLE);
                         }

                         if(shoutcastLine != null)
                         {
                              shoutcastLine.setVisibility(View.VISIBLE);
                         }

                         if(shoutcastTextView != null)
                         {
                              shoutcastTextView.setText(trackShoutcast);
                              shoutcastTextView.setVisibility(View.VISIBLE);
                         }
                    }
                    else
                    {
                         if(shoutcastHead != null)
                         {
                              shoutcastHead.setVisibility(View.GONE);
                         }

                         if(shoutcastLine != null)
                         {
                              shoutcastLine.setVisibility(View.GONE);
                         }

                         if(shoutcastTextView != null)
                         {
                              shoutcastTextView.setVisibility(View.GONE);
                         }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if((trackDescription != null) && (trackDescription.length() > 0))
                    {
                         if(descriptionHead != null)
                         {
                              descriptionHead.setVisibility(View.VISIBLE);
                         }

                         if(descriptionLine != null)
                         {
                              descriptionLine.setVisibility(View.VISIBLE);
                         }

                         if(descriptionTextView != null)
                         {
                              descriptionTextView.setText(trackDescription);
                              descriptionTextView.setVisibility(View.VISIBLE);

                              // The saved offset is applied in a posted runnable, after layout has
                              // measured the new text, so scrollTo is not clipped to an old
                              // height.
                              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                              if(scrollView != null)
                              {
                                   scrollView.post(new Runnable()
                                   {
                                        @Override
                                        public void run()
                                        {
                                             scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                   });
                              }
                         }
                    }
                    else
                    {
                         if(descriptionHead != null)
                         {
                              descriptionHead.setVisibility(View.GONE);
                         }

                         if(descriptionLine != null)
                         {
                              descriptionLine.setVisibility(View.GONE);
                         }

                         if(descriptionTextView != null)
                         {
                              descriptionTextView.setVisibility(View.GONE);
                         }
                    }
               }
          }
          else if(id == RETRIEVING_TRACK_INFO_DIALOG_ID)
          {
               // Preparing the progress dialog is what starts the lookup for pendingItem, after
               // onContextItemSelected set it and called showDialog.
               final AudioItem item = pendingItem;

               if(item != null)
               {
                    // For a live stream, the status page is fetched only when its uri differs from
                    // lastHtml; a repeat request shows empty info at once.
                    if(item.type.isLiveStream())
                    {
                         if(hasNewHtml(item.uri))
                         {
                              pendingItem = item;

                              // The listener also remembers a stream whose status page failed in
                              // lastHtml, so it is not fetched again.
                              Audio456927TrackInfoListener callback = new Audio456927TrackInfoListener(this, item);

                              HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(callback);
                              infoTask = loader;
                              loader.execute(new String[]{item.uri});
                         }
                         else
                         {
                              //Cancel the progress dialog and show an empty track info dialog

                              showTrackInfo(item, TrackInfo.empty());
                         }

                         return;
                    }

                    pendingItem = item;

                    // Shows the artist, album and year tags of the file or asset.
                    TrackDetailsCallback callback = new TrackDetailsCallback(this, item);

                    // An asset is opened under the playlist's folder: folder
                    // "Audio456927/playlist_884008_686881_456927" and uri "a.mp3" give
                    // "Audio456927/playlist_884008_686881_456927/a.mp3", and a null or empty
                    // folder leaves the uri alone.
                    if(item.isAsset())
                    {
                         AssetInfoTask assetTask = new AssetInfoTask(callback);
                         infoTask = assetTask;

                         try
                         {
                              String fileName = item.uri;
                              // Until a recreated screen has its list again, the manager holds it.
                              Playlist source = (playlist != null) ? playlist : Audio456927_PlaylistManager.getLoadedPlaylist();
                              String folder = (source != null) ? source.folder : null;
                              String relativePathname = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                              //open an AssetFileDescriptor for it and call execute()

                              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePathname)});
                         }
                         catch(IOException e)
                         {
                              e.printStackTrace();

                              infoTask = null;
                              pendingItem = null;

                              if(handler != null)
                              {
                                   handler.post(new Runnable()
                                   {
                                        @Override
                                        public void run()
                                        {
                                             showTrackInfo(item, TrackInfo.empty());
                                        }
                                   });
                              }
                         }

                         return;
                    }

                    //Create a task with the URI, and then call execute() on the task
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
               }

               // With no pending item there is nothing to look up: the progress dialog is dismissed
               // and a toast says that no track info came. The dismissal goes through the handler
               // so it happens after this preparation returns.
               if(handler != null)
               {
                    handler.post(new ToastErrorRunnable(this));
               }
          }
     }

     //***********************************************************************************
     //Playback UI
     //***********************************************************************************

     private void refreshPlaybackUi()
     {
          // The seek bar is looked up on every refresh, since onStop sets the cached reference to
          // null.
          seekBar = findViewById(R.id.seekbar);

          if(seekBar != null)
          {
               // Controls are live only when the service plays this screen's playlist; any other
               // playlist counts as nothing playing here.
               if((audioService != null) && isPlayingCurrentPlaylist())
               {
                    seekBar.setEnabled(true);

                    if(audioService.isPrepared())
                    {
                         int duration = audioService.getDuration();
                         // The seek bar's range is the track duration, so progress values are
                         // positions in the same unit the service reports.
                         seekBar.setMax(duration);

                         // The title is replaced only when no title view is cached, no text is
                         // set, or the placeholder shows, so an error or metadata title already
                         // shown is kept.
                         if((trackTitleView == null) ||
                                 (statusText == null) ||
                                 statusText.equals(getString(R.string.no_track)))
                         {
                              setTrackTitle(audioService.getNowPlayingText());
                         }

                         int position = audioService.getCurrentPosition();

                         String currentStr;

                         // -1 from the service means no position, shown as "0:00" with progress 0;
                         // the duration below gets the same fallback.
                         if(position != -1)
                         {
                              seekBar.setProgress(position);
                              currentStr = TimeFormatter.format(position);
                         }
                         else
                         {
                              seekBar.setProgress(0);
                              currentStr = "0:00";
                         }

                         setCurrentTimeText(currentStr);

                         int duration2 = audioService.getDuration();
                         String durationStr;

                         if(duration2 != -1)
                         {
                              durationStr = TimeFormatter.format(duration2);
                         }
                         else
                         {
                              durationStr = "0:00";
                         }

                         setTotalTimeText(durationStr);

                         // While playing, the once-a-second updater starts and keeps posting
                         // itself.
                         if(audioService.isPlaying())
                         {
                              seekBar.postDelayed(progressUpdater, 1000L);
                         }
                    }
                    else
                    {
                         seekBar.setProgress(0);
                    }

                    // The listener is replaced on each refresh. A user drag seeks only when this
                    // playlist is still the service's, but the time text follows the drag either
                    // way.
                    SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
                    {
                         @Override
                         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                         {
                              if(fromUser)
                              {
                                   if(audioService != null)
                                   {
                                        if(isPlayingCurrentPlaylist())
                                        {
                                             audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                   }
                              }
                         }

                         @Override
                         public void onStartTrackingTouch(SeekBar seekBar)
                         {
                         }

                         @Override
                         public void onStopTrackingTouch(SeekBar seekBar)
                         {
                         }
                    };

                    seekBar.setOnSeekBarChangeListener(changeListener);

                    updatePlayPauseButtons(audioService.isPlaying());
               }
               else
               {
                    // Not active: controls reset, placeholder title, blinking stopped, and rows
                    // redrawn so none shows as playing.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);

                    updatePlayPauseButtons(false);

                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");

                    setTrackTitle(getString(R.string.no_track));

                    stopBlinkingCurrentTime();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null)
                    {
                         adapter.notifyDataSetChanged();
                    }
               }
          }
     }

     private void setCurrentTimeText(String currentStr)
     {
          // The time view is found on first use and then cached.
          if(currentTimeView == null)
          {
               currentTimeView = findViewById(R.id.time_current);
          }

          if(currentTimeView != null)
          {
               currentTimeView.setText(currentStr);
          }
     }

     private boolean isPlayingCurrentPlaylist()
     {
          // True only with a connected service, a playlist, and isSamePlaylist matching the
          // service's playlist.
          return (audioService != null)
                  && (playlist != null)
                  && playlist.isSamePlaylist(audioService.getPlaylist());
     }

     private void updatePlayPauseButtons(boolean playing)
     {
          // A playing service counts as not playing when it plays another playlist, so this screen
          // shows its play button then.
          if(playing)
          {
               playing = isPlayingCurrentPlaylist();
          }

          if(playButton == null)
          {
               playButton = findViewById(R.id.play);
          }

          if(playButton != null)
          {
               if(playing)
               {
                    playButton.setVisibility(View.GONE);
               }
               else
               {
                    playButton.setVisibility(View.VISIBLE);
               }
          }

          if(pauseButton == null)
          {
               pauseButton = findViewById(R.id.pause);
          }

          if(pauseButton != null)
          {
               if(playing)
               {
                    pauseButton.setVisibility(View.VISIBLE);
               }
               else
               {
                    pauseButton.setVisibility(View.GONE);
               }
          }
     }

     private void setTotalTimeText(String string)
     {
          if(totalTimeView == null)
          {
               totalTimeView = findViewById(R.id.time_total);
          }

          if(totalTimeView != null)
          {
               totalTimeView.setText(string);
          }
     }

     private void resetProgressUi()
     {
          // The seek bar is looked up if needed, since state broadcasts can arrive after onStop
          // cleared it.
          if(seekBar == null)
          {
               seekBar = findViewById(R.id.seekbar);
          }

          if(seekBar != null)
          {
               seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
     }

     private void applyThemeColors(int color)
     {
          // With -1, the color comes from the toolbar theme's primary text color; if there is no
          // toolbar theme, primaryColor keeps its earlier value.
          if(color == -1)
          {
               int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

               if(toolbarTheme != 0)
               {
                    color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                    primaryColor = color;
               }
          }
          else
          {
               primaryColor = color;
          }

          // The secondary color equals the primary unless the toolbar theme derives one from it.
          secondaryColor = primaryColor;

          int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

          if(toolbarTheme != 0)
          {
               secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
          }

          // Play, pause, title, prev, next and both times use the primary color; shuffle and
          // repeat use the secondary one until updateShuffleIcon and updateRepeatIcon mark an
          // active mode.
          ImageView playView = findViewById(R.id.play);
          if(playView != null)
          {
               playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }

          ImageView pauseView = findViewById(R.id.pause);
          if(pauseView != null)
          {
               pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }

          TextView titleView = findViewById(R.id.track_title);
          if(titleView != null)
          {
               titleView.setTextColor(primaryColor);
          }

          TextView currentView = findViewById(R.id.time_current);
          if(currentView != null)
          {
               currentView.setTextColor(primaryColor);
          }

          ImageView prevView = findViewById(R.id.prev);
          if(prevView != null)
          {
               prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }

          ImageView nextView = findViewById(R.id.next);
          if(nextView != null)
          {
               nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          }

          ImageView shuffleView = findViewById(R.id.indicator_shuffle);
          if(shuffleView != null)
          {
               shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          }

          ImageView repeatView = findViewById(R.id.indicator_repeat);
          if(repeatView != null)
          {
               repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          }

          TextView totalView = findViewById(R.id.time_total);
          if(totalView != null)
          {
               totalView.setTextColor(primaryColor);
          }
     }

     private void playTrackAt(int i)
     {
          if(playlist != null)
          {
               // The playlist's index is set first so the list and the service agree on the
               // current row.
               playlist.setCurrentIndex(i);
          }

          AudioItem item = null;
          AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

          if(adapter != null)
          {
               // The item comes from the adapter; without an adapter or service, nothing is sent.
               item = adapter.getItem(i);
          }

          if((item != null) && (audioService != null))
          {
               // The service is given this playlist, its retry count reset and autoplay turned off
               // before the play intent carries the index.
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", i);
               startService(intent);

               // The title view is dropped so the next refresh looks it up and takes the service's
               // text.
               trackTitleView = null;

               // A service object left over after a disconnect is not bound; binding again with
               // the same intent defers the refresh to onServiceConnected.
               if(!bound)
               {
                    binding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    return;
               }

               refreshPlaybackUi();
          }
     }

     private String getNowPlayingText(AudioItem item)
     {
          // The text starts empty; a null item yields listening_to wrapped around an empty string.
          String nowPlayingText = "";

          if(item != null)
          {
               String audioTrackName = item.title;

               if((audioTrackName != null) && (audioTrackName.length() > 0))
               {
                    nowPlayingText = audioTrackName;
                    String artistName = item.artist;
                    String albumName = item.album;
                    String yearString = item.year;

                    boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                    boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                    boolean haveYear = (yearString != null) && (yearString.length() > 0);

                    // Artist, album and year follow the title in parentheses, joined by commas,
                    // skipping the empty ones: title "Song", artist "A", no album and year "1999"
                    // give "Song (A, 1999)".
                    if(haveArtist || haveAlbum || haveYear)
                    {
                         nowPlayingText += " (";

                         if(haveArtist)
                         {
                              nowPlayingText += artistName;

                              if(haveAlbum)
                              {
                                   nowPlayingText += ", " + albumName;

                                   if(haveYear)
                                   {
                                        nowPlayingText += ", " + yearString;
                                   }
                              }
                              else if(haveYear)
                              {
                                   nowPlayingText += ", " + yearString;
                              }
                         }
                         else if(haveAlbum)
                         {
                              nowPlayingText += albumName;

                              if(haveYear)
                              {
                                   nowPlayingText += ", " + yearString;
                              }
                         }
                         else if(haveYear)
                         {
                              nowPlayingText += yearString;
                         }

                         nowPlayingText += ")";
                    }

                    // A shareable item adds its uri after a space.
                    if(item.isShareable())
                    {
                         if(nowPlayingText.length() > 0)
                         {
                              nowPlayingText += " ";
                         }

                         nowPlayingText += item.uri;
                    }
               }
               else
               {
                    // With no title, the uri alone stands in for it.
                    String filenamePart = item.uri;

                    if((filenamePart != null) && (filenamePart.length() > 0))
                    {
                         nowPlayingText = item.uri;
                    }
               }
          }

          nowPlayingText = getString(R.string.listening_to, nowPlayingText);

          return nowPlayingText;
     }

     private void setAsSound(int trackIndex, int soundType)
     {
          // External storage must be mounted. The row must be valid, must not be a live stream,
          // and a ringtone needs a phone; only then is SetRingtoneService started with the item,
          // folder and type. Each failed check shows its own toast.
          if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
          {
               if(playlist != null)
               {
                    AudioItem item = null;

                    if(playlist.isValidIndex(trackIndex))
                    {
                         item = playlist.getItem(trackIndex);
                    }

                    if(item != null)
                    {
                         if(item.type.isLiveStream())
                         {
                              String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                              Toast.makeText(Audio456927.this, toastText, Toast.LENGTH_LONG).show();
                         }
                         else
                         {
                              if(!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                              {
                                   Toast.makeText(Audio456927.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                              }
                              else
                              {
                                   Intent intent = new Intent(Audio456927.this, SetRingtoneService.class);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM", item);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", soundType);
                                   startService(intent);
                              }
                         }
                    }
                    else
                    {
                         Toast.makeText(Audio456927.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
               }
               else
               {
                    Toast.makeText(Audio456927.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
          }
          else
          {
               String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
               Toast.makeText(Audio456927.this, message, Toast.LENGTH_LONG).show();
          }
     }

     private String getSoundTypeName(int soundType)
     {
          String soundTypeName;

          // Only the three RingtoneManager types map to names; any other value throws
          // IllegalArgumentException, and the callers pass only these three.
          switch(soundType)
          {
               case RingtoneManager.TYPE_RINGTONE:
               {
                    soundTypeName = getString(R.string.ringtone);
                    break;
               }

               case RingtoneManager.TYPE_NOTIFICATION:
               {
                    soundTypeName = getString(R.string.notification_sound);
                    break;
               }

               case RingtoneManager.TYPE_ALARM:
               {
                    soundTypeName = getString(R.string.alarm_sound);
                    break;
               }

               default:
               {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
               }
          }

          return soundTypeName;
     }

     private static String getEventName()
     {
          // Returns "audio_event".
          return "Audio".toLowerCase() + "_event";
     }

     private void setTrackTitle(String nowPlayingText)
     {
          // The text is stored even when no view exists yet, so it can be saved and compared
          // later.
          statusText = nowPlayingText;

          if(trackTitleView == null)
          {
               trackTitleView = findViewById(R.id.track_title);
          }

          if(trackTitleView != null)
          {
               trackTitleView.setText(nowPlayingText);
          }
     }

     // stops the current-time blink and leaves the time visible
     private void stopBlinkingCurrentTime()
     {
          // Does nothing while the time view has not been looked up.
          if((blinkHelper != null) && (currentTimeView != null))
          {
               blinkHelper.stop();
               currentTimeView.setVisibility(View.VISIBLE);
          }
     }

     private void blinkCurrentTime()
     {
          // blinkHelper is set by its field initializer, which runs at construction, so it exists
          // before any lifecycle call.
          if(blinkHelper != null)
          {
               blinkHelper.start();
          }
     }

     //***********************************************************************************
     //Track info
     //***********************************************************************************

     void showTrackInfo(final AudioItem item, final TrackInfo info)
     {
          // The task and item are cleared at once, so a state save between here and the posted
          // work does not restart the lookup.
          infoTask = null;
          pendingItem = null;

          if(handler != null)
          {
               // Posted so the work runs on the main thread in a later message. The order matters:
               // the progress dialog goes, the fields are filled, the scroll is reset, and only
               // then does showDialog trigger onPrepareDialog, which reads them.
               handler.post(new Runnable()
               {
                    @Override
                    public void run()
                    {
                         removeDialog(RETRIEVING_TRACK_INFO_DIALOG_ID);
                         populateTrackInfo(item, info);
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(TRACK_INFO_DIALOG_ID);
                         hasNewHtml(item.uri);
                    }
               });
          }
     }

     private void populateTrackInfo(AudioItem item, TrackInfo info)
     {
          String shoutcastText;

          // Only real info adds the stream's song title, after two line separators, and the status
          // lines: online or offline, current and unique listeners, peak, maximum and bitrate.
          if((info != null) && (info != TrackInfo.empty()))
          {
               String lineSeparator = System.getProperty("line.separator");

               trackTitle = (info.getSongTitle().length() > 0)
                       ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                       : item.title;

               // status 0 shows as offline and any other value as online.
               shoutcastText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                       + lineSeparator
                       + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                       + lineSeparator
                       + getString(R.string.metadata_peak_listeners, info.peakListeners)
                       + lineSeparator
                       + getString(R.string.metadata_max_listeners, info.maxListeners)
                       + lineSeparator
                       + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
               // Without info, only the item's title shows and the shoutcast section is hidden
               // because its text is empty.
               trackTitle = item.title;
               shoutcastText = "";
          }

          trackShoutcast = shoutcastText;
          // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
          // info.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
     }

     private boolean hasNewHtml(String uri)
     {
          // A null uri counts as nothing new.
          return (uri != null) && !uri.equals(lastHtml);
     }

     /**
      * The lookup behind the progress dialog is over: neither the task nor the pending item is
      * kept, so a state save does not bring the progress dialog back with a new lookup.
      */
     void endTrackInfoLookup()
     {
          infoTask = null;
          pendingItem = null;
     }

     /**
      * The description of the previous info may have been scrolled; new info opens at its top.
      */
     void resetTrackInfoScroll()
     {
          trackInfoScrollY = 0;
     }

     /**
      * Blanks the texts of the info dialog's views, if it was shown before, so that no text of the
      * previous info remains. onPrepareDialog then fills them from the fields.
      */
     void clearTrackInfoDialogFields()
     {
          if(trackInfoView != null)
          {
               // All six text views are blanked, including those whose sections will be hidden.
               int[] textIds = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};

               for(int textId : textIds)
               {
                    TextView textView = trackInfoView.findViewById(textId);

                    if(textView != null)
                    {
                         textView.setText("");
                    }
               }
          }
     }

     //*****************************************************************************
     //Expansion-related methods
     //*****************************************************************************

     private void expandPlaylist()
     {
          // The manager service is given the resource ids of the four track arrays, the file name
          // and a request to save after expanding; the result arrives as PLAYLIST_EXPANDED or an
          // error.
          Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456927_PlaylistManager.class);
          // A playlist built here with the folder and persisted modes is put in the manager before
          // the service starts, so the expansion has it to work on.
          Playlist.Builder builder = new Playlist.Builder(this);

          builder.folder = "Audio456927/playlist_884008_686881_456927";
          builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
          builder.playlistMode = loadShuffleMode();
          builder.repeatMode = loadRepeatMode();
          builder.ownerClassName = getClass().getName();

          Audio456927_PlaylistManager.setLoadedPlaylist(builder.build());

          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456927_track_files);
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456927_track_titles);
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456927_track_descriptions);
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456927_track_types);

          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456927_playlist.json");
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
          startService(intent);

          // The refresh item shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
          showRefreshItem();
     }

     private void showRefreshItem()
     {
          // With no menu item yet, the request is remembered in progressActive and
          // onCreateOptionsMenu applies it.
          if(refreshItem != null)
          {
               android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
               progressActive = false;
          }
          else
          {
               progressActive = true;
          }
     }

     private void hideRefreshItem()
     {
          if(refreshItem != null)
          {
               // progressActive is cleared either way, so no stored request outlives this call.
               android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
          }

          progressActive = false;
     }

     private void savePlaylist()
     {
          // The manager writes its loaded playlist, so this screen's playlist is put there first.
          Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.SAVE", null, this, Audio456927_PlaylistManager.class);
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456927_playlist.json");

          Audio456927_PlaylistManager.setLoadedPlaylist(playlist);
          startService(intent);
     }

     // Hands the loaded playlist to the service, keeping the service's current track and state when both hold the same tracks
     private void syncWithServicePlaylist(Playlist loadedPlaylist)
     {
          // Without a service or a loaded playlist, nothing changes; when the service holds no
          // playlist, the loaded one is handed over directly.
          if((audioService != null) && (loadedPlaylist != null))
          {
               Playlist servicePlaylist = audioService.getPlaylist();

               if(servicePlaylist != null)
               {
                    Playlist.beginComparison();

                    // The field playlist already refers to the loaded one when the receiver calls
                    // this. When the service's copy equals it, the current index is left as is; a
                    // different playlist makes the method return without handing anything over.
                    if(!servicePlaylist.isEqualTo(playlist))
                    {
                         if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
                         {
                              return;
                         }

                         // The service's own index is trusted only if its item is the service's
                         // current item; otherwise the current item is searched in the loaded list
                         // by item and then by uri. For example, index 3 holding another item
                         // while the current item sits at 5 gives 5.
                         int trackIndex = servicePlaylist.getCurrentIndex();

                         if((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                         {
                              AudioItem item = audioService.getCurrentItem();

                              if(item != null)
                              {
                                   trackIndex = loadedPlaylist.indexOf(item);

                                   if(trackIndex == -1)
                                   {
                                        trackIndex = loadedPlaylist.indexOfUri(item.uri);
                                   }
                              }
                              else
                              {
                                   trackIndex = -1;
                              }
                         }

                         // An index not found, -1, leaves the loaded list's index unchanged.
                         if(loadedPlaylist.isValidIndex(trackIndex))
                         {
                              loadedPlaylist.setCurrentIndex(trackIndex);
                         }
                    }

                    // The player state is copied so the list shows the service's playing or paused
                    // state.
                    loadedPlaylist.playerState = audioService.getState();
               }

               audioService.setPlaylist(loadedPlaylist);
               audioService.retryCount = 0;
          }
     }

     //*****************************************************************************
     //List adapter
     //*****************************************************************************

     private void refreshAdapter()
     {
          if(recycler == null)
          {
               return;
          }

          // The adapter is created once and later only given the new playlist, so row views are
          // kept.
          if(recycler.getAdapter() == null)
          {
               AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456927);
               recycler.setAdapter(adapter);
          }
          else
          {
               AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

               if(adapter != null)
               {
                    adapter.setPlaylist(playlist);
               }
          }

          SharedPreferences prefs = getPreferences(MODE_PRIVATE);

          if(prefs != null)
          {
               // The saved first visible row, 0 by default, is scrolled to after each refresh.
               int listIndex = prefs.getInt("listIndex", 0);

               if(layoutManager != null)
               {
                    layoutManager.scrollToPosition(listIndex);
               }
          }

          boolean activePlaylist;

          // Autoplay acts only with both a playlist and a service; otherwise it waits for
          // onServiceConnected.
          if((playlist != null) && (audioService != null))
          {
               // The requested track plays only when the service is stopped, or paused on another
               // playlist, so a track paused here is not replaced. The request is consumed either
               // way.
               if(autoPlayTrack >= 0)
               {
                    activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                    {
                         playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
               }
               else
               {
                    if(!pendingPlaylistPlay)
                    {
                         return;
                    }

                    // A pending playlist play starts track 0 under the same condition.
                    activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                    {
                         playTrackAt(0);
                    }
               }

               pendingPlaylistPlay = false;
          }
     }

     //*****************************************************************************
     //Save instance state
     //*****************************************************************************

     private void saveListPosition()
     {
          if(layoutManager != null)
          {
               // The first fully visible row is stored; NO_POSITION, as with an empty list, stores
               // 0.
               int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

               if(listIndex == RecyclerView.NO_POSITION)
               {
                    listIndex = 0;
               }

               SharedPreferences prefs = getPreferences(MODE_PRIVATE);

               if(prefs != null)
               {
                    SharedPreferences.Editor editor = prefs.edit();
                    if(editor != null)
                    {
                         editor.putInt("listIndex", listIndex);

                         if(playlist != null)
                         {
                              // Player state and current track are stored alongside it when a
                              // playlist exists.
                              editor.putString("playerState", playlist.playerState.name());
                              editor.putInt("currentTrack", playlist.getCurrentIndex());
                         }

                         // commit writes synchronously, so the values are on disk before the
                         // screen goes away.
                         editor.commit();
                    }
               }
          }
     }

     private Playlist.PlaylistMode loadShuffleMode()
     {
          SharedPreferences prefs = getPrefs();
          Playlist.PlaylistMode mode;

          if(prefs != null)
          {
               // A missing key gives SEQUENTIAL; the fallbacks below apply only when no
               // preferences object is returned.
               mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
          }
          else
          {
               mode = null;
          }

          // Fallback order is the playlist's mode, then the service's, then SEQUENTIAL.
          if(mode == null)
          {
               if(playlist != null)
               {
                    return playlist.playlistMode;
               }

               if(audioService != null)
               {
                    return audioService.getPlaylistMode();
               }

               mode = Playlist.PlaylistMode.SEQUENTIAL;
          }

          return mode;
     }

     private Playlist.RepeatMode loadRepeatMode()
     {
          SharedPreferences prefs = getPrefs();
          Playlist.RepeatMode mode;

          if(prefs != null)
          {
               // A missing key gives OFF; the fallbacks below apply only when no preferences
               // object is returned.
               mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
          }
          else
          {
               mode = null;
          }

          // Fallback order is the playlist's mode, then the service's, then OFF.
          if(mode == null)
          {
               if(playlist != null)
               {
                    return playlist.repeatMode;
               }

               if(audioService != null)
               {
                    return audioService.getRepeatMode();
               }

               mode = Playlist.RepeatMode.OFF;
          }

          return mode;
     }

     private SharedPreferences getPrefs()
     {
          // Modes live in a named file, not in the activity's own preferences used for the list
          // position.
          return getSharedPreferences("com.telsaria.jennieefjfbjhghgfv.AudioActivity", MODE_PRIVATE);
     }

     //*****************************************************************************
     //Shuffle and repeat modes
     //*****************************************************************************

     private void setShuffleMode(Playlist.PlaylistMode mode, String toast)
     {
          if(playlist != null)
          {
               // Switching to SHUFFLE reshuffles this screen's playlist; switching to SEQUENTIAL
               // only changes the mode.
               playlist.playlistMode = mode;

               if(mode == Playlist.PlaylistMode.SHUFFLE)
               {
                    playlist.shuffle();
               }
          }

          Playlist servicePlaylist = null;

          if(audioService != null)
          {
               servicePlaylist = audioService.getPlaylist();
          }

          // After onServiceConnected both references can be the same object; comparing the order
          // keeps it from being shuffled twice.
          if(servicePlaylist != null)
          {
               servicePlaylist.playlistMode = mode;

               if(mode == Playlist.PlaylistMode.SHUFFLE)
               {
                    boolean reShuffle = true;

                    if(playlist != null)
                    {
                         // The service's copy is reshuffled only when hasSameOrder says its
                         // order differs from ours.
                         reShuffle = !servicePlaylist.hasSameOrder(playlist);
                    }

                    if(reShuffle)
                    {
                         servicePlaylist.shuffle();
                    }
               }
          }

          // The icon, the persisted mode and the optional toast follow; the menu passes no toast,
          // while the button passes a message.
          updateShuffleIcon(mode);

          SharedPreferences prefs = getPrefs();

          if(prefs != null)
          {
               SharedPreferences.Editor editor = prefs.edit();

               if(editor != null)
               {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
               }
          }

          if((toast != null) && (toast.length() > 0))
          {
               showToast(toast);
          }
     }

     private void updateShuffleIcon(Playlist.PlaylistMode mode)
     {
          ImageButton button = findViewById(R.id.indicator_shuffle);

          if(button != null)
          {
               int color;

               // SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the
               // current drawable and turns it primary.
               switch(mode)
               {
                    case SEQUENTIAL:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         color = secondaryColor;
                         break;
                    }

                    case SHUFFLE:
                    {
                         color = primaryColor;
                         break;
                    }

                    default:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                         button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                         return;
                    }
               }

               button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          }
     }

     private void setRepeatMode(Playlist.RepeatMode mode, String toast)
     {
          if(audioService != null)
          {
               // The service's mode is set through the service, and this screen's playlist
               // directly.
               audioService.setRepeatMode(mode);
          }

          if(playlist != null)
          {
               playlist.repeatMode = mode;
          }

          updateRepeatIcon(mode);

          SharedPreferences prefs = getPrefs();

          if(prefs != null)
          {
               SharedPreferences.Editor editor = prefs.edit();

               if(editor != null)
               {
                    // The mode is persisted by name, which loadRepeatMode reads back.
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
               }
          }

          if((toast != null) && (toast.length() > 0))
          {
               showToast(toast);
          }
     }

     private void updateRepeatIcon(Playlist.RepeatMode mode)
     {
          ImageView button = findViewById(R.id.indicator_repeat);

          if(button != null)
          {
               int color;

               // OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
               // the primary color, and ALL_TRACKS the repeat icon in the primary color.
               switch(mode)
               {
                    case OFF:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         color = secondaryColor;
                         break;
                    }

                    case ONE_TRACK:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                         color = primaryColor;
                         break;
                    }

                    case ALL_TRACKS:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                         color = primaryColor;
                         break;
                    }

                    default:
                    {
                         button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                         button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                         return;
                    }
               }

               button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          }
     }

     private void updateModeIcons()
     {
          // Icons follow the persisted modes, which is what onPrepareOptionsMenu and the buttons
          // also read.
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
     }

     private void schedulePlaylistLoad(long maxAge)
     {
          // start a service intent to load the playlist (PlaylistManager)

          Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.LOAD", null, this, Audio456927_PlaylistManager.class);
          // The manager loads the named file if it is no older than maxAge milliseconds and
          // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an expansion.
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456927_playlist.json");
          intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

          startService(intent);
     }

     private boolean hasPhone()
     {
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

          // A device whose phone type is PHONE_TYPE_NONE has no phone; without a TelephonyManager,
          // the device is assumed to have one.
          if(telephonyManager != null)
          {
               return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
          }

          return true;
     }

     private boolean canWriteSettings()
     {
          boolean can = true;

          // Before Android M, writing system settings needs no runtime grant, so true is returned.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          {
               can = Settings.System.canWrite(this);
          }

          return can;
     }

     private void requestWriteSettingsPermission(int soundType, int trackIndex)
     {
          // The request is remembered before the dialog, since the answer comes back in
          // onActivityResult.
          pendingPermissionType = soundType;
          pendingTrackIndex = trackIndex;

          String message = getString(R.string.write_settings_permission_request);

          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
          {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                    // OK opens the system write-settings page for this package; any other button
                    // clears the pending request.
                    switch(which)
                    {
                         case DialogInterface.BUTTON_POSITIVE:
                         {
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.telsaria.jennieefjfbjhghgfv"));
                              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                              break;
                         }

                         case DialogInterface.BUTTON_NEGATIVE:
                         {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                         }

                         default:
                         {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                         }
                    }
               }
          };

          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                    // Dismissing the dialog without a button also clears the pending request.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
               }
          };

          showConfirmDialog(message, listener, cancelListener);
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data)
     {
          // The permission is checked again instead of trusting the result code, and a remembered
          // request continues into the storage-permission step.
          if(requestCode == WRITE_SETTINGS_REQUEST)
          {
               if(canWriteSettings())
               {
                    if((pendingPermissionType != -1) &&
                            (pendingTrackIndex != -1))
                    {
                         saveWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
               }
               else
               {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
               }
          }

          super.onActivityResult(requestCode, resultCode, data);
     }

     private void saveWithPermission(int soundType, int trackIndex)
     {
          // Stored again, since the permission callback needs them after this method returns.
          pendingPermissionType = soundType;
          pendingTrackIndex = trackIndex;

          // WRITE_EXTERNAL_STORAGE is needed before the sound file is set; without it, either an
          // explanation dialog or a direct request follows.
          if(ContextCompat.checkSelfPermission(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                  PackageManager.PERMISSION_GRANTED)
          {
               // Should we show an explanation?

               if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
               {
                    // Show an explanation to the user; the permission is requested again once they confirm.

                    String message = getString(R.string.file_save_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                              switch(which)
                              {
                                   case DialogInterface.BUTTON_POSITIVE:
                                   {
                                        // The request code is the pending sound kind, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(
                                                Audio456927.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;
                                   }

                                   case DialogInterface.BUTTON_NEGATIVE:
                                   {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                   }

                                   default:
                                   {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                   }
                              }
                         }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                         }
                    };

                    showConfirmDialog(message, listener, cancelListener);

               }
               else
               {
                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            soundType);
               }
          }
          else
          {
               // Already granted: the kind maps straight to a RingtoneManager type, for example
               // EXTERNAL_SAVE_PERMISSION_ALARM to TYPE_ALARM, and the pending request is cleared.
               switch(soundType)
               {
                    case EXTERNAL_SAVE_PERMISSION_RINGTONE:
                    {
                         setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                         break;
                    }

                    case EXTERNAL_SAVE_PERMISSION_NOTIFICATION:
                    {
                         setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                         break;
                    }

                    case EXTERNAL_SAVE_PERMISSION_ALARM:
                    {
                         setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                         break;
                    }

                    default:
                    {
                         break;
                    }
               }

               pendingPermissionType = -1;
               pendingTrackIndex = -1;
          }
     }

     //*****************************************************************************
     //Toasts and dialogs
     //*****************************************************************************

     private void showToast(String text)
     {
          // Empty or null text shows nothing.
          if((text != null) && (text.length() > 0))
          {
               if(toast == null)
               {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }

               if(toast != null)
               {
                    toast.setText(text);

                    toast.show();
               }
          }
     }

     private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
     {
          // Both buttons share one listener, which tells them apart by the which argument; back or
          // an outside touch goes to cancelListener.
          new android.support.v7.app.AlertDialog.Builder(this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener)
                  .create()
                  .show();
     }

     //***********************************************************************************
     //Menu management
     //***********************************************************************************

     @Override
     public boolean onContextItemSelected(MenuItem item)
     {
          int trackIndex = item.getItemId(); // The index passed in when the menu item was created
          Intent intent = null;

          // The row index is whatever onCreateItemContextMenu passed as the item id.
          if(trackIndex != -1)
          {
               int groupId = item.getGroupId();

               switch(groupId)
               {
                    // Only the item is recorded here; showing the progress dialog makes
                    // onPrepareDialog start the lookup.
                    case MENU_GROUP_TRACK_INFO:
                    {
                         if(playlist != null)
                         {
                              AudioItem audioItem = playlist.getItem(trackIndex);

                              if(audioItem != null)
                              {
                                   audioItem.type.isLiveStream();

                                   pendingItem = audioItem;
                                   showDialog(RETRIEVING_TRACK_INFO_DIALOG_ID);
                              }
                         }

                         break;
                    }

                    // Write-settings permission comes first and storage permission second; the
                    // entry is consumed whether or not the sound ends up set.
                    case MENU_GROUP_SET_RINGTONE:
                    {
                         if(ringtoneAllowed)
                         {
                              if(canWriteSettings())
                              {
                                   saveWithPermission(EXTERNAL_SAVE_PERMISSION_RINGTONE, trackIndex);
                              }
                              else
                              {
                                   requestWriteSettingsPermission(EXTERNAL_SAVE_PERMISSION_RINGTONE, trackIndex);
                              }

                              return true;
                         }

                         break;
                    }

                    case MENU_GROUP_SET_NOTIFICATION:
                    {
                         if(notificationAllowed)
                         {
                              if(canWriteSettings())
                              {
                                   saveWithPermission(EXTERNAL_SAVE_PERMISSION_NOTIFICATION, trackIndex);
                              }
                              else
                              {
                                   requestWriteSettingsPermission(EXTERNAL_SAVE_PERMISSION_NOTIFICATION, trackIndex);
                              }

                              return true;
                         }

                         break;
                    }

                    case MENU_GROUP_SET_ALARM:
                    {
                         if(alarmAllowed)
                         {
                              if(canWriteSettings())
                              {
                                   saveWithPermission(EXTERNAL_SAVE_PERMISSION_ALARM, trackIndex);
                              }
                              else
                              {
                                   requestWriteSettingsPermission(EXTERNAL_SAVE_PERMISSION_ALARM, trackIndex);
                              }

                              return true;
                         }

                         break;
                    }

                    case MENU_GROUP_SHARE:
                    {
                         // The share text comes from getNowPlayingText for that row, not from what
                         // the service is playing.
                         if(shareAllowed)
                         {
                              if(this.playlist != null)
                              {
                                   AudioItem audioItem = this.playlist.getItem(trackIndex);

                                   if(audioItem != null)
                                   {
                                        String text = this.getNowPlayingText(audioItem);

                                        if(text.length() == 0)
                                        {
                                             text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                                        }

                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                   }
                                   else
                                   {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                   }
                              }
                              else
                              {
                                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                              }

                              if(intent != null)
                              {
                                   startActivity(intent);
                                   return true;
                              }
                         }

                         break;
                    }

                    //Online actions

                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    {
                         // Only cacheable, non-live items are downloaded before they play.
                         if(playlist != null)
                         {
                              AudioItem audioItem = playlist.getItem(trackIndex);

                              // Live streams are excluded even when isCacheable reports true.
                              if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                              {
                                   // The play intent and the playlist-load intent each get their
                                   // own request code from NotificationIds.next(), so the two
                                   // PendingIntents stay distinct.
                                   int requestCode = NotificationIds.next();
                                   String title = audioItem.title;

                                   Intent playIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY", null, this, AudioService.class);
                                   playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", trackIndex);
                                   playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);

                                   if(playlist != null)
                                   {
                                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID", playlist.id);
                                   }

                                   playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_MANAGER_PREFIX", Audio456927_PlaylistManager.getPrefix());

                                   if((title != null) && !title.isEmpty())
                                   {
                                        playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TITLE", title);
                                   }

                                   // The play intent carries a PendingIntent that reloads this
                                   // playlist's file, presumably so the service can rebuild the
                                   // list after the download.
                                   Intent loadIntent = Audio456927_PlaylistManager.createLoadIntent(this, "Audio456927_playlist.json");
                                   playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT",
                                           PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                                   PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                   if(autoplayIntent == null)
                                   {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                   }

                                   // With the cache service bound it is called directly; otherwise
                                   // a DOWNLOAD intent carries the same uri and autoplay
                                   // PendingIntent.
                                   if(cacheService != null)
                                   {
                                        cacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                   }
                                   else
                                   {
                                        intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", true);
                                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", autoplayIntent);

                                        startService(intent);
                                   }

                                   getEventName();
                                   getActivityTitleForAnalytics();

                                   return true;
                              }
                         }

                         break;
                    }

                    case MENU_GROUP_DOWNLOAD:
                    {
                         if(playlist != null)
                         {
                              AudioItem audioItem = playlist.getItem(trackIndex);

                              // Same check as download-and-play, but nothing plays afterwards.
                              if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                              {
                                   if(cacheService != null)
                                   {
                                        cacheService.enqueueDownload(audioItem.uri);
                                        return true;
                                   }

                                   intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);

                                   startService(intent);
                                   return true;
                              }
                         }

                         break;
                    }

                    case MENU_GROUP_CANCEL_DOWNLOAD:
                    {
                         // Cancelling needs the bound service; without it the case breaks and
                         // still returns true below.
                         if((playlist != null) && (cacheService != null))
                         {
                              AudioItem audioItem = playlist.getItem(trackIndex);

                              if(audioItem != null)
                              {
                                   cacheService.cancelDownload(audioItem.uri);
                                   return true;
                              }
                         }

                         break;
                    }

                    case MENU_GROUP_PLAY:
                    case MENU_PLAY_FROM_START:
                    {
                         playTrackAt(trackIndex);

                         getEventName();
                         getActivityTitleForAnalytics();

                         return true;
                    }

                    case MENU_GROUP_PAUSE:
                    {
                         // Pause and stop act only when this row is the service's current track of
                         // this playlist.
                         if((audioService != null) && (playlist != null) &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                         {
                              audioService.retryCount = 0;
                              audioService.setAutoPlay(false);

                              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                              startService(intent);

                              return true;
                         }

                         break;
                    }

                    case MENU_GROUP_STOP:
                    {
                         if((audioService != null) && (playlist != null) &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                         {
                              audioService.retryCount = 0;
                              audioService.setAutoPlay(false);

                              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                              startService(intent);

                              return true;
                         }

                         break;
                    }

                    case MENU_GROUP_RESTART_CACHED_TRACK:
                    {
                         if((audioService != null) && (playlist != null))
                         {
                              boolean changed = false;

                              // On the current track the service seeks to 0 and the stored resume
                              // position is cleared; on any other track only the stored position
                              // is cleared, which needs the cache service.
                              if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                              {
                                   audioService.retryCount = 0;
                                   audioService.setAutoPlay(false);
                                   audioService.seekTo(0);

                                   if(cacheService != null)
                                   {
                                        cacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                                   }

                                   changed = true;
                              }
                              else if(cacheService != null)
                              {
                                   cacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                                   changed = true;
                              }

                              // The rows are redrawn so the resume marker goes away.
                              if(changed)
                              {
                                   RecyclerView.Adapter adapter = recycler.getAdapter();

                                   if(adapter != null)
                                   {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                   }
                              }
                         }

                         break;
                    }

                    case MENU_GROUP_DELETE_CACHE_FILE:
                    {
                         if(playlist != null)
                         {
                              AudioItem audioItem = playlist.getItem(trackIndex);

                              if(audioItem != null)
                              {
                                   // With the cache service bound, the file is deleted directly;
                                   // otherwise a DELETE intent is sent.
                                   if(cacheService != null)
                                   {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                        return true;
                                   }

                                   intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                                   intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", audioItem.uri);

                                   startService(intent);
                                   return true;
                              }
                         }

                         break;
                    }

                    default:
                    {
                         return super.onContextItemSelected(item);
                    }
               }

               // Cases that break out of the switch still return true, so a known group is
               // consumed even when nothing happened.
               return true;
          }

          return super.onContextItemSelected(item);
     }

     //***********************************************************************************
     //Service connection management
     //***********************************************************************************

     private ServiceConnection serviceConnection = new ServiceConnection()
     {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service)
          {
               // The binder must be a ServiceBinder; the cast fails for any other binder.
               audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

               bound = true;

               // The UI is refreshed before the playlist is adopted, so it first reflects the
               // service's state.
               refreshPlaybackUi();

               // A track paused on this playlist makes the current time blink.
               if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                    blinkCurrentTime();
               }

               if((playlist != null) && (audioService != null))
               {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // When the service holds the same non-empty playlist, this screen adopts that
                    // object so both share one instance. When it holds none or an empty one, this
                    // screen's playlist is handed over. A different non-empty playlist is left
                    // alone.
                    if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                         if(playlist.isSamePlaylist(servicePlaylist))
                         {
                              playlist = servicePlaylist;
                              audioService.retryCount = 0;
                              audioService.setAutoPlay(false);

                              AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                              if(adapter != null)
                              {
                                   adapter.setPlaylist(servicePlaylist);
                              }
                         }
                    }
                    else
                    {
                         audioService.setPlaylist(playlist);
                         audioService.retryCount = 0;
                         audioService.setAutoPlay(false);
                    }

                    // Autoplay plays once and clears both requests, so refreshAdapter does not
                    // play again.
                    if(autoPlayTrack >= 0)
                    {
                         playTrackAt(autoPlayTrack);

                         autoPlayTrack = -1;
                         pendingPlaylistPlay = false;
                    }
                    else if(pendingPlaylistPlay)
                    {
                         playTrackAt(0);

                         pendingPlaylistPlay = false;
                    }
               }

               // Icons follow the persisted modes now that the service exists.
               updateModeIcons();
          }

          @Override
          public void onServiceDisconnected(ComponentName name)
          {
               // Only bound is cleared; binding stays true, so onStart does not bind again and
               // onStop still unbinds.
               bound = false;
          }
     };

     private ServiceConnection cacheConnection = new ServiceConnection()
     {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service)
          {
               cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
               cacheBound = true;

               // The cache service is pointed at its record files before the sync reads them.
               cacheService.selectFile("audio_cache.dat");
               cacheService.preloadFile("Audio456927_cache.dat");

               // The cache records are then brought in line with the files and the player.
               if(cacheSyncTask != null)
               {
                    // A sync from an earlier connection is cancelled before a new one starts.
                    cacheSyncTask.cancel(true);
               }

               cacheSyncTask = new Audio456927.CacheSyncTask();
               cacheSyncTask.activity = Audio456927.this;
               cacheSyncTask.execute();
          }

          @Override
          public void onServiceDisconnected(ComponentName name)
          {
               cacheBound = false;
               // The cache service object is kept, but no task stays pending.
               pendingTask = null;
          }
     };

     @Override
     public void onClick(View view)
     {
          if(view != null)
          {
               switch(view.getId())
               {
                    case R.id.play:
                    {
                         if(audioService != null)
                         {
                              // Play hands this playlist to the service and starts the current
                              // row, or row 0 when there is no playlist.
                              audioService.setPlaylist(playlist);
                              audioService.retryCount = 0;

                              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                              int trackIndex = 0;

                              if(playlist != null)
                              {
                                   trackIndex = playlist.getCurrentIndex();
                              }

                              intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", trackIndex);
                              intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);

                              startService(intent);

                              getEventName();
                              getActivityTitleForAnalytics();
                         }

                         break;
                    }

                    case R.id.pause:
                    {
                         if(audioService != null)
                         {
                              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                              startService(intent);
                         }

                         break;
                    }

                    case R.id.stop:
                    {
                         if(audioService != null)
                         {
                              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                              startService(intent);
                         }

                         break;
                    }

                    case R.id.prev:
                    {
                         // When the service plays this playlist, prev goes to the service;
                         // otherwise only the playlist's current row moves and the list redraws.
                         if(isPlayingCurrentPlaylist())
                         {
                              Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                              startService(intent);
                         }
                         else
                         {
                              if(playlist != null)
                              {
                                   playlist.previous();

                                   RecyclerView.Adapter adapter = recycler.getAdapter();

                                   if(adapter != null)
                                   {
                                        adapter.notifyDataSetChanged();
                                   }
                              }
                              else
                              {
                                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                              }
                         }

                         break;
                    }

                    case R.id.next:
                    {
                         // Same rule as prev, with a manual advance of the playlist when the
                         // service plays something else.
                         if(isPlayingCurrentPlaylist())
                         {
                              Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                              startService(intent);
                         }
                         else
                         {
                              if(playlist != null)
                              {
                                   playlist.next(Playlist.AdvanceReason.MANUAL);

                                   RecyclerView.Adapter adapter = recycler.getAdapter();

                                   if(adapter != null)
                                   {
                                        adapter.notifyDataSetChanged();
                                   }
                              }
                              else
                              {
                                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                              }
                         }

                         break;
                    }

                    case R.id.indicator_shuffle:
                    {
                         // The persisted mode is toggled, not the playlist's field.
                         Playlist.PlaylistMode mode = loadShuffleMode();

                         if(mode == Playlist.PlaylistMode.SEQUENTIAL)
                         {
                              setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                         }
                         else
                         {
                              setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                         }

                         break;
                    }

                    case R.id.indicator_repeat:
                    {
                         Playlist.RepeatMode mode = loadRepeatMode();

                         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                         // for each.
                         switch(mode)
                         {
                              case OFF:
                              {
                                   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                                   break;
                              }

                              case ONE_TRACK:
                              {
                                   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                                   break;
                              }

                              case ALL_TRACKS:
                              {
                                   setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                                   break;
                              }

                              default:
                              {
                                   break;
                              }
                         }

                         break;
                    }

                    default:
                    {
                         break;
                    }
               }
          }
     }

     private Runnable progressUpdater = new Runnable()
     {
          @Override
          public void run()
          {
               // Reposts itself every 1000 ms while playing and stops once the service no longer
               // plays or onStop has cleared seekBar.
               if(audioService != null)
               {
                    if(seekBar != null)
                    {
                         int pos = audioService.getCurrentPosition();

                         if(pos != -1)
                         {
                              seekBar.setProgress(pos);
                              setCurrentTimeText(TimeFormatter.format(pos));
                         }
                         else
                         {
                              seekBar.setProgress(pos);
                              setCurrentTimeText("0:00");
                         }

                         if(audioService.isPlaying())
                         {
                              seekBar.postDelayed(progressUpdater, 1000L);
                         }
                    }
               }
          }
     };

     @Override
     public void onItemSelected(int audioIndex)
     {
          // A negative index selects nothing.
          if(audioIndex < 0)
          {
               return;
          }

          playTrackAt(audioIndex);

          getEventName();
          getActivityTitleForAnalytics();
     }

     @Override
     public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
     {
          // Each entry's group is its action and its item id is the row, which
          // onContextItemSelected reads back.
          if((playlist != null) && playlist.isValidIndex(position))
          {
               AudioItem item = playlist.getItem(position);

               if(item != null)
               {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
               }
               else
               {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
               }

               // The ringtone entry also needs a phone, matching the check in setAsSound.
               if(ringtoneAllowed && hasPhone())
               {
                    contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
               }

               if(notificationAllowed)
               {
                    contextMenu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
               }

               if(alarmAllowed)
               {
                    contextMenu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
               }

               if(shareAllowed)
               {
                    contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
               }

               // Cache and player entries need the item itself.
               if(item != null)
               {
                    addCacheMenuItems(contextMenu, position, item);
               }
          }
     }

     /**
      * The download and player entries of a row, each only where its case in onContextItemSelected
      * acts. The cache state of the track is known only while the cache service is bound.
      */
     private void addCacheMenuItems(ContextMenu contextMenu, int position, AudioItem item)
     {
          // Without the cache service an empty CacheItem stands in, so the row counts as neither
          // downloading nor cached.
          CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
          boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
          boolean inCache = (cacheService != null) && cacheService.isInCache(item.uri);

          // Download entries appear only for cacheable, non-live tracks that are neither queued,
          // downloading nor cached.
          if(item.isCacheable() && !item.type.isLiveStream() && !downloading && !inCache)
          {
               contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
               contextMenu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
          }

          if(downloading && (cacheService != null))
          {
               contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }

          if(audioService != null)
          {
               // The service's track of this playlist, playing, preparing or paused.
               boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();

               // A track that is not current gets Play; a paused current track gets Resume; a
               // playing or preparing current track gets Pause.
               if(!current)
               {
                    contextMenu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
               }
               else if(audioService.isPaused())
               {
                    contextMenu.add(MENU_PLAY_FROM_START, position, 0, R.string.audio_context_menu_resume);
               }
               else
               {
                    contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
               }

               if(current)
               {
                    contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
               }

               // Start over appears for the current track or any track with a stored resume
               // position above 0.
               if(current || (cacheItem.resumePosition > 0))
               {
                    contextMenu.add(MENU_GROUP_RESTART_CACHED_TRACK, position, 0, R.string.audio_context_menu_start_over);
               }
          }

          if(inCache)
          {
               contextMenu.add(MENU_GROUP_DELETE_CACHE_FILE, position, 0, R.string.audio_context_menu_delete_download);
          }
     }

     private boolean cachedFileExists(String fileName)
     {
          // A null or empty file name, or no cache service, counts as no file.
          return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                  && new File(cacheService.getCachedPath(fileName)).exists();
     }

     //*****************************************************************************
     //BroadcastReceivers
     //*****************************************************************************

     public class AudioServiceReceiver extends BroadcastReceiver
     {
          /**
           * Handles the audio service's local broadcasts for the playback bar.
           */
          @Override
          public void onReceive(Context context, Intent intent)
          {
               String action = intent.getAction();

               // Broadcasts are ignored unless the service plays this screen's playlist.
               if(!isPlayingCurrentPlaylist())
               {
                    return;
               }

               if("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED".equals(action))
               {
                    String stateName = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATE");
                    intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);

                    // The state arrives as a PlaybackState name. Preparing shows the service's
                    // title, the pause button and zeroed progress; Stopped resets progress and
                    // blanks a real title; Playing does a full refresh, which restarts the
                    // updater; Paused starts blinking.
                    switch(AudioService.PlaybackState.valueOf(stateName))
                    {
                         case Preparing:
                         {
                              if(audioService != null)
                              {
                                   setTrackTitle(audioService.getNowPlayingText());
                              }

                              updatePlayPauseButtons(true);
                              stopBlinkingCurrentTime();

                              if(seekBar != null)
                              {
                                   seekBar.setProgress(0);
                              }

                              setCurrentTimeText("0:00");
                              break;
                         }

                         case Stopped:
                         {
                              resetProgressUi();

                              updatePlayPauseButtons(false);
                              stopBlinkingCurrentTime();

                              //Erase the old track title
                              if((statusText != null) &&
                                      !statusText.equals(getString(R.string.no_track)))
                              {
                                   setTrackTitle("");
                              }

                              break;
                         }

                         case Playing:
                         {
                              refreshPlaybackUi();
                              updatePlayPauseButtons(true);
                              stopBlinkingCurrentTime();
                              break;
                         }

                         case Paused:
                         {
                              updatePlayPauseButtons(false);
                              blinkCurrentTime();
                              break;
                         }

                         default:
                         {
                              break;
                         }
                    }

                    // Rows are redrawn after any state change so the playing marker follows.
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if(adapter != null)
                    {
                         adapter.notifyDataSetChanged();
                    }
               }
               else if("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED".equals(action))
               {
                    if(seekBar != null)
                    {
                         // A missing position extra is taken as 0.
                         int currentPosition = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION", 0);

                         seekBar.setProgress(currentPosition);
                         setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
               }
               else if("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
               {
                    String nowPlayingText = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder; a text arriving while stopped
                    // over a real title blanks it instead.
                    if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                         nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                         if((audioService != null) &&
                                 (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                 (statusText != null) &&
                                 !statusText.equals(getString(R.string.no_track)))
                         {
                              nowPlayingText = "";
                         }
                    }

                    setTrackTitle(nowPlayingText);
               }
               else if(!"com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED".equals(action) &&
                       "com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR".equals(action))
               {
                    // An error message replaces the title; track-changed broadcasts reach no
                    // branch here.
                    String errorMessage = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");

                    if(errorMessage != null)
                    {
                         setTrackTitle(errorMessage);
                    }
               }
          }
     }

     public class AudioCacheServiceReceiver extends BroadcastReceiver
     {
          @Override
          public void onReceive(Context context, Intent intent)
          {
          }
     }

     /**
      * Registered in onStart for SetRingtoneService's result and error broadcasts.
      */
     public class SetRingtoneReceiver extends BroadcastReceiver
     {
          @Override
          public void onReceive(Context context, Intent intent)
          {
               String action = intent.getAction();

               if(!"com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET".equals(action))
               {
                    "com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR".equals(action);
               }
          }
     }

     /**
      * Handles the playlist manager's results and adopts the playlists it produces.
      */
     public class PlaylistManagerReceiver extends BroadcastReceiver
     {
          @Override
          public void onReceive(Context context, Intent intent)
          {
               // Stays true only when the service is connected and holds no playlist or this
               // screen's current one; since it is false whenever audioService is null, the direct
               // calls on audioService below need no null check.
               boolean servicePlaylistIsLoadedPlaylist = true;

               String action = intent.getAction();

               if("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
               {
                    // The comparison uses the playlist held before the loaded one replaces it.
                    if((audioService == null) ||
                            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    {
                         servicePlaylistIsLoadedPlaylist = false;
                    }

                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                    Playlist loadedPlaylist = Audio456927_PlaylistManager.getLoadedPlaylist();

                    // The file's modes are replaced by the persisted ones, then the list is
                    // reconciled with the service, shown, and written back to the file.
                    if(loadedPlaylist != null)
                    {
                         playlist = loadedPlaylist;
                         playlist.repeatMode = repeatMode;
                         playlist.playlistMode = shuffleMode;

                         syncWithServicePlaylist(playlist);
                         refreshAdapter();
                         updateModeIcons();
                         savePlaylist();

                         if(servicePlaylistIsLoadedPlaylist)
                         {
                              audioService.setPlaylist(playlist);
                              audioService.retryCount = 0;
                         }

                         refreshPlaybackUi();

                         if((audioService != null) && isPlayingCurrentPlaylist() &&
                                 (audioService.getState() == AudioService.PlaybackState.Paused))
                         {
                              blinkCurrentTime();
                         }
                    }
               }
               else if("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
               {
                    // No usable saved file: the playlist is rebuilt from the resource arrays.
                    expandPlaylist();
               }
               else if("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
               {
                    // Same adoption as a load, without saving here, since the expansion request
                    // asked the manager to save; progress is hidden either way.
                    if((audioService == null) ||
                            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    {
                         servicePlaylistIsLoadedPlaylist = false;
                    }

                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.PlaylistMode shuffleMode = loadShuffleMode();

                    Playlist loadedPlaylist = Audio456927_PlaylistManager.getLoadedPlaylist();

                    if(loadedPlaylist != null)
                    {
                         playlist = loadedPlaylist;
                         playlist.repeatMode = repeatMode;
                         playlist.playlistMode = shuffleMode;

                         syncWithServicePlaylist(playlist);
                         refreshAdapter();
                         updateModeIcons();

                         if(servicePlaylistIsLoadedPlaylist)
                         {
                              audioService.setPlaylist(playlist);
                              audioService.retryCount = 0;
                         }
                    }

                    hideRefreshItem();
               }
               else if("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
               {
               }
               else if("com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.ERROR".equals(action))
               {
                    String statusName = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS");

                    if(statusName != null)
                    {
                         // Only an expansion error hides progress; load and save errors are left
                         // as they are.
                         PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                         switch(status)
                         {
                              case ERROR_SAVING:
                              case ERROR_LOADING:
                              {
                                   break;
                              }

                              case ERROR_EXPANDING:
                              {
                                   hideRefreshItem();
                                   break;
                              }

                              default:
                              {
                                   break;
                              }
                         }
                    }
               }
          }
     }

     //***********************************************************************************
     //CacheSyncTask - brings the cache records in line with the cached files and the player state
     //***********************************************************************************

     final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
     {
          /**
           * Set to the activity before execute; doInBackground reads its fields from the
           * background thread.
           */
          Audio456927 activity;

          @Override
          protected Boolean doInBackground(Void... params)
          {
               boolean changed = false;
               Playlist playlist = activity.playlist;

               if((playlist != null) && (activity.cacheService != null))
               {
                    // Network policy decides whether cached files count and whether queued
                    // downloads may restart.
                    boolean allowCaching = NetworkChecker.isCachingAllowed();
                    boolean allowDownloads = NetworkChecker.isDownloadAllowed();

                    if(activity.audioService != null)
                    {
                         boolean activityPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                         // The current item is looked up only when the service plays this
                         // playlist; otherwise an empty item matches nothing.
                         AudioItem currentItem = activityPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                         int size = activity.playlist.size();

                         for(int i = 0; (i < size) && !isCancelled(); i++)
                         {
                              AudioItem item = activity.playlist.getItem(i);

                              if(item != null)
                              {
                                   String itemUri = item.uri;
                                   boolean isCurrentItem = item.isSameAs(currentItem);

                                   if(activity.cacheService.containsItem(itemUri))
                                   {
                                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                        // A record flagged cached loses the flag when caching is
                                        // disallowed or its file is gone; a DOWNLOADED record
                                        // without the flag gains it when the file exists and falls
                                        // back to NONE otherwise.
                                        if(cacheItem.cached)
                                        {
                                             if(!(allowCaching && activity.cachedFileExists(cacheItem.fileName)))
                                             {
                                                  activity.cacheService.setItemFlag(itemUri, false);
                                                  changed = true;
                                             }
                                        }
                                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                             if(allowCaching && activity.cachedFileExists(cacheItem.fileName))
                                             {
                                                  activity.cacheService.setItemFlag(itemUri, true);
                                             }
                                             else
                                             {
                                                  activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                             }

                                             changed = true;
                                        }

                                        CacheItem.CacheState cacheState = cacheItem.state;

                                        // Queued downloads are enqueued again when downloads are
                                        // allowed; PLAYING or STREAMING records for tracks the
                                        // service is not playing here become STOPPED.
                                        if(allowDownloads && (cacheState == CacheItem.CacheState.QUEUED))
                                        {
                                             if(item.isCacheable() && !item.type.isLiveStream())
                                             {
                                                  activity.cacheService.enqueueDownload(item.uri);
                                             }
                                        }
                                        else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                                (!activityPlayingCurrentPlaylist || !isCurrentItem))
                                        {
                                             activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                             changed = true;
                                        }
                                   }

                                   // The current track's record follows the service: STREAMING or
                                   // PLAYING while playing, PAUSED while paused, and no change in
                                   // any other state.
                                   if(activityPlayingCurrentPlaylist && isCurrentItem)
                                   {
                                        CacheItem.CacheState newState;

                                        if(activity.audioService.isPlaying())
                                        {
                                             if(activity.audioService.isStreaming())
                                             {
                                                  newState = CacheItem.CacheState.STREAMING;
                                             }
                                             else
                                             {
                                                  newState = CacheItem.CacheState.PLAYING;
                                             }
                                        }
                                        else
                                        {
                                             if(!activity.audioService.isPaused())
                                             {
                                                  continue;
                                             }

                                             newState = CacheItem.CacheState.PAUSED;
                                        }

                                        activity.cacheService.setItemState(itemUri, newState);
                                        changed = true;
                                   }
                              }
                         }
                    }
                    else
                    {
                         // Without the audio service only the cached-flag reconciliation runs;
                         // records already consistent are skipped and do not set changed.
                         int size = activity.playlist.size();

                         for(int i = 0; (i < size) && !isCancelled(); i++)
                         {
                              AudioItem item = activity.playlist.getItem(i);

                              if(item != null)
                              {
                                   String itemUri = item.uri;

                                   if(activity.cacheService.containsItem(itemUri))
                                   {
                                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                        if(cacheItem.cached)
                                        {
                                             if(allowCaching && activity.cachedFileExists(cacheItem.fileName))
                                             {
                                                  continue;
                                             }

                                             activity.cacheService.setItemFlag(itemUri, false);
                                        }
                                        else
                                        {
                                             if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                             {
                                                  continue;
                                             }

                                             if(allowCaching && activity.cachedFileExists(cacheItem.fileName))
                                             {
                                                  activity.cacheService.setItemFlag(itemUri, true);
                                             }
                                             else
                                             {
                                                  activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                             }
                                        }

                                        changed = true;
                                   }
                              }
                         }
                    }
               }
               else if(activity.playlist != null)
               {
                    AudioCacheService cacheService = activity.cacheService;
               }

               return Boolean.valueOf(changed);
          }

          @Override
          protected void onPostExecute(Boolean changed)
          {
               // Rows are redrawn on the main thread only when the sync changed records and was
               // not cancelled.
               if(!isCancelled() && changed && (activity.recycler != null))
               {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if(adapter != null)
                    {
                         adapter.notifyDataSetChanged();
                    }
               }
          }

          @Override
          protected void onCancelled()
          {
          }
     }

     //***********************************************************************************
     //Blink animation of the current time
     //***********************************************************************************

     private BlinkController blinkHelper = new BlinkController(new Runnable()
     {
          @Override
          public void run()
          {
               // Each run toggles the visibility; currentTimeVisible holds the state to apply next.
               if(currentTimeView != null)
               {
                    currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                    currentTimeVisible = !currentTimeVisible;
               }
          }
     });
}
