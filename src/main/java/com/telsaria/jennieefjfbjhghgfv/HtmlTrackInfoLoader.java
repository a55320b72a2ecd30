/*
 * Derives the status-page URL from the stream URL and fetches it with timeouts and a size cap. It
 * then strips HTML tags and splits the text into six integers and a title. doInBackground records
 * the URL and any failure in fields, and onPostExecute, running later on the main thread, turns a
 * non-zero errorCode into the onError call before the onTrackInfo call.
 */
package com.telsaria.jennieefjfbjhghgfv;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page of a live stream's server: execute(streamUrl) fetches "/7.html" on the
 * stream's host and port, a one-line page whose body is
 * "current,status,peak,max,unique,bitrate,song title" (the song title may hold commas).
 * <p>
 * The listener always gets onTrackInfo once, on the main thread. When the page cannot be used it
 * first gets onError(streamUrl, code), then onTrackInfo(TrackInfo.empty()).
 */
public class HtmlTrackInfoLoader extends MetadataLoadTask<String, TrackInfo> {

    /** The status page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The stream URL is not an http(s) URL, so it has no status page. */
    static final int ERROR_NOT_HTTP = -2;
    /** The status page was read but holds no status line. */
    static final int ERROR_NOT_STATUS_LINE = -3;

    /** The page is one short line; reading stops here should the server send something else. */
    private static final int MAX_PAGE_LENGTH = 4096;

    public interface Listener {

        void onTrackInfo(TrackInfo info);

        /**
         * @param url  the stream URL whose status page failed
         * @param code -1 unreadable, -3 not a status line, another negative code otherwise
         */
        void onError(String url, int code);
    }

    private final Listener listener;
    // Written in doInBackground and read in onPostExecute.
    private String url;
    /**
     * Stays 0 on success; an AsyncTask instance executes only once, so no earlier run's code can
     * linger here.
     */
    private int errorCode;

    public HtmlTrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                errorCode = ERROR_NOT_HTTP;
                return TrackInfo.empty();
            }
            page = readPage(new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
        } catch (MalformedURLException e) {
            // Also catches a malformed status-page URL built from the stream's host and port.
            errorCode = ERROR_NOT_HTTP;
            return TrackInfo.empty();
        } catch (IOException e) {
            // Covers non-200 answers, connection failures and the 15-second timeouts set in
            // readPage.
            errorCode = ERROR_UNREADABLE;
            return TrackInfo.empty();
        }
        TrackInfo info = parseStatusLine(page);
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_LINE;
            return TrackInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackInfo(info);
    }

    private static String readPage(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // SHOUTcast-style servers may answer clients that are not browsers with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A host that never answers counts as unreadable, and frees AsyncTask's shared queue.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status but 200 becomes an IOException, which doInBackground reports as
            // ERROR_UNREADABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read, so the text can exceed MAX_PAGE_LENGTH
                // by up to 1023 chars: 4095 chars plus one last 1024-char read gives 5119.
                while ((page.length() < MAX_PAGE_LENGTH) && ((count = reader.read(buffer)) != -1)) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns null when the page text, without its tags, is not a status line. */
    private static TrackInfo parseStatusLine(String page) {
        // Example: "<body>12,1,40,100,9,128,Artist - Song, Live</body>" loses its tags, and the
        // limit of 7 keeps the title's comma, giving the title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each of the first six fields must parse as an int after trimming; one that does
                // not, such as "128k", rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }
}
