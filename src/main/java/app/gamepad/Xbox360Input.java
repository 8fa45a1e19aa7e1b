/*
 * Holds one controller event (player, action, value) on a BaseInput of type 9, writes it as an
 * x360ControllerInput XML element, and renders it as readable text. The subType decides how to
 * read it. subType 0 is a button, with a press or release in action and a button code in value.
 * Other subTypes name a trigger or a stick axis.
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class Xbox360Input extends BaseInput
{
    private int action;
    /**
     * Stays 0 unless setPlayerId is called, since no constructor sets it.
     */
    private int playerId;
    private int value;

    static
    {
        new Companion();
    }

    /**
     * The no-argument constructor sets subType 9 explicitly, which toString reports as the left
     * stick X axis.
     */
    public Xbox360Input()
    {
        super(9, 0);
        setSubType(9);
    }

    /**
     * action keeps its default of 0 here.
     */
    public Xbox360Input(int id, int value)
    {
        super(9, id);
        this.value = value;
    }

    public Xbox360Input(int id, int action, int value)
    {
        super(9, id);
        this.action = action;
        this.value = value;
    }

    /**
     * Codes 0 to 10 and 12 to 15 have names. Code 11 and any unknown code fall back to the number
     * itself, so 11 reads "11".
     */
    private String keyName(int code)
    {
        switch (code)
        {
            case 0:
                return "DPAD UP";
            case 1:
                return "DPAD DOWN";
            case 2:
                return "DPAD LEFT";
            case 3:
                return "DPAD RIGHT";
            case 4:
                return "START";
            case 5:
                return "BACK";
            case 6:
                return "LEFT THUMB";
            case 7:
                return "RIGHT THUMB";
            case 8:
                return "LEFT SHOULDER";
            case 9:
                return "RIGHT SHOULDER";
            case 10:
                return "GUID";
            case 11:
            default:
                return String.valueOf(code);
            case 12:
                return "A";
            case 13:
                return "B";
            case 14:
                return "X";
            case 15:
                return "Y";
        }
    }

    @Override
    public void writeTo(XmlSerializer xmlSerializer) throws IOException
    {
        xmlSerializer.startTag("", "x360ControllerInput");
        xmlSerializer.startTag("", "playerID");
        xmlSerializer.text(String.valueOf(playerId));
        xmlSerializer.endTag("", "playerID");
        xmlSerializer.startTag("", "keyType");
        xmlSerializer.text(String.valueOf(getSubType()));
        xmlSerializer.endTag("", "keyType");

        // action is written only for subType 0, so a non-button event carries just player, keyType
        // and value.
        if (getSubType() == 0)
        {
            xmlSerializer.startTag("", "action");
            xmlSerializer.text(String.valueOf(action));
            xmlSerializer.endTag("", "action");
        }

        xmlSerializer.startTag("", "value");
        xmlSerializer.text(String.valueOf(value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "x360ControllerInput");
    }

    public final int getAction()
    {
        return action;
    }

    public final int getPlayerId()
    {
        return playerId;
    }

    public final int getValue()
    {
        return value;
    }

    public final void setAction(int action)
    {
        this.action = action;
    }

    public final void setPlayerId(int playerId)
    {
        this.playerId = playerId;
    }

    public final void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        String name = "";
        String act = "";
        String type = "";

        // Each axis has two subType codes, one from 1 to 6 and one from 7 to 12, that map to the
        // same label. A subType outside 0 to 12 leaves type empty, and only buttons fill in name
        // and act.
        switch (getSubType())
        {
            case 0:
                type = "BUTTON";
                // Any action other than 0 reads as "Up".
                act = (action == 0) ? "Down" : "Up";
                name = keyName(value);
                break;
            case 1:
            case 7:
                type = "LEFTTRIGER";
                break;
            case 2:
            case 8:
                type = "RIGHTTRIGER";
                break;
            case 3:
            case 9:
                type = "LEFTJOYSTICK_X";
                break;
            case 4:
            case 10:
                type = "LEFTJOYSTICK_Y";
                break;
            case 5:
            case 11:
                type = "RIGHTJOYSTICK_X";
                break;
            case 6:
            case 12:
                type = "RIGHTJOYSTICK_Y";
                break;
        }

        return "Xbox 360 " + type + " " + name + " " + act;
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
