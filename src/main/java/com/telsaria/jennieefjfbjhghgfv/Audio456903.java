/*
 * Shows an audio playlist as a list with a player bar (play and pause, previous and next, a seek
 * bar, shuffle and repeat indicators) and drives playback through a bound player service. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * a playlist-manager service whose results come back as local broadcasts; PlaylistManagerReceiver
 * adopts the new list and syncServicePlaylist hands it to the player. onStart binds the player and
 * cache services and registers the receivers, and onStop saves, unbinds and unregisters them. A
 * per-row context menu sets a track as ringtone, notification or alarm sound after permission
 * checks, shares it, opens a track-info dialog filled by background loaders, and drives downloads
 * and playback. Shuffle and repeat modes live in shared preferences and are read back each time
 * they are needed.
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

public class Audio456903 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemListener, AudioListAdapter.AudioContextListener
{
	/**
	 * Request codes passed to requestPermissions and kept in pendingRequestCode;
	 * requestStoragePermissionForRingtone and onRequestPermissionsResult map each back to one
	 * RingtoneManager sound type.
	 */
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the progress dialog
	 * starts the info load, whose callback ends in showTrackInfo and the track-info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROCESS_PROGRESS = 3;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Every context menu entry carries one of these as its group id and the list position as its
	 * item id; onContextItemSelected switches on the group and reads the position back from the
	 * item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_ENQUEUE = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private static boolean enabled = true;

	// Static variables
	private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

	// Member variables
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state, and it is compared
	 * with the no-track string to decide whether a newer title may replace what is shown.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new cache connection cancels the previous task before starting another, and onStop cancels
	 * and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents are held in fields so onPrepareDialog can fill the views on each
	 * show and onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a load is pending. It is saved as
	 * GettingTrackInfo, and on recreation its presence makes onCreate ask the manager for a load
	 * with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	MetadataLoadTask currentTask;
	/**
	 * URL whose info fetch last reported an error; isNotLastBadHtml compares against it so the
	 * same stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist-manager service (load, expand, save) instead
	 * of being built once from resources; onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	private boolean needsAutoPlay;

	// Retained instance state
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu has produced refreshItem;
	 * onCreateOptionsMenu then expands the action once the item exists.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; when false the item is removed from the
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
	 * it, it is saved across recreation, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource for the app name used in share text when no track text can be built; -1
	 * until onCreate looks it up.
	 */
	int fallbackNameResId = -1;
	/**
	 * Request code and list position of a sound-setting request that is waiting on a permission
	 * dialog or the system settings screen; -1 means none. They are reset once the request
	 * completes, is declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the player bar. 0xdfffffff is white with alpha 0xdf, that is 223 of 255, and
	 * holds until applyToolbarTheme replaces it with theme colors.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks, while serviceBindRequested records that
	 * bindService was called. Together they keep onStart from binding twice and let onStop unbind
	 * a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleVisible = false;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// This flag is only set/cleared by the incoming Intent
	private int autoPlayTrack = -1;

	// connection to media player service
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance is reached through the binder's serviceReference; the checks
			// below still guard against audioService being null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// The bar is refreshed first so it shows the service's current state before the
			// playlists are reconciled.
			updatePlaybackUi();

			// If the audio service is paused, blink the elapsed time
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			// If there's an active playlist, see if it's the same playlist playing in the service
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's list. A
				// non-empty one is adopted only when isSamePlaylist matches, so playback of
				// another list in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The playlist is already loaded in the service
						playlist = servicePlaylist;
						// Adopting the service's own instance makes the list and the player share
						// one current index and state; the adapter is switched to the same object
						// so rows reflect it.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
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

				// A track requested through the intent takes precedence over the first-track
				// autoplay; both flags are cleared so a request fires once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					// Set the first track in the adapter as the active track
					playTrackAt(0);
					needsAutoPlay = false;
				}
			}

			// The indicators show the modes stored in preferences, not the ones held by the
			// service.
			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Once connected, the cache data files are selected, then a fresh CacheSyncTask is
			// started; a task left from an earlier connection is asked to stop first so only the
			// newest one writes item states.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio456903_cache.dat");

			// The cache records are brought in line with the files and the player.
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheControl is dropped with the connection; the audioCacheService reference itself
			// is cleared in onStop.
			cacheBound = false;
			cacheControl = null;
		}

	};

	// Blinks the elapsed time while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips currentTimeText between visible and invisible, with titleVisible
			// holding the state for the next run. Starting from false, the first run hides the
			// text and the second shows it again.
			if (currentTimeText != null)
			{
				if (titleVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service while it plays: each run reposts itself on the seek bar one second
			// later, and the chain ends at the first run that finds the service not playing. A
			// position of -1 from the service shows 0:00 in the time text.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// If playing, post the updater to run a second from now
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True only when the service is bound and its playlist is the one this screen shows. Most UI
	 * updates, the seek listener and every service broadcast handler are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument;
	 * dismissing with back or outside the dialog goes to cancelListener instead.
	 */
	private void showMessageDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Called from the info loaders' callbacks. The pending load is cleared at once, then the
	 * dialog text is built on the handler's thread. A TrackInfo other than null or
	 * TrackInfo.empty() adds the song title and a status block (online state, current, unique,
	 * peak and maximum listeners, bitrate); otherwise only the item's title and description are
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so a later showDialog
					// builds a fresh one.
					removeDialog(DIALOG_PROCESS_PROGRESS);
					String shoutcast;

					if (info != null && info != TrackInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						// Example: item title "Morning Show" with song title "Intro" gives
						// "Morning Show", a blank line, then "Intro"; an empty song title leaves
						// just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;

						shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows and
					// their headings.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Info for a new track opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// views only while it is true.
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Ends the track-info load: as in showTrackInfo, the task and the pending item are cleared, so
	 * onSaveInstanceState does not save a finished load as pending.
	 */
	void resetTrackInfoState()
	{
		currentTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The fields are shown in the dialog's views by onPrepareDialog, which also scrolls them to
	 * trackInfoScrollY; a new track's info starts at the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track-info dialog built for an earlier track, so showDialog builds this track's
	 * dialog and its views anew.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, which may be a different
	 * object, then updates the indicator, stores the mode under PLAYLIST_MODE and shows the
	 * optional toast. Menu items pass a null toastString, which shows nothing.
	 */
	private void applyShuffleMode(final Playlist.PlaylistMode newMode, final String toastString)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reshuffles the local list; switching to SEQUENTIAL only sets
			// the mode here.
			playlist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (activePlaylist != null)
		{
			activePlaylist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// The local list was shuffled above. The service's list is shuffled separately
				// only when hasSameOrder does not report it in the local list's order.
				if (playlist == null || !activePlaylist.hasSameOrder(playlist))
				{
					activePlaylist.shuffle();
				}
			}
		}

		setShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit stores the change before returning, so the next getShuffleMode call reads
				// the new mode.
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * SHUFFLE tints the icon with primaryColor and SEQUENTIAL with secondaryColor. SHUFFLE keeps
	 * the current drawable, while SEQUENTIAL and any other mode reset it to the shuffle icon.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (playlistMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by writing to its
	 * playlist; this screen's list, the indicator and the REPEAT_MODE preference are then updated
	 * in turn.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode newMode, final String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		setRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in primaryColor.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The request is recorded first so the asynchronous permission result can find the list
	 * position. With WRITE_EXTERNAL_STORAGE granted, setAsSound runs at once; otherwise the
	 * permission is requested, after a rationale dialog when the platform says one is due.
	 * Example: requestCode 2 for position 5 with the permission held calls setAsSound(5,
	 * TYPE_NOTIFICATION).
	 */
	private void requestStoragePermissionForRingtone(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showMessageDialog(
					getString(R.string.file_save_permission_request)
					, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Only OK asks again, keeping the pending request; Cancel and any
							// other button drop it.
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									// 'Cancel' action
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission again
									ActivityCompat.requestPermissions(Audio456903.this,
										new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// don't retry
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}
			// The answer arrives in onRequestPermissionsResult under requestCode, which then uses
			// pendingItemIndex for the position.
			ActivityCompat.requestPermissions(this,
				new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}

		// An unknown request code does nothing, but the pending state is still cleared below.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_FOR_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_FOR_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist-manager service to load the playlist file, passing maxAge in milliseconds
	 * as the age limit; DAY_IN_MILLIS is 86,400,000. PlaylistManagerReceiver handles the loaded
	 * and not-loaded broadcasts that answer it.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent loadIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.action.LOAD", null, this, Audio456903_PlaylistManager.class);
		loadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456903_playlist.json");
		loadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Pause is shown only when the service reports playing and is playing this screen's playlist;
	 * in every other case play is shown. Both buttons are looked up lazily because the controls
	 * come from a ViewStub inflated in onCreate.
	 */
	private void setPlayPauseVisibility(boolean isPlaying)
	{
		boolean isPlayingPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a missing cache service or a null or empty path; otherwise checks whether a file
	 * exists at the cache service's path for it.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URL passes.
	 */
	private boolean isNotLastBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not write system settings: an explanation dialog, then the system
	 * write-settings page for this package with request code 50. onActivityResult re-checks the
	 * permission and, if it is granted, continues with the storage permission step using the saved
	 * request code and position.
	 */
	private void requestSettingsPermissionForRingtone(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		showMessageDialog(
			getString(R.string.write_settings_permission_request)
			, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							// 'Cancel'
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system settings page for this app
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.telsaria.jennieefjfbjhghgfv"));
							startActivityForResult(intent, 50);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// don't retry
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	// Adopts the service's current track index into the given playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no bound service or no new list nothing happens. A service without a playlist is
		// handed newPlaylist directly below.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginComparison();
				// This compares against the playlist field; both shown callers assign newPlaylist
				// to it first. An equal list needs no index transfer, while a list that is not the
				// same playlist is left in the service and newPlaylist is not handed over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service is playing. Otherwise the playing item is looked up in
					// newPlaylist, first as an item and then by its URI. An index of -1 leaves
					// newPlaylist's current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// indexOf matches the item object; indexOfUri is the fallback when
							// only the URI still matches. Example: the service's index 3 now
							// points at a different item and the playing item sits at position 5
							// of newPlaylist, so 5 becomes newPlaylist's current index.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same state as
				// the one it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			// retryCount is reset on every hand-over to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace the visible text instead of queueing; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means no color was supplied: primaryColor then comes from the toolbar
	 * theme's primary text color, or keeps its previous value if the theme attribute is absent.
	 * secondaryColor starts equal to primaryColor and takes the theme's secondary text color when
	 * the theme exists. Transport buttons, title and times get primaryColor; shuffle and repeat
	 * get secondaryColor.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				primaryColor = swatchColor;
			}
		}
		else
		{
			primaryColor = swatchColor;
		}

		// Default secondary color, if it isn't overridden
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtones a phone radio; each failure shows a long toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type;
	 * SetRingtoneReceiver listens for its result actions.
	 */
	private void setAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String audioTypeText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, audioTypeText, Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony counts a missing TelephonyManager as telephony present, so only
					// a reported PHONE_TYPE_NONE blocks the ringtone here.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
		}
		else
		{
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Sets the list's current index, hands the whole playlist to the service and starts its play
	 * action with the index. A position the adapter has no item for only moves the current index.
	 * If the player is not bound yet it is bound here and onServiceConnected refreshes the UI;
	 * otherwise the UI refreshes at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackUi look it up again and replace
			// the title with the new track's text.
			trackTitleText = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String elapsedTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(elapsedTime);
		}
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
	 * statusText is updated even before the view exists, so the title survives recreation through
	 * the saved state.
	 */
	private void setTrackTitle(String playerStatus)
	{
		statusText = playerStatus;
		if (trackTitleText == null)
		{
			trackTitleText = findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(playerStatus);
		}
	}

	/**
	 * Seeds the manager with a playlist built without tracks, carrying the folder and the stored
	 * modes, then asks it to expand the four track resource arrays and save the result to the
	 * playlist file. The refresh action stays expanded until PLAYLIST_EXPANDED or an expand error
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456903_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		// Same folder as the resource-built playlist in onCreate.
		builder.folder = "Audio456903/playlist_884008_686881_456903";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio456903_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456903_track_files);
		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456903_track_titles);
		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456903_track_descriptions);
		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456903_track_types);
		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456903_playlist.json");

		expandIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise switches it to the current playlist, then
	 * scrolls to the saved list position. While the service is bound it also handles any pending
	 * autoplay.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456903));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by savePlaylistState; 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;
			// Pending autoplay starts only when the service is stopped, or is paused on a
			// different playlist, so it never interrupts playback. Otherwise the request is
			// dropped, but it is still cleared.
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay pending the method returns here, leaving needsAutoPlay as it
				// is.
				if (!needsAutoPlay)
				{
					return;
				}
				// Otherwise, auto-play the first track
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * A preferences file under a fixed name for the modes, separate from getPreferences, which is
	 * keyed to this activity class and holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.telsaria.jennieefjfbjhghgfv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored REPEAT_MODE name is parsed with valueOf, defaulting to OFF when absent; the
	 * playlist, service and OFF fallbacks apply only if the preferences object is null. A stored
	 * name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.playlistMode;
			}
			if (audioService != null)
			{
				return audioService.getPlaylistMode();
			}
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index, in this activity's own preferences. Nothing is stored before
	 * layoutManager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device without
	 * a phone radio, means none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Shows the refresh progress now, or once the refresh menu item exists
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		}
		else
		{
			// onCreateOptionsMenu checks this flag right after it finds refreshItem.
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Zeroes the seek bar and the elapsed time, looking the seek bar up again because onStop
	 * clears it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The deferred request is cleared as well, so a menu built later does not expand the action.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up on each call. When the service plays this screen's playlist it enables
	 * seeking, takes range and position from the service once prepared, fills in a missing title,
	 * restarts the one-second updater while playing and sets play or pause. In any other case the
	 * bar is reset to a disabled 0:00 with the no-track title, blinking stops and the list is
	 * redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// We are playing the current playlist...
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, nothing has been shown,
					// or the no-track placeholder is up, so text set by service broadcasts is
					// kept.
					if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String elapsedTime;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						elapsedTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						elapsedTime = "0:00";
					}
					setCurrentTimeText(elapsedTime);
					int totalTime = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

					// If playing, post the updater to run a second from now
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek the service, and only
				// while this screen's list is the one playing, though the time text follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								// Only set the service position if we're playing the current playlist
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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

				setPlayPauseVisibility(audioService.isPlaying());
				return;
			}

			// No audio service, or we're playing some other playlist
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the list from its static current-playlist slot, so the slot is set before
	 * the service is started.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.action.SAVE", null, this, Audio456903_PlaylistManager.class);
		saveIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.FILENAME", "Audio456903_playlist.json");
		Audio456903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * Blinking may leave the text invisible, so stopping forces it visible; nothing happens before
	 * currentTimeText has been looked up.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeText != null)
		{
			titleBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)"; a
	 * shareable item then adds a space and its URI. Without a title only the URI is used, and with
	 * neither the inner text is empty. The result is always formatted through the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingString = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += (", " + album);
						}
						if (hasYear)
						{
							details += (", " + year);
						}
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += (", " + year);
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}

				if (item.isShareable())
				{
					nowPlayingString = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					nowPlayingString = title;
				}
			}
			else
			{
				String src = item.uri;
				if (src != null && src.length() > 0)
				{
					nowPlayingString = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingString);
	}

	/**
	 * Negative positions are ignored; any other goes to playTrackAt, which does nothing beyond
	 * moving the index if the adapter has no item there.
	 */
	@Override
	public final void onItemSelected(int position)
	{
		if (position < 0)
		{
			return;
		}

		// Switch to the selected position
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group for the action and the list position as item id. Info appears only
	 * for a non-null item, sound and share entries follow their enable flags (ringtone also needs
	 * telephony), and cache and transport entries depend on the item's cache record and on whether
	 * it is the service's active track. Invalid positions or a missing playlist leave the menu
	 * empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem clickItem = playlist.getItem(position);
			if (clickItem != null)
			{
				menu.setHeaderTitle(clickItem.title);
				menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone settings
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// Cache and playback entries, each offered only where its handler in
			// onContextItemSelected acts on the track.
			if (clickItem != null)
			{
				// The active track: the service holds this playlist, this position is its current
				// index and playback is not stopped.
				boolean isServiceTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position) && !audioService.isStopped();
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(clickItem.uri) : null;
				boolean downloading = cacheItem != null
					&& (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
				boolean downloaded = cacheItem != null && cacheItem.cached;
				// Download entries need a cacheable, non-live item with no download queued,
				// running or finished.
				if (clickItem.isCacheable() && !clickItem.type.isLiveStream() && !downloading && !downloaded)
				{
					menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_ENQUEUE, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading)
				{
					menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// For the active track exactly one of Resume (paused) or Pause (not paused) is
				// offered; any other track gets Play when a service is bound.
				if (isServiceTrack && audioService.isPaused())
				{
					menu.add(MENU_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
				}
				else if (!isServiceTrack && audioService != null)
				{
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isServiceTrack && !audioService.isPaused())
				{
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (isServiceTrack)
				{
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
				}
				// Start over is also offered for an inactive track whose cache record holds a
				// resume position above 0.
				if (isServiceTrack || (cacheItem != null && cacheItem.resumePosition > 0))
				{
					menu.add(MENU_GROUP_START_OVER, position, 0, R.string.audio_context_menu_start_over);
				}
				if (downloaded)
				{
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio456903_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings page opened by requestSettingsPermissionForRingtone.
	 * If the permission is now held and a request is pending, the flow continues into the storage
	 * permission step; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestStoragePermissionForRingtone(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next go to the service
	 * only while it plays this screen's list; otherwise they move the list's current index and
	 * redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this screen's list before play, so Play also switches it
				// away from any other playlist it held.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Start at the current index
				intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
			{
				applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
	 * The item id is the list position set in onCreateItemContextMenu; -1 goes to the base class.
	 * Each branch re-checks its preconditions because service and cache state may have changed
	 * since the menu opened. A known group whose checks fail breaks out and still ends in return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_INFO)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					// Store the current track info item, and display an indeterminate progress dialog
					pendingTrackItem = selectedItem;
					// Preparing the progress dialog picks up pendingTrackItem and starts the
					// matching loader.
					showDialog(DIALOG_PROCESS_PROGRESS);
				}
			}
			return true;
		}

		Intent intent = null;

		switch (groupId)
		{
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// Without write-settings permission the settings page comes first; otherwise
					// the flow goes straight to the storage permission check. The notification and
					// alarm branches follow the same path.
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(PERMISSION_REQUEST_FOR_RINGTONE, position);
					}
					else
					{
						requestSettingsPermissionForRingtone(PERMISSION_REQUEST_FOR_RINGTONE, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestSettingsPermissionForRingtone(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionForRingtone(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
					}
					else
					{
						requestSettingsPermissionForRingtone(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							String nowPlayingString = buildNowPlayingText(selectedItem);
							if (nowPlayingString.length() == 0)
							{
								nowPlayingString = getString(R.string.listening_to, AppInfoUtils.getAppName(this, fallbackNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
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

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						int requestCode = NotificationIds.next();
						String newTitle = selectedItem.title;
						// Create playback intent
						Intent playIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_MANAGER_PREFIX", Audio456903_PlaylistManager.getActionPrefix());
						if (newTitle != null && !newTitle.isEmpty())
						{
							playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TITLE", newTitle);
						}
						// Create load intent
						Intent loadIntent = Audio456903_PlaylistManager.createLoadIntent(this, "Audio456903_playlist.json");
						playIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With the cache service bound the download starts directly; otherwise an
						// explicit DOWNLOAD intent carries the URI, the autoplay flag and the
						// autoplay intent.
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(selectedItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case MENU_GROUP_ENQUEUE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// A plain download without autoplay; the intent path sends AUTOPLAY as
							// false.
							audioCacheService.enqueueDownload(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_GROUP_CANCEL:
				// Cancelling needs the bound cache service; there is no intent path for it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case MENU_GROUP_PLAY:
			// Play and Resume both go through playTrackAt, which sends the play action for that
			// index.
			case MENU_GROUP_RESUME:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE:
				// Pause and Stop act only if the position is still the service's current track of
				// this playlist; otherwise they break out and reach the final return true.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_GROUP_START_OVER:
				// For the active track the service seeks to 0 and the saved resume position is
				// reset; for any other track only the saved position is reset, which needs the
				// cache service. The list is then redrawn so the row shows the change.
				if (audioService != null && playlist != null)
				{
					boolean startOver = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							// Saved progress is keyed by track URI; 0 rewinds it to the start.
							audioCacheService.setResumePosition(playlist.getTrackUri(position), 0);
						}
						startOver = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setResumePosition(playlist.getTrackUri(position), 0);
						startOver = true;
					}
					if (startOver)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores track-info and refresh state from a saved bundle,
	 * and reads AutoPlayTrack only on a fresh start. It then gets a playlist: if the manager is
	 * already loading, its broadcast will deliver one; if the list is expandable, the manager is
	 * asked to load; otherwise it is built from resources. Theme colors are applied last, once the
	 * controls exist.
	 */
	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio456903_activity_title);

		ViewStub controlsViewStub = findViewById(R.id.music_controls);
		if (controlsViewStub != null)
		{
			// The controls layout is inflated into the stub; NO_ID makes the inflated root keep
			// the id from its own layout.
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(ViewStub.NO_ID);
			if (controlsViewStub.inflate() == null)
			{
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffleButton = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null)
		{
			indicatorShuffleButton.setOnClickListener(this);
		}

		ImageButton indicatorRepeatButton = findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null)
		{
			indicatorRepeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameResId == -1)
		{
			fallbackNameResId = AppInfoUtils.getAppNameResId(this);
		}

		boolean waitingForTrackInfo = false;
		if (_savedInstanceState != null)
		{
			// Keys mirror onSaveInstanceState; a saved GettingTrackInfo item means an info load
			// was cut off by recreation.
			showingTrackInfo = _savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = _savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = _savedInstanceState.getParcelable("GettingTrackInfo");
			waitingForTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = _savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = _savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = _savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = _savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = _savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = _savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = _savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = _savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = _savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = _savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = _savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The intent is read only on a fresh start, so recreation does not repeat the autoplay
		// request.
		if (intent != null && _savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;
		// When the manager is already loading, only the expandable and refresh flags are set here,
		// and the spinner is shown if an expand is running.
		if (!Audio456903_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio456903_track_types, R.array.Audio456903_track_files);
			if (playlistExpandable)
			{
				// Request a Refresh option when expanding
				needRefreshAction = true;
				// Reload at once while track info is shown or pending, otherwise accept a playlist up to a day old
				startPlaylistLoad((!showingTrackInfo && !waitingForTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				//  Create the playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// Built once from the four parallel resource arrays, with the stored modes, and
				// shown at once by refreshPlaylistAdapter.
				builder.folder = "Audio456903/playlist_884008_686881_456903";
				Playlist.Builder resourceBuilder = builder.addTracks(this,
					R.array.Audio456903_track_files,
					R.array.Audio456903_track_titles,
					R.array.Audio456903_track_descriptions,
					R.array.Audio456903_track_types);
				resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (_savedInstanceState == null)
			{
				// Flag the playlist as expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio456903_track_types, R.array.Audio456903_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio456903_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar swatch color yet; onToolbarSwatchReady calls again with the swatch's
		// color.
		applyToolbarTheme(-1);
	}

	/**
	 * Each dialog is built once until removeDialog forces a rebuild. The info dialog inflates
	 * trackInfoView anew, which onPrepareDialog fills and onSaveInstanceState reads the scroll
	 * position from.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// OK and cancel both clear showingTrackInfo so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					// Also clear on cancel
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}

					})
					.create();
			}
			case DIALOG_PROCESS_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running loader and clears the pending item, so no info dialog
				// follows; with no task running the dialog is only dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROCESS_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is pinned to the toolbar with its icon when showShareAction is set, else
	 * removed. The refresh item is kept only when needRefreshAction is set, and a deferred
	 * showRefreshAction runs once refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running info loader; the audioService reference is dropped here, while unbinding
		// happens in onStop.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track only shows a toast. Refresh saves the list position before expanding
	 * again. Repeat items act only with a playlist. The shuffle items apply the mode and then also
	 * reach the base class handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				String nowPlayingString = "";
				// Share text comes from the prepared service's now-playing text (unless it is the
				// no-track placeholder) plus the playing URI when shareable; without a prepared
				// service, from the list's current item; if still empty, from the app name.
				if (audioService != null && audioService.isPrepared())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingString = getString(R.string.listening_to, currentTitle);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isShareable())
					{
						if (nowPlayingString.length() > 0)
						{
							nowPlayingString += " ";
						}
						nowPlayingString += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingString.length() == 0)
				{
					nowPlayingString = getString(R.string.listening_to, AppInfoUtils.getAppName(this, fallbackNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it sets the title, or a no-title text, and
	 * shows artist, album, year, status block and description, each with its heading and divider,
	 * only when non-empty. For the progress dialog it starts the loader for pendingTrackItem: the
	 * stream's info page for live streams, an asset file descriptor for assets, or the file path
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// Scroll to the saved position
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, once the scroll view
								// knows its content height.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_PROCESS_PROGRESS:
			{
				// With no pending item the dialog removes itself on a posted runnable rather than
				// during prepare.
				final AudioItem item = pendingTrackItem;
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_PROCESS_PROGRESS);
							}
						});
					}
				}
				else if (item.type.isLiveStream())
				{
					// Get live stream information
					if (isNotLastBadHtml(item.uri))
					{
						pendingTrackItem = item;
						HtmlTrackInfoLoader.Listener callback = new HtmlTrackInfoLoader.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Remembering the failed URL makes the next info request for this
								// stream skip the fetch and show the basic details. The loader then
								// reports TrackInfo.empty() to onTrackInfo.
								lastBadHtml = url;
							}
						};
						HtmlTrackInfoLoader task = new HtmlTrackInfoLoader(callback);
						currentTask = task;
						task.execute(item.uri);
					}
					else
					{
						// A URL whose fetch failed last time skips the loader; TrackInfo.empty()
						// gives the basic title and description.
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// Asset and file loads report to Audio456903TrackInfoCallback for this item.
					InfoCallback callback = new Audio456903TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try
						{
							String assetName = item.uri;
							// Until a recreated screen has its list again, the manager holds it.
							Playlist source = (playlist != null) ? playlist : Audio456903_PlaylistManager.getCurrentPlaylist();
							// Example: folder "F" and URI "a.mp3" open the asset "F/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String folder = (source != null) ? source.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}
							// AssetManager.openFd throws for a missing asset, and for one stored
							// compressed in the package. The catch below clears the pending state,
							// removes the progress dialog and tells the user.
							task.execute(getAssets().openFd(assetName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio456903TrackInfoErrorRunnable(this));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(item.uri);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				MenuItem subItem = subMenu.findItem((playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant calls setAsSound with the saved position; a denial, or an empty result from a
	 * cancelled request, does nothing. Pending state is cleared after every code, including those
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_FOR_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_FOR_ALARM_SOUND:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset the pending request info
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A manager-driven playlist is fetched again according to the manager's last status: EXPANDED
	 * repeats the expand, SAVED reloads the file, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refreshAds();
			PlaylistStatus status = Audio456903_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload a saved playlist that is at most a day old
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	 * retainingInstance is set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back. The info dialog's scroll position is read from the live view
	 * only while it is showing, and a pending item is saved only if present.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once per start and stop cycle and the cache service, registers the
	 * three local receivers if they are not registered, then refreshes the bar from the state
	 * known so far.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested prevents a second bind while the first has not connected.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound as the audio service is; cacheConnection selects the cache
		// files and runs the sync task once it is connected.
		if (!cacheBound)
		{
			Intent intent = new Intent("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheBound takes bindService's result, so a failed bind leaves it false and onStop
			// does not unbind.
			cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves a manager-driven playlist, stops the cache sync, unbinds both services and unregisters
	 * the receivers. The cached title view and seek bar are cleared so the next update looks them
	 * up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// isSaving keeps a second save from starting while one is running.
		if (playlistExpandable && !Audio456903_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A requested bind is released whether or not it has connected yet.
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			// The activity is no longer visible; unbind from audio service
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			// Without a bound cache service, downloads and deletes go out as intents.
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means the swatch has no color: the control bar background is left as is, and
	 * applyToolbarTheme falls back to theme text colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchDescriptionColor, int swatchTitleTextColor)
	{
		if (swatchDescriptionColor != -1)
		{
			toolbarColor = swatchDescriptionColor;
			LinearLayout playbackControls = findViewById(R.id.music_controls);
			if (playbackControls != null)
			{
				playbackControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies audio_main, the layout whose views onCreate looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the set-ringtone success and error actions; both are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	/**
	 * A loaded or expanded playlist replaces this screen's list, takes the stored modes, is synced
	 * into the player and shown. PLAYLIST_NOT_LOADED starts an expand, and an expand error hides
	 * the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if current playlist is same as the playlist from the service before loading the new playlist
				boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode playlistMode = getShuffleMode();
				final Playlist savedPlaylist = Audio456903_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Update the playlist in AudioService
					if (samePlaylist)
					{
						// When the service held the old list or none, it is pointed at the new
						// object here as well.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					// If the audio service is paused, blink the elapsed time
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if current playlist is same as the playlist from the service before loading the new playlist
				boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist expandedPlaylist = Audio456903_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());

					// Update the playlist in AudioService
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.Audio456903.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String errorStatus = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws for a status name with no matching constant; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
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
	 * Reacts to player broadcasts only while the service plays this screen's playlist; every other
	 * broadcast is dropped before its action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.telsaria.jennieefjfbjhghgfv.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATE");
				intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf. Preparing and Playing show pause and stop
				// blinking, Paused shows play and blinks the elapsed time, Stopped zeroes the bar;
				// the list is redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						setPlayPauseVisibility(false);
						stopTitleBlink();
						// On stop a real title is blanked, while the no-track placeholder is left
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisibility(true);
						stopTitleBlink();
						break;
					case Paused:
						setPlayPauseVisibility(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.telsaria.jennieefjfbjhghgfv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; text that arrives while the service
				// is stopped blanks the title, unless the placeholder is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.telsaria.jennieefjfbjhghgfv.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist off the UI thread and corrects each cache record: the cached flag
		 * stays only while caching is allowed and the file exists, DOWNLOADED items become flagged
		 * or NONE, queued items are enqueued again when auto-download is allowed, and only the
		 * service's current track keeps a playing, streaming or paused state. Returns whether any
		 * record changed; isCancelled is checked per item.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean itemsUpdated = false;
			if (playlist != null && audioCacheService != null)
			{
				boolean cachingAllowed = NetworkChecker.isCachingAllowed();
				boolean autoDownloadPermitted = NetworkChecker.isDownloadAllowed();

				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, the comparison is against AudioItem.empty(),
					// and isCurrentTrack matters below only together with samePlaylist.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String cacheUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (audioCacheService.containsItem(cacheUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(cacheUri);
								if (cacheItem.cached)
								{
									// The cached flag stays only while caching is allowed and the
									// cached file is present.
									if (!(cachingAllowed && isCachedFilePresent(cacheItem.fileName)))
									{
										audioCacheService.setItemFlag(cacheUri, false);
										itemsUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item with its file, while caching is allowed, is flagged.
									// Otherwise its state drops to NONE, so the item is always
									// reported as updated.
									if (cachingAllowed && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setItemFlag(cacheUri, true);
									}
									else
									{
										audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
									}
									itemsUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are enqueued again only when auto-download is
								// allowed and the item is cacheable and not a live stream.
								if (autoDownloadPermitted && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack))
								{
									// Only the currently playing item may show a playing state
									audioCacheService.setItemState(cacheUri, CacheItem.CacheState.STOPPED);
									itemsUpdated = true;
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; when neither, the record is left
							// unchanged.
							if (samePlaylist && isCurrentTrack)
							{
								CacheItem.CacheState newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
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
									if (!audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemState(cacheUri, newState);
								itemsUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the file and caching checks apply.
					int count = playlist.size();
					// Every record that reaches the end of this branch counts as updated.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String cacheUri = item.uri;
							if (audioCacheService.containsItem(cacheUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(cacheUri);
								if (cacheItem.cached)
								{
									if (cachingAllowed && isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setItemFlag(cacheUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingAllowed && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setItemFlag(cacheUri, true);
									}
									else
									{
										audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
									}
								}
								itemsUpdated = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return itemsUpdated;
		}

		/**
		 * The list is redrawn only if the task was not cancelled and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
