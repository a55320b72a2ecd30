package com.telsaria.jennieefjfbjhghgfv;

final class Audio456906$18 implements Runnable {
	
	final Audio456906 audio;
	final AudioItem item;
	
	Audio456906$18(Audio456906 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
    /**
     * Fallback with no details: artist, album and year are always empty. Unlike the details
     * callback, prepareTrackInfoDialog runs here before the fields are filled.
     */
    public void run() {
        audio.removeDialog(3);
        Audio456906.resetTrackInfoState(audio);
        Audio456906.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum =
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Show the data received
        Audio456906.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
