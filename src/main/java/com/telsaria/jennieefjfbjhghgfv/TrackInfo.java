/*
 * Holds the figures of one stream status report as immutable values. Only code in this package
 * creates instances; other code gets them from there or from empty().
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * What a live-stream server's status page reports: server status (0 = offline), listener counts,
 * bitrate and the song now playing. empty() is the one shared "no info" value that the screens
 * compare by reference.
 */
public class TrackInfo {

    /**
     * All numbers are 0 and the title is "", so status reads as offline. Being a single instance,
     * it can be recognised with ==.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments follow the order of the status line. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
