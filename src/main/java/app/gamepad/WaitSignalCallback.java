package app.gamepad;

import com.zenrimex.network.PeerConnectionClient;

public final class WaitSignalCallback implements PeerConnectionClient.ConnectionListener {
    // Monitor the requesting thread waits on
    final Object lock;

    WaitSignalCallback(Object obj) {
        lock = obj;
    }

    @Override
    public void onMessage(byte[] bytes) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
