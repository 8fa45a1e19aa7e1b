/*
 * Input of type 3 and subtype 0 that carries one command number. writeTo emits the number as the
 * value child of helperDeviceInput, and toString maps it to a label.
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import kotlin.jvm.internal.Intrinsics;

public final class HelperDeviceInput extends BaseInput {
    /**
     * Stays 0 after the no-argument constructor, and toString reports 0 as unknown.
     */
    private int command;

    public HelperDeviceInput() {
        super(3, 0);
    }

    public HelperDeviceInput(int command) {
        super(3, 0);
        this.command = command;
    }

    @Override
    public void writeTo(XmlSerializer xmlSerializer) throws IOException {
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
        xmlSerializer.startTag("", "helperDeviceInput");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(String.valueOf(command));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "helperDeviceInput");
    }

    public final int getCommand() {
        return this.command;
    }

    public final void setCommand(int command) {
        this.command = command;
    }

    /**
     * Commands 1 to 13 each map to a fixed label, with 8 giving an empty string. Zero, negative
     * numbers and anything above 13 give unknown.
     */
    @Override
    public String toString() {
        switch (command) {
            case 1:
                return "Launch This PC";
            case 2:
                return "Launch Media Player";
            case 3:
                return "Launch Excel";
            case 4:
                return "Reboot";
            case 5:
                return "Power Off";
            case 6:
                return "System Sleep";
            case 7:
                return "Launch Calculator";
            case 8:
                return "";
            case 9:
                return "Shut down display";
            case 10:
                return "Lock PC";
            case 11:
                return "Hibernate";
            case 12:
                return "Shut down PC";
            case 13:
                return "Log off";
            default:
                return "unknown";
        }
    }
}
