/*
 * Opens track-info dialog 2 for an item using only its own title and description, for the case
 * where no tag details are available.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456906ShowTrackInfoRunnable implements Runnable {
	
	final Audio456906 audio;
	final AudioItem item;
	
	Audio456906ShowTrackInfoRunnable(Audio456906 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
    /**
     * Fallback with no details: artist, album and year are always empty. Unlike the details
     * callback, prepareTrackInfoDialog runs here before the fields are filled.
     */
    public void run() {
        // Dialog 3 is removed first, so it is not left open behind dialog 2.
        audio.removeDialog(3);
        // The reset comes before the fields are written, so it cannot undo the values set below.
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum =
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Show the data received
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
