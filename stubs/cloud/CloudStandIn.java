// Stand-in for the vendor's account/cloud web service that app/crypto/HttpClient.kt talks to at AdManager.serverUrl:
// sign-in, user profile, registered PCs and cloud layout storage. An outside service, not rebuilt. Plain HTTP, loopback
// only; its users are never VIP (vip_level 0, no VIP expiry). Layouts are kept in the data dir, one folder per user.
// Its hosts (PCs registered with an account) keep syncing while it runs: the hosts reply gives now as their synced_at,
// and their sync_server is the signalling stand-in's host:port (--sync-server).
// Run: java stubs/cloud/CloudStandIn.java [--bind 127.0.0.1] [--port 8080] [--data DIR] [--user EMAIL:PASSWORD[:NAME]]...
//      [--host EMAIL:HOST_ID:ALIAS]... [--sync-server 127.0.0.1:8443] [--free-limit N] [--token-ttl SECONDS]
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStandIn implements Closeable {
    public static final String[] HOST_KEYS = {"host_id", "email_verified_at", "alias", "description", "os", "os_version",
            "client_version", "synced_at", "created_at", "updated_at", "sync_server"};
    static final Pattern SHA1 = Pattern.compile("([0-9a-fA-F]{40})(w?)");
    static final long MAX_BODY = 32L << 20;

    /** An account the service holds. There is no VIP field: vip_level is always 0 and vip_expiration_date null. */
    public static final class User {
        public final int id;
        public final String email;
        public volatile String password, name;
        public volatile String emailVerifiedAt;               // null = not verified
        final List<Map<String, String>> hosts = new CopyOnWriteArrayList<>();
        User(int id, String email, String password, String name, String verifiedAt) {
            this.id = id; this.email = email; this.password = password; this.name = name; this.emailVerifiedAt = verifiedAt;
        }
    }

    private record Token(User user, long expiresAt) {}
    private record Download(File file, long expiresAt) {}

    public volatile int freeLayoutLimit = 10;                 // layouts a (free) user may store
    public volatile int vipLayoutLimit = 100;                 // only reported next to the free limit: nobody is VIP
    public volatile long tokenTtlSeconds = 24 * 3600;         // expires_in of new tokens
    public volatile long downloadTtlSeconds = 600;            // lifetime of a layout download url
    public volatile String syncServer = "127.0.0.1:8443";     // sync_server of new hosts: the signalling stand-in's host:port

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final PrintStream logOut;
    private final String url;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    private CloudStandIn(String host, int port, File dataDir, PrintStream logOut) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress())
            throw new IllegalArgumentException("the cloud stand-in listens on loopback only, not " + host);
        this.dataDir = dataDir != null ? dataDir : Files.createTempDirectory("cloud-stand-in").toFile();
        if (!this.dataDir.isDirectory() && !this.dataDir.mkdirs())
            throw new IOException("cannot create " + this.dataDir);
        this.logOut = logOut;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "cloud-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        String h = address.getHostAddress();
        url = "http://" + (h.contains(":") ? "[" + h + "]" : h) + ":" + server.getAddress().getPort();
    }

    /** Starts the service on host:port (port 0 = any free port); dataDir null = a new temporary folder. */
    public static CloudStandIn start(String host, int port, File dataDir) throws IOException {
        return new CloudStandIn(host, port, dataDir, null);
    }

    public static CloudStandIn start(String host, int port, File dataDir, PrintStream log) throws IOException {
        return new CloudStandIn(host, port, dataDir, log);
    }

    /** Base URL without trailing slash, e.g. http://127.0.0.1:8080: what AdManager.serverUrl must hold. */
    public String url() { return url; }

    public File dataDir() { return dataDir; }

    /** Adds (or replaces) an account with a verified email. */
    public synchronized User addUser(String email, String password, String name) {
        User old = users.get(key(email));
        User u = new User(old != null ? old.id : nextId++, email, password, name, now());
        users.put(key(email), u);
        return u;
    }

    public User user(String email) { return users.get(key(email)); }

    /** Registers a PC for the user; every host key is filled (syncServer, empty text or now) and the returned map may be edited. */
    public Map<String, String> addHost(String email, String hostId, String alias) {
        User u = users.get(key(email));
        if (u == null) throw new IllegalArgumentException("no user " + email);
        Map<String, String> host = Collections.synchronizedMap(new LinkedHashMap<>());
        for (String k : HOST_KEYS) host.put(k, "");
        String now = now();
        host.put("host_id", hostId);
        host.put("alias", alias);
        host.put("email_verified_at", now);
        host.put("os", "Windows");
        host.put("os_version", "10");
        host.put("client_version", "1.0");
        host.put("synced_at", synced());
        host.put("created_at", now);
        host.put("updated_at", now);
        host.put("sync_server", syncServer);
        u.hosts.add(host);
        return host;
    }

    /** Every token issued so far stops working (the next authenticated call gets 401). */
    public void revokeTokens() { tokens.clear(); }

    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    public void clearLines() { synchronized (lines) { lines.clear(); } }

    /** Waits for a log line starting with prefix (e.g. "POST /api/v1/layout 200"); null on timeout. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (String l : lines) if (l.startsWith(prefix)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    private void log(String line) {
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
        if (logOut != null) logOut.println(line);
    }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP ----

    private record Response(int status, String type, byte[] body, String note) {}

    private static Response json(int status, String json, String note) {
        return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8), note);
    }

    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String json;
        Reply(int status, String json) { super(null, null, false, false); this.status = status; this.json = json; }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Response r;
        try {
            try {
                r = route(ex, method, path);
            } catch (Reply e) {
                r = json(e.status, e.json, null);
            }
        } catch (Exception e) {
            r = json(500, obj("message", "Server Error"), e.toString());
        }
        log(method + " " + path + " " + r.status + (r.note == null || r.note.isEmpty() ? "" : " " + r.note));
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        } finally {
            ex.close();
        }
    }

    private Response route(HttpExchange ex, String method, String path) throws Exception {
        if (path.equals("/api/v1/user/login")) {
            allow(method, "POST");
            return login(ex);
        }
        if (path.equals("/api/v1/user")) {
            allow(method, "GET");
            User u = auth(ex);
            return json(200, userJson(u), u.email);
        }
        if (path.equals("/api/v1/hosts")) {
            allow(method, "GET");
            User u = auth(ex);
            StringBuilder sb = new StringBuilder("[");
            for (Map<String, String> h : u.hosts) {
                if (sb.length() > 1) sb.append(',');
                synchronized (h) { h.put("synced_at", synced()); sb.append(obj(h)); }
            }
            return json(200, sb.append(']').toString(), u.email + " " + u.hosts.size());
        }
        if (path.equals("/api/v1/layout")) {
            allow(method, "GET", "POST");
            User u = auth(ex);
            return method.equals("GET") ? listLayouts(u) : upload(ex, u);
        }
        if (path.startsWith("/api/v1/layout/")) {
            allow(method, "GET", "DELETE");
            User u = auth(ex);
            String sha1 = path.substring("/api/v1/layout/".length());
            File f = SHA1.matcher(sha1).matches() ? layoutFile(u, sha1) : null;
            if (f == null || !f.isFile()) throw new Reply(404, obj("message", "Layout not found."));
            if (method.equals("GET")) {
                String key = token();
                downloads.put(key, new Download(f, System.currentTimeMillis() + downloadTtlSeconds * 1000));
                return json(200, obj("url", url + "/files/" + key), u.email + " " + sha1);
            }
            synchronized (u) {
                Files.deleteIfExists(f.toPath());
                Files.deleteIfExists(nameFile(u, sha1).toPath());
            }
            return json(200, obj("result", "success"), u.email + " " + sha1);
        }
        if (path.startsWith("/files/")) {
            allow(method, "GET");
            Download d = downloads.get(path.substring("/files/".length()));
            if (d == null || d.expiresAt() < System.currentTimeMillis() || !d.file().isFile())
                throw new Reply(404, obj("message", "Not Found."));
            byte[] data = Files.readAllBytes(d.file().toPath());
            return new Response(200, "application/octet-stream", data, d.file().getName() + " " + data.length);
        }
        throw new Reply(404, obj("message", "Not Found."));
    }

    private static void allow(String method, String... methods) throws Reply {
        for (String m : methods) if (m.equals(method)) return;
        throw new Reply(405, obj("message", "The " + method + " method is not supported for this route. Supported methods: "
                + String.join(", ", methods) + "."));
    }

    private User auth(HttpExchange ex) throws Reply {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Token t = null;
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) t = tokens.get(h.substring(7).trim());
        if (t != null && t.expiresAt() < System.currentTimeMillis()) { tokens.values().remove(t); t = null; }
        if (t == null || users.get(key(t.user().email)) != t.user()) throw new Reply(401, obj("message", "Unauthenticated."));
        return t.user();
    }

    private Response login(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readBody(ex);
        Map<String, String> form = type.toLowerCase(Locale.ROOT).startsWith("multipart/")
                ? textParts(multipart(type, body)) : urlDecoded(new String(body, StandardCharsets.UTF_8));
        String email = form.get("email"), password = form.get("password");
        Map<String, String> missing = new LinkedHashMap<>();
        if (email == null || email.isEmpty()) missing.put("email", "The email field is required.");
        if (password == null || password.isEmpty()) missing.put("password", "The password field is required.");
        if (!missing.isEmpty()) throw new Reply(422, invalid(missing));
        User u = users.get(key(email));
        if (u == null || !u.password.equals(password)) throw new Reply(401, obj("error", "invalid_grant_user"));
        String token = token();
        long ttl = tokenTtlSeconds;
        tokens.put(token, new Token(u, System.currentTimeMillis() + ttl * 1000));
        return json(200, "{\"token_type\":\"Bearer\",\"expires_in\":" + ttl + ",\"access_token\":" + str(token)
                + ",\"user\":" + userJson(u) + "}", u.email);
    }

    private Response listLayouts(User u) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        List<String[]> list = layouts(u);
        for (String[] l : list) {
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"sha1\":").append(str(l[0])).append(",\"name\":").append(str(l[1])).append('}');
        }
        return json(200, sb.append(']').toString(), u.email + " " + list.size());
    }

    private Response upload(HttpExchange ex, User u) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
            throw new Reply(422, invalid(Map.of("file", "The file field is required.")));
        Map<String, Part> parts = multipart(type, readBody(ex));
        Map<String, String> missing = new LinkedHashMap<>();
        Part file = parts.get("file");
        String sha1 = textParts(parts).get("sha1"), name = textParts(parts).get("name");
        if (file == null) missing.put("file", "The file field is required.");
        if (sha1 == null || sha1.isEmpty()) missing.put("sha1", "The sha1 field is required.");
        else if (!SHA1.matcher(sha1).matches()) missing.put("sha1", "The sha1 format is invalid.");
        if (name == null || name.isEmpty()) missing.put("name", "The name field is required.");
        if (missing.isEmpty() && !sha1Hex(file.data).equalsIgnoreCase(sha1.substring(0, 40)))
            missing.put("sha1", "The sha1 does not match the file.");
        if (!missing.isEmpty()) throw new Reply(422, invalid(missing));
        synchronized (u) {
            File f = layoutFile(u, sha1);
            if (f.isFile()) {
                return json(200, obj("result", "already_uploaded"), u.email + " " + sha1 + " already_uploaded");
            }
            if (layouts(u).size() >= freeLayoutLimit) {
                return json(200, "{\"result\":\"free_user_layout_count_exceed_limit\",\"vip_user_layout_count_limit\":"
                        + vipLayoutLimit + ",\"free_user_layout_count_limit\":" + freeLayoutLimit + "}",
                        u.email + " " + sha1 + " free_user_layout_count_exceed_limit");
            }
            File dir = f.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            write(nameFile(u, sha1), name.getBytes(StandardCharsets.UTF_8));
            write(f, file.data);
        }
        return json(200, obj("result", "success"), u.email + " " + sha1 + " success");
    }

    /** [sha1, name] of the user's stored layouts, oldest first. */
    private List<String[]> layouts(User u) throws IOException {
        File[] files = userDir(u).listFiles((d, n) -> n.endsWith(".mlo") && SHA1.matcher(n.substring(0, n.length() - 4)).matches());
        List<String[]> out = new ArrayList<>();
        if (files == null) return out;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File f : files) {
            String sha1 = f.getName().substring(0, f.getName().length() - 4);
            File nf = nameFile(u, sha1);
            out.add(new String[]{sha1, nf.isFile() ? Files.readString(nf.toPath(), StandardCharsets.UTF_8) : sha1});
        }
        return out;
    }

    private File userDir(User u) {
        return new File(dataDir, "user-" + key(u.email).replaceAll("[^a-z0-9._@+-]", "_"));
    }

    private File layoutFile(User u, String sha1) { return new File(userDir(u), sha1 + ".mlo"); }

    private File nameFile(User u, String sha1) { return new File(userDir(u), sha1 + ".name"); }

    private static void write(File f, byte[] data) throws IOException {
        Path tmp = f.toPath().resolveSibling(f.getName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- request bodies ----

    private static final class Part {
        final String filename; final byte[] data;
        Part(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException, Reply {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BODY) throw new Reply(413, obj("message", "The request is too large."));
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> urlDecoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> textParts(Map<String, Part> parts) {
        Map<String, String> m = new LinkedHashMap<>();
        parts.forEach((k, p) -> { if (p.filename == null) m.put(k, new String(p.data, StandardCharsets.UTF_8)); });
        return m;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    private static Map<String, Part> multipart(String contentType, byte[] body) throws Reply {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) throw new Reply(400, obj("message", "Missing multipart boundary."));
        byte[] delim = ("--" + (bm.group(2) != null ? bm.group(2) : bm.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipCrlf(body, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int next = indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
            if (next < 0) break;
            String name = null, filename = null;
            for (String h : headers.split("\r\n")) {
                if (!h.regionMatches(true, 0, "Content-Disposition:", 0, 20)) continue;
                Matcher n = DISPOSITION_NAME.matcher(h), f = DISPOSITION_FILE.matcher(h);
                if (n.find()) name = n.group(1);
                if (f.find()) filename = f.group(1);
            }
            if (name != null) parts.putIfAbsent(name, new Part(filename, Arrays.copyOfRange(body, dataStart, next)));
            pos = next + 2;
        }
        return parts;
    }

    private static int skipCrlf(byte[] b, int i) {
        return i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n' ? i + 2 : i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON and small helpers ----

    private static String userJson(User u) {
        return "{\"id\":" + u.id + ",\"name\":" + str(u.name) + ",\"email\":" + str(u.email)
                + ",\"email_verified_at\":" + str(u.emailVerifiedAt) + ",\"vip_level\":0,\"vip_expiration_date\":null}";
    }

    private static String invalid(Map<String, String> errors) {
        StringBuilder sb = new StringBuilder("{\"message\":\"The given data was invalid.\",\"errors\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : errors.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(str(e.getKey())).append(":[").append(str(e.getValue())).append(']');
        }
        return sb.append("}}").toString();
    }

    private static String obj(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return obj(m);
    }

    private static String obj(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(str(e.getKey())).append(':').append(str(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String str(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> { if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c); }
            }
        }
        return sb.append('"').toString();
    }

    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC).format(Instant.now());
    }

    /** A host's synced_at, as the app parses it (ConnectToPCActivity: "yyyy-MM-dd HH:mm:ss" in UTC). */
    private static String synced() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT).withZone(ZoneOffset.UTC).format(Instant.now());
    }

    static String sha1Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int port = 8080;
        File data = null;
        List<String[]> newUsers = new ArrayList<>(), newHosts = new ArrayList<>();
        String syncServer = null;
        Integer freeLimit = null;
        Long ttl = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--bind" -> { bind = v; i++; }
                case "--port" -> { port = Integer.parseInt(v); i++; }
                case "--data" -> { data = new File(v); i++; }
                case "--user" -> { newUsers.add(v.split(":", 3)); i++; }
                case "--host" -> { newHosts.add(v.split(":", 3)); i++; }
                case "--sync-server" -> { syncServer = v; i++; }
                case "--free-limit" -> { freeLimit = Integer.parseInt(v); i++; }
                case "--token-ttl" -> { ttl = Long.parseLong(v); i++; }
                default -> {
                    System.err.println("usage: java stubs/cloud/CloudStandIn.java [--bind 127.0.0.1] [--port 8080] [--data DIR]"
                            + " [--user EMAIL:PASSWORD[:NAME]]... [--host EMAIL:HOST_ID:ALIAS]... [--sync-server 127.0.0.1:8443]"
                            + " [--free-limit N] [--token-ttl SECONDS]");
                    System.exit(2);
                }
            }
        }
        CloudStandIn cloud = start(bind, port, data, System.out);
        if (freeLimit != null) cloud.freeLayoutLimit = freeLimit;
        if (ttl != null) cloud.tokenTtlSeconds = ttl;
        if (syncServer != null) cloud.syncServer = syncServer;
        for (String[] u : newUsers) {
            if (u.length < 2) throw new IllegalArgumentException("--user EMAIL:PASSWORD[:NAME]");
            cloud.addUser(u[0], u[1], u.length > 2 ? u[2] : u[0].replaceAll("@.*", ""));
        }
        for (String[] h : newHosts) {
            if (h.length < 3) throw new IllegalArgumentException("--host EMAIL:HOST_ID:ALIAS");
            cloud.addHost(h[0], h[1], h[2]);
        }
        System.out.println("cloud stand-in at " + cloud.url() + ", data " + cloud.dataDir().getAbsolutePath()
                + ", users " + newUsers.size() + ", hosts " + newHosts.size() + " (sync server " + cloud.syncServer + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::close));
        Thread.currentThread().join();
    }
}
