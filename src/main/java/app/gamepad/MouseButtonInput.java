/*
 * Holds one mouse-button event, its action and value, on a BaseInput of type 0. It writes the
 * event as a trackPadInput XML element and describes it as text. TrackPadSender reads subType,
 * value and action from it to press or release a button.
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class MouseButtonInput extends BaseInput
{
    private int action;
    private int value;

    static
    {
        new Companion();
    }

    /**
     * The no-argument constructor sets subType 0 explicitly, which is the only subType that
     * toString and TrackPadSender treat as a button event.
     */
    public MouseButtonInput()
    {
        super(0, 0);
        setSubType(0);
    }

    public MouseButtonInput(int id, int action, int value)
    {
        super(0, id);
        this.action = action;
        this.value = value;
    }

    /**
     * Writes keyType, action and value as decimal text inside a trackPadInput element, in that
     * order.
     */
    @Override
    public void writeTo(XmlSerializer xmlSerializer) throws IOException
    {
        xmlSerializer.startTag("", "trackPadInput");
        xmlSerializer.startTag("", "keyType");
        xmlSerializer.text(String.valueOf(getSubType()));
        xmlSerializer.endTag("", "keyType");
        xmlSerializer.startTag("", "action");
        xmlSerializer.text(String.valueOf(action));
        xmlSerializer.endTag("", "action");
        xmlSerializer.startTag("", "value");
        xmlSerializer.text(String.valueOf(value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "trackPadInput");
    }

    public final int getAction()
    {
        return action;
    }

    public final int getValue()
    {
        return value;
    }

    public final void setAction(int action)
    {
        this.action = action;
    }

    public final void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        String act = "";
        String btn = "";

        // Only subType 0 is described. Any action other than 0 reads as "Up", and a value outside
        // 0 to 2 leaves the button name empty.
        if (getSubType() == 0)
        {
            act = (action == 0) ? "Down" : "Up";
            switch (value)
            {
                case 0:
                    btn = "left";
                    break;
                case 1:
                    btn = "middle";
                    break;
                case 2:
                    btn = "right";
                    break;
            }
        }

        return "Mouse " + act + " " + btn;
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
