/*
 * RTC listener for the plugged-in device reply. A six-byte message with leading byte 2 has its
 * last five bytes stored in the shared result and wakes all threads waiting on lock; other
 * messages are ignored.
 */
package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PluggedInCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    private final ObjectRef<byte[]> result;

    PluggedInCallback(ObjectRef<byte[]> result, Object lock) {
        this.result = result;
        this.lock = lock;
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
