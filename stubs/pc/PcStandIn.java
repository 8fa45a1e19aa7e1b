// Stand-in for the desktop companion program ("PC server") that the app remote-controls: a host program
// outside the project, not rebuilt. It answers discovery and the connect handshake on UDP 28451, takes photo
// uploads on TCP 28452, answers a few queries (game center, camera, volume), answers the app's RTC offer and carries
// its data channel (see the RTC block), and logs every packet it receives.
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
        installRtc();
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
        if (Thread.currentThread() == rtcThread) line = "rtc " + line;
        synchronized (lines) { lines.add(line); lines.notifyAll(); }
        if (logOut != null) logOut.println(line);
    }

    /** Sends bytes from the stand-in's 28451 socket to a loopback address. */
    public void reply(InetSocketAddress to, byte... data) throws IOException {
        if (to.equals(rtcPeer)) { rtcSend(data); return; }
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

    /** Reply read on the phone's listening socket (UDP 28451 of the sender's address), as the camera and volume queries read it. */
    public void replyListener(InetSocketAddress to, byte... data) throws IOException {
        reply(new InetSocketAddress(to.getAddress(), UDP_PORT), data);
    }

    private volatile InetSocketAddress phone;

    /** Rumble report to the last phone that connected, on its listening socket: 30 device left right (motor levels 0-255). */
    public void rumble(int device, int left, int right) throws IOException {
        log("rumble device=" + device + " left=" + left + " right=" + right);
        replyListener(phone, (byte) 0x30, (byte) device, (byte) left, (byte) right);
    }

    /** Unsolicited announcement (what the app's listen-only discovery loop waits for). */
    public void announce(InetSocketAddress to) throws IOException { reply(to, hostInfo()); }

    @Override public void close() {
        closed = true;
        udp.close();
        gameUdp.close();
        rtcUdp.close();
        for (Process p : tasks) p.destroyForcibly();
        try { if (taskTcp != null) taskTcp.close(); } catch (IOException ignored) { }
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
            Socket acc;
            try { acc = tcp.accept(); } catch (IOException e) { if (closed) return; continue; }
            if (fileShare) { thread("pc-files", () -> fileShare(acc)); continue; }
            try (Socket s = acc; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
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
            if (r == 6) phone = from;
            replyHandshake(from, (byte) r);
        };
        handlers.put(0x12, connect);
        handlers.put(0x11, connect);
        handlers.put(0x25, connect);
        handlers.put(0x27, (pc, d, from) -> { fileShare = false; log("upload-request"); replyHandshake(from, (byte) 0x7F); });
        handlers.put(0x0C, (pc, d, from) -> {  // My computer: 0C 03 (LAN) -> 04, then the file protocol on TCP 28452
            fileShare = true;
            log("mycomputer mode=" + u(d, 1));
            replyHandshake(from, (byte) 4);
        });
        handlers.put(0x19, (pc, d, from) -> {  // data cable: 19 len4 UTF-16(BOM) "ftp://user:pass@ip:28456path"
            String url = str(d, 5, d.length);
            log("ftp-address url=" + url);
            thread("pc-ftp", () -> ftpList(url));
        });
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
            if (sub == 8) replyListener(from, ByteBuffer.allocate(4).putInt(1).array());
            else if (sub == 9) replyListener(from, ("Stand-in Camera " + v).getBytes(StandardCharsets.UTF_16LE));
            else if (sub == 10) replyListener(from, (byte) 1);
        });
        handlers.put(0x22, (pc, d, from) -> {  // volume: 22 00 get -> float LE; 22 01 f32BE set
            if (u(d, 1) == 1) { volume = ByteBuffer.wrap(d, 2, 4).getFloat(); log("volume set=" + volume); }
            else { log("volume get=" + volume); replyListener(from, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(volume).array()); }
        });
        handlers.put(0x24, (pc, d, from) -> log("open len=" + (d.length - 5) + " text=\"" + str(d, 5, d.length) + "\""));
        handlers.put(0x14, (pc, d, from) -> log("touch count=" + u(d, 1) + " hex=" + hex(d, 2, d.length)));
        handlers.put(0x7F, (pc, d, from) -> {  // "sure" send: 7F payload, acknowledged with 7F
            if (u(d, 1) == 40 && d.length >= 13) { cameraStart(d, from); return; }
            if (u(d, 1) == 40) cameraTarget = null;
            log("sure type=0x" + String.format("%02x", u(d, 1)) + " hex=" + hex(d, 1, d.length));
            if (u(d, 1) == 35 && d.length == 2) taskManager();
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

    // ---- My computer (core/ui/mycomputer/MyComputerActivity) on TCP 28452 after a 0C request: the shared folder is
    // drive "S:". 00 int32 UTF-16LE path -> int32 n + n 548-byte records; 0B name -> label; 01 path -> size (low dword
    // BE, high dword BE) + bytes; 02 path delete -> 04; 05 old 0000 new rename -> 04; other failures -> 00.
    public static final String DRIVE = "S:";
    private volatile boolean fileShare;

    private File sharedFile(String path) throws IOException {
        if (outDir == null || !path.startsWith(DRIVE)) throw new FileNotFoundException(path);
        File base = outDir.getCanonicalFile(), f = new File(base, path.substring(DRIVE.length()).replace('\\', '/')).getCanonicalFile();
        if (!f.toPath().startsWith(base.toPath())) throw new FileNotFoundException(path);
        return f;
    }

    private static byte[] record(boolean drive, int count, long t, long hi, long lo, String name) {
        ByteBuffer b = ByteBuffer.allocate(548);
        b.putInt(drive ? 1 : 0).putInt(count).putInt((int) t).putInt((int) t).putInt((int) t).putInt((int) hi).putInt((int) lo);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_16LE), 518));
        return b.array();
    }

    private void fileShare(Socket s) {
        try (s; InputStream in = s.getInputStream(); DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                int op = buf[0] & 0xFF;
                String arg = new String(buf, op == 0 ? 5 : 1, Math.max(0, n - (op == 0 ? 5 : 1)), StandardCharsets.UTF_16LE);
                try {
                    if (op == 0 && arg.equals("\\")) {
                        long mb = outDir.getTotalSpace() >> 20, free = outDir.getUsableSpace() >> 20;
                        out.writeInt(1);
                        out.write(record(true, 3, 0, mb, free, DRIVE));
                        log("mycomputer list path=\\ n=1");
                    } else if (op == 0) {
                        File[] fs = sharedFile(arg).listFiles();
                        if (fs == null) fs = new File[0];
                        Arrays.sort(fs);
                        out.writeInt(fs.length);
                        for (File f : fs) out.write(record(false, (f.isDirectory() ? 0x10 : 0) | (f.isHidden() ? 2 : 0),
                                f.lastModified() / 1000, f.length() >>> 32, f.length() & 0xFFFFFFFFL, f.getName()));
                        log("mycomputer list path=" + arg + " n=" + fs.length);
                    } else if (op == 11) {
                        byte[] label = ("Shared (" + arg + ")").getBytes(StandardCharsets.UTF_16LE);
                        out.writeInt(label.length);
                        out.write(label);
                    } else if (op == 1) {
                        byte[] body = Files.readAllBytes(sharedFile(arg).toPath());
                        out.writeInt(body.length);
                        out.writeInt(0);
                        out.write(body);
                        log("mycomputer download path=" + arg + " size=" + body.length);
                    } else if (op == 2) {
                        File f = sharedFile(arg);
                        try (java.util.stream.Stream<Path> w = Files.walk(f.toPath())) {
                            w.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
                        }
                        log("mycomputer delete path=" + arg + " ok=" + !f.exists());
                        out.write(f.exists() ? 0 : 4);
                    } else if (op == 5) {
                        int sep = 1;
                        while (sep + 1 < n && !(buf[sep] == 0 && buf[sep + 1] == 0)) sep += 2;
                        String from = new String(buf, 1, sep - 1, StandardCharsets.UTF_16LE);
                        String to = new String(buf, sep + 2, Math.max(0, n - sep - 2), StandardCharsets.UTF_16LE);
                        boolean ok = !sharedFile(to).exists() && sharedFile(from).renameTo(sharedFile(to));
                        log("mycomputer rename from=" + from + " to=" + to + " ok=" + ok);
                        out.write(ok ? 4 : 0);
                    } else {
                        log("mycomputer op=" + op);
                    }
                } catch (IOException e) {
                    log("mycomputer error op=" + op + " " + e);
                    if (op == 0) out.writeInt(0); else if (op != 1) out.write(0);
                }
                out.flush();
            }
        } catch (IOException e) {
            if (!closed) log("mycomputer closed " + e);
        }
    }

    // ---- Data cable: connects to the phone's FTP server from the address it sends and logs the listing.
    private void ftpList(String url) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("ftp://([^:@]*):([^@]*)@([^:/]+):(\\d+)(.*)").matcher(url);
        if (!m.matches()) { log("ftp error bad url"); return; }
        try {
            InetAddress host = InetAddress.getByName(m.group(3));
            if (!host.isLoopbackAddress()) { log("ftp refused host=" + host); return; }
            int port = Integer.parseInt(m.group(4));
            Socket c = null;
            for (int i = 0; c == null; i++) {
                try { c = new Socket(host, port); } catch (IOException e) { if (i >= 50 || closed) throw e; Thread.sleep(100); }
            }
            try (Socket ctl = c; BufferedReader r = new BufferedReader(new InputStreamReader(ctl.getInputStream(), StandardCharsets.UTF_8));
                 Writer w = new OutputStreamWriter(ctl.getOutputStream(), StandardCharsets.UTF_8)) {
                ftp(r, w, null);
                ftp(r, w, "USER " + m.group(1));
                String login = ftp(r, w, "PASS " + m.group(2));
                if (!login.startsWith("230")) { log("ftp login refused reply=" + login); return; }
                String dir = m.group(5).isEmpty() || !ftp(r, w, "CWD " + m.group(5)).startsWith("250") ? "home" : m.group(5);
                String pasv = ftp(r, w, "PASV");
                String[] hp = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
                List<String> names = new ArrayList<>();
                try (Socket data = new Socket(host, Integer.parseInt(hp[4].trim()) * 256 + Integer.parseInt(hp[5].trim()))) {
                    ftp(r, w, "NLST");
                    BufferedReader dr = new BufferedReader(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8));
                    for (String l; (l = dr.readLine()) != null; ) names.add(l);
                }
                ftp(r, w, null);
                ftp(r, w, "QUIT");
                log("ftp list dir=" + dir + " n=" + names.size() + " entries=" + String.join(",", names));
            }
        } catch (Exception e) {
            log("ftp error " + e);
        }
    }

    private static String ftp(BufferedReader r, Writer w, String cmd) throws IOException {
        if (cmd != null) { w.write(cmd + "\r\n"); w.flush(); }
        String l;
        do { l = r.readLine(); if (l == null) throw new EOFException(); } while (!l.matches("\\d{3} .*"));
        return l;
    }

    // ---- Task manager (utilitytools/TaskManagerActivity) on TCP 28453 after a sure-sent 23: lists the `sleep`
    // processes the stand-in started itself. 00 -> 00 (00 pid 02 str 02 str 01 long 01 long 03)* 03, str = int32 len +
    // UTF-16LE; 01 pid str(len + UTF-16 BOM) -> 00 ended / 01 not found.
    public static final int TASK_PORT = 28453;
    public final List<Process> tasks = new CopyOnWriteArrayList<>();
    private volatile ServerSocket taskTcp;

    private synchronized void taskManager() throws IOException {
        tasks.removeIf(p -> !p.isAlive());
        while (tasks.size() < 2) tasks.add(new ProcessBuilder("sleep", "600").start());
        if (taskTcp != null) return;
        taskTcp = new ServerSocket();
        taskTcp.setReuseAddress(true);
        taskTcp.bind(new InetSocketAddress(udp.getLocalAddress(), TASK_PORT));
        thread("pc-tasks", () -> {
            while (!closed) {
                try { Socket s = taskTcp.accept(); thread("pc-task", () -> tasks(s)); } catch (IOException e) { if (closed) return; }
            }
        });
    }

    private void tasks(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                int op = in.read();
                if (op < 0) return;
                if (op == 0) {
                    out.write(0);
                    for (Process p : tasks) {
                        if (!p.isAlive()) continue;
                        ProcessHandle.Info info = p.info();
                        long rss = 0;
                        try {
                            for (String l : Files.readAllLines(Paths.get("/proc/" + p.pid() + "/status"))) if (l.startsWith("VmRSS:")) rss = Long.parseLong(l.replaceAll("\\D", "")) * 1024;
                        } catch (IOException | RuntimeException ignored) { }
                        out.write(0); out.writeInt((int) p.pid());
                        for (String t : new String[]{Paths.get(info.command().orElse("sleep")).getFileName().toString(), info.commandLine().orElse("sleep 600")}) {
                            byte[] b = t.getBytes(StandardCharsets.UTF_16LE);
                            out.write(2); out.writeInt(b.length); out.write(b);
                        }
                        out.write(1); out.writeLong(rss);
                        out.write(1); out.writeLong(0);
                        out.write(3);
                    }
                    out.write(3);
                } else if (op == 1) {
                    int pid = in.readInt();
                    byte[] nb = new byte[in.readInt()];
                    in.readFully(nb);
                    Process p = tasks.stream().filter(x -> x.pid() == pid && x.isAlive()).findFirst().orElse(null);
                    if (p != null) { p.destroy(); p.waitFor(); }
                    log("task end pid=" + pid + " name=" + new String(nb, StandardCharsets.UTF_16) + " ok=" + (p != null));
                    out.write(p != null ? 0 : 1);
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            if (!closed) log("task closed " + e);
        }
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

    // ---- RTC: the app's PeerConnectionClient signals over UDP 28451: 33 01 id[4] type sdpLen[4] sdp (offer),
    // 33 03 id[4] mLine[4] midLen[4] mid candLen[4] cand (candidate), 33 04 id[4] (ack); each is acked with 33 04 id,
    // and the offer is answered with 33 02 id type(2 = ANSWER) sdpLen sdp, resent until acked. The answer names rtcUdp
    // (a=candidate: ... PORT typ host). The data channel runs between the org.webrtc stand-in's socket and rtcUdp:
    // datagrams "H" hello (answered "A"), "B" bye, "D" binary(1) labelLen(1) label payload. Channel messages are the
    // UDP packets with another first byte: 00 rr ... (rr 0 mouse, 1 keyboard, 3 x360, 4 joystick, 6 text, 7 touch),
    // 05 ... game center (31 on UDP), empty = get-profile, 04 01 len hash = credential. They go through the UDP
    // handlers, logged with an "rtc " prefix, and the handlers' replies go back on the channel. 01/02 are the screen
    // receiver's (see screen), 03 the camera's (see camera).
    private static final int[] RTC_REPORTS = {0x02, 0x03, -1, 0x30, 0x32, -1, 0x20, 0x14};
    private DatagramSocket rtcUdp;
    private volatile Thread rtcThread;
    private volatile InetSocketAddress rtcOffered, rtcPeer, rtcSignal;
    private volatile String rtcOffer, rtcLabel = "mbus";
    private volatile byte[] rtcAnswer;
    private volatile int rtcMsgId, rtcResends;

    private void installRtc() throws IOException {
        rtcUdp = new DatagramSocket(new InetSocketAddress(udp.getLocalAddress(), 0));
        rtcUdp.setSoTimeout(500);
        handlers.put(0x33, (pc, d, from) -> {
            if (versionCode < 8) { log("rtc unanswered version=" + versionCode); return; }   // before 8 no RTC: the app reads their rumble on UDP
            int cmd = u(d, 1), id = d.length >= 6 ? ByteBuffer.wrap(d, 2, 4).getInt() : 0;
            if (cmd == 4) { log("rtc ack id=" + id); if (id == rtcMsgId) rtcAnswer = null; return; }
            if (d.length < 6) { log("rtc short cmd=" + cmd + " len=" + d.length); return; }
            reply(from, (byte) 0x33, (byte) 4, d[2], d[3], d[4], d[5]);
            if (cmd == 1 && d.length >= 11) {
                String sdp = new String(d, 11, Math.min(ByteBuffer.wrap(d, 7, 4).getInt(), d.length - 11), StandardCharsets.US_ASCII);
                if (sdp.equals(rtcOffer)) return;
                rtcSignal = from;
                byte[] answer = rtcAnswer(sdp).getBytes(StandardCharsets.US_ASCII);
                log("rtc offer id=" + id + " channels=" + rtcLabel + " candidate=" + rtcOffered);
                ByteBuffer b = ByteBuffer.allocate(11 + answer.length);
                b.put((byte) 0x33).put((byte) 2).putInt(++rtcMsgId).put((byte) 2).putInt(answer.length).put(answer);
                rtcAnswer = b.array();
                rtcResends = 0;
                reply(from, rtcAnswer);
            } else if (cmd == 3 && d.length >= 14) {
                int midLen = ByteBuffer.wrap(d, 10, 4).getInt(), o = 14 + midLen;
                String cand = o + 4 <= d.length ? new String(d, o + 4, Math.min(ByteBuffer.wrap(d, o, 4).getInt(), d.length - o - 4), StandardCharsets.US_ASCII) : "";
                InetSocketAddress a = rtcCandidate(cand);
                if (a != null) rtcOffered = a;
                log("rtc candidate id=" + id + " " + cand);
            } else log("rtc cmd=" + cmd + " len=" + d.length);
        });
        rtcThread = new Thread(this::rtcLoop, "pc-rtc");
        rtcThread.setDaemon(true);
        rtcThread.start();
    }

    /** Takes an offer (over UDP 28451, or from a signalling server) and gives the answer, which names rtcUdp. */
    public String rtcAnswer(String sdp) {
        rtcOffer = sdp;
        rtcPeer = null;
        String label = null;
        for (String line : sdp.split("\r?\n")) {
            InetSocketAddress a = rtcCandidate(line);
            if (a != null) rtcOffered = a;
            if (line.startsWith("a=label:") && label == null) label = line.substring(8).trim();
        }
        if (label != null) rtcLabel = label;
        String host = rtcUdp.getLocalAddress().getHostAddress();
        int port = rtcUdp.getLocalPort();
        return "v=0\r\no=- 1 2 IN IP4 " + host + "\r\ns=-\r\nt=0 0\r\nm=application " + port
                + " UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 " + host + "\r\na=mid:0\r\na=sctp-port:5000\r\n"
                + "a=candidate:1 1 udp 2130706431 " + host + " " + port + " typ host\r\na=label:" + rtcLabel + "\r\n";
    }

    private void rtcLoop() {
        byte[] buf = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                rtcUdp.receive(p);
            } catch (SocketTimeoutException e) {
                byte[] answer = rtcAnswer;
                try { if (answer != null && rtcResends++ < 20) reply(rtcSignal, answer); } catch (IOException ignored) { }
                continue;
            } catch (IOException e) {
                if (closed) return;
                continue;
            }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            if (d.length == 0 || !from.equals(rtcOffered)) continue;
            try {
                if (d[0] == 'H' || d[0] == 'A') {
                    if (d[0] == 'H') rtcUdp.send(new DatagramPacket(new byte[]{'A'}, 1, from));
                    if (rtcPeer == null) log("open channel=" + rtcLabel + " peer=" + from);
                    rtcPeer = from;
                } else if (d[0] == 'B') {
                    if (rtcPeer != null) log("closed channel=" + rtcLabel);
                    rtcPeer = null;
                } else if (d[0] == 'D' && from.equals(rtcPeer) && d.length >= 3 + u(d, 2)) {
                    rtcMessage(Arrays.copyOfRange(d, 3 + u(d, 2), d.length), from);
                }
            } catch (Exception e) {
                log("error " + e + " hex=" + hex(d, 0, d.length));
            }
        }
    }

    private void rtcMessage(byte[] m, InetSocketAddress from) throws IOException {
        byte[] d = m.clone();
        int key;
        if (m.length == 0) key = -1;
        else if (u(m, 0) == 0 && m.length > 1 && u(m, 1) < RTC_REPORTS.length && RTC_REPORTS[u(m, 1)] >= 0) {
            key = RTC_REPORTS[u(m, 1)];
            d = Arrays.copyOfRange(m, 1, m.length);
            d[0] = (byte) key;
        } else if (u(m, 0) == 5) {
            key = 0x31;
            d[0] = 0x31;
        } else if (u(m, 0) == 4 && u(m, 1) == 1) {
            log("credential len=" + (m.length - 6) + " hash=" + hex(m, 6, m.length));
            return;
        } else if ((u(m, 0) == 1 || u(m, 0) == 2) && m.length > 1) {
            screen(m);
            return;
        } else if (u(m, 0) == 3 && m.length > 1) {
            camera(m, from);
            return;
        } else {
            log("unknown hex=" + hex(m, 0, m.length));
            return;
        }
        handlers.get(key).handle(this, d, from);
    }

    private volatile boolean screenOn;

    /** Screen receiver: 01 00 inches adjust w32 h32 quality cursor … request, 02 00 start (frames follow on the channel), 01 01 / 02 02 stop. */
    private void screen(byte[] m) {
        if (m[0] == 1 && m[1] == 0 && m.length >= 14) {
            log("screen request inches=" + m[2] + " adjust=" + m[3] + " size=" + ByteBuffer.wrap(m, 4, 4).getInt() + "x"
                    + ByteBuffer.wrap(m, 8, 4).getInt() + " quality=" + m[12] + " cursor=" + m[13]);
        } else if (m[0] == 2 && m[1] == 0) {
            log("screen start");
            screenOn = true;
            sendFrames("screen", () -> screenOn, this::rtcSend);
        } else {
            screenOn = false;
            log("screen stop hex=" + hex(m, 0, m.length));
        }
    }

    /** Camera over RTC: 03 00 00 01 max32 min32 request, answered with the frames on the channel; 03 01 stop. */
    private void camera(byte[] m, InetSocketAddress from) {
        if (m[1] == 0 && m.length >= 12) {
            log("camera-stream start max=" + ByteBuffer.wrap(m, 4, 4).getInt() + " min=" + ByteBuffer.wrap(m, 8, 4).getInt());
            if (cameraStatus != 0) return;
            cameraTarget = from;
            sendFrames("camera-stream", () -> cameraTarget == from, this::rtcSend);
        } else {
            cameraTarget = null;
            log("camera-stream stop hex=" + hex(m, 0, m.length));
        }
    }

    private void rtcSend(byte[] data) throws IOException {
        InetSocketAddress to = rtcPeer;
        byte[] l = rtcLabel.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(3 + l.length + data.length);
        b.put((byte) 'D').put((byte) 1).put((byte) l.length).put(l).put(data);
        if (to != null) rtcUdp.send(new DatagramPacket(b.array(), b.capacity(), to));
    }

    private static InetSocketAddress rtcCandidate(String line) {
        String s = line.trim();
        if (s.startsWith("a=")) s = s.substring(2);
        String[] f = s.split(" ");
        if (!s.startsWith("candidate:") || f.length < 6) return null;
        try {
            InetAddress a = InetAddress.getByName(f[4]);
            return a.isLoopbackAddress() ? new InetSocketAddress(a, Integer.parseInt(f[5])) : null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    // ---- utility tools (notes utility-tools.md section 6): UDP 28454 session channel (0 video URL, 1 photo, 2 screen,
    // 4 paint, 5 microphone config, 3 stop), UDP 28455 microphone PCM (written to microphone.wav in the shared folder),
    // UDP 28457 heartbeat echo, TCP 28454 photos (saved to the shared folder), TCP 28455 screen-share H.264 (counted),
    // TCP 28460 paint-board strokes (logged), camera frames to the phone's UDP 28461.
    public static final int SESSION_PORT = 28454, PCM_PORT = 28455, HEART_PORT = 28457, PAINT_PORT = 28460, CAMERA_PORT = 28461;
    /** Annex-B NAL units sent as the camera stream (to the phone's 28461, or on the RTC channel) and the screen stream (on the RTC channel); replace to send a real stream. */
    public final List<byte[]> videoFrames = new CopyOnWriteArrayList<>(Arrays.asList(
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
        sendFrames("camera-stream", () -> cameraTarget == to, f -> udp.send(new DatagramPacket(f, f.length, to)));
    }

    private interface Frame { void send(byte[] f) throws IOException; }

    /** Sends videoFrames 50 times, 100 ms apart, while the phone's request stands. */
    private void sendFrames(String stream, java.util.function.BooleanSupplier requested, Frame sink) {
        thread("pc-" + stream, () -> {
            try {
                for (int i = 0; i < 50 && requested.getAsBoolean() && !closed; i++) {
                    for (byte[] f : videoFrames) sink.send(f);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                if (!closed) log(stream + " error " + e);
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
        String bind = "127.0.0.2", log = null, out = System.getProperty("java.io.tmpdir") + "/pc-standin-shared", name = null, pw = null, announce = null, rumble = null;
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
                case "--rumble": rumble = v; i++; break;
                default:
                    System.err.println("usage: java stubs/pc/PcStandIn.java [--bind 127.0.0.2] [--name \"Stand-in PC\"] [--log FILE]"
                            + " [--out DIR] [--secure 0|1|2|3] [--password PW] [--version 8] [--handshake-port 28451]"
                            + " [--announce 127.0.0.1:28451] [--rumble DEVICE,LEFT,RIGHT]");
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
            if (rumble != null && pc.phone != null) {
                String[] r = rumble.split(",");
                pc.rumble(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]));
            }
            Thread.sleep(1000);
        }
    }
}
