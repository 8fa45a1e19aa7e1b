package com.zenrimex.core.ui.screenreceiver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.databinding.DataBindingUtil;

import com.zenrimex.utilitytools.PcLink;
import com.zenrimex.utilitytools.StreamTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.binding.FabMenuBinding;
import app.blackboard.ActionButtonsFragment;
import app.connection2.StringIds;

/** J18 over UDP: in the screen receiver, touches in multitouch mode and the remote-tools commands reach the PC. */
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

    @Test
    public void theTaskManagerCommandReachesThePc() throws Exception {
        buttons.onContextItemSelected(new RoboMenuItem().setTitle(activity.getString(StringIds.task_manager)));
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("open len=", 5000));
        assertNotNull(link.pc.await("open len=14 text=\"taskmgr\"", 100));
    }
}
