package com.zenrimex.core.ui.datacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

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

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import app.binding.ActivityDataCableBinding;
import app.connection2.StringIds;
import app.connection2.ViewIds;

/** J21: the data cable starts the phone's FTP server, sends its address, and the PC stand-in lists what it serves. */
@RunWith(RobolectricTestRunner.class)
public class DataCableActivityTest {

    private PcLink link;
    private ServiceController<FTPServerService> ftp;
    private Application app;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // as on a device: all-files access, which the manifest asks for, waits for the user's grant
        shadowOf(app).denyPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:manage_external_storage", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        link = new PcLink();
    }

    @After
    public void disconnect() {
        if (ftp != null) ftp.destroy();
        link.close();
    }

    private DataCableActivity open() {
        return Robolectric.buildActivity(DataCableActivity.class).setup().get();
    }

    /** The user grants all-files access on the settings screen the app opened. */
    public static void grantAllFilesAccess(Context app) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:manage_external_storage", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Test
    public void servesFilesThatThePcLists() throws Exception {
        DataCableActivity activity = open();
        ActivityDataCableBinding binding = activity.getBinding();

        binding.startStopButton.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment hint = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("hint_dlg");
        hint.requireView().findViewById(ViewIds.okButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        grantAllFilesAccess(app);

        binding.startStopButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        ftp = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
        assertTrue(FTPServerService.isRunning());
        assertEquals("ftp://admin:admin@127.0.0.1:28456", binding.addressText.getText().toString());
        String listing = link.pc.await("ftp list", 10000);
        assertNotNull(link.pc.lines().toString(), listing);
        assertTrue(listing, Arrays.asList(listing.substring(listing.indexOf("entries=") + 8).split(",")).contains("tmp"));
        assertEquals(binding.addressText.getText().toString(), open().getBinding().addressText.getText().toString());
        // started again, it keeps its one server, and its login file stays in the app's own storage
        ftp.startCommand(0, 2);
        assertTrue(new File(app.getFilesDir(), "ftpConfig/users.properties").exists());

        binding.startStopButton.performClick();
        assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", binding.addressText.getText().toString());
        ftp.destroy();
        ftp = null;
        new ServerSocket(28456).close();   // the stop freed the port
    }

    @Test
    public void showsStorageUsage() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 250, 250);
        ActivityDataCableBinding binding = open().getBinding();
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

}
