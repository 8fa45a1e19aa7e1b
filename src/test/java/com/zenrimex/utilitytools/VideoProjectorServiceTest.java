package com.zenrimex.utilitytools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.connection2.ViewIds;

/** J20 videos: a video tapped in the multi projector's video tab is offered over the phone's FTP server; the PC fetches it. */
@RunWith(RobolectricTestRunner.class)
public class VideoProjectorServiceTest {
    private PcLink link;
    private byte[] video;
    private ServiceController<VideoProjectorService> service;

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        video = new byte[300000];
        new Random(3).nextBytes(video);
        File f = new File(Files.createTempDirectory("Movies").toFile(), "clip.mp4");
        Files.write(f.toPath(), video);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATE_TAKEN, 1700000000000L);
        row.put(MediaStore.Video.Media._ID, 9L);
        row.put(MediaStore.Video.Media.DATA, f.getPath());
        MediaStoreStandIn.rows.add(row);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        MediaStoreStandIn.rows.clear();
        link.close();
    }

    @Test
    public void thePcFetchesTheTappedVideoOverFtp() throws Exception {
        MultiProjectorActivity activity = Robolectric.buildActivity(MultiProjectorActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(ViewIds.viewPager);
        pager.setCurrentItem(2, false);
        PcLink.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("f2") != null, 2000);
        Fragment videos = activity.getSupportFragmentManager().findFragmentByTag("f2");
        RecyclerView list = videos.getView().findViewById(ViewIds.recyclerView);
        PcLink.idleUntil(() -> list.getChildCount() > 0, 5000);
        list.getChildAt(0).performClick();
        PcLink.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 5000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(VideoProjectorService.class, started).create().startCommand(0, 1);

        String url = link.pc.await("video url=ftp://admin:", 5000);
        assertNotNull(String.join("\n", link.pc.lines()), url);
        assertTrue(url, url.endsWith(":28456" + MediaStoreStandIn.rows.get(0).getAsString(MediaStore.Video.Media.DATA)));
        assertNotNull(String.join("\n", link.pc.lines()), link.pc.await("video fetched size=300000", 10000));
        assertArrayEquals(video, Files.readAllBytes(new File(link.shared, "clip.mp4").toPath()));
    }
}
