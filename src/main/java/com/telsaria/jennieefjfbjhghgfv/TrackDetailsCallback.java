package com.telsaria.jennieefjfbjhghgfv;

final class TrackDetailsCallback implements InfoCallback
	{
	final Audio456927 outer;
	final AudioItem item;

	TrackDetailsCallback(Audio456927 audio, AudioItem audioItem)
		{
		outer = audio;
		item = audioItem;
		}

	@Override
	public final void onTrackDetails(TrackDetails details)
		{
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		outer.removeDialog(3);
		outer.disposeDialog();
		outer.trackTitle = item.title;
		// Null details leave artist, album and year blank instead of keeping the previous track's
		// values.
		if (details != null)
			{
			outer.trackArtist = details.artist;
			outer.trackAlbum = details.album;
			outer.trackYear = details.year;
			}
		else
			{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.formatOldDescription();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoDialogFields();
		outer.showDialog(2);
		}
	} // TrackDetailsCallback
