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

/**
 * IntentService runs onHandleIntent one intent at a time on a worker thread. Cancel is caught in
 * onStartCommand on the main thread so it can reach a task that is already running. Status is also
 * stored in SharedPreferences so the static getters can read it without a service instance.
 */
public class Audio456903_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_PREFIX = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String SHARED_PREFERENCES_ID = "com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Used only when a load intent has no max-age
     * extra.
     */
    private static final long MILLISECS_IN_ONE_DAY = 86400000L;
        
    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    
    // Stores the current playlist when possible
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Creates a {@code PlaylistManager}.
     */
    public Audio456903_PlaylistManager() {
        super("Audio456903_PlaylistManager");
    }
    
    /**
     * Returns an {@code Intent} to asynchronously load the {@code Playlist} stored in
     * the specified {@code filename}.
     * 
     * @param context the {@code Context} the service is started from.
     * @param filename the name of the file containing the playlist.
     * 
     * @return the {@code Intent} used to perform the async loading.
     */    
    static Intent createLoadIntent(Context context, String filename) {
        // 0 makes loadPlaylist accept a file of any age. This differs from the one-day default
        // onHandleIntent uses when the extra is missing.
        final long maxAgeMillisecs = 0l;
        
        Intent serviceIntent = new Intent(Audio456903_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Audio456903_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        
        return serviceIntent;
    }
    
    /**
     * Loads the playlist stored in {@code fileName} and updates the status.
     * 
     * @param fileName the name of the file containing the playlist.
     * @param maxAgeMillisecs the maximum age of the file; {@code 0} or less accepts any age.
     * 
     * @return the loaded playlist, or {@code null} if it couldn't be loaded or is too old.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so load time does not add to the file's age.
                final long millisecsBeforeLoading = System.currentTimeMillis();
                playlistLoader.readFile(this, fileName);
                // A cancelled load that throws nothing returns null and leaves the status
                // unchanged. That status is LOADING when called from onHandleIntent. A failed one
                // records ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Get file age
                    long fileAgeOnDiskMillis = millisecsBeforeLoading - playlistLoader.timestamp;
                    // Example with a one-day limit: timestamp 1,000 and now 86,401,000 give an
                    // age of 86,400,000. That is not above the limit, so the file is fresh. A
                    // negative age, meaning a modification time in the future, counts as stale
                    // whenever a limit applies.
                    if (maxAgeMillisecs > 0 && (fileAgeOnDiskMillis < 0 || fileAgeOnDiskMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a playlist that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    /**
     * Returns the status of the {@code PlaylistManager} as it was left by the last action
     * {@code Intent}.
     * 
     * @param contextWrapper the Android {@code Context} that will retrieve the persisted status.
     * 
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if the status has never been set.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
                
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                Audio456903_PlaylistManager.SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SP_KEY_STATUS)) {  
                // valueOf throws IllegalArgumentException if the stored text is not a constant
                // name. setStatus always stores name(), so stored values round-trip.
                storedStatus = PlaylistStatus.valueOf(preferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return storedStatus;
    }
    
    /**
     * Returns {@code true} if this {@code PlaylistManager} reports its status as
     * {@link PlaylistStatus#EXPANDING}.
     * 
     * @param contextWrapper the Android {@code Context} that will retrieve the persisted status.
     * 
     * @return {@code true} if this {@code PlaylistManager} reports its status as
     * {@code PlaylistStatus.EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns {@code true} if this {@code PlaylistManager} reports its status as
     * {@link PlaylistStatus#LOADING} or {@code PlaylistStatus.EXPANDING}.
     * 
     * @param contextWrapper the Android {@code Context} that will retrieve the persisted status.
     * 
     * @return {@code true} if this {@code PlaylistManager} reports its status as
     * {@code PlaylistStatus.LOADING} or {@code PlaylistStatus.EXPANDING}.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving can be true
        // together.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns {@code true} if this {@code PlaylistManager} reports its status as
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     * 
     * @param contextWrapper the Android {@code Context} that will retrieve the persisted status.
     * 
     * @return {@code true} if this {@code PlaylistManager} reports its status as
     * {@code PlaylistStatus.SAVING} or {@code PlaylistStatus.EXPANDING}.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the {@code prefix} of all {@code Intent} {@code action}s.
     * 
     * @return the {@code prefix} of all {@code Intent} {@code action}s.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the playlist that can be retrieved using {@link #getCurrentPlaylist()}.
     * 
     * @param playlist the new {@link com.telsaria.jennieefjfbjhghgfv.Playlist} that {@code PlaylistManager#getCurrentPlaylist}
     * will return.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the playlist loaded in the last action performed by the {@code PlaylistManager}.
     * 
     * @return the current playlist, or {@code null} if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before any intent is handled, because every broadcast below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Asynchronously executes a {@code Playlist} task as specified by the
     * {@code intent}.
     *  
     * @param intent the {@code Intent} describing the task to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
        
            final String action = intent.getAction();
            
            if (Audio456903_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
            	
                // The status is set before the filename is checked, so the stored status reads
                // LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only if the extra is absent. createLoadIntent always sends
                // 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_ONE_DAY);
                
                if (filename != null && !"".equals(filename)) {
                	
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the flag, from the loader's state, or from an
                    // expander left over from an earlier expand in this instance.
                    final boolean cancelled = (this.cancelled
                            || (playlistLoader != null
                                    && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()));
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* no playlist yet, use filename */);
                    } else {
                        if (playlist != null) {
                            
                            // Notify that the playlist has been loaded
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the global current playlist
                                Audio456903_PlaylistManager.currentPlaylist = playlist;
                                // And set its file name and id, which must be used to retrieve it
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            
                        } else {
                        	// Notify that the playlist has not been loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after
                            // a silent cancel.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            // broadcast
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // Error: Cannot load null or empty playlist filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* no playlist yet, use filename */);
                }
                
            } else if (Audio456903_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on whatever playlist is current when this intent is handled. If
                // there is none, ERROR_EXPANDING is reported with no id.
                final Playlist basePlaylist = Audio456903_PlaylistManager.currentPlaylist;
                if (basePlaylist != null) {
                    
                    final String playlistId = basePlaylist.id;
                    
                    Playlist expandedPlaylist = null;
                    
                    // All four resource ids are needed. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean shouldSaveAfterExpansion = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false));
                    
                    // A cancel received earlier in this instance skips expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* no playlist */, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Set the member var playlistExpander so this task can be cancelled
                                playlistExpander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
                                if (playlistExpander != null) {
                                    // Begin expanding the loaded track list
                                    final String[] trackFiles = resources.getStringArray(filesResId);
                                    final String[] trackTitles = resources.getStringArray(titlesResId);
                                    final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.Builder expander = playlistExpander;
                                    // The folder and the metadata carry over from the base
                                    // playlist; only tracks are added.
                                    expander.folder = basePlaylist.folder;
                                    expander.description = basePlaylist.description;
                                    expander.creator = basePlaylist.creator;
                                    expander.category = basePlaylist.category;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.language = basePlaylist.language;
                                    expander.location = basePlaylist.location;
                                    expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions,
                                    		trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // The expansion was cancelled while running
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* no playlist, expanded version wasn't saved */, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            // Notify that the playlist has been expanded
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the global current playlist
                                Audio456903_PlaylistManager.currentPlaylist = expandedPlaylist;
                                // And set its id, which must be used to retrieve it
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // broadcast
                                broadcastManager.sendBroadcast(i);
                            }
                            
                            // Save playlist if flag is set to true
                            if (shouldSaveAfterExpansion) {
                                // The save runs after the expanded broadcast. The status goes
                                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null /* no playlist, expanded version wasn't saved */, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* no playlist, expanded version wasn't saved */, null /* unknown basePlaylist*/);
                }
            }
            else if (Audio456903_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the playlist that is current when this intent runs, not when it was sent.
                final Playlist playlist = Audio456903_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The current playlist is saved to the file whose name is equal
                // to the filename extra
                savePlaylist(playlist, filename);
            }
            else if (Audio456903_PlaylistManager.ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand */
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent,
            int flags,
            int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, ahead of the queued
            // work.
            final boolean isCancel = Audio456903_PlaylistManager.ACTION_CANCEL.equals(action);
            if (isCancel) {
                cancelled = true;
                // Stop everything
                if (playlistLoader != null) {
                    // Marking the loader cancelled makes loadPlaylist and onHandleIntent see
                    // isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        // The cancel intent is still handed to super, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not stopped while a save operation is running
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending()
                            || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
        		&& (playlistExpander.isPending()
        				|| playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // The saver goes into the shared loader field so cancel and onDestroy can reach a save
            // too.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Notify that the playlist has been saved
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                // broadcast
                broadcastManager.sendBroadcast(i);
                
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            
        }
        
        // Every failure ends here: a null playlist, a null or empty filename, or an IOException.
        // Each sets ERROR_SAVING and broadcasts an error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	
        // The field is updated first because broadcastError reads it right after setStatus.
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                // commit() writes synchronously, so getStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Notify about the error
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcast
        broadcastManager.sendBroadcast(i);
    }
    
}
