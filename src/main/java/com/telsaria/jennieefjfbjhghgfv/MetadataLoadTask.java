package com.telsaria.jennieefjfbjhghgfv;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A screen keeps the running lookup in one field of this type, so
 * cancelling the progress dialog or destroying the screen can cancel it whatever its kind. Results
 * reach the listener in onPostExecute, on the main thread; a cancelled lookup reports nothing.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
