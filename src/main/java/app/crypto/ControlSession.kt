package app.crypto

import app.connection.UdpConnection
import com.zenrimex.network.ConnectionMaintainService
import java.io.IOException
import java.net.DatagramPacket
import java.net.SocketTimeoutException

/**
 * Control session kept beside the main UDP link (the service's connectionTracker). Multitouch
 * packets go out through it, rumble levels from the PC are handed to the motion listeners, and
 * the close listeners hear when the session finds its link gone.
 */
class ControlSession {

    interface MotionListener {
        fun onMotion(idx: Int, leftMotor: Int, rightMotor: Int)
    }

    interface CloseListener {
        fun onLost()
    }

    private val lock = Any()
    private var link: UdpConnection? = null
    private var reportMotion = false
    private val motionListeners = ArrayList<MotionListener>()

    /**
     * Each listener maps to whether it stays registered after it has been told of a loss.
     */
    private val closeListeners = LinkedHashMap<CloseListener, Boolean>()

    val isConnected: Boolean
        get() = synchronized(lock) { link?.isOpen == true }

    /**
     * A null link takes the service's current UDP link. reportMotion lets rumble levels reach
     * the motion listeners: the PC's rumble reports are read on the link while it stays bound.
     */
    fun connect(link: UdpConnection?, reportMotion: Boolean) {
        val bound = synchronized(lock) {
            this.link = link ?: ConnectionMaintainService.localConnection
            this.reportMotion = reportMotion
            this.link
        }
        if (reportMotion && bound != null) Thread { readMotion(bound) }.start()
    }

    /**
     * A rumble report is one datagram: 0x30, device index, left and right motor level (unsigned
     * bytes). While it runs, this reader is the link's only one: it hands every other datagram on
     * to the link's readInto callers.
     */
    private fun readMotion(bound: UdpConnection) {
        val datagram = DatagramPacket(ByteArray(2048), 2048)
        bound.setOwnReader(true)
        while (synchronized(lock) { reportMotion && link === bound } && bound.isOpen) {
            try {
                datagram.length = 2048
                bound.m_udpRecvSocket.receive(datagram)
                val report = datagram.data
                if (datagram.length == 4 && report[0] == 0x30.toByte())
                    notifyMotion(report[1].toInt() and 0xFF, report[2].toInt() and 0xFF, report[3].toInt() and 0xFF)
                else bound.handOn(report, datagram.length)
            } catch (e: SocketTimeoutException) {
                // Nothing came within the socket's timeout: look again whether the session still reads.
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        bound.setOwnReader(false)
    }

    /**
     * Unbinds the link and keeps the listeners for the next connect. Nobody is told of a loss.
     */
    fun disconnect() {
        synchronized(lock) {
            link = null
            reportMotion = false
        }
    }

    /**
     * Ends the session: unbinds the link and drops every listener, without telling them.
     */
    fun close() {
        synchronized(lock) {
            link = null
            reportMotion = false
            motionListeners.clear()
            closeListeners.clear()
        }
    }

    /**
     * Queues the first length bytes of data on the session's link, or on the service's current
     * UDP link when the session is not connected. A link found closed counts as lost: the
     * session unbinds it and tells the close listeners. Returns whether the packet was queued.
     */
    fun send(data: ByteArray, length: Int): Boolean {
        val target = synchronized(lock) { link } ?: ConnectionMaintainService.localConnection
            ?: return false
        if (!target.isOpen) {
            onLinkLost(target)
            return false
        }
        return target.enqueue(data, length)
    }

    fun addMotionListener(listener: MotionListener) {
        synchronized(lock) {
            // The contains check keeps a listener from being registered twice.
            if (!motionListeners.contains(listener))
                motionListeners.add(listener)
        }
    }

    fun removeMotionListener(listener: MotionListener) {
        synchronized(lock) {
            motionListeners.remove(listener)
        }
    }

    /**
     * With keepAfterLost false the listener is removed once it has been told of a loss.
     */
    fun addCloseListener(listener: CloseListener, keepAfterLost: Boolean) {
        synchronized(lock) {
            closeListeners[listener] = keepAfterLost
        }
    }

    /**
     * Hands one rumble report (device index, left and right motor levels) to the motion
     * listeners while the session is connected with reportMotion.
     */
    fun notifyMotion(idx: Int, leftMotor: Int, rightMotor: Int) {
        val listeners = synchronized(lock) {
            if (!reportMotion || link == null) return
            ArrayList(motionListeners)
        }
        for (listener in listeners) {
            listener.onMotion(idx, leftMotor, rightMotor)
        }
    }

    private fun onLinkLost(lostLink: UdpConnection) {
        val listeners = synchronized(lock) {
            // Only the bound link counts; the service's fallback link is not the session's.
            if (link !== lostLink) return
            link = null
            reportMotion = false
            val told = ArrayList(closeListeners.keys)
            closeListeners.entries.removeAll { !it.value }
            told
        }
        for (listener in listeners) {
            listener.onLost()
        }
    }
}
