package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class RemoveDeviceCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    private final ObjectRef<byte[]> result;

    RemoveDeviceCallback(ObjectRef<byte[]> result, Object obj) {
        this.result = result;
        lock = obj;
    }

    @Override
    public void onMessage(byte[] bytes) {
        if (bytes.length == 6 && bytes[0] == 2) {
            result.element = ArraysKt.copyOfRange(bytes, 1, bytes.length);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
