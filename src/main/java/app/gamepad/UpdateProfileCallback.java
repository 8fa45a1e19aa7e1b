package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import f7.ObjectRef;

public final class UpdateProfileCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    UpdateProfileCallback(ObjectRef<Integer> result, Object obj) {
        lock = obj;
    }
}
