/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * second bound AudioCacheService keeps records of downloaded copies. The list is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Audio456906_PlaylistManager. That manager's local broadcasts swap in the new Playlist and pass
 * it to the player through syncServicePlaylist. Player broadcasts and a one-second progressUpdater
 * keep the seek bar, time labels, title and play/pause buttons current. Both service bindings and
 * all three receivers are set up in onStart and released in onStop, so the service fields can be
 * null and are checked before use. Row context-menu groups lead to ringtone setting (behind a
 * write-settings step and then a storage-permission step), sharing, track-info dialogs, cache
 * downloads and playback commands.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and
 * row-context-menu listener, so AudioListAdapter reports every row action back to this activity.
 */
public class Audio456906 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemListener, AudioListAdapter.AudioContextListener {
    private static boolean debugLogging = true;

    /**
     * Holds -1 until onCreate looks the resource up through AppInfoUtils. The share paths use it
     * for their fallback text, which names the app.
     */
    int appNameResId = -1;

    /**
     * The action requested from a row's context menu (1 ringtone, 2 notification sound, 3 alarm
     * sound) and, on the next line, the row it targets. Both are kept here while the settings
     * screen or the permission prompt is showing. Both go back to -1 once the request is done,
     * refused or cancelled, and -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Mirrors whatever setTrackTitleText last wrote, even when the title view could not be found.
     * It is saved across recreation, and several branches compare it with the no_track string to
     * tell a real title from the placeholder text.
     */
    private String statusText;
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls and
     * onToolbarSwatchReady calls again. They tint the transport controls and the shuffle and
     * repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is requested. onStart checks both so it never binds twice, and onStop checks
     * either one so a connection that is still pending is also unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag controls both whether the matching entry is added to a row's context menu and
     * whether onContextItemSelected acts on that group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share action stays in the options menu and is always shown on the toolbar
     * with its share icon. When false, the item is removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the statusBlinker runnable and holds the visibility the current-time label gets
     * on the next run.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is used once, by onServiceConnected or refreshPlaylistAdapter, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Checked only when autoPlayTrack is negative. When true, playback starts from index 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * refreshItem is the refresh menu item. It is null before the menu is built and whenever the
     * refresh action is removed. refreshInProgress remembers a spinner request made before the
     * item existed, so onCreateOptionsMenu can show it then. refreshNeeded decides whether the
     * refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the boolean that bindService returns in onStart, not when the connection arrives.
     * This lets onStop release a bind that has not connected yet.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheControl;

    /**
     * Content and state of the track-info dialogs. The strings fill dialog 2 and are saved and
     * restored across recreation. gettingTrackInfo is the item whose lookup is running, and
     * trackInfoTask is the task doing it. A non-null gettingTrackInfo after recreation counts as a
     * pending lookup in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    MetadataLoadTask trackInfoTask;
    private View trackInfoView;
    /**
     * URL of a live stream whose status page could not be read. isNewTrackInfoHtml compares
     * against it so the same page is not requested again, and it is saved in the instance state
     * under its own key.
     */
    volatile String lastBadHtml;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * True when the track arrays call for an asynchronous load and expand through the playlist
     * manager rather than a direct build. It is saved across recreation, and onRestart and onStop
     * act on it.
     */
    private boolean playlistExpandable;

