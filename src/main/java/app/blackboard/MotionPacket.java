package app.blackboard;

import app.crypto.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MotionPacket {
    public static final Companion Companion = new Companion(null);
    /**
     * 65536; size128K is 131072 and size256K is 262144.
     */
    public static final int size64K = 64 * 1024;

    public static final int step4 = 4;

    public static final int step2 = 2;

    public static final int size256K = 256 * 1024;

    public static final int size128K = 128 * 1024;
    private int eventType;
    private int id;
    private float x;
    private float y;

    public MotionPacket(int eventType, int id, float x, float y) {
        this.eventType = eventType;
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * Fields go at offset, offset + 4, offset + 8 and offset + 12, in the order eventType, id, x,
     * y.
     */
    public final void writeTo(byte[] byStream, int offset) {
        AndroidUtils.writeIntBE(this.eventType, byStream, offset);
        int idOffset = offset + 4;
        AndroidUtils.writeIntBE(this.id, byStream, idOffset);
        int xOffset = idOffset + 4;
        // floatToRawIntBits keeps the exact bit pattern, including NaN payloads, rather than a
        // canonical NaN.
        AndroidUtils.writeIntBE(Float.floatToRawIntBits(this.x), byStream, xOffset);
        AndroidUtils.writeIntBE(Float.floatToRawIntBits(this.y), byStream, xOffset + 4);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion( DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getSize64K() {
            return size64K;
        }

        public final int getStep4() {
            return step4;
        }

        public final int getStep2() {
            return step2;
        }

        public final int getSize256K() {
            return size256K;
        }

        public final int getSize128K() {
            return size128K;
        }
    }
}
