package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

public final class ProfileCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    private final boolean[] profile;

    // Set once a profile reply has been copied into profile
    volatile boolean received;

    ProfileCallback(boolean[] profile, Object lock) {
        this.profile = profile;
        this.lock = lock;
    }

    @Override
    public void onMessage(byte[] bytes) {
        if (bytes.length == 3 && bytes[0] == 3) {
            profile[0] = bytes[1] != 0;
            profile[1] = bytes[2] != 0;
            received = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
