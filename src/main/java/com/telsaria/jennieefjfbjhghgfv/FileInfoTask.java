/*
 * doInBackground opens a MediaMetadataRetriever on the first argument only, converts it with
 * TrackDetails.from, and always releases the retriever. onPostExecute hands the result to the
 * callback, which must not be null; the result is null after any runtime failure.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (by URL) or a local file (by path) and passes them to an
 * InfoCallback: execute(pathOrUrl).
 */
public class FileInfoTask extends MetadataLoadTask<String, TrackDetails> {

    private final InfoCallback callback;

    public FileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes URLs as well as paths.
            retriever.setDataSource(paths[0], new HashMap<String, String>());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot read.
            e.printStackTrace();
            // An empty argument array also lands here, since paths[0] then throws
            // ArrayIndexOutOfBoundsException inside the try.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
