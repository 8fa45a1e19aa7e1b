package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.connection.ServerInfo;
import app.connection.UdpConnection;
import app.connection2.ViewIds;
import app.joystick.LayoutStore;
import app.joystick.RatioControlView;
import main.MainActivity;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/** J12/J13: create a layout in the editor, save it, find it in the list, play it, import one, delete it. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsJourneyTest {

    private PcStandIn pc;
    private UdpConnection udp;

    @Before
    public void connect() throws Exception {
        pc = startPc();
        udp = new UdpConnection(28451);
        ServerInfo server = new ServerInfo("Stand-in PC", "127.0.0.2", 0, 8, "");
        assertEquals(6, udp.connectToPc(new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null)));
        ConnectionMaintainService.Companion.setLocalConnection(udp);
        ConnectionMaintainService.Companion.refreshConnection();
    }

    @After
    public void close() {
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.setActiveConnection(null);
        udp.close();
        pc.close();
    }

    /** Starts the PC stand-in, waiting while the previous test's listening sockets finish closing. */
    static PcStandIn startPc() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return PcStandIn.start("127.0.0.2", (PrintStream) null, Files.createTempDirectory("pc").toFile());
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(java.util.function.BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) { Thread.sleep(20); idle(); }
        assertTrue(ok.getAsBoolean());
    }

    static LayoutsFragment openLayoutsTab(MainActivity main) throws InterruptedException {
        BottomNavigationView nav = main.findViewById(ViewIds.bottomNavigation);
        nav.setSelectedItemId(ViewIds.navLayouts);
        idle();
        LayoutsFragment f = (LayoutsFragment) main.getSupportFragmentManager().findFragmentByTag("layout_fragment");
        assertNotNull(f);
        return f;
    }

    static void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void createSaveListPlayDelete() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutsFragment list = openLayoutsTab(main);
        waitFor(() -> list.getAdapter() != null && list.getUserLayouts() != null);
        int before = list.getAdapter().getItemCount();

        // add menu -> new landscape layout
        ((LayoutsFragment.LayoutToolbarFragment) main.getSupportFragmentManager().findFragmentByTag("layout_toolbar_fg"))
                .getBinding().actionButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(ViewIds.menuLandscape, 0);
        Intent build = shadowOf(main).getNextStartedActivity();
        assertEquals(LayoutBuildActivity.class.getName(), build.getComponent().getClassName());

        ActivityController<LayoutBuildActivity> editor = Robolectric.buildActivity(LayoutBuildActivity.class, build).setup();
        LayoutBuildActivity ed = editor.get();
        MRatioLayoutContainer container = ed.findViewById(ViewIds.layoutContainer);
        container.layout(0, 0, 1600, 900);
        ed.findViewById(ViewIds.menuButton).performClick();
        idle();
        LayoutBuildActivity.LayoutBuildDialog menuDialog = (LayoutBuildActivity.LayoutBuildDialog)
                ed.getSupportFragmentManager().findFragmentByTag("gp_btn_input_getter_dlg");
        menuDialog.requireView().findViewById(ViewIds.confirmButton).performClick();   // add a button
        idle();
        assertEquals(1, container.getPageList().get(0).getControls().size());

        // back with unsaved changes asks first
        ed.onBackPressed();
        idle();
        assertFalse(ed.isFinishing());
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();   // save
        idle();
        android.app.Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(ViewIds.layoutName)).setText("MyPad");
        save.findViewById(ViewIds.saveButton).performClick();
        idle();
        assertTrue(ed.isFinishing());

        // back in the list: the saved layout is there
        editor.destroy();
        list.onResume();
        idle();
        assertEquals(before + 1, list.getAdapter().getItemCount());
        RecyclerView rv = list.getBinding().recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(before).performClick();
        idle();
        LayoutDetailFragment detail = (LayoutDetailFragment) main.getSupportFragmentManager().findFragmentByTag("layout_property_dlg");
        detail.requireView().findViewById(ViewIds.cancelButton).performClick();   // open
        idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomizedLayoutActivity.class.getName(), play.getComponent().getClassName());

        // play: the button reaches the PC stand-in
        CustomizedLayoutActivity player = Robolectric.buildActivity(CustomizedLayoutActivity.class, play).setup().get();
        MRatioLayoutContainer box = player.findViewById(ViewIds.ratioLayout);
        box.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        box.layout(0, 0, 1600, 900);
        RatioControlView button = box.getPageList().get(0).getControls().get(0);
        pc.clearLines();
        tapAt(button, 5, 5);
        assertNotNull(pc.await("joystick", 3000));

        // delete from the property dialog
        rv.getChildAt(before).performLongClick();
        idle();
        detail = (LayoutDetailFragment) main.getSupportFragmentManager().findFragmentByTag("layout_property_dlg");
        detail.requireView().findViewById(ViewIds.secondaryButton).performClick();
        idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(before, list.getAdapter().getItemCount());
        assertEquals(0, LayoutStore.INSTANCE.loadLayouts(main, false).size());
    }

    @Test
    public void builtInLayoutIsListedAndPlays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutsFragment list = openLayoutsTab(main);
        waitFor(() -> list.getBuildInLayouts() != null);
        assertEquals(1, list.getBuildInLayouts().size());
        list.openLayout(list.getBuildInLayouts().get(0));
        Intent play = shadowOf(main).getNextStartedActivity();
        CustomizedLayoutActivity player = Robolectric.buildActivity(CustomizedLayoutActivity.class, play).setup().get();
        assertFalse(player.isFinishing());
        assertEquals(3, ((MRatioLayoutContainer) player.findViewById(ViewIds.ratioLayout)).getPageList().get(0).getControls().size());
    }
}
