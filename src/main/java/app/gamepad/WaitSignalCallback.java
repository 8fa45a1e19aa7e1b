/*
 * RTC listener that wakes all threads waiting on lock for every incoming message, whatever its
 * length or content.
 */
package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

public final class WaitSignalCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    WaitSignalCallback(Object lock) {
        this.lock = lock;
    }

    @Override
    public void onMessage(byte[] bytes) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
