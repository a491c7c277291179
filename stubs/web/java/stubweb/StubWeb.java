// Stand-in for the websites and JSON services that the trend-video sources (app.imageparser) read.
package stubweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, on 127.0.0.1 ports 80 and 443, every host that the trend-video sources name (see
 * {@code stubs/web/hosts}). Pages and JSON are made from the media folder {@code stubs/web/media}
 * (one {@code <name>.mp4} with its {@code <name>.jpg} per item): a listing or search lists the
 * items whose file name contains the query (case-insensitive; '-', '_', '+' and spaces alike),
 * {@link #PAGE_SIZE} per page, empty after the last page. The media files are served at whatever
 * path ends in an item's name (the URLs the sources build).
 *
 * <p>The server makes its key pair and certificate (SAN: every host) with the JDK's keytool the
 * first time, in {@code stubs/web/keys/} (kept in the repo, so a fresh checkout trusts it from the start); a client JVM trusts it with
 * {@code -Djavax.net.ssl.trustStore=stubs/web/keys/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit} and resolves the hosts with
 * {@code -Djdk.net.hosts.file=stubs/web/hosts}. The services the code names by IP address are
 * served here by path, with {@code -Dislamic.video.host=127.0.0.1 -Dvideo.status.songs.host=127.0.0.1}.
 */
public class StubWeb {

    public static final int PAGE_SIZE = 3;
    public static final String PASSWORD = "changeit";
    static final String PING = "/.stub-web";

    static File dir = new File(System.getProperty("stubweb.dir", "stubs/web"));
    static File keyDir = new File(System.getProperty("stubweb.keydir", "stubs/web/keys"));

    static HttpServer http;
    static HttpsServer https;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println(http == null ? "stub web already running on 127.0.0.1:80 and :443"
                : "stub web listening on 127.0.0.1:80 and :443, media " + new File(dir, "media"));
    }

    /**
     * Starts both servers once; later calls return at once. Returns when they listen. If another
     * stand-in (same repository, same key) already listens on the ports, it is used as it is.
     */
    public static synchronized void start() throws IOException {
        if (http != null || running()) return;
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        SSLContext ssl = sslContext();
        http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StubWeb::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-web");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    /** Whether a stand-in answers on port 80 already. */
    static boolean running() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + PING).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return "stub-web".equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    // ---------------------------------------------------------------- TLS

    static SSLContext sslContext() throws IOException {
        File ks = new File(keyDir, "keystore.p12");
        File ts = new File(keyDir, "truststore.p12");
        keyDir.mkdirs();
        // one JVM at a time makes the key, so that JVMs starting together all use one key
        try (FileChannel lock = FileChannel.open(new File(keyDir, "lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = lock.lock()) {
            if (!ks.exists() || !ts.exists()) {
                File cer = new File(keyDir, "stub-web.cer");
                ks.delete();
                ts.delete();
                StringBuilder san = new StringBuilder("SAN=");
                for (String h : hostNames()) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
                keytool("-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                        "-alias", "stub-web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=stub-web", "-ext", san.toString());
                keytool("-exportcert", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-alias", "stub-web",
                        "-rfc", "-file", cer.getPath());
                keytool("-importcert", "-noprompt", "-keystore", ts.getPath(), "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-alias", "stub-web", "-file", cer.getPath());
            }
        }
        try (InputStream in = new FileInputStream(ks)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            // the first provider's TLS (Conscrypt's once Robolectric has put it first). An engine is
            // made at once: the JDK's own TLS sets itself up on its first engine and fails to once
            // Conscrypt comes first in the JVM, as it does in each Robolectric test.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The names in {@code stubs/web/hosts}: every host the sources and their media URLs use. */
    static List<String> hostNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "hosts").toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) names.add(f[i]);
        }
        return names;
    }

    static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- media

    /** One sample: {@code <base>.mp4} and {@code <base>.jpg} in the media folder; index from 1. */
    static final class Item {
        String base;
        int index;
        File mp4;

        String name() {
            String n = base.replace('-', ' ');
            return n.substring(0, 1).toUpperCase(Locale.ROOT) + n.substring(1);
        }

        String size() {
            return String.format(Locale.ROOT, "%.1f KB", mp4.length() / 1024.0);
        }
    }

    static List<Item> all() {
        String[] names = new File(dir, "media").list((d, n) -> n.endsWith(".mp4"));
        if (names == null) names = new String[0];
        Arrays.sort(names);
        List<Item> list = new ArrayList<>();
        for (String n : names) {
            Item it = new Item();
            it.base = n.substring(0, n.length() - 4);
            it.index = list.size() + 1;
            it.mp4 = new File(new File(dir, "media"), n);
            list.add(it);
        }
        return list;
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[-_+\\s]+", " ").trim();
    }

    /** The items matching the query (null or empty: all), page {@code page} (from 1). */
    static List<Item> items(String query, int page) {
        List<Item> hits = new ArrayList<>();
        for (Item it : all()) if (norm(it.base).contains(norm(query))) hits.add(it);
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        if (from >= hits.size()) return new ArrayList<>();
        return hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE));
    }

    /** The item whose name the last path segment holds (the longest such), or whose index it is. */
    static Item find(String stem) {
        Item best = null;
        for (Item it : all()) {
            if (stem.equals(String.valueOf(it.index))) return it;
            if (stem.toLowerCase(Locale.ROOT).contains(it.base.toLowerCase(Locale.ROOT))
                    && (best == null || it.base.length() > best.base.length())) best = it;
        }
        return best;
    }

    static boolean serveMedia(HttpExchange ex, Req r) throws IOException {
        String last = r.path.substring(r.path.lastIndexOf('/') + 1);
        String ext;
        if (last.endsWith(".mp4") || last.endsWith(".jpg")) ext = last.substring(last.length() - 4);
        else if (r.path.contains("/files/download/id/")) ext = ".mp4";
        else return false;
        String stem = last.endsWith(ext) ? last.substring(0, last.length() - 4) : last;
        Item it = find(stem);
        if (it == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        byte[] data = Files.readAllBytes(new File(it.mp4.getParentFile(), it.base + ext).toPath());
        String type = ext.equals(".mp4") ? "video/mp4" : "image/jpeg";
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = se[0].isEmpty() ? 0 : (int) Math.min(Long.parseLong(se[0].trim()), data.length);
            int end = se.length < 2 || se[1].trim().isEmpty() ? data.length - 1
                    : (int) Math.min(Long.parseLong(se[1].trim()), data.length - 1);
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type, new byte[0]);
                return true;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, start, end + 1));
            return true;
        }
        send(ex, 200, type, data);
        return true;
    }

    // ---------------------------------------------------------------- requests

    /** What a page needs of a request. */
    static final class Req {
        String scheme, host, method, path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();

        /** scheme://host of this request, to make absolute URLs on the host the client asked. */
        String origin() {
            return scheme + "://" + host;
        }

        String media(Item it, String ext) {
            return origin() + "/media/" + it.base + ext;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.scheme = ex instanceof HttpsExchange ? "https" : "http";
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1";
            r.host = host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            // a path that starts with "//" parses as an authority
            r.path = uri.getScheme() == null && uri.getAuthority() != null
                    ? "//" + uri.getAuthority() + uri.getPath() : uri.getPath();
            parse(uri.getRawQuery(), r.query);
            if ("POST".equals(r.method)) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.form);
            }
            if (r.path.equals(PING)) {
                send(ex, 200, "text/plain", "stub-web".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (serveMedia(ex, r)) return;
            String body = Sites.page(r);
            if (body == null) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean json = body.startsWith("{") || body.startsWith("[");
            send(ex, 200, json ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                    body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