    /**
     * Returns "audio_event": the literal "Audio" is lowercased to "audio" and then "_event" is
     * appended.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED replace the list shown here and
     * hand it on to the player. NOT_LOADED starts an expand from the resource arrays. An ERROR
     * whose status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist compares
                // with the old list. The service is switched only when it holds no list or is
                // already playing this screen's list, so another screen's playback is left alone.
                boolean adopted = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so that the new list takes the user's stored shuffle and
                // repeat choices rather than the modes that came with the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode playlistMode = getShufflePref();
                Playlist newPlaylist = Audio456906_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShufflePref());
                    updateRepeatIcon(getRepeatModePref());
                    // After a load, the list with the current modes applied is written back
                    // through the manager.
                    savePlaylist();
                    if (adopted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refreshes the seek bar, times and buttons for the new list. A paused player
                    // gets its blinking time label back, as it does in onServiceConnected.
                    bindPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }

            }
            else if ("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no list was loaded, expandPlaylist builds one from the
                // resource arrays. The EXPANDED broadcast then brings it back here.
                expandPlaylist();
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption check as for LOADED. There is no savePlaylist call here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean adopted = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode playlistMode = getShufflePref();
                Playlist newPlaylist = Audio456906_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShufflePref());
                    updateRepeatIcon(getRepeatModePref());
                    if(adopted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager returns no playlist, so the spinner never stays on
                // after an expand finishes.
                collapseRefreshAction();
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusValue = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the player's local broadcasts into UI updates: play state, position, now-playing text
     * and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's list, so
            // events from another list never move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATE");
                intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Rebinding sets the seek bar maximum from the new duration and restarts the
                    // one-second progressUpdater.
                    case Playing:
                        bindPlaybackUi();
                        updatePlayButtons(true);
                        stopStatusBlink();
                        break;
                    // The time label blinks while paused, and each of the other states stops the
                    // blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Looked up again because onStop sets the field to null.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopStatusBlink();
                        // Clears only a real track title and keeps the no_track placeholder as it
                        // is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn so that each one shows its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the maximum that bindPlaybackUi takes
                    // from getDuration. The label is formatted from that same number.
                    int position = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the player is stopped and a real
                // title is on screen, the incoming text is replaced by an empty string, which
                // matches the Stopped branch above.
                if ((status == null) || (0 == status.length())) {
                    status = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitleText(status);
            }
            else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title. A broadcast without a message leaves the
                // title unchanged.
                String status = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitleText(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache records for every row of the playlist in line with the
     * files on storage and with the player's state. The activity field must be set before execute,
     * as cacheConnection does. It returns whether any record changed, and onPostExecute redraws
     * the list on the main thread in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio456906 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both permissions are read once per pass. When caching is not allowed, every
                // cached-file check fails, so cached flags get cleared.
                boolean storageAvailable = NetworkChecker.isCachingAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if(activity.audioService != null) {
                    // When the player is on another list, AudioItem.empty() is compared instead of
                    // a real item, so isCurrentItem marks a row only for the list being played.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop stops early on cancel. cacheConnection cancels a running pass
                    // before starting a new one, and onStop cancels it too.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record flagged as cached whose file is missing, unnamed or
                                // unreachable loses its flag, so its row offers the download
                                // entries again.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = storageAvailable && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = storageAvailable && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again only when
                                // downloads are allowed and the item is cacheable and not a live
                                // stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable()) {
                                        if(!item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. It is set even when the URI had
                            // no record before.
                            if(playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(key,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run, and no play states are
                    // touched.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = storageAvailable && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if(!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = storageAvailable && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled pass skips the redraw even if it changed records.
            if(!isCancelled() && modified) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * At most one pass runs at a time. A new connection cancels the old pass, and onStop cancels
     * it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    // Hands the playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a list to give it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // Compares with the playlist field, which every caller here has just set to
                // newPlaylist. An equal list needs no remapping. A different list that is not the
                // same playlist leaves the service untouched and returns early.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Example: the index is 3 but the service is playing item
                    // Y, which sits at 5 in the new list. indexOf then finds 5, or indexOfUri
                    // finds it by URI if the item itself does not match.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player's state, which savePlaybackState later stores
                // as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after remapping. An empty service
            // always gets the list here, and retryCount restarts at 0 for it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void ensureStoragePermission(int permissionCode, int trackIndex) {
        // The request is stored first so the permission callback, the rationale dialog and
        // onActivityResult can all read it later.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a confirm dialog comes first. OK
            // sends the real request with the stored code, and Cancel, any other button or
            // dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio456906.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code is the action code (1, 2 or 3), and onRequestPermissionsResult
                // switches on it to pick the ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else {
            // With the permission already granted the action runs at once: 1 sets a ringtone, 2 a
            // notification sound and 3 an alarm sound. Then the pending state is cleared.
            switch (permissionCode) {
                case 1: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which value.
        // Dismissing the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when the player is playing this screen's list. For example,
        // if another list is playing, a true argument still shows the play button.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the manager to load the saved list file. onCreate passes one day, or 0 when a
     * track-info dialog or lookup is being restored, and onRestart passes one day. The result
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.action.LOAD", null,
                this, Audio456906_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456906_playlist.json");
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTrackTitleText(String status) {
        // Stored before the view lookup so the text is kept and saved even when the title view is
        // missing.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The current-time and total-time labels are looked up lazily like the title view, and each
     * call does nothing if its view is absent.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks in order: external storage is mounted, a list exists, the index is valid, the track
     * is not a live stream, and, for a ringtone only, the device has telephony. Each failure gets
     * its own toast. Otherwise SetRingtoneService gets the item, the list's folder and the
     * ringtone type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int trackIndex) {
        // The index is set first, so the list shows the selection even when no service is bound
        // yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is asked for the row so that an index with no row starts nothing.
        AudioItem currentItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((currentItem != null) && (audioService != null)) {
            // The player takes this list, with retries reset and auto-play off, before the play
            // intent carries the index it should start.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes bindPlaybackUi treat the title as missing and
            // write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent itself is used to bind. onServiceConnected then runs
                // bindPlaybackUi, while an existing binding refreshes the controls at once.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Playing this list means the service holds a list that isSamePlaylist matches with this
        // screen's list. Without either side, the answer is false.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void bindPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is usable only when the service plays this screen's list. Otherwise the
            // controls go back to no track at 0:00.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view has not been looked up, has
                    // no text, or shows no_track, so an error message or a fresher title stays.
                    if((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    // getCurrentPosition and getDuration return -1 when unknown, which shows as 0
                    // progress and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    position = audioService.getDuration();
                    text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second position polling, which progressUpdater keeps
                        // going while the player plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player. Progress set by the code itself
                        // does not call back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called with the player's live state so the play and pause buttons match it.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopStatusBlink();
                // Rows are redrawn so that no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. It is started while
     * paused and stopped through stopStatusBlink in the other states.
     */
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopStatusBlink() {
        // Needs the current-time view, because the label is made visible again so blinking never
        // leaves it hidden.
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the service is gone, once onStop clears the seek bar,
            // or once the player stops playing. A later bindPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through a reference whose get may return null,
            // which is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            bindPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            }
            // If the service has no list or an empty one, it takes this screen's list. If it
            // already plays the same list, this screen takes the service's instance, so both sides
            // share one object and current index, and the adapter is pointed at it.
            if((playlist != null) && (audioService != null)) {
                Playlist newServicePlaylist = audioService.getPlaylist();
                if ((newServicePlaylist == null) || (newServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(newServicePlaylist)) {
                        playlist = newServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newServicePlaylist);
                        }
                    }
                }
                // A launch request is served once here: a given track, or track 0 when only
                // autoPlayPending is set. Both flags are cleared so refreshPlaylistAdapter does
                // not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences, which may differ from what the service
            // reported before the connection.
            updateShuffleIcon(getShufflePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the service's data file and preloads this screen's own cache file before the
            // sync pass reads records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio456906_cache.dat");
            // Once connected, the records are brought in line with the files and the player.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio456906.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The bound flag is cleared so the next onStart binds again.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // Stored so onActivityResult can continue the same request with ensureStoragePermission
        // once the settings screen returns.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where this package can be granted write-settings
                        // access. Request code 50 is matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.jennieefjfbjhghgfv"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no special grant, so the check passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // reports no phone.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    private void expandRefreshAction() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu expands the
        // item once it exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void collapseRefreshAction() {
        // refreshInProgress is cleared even without a menu item, so a later menu build does not
        // show the spinner.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio456906_PlaylistManager.class);
        // The manager is given an empty list with the folder, modes and id already set. The intent
        // names the resource arrays it should fill the list from and the file it should save to
        // afterwards.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio456906/playlist_884008_686881_456906";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playlistMode = getShufflePref();
        builder.repeatMode = getRepeatModePref();
        // The class name is the playlist id, the same id the direct build in onCreate uses.
        builder.id = getClass().getName();
        Audio456906_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456906_track_files);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456906_track_titles);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456906_track_descriptions);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456906_track_types);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456906_playlist.json");
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until EXPANDED or ERROR_EXPANDING collapses it.
        expandRefreshAction();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.action.SAVE", null,
                this, Audio456906_PlaylistManager.class);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456906_playlist.json");
        // The manager reads the list to save from its static slot, so the slot is filled before
        // the service starts.
        Audio456906_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its three listeners. Later calls only
        // hand it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio456906));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the activity's own preferences, where savePlaybackState
        // writes listIndex. This is a different store from the shared one that holds the shuffle
        // and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            // Without a service the launch request waits, and onServiceConnected serves it
            // instead.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped or paused on another list,
                    // so it never interrupts this list or a list that is playing. The index is
                    // used up even when playback is not started.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no launch request there is nothing left to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getActivityPrefs();
        // A stored name that matches no constant makes valueOf throw. The fallback through the
        // playlist, the service and OFF is used only when no preferences object is returned.
        Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private Playlist.PlaylistMode getShufflePref() {
        SharedPreferences prefs = getActivityPrefs();
        // Same lookup as for the repeat mode, with SEQUENTIAL as both the stored default and the
        // last fallback.
        Playlist.PlaylistMode mode = (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.playlistMode : (audioService != null) ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    private SharedPreferences getActivityPrefs() {
        // A named file, so the modes are stored under one name rather than per activity as with
        // getPreferences.
        return getSharedPreferences("com.telsaria.jennieefjfbjhghgfv.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible (-1 becomes 0).
            // With a playlist it also saves the player state name and the current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String text) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Switching to SHUFFLE reorders the list here. Switching back to SEQUENTIAL only
            // changes the mode.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // After onServiceConnected both fields can hold the same instance. The service
                // list is reshuffled only when its order differs from this list's, so one list is
                // never shuffled twice.
                if((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null and change the mode silently. The toolbar button passes a
        // message.
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so rapid taps replace its text instead of queuing more toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service gets the mode directly, while the local list's field is set on its own. The
        // stored preference makes the choice survive restarts.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle on keeps the current drawable in the primary colour. Off resets the icon and
            // dims it with the secondary colour.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // the primary colour. OFF shows the plain icon in the secondary colour. The last tint
            // always decides the final colour.
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                case OFF:
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for onStart and onStop, which register and unregister the three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456906_activity_title);

        // The music controls are inflated from the stub before any button is looked up, since the
        // transport buttons live in that layout.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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

        // The adapter is attached later by refreshPlaylistAdapter, once a list exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfoUtils.getAppNameResId(this);
        }

        boolean lookupPending = false;
        // Restores the dialog state, the last failed stream URL, the title text, the refresh flags
        // and the expandable decision saved in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            lookupPending = (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        autoPlayPending = false;
        // The launch extra is read only on a fresh start, so recreating the screen after rotation
        // does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (!Audio456906_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided only when the manager is not loading or expanding a list. An expandable list
            // is loaded asynchronously and gets the refresh action. Otherwise it is built here from
            // the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio456906_track_types, R.array.Audio456906_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day maximum age is used normally. 0 is used when a track-info dialog or
                // lookup is being restored.
                long maxAgeMs = (!showingTrackInfo && !lookupPending) ? DateUtils.DAY_IN_MILLIS : 0;
                startPlaylistLoad(maxAgeMs);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio456906/playlist_884008_686881_456906";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio456906_track_files,
                        R.array.Audio456906_track_titles, R.array.Audio456906_track_descriptions,
                        R.array.Audio456906_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.playlistMode = getShufflePref();
                trackBuilder.repeatMode = getRepeatModePref();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation the expandable decision and refresh flags come from the saved state
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio456906_track_types, R.array.Audio456906_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The list the manager holds shows until its broadcast brings the new one.
            playlist = Audio456906_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
            // If an expand is still running, the spinner shows until the manager's broadcast
            // collapses it.
            if (Audio456906_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation in effect at creation is recorded.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with a fixed theme key.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456906_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen's class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch colour, and then the controls keep their background. The text colour
        // is always passed on, and applyToolbarTheme treats -1 as a request to use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    private void applyToolbarTheme(int color) {
        // With -1 the primary colour is the theme's primary text colour. If the toolbar_theme
        // attribute is missing, the previous primaryColor stays.
        if (color == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary colour defaults to the primary one and is derived from the theme when the
        // attribute resolves.
        secondaryColor = primaryColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), primaryColor);
        }

        // Primary tints the play, pause, previous and next buttons and the title and time labels.
        // Secondary tints the shuffle and repeat indicators until their update methods run.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action on the toolbar with the share icon.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that need it, and a spinner requested earlier
        // starts as soon as the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                expandRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass gets the inflater and the menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                // Radio entries are checked from the stored preferences, so they match the toolbar
                // indicators. A repeat mode not matched by the switch leaves repeat_mode_off
                // checked.
                if (getShufflePref() == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                shuffleItem = submenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatModePref = getRepeatModePref();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatModePref) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                repeatItem = submenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaylistMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio456906.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Shuffle changes still pass the item on to the superclass.
            case R.id.shuffle_mode_on:
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    // Without a playlist the repeat choice is passed to the superclass instead of
                    // being applied.
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before the expand replaces the list, so
                // refreshPlaylistAdapter can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                // With a prepared player the text is the listening_to message plus the URI of a
                // shareable track. Without one, the playlist's current item is described. If both
                // give an empty string, the app name is shared instead.
                String status = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isShareable()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    status = buildNowPlayingText(track);
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items and the two shuffle choices fall through to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the row index as the item id and the action as the group
        // id, so both come back here. An id of -1 belongs to another menu.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        boolean result = true;
        switch(groupId) {
            case 1: // ringtone
                if(ringtoneMenuEnabled) {
                    // Write-settings access is checked first. Without it the settings screen
                    // opens, and onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if(shareMenuEnabled) {
                    String status = "";
                    if (playlist != null) {
                        // The row's text is built as for the current track. A track that gives an
                        // empty string shares the app name instead.
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            status = buildNowPlayingText(track);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppInfoUtils.getAppName(this, appNameResId));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                            startActivity(sendIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: // track info
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // lookup for gettingTrackInfo.
                        showDialog(3);
                    }
                }
                break;
            case 11: { // download, then play
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // The play intent and the load intent get separate request codes from
                        // NotificationIds.next. PendingIntents with the same code and equal
                        // intents would otherwise be reused.
                        int requestCode = NotificationIds.next();
                        String title = track.title;
                        // Once the download finishes, this play intent starts the track at the
                        // same index. The playlist id and the manager prefix let the player find
                        // the list, and the load intent can load it from the saved file.
                        Intent playerIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", trackIndex);
                        playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio456906_PlaylistManager.getActionPrefix());
                        if(!((title == null) || title.isEmpty())) {
                            playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio456906_PlaylistManager.createLoadIntent(this, "Audio456906_playlist.json");
                        playerIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
                        PendingIntent forcePlayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (forcePlayIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent starts the service with the auto-play request.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, forcePlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", forcePlayIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // download
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Plain download: queued on the bound service, or passed in a DOWNLOAD
                        // intent with auto-play off.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound service, which is the only place that knows the
                // download.
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            // Play and resume both go through playTrackAt.
            case 15: // play
                playTrackAt(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only on the player's current track of this same list, so a
                // command from another row does nothing.
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // reset position
                // For the playing row, the player seeks to 0 and the stored resume position is
                // cleared. For any other row, only the stored position is cleared, which needs the
                // cache service. The list is redrawn when either happened.
                if((playlist != null) && (audioService != null)) {
                    boolean positionReset = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getTrackUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete downloaded file
                if(playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if(track != null) {
                        // Deleting goes to the bound service, or to the service started with a
                        // DELETE intent.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the title with its album, year and network in brackets, joined by commas, then adds
     * the URI for shareable items. Example: title "Song", album "A", no year, network "N" gives
     * "Song (A, N)". Without a title, the URI alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null) {
            String text = item.title;
            if((text != null) && (text.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String network = item.network;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                final boolean hasNetwork = (network != null) && (network.length() > 0);
                if(hasAlbum || hasYear || hasNetwork) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                            if (hasNetwork) {
                                text = text + ", " + network;
                            }
                        }
                        else if (hasNetwork) {
                            text = text + ", " + network;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                        if (hasNetwork) {
                            text = text + ", " + network;
                        }
                    }
                    else if (hasNetwork) {
                        text = text + network;
                    }
                    text = text + ")";
                }
                title = item.isShareable() ? text + (text.length() > 0 ? " " : "") + item.uri : text;
            }
            else {
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public final void onItemSelected(int position) {
        // A negative position is ignored.
        if(position < 0) {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids here match the cases in onContextItemSelected, and the item id is the row
        // position. Rows outside the list get no menu.
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony device, just as setAudioAs does.
            if((ringtoneMenuEnabled && hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if(item != null) {
                // The cache and player groups are offered only where their handlers act on this
                // row. Without a bound cache service the row has no record.
                boolean currentRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                boolean active = currentRow && !audioService.isStopped();
                boolean paused = currentRow && audioService.isPaused();
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Cache entries are offered only for cacheable items that are not live streams.
                // Cancel is offered while queued or downloading, and both download entries while
                // not cached.
                if(item.isCacheable() && !item.type.isLiveStream()) {
                    if((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                        if(audioCacheService != null) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    else if(!cacheItem.cached) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if(audioService != null) {
                    // Paused offers Resume, stopped or another row offers Play, and active offers
                    // Pause. Stop is offered only while active, and Start over while active or
                    // with a saved resume position above 0.
                    if(paused) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    }
                    else if(!active) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                    }
                    else {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if(active) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if(active || (cacheItem.resumePosition > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                    }
                }
                if(cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened with code 50. If access was granted and a
        // request is pending, the storage step runs next. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The code is the action that ensureStoragePermission stored. A grant runs setAudioAs for
        // the matching type, and a refusal does nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including unknown codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position. OK and cancel both mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so it is created anew next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section, with its heading and line, is shown only when its text is
                // non-empty. Only the title always shows, falling back to track_has_no_title.
                if((showingTrackInfo) && (trackInfoView != null)) {
                    TextView trackInfoText = null;
                    trackInfoText = trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoText != null) {
                        final boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                        trackInfoText.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the restored offset
                                // can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem track = gettingTrackInfo;
                // Without a target item, an error toast is posted and no lookup starts.
                if(track == null) {
                    if(mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio456906.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                final String trackUrl = track.uri;

                // A live stream's status page is fetched unless this URL failed before, in which
                // case the dialog shows at once with empty info.
                if(track.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(trackUrl)) {
                        gettingTrackInfo = track;
                        // The listener also remembers a stream whose status page failed.
                        HtmlTrackInfoLoader.Listener listener = new Audio456906TrackInfoListener(this, track);
                        HtmlTrackInfoLoader htmlTask = new HtmlTrackInfoLoader(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{trackUrl});
                    }
                    else {
                        showTrackInfoDialog(track, TrackInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = track;
                    // The callback shows the file's artist, album and year.
                    InfoCallback listener = new Audio456906TrackInfoCallback(this, track);

                    // Assets are opened by path relative to the list's folder. Example: folder
                    // "Audio456906/playlist_884008_686881_456906" and URI "track.mp3" give
                    // "Audio456906/playlist_884008_686881_456906/track.mp3". Other tracks are read
                    // by their URI through FileInfoTask.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackPath = trackUrl;
                            // Until a recreated screen has its list again, the manager holds it.
                            Playlist source = (playlist != null) ? playlist : Audio456906_PlaylistManager.getLoadedPlaylist();
                            String folder = (source != null) ? source.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                trackPath = folder + "/" + trackUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If opening the asset fails, the lookup state is cleared, and a
                            // posted runnable removes the progress dialog and shows an error
                            // toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio456906.this, getString(R.string.error_retrieving_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackUrl});
                    }
                }

                break;
            }
        }
    }

    void showTrackInfoDialog(final AudioItem track, final TrackInfo info) {
        // Clears the lookup first, and all UI work is posted to the main handler, so callers on
        // other threads are covered.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metaText;
                    // Empty info shows only the track title. Otherwise the song title follows
                    // after a blank line, and the metadata text lists the status, the current and
                    // unique listeners, the peak and maximum listeners and the bitrate.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = track.title;
                        metaText = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? track.title + nl + nl + info.getSongTitle() : track.title;
                        // A non-zero status is reported as online, and zero as offline.
                        metaText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = metaText;
                    // Artist, album and year are cleared, so a stream's dialog never shows a
                    // previous file's values.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // sections.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(track.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended: its task and item are dropped, so neither onDestroy nor a rotation
     * touches it again.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The views of the new text open at its top, since onPrepareDialog(2) scrolls them to
     * trackInfoScrollY.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew from the fields, so nothing of the last track's view stays.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    private boolean isNewTrackInfoHtml(String url) {
        // Null is never new, so a track without a URI gets no page lookup.
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running lookup is saved, which onCreate then counts as pending.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows, and otherwise the last stored
        // value is saved.
        if(showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only asynchronously loaded lists are refreshed. EXPANDED triggers a new expand, and
        // SAVED triggers a load with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio456906_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMs = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMs);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start because the player type is a preference that may have changed.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action binds with auto-create, and onServiceConnected finishes the setup.
            final Intent startIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way. cacheServiceBound is set at once, so a pending
        // connection is not bound twice and is unbound in onStop.
        if (!cacheServiceBound) {
            final Intent cacheIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, which onStop resets, so a start
        // never registers a receiver twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Controls are drawn right away. The connection refreshes them again once the player is
        // bound.
        bindPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the player state whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The list is saved unless the manager is already saving or expanding it.
            if (!Audio456906_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, because the pass reads audioCacheService, which is set to
        // null below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is released whether or not it has connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so that lookups after the next start find the current layout.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change, and onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int viewId = view.getId();
        if(viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the player and starts the current index, or index 0
                // without a list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio456906.this, audioService.getClass());
                playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(viewId == R.id.next) {
            // When the player is on this list, next and previous are sent to it. Otherwise only
            // the local current index moves and the rows are redrawn.
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // The toolbar toggles between the two shuffle modes, with a toast for each.
            Playlist.PlaylistMode shuffleMode = getShufflePref();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
}
