package com.zenrimex.utilitytools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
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

import app.connection2.ViewIds;

/** J20 photos: a photo tapped in the projector's photo tab opens its detail page once; projected, it reaches the PC byte for byte. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    private PcLink link;
    private byte[] image;

    @Before
    public void setUp() throws Exception {
        link = new PcLink();
        image = new byte[40000];
        new Random(7).nextBytes(image);
        File f = File.createTempFile("holiday", ".jpg");
        Files.write(f.toPath(), image);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "holiday.jpg");
        row.put(MediaStore.Images.Media.DATA, f.getPath());
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L);
        row.put(MediaStore.Images.Media._ID, 42L);
        MediaStoreStandIn.rows.add(row);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        MediaStoreStandIn.rows.clear();
        link.close();
    }

    @Test
    public void aTappedPhotoOpensOnceAndReachesThePcByteForByte() throws Exception {
        MultiProjectorActivity projector = Robolectric.buildActivity(MultiProjectorActivity.class).setup().get();
        ((ViewPager2) projector.findViewById(ViewIds.viewPager)).setCurrentItem(1, false);
        PcLink.idleUntil(() -> projector.getSupportFragmentManager().findFragmentByTag("f1") != null, 2000);
        RecyclerView photos = projector.getSupportFragmentManager().findFragmentByTag("f1").getView().findViewById(ViewIds.recyclerView);
        PcLink.idleUntil(() -> photos.getChildCount() > 0, 5000);
        photos.getChildAt(0).performClick();
        Intent intent = shadowOf(projector).getNextStartedActivity();
        assertNull(shadowOf(projector).getNextStartedActivity());
        ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(ViewIds.viewPager);
        PcLink.idleUntil(() -> pager.getAdapter() != null, 5000);
        activity.findViewById(ViewIds.fab).performClick();
        String line = link.pc.await("photo project id=42", 5000);
        assertNotNull(String.join("\n", link.pc.lines()), line);
        assertArrayEquals(image, Files.readAllBytes(new File(link.shared, "projected-42.jpg").toPath()));
    }
}
