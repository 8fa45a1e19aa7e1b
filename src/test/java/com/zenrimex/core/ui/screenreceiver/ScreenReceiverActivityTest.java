package com.zenrimex.core.ui.screenreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.core.ui.datacable.DataCableActivityTest;
import com.zenrimex.utilitytools.FTPServerService;
import com.zenrimex.utilitytools.PcLink;
import com.zenrimex.utilitytools.StreamTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import app.binding.FabMenuBinding;
import app.blackboard.ActionButtonsFragment;
import app.connection2.StringIds;
import app.connection2.ViewIds;
import app.gamepad.KeyboardEvent;
import app.joystick.ControlGroup;
import app.joystick.LayoutStore;
import app.joystick.PhysicalButton;
import app.joystick.RatioControlView;

/** J18 over UDP: the screen receiver's touch modes, soft keyboard, FTP toggle, photo, layout overlay, screenshot and remote tools. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverActivityTest {
    private PcLink link;
    private ScreenReceiverActivity activity;
    private ActionButtonsFragment buttons;

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        activity = Robolectric.buildActivity(ScreenReceiverActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        buttons = (ActionButtonsFragment) activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg");
    }

    @After
    public void tearDown() {
        link.close();
    }

    @Test
    public void aTouchInMultitouchModeReachesThePcAsAMotionPacket() throws Exception {
        FabMenuBinding fab = DataBindingUtil.getBinding(buttons.getView());
        fab.shareButton.performClick();
        StreamTextureView screen = activity.getBinding().streamView;
        screen.layout(0, 0, 800, 400);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        // pointer 0, flags down|inrange|incontact, x 0.5, y 0.25
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("touch count=1 hex=00000000000100063f0000003e800000", 5000));
    }

    private void touch(int action, long down, long at, float x, float y) {
        activity.getBinding().streamView.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void inTrackpadModeATapClicksAndADragMovesTheMouse() throws Exception {
        activity.getBinding().streamView.layout(0, 0, 800, 400);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(MotionEvent.ACTION_UP, t, t + 50, 100, 100);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("mouse buttons=1 ", 5000));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("mouse buttons=0 dx=0 dy=0", 5000));
        link.pc.clearLines();
        touch(MotionEvent.ACTION_DOWN, t + 1000, t + 1000, 100, 100);
        touch(MotionEvent.ACTION_MOVE, t + 1000, t + 1005, 110, 105);   // no batched samples
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("mouse buttons=0 dx=10 dy=5", 5000));
        MotionEvent move = MotionEvent.obtain(t + 1000, t + 1010, MotionEvent.ACTION_MOVE, 110, 105, 0);
        move.addBatch(t + 1020, 130, 115, 1, 1, 0);
        activity.getBinding().streamView.dispatchTouchEvent(move);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("mouse buttons=0 dx=20 dy=10", 5000));
        MotionEvent fast = MotionEvent.obtain(t + 1000, t + 1030, MotionEvent.ACTION_MOVE, 130, 115, 0);
        fast.addBatch(t + 1040, 330, 115, 1, 1, 0);
        activity.getBinding().streamView.dispatchTouchEvent(fast);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("mouse buttons=0 dx=127 dy=0", 5000));
    }

    @Test
    public void theMenuOpensFromItsButtonAndAfterTheKeyboardButtonTypedKeysAndLongerTextReachThePc() throws Exception {
        FabMenuBinding fab = DataBindingUtil.getBinding(buttons.getView());
        assertTrue(fab.fabView.isShown());
        assertFalse(fab.moveButton.isShown());
        fab.fabView.performClick();
        assertTrue(fab.moveButton.isShown());
        fab.moveButton.performClick();
        StreamTextureView screen = activity.getBinding().streamView;
        assertTrue(screen.isFocused());
        InputConnection keyboard = screen.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("A", 1);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("keyboard mods=0x02 keys=0x04", 5000));
        keyboard.commitText("hi there", 1);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("text ", 5000));
        assertTrue(link.pc.await("text ", 100).endsWith("chunk=\"hi there\""));
    }

    @Test
    public void theFtpButtonStartsTheServerAndTellsThePcItsAddress() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        DataCableActivityTest.grantAllFilesAccess(RuntimeEnvironment.getApplication());
        FabMenuBinding fab = DataBindingUtil.getBinding(buttons.getView());
        fab.editButton.performClick();
        assertEquals(FTPServerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("ftp-address url=ftp://admin:admin@", 5000));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploadedToThePc() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        FabMenuBinding fab = DataBindingUtil.getBinding(buttons.getView());
        fab.helpButton.performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // the camera app writes the photo where it was asked to
        File[] taken = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        try (FileOutputStream out = new FileOutputStream(taken[0])) { out.write(new byte[]{1, 2, 3, 4, 5}); }
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        PcLink.idleUntil(() -> link.pc.lines().stream().anyMatch(l -> l.startsWith("upload name=")), 5000);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("upload name=" + taken[0].getName() + " size=5", 5000));
    }

    @Test
    public void aSavedLayoutOverlaysTheScreenAndItsKeysReachThePcUntilBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PhysicalButton volumeDown = new PhysicalButton(app);
        volumeDown.getDownInputs().add(new KeyboardEvent(0, 0x04));
        volumeDown.getUpInputs().add(new KeyboardEvent(1, 0x04));
        ArrayList<ControlGroup> pages = new ArrayList<>();
        pages.add(new ControlGroup("page 1", new ArrayList<>(List.of((RatioControlView) volumeDown)), 0));
        LayoutStore.INSTANCE.saveLayout(app, false, pages, "landscape", "Keys", null, "me", "d", "e", 1f, 1f, "true");
        FabMenuBinding fab = DataBindingUtil.getBinding(buttons.getView());
        fab.copyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment selector = (DialogFragment) buttons.getChildFragmentManager().findFragmentByTag("layout_selector_dlg");
        RecyclerView list = selector.requireView().findViewById(ViewIds.recycler_view);
        PcLink.idleUntil(() -> list.getChildCount() > 0, 5000);
        list.getChildAt(list.getChildCount() - 1).performClick();   // user layouts come after the built-in ones
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup overlay = activity.findViewById(ViewIds.overlay_container);
        assertEquals(1, overlay.getChildCount());
        link.pc.clearLines();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("keyboard mods=0x00 keys=0x04", 5000));

        activity.onBackPressed();   // takes the layout off; a second back would ask to quit
        assertEquals(0, overlay.getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScreenshotLandsInDownloads() {
        buttons.onContextItemSelected(new RoboMenuItem().setTitle(activity.getString(StringIds.screenshot)));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertTrue(new File(activity.getExternalCacheDir(), "Screenshots").listFiles()[0].getName().endsWith(".jpg"));
    }

    @Test
    public void theTaskManagerCommandReachesThePc() throws Exception {
        buttons.onContextItemSelected(new RoboMenuItem().setTitle(activity.getString(StringIds.task_manager)));
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("open len=", 5000));
        assertNotNull(link.pc.await("open len=14 text=\"taskmgr\"", 100));
    }
}
