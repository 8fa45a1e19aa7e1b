/*
 * Holds one keyboard input as an action and a key value, and turns it into XML or a readable
 * label. Both fields are mutable through setters and feed equals, hashCode, writeTo and toString
 * alike. toString reports action 0 as Down and any other action as Up, and names the key by
 * passing the value through keyName.
 */
package app.gamepad;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlSerializer;

/**
 * Both constructors pass 1 and 0 to BaseInput.
 */
public final class KeyboardEvent extends BaseInput {
   private int action;
   private int value;

   /**
    * Leaves action and value at 0, which toString shows as a Down event with an empty label, since
    * id 0 has no entry.
    */
   public KeyboardEvent() {
      super(1, 0);
   }

   public KeyboardEvent(int action, int value) {
      super(1, 0);
      this.action = action;
      this.value = value;
   }

   // Label for a USB HID keyboard usage id
   private final String keyName(int keyCode) {
      // Ids 4 to 29 map to the letters A to Z in order, 30 to 39 to the digit row, 58 to 69 to the
      // function keys and 89 to 99 to the keypad digits and point.
      String name;
      switch (keyCode) {
         case 4:
            name = "A";
            break;
         case 5:
            name = "B";
            break;
         case 6:
            name = "C";
            break;
         case 7:
            name = "D";
            break;
         case 8:
            name = "E";
            break;
         case 9:
            name = "F";
            break;
         case 10:
            name = "G";
            break;
         case 11:
            name = "H";
            break;
         case 12:
            name = "I";
            break;
         case 13:
            name = "J";
            break;
         case 14:
            name = "K";
            break;
         case 15:
            name = "L";
            break;
         case 16:
            name = "M";
            break;
         case 17:
            name = "N";
            break;
         case 18:
            name = "O";
            break;
         case 19:
            name = "P";
            break;
         case 20:
            name = "Q";
            break;
         case 21:
            name = "R";
            break;
         case 22:
            name = "S";
            break;
         case 23:
            name = "T";
            break;
         case 24:
            name = "U";
            break;
         case 25:
            name = "V";
            break;
         case 26:
            name = "W";
            break;
         case 27:
            name = "X";
            break;
         case 28:
            name = "Y";
            break;
         case 29:
            name = "Z";
            break;
         case 30:
            name = "! 1";
            break;
         case 31:
            name = "@ 2";
            break;
         case 32:
            name = "# 3";
            break;
         case 33:
            name = "$ 4";
            break;
         case 34:
            name = "% 5";
            break;
         case 35:
            name = "^ 6";
            break;
         case 36:
            name = "& 7";
            break;
         case 37:
            name = "* 8";
            break;
         case 38:
            name = "( 9";
            break;
         case 39:
            name = ") 0";
            break;
         case 40:
            name = "Enter";
            break;
         case 41:
            name = "Esc";
            break;
         case 42:
            name = "Back Space\u2190";
            break;
         case 43:
            name = "Tab";
            break;
         case 44:
            name = "\u7a7a\u683c";
            break;
         case 45:
            name = "_ -";
            break;
         case 46:
            name = "+=";
            break;
         case 47:
            name = "{ [";
            break;
         case 48:
            name = "} ]";
            break;
         case 49:
            name = "|\\";
            break;
         case 51:
            name = ":;";
            break;
         case 52:
            name = "\" '";
            break;
         case 53:
            name = "~`";
            break;
         case 54:
            name = "<,";
            break;
         case 55:
            name = "> .";
            break;
         case 56:
            name = "? /";
            break;
         case 57:
            name = "Caps Lock";
            break;
         case 58:
            name = "F1";
            break;
         case 59:
            name = "F2";
            break;
         case 60:
            name = "F3";
            break;
         case 61:
            name = "F4";
            break;
         case 62:
            name = "F5";
            break;
         case 63:
            name = "F6";
            break;
         case 64:
            name = "F7";
            break;
         case 65:
            name = "F8";
            break;
         case 66:
            name = "F9";
            break;
         case 67:
            name = "F10";
            break;
         case 68:
            name = "F11";
            break;
         case 69:
            name = "f12";
            break;
         case 70:
            name = "Print Screen";
            break;
         case 71:
            name = "Scroll Lock";
            break;
         case 72:
            name = "Pause Break";
            break;
         case 73:
            name = "Insert";
            break;
         case 74:
            name = "Home";
            break;
         case 75:
            name = "Page Up";
            break;
         case 76:
            name = "Del";
            break;
         case 77:
            name = "End";
            break;
         case 78:
            name = "Page Down";
            break;
         case 79:
            name = "\u2192";
            break;
         case 80:
            name = "\u2190";
            break;
         case 81:
            name = "\u2193";
            break;
         case 82:
            name = "\u2191";
            break;
         case 83:
            name = "Num Lock";
            break;
         case 84:
            name = "/";
            break;
         case 85:
            name = "*";
            break;
         case 86:
            name = "-";
            break;
         case 87:
            name = "+";
            break;
         case 88:
            name = "Enter";
            break;
         case 89:
            name = "1 End";
            break;
         case 90:
            name = "2\u2193";
            break;
         case 91:
            name = "3 PgDn";
            break;
         case 92:
            name = "4\u2190";
            break;
         case 93:
            name = "5";
            break;
         case 94:
            name = "6\u2192";
            break;
         case 95:
            name = "7 Home";
            break;
         case 96:
            name = "8\u2191";
            break;
         case 97:
            name = "9 PgUp";
            break;
         case 98:
            name = "0 Ins";
            break;
         case 99:
            name = ". Del";
            break;
         // Ids outside the first table, such as 50 or anything from 100 to 223, fall through to
         // the modifier table.
         default:
            switch (keyCode) {
               // Ids 224 to 231 are the eight modifiers, left side first and then right, each side
               // in Control, Shift, Alt, Win order.
               case 224:
                  name = "Left Control";
                  break;
               case 225:
                  name = "Left Shift";
                  break;
               case 226:
                  name = "Left Alt";
                  break;
               case 227:
                  name = "Left Win";
                  break;
               case 228:
                  name = "Right Control";
                  break;
               case 229:
                  name = "Right Shift";
                  break;
               case 230:
                  name = "Right Alt";
                  break;
               case 231:
                  name = "Right Win";
                  break;
               default:
                  // Any id not listed, including negatives and values above 231, yields an empty
                  // label, so toString then ends with a trailing space.
                  name = "";
            }
      }

      return name;
   }

