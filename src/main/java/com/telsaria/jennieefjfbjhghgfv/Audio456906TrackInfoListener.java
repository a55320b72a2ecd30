/*
 * Links an HTML track-info lookup for one item back to its Audio456906 screen. Parsed info goes to
 * showTrackInfoDialog, and the URL of some failures is recorded in lastBadHtml.
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * Listener for the HTML track-info lookup; parsed info goes straight to the track-info dialog.
 */
final class Audio456906TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	
	final Audio456906 audio;
	final AudioItem item;
	
	Audio456906TrackInfoListener(Audio456906 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// item is the one captured when the listener was built, not whatever the screen shows at
		// this moment.
		audio.showTrackInfoDialog(item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -3 and -1 store the stream URL in lastBadHtml; any other code leaves
        // the earlier value in place.
        if (responseCode != HtmlTrackInfoLoader.ERROR_NOT_STATUS_LINE && responseCode != HtmlTrackInfoLoader.ERROR_UNREADABLE) {
            return;
        }
        audio.lastBadHtml = url;
    }
};
