/*
 * Checks the HTTP status and the content type before anything is written, then copies the body to
 * disk in 16384-byte reads. A caller-supplied listener is told the size, gets progress reports and
 * can stop the transfer. The outer finally deletes the ".part" file and disconnects in every case,
 * whether the download succeeded, failed or was stopped.
 */
package com.telsaria.jennieefjfbjhghgfv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The body goes to a ".part" file beside the target, which
 * takes the target's name only once it is complete, so a failed or cancelled download leaves no
 * partial file behind.
 */
public class DownloadHelper {

    /**
     * The listener must not be null: download calls it unchecked, first setTotalBytes and then
     * onProgress, all on the calling thread.
     */
    public interface ProgressListener {
        /** The number of bytes between two progress reports. */
        int getProgressInterval();

        /** Reports the bytes received so far; true stops the download. */
        boolean onProgress(long progressBytes);

        /** The size of the body, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * GETs from into to, with acceptTypes (if any) as the Accept header. An answer that is not
     * 2xx, or whose content type is one of invalidTypes, throws an IOException. Progress is
     * reported every interval and once at the end; a listener that returns true ends the download
     * without a file and without an exception.
     */
    public static void download(String from, File to, String acceptTypes, Collection<String> invalidTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        // Only a path at this point; the file itself appears when the body starts to be written.
        File part = new File(to.getPath() + ".part");
        try {
            if (acceptTypes != null) {
                connection.setRequestProperty("Accept", acceptTypes);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if (type != null && invalidTypes != null) {
                // Only the media type is compared, case-insensitively: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String invalid : invalidTypes) {
                    if (type.equals(invalid.toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable content type " + type + ": " + from);
                    }
                }
            }
            // getContentLengthLong gives -1 for an unknown length, which is clamped to the 0 the
            // listener expects.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // An interval of 0 or less becomes 1, so every read is reported.
            int interval = Math.max(listener.getProgressInterval(), 1);

            boolean stopped = false;
            long received = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    // The stop check comes first, so once the listener asks to stop, no further
                    // byte is read.
                    for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        received += n;
                        // Example: with an interval of 100000 and full 16384-byte reads, the first
                        // report comes at 114688 bytes, after seven reads, and later reports count
                        // from there.
                        if (received - reported >= interval) {
                            reported = received;
                            stopped = listener.onProgress(received);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A tail smaller than the interval, or a body shorter than it, still gets one final
            // report; a body already reported to its last byte gets none.
            if (!stopped && received > reported) {
                stopped = listener.onProgress(received);
            }
            if (!stopped && !part.renameTo(to)) {
                throw new IOException("Unable to rename " + part + " to " + to);
            }
        } finally {
            // After a successful rename the ".part" path no longer exists, so this only removes a
            // stopped or failed partial file.
            part.delete();
            connection.disconnect();
        }
    }
}
