package app.blackboard;

import codec.ByteCodec;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PacketHandler {
    static {
        new Companion(null);
        ByteCodec.of((byte) 7);
    }

    public PacketHandler(byte[] key, TransportListener listener) {
        new ArrayList<>();
    }

    public interface TransportListener {

    }

    /**
     * Has no members. The DefaultConstructorMarker overload only delegates to the private
     * constructor.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
