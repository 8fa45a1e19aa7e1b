package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import f7.ObjectRef;

public final class RemoveDeviceCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    RemoveDeviceCallback(ObjectRef<byte[]> result, Object obj) {
        lock = obj;
    }
}
