package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.controls.ResourceFile;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.PcLink;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.crypto.FileUtils;
import app.crypto.HttpClient;
import app.joystick.ControlGroup;
import app.joystick.LayoutStore;
import main.MainActivity;
import stubs.cloud.CloudStandIn;

/** J12 cloud: a signed-in user uploads a layout, finds it on the cloud, downloads it and deletes it everywhere. */
@RunWith(RobolectricTestRunner.class)
public class LayoutCloudTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start("127.0.0.1", 0, Files.createTempDirectory("cloud").toFile());
        cloud.addUser("ann@example.com", "secret1", "Ann");
        System.setProperty("cloud.url", cloud.url());
    }

    @AfterClass
    public static void stopCloud() { cloud.close(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void logIn(MainActivity main) throws Exception {
        HttpClient http = ConnectionMaintainService.Companion.getConnectionEvents();
        Thread t = new Thread(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, cont) -> http.login(main, "ann@example.com", "secret1", (Continuation) cont));
            } catch (InterruptedException ignored) { }
        });
        t.start();
        LayoutsJourneyTest.waitFor(() -> http.isLoggedIn() && http.hasUserName());
    }

    private static LayoutDetailFragment openDetail(MainActivity main, LayoutsFragment list, int position) {
        RecyclerView rv = list.getBinding().recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        LayoutsJourneyTest.idle();
        return (LayoutDetailFragment) main.getSupportFragmentManager().findFragmentByTag("layout_property_dlg");
    }

    private static boolean logged(String prefix) {
        return cloud.lines().stream().anyMatch(l -> l.startsWith(prefix));
    }

    private static ResourceFile userLayout(LayoutsFragment list) { return list.getUserLayouts().get(0); }

    @Test
    public void uploadDownloadDelete() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<ControlGroup> pages = new ArrayList<>();
        pages.add(new ControlGroup("page 1", new ArrayList<>(), 0));
        LayoutStore.INSTANCE.saveLayout(main, false, pages, "portrait", "Cloudy", null, "me", "d", "e", 1f, 1f, "true");
        logIn(main);
        LayoutsFragment list = LayoutsJourneyTest.openLayoutsTab(main);
        LayoutsJourneyTest.waitFor(() -> list.getUserLayouts() != null && list.getUserLayouts().size() == 1);
        int at = list.getAdapter().getItemCount() - 1;
        assertEquals(ResourceFile.SyncState.Local, userLayout(list).getSyncState());

        PcLink.labelled(openDetail(main, list, at).requireView(), "Upload").performClick();
        LayoutsJourneyTest.waitFor(() -> logged("POST /api/v1/layout 200"));
        LayoutsJourneyTest.waitFor(() -> userLayout(list).getSyncState() == ResourceFile.SyncState.Synced);

        // gone from this phone, still on the cloud: a forced refresh lists it as a cloud layout
        FileUtils.instance.deleteLayoutFiles(main, userLayout(list));
        PcLink.labelled(main.getWindow().getDecorView(), "Refresh").performClick();   // the cards below carry no such button
        LayoutsJourneyTest.waitFor(() -> list.getUserLayouts() != null && list.getUserLayouts().size() == 1
                && userLayout(list).getSyncState() == ResourceFile.SyncState.Cloud);

        // the file's address has expired when it is fetched: the error shows, and the layout stays on the cloud
        cloud.downloadTtlSeconds = -1;
        PcLink.labelled(openDetail(main, list, at).requireView(), "Download").performClick();
        LayoutsJourneyTest.waitFor(() -> "Download error(404)".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        LayoutsJourneyTest.waitFor(() -> userLayout(list).getSyncState() == ResourceFile.SyncState.Cloud);
        cloud.downloadTtlSeconds = 600;

        PcLink.labelled(openDetail(main, list, at).requireView(), "Download").performClick();
        // the failed attempt already listed the sha1 here, so the wait is for the stored file
        LayoutsJourneyTest.waitFor(() -> LayoutStore.INSTANCE.loadLayouts(main, false).size() == 1);
        LayoutsJourneyTest.waitFor(() -> userLayout(list).getSyncState() == ResourceFile.SyncState.Synced);

        PcLink.labelled(openDetail(main, list, at).requireView(), "Delete").performClick();
        LayoutsJourneyTest.idle();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LayoutsJourneyTest.idle();
        LayoutsJourneyTest.waitFor(() -> logged("DELETE /api/v1/layout/"));
        assertEquals(0, LayoutStore.INSTANCE.loadLayouts(main, false).size());

        // a delete whose cloud call fails still deletes here, and the app keeps running
        LayoutStore.INSTANCE.saveLayout(main, false, pages, "portrait", "Stormy", null, "me", "d", "e", 1f, 1f, "true");
        PcLink.labelled(main.getWindow().getDecorView(), "Refresh").performClick();
        LayoutsJourneyTest.waitFor(() -> list.getUserLayouts() != null && list.getUserLayouts().size() == 1);
        PcLink.labelled(openDetail(main, list, at).requireView(), "Upload").performClick();
        LayoutsJourneyTest.waitFor(() -> userLayout(list).getSyncState() == ResourceFile.SyncState.Synced);
        cloud.revokeTokens();
        cloud.clearLines();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            PcLink.labelled(openDetail(main, list, at).requireView(), "Delete").performClick();
            LayoutsJourneyTest.idle();
            ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            LayoutsJourneyTest.idle();
            LayoutsJourneyTest.waitFor(() -> logged("DELETE /api/v1/layout/"));
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(String.valueOf(crash.get()), crash.get());
        assertEquals(0, LayoutStore.INSTANCE.loadLayouts(main, false).size());
    }
}
