/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, kept both in a field and in SharedPreferences, so the static query helpers can
 * read it without a service instance. A load reads a file, checks its age and stores the result in
 * the static loadedPlaylist. An expand rebuilds that stored playlist with tracks taken from four
 * string-array resources and can save it afterwards. A cancel request arrives through
 * onStartCommand and flags the loader and builder while the worker thread is still busy.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456906_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; onHandleIntent dispatches on exact string equality with
     * these.
     */
    private static final String ACTION_PREFIX = "com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent back. Every one carries CATEGORY_DEFAULT, and error or
     * not-loaded broadcasts carry the status name under EXTRA_STATUS.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a prefix different from the action prefix, so receivers must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast path can rely on
     * it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. It applies only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS, and createLoadIntent always supplies one.
     */
    private static final int DEFAULT_LOAD_MAX_AGE_MILLISECONDS = 24* 3600* 1000;

    /**
     * The status survives the service instance here, so readStatus can still report the last
     * outcome after the service has stopped.
     */
    private static final String PREF_FILE_NAME = "com.telsaria.jennieefjfbjhghgfv.Audio456906.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives this service instance. Callers share it through getLoadedPlaylist and
     * setLoadedPlaylist, and expand reads it as its input.
     */
    private static Playlist loadedPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread. Once set, cancelled stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;

    public Audio456906_PlaylistManager() {
        super("Audio456906_PlaylistManager");

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, failed or cancelled; status
     * records which. A cancelled read leaves status unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the file, so the time spent reading counts toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.readFile(Audio456906_PlaylistManager.this, fileName);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long age = now -  playlistLoader.timestamp;
                    // A max age of zero or less turns off the age check. Otherwise a future
                    // timestamp, which gives a negative age, is also STALE; for example, a max of
                    // 3,600,000 with an age of 5,400,000 gives STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.createPlaylist(Audio456906_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist accept the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456906_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string must match a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio456906_PlaylistManager.loadedPlaylist =  loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty name, or no playlist, records ERROR_SAVING before the error broadcast,
        // which then carries that status.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // SAVED and the saved broadcast come only after writeFile returns without
                    // throwing.
                    playlistLoader.writeFile(Audio456906_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before this to report the
        // right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * These checks read the persisted value, so they reflect the last status written by any
     * instance, not only a running one.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so a file write started
        // before destruction is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one at a time on a single worker thread, in the
        // order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECONDS);
                // A missing name sets LOADING and then ERROR_LOADING at once and skips any file
                // access.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // A cancel can arrive during the read. This check replaces whatever status
                // loadPlaylist set with CANCELLED_LOADING and sends an error instead of a loaded
                // or not-loaded broadcast.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING, or LOADING if the read was cancelled without failing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local variable so that a setLoadedPlaylist call from another
                // thread cannot change the input partway through.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Captured before building, so error broadcasts carry the id of the playlist the
                // expansion started from.
                String playlistID = currentPlaylist.id;
                String fileName = null;
                // Each of the four ids must name a string-array resource; the default 0 names
                // none, and getStringArray would throw Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name with the flag set still reaches
                // savePlaylist, which then records ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Only a cancel that arrived before this point is caught here. A cancel that
                // arrives later is detected only through the builder's own cancelled state.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and name. The fields copied
                            // below carry over the rest of its metadata before the tracks from the
                            // four arrays are added.
                            playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                Playlist.Builder expander = playlistExpander;
                                expander.creator = currentPlaylist.creator;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.location = currentPlaylist.location;
                                expander.folder = currentPlaylist.folder;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expansion cancelled while it ran still falls through to these checks
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING. A save with no
                // playlist loaded ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running instead of waiting behind it in the queue.
        if (startIntent != null && ACTION_CANCEL.equals(startIntent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
