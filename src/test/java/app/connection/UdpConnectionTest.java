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
    public void pcThatNeedsAPasswordAsksForIt() {
        pc.secureType = 2;
        assertEquals(7, connect());
    }
}
