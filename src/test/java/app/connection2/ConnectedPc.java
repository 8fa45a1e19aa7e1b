package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.robolectric.Robolectric;

import app.connection.ServerInfo;
import app.connection.UdpConnection;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/**
 * The PC stand-in on 127.0.0.2 and the app connected to it as ConnectionMaintainService leaves a UDP
 * link after a handshake answered 6: primary and local connection set, the foreground service
 * started and its refresh run (UDP mode, active connection).
 */
public final class ConnectedPc implements Closeable {
    public final PcStandIn pc;
    public final File folder;
    private final UdpConnection udp;

    public ConnectedPc() throws Exception {
        folder = Files.createTempDirectory("pc").toFile();
        pc = PcStandIn.start("127.0.0.2", (PrintStream) null, folder);
        Application app = RuntimeEnvironment.getApplication();
        udp = new UdpConnection(28451);
        ServerInfo server = new ServerInfo("Stand-in PC", "127.0.0.2", 0, 8, "");
        assertEquals(6, udp.connectToPc(new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null)));
        ConnectionMaintainService.Companion.setPrimaryConnection(udp);
        ConnectionMaintainService.Companion.setLocalConnection(udp);
        ConnectionMaintainService.Companion.startServiceWithNotification(app, "connected");
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ConnectionMaintainService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionType.UDP, ConnectionMaintainService.Companion.getConnectionMode().getValue());
        pc.clearLines();
    }

    @Override
    public void close() {
        ConnectionMaintainService.Companion.setActiveConnection(null);
        ConnectionMaintainService.Companion.setPrimaryConnection(null);
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.getConnectionMode().setValue(ConnectionType.DISCONNECT);
        udp.close();
        pc.close();
    }
}
