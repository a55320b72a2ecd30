/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports every outcome through in-process local broadcasts. Each request records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read the last status from any context without the service instance. A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, so a load (or
 * setLoadedPlaylist) must come first. Cancel requests are caught on the main thread in
 * onStartCommand, which flags and stops the current loader or builder while the worker thread is
 * busy.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background service.
 */
public class Audio456927_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with this prefix, while the extra keys below use a shorter
     * prefix without the Audio456927 part.
     */
    private static final String PREFIX = "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.";
    /**
     * Name of the private preference file whose STAT_KEY entry holds the status as an enum name,
     * written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager";
    private static final String STAT_KEY = "STATUS";

    private static final String ACTION_LOAD =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.telsaria.jennieefjfbjhghgfv.Audio456927.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance: the next EXPAND or SAVE works on
     * it even in a newly created service.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile; it is never cleared on this instance, so once set every later LOAD or EXPAND here
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the current read or write. It is written on the worker thread and cancelled from
     * onStartCommand or onDestroy on the main thread by setting its state.
     */
    private volatile Playlist.PlaylistLoader worker;

    /**
     * Builder of the latest expansion; it is not cleared afterwards, so a cancelled builder also
     * makes later LOAD requests on this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.Builder expander;

    /**
     * In-memory copy of the persisted status; the broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio456927_PlaylistManager() {
        super("Audio456927_PlaylistManager");
    }

    /**
     * @param context               the application context
     * @param inputFilename         the input file
     * @return                      an intent to load the file
     */
    static Intent createLoadIntent(Context context, String inputFilename) {
        // A max age of 0 turns the staleness check in loadPlaylist off, so any readable file
        // loads; an intent lacking this extra gets a one-day limit from onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio456927_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inputFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read finished without cancellation or failure and passes
     * the age check; every other path returns null with the reason left in the status. Success
     * also records FRESH and hands the playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus newStatus = null;
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                // The time is taken before the read, so the duration of the read itself does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                worker.readFile(this, filename);
                // A cancelled read returns null without setting newStatus, so the recorded status
                // stays as the caller left it (LOADING). A failed one records ERROR_LOADING.
                if (worker.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
                if (worker.isCancelled() || worker.isFailed()) {
                    return result;
                }
                long age = now - worker.timestamp;
                // Example with the one-day default, maxAgeMillis 86400000: a file stamped
                // 172800000 ms before now has that age, which exceeds the limit, so STALE is
                // recorded and null returned. A timestamp later than now gives a negative age and
                // is stale too, and a maxAgeMillis of 0 or less skips the check.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    newStatus = PlaylistStatus.STALE;
                    return result;
                }
                Playlist playlist = worker.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                // The finally block writes one failure status for the early returns and both
                // exceptions; on success newStatus stays null, leaving FRESH in place.
                if (null != newStatus) {
                    setStatus(newStatus);
                }
            }
        }
        return result;
    }

    /**
     * @param context   the context
     * @return          the last recorded status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN until some status has been committed. valueOf would throw on a stored
        // string that is not an enum name, but only setStatus writes this key, and it writes
        // status.name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((null != preferences) && preferences.contains(STAT_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STAT_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return the prefix used by this service
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set a loaded playlist
     * @param playlist  the playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist
     * @param playlist          The Playlist to save. If null, an error is reported.
     * @param outputFilename    The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        // A missing playlist or an empty or missing filename fails without touching the disk;
        // ACTION_SAVE reaches this when nothing has been loaded yet.
        if (null == playlist || null == outputFilename || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        // SAVING is recorded before the write starts, so onDestroy leaves this loader running and
        // the file gets written in full.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist for writing and replaces any earlier worker, so a
        // cancel arriving now targets this write.
        worker = new Playlist.PlaylistLoader(playlist);
        if (worker != null) {
            try {
                worker.writeFile(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, outputFilename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(outputFilename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so the broadcasts in the same request carry the new value;
        // commit writes synchronously, so getStatus on any thread sees it once this returns.
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(STAT_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation goes out as the single ERROR action, and receivers tell them
     * apart by the status extra taken from the current field, so setStatus must run before this
     * call. A null filename or id is left out of the intent.
     */
    private void broadcastError(String outputFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != outputFilename) {
            broadcast.putExtra(EXTRA_FILENAME, outputFilename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return  Get the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param context   the context
     * @return          true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context   the context
     * @return          true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reflects the last status written by any instance,
        // including one that is no longer running.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context   the context
     * @return          true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way, so stopping the
        // service never cuts a write short; an active builder is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (null != worker)) {
            if (worker.isRunning() || worker.isPending()) {
                worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the individual functions here, on the thread.
     * As this extends {@link IntentService}, the intents will be queued by default.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The three cancellation checks come before the null test, so a cancelled request
                // is reported as CANCELLED_LOADING through the error broadcast rather than as a
                // plain not-loaded result.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if ((worker != null) && worker.isCancelled()) { // Cancelled by cancel/onDestroy() method?
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if ((expander != null) && expander.isCancelled()) { // Cancelled by cancel/onDestroy() method?
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status in this broadcast tells why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING after a cancelled read.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast is sent, so a receiver can
                    // fetch the playlist with getLoadedPlaylist as soon as it hears of it.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the static field holds: the result of the last
                // successful load or expansion, or a playlist passed to setLoadedPlaylist.
                Playlist inPlaylist = loadedPlaylist;
                if (null == inPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String inPlaylistId = inPlaylist.id;
                Playlist playlist = null;
                // An absent resource id reads as 0, which names no resource, so the caller must
                // supply all four string-array ids.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test and may still request a save, which
                // savePlaylist then reports as ERROR_SAVING; only an empty name turns the save
                // off.
                if (!"".equals(outputFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Skip the expansion if we've been told to cancel.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylist.id);
                    return;
                } else if (inPlaylist != null) {

                    Resources resources = getResources();
                    if (null != resources) {
                        // The builder starts from the input playlist's id and name and copies its
                        // descriptive fields, then adds tracks from the four resource arrays.
                        expander = new Playlist.Builder(inPlaylist.id, inPlaylist.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesID);
                            String[] titles = resources.getStringArray(titlesID);
                            String[] descriptions = resources.getStringArray(descriptionsID);
                            String[] trackTypes = resources.getStringArray(trackTypesID);
                            expander.creator = inPlaylist.creator;
                            expander.category = inPlaylist.category;
                            expander.description = inPlaylist.description;
                            expander.imageUrl = inPlaylist.imageUrl;
                            expander.folder = inPlaylist.folder;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build is only noticed here; whatever
                // build returned is discarded and loadedPlaylist keeps the input playlist.
                if ((expander != null) && expander.isCancelled()) { // Cancelled by cancel/onDestroy() method?
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylistId);
                    return;
                }
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces loadedPlaylist, so a later SAVE writes it;
                    // with saveAfterExpanding the save runs right after the broadcast, within this
                    // same request.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Persisting SAVING here also covers the missing-playlist path, where savePlaylist
                // at once overwrites it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may still be busy, so
            // the cancel acts at once instead of waiting in the queue; super still queues the
            // intent, and onHandleIntent ignores it. Setting the loader state to CANCELLED tells a
            // running read or write to stop, and stopSelf then ends the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (worker != null) {
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
