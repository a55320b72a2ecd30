/*
 * Plays a Playlist's tracks through one MediaPlayer at a time and reports progress over local
 * broadcasts. Commands arrive through onStartCommand, and the screens use the package-private
 * members over the binder. The static hooks post loaded playlists to the main-thread handler,
 * where completePendingPlay finishes a waiting request. startItem builds a fresh player for each
 * track. Its prepare, completion and error callbacks drive playNext, which follows the playlist's
 * order and the repeat mode. setState feeds the state broadcast and the notification. After each
 * command or callback, stopIfIdle lets the service stop once nothing is playing or pending.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand over, with Android's MediaPlayer. The screens
 * bind it (their START intent only binds), command it with PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents, and hear back through local broadcasts. It moves the current index on the very Playlist object it
 * was given, so the screens' rows follow it. While a track plays it runs in the foreground.
 */
public class AudioService extends Service {

    /**
     * The names travel as EXTRA_STATE strings through name(), so receivers must match these exact
     * spellings.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The same actions drive both the screens' intents and the notification's buttons.
     */
    static final String ACTION_PLAY = "com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.telsaria.jennieefjfbjhghgfv.audio.action.PAUSE";
    static final String ACTION_STOP = "com.telsaria.jennieefjfbjhghgfv.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.telsaria.jennieefjfbjhghgfv.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.telsaria.jennieefjfbjhghgfv.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.telsaria.jennieefjfbjhghgfv.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.telsaria.jennieefjfbjhghgfv.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE";

    /**
     * Sent locally through broadcast(), which always adds CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATE_CHANGED = "com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /** Failures in a row after which the service stops instead of moving on. */
    private static final int MAX_RETRIES = 3;

    /** The live instance, for the static hooks the playlist managers call on their worker thread. */
    private static volatile AudioService instance;

    /**
     * Failures in a row. It rises with each track that cannot be played and falls back to 0 when a
     * track starts. The screens set it to 0 with every new request, so earlier failures do not
     * count against it.
     */
    volatile int retryCount;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Created in startItem on the main thread, so its callbacks come back on the main looper, like
     * the posted hooks and onStartCommand.
     */
    private MediaPlayer player;
    /**
     * Taken from the last PLAY intent (kept when absent) and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * stopSelf with this id does nothing if a newer start has arrived since.
     */
    private int lastStartId;

