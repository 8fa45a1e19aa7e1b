package com.zenrimex.core.ui.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.zenrimex.utilitytools.PcLink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.connection2.ViewIds;
import stubs.pc.PcStandIn;

/** J25 from the start over RTC: the PC's camera stream comes on the data channel to the decoder until Back. */
@RunWith(RobolectricTestRunner.class)
public class CameraOverRtcTest {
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
    public void theStreamComesOnTheDataChannelUntilBack() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TextureView view = activity.findViewById(ViewIds.cameraView);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        assertNotNull(String.join("\n", pc.lines()), pc.await("rtc camera-stream start max=", 5000));
        byte[] sps = pc.videoFrames.get(0);
        PcLink.idleUntil(() -> CameraActivityTest.decoderGot(decoded, sps), 5000);
        assertTrue(decoded.size() + " inputs", CameraActivityTest.decoderGot(decoded, sps));

        // the surface goes and comes back while the screen lives: the stream starts again
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        assertNotNull(String.join("\n", pc.lines()), pc.await("rtc camera-stream stop hex=0301", 5000));
        Thread.sleep(1500);   // the stop then ends the receive loop and releases the decoder
        pc.clearLines();
        synchronized (decoded) { decoded.clear(); }
        surface = new SurfaceTexture(0);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
            assertNotNull(String.join("\n", pc.lines()), pc.await("rtc camera-stream start max=", 5000));
            PcLink.idleUntil(() -> CameraActivityTest.decoderGot(decoded, sps), 5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(String.valueOf(crash.get()), crash.get());
        assertTrue(decoded.size() + " inputs after the surface came back", CameraActivityTest.decoderGot(decoded, sps));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // the system takes the finishing screen's surface away
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        assertNotNull(String.join("\n", pc.lines()), pc.await("rtc camera-stream stop hex=0301", 5000));
    }
}
