package com.zenrimex.core.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;

import com.zenrimex.core.ui.connection.ConnectToPCActivityTest;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import com.zenrimex.utilitytools.PcLink;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.connection2.ViewIds;
import stubs.pc.PcStandIn;

/** J25 over the LAN: the PC's camera stream, asked for on the main link, reaches the phone's decoder. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private PcLink link;
    private final List<byte[]> decoded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        installDecoder(decoded);
    }

    /** The device's AVC decoder: it records what it is fed. */
    public static void installDecoder(List<byte[]> decoded) {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MediaFormat.MIMETYPE_VIDEO_AVC)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            synchronized (decoded) { decoded.add(b); }
        }));
    }

    /** From the app's start over RTC to the PC stand-in, the device's AVC decoder feeding decoded. */
    public static PcStandIn connectOverRtc(List<byte[]> decoded) throws Exception {
        PcStandIn pc = ConnectToPCActivityTest.startStandIn(Files.createTempDirectory("pc").toFile());
        installDecoder(decoded);
        ConnectToPCActivityTest.startConnected();
        assertEquals(ConnectionType.RTC, ConnectionMaintainService.Companion.getConnectionMode().getValue());
        return pc;
    }

    /** Undoes connectOverRtc. */
    public static void disconnect(PcStandIn pc) {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        ConnectToPCActivityTest.closeAll();
        pc.close();
    }

    public static boolean decoderGot(List<byte[]> decoded, byte[] frame) {
        synchronized (decoded) {
            for (byte[] b : decoded) if (Arrays.equals(b, frame)) return true;
            return false;
        }
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        link.close();
    }

    @Test
    public void thePcCameraStreamReachesTheDecoder() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TextureView view = activity.findViewById(ViewIds.cameraView);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("camera-stream start", 5000));
        byte[] sps = link.pc.videoFrames.get(0);
        PcLink.idleUntil(() -> decoderGot(decoded, sps), 5000);
        assertTrue(decoded.size() + " inputs", decoderGot(decoded, sps));
    }
}
