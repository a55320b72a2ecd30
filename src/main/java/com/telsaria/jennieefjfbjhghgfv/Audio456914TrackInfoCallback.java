package com.telsaria.jennieefjfbjhghgfv;

final class Audio456914TrackInfoCallback implements InfoCallback {
	final Audio456914 outer;
	final AudioItem item;

	Audio456914TrackInfoCallback(Audio456914 paramAudio456914, AudioItem paramAudioItem) {
		this.outer = paramAudio456914;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails paramTrackDetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio456914.resetTrackInfoSpinner(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year blank rather than holding values from the
		// previous track.
		if (paramTrackDetails != null) {
			this.outer.trackInfoArtist = paramTrackDetails.artist;
			this.outer.trackInfoAlbum = paramTrackDetails.album;
			this.outer.trackInfoYear = paramTrackDetails.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The fields must be set before this refresh, or the views show the old values.
		Audio456914.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audio456914.hideTrackInfoSpinner(this.outer);
		this.outer.showDialog(2);
	}
}
