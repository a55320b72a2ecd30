/*
 * Failure path of the track-info lookup. It leaves the track-info fields and showingTrackInfo
 * unchanged.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class Audio456903TrackInfoErrorRunnable implements Runnable {
	
	final Audio456903 audio;
	
	Audio456903TrackInfoErrorRunnable(Audio456903 audio) {
	    this.audio = audio;
	}
	
    /**
     * Closes dialog 3 before telling the user the lookup failed.
     */
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
