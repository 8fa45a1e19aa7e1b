package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zenrimex.utilitytools.PcLink;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/** J3: the phone's connect handshake against the PC stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class UdpConnectionTest {

    private PcStandIn pc;
    private UdpConnection udp;

    @Before
    public void startPc() throws Exception {
        File shared = Files.createTempDirectory("pc").toFile();
        pc = PcStandIn.start("127.0.0.2", (PrintStream) null, shared);
        udp = new UdpConnection(28451);
    }

    @After
    public void stopPc() {
        udp.close();
        pc.close();
    }

    private byte connect() {
        ServerInfo server = new ServerInfo("Stand-in PC", "127.0.0.2", 0, 8, "");
        return udp.connectToPc(new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null));
    }

    @Test
    public void pcAcceptsTheConnection() throws Exception {
        assertEquals(6, connect());
        assertNotNull(pc.await("connect", 2000));
    }

    @Test
    public void closingEndsTheSendThread() throws Exception {
        udp.close();
        PcLink.idleUntil(() -> sendThreads() == 0, 2000);
        assertEquals(0, sendThreads());
    }

    private static long sendThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("app.connection.UdpConnection$SendThread")).count();
    }

    /** A search that was stopped can be started again on the same connection, and finds the PC. */
    @Test
    public void aStoppedSearchRunsAgain() throws Exception {
        java.net.NetworkInterface loopback = java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getLoopbackAddress());
        java.net.InetAddress pcAddress = java.net.InetAddress.getByName("127.0.0.2");
        java.util.List<ServerInfo> found = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (int search = 0; search < 2; search++) {
            found.clear();
            Thread searching = new Thread(() -> udp.discoverServers(new byte[8], loopback, pcAddress, found::add));
            searching.start();
            PcLink.idleUntil(() -> !found.isEmpty(), 3000);
            udp.stopSearch();
            searching.join(3000);
            assertEquals("search " + search, "Stand-in PC", found.isEmpty() ? null : found.get(0).getName());
        }
    }

    @Test
    public void pcThatNeedsAPasswordAsksForIt() {
        pc.secureType = 2;
        assertEquals(7, connect());
    }
}
