package app.crypto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStandIn;

/** The cloud stand-in on 127.0.0.1 with the user me@example.com (password "secret"), the app's cloud.url pointed at it. */
public final class CloudUser {
    private static String oldUrl;

    public static CloudStandIn start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start("127.0.0.1", 0, null);
        cloud.addUser("me@example.com", "secret", "Me");
        oldUrl = System.getProperty("cloud.url");
        System.setProperty("cloud.url", cloud.url());
        return cloud;
    }

    /** Logs the client in as me@example.com, as the login screen does. */
    public static void logIn(HttpClient client) throws Exception {
        call(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> client.login(RuntimeEnvironment.getApplication(), "me@example.com", "secret", cont)));
    }

    /** Runs a blocking call off the main thread while the main looper serves what it posts there. */
    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 5000;
        while (!task.isDone()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }

    /** Points cloud.url back where it was and stops the stand-in. */
    public static void stop(CloudStandIn cloud) {
        System.setProperty("cloud.url", oldUrl);
        cloud.close();
    }
}
