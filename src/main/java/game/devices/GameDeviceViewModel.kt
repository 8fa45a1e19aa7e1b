package game.devices

import android.util.Log
import androidx.lifecycle.ViewModel
import com.zenrimex.network.ConnectionMaintainService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

/**
 * Talks to the PC's game center over UDP port 28459, on the address of the connected PC.
 * Requests start with command 49 (0x31) like the DeviceManager ones, and each reply starts with
 * the same two bytes as its request:
 * - `31 04` lists the game devices: `31 04 n` then n times `id groupId groupLen group nameLen name`
 *   (lengths in bytes, texts UTF-16LE);
 * - `31 05 id kind player` adds a controller to the device: `31 05 status` (1 = done);
 * - `31 06 id` starts the game on the device: `31 06 status` (1 = started).
 */
class GameDeviceViewModel : ViewModel() {

    val gameDevices = ArrayList<GameDevice>()

    var deviceSocket: DatagramSocket? = null
        private set

    fun loadDevices(): Boolean {
        val reply = request(byteArrayOf(49, 4)) ?: return false
        val devices = ArrayList<GameDevice>()
        try {
            var offset = 3
            for (i in 0 until (reply[2].toInt() and 0xFF)) {
                val id = reply[offset].toInt() and 0xFF
                val groupId = reply[offset + 1].toInt() and 0xFF
                val groupLength = reply[offset + 2].toInt() and 0xFF
                val groupName = String(reply, offset + 3, groupLength, Charsets.UTF_16LE)
                offset += 3 + groupLength
                val nameLength = reply[offset].toInt() and 0xFF
                val name = String(reply, offset + 1, nameLength, Charsets.UTF_16LE)
                offset += 1 + nameLength
                devices.add(GameDevice(id, groupId, groupName, name))
            }
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, "loadDevices: short reply, ${reply.size} bytes")
            return false
        }
        gameDevices.clear()
        gameDevices.addAll(devices.sortedBy { it.groupId })
        return true
    }

    fun startGame(item: GameDevice, pos: Int): Boolean {
        Log.d(TAG, "startGame: ${item.name} at $pos")
        val added = request(byteArrayOf(49, 5, item.id.toByte(), CONTROLLER_KIND, CONTROLLER_PLAYER))
        if (added == null || added[2].toInt() != 1) {
            return false
        }
        val started = request(byteArrayOf(49, 6, item.id.toByte()))
        return started != null && started[2].toInt() == 1
    }

    /**
     * Sends [data] up to 5 times, waiting 1 s for each reply, and returns the first reply that
     * repeats the request's two leading bytes, or null.
     */
    @Synchronized
    private fun request(data: ByteArray): ByteArray? {
        val server = ConnectionMaintainService.localConnection?.server ?: return null
        try {
            val address = server.inetAddress
            var socket = deviceSocket
            if (socket == null || socket.isClosed || socket.inetAddress != address) {
                socket?.close()
                socket = DatagramSocket()
                socket.soTimeout = 1000
                socket.connect(address, GAME_CENTER_PORT)
                deviceSocket = socket
            }
            val buffer = ByteArray(4096)
            for (i in 0 until 5) {
                socket.send(DatagramPacket(data, data.size))
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (packet.length >= 3 && buffer[0] == data[0] && buffer[1] == data[1]) {
                        return buffer.copyOf(packet.length)
                    }
                } catch (e: SocketTimeoutException) {
                    Log.e(TAG, "request ${data[1]} retry, ${i + 1}")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun onCleared() {
        super.onCleared()
        deviceSocket?.close()
    }

    companion object {
        private const val TAG = "GameDeviceViewModel"
        const val GAME_CENTER_PORT = 28459

        // The pad DeviceManager.addSelfAndApply plugs for this phone: Xbox 360, player 0.
        private const val CONTROLLER_KIND: Byte = 3
        private const val CONTROLLER_PLAYER: Byte = 0
    }
}
