/*
 * Takes the tags read for an item and writes them into Audio456914's track-info fields, with the
 * item supplying title and description. It refreshes the views, hides the spinner and shows dialog
 * 2.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456914TrackInfoCallback implements InfoCallback {
	final Audio456914 activity;
	final AudioItem item;

	Audio456914TrackInfoCallback(Audio456914 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio456914.resetTrackInfoSpinner(this.activity);
		// The title is always the item's; a title in the tags is not used.
		this.activity.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year blank rather than holding values from the
		// previous track.
		if (details != null) {
			this.activity.trackInfoArtist = details.artist;
			this.activity.trackInfoAlbum = details.album;
			this.activity.trackInfoYear = details.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields must be set before this refresh, or the views show the old values.
		Audio456914.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		// The spinner is hidden only after the fields are refreshed and the flag is set, just
		// before the dialog opens.
		Audio456914.hideTrackInfoSpinner(this.activity);
		this.activity.showDialog(2);
	}
}
