package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

public final class ProfileCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    ProfileCallback(boolean[] profile, Object obj) {
        lock = obj;
    }
}
