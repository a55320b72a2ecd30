package com.telsaria.jennieefjfbjhghgfv;

/**
 * Forwards fetched track info to the owning activity for the given item.
 */
final class Audio456914TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio456914 outer;
	final AudioItem item;

	Audio456914TrackInfoListener(Audio456914 paramAudio456914, AudioItem paramAudioItem) {
		this.outer = paramAudio456914;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		outer.showTrackInfoAsync(this.item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the text; other codes are ignored.
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this.outer.lastBadHtml = paramString;
	}
}
