/*
 * Shows dialog 2 for an item using only its title and description. It first closes dialog 3,
 * clears the track info and stops any lookup, then blanks the other fields and refreshes the
 * views.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio456900 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio456900 audio456900, AudioItem item) {
		this.activity = audio456900;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
