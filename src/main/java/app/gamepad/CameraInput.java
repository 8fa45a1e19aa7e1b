/*
 * Stores a camera control input as input type 5 with a subtype, an action and a signed value.
 * writeTo emits a cameraInput element holding keyType, action and value child elements. toString
 * turns subtype 0 into a readable pan, tilt or zoom description, where the sign of value gives the
 * direction and zero means stop. Any other subtype or action yields just "Camera ".
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class CameraInput extends BaseInput {
   private int action;
   private int value;

   static {
      new Companion();
   }

   public CameraInput() {
      // The no-argument form uses subtype 0, and action and value stay 0, which toString reports
      // as "Camera Stop panning".
      super(5, 0);
   }

   public CameraInput(int subType, int action, int value) {
      super(5, subType);
      this.action = action;
      this.value = value;
   }

   @Override
   public void writeTo(XmlSerializer xmlSerializer) throws IOException {
      xmlSerializer.startTag("", "cameraInput");
      xmlSerializer.startTag("", "keyType");
      xmlSerializer.text(Integer.toString(this.getSubType()));
      xmlSerializer.endTag("", "keyType");
      xmlSerializer.startTag("", "action");
      xmlSerializer.text(Integer.toString(this.action));
      xmlSerializer.endTag("", "action");
      xmlSerializer.startTag("", "value");
      xmlSerializer.text(Integer.toString(this.value));
      xmlSerializer.endTag("", "value");
      xmlSerializer.endTag("", "cameraInput");
   }

   public final int getAction() {
      return this.action;
   }

   public final int getValue() {
      return this.value;
   }

   public final void setAction(int action) {
      this.action = action;
   }

   public final void setValue(int value) {
      this.value = value;
   }

   @Override
   public String toString() {
      String description;
      if (this.getSubType() == 0) {
         // Only the low byte of action is matched. For example, action 257 casts to 1 and is
         // described as tilting.
         switch((byte)this.action) {
         case 0:
            // Only the sign of value matters here. For example, 5 and 1 both read as panning
            // right.
            if (this.value > 0) {
               description = "Start panning to the right";
            } else if (this.value < 0) {
               description = "Start panning to the left";
            } else {
               description = "Stop panning";
            }
            break;
         case 1:
            if (this.value > 0) {
               description = "Start tilting up";
            } else if (this.value < 0) {
               description = "Start tilting down";
            } else {
               description = "Stop tilting";
            }
            break;
         case 2:
            if (this.value > 0) {
               description = "zoom-in";
            } else if (this.value < 0) {
               description = "zoom-out";
            } else {
               description = "Stop zoom";
            }
            break;
         default:
            description = "";
         }
      } else {
         description = "";
      }

      return "Camera " + description;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
