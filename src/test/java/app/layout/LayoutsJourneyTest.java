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
import com.zenrimex.utilitytools.PcLink;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.connection2.ViewIds;
import app.joystick.ControlGroup;
import app.joystick.LayoutStore;
import app.joystick.RatioControlView;
import main.MainActivity;

/** J12/J13: create a layout in the editor, save it, find it in the list, play it, import one, delete it. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsJourneyTest {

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
        PcLink.labelled(main.getWindow().getDecorView(), "Add").performClick();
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
        PcLink.labelled(detail.requireView(), "Open").performClick();
        idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomizedLayoutActivity.class.getName(), play.getComponent().getClassName());

        // play: the button reaches the PC stand-in
        CustomizedLayoutActivity player = Robolectric.buildActivity(CustomizedLayoutActivity.class, play).setup().get();
        MRatioLayoutContainer box = player.findViewById(ViewIds.ratioLayout);
        box.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        box.layout(0, 0, 1600, 900);
        RatioControlView button = box.getPageList().get(0).getControls().get(0);
        link.pc.clearLines();
        tapAt(button, 5, 5);
        assertNotNull(link.pc.await("joystick", 3000));

        // delete from the property dialog
        rv.getChildAt(before).performLongClick();
        idle();
        detail = (LayoutDetailFragment) main.getSupportFragmentManager().findFragmentByTag("layout_property_dlg");
        PcLink.labelled(detail.requireView(), "Delete").performClick();
        idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(before, list.getAdapter().getItemCount());
        assertEquals(0, LayoutStore.INSTANCE.loadLayouts(main, false).size());
    }

    /** Taps the layout card and presses the detail panel's button that says this label. */
    private static void pressInDetail(MainActivity main, LayoutsFragment list, int position, String label) {
        RecyclerView rv = list.getBinding().recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        LayoutDetailFragment detail = (LayoutDetailFragment) main.getSupportFragmentManager().findFragmentByTag("layout_property_dlg");
        PcLink.labelled(detail.requireView(), label).performClick();
        idle();
    }

    @Test
    public void detailPanelEditShareAndAlwaysOpenDoWhatTheySay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<ControlGroup> pages = new ArrayList<>();
        pages.add(new ControlGroup("page 1", new ArrayList<>(), 0));
        LayoutStore.INSTANCE.saveLayout(main, false, pages, "portrait", "Mine", null, "me", "d", "e", 1f, 1f, "true");
        LayoutsFragment list = openLayoutsTab(main);
        waitFor(() -> list.getUserLayouts() != null && list.getUserLayouts().size() == 1);
        int at = list.getAdapter().getItemCount() - 1;

        pressInDetail(main, list, at, "Edit");
        assertEquals(LayoutBuildActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pressInDetail(main, list, at, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)).getAction());
        pressInDetail(main, list, at, "Always open");
        assertEquals(CustomizedLayoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.getBinding().recyclerView.findViewHolderForAdapterPosition(at).itemView.performClick();   // now opens without the panel
        assertEquals(CustomizedLayoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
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
