/*
 * Keeps a list of byte-array packets that release() empties; the constructors accept a key and a
 * TransportListener but store only the new empty list, and the no-argument form passes null for
 * both.
 */
package app.blackboard;

import okio.ByteString;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PacketHandler {
    static {
        new Companion(null);
        ByteString.of((byte) 7);
    }

    private final ArrayList<byte[]> packets;

    public PacketHandler(byte[] key, TransportListener listener) {
        packets = new ArrayList<>();
    }

    public PacketHandler() {
        this(null, null);
    }

    public void release() {
        packets.clear();
    }

    public interface TransportListener {

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
