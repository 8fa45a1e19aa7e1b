package profile

import android.bluetooth.BluetoothDevice
import app.connection.BluetoothChannel
import app.connection.ServerInfo

/**
 * What the phone tells the PC when it connects: the PC to reach (by its UDP discovery info or its
 * Bluetooth device) and this phone's name, hardware id and app version.
 */
class ConnectProfile(
    val stealthMode: Boolean,
    val clientName: String,
    val hardwareId: ByteArray,
    val clientVer: String,
    val bluetoothConnection: BluetoothChannel?,
    val serverInfo: ServerInfo?,
    val bluetoothDevice: BluetoothDevice?
)
