/*
 * Listener that keeps only the lock it is given; the result reference passed to it is not stored.
 */
package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class RemoveDeviceCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    RemoveDeviceCallback(ObjectRef<byte[]> result, Object lock) {
        this.lock = lock;
    }
}
