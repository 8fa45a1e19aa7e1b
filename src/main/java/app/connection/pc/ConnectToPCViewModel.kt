/*
 * Tracks the state of a screen that finds and connects to a PC. It holds Bluetooth devices,
 * UDP-discovered servers and registered hosts, with LiveData reporting the total count and the
 * index of each added or changed server. scanHosts loads registered hosts, then either runs UDP
 * discovery on two paths (USB mode) or starts Bluetooth discovery and blocks on lock.
 * connectFromUsb connects to the first server that answers by passing a ConnectProfile to
 * ConnectionMaintainService.connectToPc, and connectToServer opens a PeerConnectionClient to a
 * registered host. disconnect closes every discovery channel and wakes any thread waiting on lock.
 */
package app.connection.pc

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.connection.BluetoothChannel
import app.connection.Connection
import app.connection.ServerInfo
import app.connection.UdpConnection
import app.connection2.StringIds
import app.crypto.HttpClient
import main.MainActivity
import profile.ConnectProfile
import model.RegisteredHost
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.PeerConnectionClient
import java.io.IOException
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectToPCViewModel : ViewModel() {

    val bluetoothDevices = ArrayList<BluetoothDevice>()
    val serverList = ArrayList<ServerInfo>()
    var hostList = ArrayList<RegisteredHost>()

    /**
     * serverCount is set in scanHosts to serverList plus hostList sizes; addedIndex and
     * changedIndex are set on the main thread by serverDetectedListener.
     */
    val serverCount = MutableLiveData<Int>()
    val addedIndex = MutableLiveData<Int>()
    val changedIndex = MutableLiveData<Int>()
    /**
     * Chooses UDP discovery over Bluetooth discovery in scanHosts.
     */
    var isUsbMode = false
    var pcConnection: BluetoothChannel? = null
        private set
    /**
     * Monitor that scanHosts waits on after Bluetooth discovery starts and that disconnect
     * notifies.
     */
    val lock = java.lang.Object()
    var discoveryClient: UdpConnection? = null
        private set
    var serverInfo: ServerInfo? = null

    /**
     * Stops and closes the UDP client, this model's Bluetooth channel and MainActivity.remotePc,
     * then clears each reference. notify wakes at most one waiting thread, so each of the two
     * notify calls can release a separate thread blocked in scanHosts.
     */
    fun disconnect() {
        discoveryClient?.run {
            stopSearch()
            close()
            // Clearing the field makes the next connectFromUsb or scanHosts build a new
            // UdpConnection.
            discoveryClient = null
        }

        pcConnection?.run {
            cancelDiscovery2()
            close()
        }
        pcConnection = null
        synchronized(lock) {
            lock.notify()
        }

        MainActivity.remotePc?.run {
            cancelDiscovery2()
            close()
        }
        MainActivity.remotePc = null
        synchronized(lock) {
            lock.notify()
        }
    }

    /**
     * Returns false only when no local interface is found. Otherwise it returns true at once,
     * before any server replies, and results arrive through the two listeners. One coroutine sends
     * discovery with discoverServers and the other runs discoverServersListening on the same
     * client. Whichever finds a server first calls disconnect, which stops and closes that shared
     * client. useUsb is passed on as stealthMode.
     */
    fun connectFromUsb(
        context: Context,
        useUsb: Boolean,
        clientName: String,
        clientVer: String,
        androidID: ByteArray
    ): Boolean {
        disconnect()

        if (discoveryClient == null) {
            discoveryClient =
                UdpConnection(28451)
        }

        val netWorkInterface = UdpConnection.getLocalAddress(true) ?: return false

        viewModelScope.launch(Dispatchers.Default) {
            var broadcastAddress = discoveryClient?.getBroadcastAddress(netWorkInterface)
            // With no broadcast address, this coroutine ends without searching.
            broadcastAddress ?: return@launch
            discoveryClient?.discoverServers(
                androidID,
                netWorkInterface, broadcastAddress,
                object : Connection.ServerListener {
                    override fun onServerFound(serverInfo: ServerInfo) {
                        // Existing channels and maintained connections are released before the
                        // found server is stored and a profile is built for it.
                        disconnect()
                        ConnectionMaintainService.releaseAll()
                        try {
                            this@ConnectToPCViewModel.serverInfo = serverInfo
                            val profile = ConnectProfile(
                                stealthMode = useUsb,
                                clientName = clientName,
                                hardwareId = androidID,
                                clientVer = clientVer,
                                bluetoothConnection = null,
                                serverInfo = serverInfo,
                                bluetoothDevice = null
                            )
                            // connectToPc runs on its own coroutine, so the listener returns
                            // without waiting for the connection.
                            viewModelScope.launch(Dispatchers.Default) {
                                ConnectionMaintainService.connectToPc(
                                    context,
                                    profile
                                )
                            }
                        } catch (e: SocketException) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        viewModelScope.launch(Dispatchers.Default) {
            val broadcastAddress = discoveryClient?.getBroadcastAddress(netWorkInterface)
            broadcastAddress ?: return@launch
            discoveryClient?.discoverServersListening(
                androidID,
                netWorkInterface, broadcastAddress,
                object : Connection.ServerListener {
                    override fun onServerFound(serverInfo: ServerInfo) {
                        disconnect()
                        ConnectionMaintainService.releaseAll()
                        try {
                            this@ConnectToPCViewModel.serverInfo = serverInfo
                            val profile = ConnectProfile(
                                stealthMode = useUsb,
                                clientName = clientName,
                                hardwareId = androidID,
                                clientVer = clientVer,
                                bluetoothConnection = null,
                                serverInfo = serverInfo,
                                bluetoothDevice = null
                            )
                            viewModelScope.launch(Dispatchers.Default) {
                                ConnectionMaintainService.connectToPc(
                                    context,
                                    profile
                                )
                            }

                        } catch (e: SocketException) {
                            e.printStackTrace()
                        }
                    }
                })
        }
        return true
    }

    /**
     * index must be valid for hostList or an IndexOutOfBoundsException is thrown. The method
     * returns silently when serverId, userName or version is null. Otherwise it broadcasts
     * Connecting before building the session.
     */
    fun connectToServer(context: Context, index: Int) {
        val serverId = hostList[index].serverId ?: return
        val username = hostList[index].userName ?: return
        val wsUrl = "wss://" + hostList[index].address
        val version = hostList[index].version ?: return
        viewModelScope.launch(Dispatchers.Default) {
            ConnectionMaintainService.broadcastStatus(
                context,
                PeerConnectionClient.ConnectionState.Connecting
            )

            // Held as ConnectionMaintainService.connectToPc holds it, for an early Authenticated.
            synchronized(ConnectionMaintainService) {
                // The last argument is true only when the host version is strictly above 7.3.3.
                ConnectionMaintainService.secondarySession = PeerConnectionClient(
                    context,
                    username,
                    ConnectionMaintainService.connectionEventListener,
                    wsUrl,
                    serverId,
                    isVersionAbove(version, "7.3.3")
                )
            }
        }
    }

    /**
     * Compares numeric parts left to right. Each part keeps only its leading digits, and parts
     * with no leading digits count as 0. Missing parts also count as 0, so "7.3" equals "7.3.0".
     * Example: "7.10" gives [7,10] against [7,3,3]; the parts differ at index 1 and 10 > 3 returns
     * true. "7.3.3-beta" reduces to [7,3,3], which equals the base, so it returns false.
     */
    private fun isVersionAbove(version: String, base: String): Boolean {
        val a = version.split('.').map { it.trim().takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        val b = base.split('.').map { it.trim().takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Host loading runs on a background coroutine: an ApiException shows a toast and an
     * IOException is only printed. In Bluetooth mode the calling thread blocks on lock after
     * discovery starts, so the call returns only after disconnect notifies it.
     */
    fun scanHosts(context: Context, androidID: ByteArray) {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val hosts = ConnectionMaintainService.connectionEvents.getRegisteredDevices()
                viewModelScope.launch(Dispatchers.Main) {
                    // Done on the main thread, as serverDetectedListener also changes serverList
                    // there. Example: 2 found servers and 3 hosts give a count of 5.
                    hostList = hosts
                    // For example, 2 discovered servers and 3 hosts give a count of 5.
                    serverCount.value = serverList.size + hostList.size
                }
            } catch (e: HttpClient.ApiException) {
                viewModelScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        context,
                        StringIds.fetchHostsFailed,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        if (isUsbMode) {
            // Reuses the current client or creates one on port 28451. It is stored so that
            // disconnect can close it later.
            val client = discoveryClient
                ?: UdpConnection(28451)
            discoveryClient = client
            try {
                val netInterface =
                    UdpConnection.getLocalAddress(false)
                if (netInterface != null) {
                    val broadcastAddress = client.getBroadcastAddress(netInterface)
                    broadcastAddress?.let {
                        // The listening search runs on a coroutine, while discoverServers runs on
                        // the calling thread. Both report to serverDetectedListener.
                        viewModelScope.launch(Dispatchers.Default) {
                            client.discoverServersListening(
                                androidID,
                                netInterface,
                                it,
                                serverDetectedListener
                            )
                        }
                        client.discoverServers(
                            androidID,
                            netInterface,
                            broadcastAddress,
                            serverDetectedListener
                        )
                    }
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }
        } else {
            try {
                val btConnection = BluetoothChannel()
                pcConnection = btConnection
                // If discovery cannot start, a toast is shown. Any exception from the channel is
                // caught and printed.
                if (btConnection.startDiscovery()) {
                    try {
                        // Blocks until disconnect() notifies the lock
                        synchronized(lock) { lock.wait() }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                } else {
                    viewModelScope.launch(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            StringIds.bluetoothUnavailable,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Matches servers by address. A known server is updated only when secureType or name differ,
     * so a change to versionCode or hardwareId alone is ignored. Returning from the launch after a
     * match prevents a duplicate add. A new server is appended and addedIndex gets its position,
     * so the third server gives 2.
     */
    private val serverDetectedListener = object : Connection.ServerListener {
        override fun onServerFound(serverInfo: ServerInfo) {
            viewModelScope.launch(Dispatchers.Main) {
                for ((index, info) in serverList.withIndex())
                    if (info.address == serverInfo.address) {
                        if (info.secureType != serverInfo.secureType ||
                            info.name != serverInfo.name
                        ) {
                            info.secureType = serverInfo.secureType
                            info.name = serverInfo.name
                            info.versionCode = serverInfo.versionCode
                            info.hardwareId = serverInfo.hardwareId
                            changedIndex.value = index
                            Log.e("sd", "server changed ${serverInfo.name}, ${serverInfo.versionCode}")
                        }
                        return@launch
                    }
                Log.e("sd", "server detected ${serverInfo.name}, ${serverInfo.versionCode}")
                serverList.add(serverInfo)
                addedIndex.value = serverList.size - 1
            }
        }
    }
}
