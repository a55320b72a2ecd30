package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class Audio456914TrackInfoErrorRunnable implements Runnable {
	final Audio456914 outer;

	Audio456914TrackInfoErrorRunnable(Audio456914 paramAudio456914) {
		this.outer = paramAudio456914;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
