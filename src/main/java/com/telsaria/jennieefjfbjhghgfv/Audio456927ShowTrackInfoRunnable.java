package com.telsaria.jennieefjfbjhghgfv;

final class Audio456927ShowTrackInfoRunnable implements Runnable
	{
	final Audio456927 outer; final AudioItem item;
	Audio456927ShowTrackInfoRunnable(Audio456927 audio, AudioItem audioItem)
		{
		outer = audio;
		item = audioItem;
		}
	@Override
	public final void run()
		{
		// Shows dialog 2 using only the item's title and description, with the other fields blank.
		outer.removeDialog(3);
		outer.disposeDialog();
		outer.clearTrackInfoDialogFields();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.formatOldDescription();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		}
	} // Audio456927ShowTrackInfoRunnable
