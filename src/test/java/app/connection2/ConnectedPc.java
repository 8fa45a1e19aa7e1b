package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;

import org.robolectric.Robolectric;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import com.zenrimex.utilitytools.PcLink;
import stubs.pc.PcStandIn;

/**
 * The PC stand-in on 127.0.0.2 and the app connected to it as ConnectionMaintainService leaves a UDP
 * link after a handshake answered 6: primary and local connection set, the foreground service
 * started and its refresh run (UDP mode, active connection).
 */
public final class ConnectedPc implements Closeable {
    public final PcStandIn pc;
    public final File folder;
    private final PcLink link;

    public ConnectedPc() throws Exception {
        link = new PcLink();
        pc = link.pc;
        folder = link.shared;
        Application app = RuntimeEnvironment.getApplication();
        ConnectionMaintainService.Companion.setPrimaryConnection(link.udp);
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
        link.close();
        ConnectionMaintainService.Companion.getConnectionMode().setValue(ConnectionType.DISCONNECT);
    }
}
