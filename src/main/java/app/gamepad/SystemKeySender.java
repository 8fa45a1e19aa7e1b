/*
 * Sends two-byte system key reports, header 15 plus one command byte, over the active connection.
 * Each public method overwrites byte 1 and sends once, with no release report. A missing
 * connection means nothing is sent, and an IOException is only printed.
 */
package app.gamepad;

import app.connection.Connection;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class SystemKeySender {
   private final byte[] report;

   public SystemKeySender() {
      this.report = new byte[]{15, 0};
   }

   private final void send() {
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

   public final void sleep() {
      this.report[1] = (byte) 6;
      this.send();
   }

   public final void launchThisPc() {
      this.report[1] = (byte) 1;
      this.send();
   }

   public final void reboot() {
      this.report[1] = (byte) 4;
      this.send();
   }

   public final void pressSearch() {
      this.report[1] = (byte) 8;
      this.send();
   }

   public final void launchExcel() {
      this.report[1] = (byte) 3;
      this.send();
   }

   public final void launchCalculator() {
      this.report[1] = (byte) 7;
      this.send();
   }

   public final void powerOff() {
      this.report[1] = (byte) 5;
      this.send();
   }

   public final void sendCode(HelperDeviceInput input) {
      Intrinsics.checkNotNullParameter(input, "input");
      // Only the low 8 bits of the command are sent, e.g. 262 becomes 6, the same byte sleep
      // sends.
      this.report[1] = (byte)input.getCommand();
      this.send();
   }
}
