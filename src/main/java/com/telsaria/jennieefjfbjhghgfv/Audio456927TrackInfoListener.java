/*
 * Links an HTML track-info lookup for one item back to Audio456927. Parsed info goes to
 * showTrackInfo, and the URL of some failures is recorded in lastHtml.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456927TrackInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio456927 activity; final AudioItem item;
	 Audio456927TrackInfoListener(Audio456927 audio, AudioItem audioItem)
	  { activity = audio; item = audioItem; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
		{
		activity.showTrackInfo(item, trackInfo);
		}
	@Override
	public final void onError(String url, int responseCode)
		{
		// Only response codes -1 and -3 keep the returned url; all other errors are ignored.
		switch (responseCode)
			{
			case HtmlTrackInfoLoader.ERROR_UNREADABLE:
			case HtmlTrackInfoLoader.ERROR_NOT_STATUS_LINE:
				// Both cases fall through to one store. Any other code matches no case and leaves
				// lastHtml unchanged.
				activity.lastHtml = url;
				break;
			}
		}
} // HtmlTrackInfoLoader.Listener
