/*
 * Keeps a map of cached audio items for one named cache file and runs the work around it by
 * starting other services with intents: a downloader for audio files, and a loader, a saver and an
 * updater for cache files. It then reacts to the local broadcasts those services send back. State
 * shared across the receivers includes the active map (activeCache with currentFileName), the
 * names of loads and saves in flight, the set of queued download keys and activeJobCount. Each new
 * download request raises the count and puts the service in the foreground. Each finished,
 * cancelled or failed job lowers it, and at zero the current map is saved if it changed since the
 * last save and the foreground notification is removed. A static registry keyed by file name lets
 * maps be found again after switching files or across service instances.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages downloading, caching and removing of audio files.
 */

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Handles the downloader's broadcasts, and matches each one to this service by the cache file
     * name the download was started under. A broadcast for another file is still applied to the
     * active map when that map already holds the key; otherwise it is ignored, except for
     * DOWNLOADED, which is handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUDIO_CACHE_FILENAME");
            // A null name counts as not current. For example, a download started while "a" was
            // current and finishing after a switch to "b" gives false here.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFileName));

            if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                // An empty key, or a key unknown both to the current file and to the active map,
                // means the event is ignored.
                if (key == null || key.length() <= 0 ||
                    (!isCurrent && !activeCache.containsItem(key))) return;
                String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH");
                activeCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                // The key is added to queuedUris here as well as in downloadFile. The set ignores
                // duplicates, so a key already marked stays marked once.
                markQueued(key);
                broadcastDownloading(key, path);
            }

            if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // The map is only updated when the download belongs to the current file or the
                // active map holds the key. The hand-off further below can still run for the same
                // broadcast.
                if (isCurrent || activeCache.containsItem(key)) {
                    String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH");
                    activeCache.setDownloaded(key, true);
                    activeCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay intent is sent only after the item is marked downloaded. A
                    // cancelled PendingIntent is swallowed, so the job is still counted down
                    // below.
                    if (intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // This must be computed before the key is removed from queuedUris just below,
                    // because isQueued turns false once it is gone.
                    boolean isActiveJob = isCurrent || isQueued(key);
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        // An empty set goes back to null so that isQueued fails fast and
                        // markQueued creates a fresh set on the next request.
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Example: two downloads in flight give activeJobCount 2. The first DOWNLOADED
                    // makes it 1; the second makes it 0, the map is saved if it changed, and
                    // stopForeground(true) also removes the notification.
                    if (isActiveJob) {
                        activeJobCount--;
                        if (activeJobCount <= 0) {
                            activeJobCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download started under another cache file is recorded in that file by
                // AudioCacheUpdater, whose result comes back through AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // The download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH");
                    // The updater needs the file name, key and path all non-empty; without them
                    // the hand-off is dropped.
                    if (cacheFilename == null || cacheFilename.isEmpty() ||
                        key == null || key.isEmpty() ||
                        path == null || path.isEmpty()) return;
                    Intent updaterIntent = new Intent(
                        "com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.class);
                    if (intent != null) {
                        // All of the downloader's extras are copied, so AUTOPLAY and
                        // AUTOPLAY_INTENT reach the updater along with the three fields added
                        // below.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY", key);
                    updaterIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PATH", path);
                    // ContextCompat uses startForegroundService on Android O and later and plain
                    // startService before that.
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }

            // Progress only updates the shared notification. The text is the last path segment,
            // cut at '/' or, failing that, at '\\'. For example, "/data/files/cache/song.mp3"
            // shows "song.mp3", a path with no separator is shown whole, and a null path shows
            // empty text.
            if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                    (!isCurrent && !activeCache.containsItem(key))) return;
                long downloaded = intent.getLongExtra("com.telsaria.jennieefjfbjhghgfv.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.telsaria.jennieefjfbjhghgfv.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH");
                String text = "";
                if (path != null) {
                    text = path;
                    int dirSep = text.lastIndexOf('/');
                    if (dirSep < 0) dirSep = text.lastIndexOf('\\');
                    if (dirSep >= 0) {
                        text = text.substring(dirSep + 1);
                    }
                }
                // The builder is the one cached by getNotificationBuilder, so the text set here
                // stays on it until the next setContentText.
                Notification n = getNotificationBuilder()
                .setContentText(text)
                .setProgress((int)total, (int)downloaded, false)
                .build();
                // The id matches the one passed to startForeground, so the foreground notification
                // is updated in place rather than a second one being posted.
                notificationManager.notify(R.id.audio_download_notification, n);
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                    (!isCurrent && !activeCache.containsItem(key))) return;
                // The state is set even for keys that are not counted jobs, so the map always
                // reflects the cancel.
                activeCache.setState(key, CacheItem.CacheState.CANCELLED);

                // Only jobs of the current file or keys still in queuedUris were counted, so only
                // those give their count back. Past this line isActiveJob is always true.
                if (!isCurrent && !isQueued(key)) return;
                boolean isActiveJob = isCurrent || isQueued(key);
                if (queuedUris != null) {
                    queuedUris.remove(key);
                    if (queuedUris.isEmpty()) {
                        queuedUris = null;
                    }
                }
                if (isActiveJob) {
                    activeJobCount--;
                    if (activeJobCount <= 0) {
                        activeJobCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                    (!isCurrent && !activeCache.containsItem(key))) return;
                // The error is recorded and broadcast for any key that passes the guard above,
                // whether or not it is a counted job.
                activeCache.setState(key, CacheItem.CacheState.ERROR);
                String msg = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE");
                if (msg != null && msg.length()>0) {
                    // The message goes out through the one-argument form, which puts it under the
                    // FILE extra.
                    broadcastErrorFor(msg);
                } else {
                    broadcastError();
                }
                if (!isCurrent && !isQueued(key)) return;
                boolean isActiveJob = isCurrent || isQueued(key);
                if (queuedUris != null) {
                    queuedUris.remove(key);
                    if (queuedUris.isEmpty()) {
                        queuedUris = null;
                    }
                }
                if (isActiveJob) {
                    activeJobCount--;
                    if (activeJobCount <= 0) {
                        activeJobCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts. With MERGE_AND_DELETE set (requests from preloadFile), a
     * loaded file is folded into the current map and then removed. Without it, only results for
     * the current file or the file being loaded are acted on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                if (cacheFilename == null || cacheFilename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", false);
                // Merge path: the map registered under the preloaded name takes in the current
                // entries, becomes the active map under currentFileName, and its old file,
                // registry entry and name are dropped.
                if (mergeAndDelete) {
                    boolean broadcast = false;
                    if (cacheFilename.length() > 0 &&
                        !cacheFilename.equals(currentFileName)) {
                        // When no map is registered under the preloaded name, nothing changes and
                        // no LOADED broadcast is sent.
                        AudioCacheMap oldMap = findCache(cacheFilename);
                        if (oldMap != null) {
                            if (oldMap != null) {
                                // The listeners are rebound so that status changes and deletions
                                // in the adopted map reach this service.
                                oldMap.cacheListener = mapListener;
                                oldMap.statusListener = statusListener;
                                if (oldMap != activeCache && activeCache != null) {
                                    // The current entries are merged into the preloaded map, not
                                    // the other way round, and that map then replaces activeCache.
                                    oldMap.merge(activeCache);
                                }
                                activeCache = oldMap;
                                // The adopted map is stored under the current name; its old name
                                // is removed from the registry a few lines below.
                                registerCache(currentFileName, activeCache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted on a background task whose result is
                            // not used.
                            File f = getFileStreamPath(cacheFilename);
                            final String oldPath = f.getAbsolutePath();
                            if (f.exists()) {
                                (new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    })).execute(oldPath);
                            }
                            // The name is recorded as missing so that preloadFile will not try to
                            // load it again.
                            markFileNotFound(AudioCacheService.this, cacheFilename);
                            if (cacheFilename != null && cacheFilename.length()>0 &&
                                cacheRegistry != null) {
                                cacheRegistry.remove(cacheFilename);
                            }
                            broadcast = true;
                        }
                    }
                    if (broadcast) {
                        // Raising lastChangeTime makes the next saveCurrentCache write the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                    }
                } else {
                    // Plain path: only a load of the current file is applied. switchToFile finds
                    // the registered map for it and merges the entries gathered so far into it.
                    if (cacheFilename.equals(currentFileName)) {
                        switchToFile(cacheFilename, true);
                        if (cacheFilename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                        // Clearing loadingFileName lets startLoader run for this name again later.
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", false);
                // A missing preload file is only recorded; no error is broadcast and
                // loadingFileName is left alone, since preloads do not set it.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, cacheFilename);
                    return;
                }
                // Only the file this service is loading is reported. A stale or foreign result is
                // ignored.
                if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) return;

                broadcastError();
                loadingFileName = "";
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) return;

                broadcastCancelled(cacheFilename);
                loadingFileName = "";
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", false);
                // Preload failures are silent; only a failure of the file being loaded is
                // reported.
                if (mergeAndDelete) return;
                if (cacheFilename == null || !cacheFilename.equals(loadingFileName)) return;

                broadcastError();
                loadingFileName = "";
                return;
            }
        }
    }

    /**
     * Handles the saver's broadcasts for the file in savingFileName. After a save succeeds, is
     * cancelled or fails, savingFileName is cleared and any pending load name is started, so that
     * load begins only once the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                // Results for a file other than the one being saved are ignored.
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) return;

                // Setting lastSaveTime makes hasChangedSinceSave false until the next status
                // change.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(cacheFilename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) return;

                broadcastCancelled(cacheFilename);
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFileName)) return;

                broadcastError();
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads handed over by FileDownloaderReceiver. Only keys
     * still in queuedUris give back their job count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.PATH");
                // Autoplay runs here for handed-over downloads, using the extras copied when the
                // updater was started.
                if (intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a queued key is removed and
                // counted down, which may save the map and leave the foreground.
                if (isQueued(key)) {
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeJobCount--;
                    if (activeJobCount <= 0) {
                        activeJobCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // A key that was never queued here was not counted, so a cancel for it changes
                // nothing.
                if (!isQueued(key)) return;

                if (queuedUris != null) {
                    queuedUris.remove(key);
                    if (queuedUris.isEmpty()) {
                        queuedUris = null;
                    }
                }
                activeJobCount--;
                if (activeJobCount <= 0) {
                    activeJobCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
                return;
            }

            if ("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Same rule as for cancel: failures of keys that are not queued are ignored
                // without any broadcast.
                if (!isQueued(key)) return;

                if (queuedUris != null) {
                    queuedUris.remove(key);
                    if (queuedUris.isEmpty()) {
                        queuedUris = null;
                    }
                }
                activeJobCount--;
                if (activeJobCount <= 0) {
                    activeJobCount = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }


    /** Cache maps registered by cache file name. */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file whose map is activeCache; empty until a file is selected.
     */
    private String currentFileName = "";
    /**
     * Name of the file with a loader in flight, or "" when none; it blocks duplicate loads and
     * matches loader results. It starts null and onCreate sets it to "".
     */
    private String loadingFileName;
    /**
     * Name of the file with a saver in flight, or "" when none; it blocks duplicate saves and
     * matches saver results.
     */
    private String savingFileName;
    /**
     * A load to start once the running save finishes; it is cleared whenever that load starts.
     */
    private String pendingFileName = "";
    /**
     * Time of the last status change or merge; compared with lastSaveTime to decide whether a save
     * is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of download requests still counted, clamped so it never goes below 0. It returns to 0
     * when the last counted job ends.
     */
    private int activeJobCount;

    /**
     * When set, it receives each status change after the local broadcast has gone out.
     */
    private com.telsaria.jennieefjfbjhghgfv.AudioCacheControl.StatusListener externalStatusListener;

    /**
     * Receives deletion results from the map. Success broadcasts DELETED; failure broadcasts an
     * error whose message names the path.
     */
    private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String from, String to, boolean res) {
            if (res) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Every status change in the active map passes through here. It raises lastChangeTime, so the
     * next saveCurrentCache writes the map, then broadcasts the change and forwards it.
     */
    private AudioCacheControl.StatusListener statusListener =
    new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Keys with a download started and not yet finished, cancelled or failed. It is null rather
     * than empty when there are none, and is created lazily as a small ArraySet.
     */
    private Set<String> queuedUris;
    final boolean isQueued(String key) {
        return (queuedUris != null && key != null &&
                queuedUris.contains(key));
    }

    private void markQueued(String key) {
        if (queuedUris == null) {
            queuedUris = new android.support.v4.util.ArraySet<String>();
        }
        queuedUris.add(key);
    }

    /**
     * Records the name under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply writes in the background; a null or empty name is ignored.
     */
    private void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putBoolean("notfound_"+filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last save
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Used whenever the job count reaches zero and on destroy, so an unchanged map is not
     * rewritten.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, activeCache);
        }
    }

    /**
     * Saves the active map under the given name unconditionally. selectFile calls it before
     * switching, so the map written is still the old file's map.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, activeCache);
    }

    /**
     * When no map is registered for the name, a fresh map is made, registered and filled by the
     * loader; its LOADED broadcast calls back here with merge true. A registered map is adopted
     * instead, and takes in the current entries only when merge is true. currentFileName is set
     * last, in both cases.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            activeCache = new AudioCacheMap(mapListener);
            activeCache.statusListener = statusListener;
            registerCache(filename, activeCache);
            startLoader(filename);
        } else {
            newCache.cacheListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge && activeCache != null && newCache != activeCache) {
                newCache.merge(activeCache);
            }
            activeCache = newCache;
        }
        currentFileName = filename;
    }

    final void startLoader(String filename) {
        // Null or empty names are ignored. A second request for a file already loading is dropped.
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFileName)) {
            // Already started this one
            return;
        }

        Intent si = new Intent(this, AudioCacheLoader.class);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        // The name is set before the service starts so that a result arriving for it can always be
        // matched.
        loadingFileName = filename;
        startService(si);
        // Starting the pending file's load directly means the saver result no longer needs to
        // start it.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Registering the map first makes it findable by the file name before the saver runs. A second
     * save of a file already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;

        if (filename.equals(savingFileName)) {
            // Already started this one
            return;
        }

        Intent si = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        savingFileName = filename;

        android.support.v4.content.ContextCompat.startForegroundService(this, si);
    }

    /**
     * Built once and reused for the foreground and progress notifications on the "audio_cache"
     * channel made in onCreate. It is ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Local broadcasts stay inside this app's process; each receiver and every broadcast method
     * goes through this manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind. onUnbind returns true, which asks the system to call
        // onRebind for later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                 NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initializer already makes a map. It is replaced only when it is missing or is
        // the shared EMPTY instance, and the status listener is attached either way.
        if (activeCache == null || activeCache == AudioCacheMap.EMPTY) {
            activeCache = new AudioCacheMap(mapListener);
        }
        activeCache.statusListener = statusListener;

        // Each receiver is registered once per instance. Registering the loader and saver
        // receivers also turns their in-flight names from null into "".
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }

        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no results arrive while the service shuts down. The map
     * is then saved if it changed, and its listeners are detached because the map can outlive this
     * instance in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (activeCache != null) {
            activeCache.statusListener = null;
            activeCache.cacheListener = null;
        }
        activeCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE an empty or missing file name
     * falls back to the current file. Unknown actions are ignored, and START_NOT_STICKY means the
     * service is not restarted after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save; without it, the file is always written.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT");
            // The return value of downloadFile is not used here; results arrive through the
            // broadcasts.
            downloadFile(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.telsaria.jennieefjfbjhghgfv.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Accepts rebind()
    }


    //---------- AudioCache control interface implementation ----------//

    @Override
    public void selectFile(String filename) {
        // Selecting the current file does nothing. Switching away from a named file saves it first
        // and does not merge. With no current name yet, merge stays true, so entries gathered in
        // the unnamed map fold into the selected file's map.
        if (filename.length() <= 0) return;
        boolean merge = true;
        if (activeCache != null) {
            if (filename.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                registerCache(currentFileName, activeCache);
                saveCacheFile(currentFileName);
                merge = false;
            }
        }
        switchToFile(filename, merge);
    }


    @Override
    public void preloadFile(String filename) {
        // Loads another file in order to merge it into the current one. The loader is started
        // directly with MERGE_AND_DELETE, so loadingFileName is not touched, and the result is
        // handled in AudioCacheLoaderReceiver's merge branch.
        if (filename.length() <= 0) return;
        boolean isKnownMissing = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                isKnownMissing = sp.getBoolean("notfound_"+filename, false);
            }
        }
        // A name recorded by markFileNotFound is never loaded again.
        if (isKnownMissing) {
            // We know it's missing, don't try loading it
            return;
        }
        if (filename.equals(currentFileName)) {
            // That's what we're already using
            return;
        }
        Intent si = new Intent(this, AudioCacheLoader.class);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", true);
        startService(si);
    }

    /**
     * A key already queued returns true without being counted again. A new request counts toward
     * activeJobCount and enters the foreground before its arguments are checked.
     * A request that starts no download gives its count back at once.
     */
    @Override
    public boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The check matches queuedUris, so a key whose download has not yet reported back is not
        // started twice.
        if (isQueued(key)) {
            // Already queued, that's success
            return true;
        }
        // Start foreground immediately
        Notification n = getNotificationBuilder().setContentText("").build();
        // The count is raised before startForeground, and every exit below either queues a
        // download or goes through endUnstartedJob. This keeps the count and the notification
        // paired.
        activeJobCount++;
        startForeground(R.id.audio_download_notification, n);

        AudioCacheMap theCache = activeCache;
        if (theCache == null || key == null || key.length() <= 0) {
            return endUnstartedJob(false);
        }

        // With overwrite false, an item already in the cache whose file still exists is set READY
        // and reported as ALREADY_IN_CACHE. A missing file falls through to a new download.
        if (!overwrite && theCache.isInCache(key)) {
            String path = theCache.getPath(key);
            File f = new File(path);
            if (f.exists()) {
                // Success
                theCache.setState(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return endUnstartedJob(true);
            }
        }
        // With no connection the request ends at once and returns false; no state is changed.
        if (!NetworkChecker.isConnected()) {
            return endUnstartedJob(false);
        }
        theCache.setState(key, CacheItem.CacheState.QUEUED);
        File d = new File(theCache.getDirectory());
        d.mkdirs();
        // A new path is made and stored before the downloader starts, so TO_PATH and the map
        // agree.
        final String newPath = theCache.createPath(key);
        theCache.setPath(key, newPath);
        String cacheFilename = currentFileName;

        Intent si = new Intent(this, FileDownloader.class);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", theCache.getPath(key));
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.ACCEPT_HEADER", "audio/*");
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY", autoplay);
        // The file name travels with the download, so its broadcasts can be matched to this cache
        // file even after a switch.
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the existing-file check above runs.
        si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.OVERWRITE", false);

        /* List of mime types for which a file can not be accepted. */
        ArrayList<String> unacceptableMimeTypes =
            new ArrayList<String>();
        // A response of type text/html is listed as unacceptable for the downloader.
        unacceptableMimeTypes.add("text/html");
        si.putStringArrayListExtra("com.telsaria.jennieefjfbjhghgfv.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(si);
        // The key is queued only after the service starts; the downloader's DOWNLOADING broadcast
        // adds it again, which has no effect.
        markQueued(key);
        return true;
    }

    /** Lowers the job count for a request that started no download, and returns result. */
    private boolean endUnstartedJob(boolean result) {
        // Gives back the count raised in downloadFile. At zero the map is saved if it changed and
        // the foreground ends, as the receivers do.
        activeJobCount--;
        if (activeJobCount <= 0) {
            activeJobCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
        return result;
    }

    @Override
    public boolean enqueueDownload(String key) {
        // Queues a download with no overwrite and no autoplay.
        return downloadFile(key, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as a
        // CANCELLED broadcast, and that is what lowers the job count.
        AudioCacheMap theCache = activeCache;
        if (theCache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.CacheState itemState = theCache.getState(key);
        if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
            // Cancel queued download
            Intent si = new Intent("com.telsaria.jennieefjfbjhghgfv.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
            si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file name is sent so the cancelled broadcast can be matched to this
            // cache file.
            si.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(si);
        }
    }

    /**
     * A stored path that is empty counts as already deleted and returns true without changing the
     * item. An existing file is deleted on a background task, and the item is reset only when that
     * succeeds. A file that is gone is reset at once, without a broadcast.
     */
    @Override
    public boolean deleteCachedFile(final String key) {
        // Returns false with no active map, an empty key, or a key not in the cache.
        if (activeCache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!activeCache.isInCache(key)) {
            return false;
        }
        final String path = activeCache.getPath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File f = new File(path);
        if (f.exists()) {
            (new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            // The callback reads activeCache when the delete finishes, so it acts
                            // on whatever map is active by then.
                            activeCache.setDownloaded(key, false);
                            activeCache.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })).execute(path);
            // Deletion has been started
            return true;
        }
        activeCache.setDownloaded(key, false);
        activeCache.setState(key, CacheItem.CacheState.READY);
        return true; // Already deleted
    }

    @Override
    public CacheItem getItem(String key) {
        // Without an active map, an empty item is returned instead of null.
        return activeCache != null
            ? activeCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String key) {
        return activeCache != null ?
            activeCache.containsItem(key) : false;
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        if (activeCache != null) {
            activeCache.setState(key, state);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (activeCache != null) {
            activeCache.setDownloaded(key, flag);
        }
    }

    @Override
    public void setResumePosition(String key, int resumePosition) {
        if (activeCache != null) {
            activeCache.setResumePosition(key, resumePosition);
        }
    }

    @Override
    public boolean isInCache(String key) {
        return activeCache != null ?
            activeCache.isInCache(key) : false;
    }

    @Override
    public String getCachedPath(String key) {
        // Without an active map, the path is "".
        String path = "";
        if (activeCache != null) {
            path = activeCache.getPath(key);
        }
        return path;
    }


    //---------- Broadcasting ----------//


    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        // The state is sent as its enum name under STATUS and the key under FILE.
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.STATUS", status.name());
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", key);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        // A general error: FILE is set to "" and no ERROR_MESSAGE is added.
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String message) {
        // This form puts the message under FILE, not under ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String message) {
        // This form puts the key under FILE and the text under ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }


    //---------- Managing the registry ----------//


    public static void registerCache(String filename, AudioCacheMap cache) {
        // Empty names are ignored and a null map removes the entry. The registry is static and
        // created lazily, so maps stay findable across service instances.
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }


    /**
     * Returns null for an empty name, when nothing has been registered yet, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }


    /** The active cache map instance. */
    AudioCacheMap activeCache = new AudioCacheMap(mapListener);

}
