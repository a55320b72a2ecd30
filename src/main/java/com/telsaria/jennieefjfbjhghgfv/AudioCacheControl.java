/*
 * Operations a bound client can run on the audio cache: picking and preloading files; starting,
 * queuing and cancelling downloads; deleting files; and reading or changing each key's record and
 * cached path.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService. Keys are track URIs.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap calls this after each change to a record, passing the key and the record's
     * current state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void selectFile(String filename);

    void preloadFile(String filename);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    void setResumePosition(String key, int resumePosition);

    boolean isInCache(String key);

    String getCachedPath(String key);
}
