package com.zenrimex.core.ui.datacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zenrimex.utilitytools.FTPServerService;
import com.zenrimex.utilitytools.PcLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

import app.binding.ActivityDataCableBinding;
import app.connection2.StringIds;

/** J21: the data cable starts the phone's FTP server, sends its address, and the PC stand-in lists what it serves. */
@RunWith(RobolectricTestRunner.class)
public class DataCableActivityTest {

    private PcLink link;
    private ServiceController<FTPServerService> ftp;
    private Application app;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        link = new PcLink();
    }

    @After
    public void disconnect() {
        if (ftp != null) ftp.destroy();
        link.close();
    }

    private ActivityDataCableBinding open() {
        DataCableActivity activity = Robolectric.buildActivity(DataCableActivity.class).setup().get();
        return activity.getBinding();
    }

    /** The edition whose manifest asks for all-files access, and the user granted it. */
    public static void grantAllFilesAccess(Context app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] asked = info.requestedPermissions;
        info.requestedPermissions = Arrays.copyOf(asked, asked.length + 1);
        info.requestedPermissions[asked.length] = "android.permission.MANAGE_EXTERNAL_STORAGE";
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:manage_external_storage", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void servesFilesThatThePcLists() throws Exception {
        grantAllFilesAccess(app);
        ActivityDataCableBinding binding = open();

        binding.startStopButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        ftp = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
        assertTrue(FTPServerService.isRunning());
        assertEquals("ftp://admin:admin@127.0.0.1:28456", binding.addressText.getText().toString());
        String listing = link.pc.await("ftp list", 10000);
        assertNotNull(link.pc.lines().toString(), listing);
        assertTrue(listing, Arrays.asList(listing.substring(listing.indexOf("entries=") + 8).split(",")).contains("tmp"));

        binding.startStopButton.performClick();
        assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", binding.addressText.getText().toString());
    }

    @Test
    public void showsStorageUsage() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 250, 250);
        ActivityDataCableBinding binding = open();
        String label = app.getString(StringIds.storage_usage);
        long end = System.currentTimeMillis() + 5000;
        while (!binding.storageText.getText().toString().startsWith(label)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1000, binding.storageProgress.getMax());
        assertEquals(750, binding.storageProgress.getProgress());
    }

    @Test
    public void anEditionWithoutAllFilesAccessOffersTheFullVersion() {
        ActivityDataCableBinding binding = open();
        binding.startStopButton.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(FTPServerService.isRunning());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
