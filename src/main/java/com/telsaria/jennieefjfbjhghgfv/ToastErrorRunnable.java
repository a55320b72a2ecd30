/*
 * Runs on behalf of an Audio456927 activity to remove dialog 3 and show a long toast saying the
 * track info could not be fetched.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
	{
	final Audio456927 activity;
	ToastErrorRunnable(Audio456927 audio) { activity = audio; }
	public final @Override void run()
		{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	} // ToastErrorRunnable
