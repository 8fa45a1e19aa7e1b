/*
 * Gamepad input of type 2 whose subtype selects the control. It holds a player id, a value and,
 * for subtype 1, an action. writeTo writes these as child elements of gamePadInput, and toString
 * builds a readable label from the subtype and value.
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GamePadInput extends BaseInput {

    static {
        new Companion(null);
    }

    /**
     * Changed only through setPlayerId; every constructor leaves it 0, and writeTo always emits
     * it.
     */
    private int playerId;

    private int value;

    /**
     * Emitted by writeTo only when the subtype is 1. The two-argument and no-argument constructors
     * leave it 0.
     */
    private int action;

    public GamePadInput() {
        super(2, 0);
        setType(2);
    }

    public GamePadInput(int subType, int value) {
        super(2, subType);
        this.value = value;
    }

    public GamePadInput(int subType, int action, int value) {
        super(2, subType);
        this.action = action;
        this.value = value;
    }

    /**
     * Children are written in the order playerID, keyType (the subtype), the optional action, then
     * value. Subtype 1, action 0, value 5, player 0 gives playerID 0, keyType 1, action 0, value
     * 5.
     */
    @Override
    public void writeTo(XmlSerializer xmlSerializer) throws IOException {
        Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
        xmlSerializer.startTag("", "gamePadInput");

        xmlSerializer.startTag("", "playerID");
        xmlSerializer.text(String.valueOf(playerId));
        xmlSerializer.endTag("", "playerID");

        xmlSerializer.startTag("", "keyType");
        xmlSerializer.text(String.valueOf(getSubType()));
        xmlSerializer.endTag("", "keyType");
        if (getSubType() == 1) {
            xmlSerializer.startTag("", "action");
            xmlSerializer.text(String.valueOf(action));
            xmlSerializer.endTag("", "action");
        }

        xmlSerializer.startTag("", "value");
        xmlSerializer.text(String.valueOf(value));
        xmlSerializer.endTag("", "value");
        xmlSerializer.endTag("", "gamePadInput");
    }

    public final int getAction() {
        return this.action;
    }

    public final int getPlayerId() {
        return this.playerId;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // All three parts start empty, and the result joins name, detail and valueText with single
        // spaces, so unset parts leave extra spaces.
        String valueText = "";
        String name = valueText;
        String detail = name;
        switch (getSubType()) {
            // Subtype 0 sets only valueText from this table; value 1 and unlisted values leave it
            // empty. Value 129 gives two spaces followed by down.
            case 0: {
                switch (value) {
                    case 1:
                        valueText = "";
                        break;
                    case 65:
                        valueText = "right";
                        break;
                    case 129:
                        valueText = "down";
                        break;
                    case 193:
                        valueText = "left";
                        break;
                }
                break;
            }
            // detail is Down only when the action is 0. Action 0 with value 7 gives "BUTTON Down
            // 7".
            case 1:
                String actionText = action == 0 ? "Down" : "";
                String valueString = String.valueOf(value);
                detail = actionText;
                valueText = valueString;
                name = "BUTTON";
                break;
            // Subtypes 8 to 13 share the labels of 2 to 7, offset by 6. Subtype 10 with value 300
            // gives LEFTJOYSTICK_X, an empty detail and then 300.
            case 2:
            case 8:
                valueText = String.valueOf(value);
                name = "LEFTTRIGER";
                break;
            case 3:
            case 9:
                valueText = String.valueOf(value);
                name = "RIGHTTRIGER";
                break;
            case 4:
            case 10:
                valueText = String.valueOf(value);
                name = "LEFTJOYSTICK_X";
                break;
            case 5:
            case 11:
                valueText = String.valueOf(value);
                name = "LEFTJOYSTICK_Y";
                break;
            case 6:
            case 12:
                valueText = String.valueOf(value);
                name = "RIGHTJOYSTICK_X";
                break;
            case 7:
            case 13:
                valueText = String.valueOf(value);
                name = "RIGHTJOYSTICK_Y";
                break;
            // Any other subtype yields just the two separating spaces.
            default:
                break;
        }
        return name + " " + detail + " " + valueText;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
