/*
 * Content server: a small replacement for the remote hosts the app plays from, for running and
 * testing the app on this machine. It serves a remote track, a podcast feed and its episodes, a
 * live stream and that stream's one-line status page, from the small audio files in stubs/content
 * (relative to the current directory, or the folder named by the system property contentserver.dir).
 * Plain JDK HttpServer, no other dependency.
 *
 * Run from the repository root:  java stubs/contentserver/ContentServer.java [port]   (default 8765)
 * In a test:  ContentServer server = ContentServer.start(0); ... server.getPort() ... server.stop();
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the part of the app's remote hosts on this machine, over a JDK HttpServer. Fixed paths
 * return a WAV track, a two-episode RSS feed whose enclosure URLs point back at this server, the
 * episode files, a looping live WAV stream and a one-line status page. The constructor reads the
 * stream pieces into one byte loop before the server starts. The stream and the status page both
 * take their position from the time since construction, so every listener and the song title
 * follow the same clock. Listener counts are shared between request threads under the object's
 * lock.
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 8765;
    /** The stream's listener limit ("max" on the status page); further listeners get 503. */
    public static final int MAX_LISTENERS = 16;

    private static final String STREAM_NAME = "Local Test Radio";
    /** The pieces the stream plays one after another, looping: file, song title. */
    private static final String[][] STREAM_PIECES = {
        {"stream1.wav", "Low Tone"},
        {"stream2.wav", "High Tremolo Tone"}};
    /** The podcast's episodes: file, title, description. */
    private static final String[][] EPISODES = {
        {"episode1.wav", "Episode 1", "The first sample episode: a short low tone."},
        {"episode2.wav", "Episode 2", "The second sample episode: a short high tone."}};
    private static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746d66, DATA = 0x61746164;

    private final File dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "content-server");
        thread.setDaemon(true);
        return thread;
    });
    private final long startNanos = System.nanoTime();
    // The stream: the audio of all pieces end to end, where each piece starts in it, their format.
    private final byte[] loop;
    private final int[] pieceStarts = new int[STREAM_PIECES.length];
    private byte[] format;
    private int byteRate, blockAlign;
    // Listeners of the stream.
    private int current, peak;
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    private ContentServer(File dir, int port) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("no content folder " + dir.getAbsolutePath()
                    + " (run from the repository root, or set -Dcontentserver.dir)");
        }
        ByteArrayOutputStream loopBuffer = new ByteArrayOutputStream();
        for (int i = 0; i < STREAM_PIECES.length; i++) {
            pieceStarts[i] = loopBuffer.size();
            File file = new File(dir, STREAM_PIECES[i][0]);
            if (file.isFile()) {
                addPiece(file, loopBuffer);
            }
        }
        loop = loopBuffer.toByteArray();
        // Binds only the loopback address, so unlike the remote hosts it serves only clients on
        // this machine. Port 0 picks a free port, which getPort reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ContentServer start(int port) throws IOException {
        return new ContentServer(new File(System.getProperty("contentserver.dir", "stubs/content")), port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server at http://localhost:" + server.getPort() + "/ (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.equals("/tracks/remote.wav") ? "remote.wav"
                : path.equals("/podcast/" + EPISODES[0][0]) || path.equals("/podcast/" + EPISODES[1][0]) ? path.substring(9) : null;
        File file = name == null ? null : new File(dir, name);
        try {
            if (file != null && file.isFile()) {
                send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
            } else if (path.equals("/podcast/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed());
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage());
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><title>A page</title>"
                        + "</head><body><p>This is a web page, not audio.</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] feed() {
        String base = "http://localhost:" + getPort();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Sample Podcast</title>\n<link>").append(base).append("/podcast/feed.xml</link>\n")
                .append("<description>Two short sample episodes from the local content server.</description>\n");
        for (String[] episode : EPISODES) {
            xml.append("<item>\n<title>").append(episode[1]).append("</title>\n<description>").append(episode[2])
                    .append("</description>\n<enclosure url=\"").append(base).append("/podcast/").append(episode[0])
                    .append("\" length=\"").append(new File(dir, episode[0]).length()).append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The SHOUTcast-style status line: current,status,peak,max,unique,bitrate,song title. */
    private byte[] statusPage() {
        int listeners, highest;
        synchronized (this) {
            listeners = current;
            highest = peak;
        }
        String song = "";
        if (loop.length > 0) {
            long position = position() % loop.length;
            for (int i = 0; i < STREAM_PIECES.length; i++) {
                if (position >= pieceStarts[i]) {
                    song = STREAM_PIECES[i][1];
                }
            }
        }
        // The status field is 1 whenever the loop holds audio, not whether a source is connected.
        // The song is the last piece whose start the looped position has passed.
        return ("<html><body>" + listeners + "," + (loop.length > 0 ? 1 : 0) + "," + highest + "," + MAX_LISTENERS
                + "," + unique.size() + "," + byteRate * 8 / 1000 + "," + song + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the stream: a WAV header of unknown length, then the pieces in a loop, kept a second ahead of the clock. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(loop.length > 0 ? 200 : 503, -1);
            return;
        }
        synchronized (this) {
            if (loop.length == 0 || current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Stream unavailable or full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            current++;
            peak = Math.max(peak, current);
        }
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(ByteBuffer.allocate(28 + format.length).order(ByteOrder.LITTLE_ENDIAN).putInt(RIFF).putInt(-1)
                    .putInt(WAVE).putInt(FMT).putInt(format.length).put(format).putInt(DATA).putInt(-1).array());
            long sent = position();
            while (true) {
                for (long until = position() + byteRate; sent < until; ) {
                    int offset = (int) (sent % loop.length);
                    int length = (int) Math.min(until - sent, loop.length - offset);
                    out.write(loop, offset, length);
                    sent += length;
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /** Where the stream is now, in bytes since the server started, on a sample boundary. */
    private long position() {
        return (System.nanoTime() - startNanos) / 1000000 * byteRate / 1000 / blockAlign * blockAlign;
    }

    /** Appends a WAV file's samples to the loop; every piece must have the format of the first. */
    private void addPiece(File file, ByteArrayOutputStream loopBuffer) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 12 || wav.getInt(0) != RIFF || wav.getInt(8) != WAVE) {
            throw new IOException("not a WAV file: " + file);
        }
        byte[] fmt = null;
        for (int at = 12; at + 8 <= wav.limit(); at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
            byte[] body = Arrays.copyOfRange(wav.array(), at + 8, Math.min(wav.limit(), at + 8 + wav.getInt(at + 4)));
            if (wav.getInt(at) == FMT) {
                fmt = body;
            } else if (wav.getInt(at) == DATA && fmt != null) {
                if (format != null && !Arrays.equals(format, fmt)) {
                    throw new IOException("stream piece " + file + " differs in format from the first");
                }
                format = fmt;
                byteRate = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                blockAlign = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getShort(12);
                loopBuffer.write(body, 0, body.length / blockAlign * blockAlign);
                return;
            }
        }
        throw new IOException("no audio data in " + file);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
