/*
 * Takes the tags read for an item and fills the screen's track-info fields from them, falling back
 * to the item's own text. It then refreshes the views and shows dialog 2.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456903TrackInfoCallback implements InfoCallback {
	
	final Audio456903 audio;
	final AudioItem item;
	
	Audio456903TrackInfoCallback(Audio456903 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
    
    @Override
    public void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        // An empty or missing title in the file's tags falls back to the playlist title.
        audio.trackInfoTitle = (details != null && details.title.length() > 0) ? details.title : item.title;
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
        // The shoutcast field is always blank on this path, since the tags never supply it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description; // Taken from the item, not from details
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
};
