package com.telsaria.jennieefjfbjhghgfv;

/**
 * Receives the tags that FileInfoTask or AssetInfoTask read, on the main thread.
 */
public interface InfoCallback {

    /**
     * @param details the track's tags, or null when the file could not be read or has no tags
     */
    void onTrackDetails(TrackDetails details);
}