    /** A "download, then play" request waiting for its playlist to be loaded. */
    private boolean autoPlay;
    /**
     * These hold the request's id, track index and title until completePendingPlay uses or drops
     * them.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so deliverPlaylist's posts run on the same thread as the
        // commands.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Published last, after the handler exists, because deliverPlaylist posts to it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance is not unset.
        if (instance == this) {
            instance = null;
        }
        // Drops any pending playlist delivery, so none runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        // A paused notification was posted without foreground status, so stopForeground alone
        // would leave it behind.
        notificationManager.cancel(R.id.audio_playback_notification);
        super.onDestroy();
    }

    /**
     * Only returns the binder. The intent may be the PLAY intent that was also sent with
     * startService, so it is not acted on here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The default is the current value, so a PLAY without the extra keeps the previous
            // type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a playlist id the command applies to the list the service already holds.
            if (playlistId == null) {
                play(index);
            } else {
                playFromPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                    intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // Runs after every command. For example, STOP leaves the state Stopped with no pending
        // request, so the service stops, while a PLAY waiting for its list keeps it running.
        stopIfIdle();
        // The system does not restart the service after killing it; the screens start it again.
        return START_NOT_STICKY;
    }


    //---------- Commands ----------//


    /**
     * Plays track index of the playlist, or its current track for an invalid index (-1), or the
     * first. The paused current track resumes; the track already playing goes on.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (!list.isValidIndex(index)) {
            // For example, index -1 with current index 4 plays track 4; with no valid current
            // index it plays track 0.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        // The index moves even when playback just continues, so the rows mark the requested track.
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // Same URI and a live player: the track is not restarted.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startItem(item);
    }

    /**
     * A "download, then play" request names its playlist by id. When the service holds another
     * list (or none), the playlist manager is asked to load it, and onPlaylistLoaded completes the
     * request. A later setAutoPlay(false) cancels it.
     */
    private void playFromPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        Playlist list = playlist;
        // The list is already held, so any older pending request is cancelled and the track plays
        // now.
        if (list != null && playlistId.equals(list.id)) {
            autoPlay = false;
            pendingPlaylistId = null;
            retryCount = 0;
            play(findTrack(list, index, title));
            return;
        }
        // Without an intent to load the list, the request is dropped.
        if (loadIntent == null) {
            return;
        }
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        try {
            // The list arrives later through onPlaylistLoaded on the manager's worker thread.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The load can no longer run, so nothing stays pending and stopIfIdle may stop the
            // service.
            autoPlay = false;
            pendingPlaylistId = null;
        }
    }

    /**
     * The index of the track, checked against its title when one was given: a list loaded again
     * may hold the track at another place.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // For example, if index 2 holds "C", the title "B" sits at index 5, and 5 is returned;
        // with no match, index is kept.
        if (title == null || title.isEmpty()) {
            return index;
        }
        AudioItem item = list.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            item = list.getItem(i);
            if (item != null && title.equals(item.title)) {
                return i;
            }
        }
        return index;
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared does not start a paused track.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Not prepared yet: Preparing makes onPrepared start the track when it is ready.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        // No duplicate Stopped broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void skip(boolean forward) {
        Playlist list = playlist;
        // next and previous return false when there is nowhere to go, and then nothing changes.
        if (list != null && (forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous())) {
            startItem(list.getCurrentItem());
        }
    }

    private void stopIfIdle() {
        // A pending automatic start keeps the service alive while its playlist loads.
        if (state == PlaybackState.Stopped && !autoPlay) {
            stopSelf(lastStartId);
        }
    }


    //---------- Playing ----------//


    private void startItem(AudioItem item) {
        // The old player is released first, so any late callback from it fails the mp != player
        // check.
        releasePlayer();
        currentItem = item;
        // Listeners hear of the track, then its title, then Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle(item));
        broadcast(text);
        // Set before prepareAsync, so onPrepared starts the track unless pause arrives first.
        setState(PlaybackState.Preparing);

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(playerListener);
        mp.setOnCompletionListener(playerListener);
        mp.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3".
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // Offset and length pick the asset's bytes out of the package file. The
                    // descriptor may be closed once setDataSource returns.
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (cachedFile(item) != null) {
                mp.setDataSource(cachedFile(item));
            } else {
                // Only a track fetched from the network sets this flag; releasePlayer clears it.
                streaming = true;
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError(item);
        }
    }

    /** The downloaded file of a track, from the cache file that all the screens share, or null. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || item.type.isLiveStream() || !cache.isInCache(item.uri)) return null;
        String path = cache.getPath(item.uri);
        // An empty path or a missing file falls back to streaming the URI.
        return (path.length() > 0 && new File(path).exists()) ? path : null;
    }

    private final PlayerListener playerListener = new PlayerListener();

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a released player are ignored.
            if (mp != player) return;
            prepared = true;
            // A prepared track ends the run of failures.
            retryCount = 0;
            // If the track was paused while preparing, it stays paused, ready to resume at once.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) return;
            // If nothing follows, playNext stops, and stopIfIdle then stops the service.
            playNext(false);
            stopIfIdle();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                onPlaybackError(currentItem);
                stopIfIdle();
            }
            // Handled: no onCompletion follows.
            return true;
        }
    }

    private void onPlaybackError(AudioItem item) {
        // Counted before playNext checks it. With MAX_RETRIES 3, the third failure in a row
        // reaches 3 and playback ends.
        retryCount++;
        // Stopped is broadcast before the error message.
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, getTitle(item)));
        broadcast(error);
        playNext(true);
        stopIfIdle();
    }

    /**
     * After a track ends (or fails), the playlist moves on in its play order (shuffled or not) under
     * the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps round, OFF stops after the
     * last. After MAX_RETRIES failures in a row the service stops.
     */
    private void playNext(boolean failed) {
        Playlist list = playlist;
        if (list == null || (failed && retryCount >= MAX_RETRIES)) {
            stop();
            return;
        }
        // Repeating one track applies only to a finished track; a failed one moves on.
        if (!failed && repeatMode == Playlist.RepeatMode.ONE_TRACK && player != null) {
            // The same track again, without preparing it anew.
            player.seekTo(0);
            player.start();
            sendPosition(0);
            return;
        }
        // false when repeat is off and the last track has ended.
        if (list.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(list.getCurrentItem());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // Fields are cleared before release, so a callback during release sees no player.
        player = null;
        prepared = false;
        streaming = false;
        if (mp != null) {
            mp.release();
        }
    }


    //---------- Broadcasts and notification ----------//


    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Copied onto the shared list, so screens that hold it can read the state too.
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /** Local broadcasts only; the screens' filters add CATEGORY_DEFAULT. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static String getTitle(AudioItem item) {
        if (item == null) return "";
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private void updateNotification() {
        switch (state) {
            case Preparing:
            case Playing:
                // Called again while already foreground, it just replaces the notification.
                startForeground(R.id.audio_playback_notification, buildNotification());
                break;
            case Paused:
                // The notification stays, so the track can be resumed from it.
                stopForeground(false);
                notificationManager.notify(R.id.audio_playback_notification, buildNotification());
                break;
            case Stopped:
                // Removes the notification as well.
                stopForeground(true);
                break;
        }
    }

    private Notification buildNotification() {
        boolean paused = (state == PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(!paused)
            .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                getString(paused ? R.string.audio_playback_play : R.string.audio_playback_pause),
                getServicePendingIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.audio_playback_stop), getServicePendingIntent(ACTION_STOP));
        // A playlist's id is the class name of the screen that owns it.
        Playlist list = playlist;
        if (list != null && list.id != null) {
            Intent open = new Intent();
            open.setClassName(this, list.id);
            open.putExtra("fromNotification", true);
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
            // if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means one content intent, refreshed for the
            // current list.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent getServicePendingIntent(String action) {
        // The action's hash as request code gives each button its own pending intent.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    //---------- Playlist manager hooks ----------//


    /** Called by the playlist managers on their worker thread once a playlist has been loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded list, which keeps
     * the id of the list it replaces.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist list) {
        // Read once, so a concurrent onDestroy cannot clear it between the check and the post.
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        // Hands the list to the main thread, where all playback state changes.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.completePendingPlay(list);
            }
        });
    }

    private void completePendingPlay(Playlist list) {
        // Only the playlist that is still awaited, and not empty, completes the request; any other
        // list is ignored.
        if (!autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(list.id) || list.size() == 0) {
            return;
        }
        autoPlay = false;
        pendingPlaylistId = null;
        // The new list also brings its repeat mode.
        setPlaylist(list);
        retryCount = 0;
        play(findTrack(list, pendingTrackIndex, pendingTitle));
        // If play found nothing to start, the service may stop now.
        stopIfIdle();
    }


    //---------- Members the screens call ----------//


    /**
     * false cancels a pending automatic start (a "download, then play" request still waiting for
     * its playlist). It never affects a PLAY intent sent afterwards.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds this very object; playback goes on as it is. The list's repeat mode, which the screens
     * set from the shared preference, becomes the service's.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A list without a repeat mode keeps the service's current one.
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track loaded or playing, "" when stopped. */
    String getNowPlayingText() {
        AudioItem item = currentItem;
        return (state != PlaybackState.Stopped) ? getTitle(item) : "";
    }

    boolean isPrepared() {
        return prepared;
    }

    /** Milliseconds, -1 when unknown. */
    int getCurrentPosition() {
        return (prepared && player != null) ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown (a live stream has none). */
    int getDuration() {
        AudioItem item = currentItem;
        if (!prepared || player == null || (item != null && item.type.isLiveStream())) {
            return -1;
        }
        int duration = player.getDuration();
        // A zero or negative duration from the player counts as unknown.
        return (duration > 0) ? duration : -1;
    }

    void seekTo(int position) {
        // Ignored until prepared; the position broadcast goes out only for an actual seek.
        if (prepared && player != null) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network, not from the app or the cache. */
    boolean isStreaming() {
        return streaming;
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Also the held playlist's mode, which its next() follows. The mode is one shared preference, so
     * a screen sets it here even while the service holds another screen's list.
     */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode() {
        Playlist list = playlist;
        // SEQUENTIAL when no list is held.
        return (list != null) ? list.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * These action getters let the screens build command intents through the binder.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
