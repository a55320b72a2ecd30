/*
 * Opens track-info dialog 2 on Audio456927 from the item alone, after ending the lookup and
 * clearing the dialog's fields.
 */
package com.telsaria.jennieefjfbjhghgfv;

final class Audio456927ShowTrackInfoRunnable implements Runnable
	{
	final Audio456927 activity; final AudioItem item;
	Audio456927ShowTrackInfoRunnable(Audio456927 audio, AudioItem audioItem)
		{
		activity = audio;
		item = audioItem;
		}
	@Override
	public final void run()
		{
		// Shows dialog 2 using only the item's title and description, with the other fields blank.
		activity.removeDialog(3);
		// The lookup is ended and the fields cleared before the new values are written, so the
		// clearing cannot wipe them.
		activity.endTrackInfoLookup();
		activity.clearTrackInfoDialogFields();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The scroll reset comes after the fields are set and before the dialog is shown.
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		}
	} // Audio456927ShowTrackInfoRunnable
