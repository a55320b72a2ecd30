/*
 * Failure path of the track-info lookup for Audio456914: it closes dialog 3 and shows a long toast
 * saying the info could not be fetched.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class Audio456914TrackInfoErrorRunnable implements Runnable {
	final Audio456914 activity;

	Audio456914TrackInfoErrorRunnable(Audio456914 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
