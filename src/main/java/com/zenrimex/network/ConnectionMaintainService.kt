/*
 * Keeps a link to a PC alive from a foreground Android service, over UDP or Bluetooth, and holds
 * all link and session state in companion fields shared across the process. connectToPc, called
 * directly or through connectWithSavedProfile, opens the transport. For UDP it then builds a
 * PeerConnectionClient whose state events reach connectionEventListener, which promotes the
 * pending session, posts the notification and saves the server, or tears everything down and stops
 * the service. Status changes go out through broadcastStatus. startServiceWithNotification puts a
 * ready-built notification into the start intent so onStartCommand can call startForeground.
 * refreshConnection picks the active link and publishes the mode through LiveData.
 */
package com.zenrimex.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import app.connection.BluetoothChannel
import app.connection.Connection
import app.connection.ServerInfo
import app.connection.UdpConnection

import app.connection2.AdManager
import app.connection2.DrawableRes
import app.connection2.StringIds

import app.crypto.AndroidUtils
import app.crypto.ControlSession
import app.crypto.HttpClient

import app.layout.LayoutWorker

import main.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import profile.ConnectProfile

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.Random

/**
 * The service object holds no link state of its own; its callbacks only enter the foreground,
 * release links and re-run refreshConnection on the companion state.
 */
class ConnectionMaintainService : LifecycleService() {
    /**
     * The super call lets LifecycleService record the bind; clients get back the ServiceBinder,
     * which declares no methods.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return this.binder
    }

    // This is the object that receives interactions from clients.
    private val binder = ServiceBinder()

    inner class ServiceBinder : Binder() {
    }

    /**
     * Static, process-wide state that callers can reach without binding. It is written from IO
     * coroutines and the main thread, and only the handoff between secondarySession and
     * primarySession is synchronized.
     */
    companion object {
        var pendingProfile: ConnectProfile? = null

        /**
         * Runs before every notification is built so the channel exists by then; creating a
         * channel whose id already exists is allowed, so this can run on each start.
         */
        private fun ensureNotificationChannel(context: Context): String {
            var notificationChannelId = ""

            // The user-visible name of the channel.
            // For Android O and above, notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                notificationChannelId = getNotificationChannelId(context)
                val name: CharSequence = AdManager.getChannelName(context)
                // IMPORTANCE_MIN keeps the ongoing service notification from alerting the user;
                // IMPORTANCE_NONE would block it.
                val importance = NotificationManager.IMPORTANCE_MIN
                val notificationChannel =
                    NotificationChannel(notificationChannelId, name, importance)
                // Configure the notification channel.
                notificationChannel.setLightColor(Color.BLUE)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                // With the safe cast and ?. call, a missing NotificationManager means no channel
                // is created and no exception is thrown.
                val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as? NotificationManager
                notificationManager?.createNotificationChannel(notificationChannel)
            }
            return notificationChannelId
        }

        /**
         * Appends the hex form of random ints until the buffer reaches the requested length, then
         * cuts it. Integer.toHexString drops leading zeros, so one int can add fewer than 8
         * characters; the loop makes up the rest. Example: pieces of 8, 7 and 8 characters give
         * 23, cut to 16.
         */
        private fun generateRandomHex(length: Int): String {
            val r = Random()
            val sb = StringBuffer()
            while (sb.length < length) {
                sb.append(Integer.toHexString(r.nextInt()))
            }
            return sb.toString().substring(0, length)
        }

