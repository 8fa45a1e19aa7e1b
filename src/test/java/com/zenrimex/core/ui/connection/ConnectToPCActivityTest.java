package com.zenrimex.core.ui.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.connection.ServerInfo;
import app.connection2.ViewIds;
import main.MainActivity;
import stubs.pc.PcStandIn;

/** J3: from the main screen, connect to the PC stand-in found by discovery; the main screen shows it connected. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrimex.network")
public class ConnectToPCActivityTest {

    private PcStandIn pc;

    private static stubs.cloud.CloudStandIn cloud;

    /** The account service is set at the app's start, so its stand-in runs before that. */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = app.crypto.CloudUser.start();
    }

    @AfterClass
    public static void stopCloud() {
        app.crypto.CloudUser.stop(cloud);
    }

    @Before
    public void startPc() throws Exception {
        File shared = Files.createTempDirectory("pc").toFile();
        pc = startStandIn(shared);
    }

    /** Other test runs on this machine may hold the stand-in's ports for a while: waits for them, bounded. */
    public static PcStandIn startStandIn(File shared) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                return PcStandIn.start("127.0.0.2", (PrintStream) null, shared);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    /** The connect screen, destroyed again by closeAll (its discovery socket shares the app's port). */
    static ConnectToPCActivity startScreen(Intent intent) {
        org.robolectric.android.controller.ActivityController<ConnectToPCActivity> controller = Robolectric.buildActivity(ConnectToPCActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The main screen, destroyed again by closeAll (its observers of the service's state would outlive the test). */
    public static MainActivity startMain() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Destroys the main screens and drops the service's links, so the next test starts disconnected. */
    public static void closeAll() {
        for (org.robolectric.android.controller.ActivityController<?> c : started) c.pause().stop().destroy();
        started.clear();
        ConnectionMaintainService.Companion c = ConnectionMaintainService.Companion;
        c.releaseAll();
        if (c.getLocalConnection() != null) c.getLocalConnection().close();
        c.setLocalConnection(null);
        if (c.getPrimarySession() != null) c.getPrimarySession().close();
        c.setPrimarySession(null);
        c.setActiveConnection(null);
        c.getConnectionMode().setValue(ConnectionType.DISCONNECT);
    }

    /** Starts the app with the stand-in saved as the last PC: it connects by itself (ConnectionActivity.onCreate). */
    public static MainActivity startConnected() throws InterruptedException {
        return startConnected(8);
    }

    /** The same, with the stand-in saved at the given version, as discovery reports it. */
    public static MainActivity startConnected(int versionCode) throws InterruptedException {
        android.content.SharedPreferences.Editor editor =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        new ServerInfo("Stand-in PC", "127.0.0.2", 0, versionCode, "").save(editor);
        editor.commit();
        MainActivity main = startMain();
        finishConnect(RuntimeEnvironment.getApplication());
        return main;
    }

    @After
    public void stopPc() {
        closeAll();
        pc.close();
    }

    public static void idleUntil(String what, long timeoutMs, BooleanSupplier done) throws InterruptedException {
        idleUntil(what, timeoutMs, Duration.ZERO, done);
    }

    /** Runs the main looper, moving the device clock on by step each pass, until done (bounded in real time). */
    static void idleUntil(String what, long timeoutMs, Duration step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowSystemClock.advanceBy(step);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Lets the RTC set-up run on the device clock (its data channel opens with the stand-in, or its 10 s wait runs out), then starts the service as the system would. */
    public static void finishConnect(Application app) throws InterruptedException {
        idleUntil("the service start", 10000, Duration.ofMillis(500), () -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ConnectionMaintainService.class, service).create().startCommand(0, 1);
        idleUntil("a connected mode", 2000, () -> ConnectionMaintainService.Companion.getConnectionMode().getValue() != ConnectionType.DISCONNECT);
    }

    @Test
    public void connectsToThePcFoundByDiscovery() throws Exception {
        MainActivity main = startMain();
        main.findViewById(ViewIds.connectButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectToPCActivity.class.getName(), next.getComponent().getClassName());

        ConnectToPCActivity screen = startScreen(next);
        RecyclerView list = screen.findViewById(resources.R.id.recyclerView);
        idleUntil("the stand-in in the list", 5000, () -> list.getChildCount() > 0);
        assertEquals("Stand-in PC", ((TextView) list.getChildAt(0).findViewById(resources.R.id.name)).getText().toString());
        list.getChildAt(0).performClick();
        assertNotNull(pc.await("connect name=", 5000));

        finishConnect(RuntimeEnvironment.getApplication());
        assertTrue(screen.isFinishing());
        TextView banner = main.findViewById(ViewIds.statusText);
        assertEquals("Stand-in PC", banner.getText().toString());
    }

    @Test
    public void reconnectsToTheLastPcOnStartAndDisconnectSendsTheQuitByte() throws Exception {
        MainActivity main = startConnected();
        assertNotNull(pc.await("connect name=", 1000));
        assertEquals("Stand-in PC", ((TextView) main.findViewById(ViewIds.statusText)).getText().toString());

        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(ViewIds.bottomNavigation)
                .setSelectedItemId(ViewIds.navMore);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(ViewIds.firstButton).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pc.await("quit", 3000));
    }

    @Test
    public void connectsToAPcOfTheSignedInAccountThroughTheSignallingServer() throws Exception {
        try (stubs.signalling.SignallingStandIn signalling = stubs.signalling.SignallingStandIn.start("127.0.0.1", 0, "127.0.0.2", null)) {
            cloud.syncServer = signalling.address();
            cloud.addHost("me@example.com", "host-1", "Office PC");
            stubs.keystore.AndroidKeyStoreStandIn.install();
            app.crypto.CloudUser.logIn(ConnectionMaintainService.Companion.getConnectionEvents());
            ConnectToPCActivity screen = startScreen(null);
            RecyclerView list = screen.findViewById(resources.R.id.recyclerView);
            idleUntil("the PC nearby and the account's PC", 5000, () -> list.getChildCount() == 2);
            assertEquals("Stand-in PC", ((TextView) list.getChildAt(0).findViewById(resources.R.id.name)).getText().toString());
            assertEquals("Office PC", ((TextView) list.getChildAt(1).findViewById(resources.R.id.name)).getText().toString());
            assertNull("online", ((android.widget.ImageView) list.getChildAt(1).findViewById(resources.R.id.status_img)).getDrawable());
            list.getChildAt(1).performClick();
            finishConnect(RuntimeEnvironment.getApplication());
            assertEquals(ConnectionType.RTC, ConnectionMaintainService.Companion.getConnectionMode().getValue());
            assertNotNull(pc.await("rtc open channel=mbus", 1000));
        } finally {
            app.crypto.CloudUser.call(() -> kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    (scope, cont) -> ConnectionMaintainService.Companion.getConnectionEvents().logout(cont)));
        }
    }

    @Test
    public void theUsbButtonConnectsToThePcAnsweringOnTheTether() throws Exception {
        ConnectToPCActivity screen = startScreen(null);
        screen.findViewById(resources.R.id.backButton).performClick();
        assertNotNull(pc.await("connect name=", 5000));
        finishConnect(RuntimeEnvironment.getApplication());
        assertTrue(screen.isFinishing());
    }

    /** Finds the PC over Bluetooth and taps it: returns the app's RFCOMM socket once the connect request is on it. */
    private static android.bluetooth.BluetoothSocket tapThePcFoundOverBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.bluetooth.BluetoothAdapter radio = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectToPCActivity screen = startScreen(null);
        RecyclerView list = screen.findViewById(resources.R.id.recyclerView);
        idleUntil("the PC nearby", 5000, () -> list.getChildCount() == 1);
        screen.findViewById(resources.R.id.logo).performClick();   // Bluetooth mode
        idleUntil("the list emptied for Bluetooth", 5000, () -> list.getChildCount() == 0);
        android.bluetooth.BluetoothDevice found = radio.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Desk PC");
        app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, found));
        idleUntil("the PC in the list", 5000, () -> list.getChildCount() == 1);
        assertEquals("Desk PC", ((TextView) list.getChildAt(0).findViewById(resources.R.id.name)).getText().toString());
        list.getChildAt(0).performClick();

        // the PC's end of the RFCOMM link: it reads the connect request
        idleUntil("the RFCOMM link", 5000, () -> MainActivity.Companion.getRemotePc() != null
                && org.robolectric.util.ReflectionHelpers.getField(MainActivity.Companion.getRemotePc(), "m_bthsocket") != null);
        android.bluetooth.BluetoothSocket link = org.robolectric.util.ReflectionHelpers.getField(MainActivity.Companion.getRemotePc(), "m_bthsocket");
        java.io.InputStream request = shadowOf(link).getOutputStreamSink();
        assertEquals(0x12, request.read());
        assertEquals(2, request.read());
        return link;
    }

    /** The next RFCOMM socket that the channel opens after old. */
    private static android.bluetooth.BluetoothSocket nextSocket(Object channel, Object old) throws InterruptedException {
        idleUntil("a new RFCOMM link", 5000, () -> {
            Object now = org.robolectric.util.ReflectionHelpers.getField(channel, "m_bthsocket");
            return now != null && now != old;
        });
        return org.robolectric.util.ReflectionHelpers.getField(channel, "m_bthsocket");
    }

    @Test
    public void connectsToAPcFoundOverBluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.bluetooth.BluetoothSocket link = tapThePcFoundOverBluetooth();
        shadowOf(link).getInputStreamFeeder().write(6);
        finishConnect(app);
        assertEquals(ConnectionType.BLUETOOTH, ConnectionMaintainService.Companion.getConnectionMode().getValue());

        // the PC stops reading, so a write fails; the file browser then resets the link, and the
        // new link sends its three confirmation frames, each answered with 0x7F
        app.connection.BluetoothChannel channel = ConnectionMaintainService.Companion.getBluetoothConnection();
        shadowOf(link).getOutputStreamSink().close();
        channel.write(new byte[]{1});
        idleUntil("the failed write", 5000, () -> ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(channel, "m_lidata")).isEmpty());
        java.util.concurrent.FutureTask<Integer> reset = new java.util.concurrent.FutureTask<>(channel::reset);
        new Thread(reset).start();
        android.bluetooth.BluetoothSocket again = nextSocket(channel, link);
        assertFalse(link.isConnected());
        java.io.DataInputStream frames = new java.io.DataInputStream(shadowOf(again).getOutputStreamSink());
        for (int tag : new int[]{0, 1, 7}) {
            idleUntil("confirmation frame " + tag, 5000, () -> {
                try { return frames.available() >= 1024; } catch (java.io.IOException e) { return false; }
            });
            byte[] frame = new byte[1024];
            frames.readFully(frame);
            assertEquals(tag, frame[0]);
            shadowOf(again).getInputStreamFeeder().write(0x7F);
        }
        assertEquals(0, (int) reset.get(5, java.util.concurrent.TimeUnit.SECONDS));

        // a PC that closes its end during the confirmation: the reset gives up with 3
        reset = new java.util.concurrent.FutureTask<>(channel::reset);
        new Thread(reset).start();
        android.bluetooth.BluetoothSocket closing = nextSocket(channel, again);
        shadowOf(closing).getOutputStreamSink().close();
        shadowOf(closing).getInputStreamFeeder().close();
        assertEquals(3, (int) reset.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void aPcThatClosesTheBluetoothLinkUnansweredIsNotConnected() throws Exception {
        android.bluetooth.BluetoothSocket link = tapThePcFoundOverBluetooth();
        Object channel = MainActivity.Companion.getRemotePc();
        shadowOf(link).getInputStreamFeeder().close();
        idleUntil("the link released", 5000, () -> org.robolectric.util.ReflectionHelpers.getField(channel, "m_bthsocket") == null);
        assertFalse(link.isConnected());
        awaitFailureDialog();
    }

    @Test
    public void connectsToATypedAddressFromTheScanScreen() throws Exception {
        ConnectToPCActivity screen = startScreen(null);
        screen.findViewById(resources.R.id.thumbnail).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        com.zenrimex.qrcodescanner.CaptureActivity capture =
                Robolectric.buildActivity(com.zenrimex.qrcodescanner.CaptureActivity.class, scan).setup().get();
        capture.findViewById(ViewIds.input_ip_button).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(ViewIds.ip_editor)).setText("127.0.0.2");
        dialog.findViewById(ViewIds.confirm_button).performClick();
        assertTrue(capture.isFinishing());

        shadowOf(screen).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertNotNull(pc.await("connect name=", 5000));
    }

    private ConnectToPCActivity scanned(String hostInfo) {
        ConnectToPCActivity screen = startScreen(null);
        screen.findViewById(resources.R.id.thumbnail).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("host_info", hostInfo));
        return screen;
    }

    @Test
    public void aPcThatBlocksTheScannedConnectionShowsTheFailure() throws Exception {
        pc.secureType = 3;
        scanned("n:Stand-in PC;ip:127.0.0.2;v:3");
        assertNotNull(pc.await("connect name=", 5000));
        awaitFailureDialog();
    }

    /** Waits for the dialog that tells the user the connection failed. */
    private static void awaitFailureDialog() throws InterruptedException {
        String failed = RuntimeEnvironment.getApplication().getString(resources.R.string.fail_connect);
        idleUntil("the failure dialog", 5000, () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return d.isShowing() && m != null && failed.contentEquals(m.getText());
        });
    }

    @Test
    public void aScannedCodeWithAnEmptyVersionStillConnects() throws Exception {
        scanned("n:Stand-in PC;ip:127.0.0.2;v:");
        assertNotNull(pc.await("connect name=", 5000));
    }

    @Test
    public void aPcWithANameOfSeventyCharactersIsFoundByDiscovery() throws Exception {
        pc.name = "Stand-in PC in the meeting room on the second floor, next to the lifts";
        ConnectToPCActivity screen = startScreen(null);
        RecyclerView list = screen.findViewById(resources.R.id.recyclerView);
        idleUntil("the stand-in in the list", 5000, () -> list.getChildCount() > 0);
        assertEquals(pc.name, ((TextView) list.getChildAt(0).findViewById(resources.R.id.name)).getText().toString());
    }

    @Test
    public void aScannedCodeWithoutAnAddressConnectsNowhere() throws Exception {
        ConnectToPCActivity screen = scanned("n:Stand-in PC;v:0");
        String invalid = screen.getString(resources.R.string.invalid_pc_host_ip);
        idleUntil("the snackbar", 2000, () -> {
            TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && invalid.contentEquals(text.getText());
        });
        assertEquals(null, pc.await("connect", 300));
    }

    @Test
    public void renamesThisDeviceAndThePcSeesTheNewName() throws Exception {
        ConnectToPCActivity screen = startScreen(null);
        TextView title = screen.findViewById(resources.R.id.title);
        title.performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(ViewIds.inputText)).setText("Desk phone");
        dialog.findViewById(ViewIds.inputPositiveButton).performClick();
        assertEquals("Desk phone", title.getText().toString());
        RecyclerView list = screen.findViewById(resources.R.id.recyclerView);
        idleUntil("the stand-in in the list", 5000, () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        assertNotNull(pc.await("connect name=\"Desk phone\"", 5000));
    }
}
