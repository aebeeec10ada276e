/*
 * Stand-in for the company's site, https://company.example and https://radio.example, which can't
 * be had here. It serves what the app asks of the site from the data files beside this file
 * (stations.json, app.json, update.apk, logos/), behind a local HTTPS proxy: a JVM reaches it
 * through https.proxyHost/https.proxyPort and trusts it through javax.net.ssl.trustStore, so the
 * app's fixed addresses stay as they are. The clock of the local station's schedule is the real
 * one, or the system property site.now (epoch milliseconds) where that is set. Push tokens that
 * reach it are printed and kept in target/push-tokens.txt.
 *
 *   java stubs/site/SiteStub.java [port]      prints the settings that point a JVM at it
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {

    private static final Path DATA = Paths.get("stubs", "site");
    private static final Path KEYS = Paths.get("target", "site.p12");
    private static final String PASSWORD = "stand-in";
    /** Where the push tokens that reach the site are kept. */
    public static final Path TOKENS = Paths.get("target", "push-tokens.txt");

    private SiteStub() {}

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " -Djavax.net.ssl.trustStore=" + KEYS.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /** Starts the stand-in once per JVM and points the JVM's https at it. */
    public static synchronized void startOnce() throws Exception {
        if (System.getProperty("https.proxyPort") != null) return;
        int port = start(0);
        System.setProperty("javax.net.ssl.trustStore", KEYS.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** The site behind TLS on a loopback port, and the proxy that tunnels to it; the proxy's port. */
    private static int start(int port) throws Exception {
        if (!Files.exists(KEYS)) {
            Files.createDirectories(KEYS.getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "site", "-dname", "CN=company.example",
                    "-ext", "SAN=dns:radio.example,dns:company.example", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", KEYS.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer site = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.createContext("/", SiteStub::serve);
        site.start();
        int sitePort = site.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(port, 50, loopback);
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client, sitePort));
            }
        });
        return proxy.getLocalPort();
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // A connection that ends or breaks ends its thread.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers CONNECT host:443 and relays the tunnel to the site. */
    private static void tunnel(Socket client, int sitePort) throws Exception {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            head.append((char) b);
        }
        OutputStream out = client.getOutputStream();
        if (!head.toString().startsWith("CONNECT ")) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.close();
            return;
        }
        Socket site = new Socket(InetAddress.getLoopbackAddress(), sitePort);
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        daemon(() -> pump(site.getInputStream(), out, client));
        pump(in, site.getOutputStream(), site);
    }

    private static void pump(InputStream from, OutputStream to, Socket close) throws IOException {
        try {
            from.transferTo(to);
        } finally {
            close.close();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean loggedIn = cookie != null && !cookie.isEmpty();
            boolean get = exchange.getRequestMethod().equals("GET");
            Path logo = DATA.resolve("logos").resolve(path.replaceFirst("^/radio/logos/", "")).normalize();
            if (path.equals("/app/version") && get) {
                send(exchange, 200, "application/json", json(version()));
            } else if (path.equals("/app/download") && get) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(DATA.resolve("update.apk")));
            } else if (path.startsWith("/radio/logos/") && get && logo.startsWith(DATA.resolve("logos")) && Files.isRegularFile(logo)) {
                send(exchange, 200, "image/png", Files.readAllBytes(logo));
            } else if (!loggedIn && (path.startsWith("/radio/") || path.equals("/push/register"))) {
                send(exchange, 403, "application/json", json(Map.of("ok", false, "error", "login")));
            } else if (path.equals("/radio/stations") && get) {
                send(exchange, 200, "application/json", json(stations()));
            } else if (path.equals("/radio/now") && get) {
                String query = exchange.getRequestURI().getRawQuery();
                String id = query != null && query.startsWith("station=")
                        ? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
                send(exchange, 200, "application/json", json(now(id)));
            } else if (path.equals("/push/register") && exchange.getRequestMethod().equals("POST")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = form.startsWith("token=") ? URLDecoder.decode(form.substring(6), StandardCharsets.UTF_8) : "";
                Files.writeString(TOKENS, token + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("site: push token " + token);
                send(exchange, 200, "application/json", json(Map.of("ok", true)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The update on offer: its version from app.json, its size and SHA-256 from update.apk. */
    private static Map<String, Object> version() throws Exception {
        Map<String, Object> app = object(read("app.json"));
        byte[] apk = Files.readAllBytes(DATA.resolve("update.apk"));
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format(Locale.ROOT, "%02x", b));
        Map<String, Object> answer = new LinkedHashMap<>(app);
        answer.put("available", true);
        answer.put("size", apk.length);
        answer.put("sha256", sha.toString());
        answer.put("url", "/app/download");
        return answer;
    }

    /** The station list as the app reads it, without the stand-in's schedule data. */
    private static Map<String, Object> stations() throws IOException {
        Map<String, Object> data = object(read("stations.json"));
        List<Object> list = new ArrayList<>();
        for (Object entry : (List<?>) data.get("stations")) {
            Map<String, Object> station = new LinkedHashMap<>(object(entry));
            station.keySet().retainAll(List.of("id", "name", "hint", "kind", "stream", "logo"));
            list.add(station);
        }
        return Map.of("ok", true, "default", data.get("default"), "stations", list);
    }

    private static Map<String, Object> now(String id) throws IOException {
        Map<String, Object> s = null;
        for (Object entry : (List<?>) object(read("stations.json")).get("stations")) {
            if (object(entry).get("id").equals(id)) s = object(entry);
        }
        if (s == null) return Map.of("ok", false);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("station", Map.of("name", s.get("name"), "logo", s.get("logo"), "logo_large", s.get("logo_large")));
        if (!"local".equals(s.get("kind"))) {
            answer.put("song", s.get("song"));
            answer.put("next_in", s.get("next_in"));
            return answer;
        }
        // The schedule repeats the playlist, each track followed by the gap, from the epoch on.
        List<?> playlist = (List<?>) s.get("playlist");
        double gap = (Double) s.get("gap");
        double cycle = 0;
        for (Object track : playlist) cycle += duration(track) + gap;
        double at = Long.getLong("site.now", System.currentTimeMillis()) / 1000.0 % cycle;
        int index = 0;
        while (at >= duration(playlist.get(index)) + gap) {
            at -= duration(playlist.get(index)) + gap;
            index++;
        }
        double offset = at;
        double startsIn = 0;
        if (offset >= duration(playlist.get(index))) {
            // In the gap: the track that follows is what plays next.
            startsIn = duration(playlist.get(index)) + gap - offset;
            offset = 0;
            index = (index + 1) % playlist.size();
        }
        Map<String, Object> current = object(playlist.get(index));
        Map<String, Object> following = object(playlist.get((index + 1) % playlist.size()));
        double nextStartsIn = startsIn + duration(current) - offset + gap;
        answer.put("song", Map.of("title", current.get("title"), "artist", current.get("artist")));
        answer.put("track", track(current, offset, startsIn));
        answer.put("next", Map.of("track", track(following, 0, nextStartsIn),
                "title", following.get("title"), "artist", following.get("artist")));
        answer.put("gap", gap);
        answer.put("next_in", (int) Math.ceil(nextStartsIn));
        return answer;
    }

    private static double duration(Object track) {
        return (Double) object(track).get("duration");
    }

    private static Map<String, Object> track(Map<String, Object> track, double offset, double startsIn) {
        return Map.of("id", track.get("id"), "url", track.get("url"), "duration", track.get("duration"),
                "offset", offset, "starts_in", startsIn);
    }

    // ---- JSON: the data files in, the answers out ----

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        return (Map<String, Object>) value;
    }

    private static Object read(String name) throws IOException {
        String text = Files.readString(DATA.resolve(name));
        int[] at = {0};
        return parse(text, at);
    }

    private static Object parse(String text, int[] at) {
        while (Character.isWhitespace(text.charAt(at[0]))) at[0]++;
        char c = text.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(text.charAt(at[0])) || text.charAt(at[0]) == ',') at[0]++;
                if (text.charAt(at[0]) == (c == '{' ? '}' : ']')) break;
                if (c == '[') {
                    list.add(parse(text, at));
                    continue;
                }
                String key = (String) parse(text, at);
                while (text.charAt(at[0]) != ':') at[0]++;
                at[0]++;
                map.put(key, parse(text, at));
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder s = new StringBuilder();
            for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
                char d = text.charAt(at[0]);
                if (d == '\\') {
                    d = text.charAt(++at[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if (d == 'n') {
                        d = '\n';
                    }
                }
                s.append(d);
            }
            at[0]++;
            return s.toString();
        }
        int end = at[0];
        while (end < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(end)) < 0) end++;
        String word = text.substring(at[0], end);
        at[0] = end;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.equals("null")) return null;
        return Double.valueOf(word);
    }

    private static byte[] json(Object value) {
        return write(value, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static StringBuilder write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                write(e.getKey(), out).append(':');
                write(e.getValue(), out);
            }
            return out.append('}');
        }
        if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                if (out.charAt(out.length() - 1) != '[') out.append(',');
                write(item, out);
            }
            return out.append(']');
        }
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < ' ') out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"');
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return out.append(((Double) value).longValue());
        }
        return out.append(value);
    }
}
