package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.controls.ResourceFile;
import com.zenrimex.core.ui.connection.ConnectToPCActivityTest;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.connection2.StringIds;
import app.connection2.TouchPadMoreFragment;
import app.connection2.ViewIds;
import app.gamepad.KeyboardEvent;
import app.joystick.ControlGroup;
import app.joystick.LayoutStore;
import app.joystick.PhysicalButton;
import app.joystick.RatioControlView;
import main.MainActivity;
import stubs.pc.PcStandIn;

/** J13: the phone's hardware keys and the PC's rumble while a layout plays; the editor's pages, mode and discard. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrimex.network")
public class LayoutPlayerTest {

    private PcStandIn pc;
    private MainActivity main;

    /** From the app's start with a PC of version 7, which reports rumble on the UDP link. */
    @Before
    public void connect() throws Exception {
        pc = ConnectToPCActivityTest.startStandIn(Files.createTempDirectory("pc").toFile());
        pc.versionCode = 7;
        main = ConnectToPCActivityTest.startConnected(7);
    }

    @After
    public void close() {
        ConnectionMaintainService.Companion.getConnectionTracker().close();
        ConnectToPCActivityTest.closeAll();
        pc.close();
    }

    @Test
    public void hardwareKeyAndRumbleWhilePlaying() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        PhysicalButton volumeDown = new PhysicalButton(app);
        volumeDown.getDownInputs().add(new KeyboardEvent(0, 0x04));
        volumeDown.getUpInputs().add(new KeyboardEvent(1, 0x04));
        ArrayList<ControlGroup> pages = new ArrayList<>();
        pages.add(new ControlGroup("page 1", new ArrayList<>(java.util.List.of((RatioControlView) volumeDown)), 0));
        File saved = LayoutStore.INSTANCE.saveLayout(app, false, pages, "landscape", "Keys", null, "me", "d", "e", 1f, 1f, "true");
        ResourceFile layout = LayoutStore.INSTANCE.loadLayout(app, saved, null, null, false);

        Intent play = new Intent(app, CustomizedLayoutActivity.class)
                .putExtra("layout_cache_path", LayoutStore.INSTANCE.getLayoutPath(app) + layout.getSha1())
                .putExtra("orientation", layout.getPlatform());
        org.robolectric.android.controller.ActivityController<CustomizedLayoutActivity> playing = Robolectric.buildActivity(CustomizedLayoutActivity.class, play).setup();
        CustomizedLayoutActivity player = playing.get();
        LayoutsJourneyTest.idle();
        pc.clearLines();
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        LayoutsJourneyTest.waitFor(() -> pc.lines().stream().anyMatch(l -> l.equals("keyboard mods=0x00 keys=0x04")));

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (long end = System.currentTimeMillis() + 5000; !shadowOf(vibrator).isVibrating() && System.currentTimeMillis() < end; Thread.sleep(100))
            pc.rumble(0, 100, 100);
        assertTrue(shadowOf(vibrator).isVibrating());

        // once the player is closed, the PC's rumble no longer reaches its layout
        playing.pause().stop().destroy();
        vibrator.cancel();
        for (int i = 0; i < 10; i++, Thread.sleep(100))
            pc.rumble(0, 100, 100);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Beside the rumble reader, the camera remote from the more sheet reads its replies: the PC's camera name and volume, one request each. */
    @Test
    public void cameraRemoteGetsItsRepliesWhileRumbleIsRead() throws Exception {
        pc.clearLines();
        main.findViewById(ViewIds.playButton).performClick();
        LayoutsJourneyTest.idle();
        TouchPadMoreFragment sheet = (TouchPadMoreFragment) main.getSupportFragmentManager().findFragmentByTag("layout_more_fragment");
        sheet.getView().findViewById(ViewIds.createLayout).performClick();
        LayoutsJourneyTest.idle();
        BaseAdapter devices = RemoteControlDialog.getDeviceAdapter((RemoteControlDialog) ShadowDialog.getLatestDialog());
        LayoutsJourneyTest.waitFor(() -> devices.getCount() == 1
                && "Stand-in Camera 0".contentEquals(((TextView) devices.getView(0, null, null).findViewById(ViewIds.device_name)).getText()));
        assertEquals(1, pc.lines().stream().filter(l -> l.startsWith("volume get")).count());
        assertEquals(1, pc.lines().stream().filter(l -> l.startsWith("camera sub=9 ")).count());
    }

    @Test
    public void editorPagesModeAndDiscard() throws Exception {
        Intent build = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LayoutBuildActivity.class).putExtra("orientation", "portrait");
        LayoutBuildActivity ed = Robolectric.buildActivity(LayoutBuildActivity.class, build).setup().get();
        MRatioLayoutContainer container = ed.findViewById(ViewIds.layoutContainer);
        container.layout(0, 0, 900, 1600);
        assertTrue(ed.getLayoutBuilder().confirmExit());          // nothing changed: back leaves at once

        LayoutBuildActivity.LayoutBuildDialog menu = openMenu(ed);
        menu.requireView().findViewById(ViewIds.groupButton).performClick();       // new page
        LayoutsJourneyTest.idle();
        assertEquals(2, container.getPageList().size());

        menu = openMenu(ed);
        menu.requireView().findViewById(ViewIds.toggleModeButton).performClick();  // edit -> test
        LayoutsJourneyTest.idle();
        assertFalse(container.isEditMode());
        assertEquals(ed.getString(StringIds.normalModeTitle), ((TextView) ed.findViewById(ViewIds.modeText)).getText().toString());

        menu = openMenu(ed);
        menu.requireView().findViewById(ViewIds.undoButton).performClick();        // a joystick
        LayoutsJourneyTest.idle();
        ed.onBackPressed();
        LayoutsJourneyTest.idle();
        assertFalse(ed.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // discard
        LayoutsJourneyTest.idle();
        assertTrue(ed.isFinishing());
        assertEquals(0, LayoutStore.INSTANCE.loadLayouts(ed, false).size());
    }

    @Test
    public void editorSavesNoEmptyLayoutAndTestModeSendsAPhysicalButton() throws Exception {
        Intent build = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LayoutBuildActivity.class).putExtra("orientation", "portrait");
        LayoutBuildActivity ed = Robolectric.buildActivity(LayoutBuildActivity.class, build).setup().get();
        openMenu(ed).requireView().findViewById(ViewIds.rotateButton).performClick();       // save
        LayoutsJourneyTest.idle();
        assertEquals(ed.getString(StringIds.emptyLayout), ShadowToast.getTextOfLatestToast());

        openMenu(ed).requireView().findViewById(ViewIds.toggleModeButton).performClick();   // edit -> test
        openMenu(ed).requireView().findViewById(ViewIds.helpButton).performClick();         // physical buttons
        LayoutsJourneyTest.idle();
        DialogFragment setup = (DialogFragment) ed.getSupportFragmentManager().findFragmentByTag("physical_buttons_setup_dlg");
        setup.requireView().findViewById(ViewIds.add).performClick();
        LayoutsJourneyTest.idle();
        List<Fragment> shown = ed.getSupportFragmentManager().getFragments();
        PhysicalButton.PhysicalButtonEditorFragment editor = (PhysicalButton.PhysicalButtonEditorFragment) shown.get(shown.size() - 1);
        editor.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        editor.getPhysicalButton().getDownInputs().add(new KeyboardEvent(0, 0x05));
        editor.getPhysicalButton().getUpInputs().add(new KeyboardEvent(1, 0x05));
        editor.requireView().findViewById(ViewIds.save).performClick();
        LayoutsJourneyTest.idle();

        assertTrue(ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        LayoutsJourneyTest.waitFor(() -> pc.lines().stream().anyMatch(l -> l.startsWith("keyboard") && l.contains("0x05")));
    }

    private static LayoutBuildActivity.LayoutBuildDialog openMenu(LayoutBuildActivity ed) {
        ed.findViewById(ViewIds.menuButton).performClick();
        LayoutsJourneyTest.idle();
        return (LayoutBuildActivity.LayoutBuildDialog) ed.getSupportFragmentManager().findFragmentByTag("gp_btn_input_getter_dlg");
    }
}
