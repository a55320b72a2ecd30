/*
 * Passes loaded track info for its item to the activity's showTrackInfo. On an error it only
 * stores the URL as lastBadHtml, and it ignores every other status code.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio456900 activity;
	final AudioItem item;

	TrackInfoListener(Audio456900 audio456900, AudioItem item) {
		this.activity = audio456900;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 keep the stream URL as lastBadHtml.
		if ((statusCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_LINE) || (statusCode == HtmlTrackInfoLoader.ERROR_UNREADABLE)) {
			activity.lastBadHtml = url;
		}
	}
}
