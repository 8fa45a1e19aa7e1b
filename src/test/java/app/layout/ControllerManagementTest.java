package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.PcLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.connection2.StyleRes;
import app.gamepad.CameraInput;
import main.MainActivity;

/** J14: virtual gamepads plugged and removed on the PC; the camera remote in both modes. */
@RunWith(RobolectricTestRunner.class)
public class ControllerManagementTest {

    private PcLink link;

    @Before
    public void connect() throws Exception {
        link = new PcLink();
    }

    @After
    public void close() {
        ConnectionMaintainService.Companion.setActiveConnection(null);
        link.close();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void waitFor(java.util.function.BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    private static void tapSlot(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 400);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void plugsAndRemovesAnXboxPad() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutsJourneyTest.openLayoutsTab(main);
        LayoutsFragment.LayoutToolbarFragment toolbar = (LayoutsFragment.LayoutToolbarFragment)
                main.getSupportFragmentManager().findFragmentByTag("layout_toolbar_fg");
        waitFor(() -> "0".contentEquals(toolbar.getBinding().titleText.getText()));
        toolbar.getBinding().imageView.performClick();
        idle();
        ControllerManagementDialog dialog = (ControllerManagementDialog) main.getSupportFragmentManager().findFragmentByTag("controller_management_dlg");
        waitFor(() -> dialog.getConfigBytes() != null);

        tapSlot(dialog.getBinding().list, 0);
        assertNotNull(link.pc.await("gamecenter plug n=1 3:0", 3000));
        waitFor(() -> dialog.getConfigBytes()[1] == 1);
        assertEquals(1, link.pc.xboxCount);
        assertEquals("1", toolbar.getBinding().subtitleText.getText().toString());

        tapSlot(dialog.getBinding().list, 0);
        assertNotNull(link.pc.await("gamecenter unplug", 3000));
        waitFor(() -> link.pc.xboxCount == 0);
    }

    private boolean logged(String prefix) {
        return link.pc.lines().stream().anyMatch(l -> l.startsWith(prefix));
    }

    private static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle();
    }

    @Test
    public void cameraRemoteDrivesThePcCameraAndVolume() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteControlDialog remote = new RemoteControlDialog(main, StyleRes.alertTheme, false);
        remote.show();
        idle();
        waitFor(() -> logged("volume get"));
        try { waitFor(() -> logged("camera sub=9 value=0")); }
        catch (AssertionError e) { throw new AssertionError(link.pc.lines().toString()); }
        waitFor(() -> logged("camera sub=10 value=0"));
        press(PcLink.labelled(remote.getWindow().getDecorView(), "Zoom +"), MotionEvent.ACTION_DOWN);
        waitFor(() -> logged("camera sub=2 value=1"));
    }

    @Test
    public void cameraRemoteInPickModeRecordsThePairAndSendsNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RemoteControlDialog pick = new RemoteControlDialog(main, StyleRes.alertTheme, true);
        pick.show();
        idle();
        link.pc.clearLines();
        View pan = PcLink.labelled(pick.getWindow().getDecorView(), "Right");
        press(pan, MotionEvent.ACTION_DOWN);
        press(pan, MotionEvent.ACTION_UP);
        assertEquals("Camera Start panning to the right", pick.getPressAction().toString());
        assertEquals(0, ((CameraInput) pick.getReleaseAction()).getValue());
        assertTrue(!pick.isShowing());
        assertNull(link.pc.await("camera", 300));
    }
}
