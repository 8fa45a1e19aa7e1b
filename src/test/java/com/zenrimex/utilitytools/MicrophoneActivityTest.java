package com.zenrimex.utilitytools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.connection2.ViewIds;

/** J24: the phone's microphone streams to the PC, which writes it to a WAV file. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneActivityTest {
    private PcLink link;
    private MicrophoneService service;

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(MicrophoneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class),
                service.onBind(new Intent(app, MicrophoneService.class)));
        // the microphone: a ramp of 16-bit samples, one buffer every 5 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int next;
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) next++;
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (service.isRecording()) service.stopCapture();
        ShadowAudioRecord.clearSource();
        link.close();
    }

    @Test
    public void microphoneSamplesReachThePcWavFile() throws Exception {
        MicrophoneActivity activity = Robolectric.buildActivity(MicrophoneActivity.class).setup().get();
        PcLink.idleUntil(() -> activity.findViewById(ViewIds.action_microphone) != null, 2000);
        activity.findViewById(ViewIds.action_microphone).performClick();
        assertNotNull(link.pc.await("microphone start rate=44100", 5000));
        PcLink.idleUntil(service::isRecording, 5000);
        File wav = new File(link.shared, "microphone.wav");
        PcLink.idleUntil(() -> wav.length() > 44 + 4096, 5000);

        activity.findViewById(ViewIds.action_microphone).performClick();
        assertNotNull(link.pc.await("session stop microphone bytes=", 5000));
        byte[] w = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals(44100, h.getInt(24));
        assertEquals(w.length - 44, h.getInt(40));
        byte[] ramp = new byte[256];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (byte) i;
        assertArrayEquals(ramp, Arrays.copyOfRange(w, 44, 300));
        assertTrue(w.length > 44 + 4096);
    }
}
