/*
 * Value object that pairs an integer sensor type with a name. Two instances are equal exactly when
 * both the type and the name match. The hash is built from the same two fields, so equal instances
 * hash alike and can serve as map keys or set elements.
 */
package app.joystick;

import kotlin.jvm.internal.Intrinsics;

public final class SensorMeta {
    private final int type;
    private final String name;

    public SensorMeta(int type, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.type = type;
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final int getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SensorMeta)) {
            return false;
        }
        SensorMeta sensorMeta = (SensorMeta) other;
        if (this.type != sensorMeta.type) {
            return false;
        }
        return Intrinsics.areEqual(this.name, sensorMeta.name);
    }

    @Override
    public int hashCode() {
        // Example: type 2 with name hash h gives 62 + h. Int arithmetic wraps silently on
        // overflow.
        return (this.type * 31) + this.name.hashCode();
    }

    @Override
    public String toString() {
        return "SensorMeta(type=" + this.type + ", name=" + this.name + ')';
    }
}
