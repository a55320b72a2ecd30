/*
 * Keeps a fixed list of AudioItem rows together with a mutable playback position, modes and a
 * lazily drawn shuffle order. next and previous map between row indexes and play positions through
 * that order, or through the rows themselves when not shuffling. Position changes are synchronized
 * while the fields they touch are volatile, so screens can read without locking. Builder gathers
 * rows either straight from resource arrays or by fetching podcast feeds on a worker thread that
 * another thread can cancel. PlaylistLoader saves and restores a playlist as JSON and tracks its
 * progress in a state that another thread can set to CANCELLED.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. Rows keep the order of the track arrays; the
 * shuffle mode only changes the order in which next and previous visit them. Playlists come from
 * a Builder or from a PlaylistLoader.
 */
public class Playlist {

    /**
     * SEQUENTIAL visits rows in index order; SHUFFLE visits them in the order array, which is
     * drawn the first time it is needed.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Consulted only when next or previous would run past an end of the play order, except that
     * ONE_TRACK also holds a track that played to its end.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadPolicy {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for another track. */
        MANUAL,
        /** The current track played to its end; ONE_TRACK then stays on it. */
        COMPLETED
    }

    /**
     * Shared by all playlists; java.util.Random may be used from several threads at once.
     */
    private static final Random random = new Random();

    /** Logical identity: kept by reloaded and expanded copies. */
    public final String id;
    public final String name;
    /** Asset sub-folder of ASSET tracks; null or empty means the uri alone. */
    public final String folder;
    public final String description;
    public final String creator;
    public final String category;
    public final String imageUrl;
    public final String language;
    public final String location;
    public volatile PlaylistMode playlistMode;
    public volatile RepeatMode repeatMode;
    /**
     * PlaylistLoader does not save it, so a playlist read from a file starts as Stopped.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction, so a row index names the same track for the playlist's whole life,
     * and a drawn order always stays a permutation of all rows.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; it is written only under the lock, while volatile lets the
     * getters read it without one.
     */
    private volatile int currentIndex = -1;
    /** Play order under SHUFFLE, a new array on each shuffle; null until the first shuffle. */
    private volatile int[] order;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        description = builder.description;
        creator = builder.creator;
        category = builder.category;
        imageUrl = builder.imageUrl;
        language = builder.language;
        location = builder.location;
        playlistMode = builder.playlistMode;
        repeatMode = builder.repeatMode;
        // Copied, so tracks the Builder adds after build() do not reach this playlist.
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
    }

    /**
     * Offline test, cheap enough for onCreate: true when a podcast feed is among the track types,
     * since its episodes are only known after fetching it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only index pairs present in both arrays are checked, and a PODCAST entry whose file is
        // empty counts as no feed, so a list whose only podcast entry is empty gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the screens compare their playlist with the service's. The comparisons read
     * only immutable tracks and volatile fields, so nothing needs preparing.
     */
    public static void beginComparison() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1).
     */
    public synchronized void setCurrentIndex(int index) {
        // Example: with 3 rows, setCurrentIndex(5) and setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Finds this very item object; a reloaded list holds other objects, see indexOfUri.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A row with a null uri never matches; when URIs repeat, the first row wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The key under which the cache keeps track i: its URI.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Same logical playlist (same id), even as another object.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same object.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * True when both lists visit the same tracks in the same shuffled order; an instance has the
     * same order as itself.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Reads the order fields directly rather than through playOrder, so it never draws an
        // order; a null order stands for row order, whatever the mode.
        int[] mine = order;
        int[] theirs = other.order;
        // Compares by URI at each play position, so two separately built lists with equal tracks
        // in row order compare equal; for example, rows [a,b,c] with order [2,0,1] are visited as
        // c, a, b.
        for (int position = 0; position < size(); position++) {
            String uri = items.get(indexAt(mine, position)).uri;
            String otherUri = other.items.get(indexAt(theirs, position)).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for the SHUFFLE mode. The current track, if any, comes first, so next
     * visits every other track once before the order ends.
     */
    public synchronized void shuffle() {
        // Starts from the identity order 0..n-1; an empty list gives an empty array and, having no
        // current track, nothing more happens.
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        // Fisher–Yates shuffle: each position from the end swaps with a random one at or before
        // it, which makes every order equally likely.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Swaps the current row to the front; for example, order [2,0,3,1] with current row 3 (at
        // position 2) becomes [3,0,2,1].
        if (currentIndex != -1) {
            int position = positionOf(shuffled, currentIndex);
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        // Published only when complete, so an unlocked reader such as hasSameOrder sees either the
        // old array or the whole new one.
        order = shuffled;
    }

    /**
     * Moves to the next track of the play order. A completed track stays current under ONE_TRACK.
     * At the end of the order ALL_TRACKS starts over; the other modes stay and return false. With
     * no current track the first one of the order becomes current.
     *
     * @return false when there is no track to move to.
     */
    public synchronized boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // A COMPLETED advance under ONE_TRACK keeps the current track and returns true without
        // moving; a MANUAL advance always moves on.
        if (currentIndex != -1 && reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int[] playOrder = playOrder();
        // Example: SEQUENTIAL with 3 rows and current row 2 gives position 3, past the end; with
        // no current track, position 0 picks the first track of the order.
        int position = (currentIndex == -1) ? 0 : positionOf(playOrder, currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // ALL_TRACKS wraps to the first position, which under SHUFFLE is the order's first
            // row, not row 0.
            position = 0;
        }
        currentIndex = indexAt(playOrder, position);
        return true;
    }

    /**
     * Moves to the previous track of the play order. At its start ALL_TRACKS goes on to the last
     * track; the other modes stay and return false.
     */
    public synchronized boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int[] playOrder = playOrder();
        // With no current track this is position 0, so previous, like next, starts at the first
        // track of the order rather than failing.
        int position = (currentIndex == -1) ? 0 : positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // ALL_TRACKS wraps to the last position; for example, SEQUENTIAL with 4 rows goes from
            // row 0 to row 3.
            position = size - 1;
        }
        currentIndex = indexAt(playOrder, position);
        return true;
    }

    /**
     * The order next and previous follow: null (the rows' order) unless shuffling.
     */
    private int[] playOrder() {
        // Called only from next and previous, which already hold the lock; calling the
        // synchronized shuffle from here works because Java monitors are reentrant.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return null;
        }
        if (order == null) {
            shuffle();
        }
        return order;
    }

    private static int indexAt(int[] playOrder, int position) {
        // Maps a play position to a row index; with no order the two are the same.
        return playOrder == null ? position : playOrder[position];
    }

    private static int positionOf(int[] playOrder, int index) {
        // The inverse of indexAt. It returns -1 for an absent row, which cannot happen for a valid
        // current index, since a drawn order is a permutation of every row.
        if (playOrder == null) {
            return index;
        }
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. On the screens, from the four track arrays as they are; in the playlist
     * managers, by expanding them on a worker thread (addTracks with String arrays), which may be
     * cancelled from another thread.
     */
    public static class Builder {

        /**
         * Applied to both connecting and reading each feed, so a silent server fails the expansion
         * after 15 seconds instead of blocking it.
         */
        private static final int TIMEOUT_MILLISECONDS = 15000;

        public String id;
        public String folder;
        /** Class name of the owning screen; the playlist's id when no id is set. */
        public String ownerClassName;
        public LoadPolicy loadPolicy;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String creator;
        public String category;
        public String imageUrl;
        public String language;
        public String location;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are written by the expanding thread or by cancel() and read from other
         * threads, hence volatile; connection holds the feed being fetched so that cancel can
         * break its blocking read.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public Builder(Context context) {
            // This constructor leaves both id and name null; build() may still supply the id from
            // ownerClassName.
            this.name = null;
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the four parallel string arrays, without expanding any.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The four arrays are parallel and the loop follows files, so each other array needs
            // at least as many entries, or an ArrayIndexOutOfBoundsException ends the call.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Expands the entries: each podcast feed is fetched and each of its items with an
         * enclosure becomes a file track with the item's title and description; other entries
         * are added as they are. Slow (network), so it runs on a worker thread. It returns when
         * cancelled; a feed that cannot be fetched or read makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                // Cancellation is checked before each entry; entries skipped because of it are
                // simply not added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // Episodes are inserted where the feed entry stood, in feed order.
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in items, but the failed flag makes build()
                // return null.
                failIfNotCancelled(e);
            } catch (XmlPullParserException e) {
                failIfNotCancelled(e);
            } finally {
                // Set even after a failure or an uncaught exception, so isRunning turns false
                // whenever this call returns.
                finished = true;
            }
            return this;
        }

        private void failIfNotCancelled(Exception e) {
            // A cancel disconnects the feed, and the read then fails; that is no failure.
            if (!cancelled) {
                e.printStackTrace();
                failed = true;
            }
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check below, so a cancel either finds this connection
            // to disconnect or is seen by that check.
            connection = conn;
            try {
                // A cancel that came before the connection was published could not disconnect it.
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
                conn.setReadTimeout(TIMEOUT_MILLISECONDS);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + code);
                }
                InputStream in = conn.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                // Starting an item clears the previous item's fields, so values
                                // never carry over between episodes.
                                inItem = true;
                                title = null;
                                description = null;
                                enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                title = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                description = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                // getAttributeValue gives null when the enclosure has no url
                                // attribute, and such an item is dropped.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            inItem = false;
                            if (enclosure != null && enclosure.length() > 0) {
                                items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
                            }
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel does not reach a connection
                // that is already closed.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Stops a running expansion at its next check, or at once while it waits on a feed.
         */
        public void cancel() {
            // Callable from any thread; the flag is set before connection is read, which pairs
            // with the check in addEpisodes so that no cancel goes unseen.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Only the expanding addTracks sets started, so a builder filled from resources stays
            // pending until it is cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * Returns null when the expansion failed or was cancelled. The id defaults to the owner
         * class name.
         */
        public Playlist build() {
            // Each call makes a new Playlist from the current fields and items; a defaulted id
            // stays set on the builder afterwards.
            if (failed || cancelled) {
                return null;
            }
            if (id == null) {
                id = ownerClassName;
            }
            return new Playlist(this);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. The read honours a state
     * set to CANCELLED from another thread; a file that is no playlist fails the read.
     */
    public static class PlaylistLoader {

        /**
         * PENDING until a read or write starts, then RUNNING, ending in DONE or FAILED; CANCELLED
         * is set from outside, and no later step leaves it.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Other threads set it to CANCELLED directly, bypassing moveTo; volatile so that the
         * reading loop notices.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file read or written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read.
         */
        public void readFile(Context context, String fileName) throws FileNotFoundException, IOException {
            // A loader cancelled before the read starts returns at once, with playlist and
            // timestamp unchanged.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            long modified;
            try {
                FileInputStream in = context.openFileInput(fileName);
                try {
                    // Taken from the file just opened, so the timestamp matches the contents read.
                    modified = context.getFileStreamPath(fileName).lastModified();
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked between chunks; a cancelled read returns without touching
                        // playlist or timestamp, and the finally still closes the stream.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            Playlist read;
            try {
                read = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
                return;
            }
            // playlist and timestamp change only after a full, successful parse.
            playlist = read;
            timestamp = modified;
            moveTo(LoaderState.DONE);
        }

        /**
         * Writes the playlist given to the constructor; not cancellable, so no file is left
         * half written by a cancel.
         */
        public void writeFile(Context context, String fileName) throws IOException {
            // The result is ignored, so a cancelled loader still writes; its state then stays
            // CANCELLED.
            moveTo(LoaderState.RUNNING);
            try {
                // The JSON is built before the file is opened, because openFileOutput in
                // MODE_PRIVATE truncates the file, so a JSONException leaves the old file whole. A
                // loader with no playlist fails here with a NullPointerException.
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = context.getFileStreamPath(fileName).lastModified();
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by readFile (or given to the constructor).
         */
        public Playlist createPlaylist(Context context) {
            // For a loader made without a playlist, this is null until a read succeeds.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A cancel is final: returns false, leaving the state alone, once it is CANCELLED.
         */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Android's JSONObject.put with a null value removes the key, so null fields are
            // simply absent from the file.
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("creator", playlist.creator);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("language", playlist.language);
            json.put("location", playlist.location);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index is saved, but not playerState or the shuffle order, so a restored
            // SHUFFLE playlist draws a new order on its first move.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("network", item.network);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Builder(id, name) keeps the saved id. ownerClassName is not saved and the Playlist
            // constructor is called directly, so a null id stays null.
            Builder builder = new Builder(string(json, "id"), string(json, "name"));
            builder.folder = string(json, "folder");
            builder.description = string(json, "description");
            builder.creator = string(json, "creator");
            builder.category = string(json, "category");
            builder.imageUrl = string(json, "imageUrl");
            builder.language = string(json, "language");
            builder.location = string(json, "location");
            // getString throws JSONException when a mode is missing, and valueOf throws
            // IllegalArgumentException for an unknown name; readFile turns both into FAILED.
            builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.parse(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                item.network = string(track, "network");
                builder.items.add(item);
            }
            Playlist playlist = new Playlist(builder);
            // Goes through setCurrentIndex, so a saved index beyond the restored rows becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        /** A key left out when written (a null value) reads back as null. */
        private static String string(JSONObject json, String key) {
            return json.has(key) ? json.optString(key) : null;
        }
    }
}
