/*
 * Keeps the app's network links in static fields that any component can read, and runs as a
 * foreground service so the process stays alive while connected. A bound client gets the service
 * instance and calls connectToLastServer, which reads the saved server from default shared
 * preferences and runs the blocking handshake on a background thread through
 * ConnectToServerAsyncTask. onStartCommand and refreshNetwork pick the active link, preferring UDP
 * over Bluetooth, and onDestroy closes both links and clears notifications. Because the links are
 * shared static state, m_wifi_udp or m_bth must be set before refreshNetwork or a start command
 * for that link to become active.
 */
package com.zenrimex.classroom.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;

public class ConnectionMaintainService extends Service {

    /**
     * A null field means that link is not open; reset() returns the UDP and Bluetooth fields to
     * null.
     */
    public static NetworkUDP m_wifi_udp = null;
    public static NetworkTCP m_wifi_tcp = null;
    public static NetworkBTH m_bth = null;
    public static INetwork m_inet = null;   //expose action oriented network interface for commands sending
    public static INetwork m_inet_stream = null;    //stream output for touchpad-type controls, it must be either BT or UDP connection
    public static byte m_itype = INetwork.TYPE_WIFI_UDP; //1-wifi_udp, 2-bth, 3-wifi_tcp

    //check udp connection status to determine whether we have a connected PC
    public static boolean isConnectedToServer() {
        if (m_wifi_udp != null)
            return m_wifi_udp.isConnected();
        else
            return false;
    }

    /**
     * UDP wins whenever it is set and Bluetooth is used only when UDP is null; if both are null,
     * m_inet and m_itype keep their previous values.
     */
    public static void refreshNetwork() {
        if (m_wifi_udp != null) {
            m_itype = INetwork.TYPE_WIFI_UDP;
            m_inet = m_wifi_udp;
            m_wifi_udp.setRecvTimeout(0);
        } else if (m_bth != null) {
            m_itype = INetwork.TYPE_BTH;
            m_inet = m_bth;
        }
    }

    /**
     * Each link is cleaned up before its field is dropped, and both exposed interfaces are cleared
     * so no caller keeps sending through a closed link after the service ends.
     */
    private void reset() {
        if (m_bth != null) {
            m_bth.cleanUp();
            m_bth = null;
        }
        if (m_wifi_udp != null) {
            m_wifi_udp.cleanUp();
            m_wifi_udp = null;
        }
        m_inet = null;
        m_inet_stream = null;
    }

    private final IBinder localBinder = new LocalBinder();

    /**
     * Returns the service itself so a client bound in the same process can call
     * connectToLastServer and stopConnect directly.
     */
    private class LocalBinder extends Binder {
        public ConnectionMaintainService getService() {
            // Return this service instance so clients can call public methods
            return ConnectionMaintainService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    //use to connect to last server during startup
    public void connectToLastServer(NetworkUDP networkUDP, INetwork.ConnectionResultListener connectionResultListener, INetwork.RequireServerConfirmListener requireServerConfirmListener) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ServerInfo si = ServerInfo.fromPreference(sp);
        Log.e("ds", "connectToLastServer: " + si);
        if (si != null) {
            // Kept so stopConnect can abort this pending handshake.
            this.tempUDP = networkUDP;
            //create new thread as the connection operation is blocking
            new ConnectToServerAsyncTask().executeOnExecutor(Executors.newCachedThreadPool(), this, networkUDP, si, null, connectionResultListener, requireServerConfirmListener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        reset();
        // Removes the notification posted by startForeground along with any other notification
        // this app posted.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    NetworkUDP tempUDP;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ds", "onStartCommand: ");
        // Repeats refreshNetwork's choice so a restarted service picks up whichever link is
        // already open.
        if (m_wifi_udp != null) {
            m_itype = INetwork.TYPE_WIFI_UDP;
            m_inet = m_wifi_udp;
            m_wifi_udp.setRecvTimeout(0);
        } else if (m_bth != null) {
            m_itype = INetwork.TYPE_BTH;
            m_inet = m_bth;
        }
        // The starting intent must carry a Notification under the "notification" extra;
        // startForeground needs a non-zero id such as 1986 to put the service in the foreground.
        Notification notification = intent.getParcelableExtra("notification");
        startForeground(1986, notification);
        Log.e("ds", "onStartCommand: " + notification);
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
        // hand back the last intent, so the notification extra is still there.
        return START_REDELIVER_INTENT;
    }

    /**
     * Affects only a handshake started by connectToLastServer; with no pending attempt, or on a
     * second call, it does nothing.
     */
    public void stopConnect(){
        if(tempUDP != null){
            tempUDP.stopConnect();
            tempUDP = null;
        }
    }

    /**
     * objects[2] chooses the transport: a ServerInfo means UDP, a BluetoothDevice means Bluetooth,
     * and any other type connects nothing and returns false. objects[1] must be of the matching
     * link class or the cast throws.
     */
    public static class ConnectToServerAsyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean result = false;
            //1: context
            Context context = (Context) objects[0];
            //2: networkInterface
            INetwork ni = (INetwork) objects[1];
            //get user defined device name
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With stealth_mode on, the stealthy calls take neither device name nor password;
            // deviceName falls back to Build.MODEL when no name was saved.
            boolean stealth_mode = preferences.getBoolean("stealth_mode", false);
            String deviceName = preferences.getString("mydevice_name", Build.MODEL);
            String password = (String) objects[3];
            INetwork.ConnectionResultListener connectionResultListener = (INetwork.ConnectionResultListener) objects[4];
            INetwork.RequireServerConfirmListener requireServerConfirmListener = (INetwork.RequireServerConfirmListener) objects[5];
            if (objects[2] instanceof ServerInfo) {
                //objects[2] is an ServerInfo, we are doing wifi connection
                ServerInfo info = (ServerInfo) objects[2];
                NetworkUDP nu = (NetworkUDP) ni;
                // The UDP result code goes straight to the listener with the server info, and the
                // task's own return value stays false on this path.
                byte connection_result = 0;
                if (stealth_mode) {
                    connection_result = nu.stealthyConnectToServer(info, requireServerConfirmListener);
                } else {
                    connection_result = nu.connectToServer(context, info, deviceName, password, requireServerConfirmListener);
                }
                if (connectionResultListener != null) {
                    connectionResultListener.onGotResult(connection_result, info);
                }
            } else if (objects[2] instanceof BluetoothDevice) {
                BluetoothDevice device = (BluetoothDevice) objects[2];
                NetworkBTH nu = (NetworkBTH) ni;
                if (stealth_mode) {
                    result = nu.stealthyConnectToServer(device);
                } else {
                    result = nu.connectToServer(context, device, deviceName, password);
                }
                if (connectionResultListener != null) {
                    // Bluetooth yields only a boolean, so it maps to CONNECTION_SUCCESS (6) or
                    // CONNECTION_FAILED (0) and no ServerInfo is passed.
                    connectionResultListener.onGotResult(result ? INetwork.CONNECTION_SUCCESS : INetwork.CONNECTION_FAILED, null);
                }
            }
            return result;
        }
    }
}
