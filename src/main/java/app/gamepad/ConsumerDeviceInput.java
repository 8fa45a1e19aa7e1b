package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Stores a consumer-control input as input type 5's neighbour type 4 with subtype 0, holding two
 * bit values. writeTo emits them as value0 and value1 inside a consumerDeviceInput element.
 * toString maps them to a media or launch action.
 */
public final class ConsumerDeviceInput extends BaseInput {
   private int primary;
   private int secondary;

   public ConsumerDeviceInput() {
      super(4, 0);
   }

   public ConsumerDeviceInput(int primary, int secondary) {
      super(4, 0);
      this.primary = primary;
      this.secondary = secondary;
   }

   @Override
   public void writeTo(XmlSerializer xmlSerializer) throws IOException {
      xmlSerializer.startTag("", "consumerDeviceInput");
      xmlSerializer.startTag("", "value0");
      xmlSerializer.text(Integer.toString(this.primary));
      xmlSerializer.endTag("", "value0");
      xmlSerializer.startTag("", "value1");
      xmlSerializer.text(Integer.toString(this.secondary));
      xmlSerializer.endTag("", "value1");
      xmlSerializer.endTag("", "consumerDeviceInput");
   }

   public final int getPrimary() {
      return this.primary;
   }

   public final int getSecondary() {
      return this.secondary;
   }

   public final void setPrimary(int primary) {
      this.primary = primary;
   }

   public final void setSecondary(int secondary) {
      this.secondary = secondary;
   }

   @Override
   public String toString() {
      // Each case matches a single-bit value only, so a combined value such as 3 (mute plus volume
      // up) matches nothing here and falls through to the secondary check.
      switch(this.primary) {
      case 1:
         return "Media" + " mute";
      case 2:
         return "Media" + " volume up";
      case 4:
         return "Media" + " volume down";
      case 8:
         return "Media" + " play pause";
      case 16:
         return "Media" + " stop play";
      case 32:
         return "Media" + " previous track";
      case 64:
         return "Media" + " next track";
      case 128:
         return "Launch mail";
      }

      // Reached only when primary matched no case. For example, primary 0 and secondary 4 give
      // "Web browser home", and secondary 0 gives "unknown".
      switch(this.secondary) {
      case 1:
         return "Launch calculator";
      case 2:
         return "Web browser" + " search";
      case 4:
         return "Web browser" + " home";
      case 8:
         return "Web browser" + " bookmarks";
      case 16:
         return "Web browser" + " reload";
      case 32:
         return "Web browser" + " stop";
      case 64:
         return "Web browser" + " go forward";
      case 128:
         return "Web browser" + " go back";
      default:
         return "unknown";
      }
   }
}
