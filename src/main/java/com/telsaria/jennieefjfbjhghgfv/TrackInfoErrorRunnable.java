/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio456900 activity;

	TrackInfoErrorRunnable(Audio456900 audio456900) {
		this.activity = audio456900;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
