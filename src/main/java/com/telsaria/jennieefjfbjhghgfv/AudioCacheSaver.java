/*
 * Saves one registered audio cache map to its private file in a foreground worker service.
 * onStartCommand puts the service in the foreground before the base class queues the intent, and
 * onHandleIntent then runs on the worker thread. It looks up the map by the FILENAME extra, writes
 * it, and answers with a local broadcast. savingNotification is shared with AudioCacheUpdater, so
 * both show the same saving notice.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name (AudioCacheService registers it before it
 * starts this service) to that file in the app's private files, and reports SAVED or ERROR. It is
 * started as a foreground service, so each start puts it in the foreground until it is done.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onCreate, before any intent is handled, and used from the worker thread to send the
     * result.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent, so the service is already in the
        // foreground when the write begins; repeated starts reuse the same notification id.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The channel is the one AudioCacheService makes before it starts the saver or the updater. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "SAVED";
        // No registered map means nothing to write, so the file is left untouched and ERROR is
        // reported.
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    // Closing in finally releases the file even when write throws; an IOException
                    // from close is also caught below and turns the result into ERROR.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent();
        // The action ends in the result, for example ".broadcast.SAVED", so receivers register one
        // filter per outcome.
        done.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(done);
    }
}
