package com.zenrimex.core.ui.screenreceiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.zenrimex.core.ui.camera.CameraActivityTest;
import com.zenrimex.utilitytools.PcLink;
import com.zenrimex.utilitytools.StreamTextureView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.binding.FabMenuBinding;
import app.blackboard.BlackboardFragmentTest;
import stubs.pc.PcStandIn;

/** J18/J19 from the start over RTC: the receiver (opened with the paint board, as tile 5 does) streams, takes touches and strokes, and quits. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverOverRtcTest {
    private PcStandIn pc;
    private final List<byte[]> decoded = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        pc = CameraActivityTest.connectOverRtc(decoded);
    }

    @After
    public void tearDown() {
        CameraActivityTest.disconnect(pc);
    }

    @Test
    public void theStreamTouchesAndStrokesGoOverTheSessionUntilQuit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenReceiverActivity.class).putExtra("launchPaintBoard", true);
        ScreenReceiverActivity activity = Robolectric.buildActivity(ScreenReceiverActivity.class, intent).setup().get();
        StreamTextureView screen = activity.getBinding().streamView;
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 400);
        assertNotNull(String.join("\n", pc.lines()), pc.await("rtc screen request inches=", 5000));
        assertNotNull(pc.await("rtc screen start", 1000));
        byte[] sps = pc.videoFrames.get(0);
        PcLink.idleUntil(() -> CameraActivityTest.decoderGot(decoded, sps), 5000);
        assertTrue(decoded.size() + " inputs", CameraActivityTest.decoderGot(decoded, sps));

        BlackboardFragmentTest.stroke(BlackboardFragmentTest.boardSurface(activity), 500, 250, 750, 125);
        assertNotNull(String.join("\n", pc.lines()), pc.await("paint down size=0.01 color=0xffff0000 mode=0 x=0.5 y=0.5", 5000));

        FabMenuBinding fab = DataBindingUtil.getBinding(activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg").getView());
        fab.shareButton.performClick();
        screen.layout(0, 0, 800, 400);
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        assertNotNull(pc.await("rtc touch count=1 hex=00000000000100063f0000003e800000", 5000));

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(String.join("\n", pc.lines()), pc.await("rtc screen stop hex=0202", 5000));
        PcLink.idleUntil(activity::isFinishing, 2000);
        assertTrue(activity.isFinishing());
    }
}
