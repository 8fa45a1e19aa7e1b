package app.joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.PcLink;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import app.gamepad.GamePadInput;

import stubs.pc.PcStandIn;

/**
 * J10: each control of a layout played in CustomizedLayoutActivity, touched as a user would, makes the PC stand-in
 * log the packets its inputs stand for. The phone is connected the way ConnectionMaintainService.connectToPc does
 * it: a handshake on UdpConnection(28451), then localConnection set to it and refreshConnection() making it the
 * activeConnection.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    static String kb(int action, int key) {
        return "<keyboardInput><action>" + action + "</action><value>" + key + "</value></keyboardInput>";
    }

    static String mouse(int action, int button) {
        return "<trackPadInput><keyType>0</keyType><action>" + action + "</action><value>" + button + "</value></trackPadInput>";
    }

    static String x360(int action, int button) {
        return "<x360ControllerInput><playerID>0</playerID><keyType>0</keyType><action>" + action
                + "</action><value>" + button + "</value></x360ControllerInput>";
    }

    static String pad(int action, int button) {
        return "<gamePadInput><playerID>0</playerID><keyType>1</keyType><action>" + action
                + "</action><value>" + button + "</value></gamePadInput>";
    }

    static String shape(double l, double t, double w, double h) {
        return "<shape left=\"" + l + "\" top=\"" + t + "\" width=\"" + w + "\" height=\"" + h + "\"/>";
    }

    static final String LAYOUT = "<?xml version='1.0' encoding='UTF-8' ?>"
            + "<layout version=\"1.2\" name=\"All controls\" orientation=\"landscape\" isFullScreen=\"true\" width=\"800.0\" height=\"480.0\">"
            + "<description>Every control</description><author>Tester</author><email>t@example.com</email>"
            + "<page name=\"p1\" icon=\"\" type=\"0\"><controls>"
            + "<button><name>plain</name>" + shape(0, 0, 0.2, 0.2)
            + "<downInputs>" + kb(0, 4) + "<delayInput>20</delayInput>"
            + "<consumerDeviceInput><value0>1</value0><value1>0</value1></consumerDeviceInput>"
            + "<helperDeviceInput><value>3</value></helperDeviceInput>"
            + "<cameraInput><keyType>0</keyType><action>1</action><value>2</value></cameraInput>"
            + mouse(0, 0) + pad(0, 2) + "</downInputs>"
            + "<upInputs>" + kb(1, 4) + "<delayInput>20</delayInput>"
            + "<consumerDeviceInput><value0>0</value0><value1>0</value1></consumerDeviceInput>"
            + "<emptyInput/><emptyInput/>" + mouse(1, 0) + pad(1, 2) + "</upInputs></button>"
            + "<button><name>script</name>" + shape(0.25, 0, 0.2, 0.2) + "<script>click(x360_a),click(ms_right)</script></button>"
            + "<button><name>confirm</name>" + shape(0.5, 0, 0.2, 0.2) + "<needConfirm>true</needConfirm>"
            + "<downInputs>" + kb(0, 5) + "</downInputs><upInputs>" + kb(1, 5) + "</upInputs></button>"
            + "<button><name>hold</name>" + shape(0.75, 0, 0.2, 0.2) + "<holdTriggerDuration>500</holdTriggerDuration>"
            + "<downInputs>" + mouse(0, 0) + "</downInputs><upInputs>" + mouse(1, 0) + "</upInputs></button>"
            + "<joystick type=\"axis\">" + shape(0, 0.25, 0.3, 0.3)
            + "<xAxis device=\"9\" type=\"3\"/><yAxis device=\"9\" type=\"4\"/></joystick>"
            + "<dpad>" + shape(0.35, 0.25, 0.3, 0.3)
            + "<downInputs>" + x360(0, 0) + x360(0, 1) + x360(0, 2) + x360(0, 3) + "</downInputs>"
            + "<upInputs>" + x360(1, 0) + x360(1, 1) + x360(1, 2) + x360(1, 3) + "</upInputs></dpad>"
            + "<slider><shape centerX=\"0.85\" centerY=\"0.4\" barWidth=\"0.05\" barHeight=\"0.3\" thumbWidth=\"0.06\""
            + " thumbHeight=\"0.06\" sliderRotation=\"0.0\"/><axis device=\"2\" type=\"4\"/><isAutoReset>1</isAutoReset>"
            + "<sensorAxis type=\"0\" minRatio=\"0.0\" maxRatio=\"1.0\"/><sensorType>-1</sensorType></slider>"
            + "<slider><shape centerX=\"0.85\" centerY=\"0.85\" barWidth=\"0.05\" barHeight=\"0.2\" thumbWidth=\"0.06\""
            + " thumbHeight=\"0.06\" sliderRotation=\"0.0\"/><axis device=\"2\" type=\"14\"/><isAutoReset>1</isAutoReset>"
            + "<sensorAxis type=\"0\" minRatio=\"0.0\" maxRatio=\"1.0\"/><sensorType>0</sensorType></slider>"
            + "<sensor><name>tilt</name><isInitialEnable>0</isInitialEnable>" + shape(0, 0.6, 0.2, 0.2)
            + "<sensorType>0</sensorType><xAxis device=\"2\" keyType=\"6\"/><yAxis device=\"2\" keyType=\"7\"/>"
            + "<zAxis device=\"-1\" keyType=\"0\"/></sensor>"
            + "<touchpad sensitivity=\"1.0\" gestures=\"31\">" + shape(0.25, 0.6, 0.3, 0.3) + "<text>pad</text></touchpad>"
            + "<volumeController>" + shape(0.6, 0.6, 0.35, 0.15) + "</volumeController>"
            + "<physicalButton><keyCode>24</keyCode><downInputs>" + kb(0, 0x28) + "</downInputs>"
            + "<upInputs>" + kb(1, 0x28) + "</upInputs></physicalButton>"
            + "</controls></page></layout>";

    private PcLink link;
    private PcStandIn pc;
    private ActivityController<CustomizedLayoutActivity> controller;
    private final List<RatioControlView> controls = new ArrayList<>();

    /** Zips layout.xml as a .mlo into the layouts folder and opens it with LayoutStore, as an import does. */
    static String importLayout(Context ctx, String xml) throws Exception {
        File mlo = new File(LayoutStore.INSTANCE.getLayoutPath(ctx), "test.mlo");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mlo))) {
            zip.putNextEntry(new ZipEntry("layout.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return LayoutStore.INSTANCE.getLayoutPath(ctx) + LayoutStore.INSTANCE.loadLayout(ctx, mlo, null, null, false).getSha1();
    }

    @Before
    public void play() throws Exception {
        link = new PcLink();
        pc = link.pc;
        ConnectionMaintainService.Companion.setPrimaryConnection(link.udp);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, CustomizedLayoutActivity.class)
                .putExtra("layout_cache_path", importLayout(ctx, LAYOUT)).putExtra("orientation", "landscape");
        controller = Robolectric.buildActivity(CustomizedLayoutActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        collect(controller.get().getWindow().getDecorView());
        assertNotNull(pc.await("gamecenter plug", 3000));
        pc.clearLines();
    }

    private void collect(View v) {
        if (v instanceof RatioControlView) controls.add((RatioControlView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
    }

    @After
    public void stop() {
        ConnectionMaintainService.Companion.setActiveConnection(null);
        ConnectionMaintainService.Companion.setPrimaryConnection(null);
        link.close();
        if (controller != null) controller.pause().stop().destroy();
    }

    private <T extends RatioControlView> T control(Class<T> type, int nth) {
        for (RatioControlView c : controls) if (type.isInstance(c) && nth-- == 0) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static long downTime;

    static MotionEvent event(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A move from (x0, y0) to (x1, y1) in one event, the first point as its history. */
    static MotionEvent move(float x0, float y0, float x1, float y1) {
        MotionEvent m = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0, y0, 0);
        m.addBatch(SystemClock.uptimeMillis() + 10, x1, y1, 1f, 1f, 0);
        return m;
    }

    static void tap(View v) {
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expect(String... lines) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (pc.lines().size() < lines.length && System.currentTimeMillis() < end) pc.await("\u0000", 50);
        List<String> got = pc.lines();
        assertEquals(String.join("\n", lines), String.join("\n", got.subList(0, Math.min(got.size(), lines.length))));
        pc.clearLines();
    }

    @Test
    public void buttonSendsEachKindOfInputOnPressThenOnRelease() throws Exception {
        ScriptButton plain = control(ScriptButton.class, 0);
        plain.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        expect("keyboard mods=0x00 keys=0x04", "consumer media=0x01 launch=0x00", "consumer media=0x00 launch=0x00", "helper key=3", "camera sub=1 value=2",
                "mouse buttons=1 dx=0 dy=0 wheel=0",
                "joystick slot=0 pov=0x00 buttons=0x00000004 x=0 y=0 rx=0 ry=0 z=0 rz=0 slider=0 dial=0");
        plain.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        expect("keyboard mods=0x00 keys=none", "consumer media=0x00 launch=0x00", "consumer media=0x00 launch=0x00", "mouse buttons=0 dx=0 dy=0 wheel=0",
                "joystick slot=0 pov=0x00 buttons=0x00000000 x=0 y=0 rx=0 ry=0 z=0 rz=0 slider=0 dial=0");
    }

    @Test
    public void scriptButtonRunsItsScript() throws Exception {
        tap(control(ScriptButton.class, 1));
        expect("x360 slot=0 buttons=0x1000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0",
                "x360 slot=0 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0",
                "mouse buttons=4 dx=0 dy=0 wheel=0", "mouse buttons=0 dx=0 dy=0 wheel=0");
    }

    @Test
    public void confirmButtonSendsOnlyAfterOk() throws Exception {
        ScriptButton confirm = control(ScriptButton.class, 2);
        tap(confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pc.await("keyboard", 300));
        tap(confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        expect("keyboard mods=0x00 keys=0x05", "keyboard mods=0x00 keys=none");
    }

    @Test
    public void heldButtonKeepsItsInputUntilTheNextPress() throws Exception {
        ScriptButton hold = control(ScriptButton.class, 3);
        hold.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        hold.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        expect("mouse buttons=1 dx=0 dy=0 wheel=0");
        assertNull(pc.await("mouse", 300));
        tap(hold);
        expect("mouse buttons=1 dx=0 dy=0 wheel=0", "mouse buttons=0 dx=0 dy=0 wheel=0");
    }

    @Test
    public void joystickSendsTheStickAndRecentres() throws Exception {
        JoystickView stick = control(JoystickView.class, 0);
        float cx = stick.getWidth() / 2f, cy = stick.getHeight() / 2f;
        stick.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cx, cy));
        stick.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, stick.getWidth(), cy));
        stick.dispatchTouchEvent(event(MotionEvent.ACTION_UP, stick.getWidth(), cy));
        long end = System.currentTimeMillis() + 3000;
        while (pc.lines().size() < 6 && System.currentTimeMillis() < end) pc.await("\u0000", 50);
        List<String> got = pc.lines();
        assertTrue(String.join("\n", got), got.stream().anyMatch(l -> l.matches("x360 .* lx=3\\d{4} ly=0 .*")));
        assertEquals("x360 slot=0 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0", got.get(got.size() - 1));
    }

    @Test
    public void dpadPressesTheDirectionUnderTheFinger() throws Exception {
        DPad dpad = control(DPad.class, 0);
        dpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, dpad.getWidth() / 2f, 2));
        expect("x360 slot=0 buttons=0x0001 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0");
        dpad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, dpad.getWidth() / 2f, 2));
        expect("x360 slot=0 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0");
        dpad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, dpad.getWidth() / 2f, 2));
        expect("x360 slot=0 buttons=0x0001 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0");
        dpad.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, dpad.getWidth() / 2f, 2));
        expect("x360 slot=0 buttons=0x0000 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0");
    }

    @Test
    public void sliderSendsItsAxisAndResetsOnLift() throws Exception {
        SliderControl slider = control(SliderControl.class, 0);
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 0));
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_UP, slider.getWidth() / 2f, 0));
        String first = pc.await("joystick", 2000);
        assertNotNull(first);
        assertTrue(first, !first.contains(" x=0 "));
        long end = System.currentTimeMillis() + 3000;
        while (!pc.lines().get(pc.lines().size() - 1).contains(" x=0 ") && System.currentTimeMillis() < end) pc.await("\u0000", 50);
        assertTrue(pc.lines().get(pc.lines().size() - 1).contains(" x=0 "));
        // a button's dial input drives the dial, not the slider
        slider.sendInput(new GamePadInput(15, 0, 1000));
        assertNotNull(pc.await("joystick slot=0 pov=0x00 buttons=0x00000000 x=0 y=0 rx=0 ry=0 z=0 rz=0 slider=0 dial=1000", 3000));
    }

    @Test
    public void sensorControlSendsTheTiltWhileOn() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sm).addSensor(gravity);
        tap(control(SensorControl.class, 0));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{9.81f, -9.81f, 0f}).setTimestamp(1).build());
        assertNotNull(pc.await("joystick slot=0 pov=0x00 buttons=0x00000000 x=0 y=0 rx=3276", 3000));
    }

    @Test
    public void sliderSensorButtonDrivesTheAxisUntilTappedAgain() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sm).addSensor(gravity);
        SliderControl slider = control(SliderControl.class, 1);
        View button = slider.getChildAt(0);
        float x = (button.getLeft() + button.getRight()) / 2f, y = (button.getTop() + button.getBottom()) / 2f;
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{9.81f, 0f, 0f}).setTimestamp(1).build());
        assertNotNull(pc.await("joystick slot=0 pov=0x00 buttons=0x00000000 x=0 y=0 rx=0 ry=0 z=0 rz=0 slider=3276", 3000));
        pc.clearLines();
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pc.await("joystick slot=0 pov=0x00 buttons=0x00000000 x=0 y=0 rx=0 ry=0 z=0 rz=0 slider=0", 3000));
    }

    /** The second finger of a gesture that began with event(ACTION_DOWN, …) goes down or up. */
    static MotionEvent secondFinger(int action) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = at[1].y = 30;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchpadRightClicksWithTwoFingersAndMovesTheMouse() throws Exception {
        View pad = control(app.joystick.TouchPadView.class, 0);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        pad.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_DOWN));
        pad.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_UP));
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.MILLISECONDS);
        expect("mouse buttons=4 dx=0 dy=0 wheel=0", "mouse buttons=0 dx=0 dy=0 wheel=0");
        pad.dispatchTouchEvent(move(10, 10, 20, 15));
        expect("mouse buttons=0 dx=10 dy=5 wheel=0");
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, 15));
        pc.clearLines();
        // a mouse button pressed after the drag carries no movement
        control(ScriptButton.class, 0).dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals("mouse buttons=1 dx=0 dy=0 wheel=0", pc.await("mouse buttons=1", 3000));
    }

    @Test
    public void volumeControllerSetsThePcVolume() throws Exception {
        VolumeController volume = control(VolumeController.class, 0);
        SeekBar bar = (SeekBar) ((ViewGroup) volume.getChildAt(0)).getChildAt(0);
        assertTrue(bar.getWidth() > 0);
        float y = bar.getTop() + bar.getHeight() / 2f;
        volume.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f, y));
        volume.dispatchTouchEvent(event(MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, y));
        assertNotNull(pc.await("volume set=", 3000));
    }

    @Test
    public void physicalButtonSendsOnTheHardwareKey() throws Exception {
        CustomizedLayoutActivity activity = controller.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        expect("keyboard mods=0x00 keys=0x28", "keyboard mods=0x00 keys=none");
    }

    @Test
    public void swipeStripSendsWheelSteps() throws Exception {
        MRatioLayout layout = new MRatioLayout(controller.get());
        SwipeControlView swipe = new SwipeControlView(controller.get(), 0.9f, 0.1f, 0.1f, 0.8f);
        layout.addView(swipe);
        swipe.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 50));
        swipe.dispatchTouchEvent(move(5, 50, 5, 10));
        swipe.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 10));
        expect("mouse buttons=0 dx=0 dy=0 wheel=1", "mouse buttons=0 dx=0 dy=0 wheel=0");
    }
}
