/*
 * Downloads a URL to a file on the service's worker thread, one queued request at a time, and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras. downloadFile
 * resolves the target path, holds a wifi lock and calls DownloadHelper.download with a
 * ProgressCallback. The outcome becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel
 * requests are matched in onStartCommand against the running url and timestamp, which then sets
 * the cancel flags on the service and on the current callback; the two threads share these fields,
 * hence the volatile fields.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Kept after a request ends until the next one overwrites them, so a later cancel is still
     * compared against the last request.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and cleared at the start of each request;
     * onHandleIntent reads it after downloadFile returns to pick the CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so each broadcast helper relies on the service having been created
     * first.
     */
    LocalBroadcastManager broadcastManager;

    // Used to support accurate cancellations
    volatile ProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when from or toPath is null or the download threw
     * IOException (after an ERROR broadcast). If the target exists and overwrite is false, it is
     * returned at once with no download, lock or DOWNLOADING broadcast.
     */
    private File downloadFile(String from, String toPath, String acceptTypes,
                              Collection<String> invalidTypes, boolean overwrite, Intent extras) {

        if (from == null || toPath == null) {
            return null;
        }

        File to = new File(toPath);
        // A directory target gets a file name guessed from the URL, e.g. a URL ending in /song.mp3
        // saved to /sdcard/Music becomes /sdcard/Music/song.mp3.
        if (to.isDirectory()) {
            String fileName = URLUtil.guessFileName(from, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                to = new File(to, fileName);
            }

        }

        if (!overwrite && to.exists()) {
            return to;
        }

        // Hold a full-mode wifi lock while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exception) {
                    // A failed acquire is only logged; the download still goes ahead without the
                    // lock.
                    exception.printStackTrace();
                }
            }

            String absolutePath = to.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's own extras go in first, so the FROM_URI and TO_PATH put after them
            // replace any same-named keys.
            if (extras != null) downloadingIntent.putExtras(extras.getExtras());
            downloadingIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", from);
            downloadingIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field rather than a local so onStartCommand and onDestroy can set its
            // cancelled flag while the download runs here; a new callback per request gives each
            // download a fresh flag.
            progressCallback = new ProgressCallback(from, new Intent(extras));
            DownloadHelper.download(from, to, acceptTypes, invalidTypes, progressCallback);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(from, e.getMessage(), extras);
            return null;
        } finally {

            // Release the wifi lock once the download has ended
            if (wifiLock != null && wifiLock.isHeld()) {
                // Runs on success, IOException and the filename exception alike; isHeld skips the
                // release when the acquire failed.
                wifiLock.release();
            }

        }

        // Also reached when the download was cancelled; onHandleIntent tells the cases apart
        // through the cancelled field.
        return to;
    }

    /**
     * Like the other broadcast helpers, copies the triggering intent's extras and then adds its
     * own keys on top.
     */
    private void sendError(String from, String message, Intent extras) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) errorIntent.putExtras(extras.getExtras());
        errorIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", from);
        errorIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);

    }

    private void sendCancelled(String from, Intent extras) {

        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) cancelledIntent.putExtras(extras.getExtras());
        cancelledIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(cancelledIntent);

    }

    final private class ProgressCallback implements DownloadHelper.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB
        @Override
        final public int getProgressInterval() {
            // With a 100 MB total, 5% is 5 MB and is used; with 10 MB, 5% is 0.5 MB so 2 MB is
            // used; before setTotalBytes the total is 0 and the interval is 2 MB.
            return Math.max((int)((double)this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        final public boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and returning true hands the
            // cancel back to the caller.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    private void sendProgress(String from, long progressBytes, long totalBytes, Intent extras) {

        Intent progressIntent = new Intent();
        progressIntent.setAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) progressIntent.putExtras(extras.getExtras());
        progressIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", from);
        progressIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback so a download still working on the
        // worker thread sees the cancel.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel has done its work in onStartCommand; queued here too, it is skipped.
        if ("com.telsaria.jennieefjfbjhghgfv.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Written to fields rather than locals so onStartCommand can compare incoming cancels with
        // this request.
        url = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");

        timestamp = intent.getLongExtra("com.telsaria.jennieefjfbjhghgfv.extra.TIMESTAMP", 0);
        // A cancel ends only the download it was meant for, not the ones queued after it.
        cancelled = false;

        String toPath = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH");
        String acceptTypes = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.ACCEPT_HEADER");

        ArrayList<String> invalidTypes = intent.getStringArrayListExtra("com.telsaria.jennieefjfbjhghgfv.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing target is replaced unless the request asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.telsaria.jennieefjfbjhghgfv.extra.OVERWRITE", true);

        if (url == null || toPath == null) {
            // FROM_URI in this ERROR broadcast is null when the URL extra was missing.
            sendError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(url, toPath, acceptTypes, invalidTypes, overwrite, intent);

        // Checked before the file, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelled(url, intent);
            return;
        }

        // A null file here means downloadFile has already sent an ERROR broadcast, so nothing more
        // is sent.
        if (file != null) {
            String absolutePath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.telsaria.jennieefjfbjhghgfv.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI", url);
            downloadedIntent.putExtra("com.telsaria.jennieefjfbjhghgfv.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips cancel matching and is only passed on to super.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.telsaria.jennieefjfbjhghgfv.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.telsaria.jennieefjfbjhghgfv.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.telsaria.jennieefjfbjhghgfv.extra.TIMESTAMP", 0);
                // A zero on either side matches; otherwise the cancel must not be older than the
                // running request. E.g. running timestamp 1000: a cancel stamped 900 is ignored,
                // one stamped 1000 or 1200 matches.
                boolean matchingTimestamps = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running, an empty one cancels nothing, and
                // any other must equal the running URL.
                if (from == null || (from.length() > 0 && from.equals(url) && matchingTimestamps)) {
                    cancelled = true;
                    if (progressCallback != null) progressCallback.cancelled = true;
                    // Carries the running URL rather than from, so a cancel sent without a URL
                    // still names the download it stopped.
                    sendCancelled(url, intent);
                }
            }
        }
        // Every intent, cancel ones included, is still passed to super, which queues it for
        // onHandleIntent (which skips cancel ones).
        return super.onStartCommand(intent, flags, startId);
    }

}
