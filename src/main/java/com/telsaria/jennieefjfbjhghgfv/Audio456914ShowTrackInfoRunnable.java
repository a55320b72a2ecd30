/*
 * Fills Audio456914's track-info fields from the item alone and shows dialog 2. The static helpers
 * on Audio456914 handle the spinner and the view refresh.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456914ShowTrackInfoRunnable implements Runnable {
	final Audio456914 activity;
	final AudioItem item;

	Audio456914ShowTrackInfoRunnable(Audio456914 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the details callback with no details: only title and description come from the
		// item.
		this.activity.removeDialog(3);
		Audio456914.resetTrackInfoSpinner(this.activity);
		// Here the spinner is hidden before the views are refreshed. The details callback hides it
		// only after the refresh.
		Audio456914.hideTrackInfoSpinner(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields must be set before this refresh.
		Audio456914.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
