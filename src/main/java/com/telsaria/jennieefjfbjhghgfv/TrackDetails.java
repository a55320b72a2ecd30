/*
 * Holds the four text tags read from an audio source. from() builds an instance only when at least
 * one tag has content.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or asset. Each field is "" when the tag is missing, never null.
 */
public class TrackDetails {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Returns null when the source has
     * none of them.
     */
    static TrackDetails from(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for an absent tag. tag() turns that into "", which keeps
        // the fields non-null.
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null when every tag is empty lets callers treat a source without tags as
        // having no details at all.
        if (title.isEmpty() && artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }
        return new TrackDetails(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming means a tag made only of spaces, such as "  ", becomes "" and counts as
        // missing.
        return (value != null) ? value.trim() : "";
    }
}
