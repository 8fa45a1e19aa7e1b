/*
 * RTC listener for the profile update reply. A two-byte message starting with 4 stores its second
 * byte, sign-extended, in the shared result and wakes waiters on lock; any other message is
 * ignored.
 */
package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class UpdateProfileCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    private final ObjectRef<Integer> result;

    UpdateProfileCallback(ObjectRef<Integer> result, Object lock) {
        this.result = result;
        this.lock = lock;
    }

    @Override
    public void onMessage(byte[] bytes) {
        if (bytes.length == 2 && bytes[0] == 4) {
            result.element = Integer.valueOf(bytes[1]);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
