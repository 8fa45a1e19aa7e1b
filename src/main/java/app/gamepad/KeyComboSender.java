/*
 * Sends three-byte reports with header 13 over the active connection for media and key-combination
 * presses. Most methods send a press report and then an all-zero release report, so the key is
 * tapped once. The volume setters send one report per state, leaving the caller to send the
 * release. Bytes 1 and 2 are shared across calls and are left at zero after every method except a
 * volume press.
 */
package app.gamepad;

import app.connection.Connection;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class KeyComboSender {
   private final byte[] report = new byte[3];

   public KeyComboSender() {
      this.report[0] = (byte)13;
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
   }

   private final void sendReport() {
      try {
         // lets the compiler accept the IOException handler
         if (false) {
            throw (IOException)null;
         }

         Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
         if (connection != null) {
            connection.write(this.report);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void launchMail() {
      // ORs 0x80 into the current byte 1, so right after setVolumeUp(true) the press report would
      // carry 0x82.
      this.report[1] |= (byte)128;
      this.report[2] = (byte)0;
      this.sendReport();
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
      this.sendReport();
   }

   public final void pressMute() {
      this.report[1] = (byte)1;
      this.report[2] = (byte)0;
      this.sendReport();
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
      this.sendReport();
   }

   public final void sendKeyCombo(ConsumerDeviceInput input) {
      Intrinsics.checkNotNullParameter(input, "input");
      this.report[1] = (byte)input.getPrimary();
      byte[] buffer = this.report;
      // Byte 2 is ORed rather than assigned; every other method leaves it zero, so normally the
      // result equals the secondary value.
      buffer[2] = (byte)(buffer[2] | (byte)input.getSecondary());
      this.sendReport();
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
      this.sendReport();
   }

   public final void setVolumeDown(boolean pressed) {
      if (pressed) {
         this.report[1] = (byte)4;
         this.report[2] = (byte)0;
      } else {
         this.report[1] = (byte)0;
         this.report[2] = (byte)0;
      }

      this.sendReport();
   }

   public final void setVolumeUp(boolean pressed) {
      if (pressed) {
         this.report[1] = (byte)2;
         this.report[2] = (byte)0;
      } else {
         this.report[1] = (byte)0;
         this.report[2] = (byte)0;
      }

      this.sendReport();
   }
}
