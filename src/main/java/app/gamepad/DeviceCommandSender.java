/*
 * Sends three-byte command reports over the active connection from ConnectionMaintainService and,
 * for queries, reads the reply from the same service. One shared report array is reused by every
 * call: byte 0 stays 33, byte 1 picks the command and byte 2 carries its argument, and each method
 * overwrites them in place before writing. The send-only methods go through sendReport.
 * getDeviceCount, getDeviceName and checkDevice write and then block on readInto. They return -1,
 * an empty string or false when there is no connection or an IOException occurs.
 */
package app.gamepad;

import android.util.Log;

import app.connection.Connection;
import app.crypto.AndroidUtils;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceCommandSender {
   /**
    * Shared by all methods, so after any call it holds the last command issued, and bytes a method
    * does not set keep their earlier values.
    */
   private final byte[] report = new byte[3];

   static {
      // Builds a Companion when the class loads; the instance is not stored anywhere.
      new Companion((DefaultConstructorMarker)null);
   }

   public DeviceCommandSender() {
      this.report[0] = (byte)33;
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
   }

   /**
    * Writes the whole report to the current active connection; with no connection nothing is sent
    * and no error is raised, and an IOException is only printed.
    */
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

   public final int getDeviceCount() {
      // Byte 2 is not set here, so it still holds the argument of the previous command.
      this.report[1] = (byte)8;
      byte[] response = new byte[4];
      // Stays -1 unless a reply of at least one byte arrives, so -1 covers no connection, no reply
      // and an I/O error alike.
      int count = -1;

      try {
         ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
         Connection connection = service.getActiveConnection();
         if (connection != null) {
            connection.write(this.report);
         }

         Log.e("ds", "GET_DEVICES_COUNT");
         // The connection is looked up again for the read, so the reply comes from whatever
         // connection is active at that moment.
         Connection reader = service.getActiveConnection();
         if (reader != null && reader.readInto(response) > 0) {
            // The reply is decoded by AndroidUtils.readIntBE starting at offset 0 of the four-byte
            // buffer.
            count = AndroidUtils.readIntBE(response, 0);
         }

         Log.e("ds", "GET_DEVICES_COUNT recved");
      } catch (IOException e) {
         e.printStackTrace();
         Log.e("ds", Intrinsics.stringPlus("GET_DEVICES_COUNT ", e));
      }

      return count;
   }

   public final String getDeviceName(int index) {
      this.report[1] = (byte)9;
      // The index is cast to a byte, so values above 255 wrap, e.g. 257 sends 1.
      this.report[2] = (byte)index;
      byte[] response = new byte[522];

      try {
         ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
         Connection connection = service.getActiveConnection();
         if (connection != null) {
            connection.write(this.report);
         }

         Connection reader = service.getActiveConnection();
         if (reader != null) {
            // Only the prefix of length bytes that readInto filled is decoded as UTF-16LE, two
            // bytes per code unit, so a 10-byte reply gives a 5-unit name.
            int length = reader.readInto(response);
            Charset charset = Charset.forName("UTF-16LE");
            Intrinsics.checkNotNullExpressionValue(charset, "Charset.forName(charsetName)");
            return new String(response, 0, length, charset);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Reached when there is no reader or after an IOException.
      return "";
   }

   public final void sendButtonDown(byte button) {
      this.report[1] = (byte)4;
      this.report[2] = button;
      this.sendReport();
   }

   public final void sendPan(byte value) {
      this.report[1] = (byte)0;
      this.report[2] = value;
      this.sendReport();
   }

   public final void sendInput(CameraInput input) {
      Intrinsics.checkNotNullParameter(input, "input");
      // Only subtype 0 is handled; any other subtype sends nothing.
      if (input.getSubType() == 0) {
         // Actions 0, 1 and 2 map to command bytes 0, 1 and 2, the same bytes sendPan, sendTilt
         // and sendZoom use; any other action returns before sending.
         byte action = (byte)input.getAction();
         if (action == 0) {
            this.report[1] = (byte)0;
            // The byte cast keeps only the low 8 bits of the value, e.g. 300 becomes 44.
            this.report[2] = (byte)input.getValue();
         } else if (action == 1) {
            this.report[1] = (byte)1;
            this.report[2] = (byte)input.getValue();
         } else {
            if (action != 2) {
               return;
            }

            this.report[1] = (byte)2;
            this.report[2] = (byte)input.getValue();
         }

         this.sendReport();
      }

   }

   // true when the reply byte for the given device is 0 or 1
   public final boolean checkDevice(int index) {
      this.report[1] = (byte)10;
      this.report[2] = (byte)index;
      byte[] response = new byte[1];
      // Remains false when there is no connection, no bytes arrive or an IOException is thrown.
      boolean result = false;

      try {
         ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
         Connection connection = service.getActiveConnection();
         if (connection != null) {
            connection.write(this.report);
         }

         Connection reader = service.getActiveConnection();
         if (reader != null) {
            boolean valid = true;
            if (reader.readInto(response) > 0) {
               if (response[0] != 0 && response[0] != 1) {
                  valid = false;
               }
            } else {
               valid = false;
            }

            result = valid;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return result;
   }

   public final void sendZoom(byte value) {
      this.report[1] = (byte)2;
      this.report[2] = value;
      this.sendReport();
   }

   public final void sendTilt(byte value) {
      this.report[1] = (byte)1;
      this.report[2] = value;
      this.sendReport();
   }

   public final void sendWheel(byte delta) {
      this.report[1] = (byte)3;
      this.report[2] = delta;
      this.sendReport();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
