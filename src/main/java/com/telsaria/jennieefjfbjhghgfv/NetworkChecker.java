/*
 * All checks are static and read the single context stored by setContext. isDownloadAllowed
 * combines the connectivity check with the storage check, and only the storage check works without
 * a context.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache may keep and fetch files now. The callers pass no Context, so the class keeps
 * the application context the app hands it (AndromoActivity does in onCreate); until one is
 * handed over there is no known connection.
 */
public final class NetworkChecker {

    /**
     * volatile so that a context handed over on the main thread is seen by checks made on worker
     * threads.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /** Keeps the application context of context for the checks. */
    public static void setContext(Context context) {
        // Only the application context is kept, so no activity is held past its life; context must
        // not be null.
        appContext = context.getApplicationContext();
    }

    /** The application context handed over, or null before any. */
    static Context getContext() {
        return appContext;
    }

    /** true while the system reports an active, connected network. */
    public static boolean isConnected() {
        Context context = appContext;
        // Before setContext there is no way to ask the system, so the answer is false, and
        // isDownloadAllowed is false too.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** true while the shared (external) storage that holds downloaded files is mounted. */
    public static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** true when a download can both be fetched and be stored. */
    public static boolean isDownloadAllowed() {
        return isConnected() && isCachingAllowed();
    }
}
