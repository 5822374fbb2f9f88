/*
 * STAND-IN: the outside servers that the app's sample content points at, on this machine.
 * One small HTTP server (the JDK's com.sun.net.httpserver) serving the audio files kept in a folder
 * (stubs/audio by default):
 *   /files/<name>  a plain download of the file, with its Content-Type and Content-Length;
 *   /feed.xml      a podcast feed (RSS 2.0) listing every file with its enclosure, newest first;
 *   /stream        a live station: an endless stream made by looping the station file, paced at a
 *                  set rate; each open connection is a listener;
 *   /7.html        the station's status page (current, status, peak, max and unique listeners,
 *                  bitrate, song title), computed from the server's own state.
 * Settings (system properties): stub.port (default 8765), stub.dir (stubs/audio),
 * stub.station (station_loop.mp3), stub.rate (stream bytes per second, default the file's bitrate),
 * stub.maxListeners (32). Run: java stubs/server/stubs/StubServer.java, or StubServer.start() in a test.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final HttpServer server;
    private final File dir;
    private final File station;
    private final int maxListeners;
    private final int rate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private StubServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.station = new File(dir, System.getProperty("stub.station", "station_loop.mp3"));
        this.maxListeners = Integer.getInteger("stub.maxListeners", 32);
        this.rate = Integer.getInteger("stub.rate", Math.max(1, bitrateKbps(station) * 1000 / 8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::file);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** Starts a server with the settings from the system properties. */
    public static StubServer start() throws IOException {
        return new StubServer(Integer.getInteger("stub.port", 8765), new File(System.getProperty("stub.dir", "stubs/audio")));
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(dir, ex.getRequestURI().getPath().substring("/files/".length()));
        if (!f.isFile() || !f.getParentFile().equals(dir)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, mimeType(f), Files.readAllBytes(f.toPath()));
    }

    private void feed(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(escape(dir.getName())).append("</title><link>").append(base).append("/feed.xml</link>")
                .append("<description>Files served from ").append(escape(dir.getName())).append("</description>\n");
        for (File f : audioFiles()) {
            String name = f.getName().replaceFirst("\\.[^.]*$", "").replace('_', ' ');
            xml.append("<item><title>").append(escape(name)).append("</title>")
                    .append("<description>").append(escape(name + ", " + f.length() + " bytes")).append("</description>")
                    .append("<pubDate>").append(rfc822.format(new Date(f.lastModified()))).append("</pubDate>")
                    .append("<guid>").append(base).append("/files/").append(f.getName()).append("</guid>")
                    .append("<enclosure url=\"").append(base).append("/files/").append(f.getName())
                    .append("\" length=\"").append(f.length()).append("\" type=\"").append(mimeType(f)).append("\"/></item>\n");
        }
        send(ex, 200, "application/rss+xml", xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange ex) throws IOException {
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", mimeType(station));
            ex.getResponseHeaders().set("icy-name", station.getName());
            ex.sendResponseHeaders(200, 0);
            byte[] data = Files.readAllBytes(station.toPath());
            byte[] chunk = new byte[Math.max(1, rate / 10)];
            for (int pos = 0; !stopped; Thread.sleep(100)) {
                for (int i = 0; i < chunk.length; i++, pos = (pos + 1) % data.length)
                    chunk[i] = data[pos];
                out.write(chunk);
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away, or the server stops
        } finally {
            listeners.decrementAndGet();
            ex.close();
        }
    }

    private void status(HttpExchange ex) throws IOException {
        String fields = listeners.get() + "," + (station.isFile() ? 1 : 0) + "," + peak.get() + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrateKbps(station) + "," + station.getName().replaceFirst("\\.[^.]*$", "");
        send(ex, 200, "text/html", ("<html><body>" + escape(fields) + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private File[] audioFiles() {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".wav"));
        if (files == null)
            return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        return files;
    }

    /** The bitrate in kbps from the first MPEG layer III frame header after any ID3v2 tag; 0 if none. */
    static int bitrateKbps(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            int i = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
                i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            for (; i + 2 < b.length; i++) {
                if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) {
                    int index = (b[i + 2] & 0xf0) >> 4;
                    if (index == 0 || index == 15)
                        continue;
                    return ((b[i + 1] & 0x08) != 0 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
                }
            }
        } catch (IOException missing) {
            // no file, no bitrate
        }
        return 0;
    }

    private static String mimeType(File f) {
        String n = f.getName();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".ogg") ? "audio/ogg" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
