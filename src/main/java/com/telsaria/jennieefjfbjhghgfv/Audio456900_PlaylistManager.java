/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts named with getActionPrefix(). Progress goes
 * both to the status field and, through setStatus, to shared preferences, where the static helpers
 * read it back from any ContextWrapper. A playlist that loads or expands is kept in the static
 * currentPlaylist, which EXPAND builds from and SAVE writes out, so those two need a prior LOAD,
 * EXPAND or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, which
 * changes the shared volatile flags and the loader and builder states while the worker may still
 * be running.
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

public class Audio456900_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and static caller; it stays null until a load or expand succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder builder;
	/**
	 * Set only by a CANCEL start command and never cleared, so every LOAD or EXPAND this instance
	 * handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Audio456900_PlaylistManager() {
		super("Audio456900_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio456900_PlaylistManager.class);
		intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the read neither failed nor was cancelled and the file
	 * passes the age check; every other path returns null and leaves a status that says why. The
	 * new loader is stored in the field before reading, so a CANCEL that arrives mid-read can mark
	 * it cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long fileDate;
				long now = System.currentTimeMillis();
				this.loader.readFile(this, filename);
				// A cancelled read returns null and leaves the status at LOADING; a failed one
				// records ERROR_LOADING. For example, with a one-day limit, a file written 25
				// hours ago yields STALE and null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					fileDate = this.loader.timestamp;
					// A file dated in the future counts as stale as well
					if ((maxAgeMillis > 0) && (((now - fileDate) < 0) || ((now - fileDate) > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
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
	 * Reads the status last persisted by setStatus, so callers without a service instance can see
	 * it. UNKNOWN is returned when nothing is stored, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		String prefsName = "com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager";
		SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlistToUse) {
		currentPlaylist = playlistToUse;
	}

	/**
	 * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
	 * filename. It sets ERROR_SAVING and broadcasts an error when the playlist or filename is null
	 * or empty, or when writeFile throws. Replacing the loader field also makes this writer the
	 * one a CANCEL marks as cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				String action = Audio456900_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
				Intent intent = new Intent();
				intent.setAction(action);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		String prefsName = "com.telsaria.jennieefjfbjhghgfv.Audio456900.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so the caller must set the failure status first; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		String action = Audio456900_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This check and the two below read the persisted status, not the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, which exists before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a pending or running
		// loader is marked cancelled. The builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any cancellation signal wins, even over a playlist that loadPlaylist
					// returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist == null) {
							} else {
								action = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
								Intent i = new Intent();
								i.setAction(action);
								i.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								i.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
							// read that was cancelled without an exception.
							action = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
							Intent i = new Intent();
							i.setAction(action);
							i.addCategory("android.intent.category.DEFAULT");
							i.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND rebuilds currentPlaylist into a full list from four string-array
				// resources named by id extras, each 0 when absent; with no current playlist it
				// fails at once with ERROR_EXPANDING and no ids.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist shortList = currentPlaylist;
				if (shortList != null) {
					String originalPlaylistId = shortList.id;
					int filesResId = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist later
					// records ERROR_SAVING and broadcasts an error, while an empty filename turns
					// saving off.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortList.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is held in a field so CANCEL can stop it mid-build. It
							// reuses the short list's id, name and asset folder.
							builder = new Playlist.Builder(shortList.id, shortList.name);
							if (builder != null) {
								builder.folder = shortList.folder;
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								builder.description = shortList.description;
								builder.creator = shortList.creator;
								builder.category = shortList.category;
								builder.language = shortList.language;

								expandedPlaylist = builder.addTracks(
									files,
									titles,
									descriptions,
									trackTypes
								).build();
							}
						}
					}

					// Checked after build, so a CANCEL that arrived while tracks were being added
					// discards the result.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before currentPlaylist changes and
							// PLAYLIST_EXPANDED is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist == null) {
							} else {
								action = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
								Intent i = new Intent();
								i.setAction(action);
								i.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}

							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment, and savePlaylist sets
				// the status again.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * CANCEL is acted on here because onHandleIntent runs only after the request in progress
	 * finishes; stopSelf then ends the service. The intent still goes to super, and if it reaches
	 * onHandleIntent the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (
			(intent != null) &&
			(getActionPrefix() + "action.CANCEL").equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
