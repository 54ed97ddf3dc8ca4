/*
 * Stand-in server for tests. It replaces every remote host the app calls: the video data API,
 * the suggestion server, the conversion servers, the media and thumbnail hosts, and the
 * feedback and update servers. It listens on 127.0.0.1 only and is reached as an HTTP proxy
 * (start() sets http.proxyHost/http.proxyPort). Every reply is computed from the request and
 * the catalogue file catalogue.tsv next to this class.
 */
package com.pelnozo.meyete.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One catalogue line. */
    static final class Video {
        String id, title, channel, flag;
        long seconds, views, likes;
        List<String> regions, playlists;
    }

    private static final Pattern WATCH_ID = Pattern.compile("[?&]v=([^&#]+)");

    public final List<String> feedback = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The one app whose releases the update server knows. */
    private static final String APP_PACKAGE = "com.pelnozo.meyete";
    /** Its release data: the package to offer, the latest and the lowest supported version, direct download. */
    public volatile String packageName = APP_PACKAGE;
    public volatile int latestVersion = 1;
    public volatile int minimumVersion = 1;
    public volatile boolean direct;
    /** When set, every request is answered with a server error, as when no server can serve it. */
    public volatile boolean failing;
    /** When set, media replies send half the file and wait for it before the rest (a slow download). */
    public volatile java.util.concurrent.CountDownLatch hold;

    private final Map<String, Video> videos = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public static StubServer start() {
        StubServer s = new StubServer();
        try {
            s.load();
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.setProperty("http.nonProxyHosts", "");
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and clears the proxy settings if they still point to it. */
    public void stop() {
        int port = port();
        server.stop(0);
        executor.shutdownNow();
        if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void load() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("catalogue.tsv");
        if (in == null) throw new IOException("catalogue.tsv not found next to StubServer");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Video v = new Video();
                v.id = f[0];
                v.title = f[1];
                v.channel = f[2];
                v.seconds = Long.parseLong(f[3]);
                v.views = Long.parseLong(f[4]);
                v.likes = Long.parseLong(f[5]);
                v.regions = list(f[6]);
                v.playlists = list(f[7]);
                v.flag = f[8];
                videos.put(v.id, v);
            }
        }
    }

    private static List<String> list(String s) {
        return s.equals("-") ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        }
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        String query = uri.getRawQuery();
        requests.add(uri.isAbsolute() ? uri.toString()
                : "http://" + host + path + (query == null ? "" : "?" + query));
        Map<String, String> q = form(query);
        if (failing) {
            send(ex, 500, null, null);
            ex.close();
            return;
        }
        try {
            // Unlike the real video data API, no key parameter is read anywhere here, so requests
            // with no key or any key are served alike.
            if (path.equals("/youtube/v3/videos")) {
                if (q.containsKey("id")) details(ex, q);
                else if ("mostPopular".equals(q.get("chart"))) chart(ex, q);
                else error(ex, 400, "chart or id required");
            } else if (path.equals("/youtube/v3/search")) {
                search(ex, q);
            } else if (path.equals("/youtube/v3/playlistItems")) {
                playlist(ex, q);
            } else if (path.equals("/complete/search")) {
                suggest(ex, q);
            } else if (path.equals("/convert")) {
                convert(ex, q, host);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7), true);
            } else if (path.startsWith("/stored/")) {
                media(ex, path.substring(8), false);
            } else if (path.startsWith("/vi/") && path.endsWith(".png")) {
                thumbnail(ex, path.substring(4, path.length() - 4));
            } else if (path.equals("/feedback")) {
                feedback(ex);
            } else if (path.equals("/info")) {
                updateInfo(ex, q);
            } else if (path.equals("/latest.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", pattern(30000, 0x5A));
            } else {
                send(ex, 404, null, null);
            }
        } catch (JSONException e) {
            ex.close();
            throw new IOException(e);
        } catch (IllegalStateException e) {
            // A reply broken on purpose: the server drops the connection, so the client sees the
            // chunked body end early instead of a closing chunk.
            throw e;
        }
        ex.close();
    }

    // ---- video data API ----

    private void chart(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String region = q.get("regionCode");
        boolean all = region == null || region.isEmpty();
        // The real most-popular chart is ranked by popularity; here matching videos keep catalogue
        // file order, and an empty or missing regionCode returns every video instead of one
        // region's chart.
        page(ex, q, v -> all || v.regions.contains(region.toUpperCase(Locale.ROOT)),
                v -> video(v, q.get("part"), true));
    }

    private void details(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The real API caps the id list at 50 entries, while this loop takes any number; unknown
        // ids are skipped silently, as in the real service.
        for (String id : q.get("id").split(",")) {
            Video v = videos.get(id.trim());
            if (v != null) items.put(video(v, q.get("part"), false));
        }
        json(ex, 200, new JSONObject().put("items", items).toString());
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        // The real search ranks results by relevance across much more than titles; here a video
        // matches only if every lower-cased word of q appears in its title or channel, in
        // catalogue order. Result ids also carry no kind field, unlike the real API.
        page(ex, q, v -> {
            String text = (v.title + " " + v.channel).toLowerCase(Locale.ROOT);
            for (String w : words) if (!text.contains(w)) return false;
            return true;
        }, v -> new JSONObject().put("id", new JSONObject().put("videoId", v.id))
                .put("snippet", snippet(v)));
    }

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String list = q.getOrDefault("playlistId", "");
        // Real playlist item ids are opaque strings; here each is "PLI_" plus the video id, and
        // resourceId holds only videoId, without a kind.
        page(ex, q, v -> v.playlists.contains(list), v -> new JSONObject()
                .put("id", "PLI_" + v.id)
                .put("snippet", snippet(v).put("resourceId", new JSONObject().put("videoId", v.id))));
    }

    interface Item {
        JSONObject of(Video v) throws JSONException;
    }

    /** Pages the matching catalogue videos by maxResults and pageToken ("p" + start offset). */
    private void page(HttpExchange ex, Map<String, String> q, Predicate<Video> match, Item item)
            throws IOException, JSONException {
        List<Video> found = new ArrayList<>();
        for (Video v : videos.values()) if (match.test(v)) found.add(v);
        // The real API defaults maxResults to 5 and rejects values outside its range; here a
        // missing or unparsable value gives 25, and any number is clamped into 1 to 50.
        int max = Math.max(1, Math.min(50, number(q.get("maxResults"), 25)));
        String token = q.get("pageToken");
        // Real page tokens are opaque and an unknown one is rejected. Here a token is "p" plus a
        // start offset, and anything else restarts at zero. For example, with 30 matches and
        // maxResults 25, the first page gives nextPageToken "p25", and the next request returns
        // the last 5 items with no token.
        int start = token != null && token.startsWith("p") ? number(token.substring(1), 0) : 0;
        start = Math.max(0, Math.min(start, found.size()));
        int end = Math.min(found.size(), start + max);
        JSONArray items = new JSONArray();
        for (Video v : found.subList(start, end)) items.put(item.of(v));
        JSONObject o = new JSONObject();
        if (end < found.size()) o.put("nextPageToken", "p" + end);
        o.put("pageInfo", new JSONObject().put("totalResults", found.size())).put("items", items);
        json(ex, 200, o.toString());
    }

    /** A video item with the parts asked for (without part: snippet for charts, else the rest). */
    private JSONObject video(Video v, String part, boolean chart) throws JSONException {
        // The real API rejects a request with no part parameter. Here a missing part falls back to
        // snippet for charts and to contentDetails plus statistics for id lookups.
        String p = part == null ? (chart ? "snippet" : "contentDetails,statistics") : part;
        JSONObject o = new JSONObject().put("id", v.id);
        if (p.contains("snippet")) o.put("snippet", snippet(v));
        if (p.contains("contentDetails")) {
            o.put("contentDetails", new JSONObject().put("duration", duration(v.seconds)));
        }
        if (p.contains("statistics")) {
            o.put("statistics", new JSONObject().put("viewCount", String.valueOf(v.views))
                    .put("likeCount", String.valueOf(v.likes)));
        }
        return o;
    }

    private static JSONObject snippet(Video v) throws JSONException {
        // Real thumbnail URLs point at the platform's image host and serve JPEG. Here they point
        // at the stub's own /vi/ route, which serves PNG.
        JSONObject high = new JSONObject().put("url", "http://img.example.com/vi/" + v.id + ".png");
        return new JSONObject().put("title", v.title).put("channelTitle", v.channel)
                .put("thumbnails", new JSONObject().put("high", high));
    }

    static String duration(long s) {
        StringBuilder b = new StringBuilder("PT");
        if (s >= 3600) b.append(s / 3600).append('H');
        if (s % 3600 >= 60) b.append(s % 3600 / 60).append('M');
        if (s % 60 > 0 || s == 0) b.append(s % 60).append('S');
        return b.toString();
    }

    // ---- suggestions ----

    private void suggest(HttpExchange ex, Map<String, String> q) throws IOException {
        String text = q.getOrDefault("q", "");
        String low = text.toLowerCase(Locale.ROOT);
        Set<String> titles = new LinkedHashSet<>();
        for (Video v : videos.values()) {
            if (titles.size() < 10 && v.title.toLowerCase(Locale.ROOT).contains(low)) titles.add(v.title);
        }
        JSONArray a = new JSONArray().put(text).put(new JSONArray(titles));
        json(ex, 200, a.toString());
    }

    // ---- conversion servers ----

    private void convert(HttpExchange ex, Map<String, String> q, String host)
            throws IOException, JSONException {
        String url = q.getOrDefault("url", "");
        if (!WATCH_ID.matcher(url).find()) url = decode(url);
        Matcher m = WATCH_ID.matcher(url);
        String id = m.find() ? m.group(1) : url.substring(url.lastIndexOf('/') + 1);
        String format = "mp4".equals(q.get("format")) ? "mp4" : "mp3";
        Video v = videos.get(id);
        JSONObject o = new JSONObject();
        if (v == null) o.put("error", "2");
        else if (v.flag.startsWith("error")) o.put("error", v.flag.substring(5));
        else if (v.flag.equals("rhinofail") && host.startsWith("rhino.")) o.put("error", "0");
        else o.put("link", "http://media.example.com/media/" + v.id + "." + format);
        json(ex, 200, o.toString());
    }

    // ---- media and thumbnail hosts ----

    /** Sends a media file; one flagged "moved" is first answered with a redirect to where it is stored. */
    private void media(HttpExchange ex, String file, boolean redirect) throws IOException {
        int dot = file.lastIndexOf('.');
        Video v = dot < 0 ? null : videos.get(file.substring(0, dot));
        String ext = dot < 0 ? "" : file.substring(dot + 1);
        byte[] body = v == null ? null : ext.equals("mp3") ? mp3(40)
                : ext.equals("mp4") ? pattern(20000, v.id.hashCode()) : null;
        if (body == null) {
            send(ex, 404, null, null);
            return;
        }
        if (redirect && v.flag.equals("moved")) {
            ex.getResponseHeaders().set("Location", "http://files.example.com/stored/" + file);
            send(ex, 307, null, null);
            return;
        }
        String type = ext.equals("mp3") ? "audio/mpeg" : "video/mp4";
        java.util.concurrent.CountDownLatch latch = hold;
        if (latch != null) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                latch.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
            return;
        }
        if (!v.flag.equals("breaks")) {
            send(ex, 200, type, body);
            return;
        }
        // Send a third of the file as chunks, then drop the connection before the last chunk.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(body, 0, body.length / 3);
        out.flush();
        throw new IllegalStateException("connection broken on purpose for " + v.id);
    }

    /** MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo frames of silence (417 bytes each). */
    static byte[] mp3(int frames) {
        byte[] b = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            b[i * 417] = (byte) 0xFF;
            b[i * 417 + 1] = (byte) 0xFB;
            b[i * 417 + 2] = (byte) 0x90;
            b[i * 417 + 3] = (byte) 0x64;
        }
        return b;
    }

    /** Deterministic filler bytes. */
    static byte[] pattern(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (seed + i * 31 + (i >> 8));
        return b;
    }

    private void thumbnail(HttpExchange ex, String id) throws IOException {
        if (!videos.containsKey(id)) {
            send(ex, 404, null, null);
            return;
        }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        // The real "high" thumbnail is 480 by 360 pixels. The stub draws a 120 by 90 image in a
        // single colour taken from the id's hash.
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- feedback and update servers ----

    private void feedback(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, null, null);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String text = form(new String(body.toByteArray(), StandardCharsets.UTF_8)).get("t");
        if (text == null || text.trim().isEmpty()) {
            send(ex, 400, null, null);
            return;
        }
        feedback.add(text);
        send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** Answers for the known app only; an update is forced when the asked version is below the minimum. */
    private void updateInfo(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        if (!APP_PACKAGE.equals(q.get("package"))) {
            send(ex, 404, null, null);
            return;
        }
        JSONObject o = new JSONObject().put("package", packageName).put("versionCode", latestVersion)
                .put("force", number(q.get("version"), 0) < minimumVersion).put("direct", direct);
        json(ex, 200, o.toString());
    }

    // ---- helpers ----

    private static void error(HttpExchange ex, int code, String message) throws IOException, JSONException {
        JSONObject e = new JSONObject().put("code", code).put("message", message);
        json(ex, code, new JSONObject().put("error", e).toString());
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Decodes a query string or form body; the first value of each name wins. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!m.containsKey(k)) m.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
