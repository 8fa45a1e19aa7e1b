/*
 * Base for serializable input records that carry a mutable type and subtype. Subclasses fix the
 * type in their constructors and override writeTo to emit their own XML element.
 */
package app.gamepad;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class BaseInput implements Serializable {

    static {
        new Companion(null);
    }

    private int type;
    private int subType;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BaseInput(int type, int subType) {
        this.type = type;
        this.subType = subType;
    }

    public final int getType() {
        return type;
    }

    public final int getSubType() {
        return subType;
    }

    /**
     * This base version only checks that the serializer is non-null and writes nothing, so a plain
     * BaseInput adds no XML.
     */
    public void writeTo(XmlSerializer xmlSerializer) throws IOException {
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setSubType(int subType) {
        this.subType = subType;
    }
}
