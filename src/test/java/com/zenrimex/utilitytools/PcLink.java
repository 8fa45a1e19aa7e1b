package com.zenrimex.utilitytools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrimex.core.ui.connection.ConnectToPCActivityTest;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.connection.ServerInfo;
import app.connection.UdpConnection;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/** The PC stand-in on 127.0.0.2 with the phone's main UDP link connected to it, as after the connect path. */
public final class PcLink implements AutoCloseable {
    public final PcStandIn pc;
    public final File shared;
    public final UdpConnection udp;

    public PcLink() throws Exception {
        shared = Files.createTempDirectory("pc").toFile();
        pc = ConnectToPCActivityTest.startStandIn(shared);
        udp = new UdpConnection(28451);
        ServerInfo server = new ServerInfo("Stand-in PC", "127.0.0.2", 0, 8, "");
        assertEquals(6, udp.connectToPc(new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null)));
        ConnectionMaintainService.Companion.setLocalConnection(udp);
        ConnectionMaintainService.Companion.refreshConnection();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one shown view under root that says exactly this label, as a user finds a button. */
    public static View labelled(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !label.contentEquals(((TextView) v).getText()));
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    @Override public void close() {
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.refreshConnection();
        udp.close();
        pc.close();
    }
}
