package com.telsaria.jennieefjfbjhghgfv;

final class Audio456914ShowTrackInfoRunnable implements Runnable {
	final Audio456914 outer;
	final AudioItem item;

	Audio456914ShowTrackInfoRunnable(Audio456914 paramAudio456914, AudioItem paramAudioItem) {
		this.outer = paramAudio456914;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same as the details callback with no details: only title and description come from the
		// item.
		this.outer.removeDialog(3);
		Audio456914.resetTrackInfoSpinner(this.outer);
		Audio456914.hideTrackInfoSpinner(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The fields must be set before this refresh.
		Audio456914.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
