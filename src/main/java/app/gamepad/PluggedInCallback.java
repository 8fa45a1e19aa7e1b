package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class PluggedInCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    PluggedInCallback(ObjectRef<byte[]> result, Object obj) {
        lock = obj;
    }
}