   /**
    * Writes a keyboardInput element whose action and value children hold the fields as decimal
    * text, all in the empty namespace; an IOException from the serializer propagates to the
    * caller.
    */
   @Override
   public void writeTo(XmlSerializer xmlSerializer) throws IOException {
      Intrinsics.checkNotNullParameter(xmlSerializer, "xmlSerializer");
      xmlSerializer.startTag("", "keyboardInput");
      xmlSerializer.startTag("", "action");
      xmlSerializer.text(String.valueOf(this.action));
      xmlSerializer.endTag("", "action");
      xmlSerializer.startTag("", "value");
      xmlSerializer.text(String.valueOf(this.value));
      xmlSerializer.endTag("", "value");
      xmlSerializer.endTag("", "keyboardInput");
   }

   @Override
   public boolean equals(Object other) {
      // result is reused: first the cast target or null, then a Boolean, and finally either other
      // or null, whose non-null state is the answer.
      Object result;
      compare: {
         Boolean same = null;
         // null and objects of other types leave event null, so equals returns false for them.
         if (other instanceof KeyboardEvent) {
            result = other;
         } else {
            result = null;
         }

         KeyboardEvent event = (KeyboardEvent)result;
         if (event != null) {
            if (event.getAction() == this.getAction() && event.getValue() == this.getValue()) {
               result = Boolean.TRUE;
            } else {
               result = Boolean.FALSE;
            }

            same = (Boolean)result;
         }

         // True only when both action and value match; e.g. (0, 4) equals (0, 4) but not (1, 4).
         if (Intrinsics.areEqual(same, Boolean.TRUE)) {
            result = other;
            break compare;
         }

         result = null;
      }

      return result != null;
   }

   public final int getAction() {
      return this.action;
   }

   public final int getValue() {
      return this.value;
   }

   /**
    * Combines the same two fields equals compares, so equal events share a hash: action 1, value 4
    * gives 35. Changing either field through a setter changes the hash, so an event should not be
    * mutated while it sits in a hash-based collection.
    */
   @Override
   public int hashCode() {
      return this.action * 31 + this.value;
   }

   public final void setAction(int action) {
      this.action = action;
   }

   public final void setValue(int value) {
      this.value = value;
   }

   @Override
   public String toString() {
      StringBuilder builder = (new StringBuilder()).append("Keyboard ");
      String state;
      // Only action 0 reads as Down; 1, 2 or any other value reads as Up.
      if (this.action == 0) {
         state = "Down";
      } else {
         state = "Up";
      }

      StringBuilder withState = builder.append(state).append(' ');
      // E.g. action 0 with value 4 gives "Keyboard Down A".
      return withState.append(this.keyName(this.value)).toString();
   }
}
