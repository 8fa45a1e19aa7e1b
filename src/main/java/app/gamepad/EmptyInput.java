/*
 * Input of type 6 and subtype 0 that holds no data. writeTo emits an empty emptyInput element, and
 * toString gives "empty".
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyInput extends BaseInput {
    public EmptyInput() {
        super(6, 0);
    }

    @Override
    public void writeTo(XmlSerializer xmlSerializer) throws IOException {
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
        xmlSerializer.startTag("", "emptyInput");
        xmlSerializer.endTag("", "emptyInput");
    }

    @Override
    public String toString() {
        return "empty";
    }
}
