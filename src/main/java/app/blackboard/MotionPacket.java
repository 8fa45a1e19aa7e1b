/*
 * Models one pointer sample (an id, a set of flag bits and an x/y position) and packs it into a
 * 16-byte record in a caller-supplied array through writeTo; the Companion only exposes the flag
 * constants through getters.
 */
package app.blackboard;

import app.crypto.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MotionPacket {
    public static final Companion Companion = new Companion(null);
    /**
     * 65536; FLAG_UPDATE is 131072 and FLAG_UP is 262144.
     */
    public static final int FLAG_DOWN = 64 * 1024;

    /**
     * FLAG_IN_RANGE, FLAG_IN_CONTACT and the three multiples of 64K each occupy a separate bit, so
     * several can be OR-ed together into flags.
     */
    public static final int FLAG_IN_CONTACT = 4;

    public static final int FLAG_IN_RANGE = 2;

    public static final int FLAG_UP = 256 * 1024;

    public static final int FLAG_UPDATE = 128 * 1024;
    private int pointerId;
    private int flags;
    private float x;
    private float y;

    public MotionPacket(int pointerId, int flags, float x, float y) {
        this.pointerId = pointerId;
        this.flags = flags;
        this.x = x;
        this.y = y;
    }

    /**
     * Fields go at offset, offset + 4, offset + 8 and offset + 12, in the order pointerId, flags,
     * x, y.
     */
    public final void writeTo(byte[] byStream, int offset) {
        // The record spans 16 bytes from offset, so the caller must leave that much room in
        // byStream.
        AndroidUtils.writeIntBE(this.pointerId, byStream, offset);
        int flagsOffset = offset + 4;
        AndroidUtils.writeIntBE(this.flags, byStream, flagsOffset);
        int xOffset = flagsOffset + 4;
        // floatToRawIntBits keeps the exact bit pattern, including any NaN payload, so a reader
        // can rebuild the value with Float.intBitsToFloat.
        AndroidUtils.writeIntBE(Float.floatToRawIntBits(this.x), byStream, xOffset);
        AndroidUtils.writeIntBE(Float.floatToRawIntBits(this.y), byStream, xOffset + 4);
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion( DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getFlagDown() {
            return FLAG_DOWN;
        }

        public final int getFlagInContact() {
            return FLAG_IN_CONTACT;
        }

        public final int getFlagInRange() {
            return FLAG_IN_RANGE;
        }

        public final int getFlagUp() {
            return FLAG_UP;
        }

        public final int getFlagUpdate() {
            return FLAG_UPDATE;
        }
    }
}
