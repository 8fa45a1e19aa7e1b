package com.zenrimex.utilitytools;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import app.connection2.ViewIds;

/** J20 screen share: after the user's consent the phone opens the screen stream to the PC, and stops it again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaProjectionStandIn.class)
public class ScreenProjectorServiceTest {
    private PcLink link;
    private ScreenProjectorService service;

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ScreenProjectorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenProjectorService.class),
                service.onBind(new Intent(app, ScreenProjectorService.class)));
        // the device's AVC encoder
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        link.close();
    }

    @Test
    public void theScreenStreamOpensAfterConsentAndStops() throws Exception {
        MultiProjectorActivity activity = Robolectric.buildActivity(MultiProjectorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(ViewIds.projectorButton).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(activity).getNextStartedService();
        service.onStartCommand(started, 0, 1);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("session open kind=2", 5000));
        PcLink.idleUntil(ScreenProjectorService::isRunning, 5000);

        activity.findViewById(ViewIds.projectorButton).performClick();
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("session stop", 5000));
        assertNotNull(link.pc.await("screen-share bytes=", 5000));
    }
}
