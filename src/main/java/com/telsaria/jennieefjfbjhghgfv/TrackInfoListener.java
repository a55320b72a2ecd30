package com.telsaria.jennieefjfbjhghgfv;

/**
 * Passes loaded track info on to the activity.
 */
final class TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio456900 activity;
	final AudioItem item;

	TrackInfoListener(Audio456900 audio456900, AudioItem item) {
		this.activity = audio456900;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		Audio456900.onTrackInfoLoaded(activity, item, info);
	}

	@Override
	public final void onHtmlStatus(String htmlSource, int statusCode) {
		// Only codes -3 and -1 keep the page source as lastBadHtml.
		if ((statusCode == -3) || (statusCode == -1)) {
			activity.lastBadHtml = htmlSource;
		}
	}
}
