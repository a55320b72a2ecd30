/*
 * Takes the tags read for an item and fills the screen's track-info fields, then refreshes the
 * views and shows dialog 2. Unlike the Audio456903 version, the title never comes from the tags.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456906TrackInfoCallback implements InfoCallback {
	
	final Audio456906 audio;
	final AudioItem item;
	
	Audio456906TrackInfoCallback(Audio456906 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
    
    @Override
    public void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // The title is always the item's. For example, tags titled "Live" on an item titled
        // "Intro" still show "Intro".
        audio.trackInfoTitle = item.title;
        // A null details leaves artist, album and year empty, so the dialog still opens with title
        // and description.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description; // Taken from the item, not from details
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
};
