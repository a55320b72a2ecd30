/*
 * Runs on IntentService's worker thread, one intent at a time. It opens the named file from the
 * app's private files and parses it with AudioCacheMap.read. The resulting map goes to
 * AudioCacheService.registerCache, and the outcome is sent as a local broadcast whose action ends
 * in the result word.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map it holds with
 * AudioCacheService.registerCache under the file's name, and reports LOADED, FILE_NOT_FOUND or
 * ERROR. The file name and the MERGE_AND_DELETE flag go back with the result.
 */
public class AudioCacheLoader extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", false);
        try {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported apart from other failures.
            InputStream in = openFileInput(filename);
            try {
                // The map is registered only after the whole file has parsed. A parse failure
                // comes out of read as an IOException, so nothing is registered and ERROR is sent.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }
        // Reached only when opening, reading and closing all succeeded.
        broadcast("LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String result, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        // The result word ends the action, for example "...AudioCacheLoader.broadcast.LOADED", so
        // a receiver can filter for each result.
        intent.setAction("com.telsaria.jennieefjfbjhghgfv.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FILENAME", filename);
        intent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.MERGE_AND_DELETE", mergeAndDelete);
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        broadcastManager.sendBroadcast(intent);
    }
}
