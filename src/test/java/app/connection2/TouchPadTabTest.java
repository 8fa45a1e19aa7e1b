package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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

import app.joystick.ScriptButton;
import app.joystick.SwipeControlView;
import app.joystick.TouchPadView;
import com.zenrimex.controls.MRatioLayout;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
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
    }
}
