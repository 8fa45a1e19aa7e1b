package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.connection.SocketConnection
import com.zenrimex.network.ConnectionMaintainService
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Screen receiver state: upload progress of a photo sent to the PC.
 */
class ScreenReceiverViewModel : ViewModel() {
    private val uploadProgress = MutableLiveData<Float>()

    /** Fraction of the current upload sent, from 0 to 1. */
    val progress: LiveData<Float>
        get() = uploadProgress

    /**
     * Uploads a photo to the PC: request 39 on the main UDP link until the PC acknowledges with
     * 127 (at most 5 timeouts of 1 s), then over TCP 28452 the file name, the size as an int and
     * the bytes. Blocks; returns true once every byte is written.
     */
    fun sendImage(file: File): Boolean {
        val udp = ConnectionMaintainService.localConnection ?: return false
        val address = udp.server?.inetAddress ?: return false
        val reply = byteArrayOf(0)
        udp.setReceiveTimeout(1000)
        var retries = 0
        while (reply[0] != 127.toByte()) {
            udp.write(byteArrayOf(39))
            try {
                udp.readInto(reply)
            } catch (e: SocketTimeoutException) {
                if (++retries >= 5) return false
            } catch (e: IOException) {
                return false
            }
        }
        try {
            val socket = SocketConnection(address, 28452)
            socket.writeString(file.name)
            val size = file.length()
            socket.writeInt(size.toInt())
            FileInputStream(file).use { input ->
                val buffer = ByteArray(10240)
                var sent = 0L
                while (sent < size) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    socket.writeBytes(buffer, read)
                    sent += read
                    uploadProgress.postValue(sent.toFloat() / size)
                }
            }
            socket.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }
}
