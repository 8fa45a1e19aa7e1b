/*
 * Stores a pause of a given number of milliseconds as input type 7. It is serialized as a
 * delayInput element whose text is the number.
 */
package app.gamepad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class DelayInput extends BaseInput {
   private long delayMs;

   public DelayInput(long delayMs) {
      super(7, 0);
      this.delayMs = delayMs;
   }

   @Override
   public void writeTo(XmlSerializer xmlSerializer) throws IOException {
      xmlSerializer.startTag("", "delayInput");
      xmlSerializer.text(String.valueOf(this.delayMs));
      xmlSerializer.endTag("", "delayInput");
   }

   public final long getDelayMs() {
      return this.delayMs;
   }

   @Override
   public String toString() {
      return "delay " + this.delayMs + " ms";
   }
}