        /**
         * Each call starts the service again with a freshly built notification, so calling it
         * after a connect changes the title that the service shows.
         */
        fun startServiceWithNotification(context: Context, text: String) {
            Log.e("ds", "startService")
            val mServiceIntent = Intent(context, ConnectionMaintainService::class.java)
            val channelId = ensureNotificationChannel(context)


            // PendingIntent.FLAG_IMMUTABLE exists from API 23, so older devices pass no flags.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(
                        context,
                        MainActivity::class.java
                    ),
                    0
                )
            }

            val notificationBuilder = NotificationCompat.Builder(context, channelId).apply {
                setCategory(Notification.CATEGORY_SERVICE)
                setOngoing(true)
                setSmallIcon(DrawableRes.ic_notification)
                setPriority(NotificationCompat.PRIORITY_MIN)
                setContentTitle(text)
                setContentText(context.getText(StringIds.service_notification_text))
                setContentIntent(pendingIntent)
            }
            val notification = notificationBuilder.build()
            // An assignment rather than an addition, so after build the flags field holds exactly
            // these two flags.
            notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
            // Notification is Parcelable, so it travels in the intent to onStartCommand, which
            // hands it to startForeground.
            mServiceIntent.putExtra("notification", notification)

            // From Android O a background start must use startForegroundService, and the service
            // must then call startForeground, which onStartCommand does whenever its intent is
            // non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(mServiceIntent)
            } else {
                context.startService(mServiceIntent)
            }
        }

        /**
         * close connection  and session active connections/sessions
         * */
        fun releaseAll() {
            // Closes only the pending session and primaryConnection and clears pendingProfile;
            // primarySession, localConnection, bluetoothConnection and activeConnection are left
            // as they are.
            secondarySession?.close()
            secondarySession = null
            primaryConnection?.close()
            primaryConnection = null
            pendingProfile = null
        }

        /* cleans up all sessions and connections, also stop the service */
        suspend fun cleanUp(context: Context) {
            // The write and all closes run on the IO dispatcher, and stopService is called only
            // after that block has finished.
            withContext(Dispatchers.IO) {
                // A one-byte message with value 11 is written on activeConnection before anything
                // is closed, while that link is still open; an IOException is only printed, so
                // teardown goes on.
                val bytes = ByteArray(1)
                bytes[0] = 11
                try {
                    activeConnection?.write(bytes)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                localConnection?.close()
                localConnection = null
                bluetoothConnection?.close()
                bluetoothConnection = null
                secondarySession?.close()
                secondarySession = null
                primarySession?.close()
                primarySession = null
                connectionTracker.disconnect()
            }
            // Stopping the service leads to onDestroy, which releases the links again and re-runs
            // refreshConnection.
            context.stopService(Intent(context, ConnectionMaintainService::class.java))
        }

        fun connectWithSavedProfile(context: Context) {
            val globalSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // load the saved server to connect to
            var serverInfo: ServerInfo? = ServerInfo.PARSER.load(globalSharedPrefs)
            // Without a saved server nothing is attempted and no status is broadcast.
            if (serverInfo == null) return
            val stealth = globalSharedPrefs.getBoolean("stealth_mode", false)

            // create connect profile
            val deviceName = globalSharedPrefs.getString("mydevice_name", Build.MODEL) ?: Build.MODEL
            // Stays "unknown" only if the package lookup throws.
            var serialOrVer = "unknown"
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                serialOrVer = pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            val myIdBytes = getDeviceIdBytes(context)

            val profile = ConnectProfile(
                stealth,
                deviceName,
                myIdBytes,
                serialOrVer, null, serverInfo, null
            )
            // connectToPc returns only after its connect calls have returned, so it runs on the IO
            // dispatcher and its Boolean result is dropped.
            GlobalScope.launch(Dispatchers.IO) {
                connectToPc(context, profile)
            }
        }

        /**
         * Returns false only when a freshly assigned connection fails its cast. Every other path
         * returns true, including a failed handshake, so callers must read the outcome from the
         * broadcast status, not from the return value.
         */
        fun connectToPc(context: Context, profile: ConnectProfile): Boolean {
            pendingProfile = profile
            // Receivers see Connecting before any transport work starts.
            broadcastStatus(context, PeerConnectionClient.ConnectionState.Connecting)

            var state: PeerConnectionClient.ConnectionState? = null
            if (profile.serverInfo != null) {
                val serverInfo = profile.serverInfo!!

                // A primarySession reporting isChannelOpen counts as an existing session here, as in
                // refreshConnection. It is reused only when its transport targets the same server.
                var isAlreadyConnected = primarySession?.isChannelOpen ?: false

                if (isAlreadyConnected) {
                    isAlreadyConnected = isAlreadyConnected && primarySession?.transport?.server == serverInfo
                    if (isAlreadyConnected) {
                        state = PeerConnectionClient.ConnectionState.Authenticated
                    }
                }
                Log.e("ds", "isAlreadyConnected = $isAlreadyConnected")

                if (!isAlreadyConnected) {
                    (primaryConnection as? UdpConnection)?.close()
                    // A new UdpConnection on the fixed port is made for each attempt, after the
                    // previous one has been closed.
                    primaryConnection = UdpConnection(28451)
                    val udp = primaryConnection as? UdpConnection ?: return false
                    // Stealth mode connects with only the server info, while the other path passes
                    // the whole profile. Only a returned byte equal to 6 is treated as success.
                    var state_byte = if (profile.stealthMode) {
                        udp.connectTo(serverInfo)
                    } else {
                        udp.connectToPc(profile)
                    }
                    // Cleared once the attempt has returned, whether it succeeded or not.
                    pendingProfile = null
                    if (state_byte != 6.toByte()) {
                        udp.close()
                        primaryConnection = null
                        state = PeerConnectionClient.ConnectionState.Failed
                    } else {
                        localConnection = primaryConnection as? UdpConnection
                        var shouldReportMoreInfo = false

                        // The server's versionCode picks the follow-up. For 5,
                        // connectionTracker.connect runs. For 8, shouldReportMoreInfo is passed to
                        // the session. For 1 or a null code, neither happens.
                        localConnection?.server?.versionCode?.let {
                            if (it in 2..7) {
                                connectionTracker.connect(null, true)
                            } else if (it > 7) {
                                shouldReportMoreInfo = true
                            }
                        }

                        // Closes any earlier pending session before it is replaced. It becomes
                        // primarySession only on Authenticated, which the handshake can report
                        // before the constructor returns: the lock holds it until the field is set.
                        secondarySession?.close()
                        synchronized(ConnectionMaintainService) {
                            secondarySession = PeerConnectionClient(
                                context,
                                udp.server?.name ?: "",
                                connectionEventListener,
                                udp,
                                shouldReportMoreInfo
                            )
                        }

                        // Returns without a final broadcast; Authenticated, Failed and the other
                        // states arrive later through connectionEventListener.
                        return true
                    }
                } else {
                    state = PeerConnectionClient.ConnectionState.Authenticated
                }
            } else {
                // With no server and no Bluetooth device this returns true; pendingProfile stays
                // set and the last broadcast remains Connecting.
                val profile_device = profile.bluetoothDevice ?: return true
                primaryConnection = BluetoothChannel()
                val bluetooth = primaryConnection as? BluetoothChannel ?: return false
                // MainActivity.remotePc is set before the attempt and still points at the channel
                // if the attempt fails.
                MainActivity.remotePc = bluetooth
                val blueToothConnected = if (profile.stealthMode) {
                    bluetooth.connectAndPing(profile_device)
                } else {
                    bluetooth.connect(profile)
                }
                pendingProfile = null
                if (blueToothConnected) {
                    bluetoothConnection = bluetooth
                    // The notification is posted only on success, titled with the Bluetooth prefix
                    // and the channel's device name.
                    startServiceWithNotification(
                        context,
                        "" + context.getText(StringIds.bluetooth_connected_prefix) + bluetooth.deviceName
                    )
                }
                state = if (blueToothConnected) PeerConnectionClient.ConnectionState.Authenticated
                else PeerConnectionClient.ConnectionState.Failed
            }
            // A state still null at this point would be reported as Failed.
            broadcastStatus(context, if (state != null) state else PeerConnectionClient.ConnectionState.Failed)
            return true
        }

        // use shared preferences to generate (if randomId not exist) and save 8 bytes long unique phone id
        fun getDeviceIdBytes(context: Context): ByteArray {
            // Builds an 8-byte id from a 16-character hex string kept in shared preferences.
            val myId = ByteArray(8)
            val globalSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            var randomIdString = globalSharedPrefs.getString("android_id_string", "") ?: ""
            // A missing or wrong-length stored value is replaced. apply writes in the background,
            // but the new string is used at once below.
            if (randomIdString.length != 16) {
                randomIdString =
                    generateRandomHex(16) // create random id if no existing id is found
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putString("android_id_string", randomIdString)
                editor.apply()
            }
            val myIdStringH = randomIdString.substring(0, 8)
            val myIdStringL = randomIdString.substring(8, 16)
            var myIdL: Long =
                0
            var myIdH: Long =
                0
            // Each 8-character half is at most ffffffff and fits in a Long. Non-hex text throws:
            // if the high half fails, both values stay 0; if only the low half fails, the high
            // value is kept and the low one stays 0.
            try {
                myIdH = myIdStringH.toLong(16)
                myIdL = myIdStringL.toLong(16)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            val mIdH: ByteArray = AndroidUtils.longToBytes(myIdH)
            val mIdL: ByteArray = AndroidUtils.longToBytes(myIdL)
            // Copies bytes 4 to 7 of each array from AndroidUtils.longToBytes: the high half fills
            // myId[0..3] and the low half fills myId[4..7].
            var i = 0
            while (i < 4) {
                myId[i] = mIdH[4 + i]
                myId[4 + i] = mIdL[4 + i]
                i++
            }
            return myId
        }

        fun getNotificationChannelId(context: Context): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O the id is the application package name with a fixed suffix, the
                // same id ensureNotificationChannel registers.
                context.applicationContext.packageName + "n_channel_id"
            } else {
                ""
            }
        }


        /**
         * The transport of the current attempt: a UdpConnection or a BluetoothChannel, closed and
         * replaced by connectToPc.
         */
        var primaryConnection: Connection? = null
        /**
         * Set only after a UDP handshake has succeeded; refreshConnection and
         * connectionEventListener decide by its state whether the UDP link survives.
         */
        var localConnection: UdpConnection? = null
        /**
         * Set only after a Bluetooth connect has succeeded; while non-null it wins over plain UDP
         * in refreshConnection.
         */
        var bluetoothConnection: BluetoothChannel? = null
        /**
         * Chosen by refreshConnection and used by cleanUp for its final write; it is not nulled by
         * the other teardown paths.
         */
        var activeConnection: Connection? = null
        /**
         * The authenticated session. It is replaced only through the locked swap in the
         * Authenticated branch.
         */
        var primarySession: PeerConnectionClient? = null
        /**
         * The session still in its handshake, created by connectToPc under the same lock.
         */
        var secondarySession: PeerConnectionClient? = null


        /**
         * Set back to true on every start command.
         */
        var isAutoConnectEnabled = true

        val connectionTracker = ControlSession()
        val profileStore = LayoutWorker()

        // data update event
        val connectionMode = MutableLiveData(ConnectionType.DISCONNECT)

        /**
         * Any mode other than DISCONNECT counts as active, including Bluetooth and plain UDP.
         */
        fun isConnectionActive(): Boolean {
            return connectionMode.value != ConnectionType.DISCONNECT
        }

        /**
         * Calls setValue, which LiveData allows only on the main thread, so the service launches
         * this on Dispatchers.Main. The checks run in priority order: RTC, then Bluetooth, then
         * UDP, then DISCONNECT.
         */
        fun refreshConnection() {
            // RTC

            if (primarySession?.isChannelOpen == true) {
                connectionMode.setValue(ConnectionType.RTC)
                // In RTC mode activeConnection switches to localConnection only when it is
                // connected; otherwise the previous activeConnection is kept.
                if (localConnection?.isConnected != true) {
                    return
                }
                activeConnection = localConnection
                return
            }

            // Bluetooth
            if (bluetoothConnection != null) {
                connectionMode.setValue(ConnectionType.BLUETOOTH)
                activeConnection = bluetoothConnection
                return
            }

            // UDP
            if (localConnection != null) {
                // Example: a non-null localConnection that is no longer open is closed and
                // cleared, and the mode is left as it was, since this returns before DISCONNECT;
                // the next call then reaches DISCONNECT.
                if (localConnection?.isOpen == true) {
                    connectionMode.setValue(ConnectionType.UDP)
                    activeConnection = localConnection
                    // Sets a receive timeout of 0 on the UDP link once it becomes the active
                    // connection.
                    localConnection?.receiveTimeout = 0
                } else {
                    localConnection?.close()
                    localConnection = null
                }
                return
            }

            connectionMode.setValue(ConnectionType.DISCONNECT)
        }

        val connectionEvents = HttpClient()

        /**
         * Receives session state changes from each PeerConnectionClient created in connectToPc.
         * Every state is broadcast first. Only Authenticated, and Failed while UDP stays
         * connected, reach the end, where the server is saved.
         */
        val connectionEventListener: PeerConnectionClient.ConnectionEvents =
            object : PeerConnectionClient.ConnectionEvents {
                override fun onConnectionStateChanged(
                    context: Context,
                    status: PeerConnectionClient.ConnectionState
                ) {
                    Log.e("ds", "onStatusChanged, $status")
                    broadcastStatus(context, status)
                    val serverInfo: ServerInfo?

                    when (status) {
                        PeerConnectionClient.ConnectionState.Authenticated -> {
                            // Uses the same lock as the construction in connectToPc, so the swap
                            // cannot run before secondarySession has been assigned.
                            synchronized(ConnectionMaintainService) {
                                primarySession?.close()
                                primarySession = secondarySession
                                secondarySession = null
                            }
                            startServiceWithNotification(
                                context,
                                context.getText(StringIds.network_connected_prefix)
                                    .toString() + localConnection?.serverDescription
                            )
                            // With no UDP link or no server, this returns before the save.
                            serverInfo = localConnection?.server ?: return
                        }
                        PeerConnectionClient.ConnectionState.Failed -> {
                            // If UDP is no longer connected, the whole teardown is launched on IO,
                            // and stopService is called at once without waiting for it.
                            if (localConnection?.isConnected != true) {
                                primaryConnection?.close()
                                primaryConnection = null
                                GlobalScope.launch(Dispatchers.IO) {
                                    localConnection?.close()
                                    localConnection = null
                                    bluetoothConnection?.close()
                                    bluetoothConnection = null
                                    secondarySession?.close()
                                    secondarySession = null
                                    primarySession?.close()
                                    primarySession = null
                                    connectionTracker.disconnect()
                                }
                                val mServiceIntent =
                                    Intent(context, ConnectionMaintainService::class.java)
                                context.stopService(mServiceIntent)
                                return
                            }
                            //if WIFI/Hotspot option (UDP connection) us active, try stay in that connection
                            Log.e("ds", "temperate enable for connect in hotspot")
                            // Both sessions are closed but the UDP link is kept, and the
                            // notification still shows the network-connected title.
                            primarySession?.close()
                            secondarySession?.close()
                            startServiceWithNotification(
                                context,
                                context.getText(StringIds.network_connected_prefix)
                                    .toString() + localConnection?.serverDescription
                            )

                            serverInfo = localConnection?.server ?: return
                        }
                        // These states always end in a full teardown. primaryConnection is closed
                        // on the calling thread, the rest on IO, and stopService runs only after
                        // the closes.
                        PeerConnectionClient.ConnectionState.Disconnected, PeerConnectionClient.ConnectionState.WrongPsw, PeerConnectionClient.ConnectionState.Rejected -> {

                            primaryConnection?.close()
                            primaryConnection = null

                            GlobalScope.launch(
                                Dispatchers.IO
                            ) {
                                localConnection?.close()
                                localConnection = null
                                bluetoothConnection?.close()
                                bluetoothConnection = null
                                secondarySession?.close()
                                secondarySession = null
                                primarySession?.close()
                                primarySession = null
                                connectionTracker.disconnect()

                                val mServiceIntent =
                                    Intent(context, ConnectionMaintainService::class.java)
                                context.stopService(mServiceIntent)
                            }
                            return
                        }
                        else -> return
                    }
                    // Storing the server lets connectWithSavedProfile load it on a later start.
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    serverInfo.save(editor)
                    editor.apply()
                }
            }

        /**
         * Sent on every state change, and by connectToPc for Connecting and its final result;
         * receivers must filter on this action string.
         */
        fun broadcastStatus(
            context: Context,
            status: PeerConnectionClient.ConnectionState
        ) {
            val intent = Intent("com.zenrimex.connection")
            intent.putExtra("status", status)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Clears the Bluetooth and UDP links and activeConnection; primaryConnection and the sessions
     * are handled elsewhere.
     */
    private fun releaseConnections() {
        bluetoothConnection?.close()
        bluetoothConnection = null
        localConnection?.close()
        localConnection = null
        activeConnection = null
    }

    override fun onDestroy() {
        super.onDestroy()
        primarySession?.close()
        // Passing true also removes the ongoing notification.
        stopForeground(true)
        releaseConnections()
        connectionTracker.disconnect()
        // With both links cleared, the mode becomes DISCONNECT unless primarySession still reports
        // an open channel, which keeps RTC.
        CoroutineScope(Dispatchers.Main).launch {
            refreshConnection()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.e("ds", "onStartCommand $intent")
        // After a sticky restart the intent is null, so startForeground is skipped.
        intent?.let {
            val notification = it.getParcelableExtra<Notification>("notification")
            Log.e("ds", "startForeground begin $notification")
            // The notification id is the same on every call, so each start command replaces the
            // notification already shown.
            startForeground(1986, notification)
            Log.e("ds", "startForeground end $notification")
        }
        // refreshConnection uses LiveData.setValue, so it runs on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            isAutoConnectEnabled = true
            refreshConnection()
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }
}
