/*
 * A plain mutable record whose public fields callers read and write directly; it holds no logic
 * beyond its defaults.
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * The cache record of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The download or playback state of the track. */
    public CacheState state = CacheState.NONE;
    /** true while the downloaded file is kept in the cache. */
    public boolean cached;
    /** The name of the track's file in AudioCacheMap.getDirectory(), "" for none. */
    public String fileName = "";
    /** The stored resume position. */
    public int resumePosition;

    /** A record with no state, no file and no flag, for a key that has none. */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller may change its fields without touching any
        // other record.
        return new CacheItem();
    }
}
