/*
 * Runs a UDP heartbeat off the main thread. doInBackground opens its own socket to the server of
 * the service's cached local connection, exchanges single -1 bytes with it, and returns true when
 * heartbeats stop arriving. onPostExecute then shows a toast, calls onConnectionLost and closes
 * the socket. The listener decides when the loop stops, through isConnected, and supplies the
 * context for the toast.
 */
package app.blackboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.connection.UdpConnection;

import app.connection2.StringIds;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HeartbeatTask extends AsyncTask<Void, Void, Boolean> {
   private final HeartbeatTask.HeartbeatListener listener;
   private UdpConnection socket;

   static {
      new HeartbeatTask.Factory(null);
   }

   @Override
   protected Boolean doInBackground(Void... params) {
      UdpConnection cachedConnection = ConnectionMaintainService.Companion.getLocalConnection();
      if (cachedConnection == null) {
         // With no cached connection, returning true makes onPostExecute report the connection as
         // lost; socket is still null, so nothing is closed.
         return true;
      }

      try {
         // Binds local port 28457 and aims at the cached connection's server; a bind failure
         // returns false, which skips the lost-connection report.
         this.socket = new UdpConnection(28457);
         UdpConnection newSocket = this.socket;
         if (newSocket != null) {
            newSocket.setServer(cachedConnection.getServer());
         }
      } catch (SocketException e) {
         e.printStackTrace();
         return false;
      }

      // stays true when the loop ends because no heartbeat arrived in time
      boolean timedOut = true;
      byte[] heart = new byte[]{-1};
      byte[] receive = new byte[1];
      long lastReceiveTime = System.currentTimeMillis();

      while(true) {
         HeartbeatTask.HeartbeatListener currentListener = this.listener;
         // The loop ends without reporting a loss once the listener is null or reports itself
         // connected.
         if (currentListener == null || currentListener.isConnected()) {
            timedOut = false;
            break;
         }

         try {
            // A heartbeat is sent only after more than 1000 ms without one received, so none goes
            // out while heartbeats keep arriving within a second.
            if (System.currentTimeMillis() - lastReceiveTime > (long)1000) {
               UdpConnection sendSocket = this.socket;
               if (sendSocket != null) {
                  sendSocket.write(heart);
               }
            }

            UdpConnection receiveSocket = this.socket;
            if (receiveSocket != null) {
               receiveSocket.receiveDirect(receive);
            }

            if (receive[0] == -1) {
               lastReceiveTime = System.currentTimeMillis();
               Log.e("heart", "doInBackground: received heart beat");
            }
         } catch (IOException e) {
            // Only a receive timeout more than 10000 ms after the last heartbeat ends the loop
            // with timedOut still true; every other IOException is printed and the loop goes on.
            // For example, a timeout after 12000 ms of silence stops it, but one after 8000 ms
            // does not.
            if (!(e instanceof SocketTimeoutException) || System.currentTimeMillis() - lastReceiveTime <= (long)10000) {
               e.printStackTrace();
               continue;
            }

            break;
         }
      }

      Log.e("heart", "HeartBeatAsyncTask doInBackground: exit ");
      return timedOut;
   }

   @Override
   protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (result != null) {
         if (result) {
            Context context;
            if (this.listener == null) {
               context = null;
            } else {
               context = this.listener.getContext();
            }

            if (context != null) {
               Toast.makeText(context, StringIds.connectionLost, 0).show();
               this.listener.onConnectionLost();
            }
         }

         // The socket is closed whether or not a loss was reported.
         UdpConnection currentSocket = this.socket;
         if (currentSocket != null) {
            currentSocket.close();
         }

      }
   }

   public HeartbeatTask(HeartbeatTask.HeartbeatListener listener) {
      this.listener = listener;
   }

   public static final class Factory {
      private Factory() {
      }

      public Factory(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }

   public interface HeartbeatListener {
      void onConnectionLost();

      boolean isConnected();

      Context getContext();
   }
}
