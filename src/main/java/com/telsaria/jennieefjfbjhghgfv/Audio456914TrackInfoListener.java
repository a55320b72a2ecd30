/*
 * Links an HTML track-info lookup for one item back to Audio456914, keeping the item it was
 * started for.
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * Forwards fetched track info to the owning activity for the given item.
 */
final class Audio456914TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio456914 activity;
	final AudioItem item;

	Audio456914TrackInfoListener(Audio456914 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfoAsync(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only codes -3 and -1 keep the text; other codes are ignored.
		if ((responseCode != HtmlTrackInfoLoader.ERROR_NOT_STATUS_LINE) && (responseCode != HtmlTrackInfoLoader.ERROR_UNREADABLE))
			return;
		// For example, code -1 records url here, while any other code such as 404 leaves
		// lastBadHtml as it was.
		this.activity.lastBadHtml = url;
	}
}
