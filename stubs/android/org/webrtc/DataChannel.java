// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures; nothing is contacted.
// There is no remote peer, so a channel stays CONNECTING until it is closed and never carries data.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized State state() {
        return state;
    }

    public void close() {
        Observer o;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
            o = observer;
        }
        if (o != null) o.onStateChange();
    }

    // As in the real library, a channel that is not OPEN refuses the message.
    public synchronized boolean send(Buffer buffer) {
        return state == State.OPEN;
    }
}
