package com.zenrimex.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connection.ServerInfo;
import app.connection.UdpConnection;
import app.gamepad.DeviceManager;
import app.gamepad.GamePadInput;
import app.gamepad.KeyboardEvent;
import app.gamepad.MouseButtonInput;
import app.gamepad.Xbox360Input;
import app.joystick.RatioControlView;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/** The RTC session: the connect path over RTC, a control's input over the data channel, a reply to a waiting caller. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {

    private static final ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
    private PcStandIn pc;
    private Application app;

    @Before
    public void startPc() throws Exception {
        File shared = Files.createTempDirectory("pc").toFile();
        pc = PcStandIn.start("127.0.0.2", (PrintStream) null, shared);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPc() {
        for (PeerConnectionClient s : new PeerConnectionClient[]{service.getPrimarySession(), service.getSecondarySession()})
            if (s != null) s.close();
        service.setPrimarySession(null);
        service.setSecondarySession(null);
        UdpConnection udp = service.getLocalConnection();
        if (udp != null) udp.close();
        if (service.getPrimaryConnection() != null) service.getPrimaryConnection().close();
        service.setLocalConnection(null);
        service.setPrimaryConnection(null);
        service.setActiveConnection(null);
        service.refreshConnection();
        pc.close();
    }

    /** Connects as the app's connect path does, then starts the service the way the system would. */
    private PeerConnectionClient connectOverRtc() throws Exception {
        connect(5000);
        PeerConnectionClient session = service.getPrimarySession();
        assertTrue(session.isChannelOpen());
        return session;
    }

    private void connect(long timeoutMs) throws Exception {
        ServerInfo server = new ServerInfo("Stand-in PC", "127.0.0.2", 0, 8, "");
        assertTrue(service.connectToPc(app, new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null)));
        long end = System.currentTimeMillis() + timeoutMs;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) == null) {
            if (System.currentTimeMillis() > end) fail("the service was not started; stand-in log: " + pc.lines());
            Thread.sleep(10);
        }
        Robolectric.buildService(ConnectionMaintainService.class, started).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectPathCompletesOverRtc() throws Exception {
        PeerConnectionClient session = connectOverRtc();
        assertTrue(session.isConnected());
        assertEquals(ConnectionType.RTC, service.getConnectionMode().getValue());
        assertNotNull(pc.await("rtc offer id=", 1000));
        assertNotNull(pc.await("rtc open channel=mbus", 1000));
        // the ongoing notification's channel is not blocked
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(
                ConnectionMaintainService.Companion.getNotificationChannelId(app)).getImportance());
    }

    @Test
    public void controlInputReachesThePcOverTheDataChannel() throws Exception {
        connectOverRtc();
        RatioControlView control = new RatioControlView(app);
        control.sendInput(new MouseButtonInput(0, 0, 0));
        assertNotNull(pc.await("rtc mouse buttons=1 ", 2000));
        control.sendInput(new MouseButtonInput(0, 1, 0));
        assertNotNull(pc.await("rtc mouse buttons=0 ", 2000));
    }

    @Test
    public void quickPressesAndReleasesReachThePcInTheirOrder() throws Exception {
        connectOverRtc();
        RatioControlView control = new RatioControlView(app);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            control.sendInput(new KeyboardEvent(0, 4));
            control.sendInput(new KeyboardEvent(1, 4));
            control.sendInput(new MouseButtonInput(0, 0, 0));
            control.sendInput(new MouseButtonInput(0, 1, 0));
            control.sendInput(new GamePadInput(1, 0, 2));
            control.sendInput(new GamePadInput(1, 1, 2));
            control.sendInput(new Xbox360Input(0, 0, 12));
            control.sendInput(new Xbox360Input(0, 1, 12));
            sent.addAll(List.of("keyboard keys=0x04", "keyboard keys=none", "mouse buttons=1", "mouse buttons=0",
                    "joystick buttons=0x00000004", "joystick buttons=0x00000000", "x360 buttons=0x1000", "x360 buttons=0x0000"));
        }
        long end = System.currentTimeMillis() + 5000;
        List<String> got;
        while ((got = inputs()).size() < sent.size() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(String.join("\n", sent), String.join("\n", got));
    }

    /** What the PC stand-in logged of the inputs, the kind and its buttons or keys. */
    private List<String> inputs() {
        List<String> got = new ArrayList<>();
        Matcher m = Pattern.compile("rtc (keyboard|mouse|joystick|x360) .*?((keys|buttons)=\\S+)").matcher("");
        for (String line : pc.lines()) if (m.reset(line).lookingAt()) got.add(m.group(1) + " " + m.group(2));
        return got;
    }

    @Test
    public void replyOnTheDataChannelReachesTheWaitingCaller() throws Exception {
        connectOverRtc();
        pc.xboxCount = 2;
        pc.dinputCount = 1;
        byte[] devices = new DeviceManager().getPluggedInDevices();
        assertArrayEquals(new byte[]{0, 2, 0, 0, 1}, devices);
        assertNotNull(pc.await("rtc gamecenter list", 1000));
        // no profile reply within the wait is a failure, not a profile of two "off" switches
        pc.handlers.put(-1, (p, d, from) -> p.log("profile unanswered"));
        assertNull(new DeviceManager().getProfile());
    }

    @Test
    public void pcThatNeverAnswersTheOfferLeavesTheAppOnUdp() throws Exception {
        pc.handlers.put(0x33, (p, d, from) -> p.log("offer unanswered"));
        connect(15000);
        assertEquals(ConnectionType.UDP, service.getConnectionMode().getValue());
        new RatioControlView(app).sendInput(new MouseButtonInput(0, 0, 0));
        assertNotNull(pc.await("mouse buttons=1 ", 2000));
        new RatioControlView(app).sendInput(new MouseButtonInput(0, 1, 0));
    }
}
