package app.crypto;

import static app.crypto.CloudUser.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.joystick.LayoutStore;
import com.zenrimex.controls.ResourceFile;
import model.RegisteredHost;
import stubs.cloud.CloudStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;

/** J15: the account client against the cloud stand-in: saved tokens, registered hosts, cloud layouts up, down and deleted, a revoked token. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private static CloudStandIn cloud;
    private Application app;
    private HttpClient client;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudUser.start();
        cloud.addHost("me@example.com", "host-1", "Office PC");
    }

    @AfterClass
    public static void stopCloud() {
        CloudUser.stop(cloud);
    }

    @Before
    public void logIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        client = new HttpClient();
        CloudUser.logIn(client);
    }

    @Test
    public void savedTokensLetTheNextStartFetchTheProfile() throws Exception {
        assertEquals(0, client.saveTokens(app));
        HttpClient next = new HttpClient();
        assertEquals(0, next.loadSavedTokens(app));
        assertTrue(next.isLoggedIn());
        call(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> next.getUserProfile(cont)));
        assertEquals("Me", next.getUser().getValue().getName());
        assertEquals(2, next.saveTokens(app));
    }

    @Test
    public void hostsAndCloudLayoutsOfTheAccount() throws Exception {
        List<RegisteredHost> hosts = call(client::getRegisteredDevices);
        assertEquals(1, hosts.size());
        assertEquals("Office PC", hosts.get(0).getAlias());
        assertEquals(0, call(client::getLayouts).size());
    }

    @Test
    public void aLayoutGoesUpComesDownAndIsDeleted() throws Exception {
        File dir = new File(LayoutStore.INSTANCE.getLayoutPath(app));
        dir.mkdirs();
        File file = new File(dir, "mine.mlo");
        Files.write(file.toPath(), "layout bytes".getBytes(StandardCharsets.UTF_8));
        ResourceFile layout = new ResourceFile(FileUtils.instance.sha1Of(new FileInputStream(file), false), null);
        layout.setVersion("Mine");
        assertEquals("success", call(() -> client.uploadLayout(app, layout)).get("result"));
        List<ResourceFile> cloudList = call(client::getLayouts);
        assertEquals("Mine", cloudList.get(0).getVersion());
        HttpClient.DownloadListener listener = new HttpClient.DownloadListener() {
            public void onProgress(int progress) { }
            public void onFinish() { }
            public void onFailure(int code) { fail("status " + code); }
        };
        File copy = call(() -> client.downloadLayout(app, cloudList.get(0), listener));
        assertEquals("layout bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        call(() -> { client.removeLayout(cloudList.get(0)); return null; });
        assertEquals(0, call(client::getLayouts).size());
    }

    @Test
    public void aRevokedTokenIsRefused() throws Exception {
        cloud.revokeTokens();
        try {
            call(client::getRegisteredDevices);
            fail();
        } catch (IOException e) {
            assertEquals("Unauthenticated.", e.getMessage());
        }
    }
}
