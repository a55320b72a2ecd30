/*
 * Describes one playlist track and moves it between components as a Parcelable. The final fields
 * (URI, title, description, type) are fixed at construction. The four metadata fields stay mutable
 * and are filled in afterwards. TrackType decides how a track is opened and whether it can be
 * shared or cached. Identity rests on the URI alone: isSameAs and areSame compare URIs.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Items are compared by URI, so copies from a reloaded or expanded list
 * match the originals.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the screens' track_types arrays, by their lower-case names.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file. */
        FILE,
        /** A live stream. */
        STREAM,
        /** An RSS feed whose items' enclosures become tracks. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Throws IllegalArgumentException for a value that names no type.
         */
        public static TrackType parse(String value) {
            // Surrounding spaces and case are ignored, so " podcast " gives PODCAST.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Has a null URI, so isSameAs fails for it, and FILE type, so isAsset is false.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * Mutable metadata is set after construction and travels through the parcel with the rest.
     */
    public String artist;
    public String album;
    public String year;
    public String network;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no track" item; it matches no item, itself included.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the URI is a web address worth appending to shared text.
     */
    public boolean isShareable() {
        // Assets are excluded because their URI is a path inside the app.
        if (isAsset() || uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a remote file that can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // A STREAM with an http address is shareable but never cacheable.
        return isShareable() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Two items whose URIs are both null are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false, so callers need no null check of their own.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written by name, so it must not be null; the order here must match the reads
        // in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(network);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads return uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.network = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
