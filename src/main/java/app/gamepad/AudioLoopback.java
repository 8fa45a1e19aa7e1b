/*
 * Sends volume get and set commands over the active connection as a six-byte command, and drains
 * queued audio buffers into an AudioTrack on a background thread. The command buffer is shared by
 * getVolume and setVolume: byte 0 holds the command id and byte 1 picks get or set. The write
 * thread and stop() coordinate through the lock object. stop() raises the flag and notifies the
 * lock, and the loop then swaps out the pending list under that lock before writing outside it.
 */
package app.gamepad;

import android.media.AudioTrack;
import android.util.Log;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.connection.Connection;
import app.crypto.AndroidUtils;

public final class AudioLoopback {
   private AudioTrack audioTrack;
   private final byte[] commandBuffer = new byte[6];
   private final Object lock;
   private ArrayList<byte[]> pendingWrites;
   private boolean stopRequested;
   private final Thread writeThread;

   public AudioLoopback() {
      for(int i = 0; i < 6; ++i) {
         this.commandBuffer[i] = 0;
      }

      // byte 0 is the command id, byte 1 selects get (0) or set (1)
      this.commandBuffer[0] = 34;
      this.lock = new Object();
      this.pendingWrites = new ArrayList<>();
      final AudioLoopback loopback = this;
      this.writeThread = new Thread(new Runnable() {
         public final void run() {
            AudioLoopback.writeLoop(loopback);
         }
      });
   }

   /**
    * Runs until stopRequested is set. Each pass blocks until the lock is notified and then plays
    * the whole batch gathered since the previous wake-up.
    */
   private static final void writeLoop(AudioLoopback loopback) {
      while(!loopback.stopRequested) {
         try {
            List<byte[]> writes;
            synchronized(loopback.lock) {
               // Without a notify the thread waits here forever. stop() relies on its notify to
               // end the wait so that the flag can be checked again.
               loopback.lock.wait();
               writes = loopback.pendingWrites;
               // Swapping in a fresh list while holding the lock lets producers keep queueing
               // while the old batch is written without the lock.
               loopback.pendingWrites = new ArrayList<>();
            }

            Log.e("ds", "audio begin write list size = " + writes.size());
            // only the newest 30 buffers are played
            if (writes.size() > 30) {
               // Drops the oldest entries. For example, with 45 queued buffers, subList(15, 45)
               // keeps the last 30.
               writes = writes.subList(writes.size() - 30, writes.size());
               Log.e("ds", "audio begin write list too long resize = " + writes.size());
            }

            for (byte[] buffer : writes) {
               AudioTrack track = loopback.audioTrack;
               // The track is read again for every buffer, so buffers are skipped, not written,
               // while no track is set.
               if (track == null) {
                  continue;
               }

               track.write(buffer, 0, buffer.length);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
            break;
         }
      }

      Log.e("ds", "writethread quit");
   }

   /**
    * Sends the command with byte 1 set to 0 and reads a four-byte reply. Returns -1 when there is
    * no active connection, when nothing is read, or when an IOException occurs.
    */
   public final float getVolume() {
      this.commandBuffer[1] = 0;
      byte[] response = new byte[4];
      Log.e("ds", "GET_VOLUME, " + ConnectionMaintainService.Companion.getActiveConnection());
      Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
      float volume = -1.0F;
      if (connection != null) {
         try {
            connection.write(this.commandBuffer);
            int read = connection.readInto(response);
            if (read > 0) {
               // The reply is read as a little-endian float from offset 0.
               volume = AndroidUtils.readFloatLE(response, 0);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return volume;
   }

   public final void setVolume(float volume) {
      Log.e("ds", "SET_VOLUME, " + ConnectionMaintainService.Companion.getActiveConnection());
      Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
      if (connection != null) {
         // Byte 1 set to 1 marks a set command. The volume follows in the bytes after it.
         this.commandBuffer[1] = 1;
         // The float's raw IEEE bits are written as a big-endian int starting at byte 2, which
         // fills the rest of the six-byte buffer.
         AndroidUtils.writeIntBE(Float.floatToIntBits(volume), this.commandBuffer, 2);

         try {
            connection.write(this.commandBuffer);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Waits at most one second for the write thread before the track is stopped and released, so
    * stop() can return while a write is still in progress.
    */
   public final void stop() throws InterruptedException {
      this.stopRequested = true;
      synchronized(this.lock) {
         this.lock.notify();
      }

      this.writeThread.join(1000L);
      AudioTrack track = this.audioTrack;
      if (track != null) {
         track.stop();
      }

      track = this.audioTrack;
      if (track != null) {
         track.release();
      }

      Log.e("ds", "stopLoopback");
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
