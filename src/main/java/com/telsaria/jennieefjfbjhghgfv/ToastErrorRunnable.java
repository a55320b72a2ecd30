package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
	{
	final Audio456927 outer;
	ToastErrorRunnable(Audio456927 audio) { outer = audio; }
	public final @Override void run()
		{
		outer.removeDialog(3);
		// Dismisses dialog 3, then reports the failure with a long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	} // ToastErrorRunnable
