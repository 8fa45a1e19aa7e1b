package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;

import app.joystick.DPad;
import app.joystick.ScriptButton;
import app.joystick.SwipeControlView;
import app.joystick.TouchPadView;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.utilitytools.PcLink;
import main.MainActivity;
import stubs.pc.PcStandIn;

/** J6-J8: the touch-pad tab, with the app connected to the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTabTest {

    private ConnectedPc link;
    private PcStandIn pc;
    private MainActivity activity;
    private TouchPadFragment touchPad;

    @Before
    public void connectAndStart() throws Exception {
        link = new ConnectedPc();
        pc = link.pc;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        touchPad = (TouchPadFragment) activity.getSupportFragmentManager().findFragmentByTag("touch_pad_fragment");
        pc.clearLines();
    }

    @After
    public void stop() {
        link.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    private <T extends View> T control(Class<T> type, int nth) {
        MRatioLayout layout = touchPad.getView().findViewById(ViewIds.ratioLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (type.isInstance(child) && nth-- == 0) return type.cast(child);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void dragTapAndScrollOnTheTrackpadMoveThePcMouse() throws Exception {
        TouchPadView pad = touchPad.getTouchPadView();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 50, 50));
        MotionEvent move = event(t, t + 10, MotionEvent.ACTION_MOVE, 50, 50);
        move.addBatch(t + 20, 60, 55, 1, 1, 0);
        pad.dispatchTouchEvent(move);
        assertNotNull(pc.await("mouse buttons=0 dx=12 dy=6 wheel=0", 2000));
        pad.dispatchTouchEvent(event(t, t + 30, MotionEvent.ACTION_UP, 60, 55));

        t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 40, 40));
        pad.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, 40, 40));
        assertNotNull(pc.await("mouse buttons=1 dx=0 dy=0 wheel=0", 2000));
    }

    @Test
    public void mouseButtonsAndWheelReachThePc() throws Exception {
        int[] bits = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            ScriptButton button = control(ScriptButton.class, i);
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 5, 5));
            assertNotNull(pc.await("mouse buttons=" + bits[i] + " ", 2000));
            button.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 5, 5));
            assertNotNull(pc.await("mouse buttons=0 ", 2000));
            pc.clearLines();
        }
        SwipeControlView wheel = control(SwipeControlView.class, 0);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 5, 100));
        MotionEvent move = event(t, t + 10, MotionEvent.ACTION_MOVE, 5, 100);
        move.addBatch(t + 20, 5, 60, 1, 1, 0);
        wheel.dispatchTouchEvent(move);
        assertNotNull(pc.await("mouse buttons=0 dx=0 dy=0 wheel=1", 2000));
        wheel.dispatchTouchEvent(event(t, t + 30, MotionEvent.ACTION_UP, 5, 60));
        assertNotNull(pc.await("mouse buttons=0 dx=0 dy=0 wheel=0", 2000));
    }

    @Test
    public void typingOnTheSoftKeyboardReachesThePc() throws Exception {
        activity.findViewById(ViewIds.backButton).performClick();
        View input = activity.findViewById(id.keyboard_input);
        assertTrue(input.isFocused());
        InputConnection ime = input.onCreateInputConnection(new EditorInfo());
        ime.commitText("a", 1);
        assertNotNull(pc.await("keyboard mods=0x00 keys=0x04", 2000));
        ime.commitText("`", 1);
        assertNotNull(pc.await("keyboard mods=0x00 keys=0x35", 2000));
        ime.commitText("hi there", 1);
        assertNotNull(pc.await("text total=00000010 chunk=\"hi there\"", 2000));
    }

    @Test
    public void gyroscopeMovesThePcMouse() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ImageButton gyro = activity.findViewById(ViewIds.deleteButton);
        gyro.performClick();
        assertNotNull(gyro.getColorFilter());
        shadowOf(sensors).sendSensorEventToListeners(gyroEvent(1_000_000_000L, 0f, 0f));
        shadowOf(sensors).sendSensorEventToListeners(gyroEvent(1_020_000_000L, -0.5f, -1f));
        assertNotNull(pc.await("mouse buttons=0 dx=12 dy=6 wheel=0", 2000));
        gyro.performClick();
        assertNull(gyro.getColorFilter());
    }

    private static SensorEvent gyroEvent(long timestamp, float x, float z) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                .setValues(new float[] {x, 0f, z}).setTimestamp(timestamp).build();
    }

    @Test
    public void withoutAGyroscopeTheSnackbarSaysSo() {
        activity.findViewById(ViewIds.deleteButton).performClick();
        idle();
        assertEquals(activity.getString(StringRes.gyroscope_unavailable), snackbarText());
    }

    private String snackbarText() {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aPhotoTakenIsUploadedToThePc() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        View button = activity.findViewById(ViewIds.editButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        File[] taken = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, taken.length);
        byte[] photo = new byte[25000];
        new java.util.Random(7).nextBytes(photo);
        Files.write(taken[0].toPath(), photo);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(pc.await("upload-request", 2000));
        assertNotNull(pc.await("upload name=" + taken[0].getName() + " size=25000", 5000));
        File saved = new File(link.folder, taken[0].getName());
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        String done = activity.getString(StringRes.photo_upload_succeeded);
        for (long end = System.currentTimeMillis() + 5000; !done.equals(snackbarText()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(done, snackbarText());
    }

    /** Touches the window at the given point, as a finger would: down, then up. */
    private void tapWindow(float x, float y, boolean release) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(event(t, t, release ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN, x, y));
        idle();
    }

    @Test
    public void theBuiltInWidgetsDpadSendsWasd() throws Exception {
        RecyclerView bar = activity.findViewById(ViewIds.itemList);
        int[] at = new int[2];
        bar.getChildAt(0).getLocationInWindow(at);
        tapWindow(at[0] + 5, at[1] + 5, false);
        tapWindow(at[0] + 5, at[1] + 5, true);
        PcLink.idleUntil(() -> widgetDpad() != null, 5000);
        DPad dpad = widgetDpad();
        assertNotNull(dpad);
        dpad.getLocationInWindow(at);
        float cx = at[0] + dpad.getWidth() / 2f, cy = at[1] + dpad.getHeight() / 2f;
        float[][] sides = {{0, -0.4f}, {-0.4f, 0}, {0, 0.4f}, {0.4f, 0}};
        String[] keys = {"0x1a", "0x04", "0x16", "0x07"};
        for (int i = 0; i < 4; i++) {
            float x = cx + sides[i][0] * dpad.getWidth(), y = cy + sides[i][1] * dpad.getHeight();
            tapWindow(x, y, false);
            assertNotNull(pc.await("keyboard mods=0x00 keys=" + keys[i], 2000));
            tapWindow(x, y, true);
            assertNotNull(pc.await("keyboard mods=0x00 keys=none", 2000));
            pc.clearLines();
        }
    }

    /** The first control of the widget preview's layout, once the preview has loaded it. */
    private DPad widgetDpad() {
        androidx.fragment.app.Fragment preview = touchPad.getChildFragmentManager().findFragmentByTag("widget_container_fg");
        if (preview == null || preview.getView() == null) return null;
        MRatioLayoutContainer container = preview.getView().findViewById(ViewIds.previewContainer);
        return container.getPageList().isEmpty() ? null : (DPad) container.getPageList().get(0).getControls().get(0);
    }
}
