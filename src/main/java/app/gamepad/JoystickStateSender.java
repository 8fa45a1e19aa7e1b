/*
 * Keeps a 24-byte joystick state report, updates it from GamePadInput events and sends it to the
 * connected server. handleInput routes each input subtype to a POV, button-bit or axis setter that
 * edits the report in place, then calls send unless the action is 2. send picks a format from the
 * local UDP connection's server version. Older servers get a 14-byte compact report written to the
 * active connection. Others get the full report, either through the primary peer session's channel
 * when it is open or written to the active connection. The player slot is static, so one value
 * applies to every instance.
 */
package app.gamepad;

import android.util.Log;

import app.connection.Connection;
import app.connection.ServerInfo;
import app.connection.UdpConnection;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.PeerConnectionClient;

import java.io.IOException;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class JoystickStateSender {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * Shared by all instances; send writes slot minus 1 into byte 1, with slot 0 treated like slot
    * 1.
    */
   private static int playerSlot;
   /**
    * Filled and sent only for servers whose version code is below 2, rebuilt from report on every
    * such send.
    */
   private final byte[] compactReport;
   private boolean debugDelay;
   /**
    * Layout: byte 0 header, byte 1 player, byte 3 POV, bytes 4 to 7 button bits, then eight
    * little-endian 16-bit axes at 8 (X), 10 (Y), 12 (Rx), 14 (Ry), 16 (Z), 18 (Rz), 20 (Slider1)
    * and 22 (Slider2).
    */
   private final byte[] report = new byte[24];

   public JoystickStateSender() {
      this.report[0] = (byte)50;
      this.report[1] = (byte)0;
      this.report[2] = (byte)0;
      this.compactReport = new byte[14];
   }

   public static final void setPlayerSlot(int slot) {
      JoystickStateSender.playerSlot = slot;
   }

   /**
    * Button n is bit n % 8 of byte n / 8 + 4; e.g. button 10 is bit 2 (0x04) of byte 5, and a
    * release clears just that bit, leaving other buttons as they were.
    */
   private final void setButtonBit(int button, boolean pressed) {
      if (pressed) {
         byte[] buffer = this.report;
         buffer[button / 8 + 4] = (byte)(buffer[button / 8 + 4] | (byte)(1 << button % 8));
      } else {
         byte[] buffer = this.report;
         int offset = button / 8 + 4;
         buffer[offset] = (byte)(buffer[offset] & (byte)(~((byte)(1 << button % 8))));
      }

   }

   private final void setPov(byte pov) {
      this.report[3] = pov;
   }

   /**
    * Stores the value low byte first: -2 (0xFFFE) gives 0xFE at byte 12 and 0xFF at byte 13, the
    * arithmetic shift keeping the sign in the high byte; every axis setter below follows this
    * pattern.
    */
   public final void setAxisRx(short value) {
      this.report[12] = (byte)(value & 255);
      this.report[13] = (byte)(value >> 8);
   }

   public final void setAxisRy(short value) {
      this.report[14] = (byte)(value & 255);
      this.report[15] = (byte)(value >> 8);
   }

   public final void setAxisRz(short value) {
      this.report[18] = (byte)(value & 255);
      this.report[19] = (byte)(value >> 8);
   }

   public final void setAxisSlider1(short value) {
      this.report[20] = (byte)(value & 255);
      this.report[21] = (byte)(value >> 8);
   }

   public final void setAxisSlider2(short value) {
      this.report[22] = (byte)(value & 255);
      this.report[23] = (byte)(value >> 8);
   }

   public final void setAxisX(short value) {
      this.report[8] = (byte)(value & 255);
      this.report[9] = (byte)(value >> 8);
   }

   public final void setAxisY(short value) {
      this.report[10] = (byte)(value & 255);
      this.report[11] = (byte)(value >> 8);
   }

   public final void setAxisZ(short value) {
      // Each Z change is logged before it is stored.
      String message = Intrinsics.stringPlus("axisZChange ", value);
      Log.e("ds", message);
      this.report[16] = (byte)(value & 255);
      this.report[17] = (byte)(value >> 8);
   }

   public final void reset() {
      // Clears all 24 bytes, releasing every button and setting POV and every axis to zero, then
      // restores the 50, 0, 0 header so the report is ready to send again.
      int index = 0;

      while(true) {
         int next = index + 1;
         this.report[index] = (byte)0;
         if (next >= 24) {
            this.report[0] = (byte)50;
            this.report[1] = (byte)0;
            this.report[2] = (byte)0;
            return;
         }

         index = next;
      }
   }

   public final void send() {
      ConnectionMaintainService.Companion service = ConnectionMaintainService.Companion;
      // A missing local connection or server info leaves versionCode null, which selects the full
      // report below.
      UdpConnection localConnection = service.getLocalConnection();
      Integer versionCode = null;
      if (localConnection != null) {
         ServerInfo server = localConnection.getServer();
         if (server != null) {
            versionCode = server.getVersionCode();
         }
      }

      if (versionCode != null && versionCode < 2) {
         // servers below version 2 take the 14-byte report with Z and Rz scaled to 8 bits
         this.compactReport[0] = (byte)5;
         this.compactReport[1] = this.report[3];
         // Only bytes 4 and 5 are copied, so the compact report carries just the first 16 button
         // bits.
         this.compactReport[2] = this.report[4];
         this.compactReport[3] = this.report[5];
         // Both bytes are masked because Java sign-extends bytes when widening; the short cast
         // then restores the signed 16-bit value.
         int zHigh = this.report[17] << 8 & 0xff00;
         // Maps the signed Z range onto 0..255: adding 32768 gives 0..65535, scaled by 255/65535,
         // so -32768 gives 0, 0 gives 127 and 32767 gives 255, stored as byte -1.
         this.compactReport[4] = (byte)(int)(((short)(this.report[16] & 255 | zHigh) + 32768) * 255.0F / 65535.0F);
         // Rz is scaled the same way, while X, Y, Rx and Ry are copied unchanged as two bytes
         // each.
         this.compactReport[5] = (byte)(int)(((short)(this.report[19] << 8 & 0xff00 | this.report[18] & 255) + 32768) * 255.0F / 65535.0F);
         this.compactReport[6] = this.report[8];
         this.compactReport[7] = this.report[9];
         this.compactReport[8] = this.report[10];
         this.compactReport[9] = this.report[11];
         this.compactReport[10] = this.report[12];
         this.compactReport[11] = this.report[13];
         this.compactReport[12] = this.report[14];
         this.compactReport[13] = this.report[15];

         try {
            // lets the compiler accept the IOException handler
            if (false) {
               throw (IOException)null;
            }

            Connection connection = service.getActiveConnection();
            if (connection != null) {
               connection.write(this.compactReport);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

         return;
      }

      // Slots 0 and 1 both give player byte 0; slot 3 gives 2.
      if (playerSlot != 0) {
         this.report[1] = (byte)(playerSlot - 1);
      } else {
         this.report[1] = (byte)0;
      }

      PeerConnectionClient session = service.getPrimarySession();
      // With an open peer channel the header becomes 4 and a zero byte is prepended, so 25 bytes
      // go out; otherwise the 24-byte report is written directly.
      if (session != null && session.isChannelOpen()) {
         this.report[0] = (byte)4;
         PeerConnectionClient target = service.getPrimarySession();
         if (target != null) {
            target.sendToMBusChannel(ArraysKt.plus(new byte[]{0}, this.report));
         }

      } else {
         // The header is set again here because an earlier peer send may have left it at 4.
         this.report[0] = (byte)50;
         try {
            // lets the compiler accept the IOException handler
            if (false) {
               throw (IOException)null;
            }

            Log.e("ds", this.report[16] + ", " + this.report[17] + ", " + this.report[8] + ", " + this.report[9]);
            Connection connection = service.getActiveConnection();
            if (connection == null) {
               return;
            }

            connection.write(this.report);
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }

   public final void handleInput(GamePadInput input) {
      Intrinsics.checkNotNullParameter(input, "input");
      // Subtypes come in pairs that drive the same field (2 and 8 for Z, 3 and 9 for Rz, and so
      // on); an unknown subtype changes nothing but still reaches the send step.
      switch(input.getSubType()) {
      case 0:
         this.setPov((byte)input.getValue());
         break;
      case 1:
         // Action 0 presses and 1 releases; other actions leave the buttons untouched.
         if (input.getAction() == 0) {
            this.setButtonBit(input.getValue(), true);
         } else if (input.getAction() == 1) {
            this.setButtonBit(input.getValue(), false);
         }
         break;
      case 2:
      case 8:
         this.setAxisZ((short)input.getValue());
         break;
      case 3:
      case 9:
         this.setAxisRz((short)input.getValue());
         break;
      case 4:
      case 10:
         this.setAxisX((short)input.getValue());
         break;
      case 5:
      case 11:
         this.setAxisY((short)input.getValue());
         break;
      case 6:
      case 12:
         this.setAxisRx((short)input.getValue());
         break;
      case 7:
      case 13:
         this.setAxisRy((short)input.getValue());
         break;
      case 14:
      case 16:
         this.setAxisSlider1((short)input.getValue());
         break;
      case 15:
      case 17:
         this.setAxisSlider2((short)input.getValue());
      }

      // Action 2 updates the stored state without sending, so that change goes out with the next
      // input that carries another action.
      if (input.getAction() != 2) {
         this.send();
      }

      // When set, blocks the calling thread for 80 ms after every input; an interruption is only
      // printed.
      if (this.debugDelay) {
         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Delegates to the static setter, so the slot changes for every instance.
       */
      public final void setPlayerSlot(int slot) {
         JoystickStateSender.setPlayerSlot(slot);
      }
   }
}
