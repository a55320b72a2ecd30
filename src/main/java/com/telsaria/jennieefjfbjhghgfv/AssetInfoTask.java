/*
 * In the background, reads the tags from the byte range of a packaged asset and turns them into
 * TrackDetails. The result, or null when the data cannot be read, goes to the callback given at
 * construction.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and passes them to an InfoCallback:
 * execute(getAssets().openFd(name)). The descriptor is closed when the tags are read.
 */
public class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, TrackDetails> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the file the descriptor
            // refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for data it cannot read.
            e.printStackTrace();
            return null;
        } finally {
            // Release and close each have their own try, so if one fails the other still runs.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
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
