/*
 * Holds, for one cache file, a record per track URI: state, whether the file is kept, its file
 * name and a resume position. Setters create a record on first use and call statusListener only
 * when a value actually changes. Paths are rebuilt from the stored file name and the current
 * folder. Replacing a record's file deletes the old one and reports it to cacheListener. write and
 * read turn the records into one JSON object and back, and merge folds one map into another.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track URI. Records are read from worker threads
 * while the main thread changes them, so they sit in a concurrent map. Every change is reported
 * to statusListener, which is how the service knows the map needs saving.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDeleted(String from, String to, boolean res);
    }

    /** The map of no cache file; AudioCacheService replaces it by its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when setPath deletes a replaced file. It may be null.
     */
    CacheListener cacheListener;
    /**
     * Told of every record change. It may be null, and it may be set after the map is built, as it
     * is not a constructor argument.
     */
    AudioCacheControl.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    public boolean containsItem(String key) {
        // The null check comes first because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        return key != null && items.containsKey(key);
    }

    /** true when the key has a record whose file is kept. */
    public boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The key's record, or CacheItem.empty() for a key without one. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null, so callers can read state straight from the result.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Sets the key's state, making a record for a new key. */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the state a record already has reports nothing. A new key still gets a record,
        // but no report is made unless the state differs.
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    /** Sets whether the key's file is kept, making a record for a new key. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(key, item);
        }
    }

    public void setResumePosition(String key, int resumePosition) {
        CacheItem item = obtain(key);
        if (item.resumePosition != resumePosition) {
            item.resumePosition = resumePosition;
            changed(key, item);
        }
    }

    /**
     * The full path of the key's file, "" when its record has none. A bare file name that is no
     * key (a record's fileName) gives that file's path in the directory. Anything else gives "".
     */
    public String getPath(String key) {
        if (key == null || key.length() <= 0) return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : (key.indexOf('/') < 0 ? key : "");
        if (name == null || name.length() <= 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records the key's file. The record keeps the file's name, which is looked up in the
     * directory. A file the record held before is deleted, and the deletion is reported to
     * cacheListener.
     */
    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Only the last path segment is kept: "/x/y/a.mp3" is stored as "a.mp3". A null or empty
        // path clears the name.
        String name = (path != null && path.length() > 0) ? new File(path).getName() : "";
        // An unchanged name returns at once: no report, and the file is left alone.
        if (name.equals(item.fileName)) return;
        // The old path must be read before fileName is replaced. Read afterwards, it would be the
        // new file's path, and the new file would be deleted.
        String oldPath = getPath(key);
        item.fileName = name;
        changed(key, item);
        File old = new File(oldPath);
        // An empty old path means there was no file, so there is nothing to delete or report.
        if (oldPath.length() > 0 && old.exists()) {
            boolean res = old.delete();
            if (cacheListener != null) {
                cacheListener.onFileDeleted(key, oldPath, res);
            }
        }
    }

    /**
     * A new path in the directory for the key's file, named after the URL. A name that is on disk
     * or held by a record gets a number, so no two records share a file.
     */
    public String createPath(String key) {
        // Derives a file name from the URL, for example "song.mp3", which is split into base
        // "song" and extension ".mp3".
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        // A dot at position 0 does not count as an extension, so ".mp3" keeps the whole name as
        // its base.
        String ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(getDirectory(), name);
        // If "song.mp3" is on disk or held by a record, "song-1.mp3" is tried, then "song-2.mp3",
        // and so on until a name is free.
        for (int n = 1; f.exists() || isFileNameUsed(f.getName()); n++) {
            f = new File(getDirectory(), base + "-" + n + ext);
        }
        return f.getPath();
    }

    /**
     * The folder of the downloaded files, in the app's external files (its internal files while
     * there is no external storage). The app hands its context to NetworkChecker; before that
     * there is no folder ("").
     */
    public String getDirectory() {
        Context context = NetworkChecker.getContext();
        if (context == null) return "";
        // getExternalFilesDir gives null while external storage is unavailable; then the Music
        // folder under the app's internal files is used.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
    }

    /** Takes in the other map's records; where both have a key, the other's record wins. */
    public void merge(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps. statusListener is not told about merged
        // records.
        items.putAll(other.items);
    }

    /** Writes the records as one JSON object: key to state, cached, fileName and progress2. */
    void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                // The state is saved by enum name, and read turns it back with valueOf.
                o.put("state", item.state.name());
                o.put("cached", item.cached);
                o.put("fileName", item.fileName);
                // The resume position is stored under the key "progress2", which read must use
                // too.
                o.put("progress2", item.resumePosition);
                json.put(e.getKey(), o);
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads records written by write into a new map without listeners. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered in memory before parsing, until read returns 0 or less.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown state name throws IllegalArgumentException. A missing or mistyped
                // field throws JSONException. Both become an IOException at the catch, so one bad
                // record fails the whole file.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.cached = o.getBoolean("cached");
                item.fileName = o.getString("fileName");
                item.resumePosition = o.getInt("progress2");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Returns the key's record, creating it if needed. It makes no report itself; the setters
     * report only after they change a value.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // If another thread adds the key between the get and here, putIfAbsent returns that
            // record. The one made here is dropped, so no change lands on an orphan.
            CacheItem known = items.putIfAbsent(key, item);
            if (known != null) item = known;
        }
        return item;
    }

    private boolean isFileNameUsed(String name) {
        // A linear scan over all records, run for each candidate name in createPath.
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) return true;
        }
        return false;
    }

    private void changed(String key, CacheItem item) {
        // The listener is read once into a local, so it cannot become null between the check and
        // the call.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
