/*
 * Marks one key as downloaded in a cache file, on a foreground worker thread, then writes the
 * whole map back to that file. onHandleIntent picks the map in order: the map registered in
 * memory, then the file read through readMap, then an empty map when the file is missing. Any
 * IOException on the way skips the write and leaves the result at ERROR. Either way a local
 * broadcast reports the outcome.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded with its file PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else
 * the file's contents, else a new map) and saves that map to the file. It reports SAVED with the
 * request's extras, or ERROR with the key. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped silently, with no broadcast.
        if (!"com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY");
        String path = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.PATH");
        String result = "ERROR";
        try {
            // The registered map comes first, so entries held only in memory are kept when the
            // file is rewritten.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = readMap(filename);
            }
            // All three updates go into the same map before it is written, so the saved entry
            // always has its path, flag and state together.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            // Reached only when write and close both succeeded; any IOException above leaves
            // ERROR.
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent done = new Intent();
        done.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        if ("SAVED".equals(result)) {
            // On success the broadcast carries every extra of the request (file name, key, path);
            // on ERROR it carries only the key put below.
            done.putExtras(intent);
        }
        done.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.KEY", key);
        broadcastManager.sendBroadcast(done);
    }

    /**
     * A missing file yields a fresh empty map; any other open or read failure propagates to
     * onHandleIntent as ERROR.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
        try {
            return AudioCacheMap.read(in);
        } finally {
            // The stream is closed whether read returns or throws.
            in.close();
        }
    }
}
