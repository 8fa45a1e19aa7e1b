package app.crypto;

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

    /** Points cloud.url back where it was and stops the stand-in. */
    public static void stop(CloudStandIn cloud) {
        System.setProperty("cloud.url", oldUrl);
        cloud.close();
    }
}
