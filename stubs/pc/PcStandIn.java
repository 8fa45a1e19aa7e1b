// Stand-in for the desktop companion program ("PC server") that the app remote-controls: a host program
// outside the project, not rebuilt. It answers discovery and the connect handshake on UDP 28451, takes photo
// uploads on TCP 28452, answers a few queries (game center, camera, volume) and logs every packet it receives.
// Loopback only. Run: java stubs/pc/PcStandIn.java [--bind 127.0.0.2] [--name N] [--log FILE] [--out DIR] ...
package stubs.pc;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PcStandIn implements Closeable {
    public static final int UDP_PORT = 28451, TCP_PORT = 28452;

    /** Handles one datagram whose first byte is the table key; log with pc.log, answer with pc.reply. */
    public interface Handler { void handle(PcStandIn pc, byte[] d, InetSocketAddress from) throws IOException; }

    /** Packet handlers keyed by the unsigned first byte (-1 = empty datagram). Add entries for new requests. */
    public final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    public volatile String name = "Stand-in PC";
    public volatile int secureType = 0;           // 0 allow any, 1 need confirm (confirmed at once), 2 password, 3 block
    public volatile String password = null;       // checked against the token of a `11` connect when secureType 2
    public volatile int versionCode = 8;
    public volatile String hardwareId = "5374616e642d696e2050432000000001";   // 32 ASCII chars
    public volatile int handshakePort = UDP_PORT; // discovery/connect replies also go here if the source port differs (0 = off)
    public volatile float volume = 0.5f;
    public volatile int xboxCount, dinputCount, profileX360 = 1, profileDinput = 1;

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final File outDir;
    private final PrintStream logOut;
    private final List<String> lines = new ArrayList<>();
    private volatile boolean closed;

    private PcStandIn(String bind, PrintStream log, File outDir) throws IOException {
        InetAddress addr = InetAddress.getByName(bind);
        if (!addr.isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only: " + bind);
        this.logOut = log;
        this.outDir = outDir;
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(addr, UDP_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(addr, TCP_PORT));
        installHandlers();
        gameUdp = new DatagramSocket(null);
        gameUdp.setReuseAddress(true);
        gameUdp.bind(new InetSocketAddress(addr, GAME_PORT));
        thread("pc-game", this::gameLoop);
        thread("pc-udp", this::udpLoop);
        thread("pc-tcp", this::tcpLoop);
        startTools(addr);
    }

    public static PcStandIn start(String bindAddress, PrintStream log, File sharedFolder) throws IOException {
        return new PcStandIn(bindAddress, log, sharedFolder);
    }

    public static PcStandIn start(String bindAddress, Path logFile, File sharedFolder) throws IOException {
        return start(bindAddress, new PrintStream(new FileOutputStream(logFile.toFile(), true), true, "UTF-8"), sharedFolder);
    }

    /** Snapshot of the log lines so far (one per received packet / upload). */
    public List<String> lines() { synchronized (lines) { return new ArrayList<>(lines); } }

    public void clearLines() { synchronized (lines) { lines.clear(); } }

    /** Waits up to timeoutMs for a line starting with prefix; returns it, or null on timeout. */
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

    public void log(String line) {
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
        if (logOut != null) logOut.println(line);
    }

    /** Sends bytes from the stand-in's 28451 socket to a loopback address. */
    public void reply(InetSocketAddress to, byte... data) throws IOException {
        if (to.getAddress().isLoopbackAddress()) udp.send(new DatagramPacket(data, data.length, to));
    }

    /** Handshake-type reply: to the source, and also to handshakePort of the same address (the old client reads there). */
    public void replyHandshake(InetSocketAddress to, byte... data) throws IOException {
        reply(to, data);
        if (handshakePort > 0 && to.getPort() != handshakePort) reply(new InetSocketAddress(to.getAddress(), handshakePort), data);
    }

    /** Host-info packet parsed by app.connection.ServerInfo: 05 secureType nameLen name(UTF-16LE) version(BE) hwId[32]. */
    public byte[] hostInfo() {
        byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] hw = Arrays.copyOf((hardwareId + " ".repeat(32)).substring(0, 32).getBytes(StandardCharsets.US_ASCII), 32);
        ByteBuffer b = ByteBuffer.allocate(3 + n.length + 4 + 32);
        b.put((byte) 5).put((byte) secureType).put((byte) n.length).put(n).putInt(versionCode).put(hw);
        return b.array();
    }

    /** Unsolicited announcement (what the app's listen-only discovery loop waits for). */
    public void announce(InetSocketAddress to) throws IOException { reply(to, hostInfo()); }

    @Override public void close() {
        closed = true;
        udp.close();
        gameUdp.close();
        for (Closeable c : toolSockets) try { c.close(); } catch (IOException ignored) { }
        try { tcp.close(); } catch (IOException ignored) { }
    }

    private static void thread(String n, Runnable r) { Thread t = new Thread(r, n); t.setDaemon(true); t.start(); }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { udp.receive(p); } catch (IOException e) { if (closed) return; continue; }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            if (!from.getAddress().isLoopbackAddress()) continue;
            Handler h = handlers.get(d.length == 0 ? -1 : d[0] & 0xFF);
            try {
                if (h != null) h.handle(this, d, from);
                else log("unknown type=0x" + String.format("%02x", d[0] & 0xFF) + " hex=" + hex(d, 0, d.length));
            } catch (Exception e) {
                log("error " + e + " hex=" + hex(d, 0, d.length));
            }
        }
    }

    private void tcpLoop() {
        while (!closed) {
            try (Socket s = tcp.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                byte[] nb = new byte[in.readInt()];
                in.readFully(nb);
                String fn = Paths.get(new String(nb, StandardCharsets.UTF_16).replace('\\', '/')).getFileName().toString();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String where = "-";
                if (outDir != null) {
                    outDir.mkdirs();
                    File f = new File(outDir, fn);
                    Files.write(f.toPath(), body);
                    where = f.getPath();
                }
                log("upload name=" + fn + " size=" + body.length + " saved=" + where);
            } catch (IOException e) {
                if (closed) return;
                log("upload error " + e);
            }
        }
    }

    // ---- packet decoders -------------------------------------------------------------------------------------

    private void installHandlers() {
        handlers.put(0x10, (pc, d, from) -> {   // discovery 10 01 id[8]
            log("discover id=" + hex(d, 2, d.length) + " from=" + from.getPort());
            replyHandshake(from, hostInfo());
        });
        Handler connect = (pc, d, from) -> {    // 12/11 01 id[8] nameLen name verLen ver osLen os [tokenLen token]; 25 01 stealth
            int t = d[0] & 0xFF;
            String desc = "stealth";
            String token = null;
            if (t != 0x25) {
                int o = 10;
                String cn = new String(d, o + 1, d[o] & 0xFF, StandardCharsets.UTF_16); o += 1 + (d[o] & 0xFF);
                String ver = new String(d, o + 1, d[o] & 0xFF, StandardCharsets.US_ASCII); o += 1 + (d[o] & 0xFF);
                String os = new String(d, o + 1, d[o] & 0xFF, StandardCharsets.US_ASCII); o += 1 + (d[o] & 0xFF);
                if (t == 0x11 && o < d.length) token = new String(d, o + 1, d[o] & 0xFF, StandardCharsets.US_ASCII);
                desc = "name=\"" + cn + "\" version=" + ver + " os=" + os + " id=" + hex(d, 2, 10) + (t == 0x11 ? " token=yes" : "");
            }
            int r = 6;
            if (secureType == 3) r = 0x0B;
            else if (secureType == 2) r = token == null ? 7 : token.equals(password) ? 6 : 0x0D;
            log("connect " + desc + " reply=0x" + String.format("%02x", r));
            replyHandshake(from, (byte) r);
        };
        handlers.put(0x12, connect);
        handlers.put(0x11, connect);
        handlers.put(0x25, connect);
        handlers.put(0x27, (pc, d, from) -> { log("upload-request"); reply(from, (byte) 0x7F); });
        handlers.put(0x02, (pc, d, from) -> log("mouse buttons=" + u(d, 1) + " dx=" + d[2] + " dy=" + d[3] + " wheel=" + d[4]));
        handlers.put(0x03, (pc, d, from) -> {
            StringBuilder k = new StringBuilder();
            for (int i = 3; i < d.length; i++) if (d[i] != 0) k.append(k.length() == 0 ? "" : ",").append(String.format("0x%02x", d[i] & 0xFF));
            log("keyboard mods=" + String.format("0x%02x", u(d, 1)) + " keys=" + (k.length() == 0 ? "none" : k));
        });
        handlers.put(0x20, (pc, d, from) -> {  // 20 len4 body [00 00]
            int end = d.length;
            while (end > 5 && d[end - 1] == 0 && d[end - 2] == 0 && (end - 5) % 2 == 0) end -= 2;
            log("text total=" + hex(d, 1, 5) + " chunk=\"" + new String(d, 5, end - 5, StandardCharsets.UTF_16LE) + "\"");
        });
        handlers.put(0x06, (pc, d, from) -> log("pointer mode=" + u(d, 1) + " sub=" + u(d, 2)
                + " x=" + ((u(d, 3) << 8) | u(d, 4)) + " y=" + ((u(d, 5) << 8) | u(d, 6))));
        handlers.put(0x0B, (pc, d, from) -> log("quit"));
        handlers.put(0x0D, (pc, d, from) -> log("consumer media=" + String.format("0x%02x", u(d, 1)) + " launch=" + String.format("0x%02x", u(d, 2))));
        handlers.put(0x0F, (pc, d, from) -> log("helper key=" + u(d, 1)));
        handlers.put(0x30, (pc, d, from) -> log("x360 slot=" + u(d, 1) + " buttons=" + String.format("0x%04x", le16u(d, 3))
                + " lt=" + u(d, 5) + " rt=" + u(d, 6) + " lx=" + le16(d, 7) + " ly=" + le16(d, 9) + " rx=" + le16(d, 11) + " ry=" + le16(d, 13)));
        handlers.put(0x32, (pc, d, from) -> log("joystick slot=" + u(d, 1) + " pov=" + String.format("0x%02x", u(d, 3))
                + " buttons=" + String.format("0x%08x", (le16u(d, 6) << 16) | le16u(d, 4)) + " x=" + le16(d, 8) + " y=" + le16(d, 10)
                + " rx=" + le16(d, 12) + " ry=" + le16(d, 14) + " z=" + le16(d, 16) + " rz=" + le16(d, 18)
                + " slider=" + le16(d, 20) + " dial=" + le16(d, 22)));
        handlers.put(0x05, (pc, d, from) -> log("joystick-compact pov=" + String.format("0x%02x", u(d, 1))
                + " buttons=" + String.format("0x%04x", le16u(d, 2)) + " z=" + u(d, 4) + " rz=" + u(d, 5)
                + " x=" + le16(d, 6) + " y=" + le16(d, 8) + " rx=" + le16(d, 10) + " ry=" + le16(d, 12)));
        handlers.put(0x21, (pc, d, from) -> {  // camera: 21 sub value; 8 count, 9 name, 10 select are queries
            int sub = u(d, 1), v = d.length > 2 ? d[2] : 0;
            log("camera sub=" + sub + " value=" + v);
            if (sub == 8) reply(from, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1).array());
            else if (sub == 9) reply(from, ("Stand-in Camera " + v).getBytes(StandardCharsets.UTF_16LE));
            else if (sub == 10) reply(from, (byte) 1);
        });
        handlers.put(0x22, (pc, d, from) -> {  // volume: 22 00 get -> float LE; 22 01 f32BE set
            if (u(d, 1) == 1) { volume = ByteBuffer.wrap(d, 2, 4).getFloat(); log("volume set=" + volume); }
            else { log("volume get=" + volume); reply(from, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(volume).array()); }
        });
        handlers.put(0x24, (pc, d, from) -> log("open len=" + (d.length - 5) + " text=\"" + str(d, 5, d.length) + "\""));
        handlers.put(0x14, (pc, d, from) -> log("touch count=" + u(d, 1) + " hex=" + hex(d, 2, d.length)));
        handlers.put(0x33, (pc, d, from) -> log("rtc ignored cmd=" + u(d, 1) + " len=" + d.length));
        handlers.put(0x7F, (pc, d, from) -> {  // "sure" send: 7F payload, acknowledged with 7F
            if (u(d, 1) == 40 && d.length >= 13) { cameraStart(d, from); return; }
            if (u(d, 1) == 40) cameraTarget = null;
            log("sure type=0x" + String.format("%02x", u(d, 1)) + " hex=" + hex(d, 1, d.length));
            reply(from, (byte) 0x7F);
        });
        Handler game = (pc, d, from) -> {      // game center (DeviceManager): 31 op ...
            int op = d.length > 1 ? u(d, 1) : 3;
            if (op == 0 || op == 1) {
                int n = u(d, 2), dx = 0, dd = 0;
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < n && 4 + 2 * i < d.length; i++) {
                    int kind = u(d, 3 + 2 * i);
                    s.append(' ').append(kind).append(':').append(u(d, 4 + 2 * i));
                    if (kind == 3) dx++; else if (kind == 2) dd++;
                }
                if (op == 0) { xboxCount = dx; dinputCount = dd; }
                else { xboxCount = Math.max(0, xboxCount - dx); dinputCount = Math.max(0, dinputCount - dd); }
                log("gamecenter " + (op == 0 ? "plug" : "unplug") + " n=" + n + s);
                reply(from, (byte) 2, (byte) 0, (byte) xboxCount, (byte) 0, (byte) 0, (byte) dinputCount);
            } else if (op == 2) {
                log("gamecenter list x360=" + xboxCount + " dinput=" + dinputCount);
                reply(from, (byte) 2, (byte) 0, (byte) xboxCount, (byte) 0, (byte) 0, (byte) dinputCount);
            } else if (op == 3 && d.length >= 5 && d[2] == 1) {
                profileX360 = u(d, 3); profileDinput = u(d, 4);
                log("gamecenter set-profile x360=" + profileX360 + " dinput=" + profileDinput);
                reply(from, (byte) 4, (byte) 1);
            } else {
                log("gamecenter get-profile" + (d.length == 0 ? " (empty datagram)" : ""));
                reply(from, (byte) 3, (byte) profileX360, (byte) profileDinput);
            }
        };
        handlers.put(0x31, game);
        handlers.put(-1, game);                 // DeviceManager.getProfile writes an empty request
    }

    // ---- game center on UDP 28459 (game/devices/GameDeviceViewModel): replies repeat the request's first two bytes
    // 31 04 -> 31 04 n (id groupId groupLen group nameLen name)*n, texts UTF-16LE; 31 05 id kind player -> 31 05 ok;
    // 31 06 id -> 31 06 ok (only after a controller was added to that device).
    public static final int GAME_PORT = 28459;

    /** A game device the PC offers; its index in gameDevices is its id. */
    public static final class GameEntry {
        public final int groupId;
        public final String groupName, name;
        public GameEntry(int groupId, String groupName, String name) { this.groupId = groupId; this.groupName = groupName; this.name = name; }
    }

    /** The game devices listed to the phone (replace or edit to configure). */
    public final List<GameEntry> gameDevices = new CopyOnWriteArrayList<>(Arrays.asList(
            new GameEntry(0, "Emulators", "Arcade Emulator"), new GameEntry(0, "Emulators", "Console Emulator"),
            new GameEntry(1, "PC games", "Racing Demo"), new GameEntry(1, "PC games", "Platformer Demo")));
    public volatile int controllerDevice = -1, startedDevice = -1;
    private final DatagramSocket gameUdp;

    private void gameLoop() {
        byte[] buf = new byte[2048];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { gameUdp.receive(p); } catch (IOException e) { if (closed) return; continue; }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            if (!from.getAddress().isLoopbackAddress()) continue;
            try {
                byte[] r = gameCenter(d);
                if (r != null) gameUdp.send(new DatagramPacket(r, r.length, from));
            } catch (Exception e) {
                log("gamecenter error " + e + " hex=" + hex(d, 0, d.length));
            }
        }
    }

    private byte[] gameCenter(byte[] d) {
        int op = u(d, 1), id = u(d, 2);
        List<GameEntry> games = new ArrayList<>(gameDevices);
        String game = id < games.size() ? "\"" + games.get(id).name + "\"" : "unknown";
        if (u(d, 0) == 0x31 && op == 4) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x31); b.write(4); b.write(games.size());
            for (int i = 0; i < games.size(); i++) {
                byte[] g = games.get(i).groupName.getBytes(StandardCharsets.UTF_16LE), n = games.get(i).name.getBytes(StandardCharsets.UTF_16LE);
                b.write(i); b.write(games.get(i).groupId);
                b.write(g.length); b.write(g, 0, g.length);
                b.write(n.length); b.write(n, 0, n.length);
            }
            log("gamecenter devices n=" + games.size());
            return b.toByteArray();
        } else if (u(d, 0) == 0x31 && op == 5) {
            boolean ok = id < games.size();
            if (ok) controllerDevice = id;
            log((ok ? "controller added" : "controller refused") + " device=" + id + " game=" + game + " kind=" + u(d, 3) + " player=" + u(d, 4));
            return new byte[]{0x31, 5, (byte) (ok ? 1 : 0)};
        } else if (u(d, 0) == 0x31 && op == 6) {
            boolean ok = id < games.size() && controllerDevice == id;
            if (ok) startedDevice = id;
            log((ok ? "game started" : "game refused") + " device=" + id + " game=" + game);
            return new byte[]{0x31, 6, (byte) (ok ? 1 : 0)};
        }
        log("gamecenter unknown hex=" + hex(d, 0, d.length));
        return null;
    }

    // ---- utility tools (notes utility-tools.md section 6): UDP 28454 session channel (0 video URL, 1 photo, 2 screen,
    // 4 paint, 5 microphone config, 3 stop), UDP 28455 microphone PCM (written to microphone.wav in the shared folder),
    // UDP 28457 heartbeat echo, TCP 28454 photos (saved to the shared folder), TCP 28455 screen-share H.264 (counted),
    // TCP 28460 paint-board strokes (logged), camera frames to the phone's UDP 28461.
    public static final int SESSION_PORT = 28454, PCM_PORT = 28455, HEART_PORT = 28457, PAINT_PORT = 28460, CAMERA_PORT = 28461;
    /** Datagrams sent to the phone's camera port after a camera request (Annex-B NAL units; replace to send a real stream). */
    public final List<byte[]> cameraFrames = new CopyOnWriteArrayList<>(Arrays.asList(
            new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5},
            new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80},
            new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF}));
    public volatile int cameraStatus = 0;
    private volatile InetSocketAddress cameraTarget;
    private final List<Closeable> toolSockets = new CopyOnWriteArrayList<>();
    private DatagramSocket session, pcm, heart;
    private RandomAccessFile wav;

    private void startTools(InetAddress addr) throws IOException {
        session = udpSocket(addr, SESSION_PORT);
        pcm = udpSocket(addr, PCM_PORT);
        heart = udpSocket(addr, HEART_PORT);
        ServerSocket photo = tcpSocket(addr, SESSION_PORT), screen = tcpSocket(addr, PCM_PORT), paint = tcpSocket(addr, PAINT_PORT);
        thread("pc-session", () -> datagrams(session, this::sessionPacket));
        thread("pc-pcm", () -> datagrams(pcm, (d, from) -> pcmPacket(d)));
        thread("pc-heart", () -> datagrams(heart, (d, from) -> heart.send(new DatagramPacket(new byte[]{-1}, 1, from))));
        thread("pc-photo", () -> accept(photo, this::photoStream));
        thread("pc-screen", () -> accept(screen, in -> {
            long n = 0;
            for (int r; (r = in.read(new byte[65536])) > 0; ) n += r;
            log("screen-share bytes=" + n);
        }));
        thread("pc-paint", () -> accept(paint, this::paintStream));
    }

    private DatagramSocket udpSocket(InetAddress addr, int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(addr, port));
        toolSockets.add(s);
        return s;
    }

    private ServerSocket tcpSocket(InetAddress addr, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(addr, port));
        toolSockets.add(s);
        return s;
    }

    private interface Datagram { void handle(byte[] d, InetSocketAddress from) throws IOException; }
    private interface Stream { void handle(DataInputStream in, DataOutputStream out) throws IOException; }
    private interface Input { void handle(DataInputStream in) throws IOException; }

    private void datagrams(DatagramSocket s, Datagram h) {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { s.receive(p); } catch (IOException e) { if (closed) return; continue; }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            try { h.handle(d, (InetSocketAddress) p.getSocketAddress()); } catch (Exception e) { log("error " + e + " hex=" + hex(d, 0, d.length)); }
        }
    }

    private void accept(ServerSocket ss, Input h) { accept(ss, (in, out) -> h.handle(in)); }

    private void accept(ServerSocket ss, Stream h) {
        while (!closed) {
            try (Socket s = ss.accept(); DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                h.handle(in, new DataOutputStream(s.getOutputStream()));
            } catch (EOFException e) {
                // the phone closed the stream
            } catch (IOException e) {
                if (closed) return;
                log("tool stream error " + e);
            }
        }
    }

    /** Session channel: a sure-send (7F payload) or a verdict (payload); both are acknowledged with 7F. */
    private void sessionPacket(byte[] d, InetSocketAddress from) throws IOException {
        session.send(new DatagramPacket(new byte[]{0x7F}, 1, from));
        if (d.length > 1 && (d[0] & 0xFF) == 0x7F) d = Arrays.copyOfRange(d, 1, d.length);
        int t = u(d, 0);
        if (t == 5) {
            int rate = ByteBuffer.wrap(d, 1, 12).getInt(), size = ByteBuffer.wrap(d, 5, 8).getInt(), ch = ByteBuffer.wrap(d, 9, 4).getInt();
            synchronized (this) {
                if (wav != null) wav.close();
                File f = new File(outDir, "microphone.wav");
                outDir.mkdirs();
                wav = new RandomAccessFile(f, "rw");
                wav.setLength(0);
                ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(16).putShort((short) 1).putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2))
                        .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
                wav.write(h.array());
            }
            log("microphone start rate=" + rate + " buffer=" + size + " channels=" + ch);
        } else if (t == 3) {
            long n = -1;
            synchronized (this) { if (wav != null) { n = wav.length() - 44; wav.close(); wav = null; } }
            log("session stop" + (n >= 0 ? " microphone bytes=" + n : ""));
        } else if (t == 0 && u(d, 1) == 0 && d.length >= 6) {
            String url = new String(d, 6, Math.min(ByteBuffer.wrap(d, 2, 4).getInt(), d.length - 6), StandardCharsets.UTF_16);
            log("video url=" + url);
            thread("pc-ftp", () -> ftpFetch(url));
        } else if (t == 0) {
            log("video control op=" + u(d, 1) + (d.length >= 6 ? " value=" + ByteBuffer.wrap(d, 2, 4).getInt() : ""));
        } else {
            log("session open kind=" + t + " hex=" + hex(d, 0, d.length));
        }
    }

    private synchronized void pcmPacket(byte[] d) throws IOException {
        if (wav == null) return;
        wav.seek(wav.length());
        wav.write(d);
        long data = wav.length() - 44;
        wav.seek(4);
        wav.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (data + 36)).array());
        wav.seek(40);
        wav.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) data).array());
    }

    /** Photos on TCP 28454: 0 page [id8 orient4]; 1 project [id8 orient4]; 2 save [nameLen4 name(UTF-16) id8 orient4];
     *  after a 1 or 2 the stand-in answers 1 and reads size8 extLen2 ext(UTF-16BE) bytes[size]. */
    private void photoStream(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            int t = in.readUnsignedByte();
            String name = null;
            if (t == 2) { byte[] n = new byte[in.readInt()]; in.readFully(n); name = new String(n, StandardCharsets.UTF_16); }
            long id = in.readLong();
            int orient = in.readInt();
            if (t == 0) { log("photo page id=" + id + " orientation=" + orient); continue; }
            out.write(1);
            out.flush();
            long size = in.readLong();
            byte[] ext = new byte[in.readUnsignedShort()];
            in.readFully(ext);
            byte[] body = new byte[(int) size];
            in.readFully(body);
            String fn = name != null ? Paths.get(name.replace('\\', '/')).getFileName().toString()
                    : "projected-" + id + "." + new String(ext, StandardCharsets.UTF_16BE);
            outDir.mkdirs();
            File f = new File(outDir, fn);
            Files.write(f.toPath(), body);
            log("photo " + (t == 1 ? "project" : "save") + " id=" + id + " orientation=" + orient + " size=" + size + " saved=" + f.getPath());
        }
    }

    /** Paint board on TCP 28460: the board dump (no paths), then opcodes 0 pen-down, 1 line-to, 2 close, 3 clear, 4 background. */
    private void paintStream(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeInt(0);
        out.flush();
        while (true) {
            int op = in.readUnsignedByte();
            if (op == 0) log("paint down size=" + in.readFloat() + " color=" + String.format("0x%08x", in.readInt()) + " mode=" + in.readInt()
                    + " x=" + in.readFloat() + " y=" + in.readFloat());
            else if (op == 1) log("paint move x=" + in.readFloat() + " y=" + in.readFloat());
            else if (op == 2) log("paint close");
            else if (op == 3) log("paint clear");
            else if (op == 4) log("paint background color=" + String.format("0x%08x", in.readInt()));
            else log("paint unknown op=" + op);
        }
    }

    /** Camera request 7F 28 01 00 01 max32 min32 on the main port: status reply, then the frames to the phone's 28461. */
    private void cameraStart(byte[] d, InetSocketAddress from) throws IOException {
        log("camera-stream start max=" + ByteBuffer.wrap(d, 5, 4).getInt() + " min=" + ByteBuffer.wrap(d, 9, 4).getInt());
        replyHandshake(from, ByteBuffer.allocate(4).putInt(cameraStatus).array());
        if (cameraStatus != 0) return;
        InetSocketAddress to = new InetSocketAddress(from.getAddress(), CAMERA_PORT);
        cameraTarget = to;
        thread("pc-camera", () -> {
            try {
                for (int i = 0; i < 50 && cameraTarget == to && !closed; i++) {
                    for (byte[] f : cameraFrames) udp.send(new DatagramPacket(f, f.length, to));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                if (!closed) log("camera-stream error " + e);
            }
        });
    }

    /** Plain FTP client (passive, binary) for the video URL ftp://user:pass@host:port/path; saves the file in the shared folder. */
    private void ftpFetch(String url) {
        try {
            URI u = new URI(url.trim());
            String[] user = u.getRawUserInfo().split(":", 2);
            try (Socket c = new Socket(u.getHost(), u.getPort() < 0 ? 21 : u.getPort())) {
                c.setSoTimeout(10000);
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                Writer w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
                ftp(r, w, null);
                ftp(r, w, "USER " + URLDecoder.decode(user[0], "UTF-8"));
                ftp(r, w, "PASS " + URLDecoder.decode(user.length > 1 ? user[1] : "", "UTF-8"));
                ftp(r, w, "TYPE I");
                String pasv = ftp(r, w, "PASV");
                String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
                int port = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
                try (Socket data = new Socket(u.getHost(), port)) {
                    String reply = ftp(r, w, "RETR " + u.getPath());
                    if (!reply.startsWith("1")) throw new IOException(reply);
                    String fn = Paths.get(u.getPath()).getFileName().toString();
                    outDir.mkdirs();
                    File f = new File(outDir, fn);
                    long size = Files.copy(data.getInputStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log("video fetched size=" + size + " saved=" + f.getPath());
                }
                ftp(r, w, null);
            }
        } catch (Exception e) {
            log("video fetch error " + e);
        }
    }

    private static String ftp(BufferedReader r, Writer w, String cmd) throws IOException {
        if (cmd != null) { w.write(cmd + "\r\n"); w.flush(); }
        String line = r.readLine();
        while (line != null && line.length() >= 4 && line.charAt(3) == '-') line = r.readLine();
        if (line == null) throw new EOFException("ftp closed");
        if (line.startsWith("4") || line.startsWith("5")) throw new IOException(cmd + ": " + line);
        return line;
    }

    private static int u(byte[] d, int i) { return i < d.length ? d[i] & 0xFF : 0; }
    private static int le16u(byte[] d, int i) { return u(d, i) | (u(d, i + 1) << 8); }
    private static short le16(byte[] d, int i) { return (short) le16u(d, i); }

    static String hex(byte[] d, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < Math.min(to, d.length); i++) s.append(String.format("%02x", d[i] & 0xFF));
        return s.toString();
    }

    /** Text of unknown encoding: UTF-16 with BOM, UTF-16LE when it looks like it, else UTF-8. */
    static String str(byte[] d, int from, int to) {
        to = Math.min(to, d.length);
        if (to <= from) return "";
        Charset cs = StandardCharsets.UTF_8;
        if (to - from >= 2 && ((d[from] & 0xFF) == 0xFE || (d[from] & 0xFF) == 0xFF)) cs = StandardCharsets.UTF_16;
        else if (to - from >= 2 && d[from + 1] == 0) cs = StandardCharsets.UTF_16LE;
        return new String(d, from, to - from, cs).replace("\0", "");
    }

    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.2", log = null, out = System.getProperty("java.io.tmpdir") + "/pc-standin-shared", name = null, pw = null, announce = null;
        Integer secure = null, version = null, hsPort = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--bind": bind = v; i++; break;
                case "--name": name = v; i++; break;
                case "--log": log = v; i++; break;
                case "--out": out = v; i++; break;
                case "--secure": secure = Integer.parseInt(v); i++; break;
                case "--password": pw = v; i++; break;
                case "--version": version = Integer.parseInt(v); i++; break;
                case "--handshake-port": hsPort = Integer.parseInt(v); i++; break;
                case "--announce": announce = v; i++; break;
                default:
                    System.err.println("usage: java stubs/pc/PcStandIn.java [--bind 127.0.0.2] [--name \"Stand-in PC\"] [--log FILE]"
                            + " [--out DIR] [--secure 0|1|2|3] [--password PW] [--version 8] [--handshake-port 28451]"
                            + " [--announce 127.0.0.1:28451]");
                    System.exit(a.equals("--help") ? 0 : 2);
            }
        }
        PrintStream ps = log == null ? System.out : new PrintStream(new FileOutputStream(log, true), true, "UTF-8");
        PcStandIn pc = start(bind, ps, new File(out));
        if (name != null) pc.name = name;
        if (pw != null) { pc.password = pw; pc.secureType = 2; }
        if (secure != null) pc.secureType = secure;
        if (version != null) pc.versionCode = version;
        if (hsPort != null) pc.handshakePort = hsPort;
        System.err.println("PcStandIn \"" + pc.name + "\" on " + bind + " udp " + UDP_PORT + " tcp " + TCP_PORT + ", uploads to " + out);
        Runtime.getRuntime().addShutdownHook(new Thread(pc::close));
        while (true) {
            if (announce != null) {
                int c = announce.lastIndexOf(':');
                pc.announce(new InetSocketAddress(announce.substring(0, c), Integer.parseInt(announce.substring(c + 1))));
            }
            Thread.sleep(1000);
        }
    }
}
