/*
 * Fills the activity's track info from looked-up details, with a blank artist, album and year when
 * details is null. It then refreshes the views, stops the lookup and opens dialog 2 in place of
 * dialog 3.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class TrackInfoCallback implements InfoCallback {
	final Audio456900 activity;
	final AudioItem item;

	TrackInfoCallback(Audio456900 audio456900, AudioItem item) {
		this.activity = audio456900;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.stopTrackInfoLookup();
		activity.showDialog(2);
	}
}
