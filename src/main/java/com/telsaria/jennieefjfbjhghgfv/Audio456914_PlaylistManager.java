/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in the status field and
 * also written under "STATUS" in private SharedPreferences, which the static helpers read back for
 * other components. A successful load or expansion puts the playlist in a static field. Expand and
 * save requests read that field, so a load or setCurrentPlaylist must come first. Cancel requests
 * are handled on the main thread in onStartCommand, and the worker checks the cancel signals after
 * each step.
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

// Asynchronously loads and saves Playlist objects
public class Audio456914_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";  // Cancel a load, save, or expansion
	/**
	 * Broadcast actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR
	 * carries the failing status name in EXTRA_STATUS.
	 */
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The four *_RES_ID extras name string-array resources for expansion; when an extra is absent
	 * the handler reads 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, a
	 * load uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS";

	// the following field is used for distributing the current playlist throughout the application
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last persisted status, read by broadcastError and by onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and marked cancelled from the main thread; savePlaylist reuses
	 * it for writing, so it may hold a writer rather than a reader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile boolean cancelled;  // can be set to cancel asynchronous operations

	/**
	 * Passes a max age of 0, so a load built from this intent accepts a stored playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456914_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@SuppressWarnings("unused")
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, so other components can query progress
	 * without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading, and isSaving also counts it, because an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio456914_PlaylistManager() {
		super("Audio456914_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before the first onHandleIntent call, which uses it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Returns null if could not load, or if playlist is older than maxAgeMillis
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The clock is read before the file, so the age runs from the start of the read.
				long now = System.currentTimeMillis();
				this.playlistLoader.readFile(this, filename);
				// A cancelled load leaves the status unchanged and returns null; a failed one
				// records ERROR_LOADING.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// With a one-day limit (86,400,000 ms), a file stamped 2 hours ago gives age
					// 7,200,000 and loads as FRESH, while one stamped 2 days ago is STALE and null
					// is returned. A timestamp in the future gives a negative age, which fails the
					// check unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistLoader.isFailed()) {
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
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.telsaria.jennieefjfbjhghgfv.Audio456914.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}  // setStatus

	/**
	 * The reason is the current status name; the filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a write in progress through the shared
		// loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING && this.playlistLoader != null &&
			(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals overrides the load result: the status becomes
				// CANCELLED_LOADING and an ERROR broadcast is sent in place of the loaded or
				// not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// Cancelled while we were loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers can fetch the
						// playlist with getCurrentPlaylist.
						currentPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
				} else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// if the loader was cancelled without an exception.
					Intent notPlaylistIntent = new Intent();
					notPlaylistIntent.setAction(PLAYLIST_NOT_LOADED);
					notPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
					notPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notPlaylistIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared current playlist; if none has been
				// loaded or set, the result is ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids must be supplied, because getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename turns off saving here. A null filename passes this test,
				// and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(expandedFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist result = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the source playlist's id, name and metadata, then adds
						// tracks from the four parallel arrays.
						playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.category = playlist.category;
							playlistExpander.creator = playlist.creator;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.folder = playlist.folder;

							result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled builder reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_EXPANDED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					if (saveAfterExpanding) {
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(result, expandedFilename);
					}
				} else {  // result == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the current playlist is; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}  // onHandleIntent
	
	/**
	 * PLAYLIST_SAVED is sent only when writeFile returns normally. Bad input or an IOException
	 * leaves saved false, which leads to ERROR_SAVING and an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}  // savePlaylist

}
