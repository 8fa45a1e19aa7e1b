// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures.
// A channel belongs to a stand-in PeerConnection, which carries its messages as UDP datagrams on loopback;
// it is CONNECTING until its connection reaches the peer, then OPEN until it is closed.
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
    private final PeerConnection connection;
    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel(String label, PeerConnection connection) {
        this.label = label;
        this.connection = connection;
    }

    public String label() {
        return label;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        this.observer = null;
    }

    public synchronized State state() {
        return state;
    }

    public void close() {
        setState(State.CLOSED);
    }

    // As in the real library, a channel that is not OPEN refuses the message.
    public boolean send(Buffer buffer) {
        synchronized (this) {
            if (state != State.OPEN) return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return connection.sendMessage(label, bytes, buffer.binary);
    }

    void setState(State newState) {
        Observer o;
        synchronized (this) {
            if (state == newState || state == State.CLOSED) return;
            state = newState;
            o = observer;
        }
        if (o != null) o.onStateChange();
    }

    void receive(byte[] bytes, boolean binary) {
        Observer o;
        synchronized (this) {
            if (state != State.OPEN) return;
            o = observer;
        }
        if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }
}
