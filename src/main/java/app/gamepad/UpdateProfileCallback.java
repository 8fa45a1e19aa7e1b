package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class UpdateProfileCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    UpdateProfileCallback(ObjectRef<Integer> result, Object obj) {
        lock = obj;
    }
}
