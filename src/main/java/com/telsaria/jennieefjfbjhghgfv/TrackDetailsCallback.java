/*
 * Takes the track details for one AudioItem and copies them into the activity's track-info fields,
 * using the item's own title and description. It then ends the lookup, resets the scroll position
 * and shows dialog 2. When details is null, the artist, album and year are set to empty strings.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class TrackDetailsCallback implements InfoCallback
	{
	final Audio456927 activity;
	final AudioItem item;

	TrackDetailsCallback(Audio456927 audio, AudioItem audioItem)
		{
		activity = audio;
		item = audioItem;
		}

	@Override
	public final void onTrackDetails(TrackDetails details)
		{
		activity.removeDialog(3);
		activity.endTrackInfoLookup();
		activity.trackTitle = item.title;
		if (details != null)
			{
			activity.trackArtist = details.artist;
			activity.trackAlbum = details.album;
			activity.trackYear = details.year;
			}
		else
			{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoDialogFields();
		activity.showDialog(2);
		}
	} // TrackDetailsCallback
