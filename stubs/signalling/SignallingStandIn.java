// Stand-in for the vendor's signalling server that sets up the RTC link to a PC of the user's account: an outside
// service, not rebuilt. The app's PeerConnectionClient opens wss://<the host's sync_server> and sends JSON: its offer
// {"type":"offer","sdp":...} and candidates {"sdpMid","sdpMLineIndex","candidate"}, each with "rtcMsgId" and
// "targetHostId". This stand-in hands them to the PC stand-in in the PC's own RTC commands on its UDP 28451
// (33 01 offer, 33 03 candidate, as the app does over a direct link), and hands back what the PC sends: its acks as
// {"receivedMsg":id} and its answer (33 02, acked here) as {"type":"answer","sdp":...}.
// TLS on loopback with a self-signed certificate made at start by the JDK's keytool; the certificate is written to a
// trust store (PKCS12, password "signalling") that the JVM the stand-in runs in is told to trust (tests start it
// in-process); an app in another JVM trusts it with the -Djavax.net.ssl.trustStore* options printed at start.
// Run: java stubs/signalling/SignallingStandIn.java [--bind 127.0.0.1] [--port 8443] [--pc 127.0.0.2] [--trust FILE]
package stubs.signalling;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class SignallingStandIn implements Closeable {
    private static final char[] PASSWORD = "signalling".toCharArray();
    private static final String[] TYPES = {"offer", "pranswer", "answer"};   // SessionDescription.Type, in order

    private final SSLServerSocket server;
    private final InetSocketAddress pc;
    private final File trustStore;
    private final PrintStream logOut;
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());

    private SignallingStandIn(String bind, int port, String pcAddress, File trust, PrintStream log) throws Exception {
        InetAddress address = InetAddress.getByName(bind);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only: " + bind);
        pc = new InetSocketAddress(InetAddress.getByName(pcAddress), 28451);
        logOut = log;
        File dir = Files.createTempDirectory("signalling").toFile(), keys = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "signalling", "-keyalg", "EC", "-dname", "CN=Signalling stand-in", "-validity", "365",
                "-ext", "SAN=ip:" + address.getHostAddress() + ",dns:localhost", "-keystore", keys.getPath(),
                "-storetype", "PKCS12", "-storepass", "signalling", "-keypass", "signalling").redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + said);
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { key.load(in, PASSWORD); }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("signalling", key.getCertificate("signalling"));
        trustStore = trust != null ? trust : new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) { trusted.store(out, PASSWORD); }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "signalling");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, address);
        thread("signalling", this::acceptLoop);
    }

    /** Listens on bind:port (0 = any free port) and hands the app's offers to the PC stand-in on pcAddress. */
    public static SignallingStandIn start(String bind, int port, String pcAddress, PrintStream log) throws Exception {
        return new SignallingStandIn(bind, port, pcAddress, null, log);
    }

    /** Host and port, as the account's host list gives them (sync_server). */
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (open) { for (Closeable c : open) try { c.close(); } catch (IOException ignored) { } }
    }

    private void log(String line) {
        if (logOut != null) logOut.println(line);
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                thread("signalling-session", () -> session(s));
            } catch (IOException e) {
                if (!server.isClosed()) log("accept failed " + e);
            }
        }
    }

    // ---- one app's websocket (RFC 6455): the upgrade, then text frames each way ----

    private void session(Socket socket) {
        try (socket; DatagramSocket udp = new DatagramSocket(new InetSocketAddress(server.getInetAddress(), 0))) {
            open.add(udp);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String request = line(in), key = null;
            for (String h; !(h = line(in)).isEmpty(); )
                if (h.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18)) key = h.substring(18).trim();
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                log("no websocket: " + request);
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            log("open " + socket.getRemoteSocketAddress() + " " + request);
            thread("signalling-pc", () -> fromPc(udp, out));
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long n = b1 & 0x7F;
                if (n == 126) n = in.readUnsignedShort();
                else if (n == 127) n = in.readLong();
                byte[] mask = new byte[4], data = new byte[(int) n];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                in.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                int op = b0 & 0x0F;
                if (op == 8) { frame(out, 8, data); break; }
                if (op == 9) frame(out, 10, data);
                if (op == 1) fromApp(new String(data, StandardCharsets.UTF_8), udp);
            }
            log("closed " + socket.getRemoteSocketAddress());
        } catch (Exception e) {
            if (!server.isClosed()) log("session ended " + e);
        }
    }

    /** One line of the HTTP upgrade request, without its CRLF. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** A server frame: final, unmasked. */
    private static void frame(OutputStream out, int op, byte[] data) throws IOException {
        synchronized (out) {
            out.write(0x80 | op);
            if (data.length < 126) out.write(data.length);
            else if (data.length < 65536) out.write(new byte[]{126, (byte) (data.length >> 8), (byte) data.length});
            else out.write(ByteBuffer.allocate(9).put((byte) 127).putLong(data.length).array());
            out.write(data);
            out.flush();
        }
    }

    /** The app's message, handed to the PC in its RTC command with the app's rtcMsgId as the command's id. */
    private void fromApp(String text, DatagramSocket udp) throws IOException {
        Map<String, String> m = members(text);
        int id = Integer.parseInt(m.getOrDefault("rtcMsgId", "0"));
        ByteBuffer b;
        if (m.containsKey("type") && m.containsKey("sdp")) {
            byte[] sdp = m.get("sdp").getBytes(StandardCharsets.US_ASCII);
            b = ByteBuffer.allocate(11 + sdp.length).put((byte) 0x33).put((byte) 1).putInt(id)
                    .put((byte) Arrays.asList(TYPES).indexOf(m.get("type"))).putInt(sdp.length).put(sdp);
            log(m.get("type") + " id=" + id + " host=" + m.get("targetHostId") + " to " + pc);
        } else if (m.containsKey("candidate")) {
            byte[] mid = m.getOrDefault("sdpMid", "").getBytes(StandardCharsets.US_ASCII), c = m.get("candidate").getBytes(StandardCharsets.US_ASCII);
            b = ByteBuffer.allocate(18 + mid.length + c.length).put((byte) 0x33).put((byte) 3).putInt(id)
                    .putInt(Integer.parseInt(m.getOrDefault("sdpMLineIndex", "0"))).putInt(mid.length).put(mid).putInt(c.length).put(c);
            log("candidate id=" + id + " host=" + m.get("targetHostId") + " " + m.get("candidate"));
        } else {
            log("unknown " + text);
            return;
        }
        udp.send(new DatagramPacket(b.array(), b.capacity(), pc));
    }

    /** What the PC sends back on the session's UDP socket: acks of the app's messages, and its answer (acked here). */
    private void fromPc(DatagramSocket udp, OutputStream out) {
        Set<Integer> answered = new HashSet<>();
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                ByteBuffer d = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                if (p.getLength() < 6 || d.get() != 0x33) continue;
                int cmd = d.get(), id = d.getInt();
                if (cmd == 4) {
                    frame(out, 1, ("{\"receivedMsg\":" + id + "}").getBytes(StandardCharsets.UTF_8));
                } else if (cmd == 2 && p.getLength() >= 11) {
                    udp.send(new DatagramPacket(new byte[]{0x33, 4, buf[2], buf[3], buf[4], buf[5]}, 6, p.getSocketAddress()));
                    int type = d.get(), n = Math.min(d.getInt(), d.remaining());
                    if (!answered.add(id)) continue;
                    String sdp = new String(buf, 11, n, StandardCharsets.US_ASCII);
                    log(TYPES[type] + " id=" + id + " from " + p.getSocketAddress());
                    frame(out, 1, ("{\"type\":" + str(TYPES[type]) + ",\"sdp\":" + str(sdp) + "}").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (!udp.isClosed()) log("pc reply failed " + e);
            }
        }
    }

    // ---- JSON: the app's messages are flat objects of strings and numbers ----

    /** The members of a flat JSON object, each value as its text. */
    static Map<String, String> members(String s) {
        Map<String, String> m = new HashMap<>();
        int i = skip(s, s.indexOf('{') + 1);
        while (i < s.length() && s.charAt(i) != '}') {
            StringBuilder key = new StringBuilder(), value = new StringBuilder();
            i = skip(s, skip(s, string(s, i, key)) + 1);
            if (s.charAt(i) == '"') i = string(s, i, value);
            else for (; ",} \t\r\n".indexOf(s.charAt(i)) < 0; i++) value.append(s.charAt(i));
            m.put(key.toString(), value.toString());
            i = skip(s, i);
            if (s.charAt(i) == ',') i = skip(s, i + 1);
        }
        return m;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** Reads the JSON string that starts at s[i] into out; returns the index after its closing quote. */
    private static int string(String s, int i, StringBuilder out) {
        for (i++; s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                switch (c) {
                    case 'n' -> c = '\n';
                    case 'r' -> c = '\r';
                    case 't' -> c = '\t';
                    case 'b' -> c = '\b';
                    case 'f' -> c = '\f';
                    case 'u' -> { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                    default -> { }
                }
            }
            out.append(c);
        }
        return i + 1;
    }

    static String str(String s) {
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

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1", pcAddress = "127.0.0.2";
        int port = 8443;
        File trust = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--bind" -> { bind = v; i++; }
                case "--port" -> { port = Integer.parseInt(v); i++; }
                case "--pc" -> { pcAddress = v; i++; }
                case "--trust" -> { trust = new File(v); i++; }
                default -> {
                    System.err.println("usage: java stubs/signalling/SignallingStandIn.java [--bind 127.0.0.1] [--port 8443]"
                            + " [--pc 127.0.0.2] [--trust FILE]");
                    System.exit(a.equals("--help") ? 0 : 2);
                }
            }
        }
        SignallingStandIn signalling = new SignallingStandIn(bind, port, pcAddress, trust, System.out);
        System.out.println("signalling stand-in at wss://" + signalling.address() + ", PC " + signalling.pc
                + "; an app in another JVM trusts it with -Djavax.net.ssl.trustStore=" + signalling.trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=signalling -Djavax.net.ssl.trustStoreType=PKCS12");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { signalling.close(); } catch (IOException ignored) { } }));
        Thread.currentThread().join();
    }
}
