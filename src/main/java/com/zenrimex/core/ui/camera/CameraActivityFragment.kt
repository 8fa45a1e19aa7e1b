/*
 * Decodes a live AVC video stream into the fragment's TextureView, taking the data either from
 * peer-connection data channel messages (when useRtc) or from UDP datagrams on port 28461.
 * onCreate picks the transport, records the screen's longer and shorter sides and registers
 * connectionCallback. onCreateView starts launchRtcCameraReceiverJob or startLocalStream once the
 * surface exists. Those configure the MediaCodec decoder, send a start request and start
 * receiveLoop on its own thread. Producers (connectionCallback or UdpReceiveTask) append to
 * packetQueue and notify packetLock. receiveLoop moves each packet into a codec input buffer whose
 * index the codec callback recorded. receiveStopped, set by stopReceive when the surface is
 * destroyed, ends every loop.
 */
package com.zenrimex.core.ui.camera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.PeerConnectionClient
import app.crypto.AndroidUtils
import app.crypto.ControlSession
import app.binding.CameraStreamBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.connection2.StringIds
import viewmodel.CameraViewModel
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors

class CameraActivityFragment : Fragment() {
    /**
     * Assigned in onCreateView; its viewModelScope hosts the toasts and the RTC request, so the
     * start functions must not run before onCreateView.
     */
    private lateinit var viewModel: CameraViewModel
    /**
     * Set once in onCreate and read by onCreateView and stopReceive to choose between the RTC and
     * UDP paths.
     */
    var useRtc: Boolean = false
        private set
    /**
     * Decoded frame size, overwritten by onOutputFormatChanged; updateLayout uses it only for the
     * aspect ratio, so 320x240 governs the layout until the first format arrives.
     */
    var videoWidth: Int = 320
    var videoHeight: Int = 240
    private var codec: MediaCodec? = null
    /**
     * Lets releaseCodec and onPostExecute call stop() only on a codec that configureDecoder
     * actually started.
     */
    private var codecStarted: Boolean = false
    /**
     * Cleared by each start function and set only by stopReceive; receiveLoop and UdpReceiveTask
     * poll it to know when to exit.
     */
    private var receiveStopped: Boolean = false
    var socket: DatagramSocket? = null
    var binding: CameraStreamBinding? = null
        private set

    /**
     * Longer and shorter screen sides in pixels, filled in by onCreate and sent in both start
     * requests; 1080 and 720 remain only when there is no activity.
     */
    private var maxSide = 1080
    private var minSide = 720
    /**
     * queueLock guards packetQueue and indexLock guards inputBufferIndices. packetLock and
     * bufferWaitLock are only wait/notify monitors, for "data queued" and "input buffer freed"
     * respectively.
     */
    private val queueLock = Object()
    private val bufferWaitLock = Object()
    private val indexLock = Object()
    private val packetLock = Object()
    /**
     * Whole messages or datagrams, in arrival order, not yet handed to the decoder.
     */
    private val packetQueue = ArrayList<ByteArray>()
    /**
     * Codec input buffer indices reported free by onInputBufferAvailable and not yet filled.
     */
    private val inputBufferIndices = ArrayList<Int>()

    // Over RTC the PC sends each frame as one data channel message
    private val connectionCallback = object : PeerConnectionClient.ConnectionListener {
        // The notify is taken under packetLock, and receiveLoop checks emptiness while holding
        // that same lock, so a message added just after the check still wakes the loop.
        override fun onMessage(bytes: ByteArray) {
            synchronized(queueLock) { packetQueue.add(bytes) }
            synchronized(packetLock) { packetLock.notify() }
        }
    }

    /**
     * Integer scaling that multiplies before dividing and truncates, e.g. (1280, 1920, 720) gives
     * 3413. An originalOuter of 0 throws ArithmeticException.
     */
    private fun    scaleDimension(inner: Int, outer: Int, originalOuter: Int): Int {
        return (inner * outer) / originalOuter
    }


    /**
     * Consumer shared by both transports: sleep until packets exist or a stop is requested, take
     * them all, then feed each one to the codec.
     */
    private val receiveLoop = Runnable {
        while (!receiveStopped) {
            synchronized(packetLock) {
                try {
                    if (!receiveStopped && synchronized(queueLock) { packetQueue.isEmpty() })
                        packetLock.wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            var packetData: Array<ByteArray>
            synchronized(queueLock) {
                // Copying and clearing in one step under queueLock keeps producers blocked only
                // briefly while the slower codec work runs outside the lock.
                packetData = packetQueue.toTypedArray<ByteArray>()
                packetQueue.clear()
            }

            for (data in packetData) {
                var success = false
                // Each datagram is queued whole into one codec input buffer, in arrival order.
                // With no free index, wait on bufferWaitLock until onInputBufferAvailable adds
                // one, then retry. A stop ends the wait and the retries.
                do {
                    synchronized(indexLock) {
                        // Takes the oldest free index; it is removed only after the buffer is
                        // queued, so a failed attempt leaves it available.
                        val iterator = inputBufferIndices.iterator()
                        if (iterator.hasNext()) {
                            val index = iterator.next()
                            // With codec null, nothing is queued and success stays false, so the
                            // packet is retried after the next wait.
                            codec?.getInputBuffer(index)?.let {
                                it.clear()
                                it.put(data)
                                // Every packet is queued with presentation time 0 and no flags.
                                codec?.queueInputBuffer(index, 0, data.size, 0, 0)
                                iterator.remove()
                                success = true
                            }
                        }
                    }
                    if (!success) {
                        synchronized(bufferWaitLock) {
                            try {
                                if (!receiveStopped && synchronized(indexLock) { inputBufferIndices.isEmpty() })
                                    bufferWaitLock.wait()
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        }
                    }
                } while (!success && !receiveStopped)
            }
        }
        // Reached only once receiveStopped is seen.
        Log.e("CameraFragment", "run: exit")
    }

    // A thread runs once, so each start of the stream takes a new one.
    private var receiveThread = Thread(receiveLoop)

    /**
     * Registered by startLocalStream. When the local server reports a positive versionCode, the
     * dead local connection is dropped and refreshConnection is started on the main thread. A
     * missing connection or server counts as -1 and does nothing.
     */
    private val connectionListener = object : ControlSession.CloseListener {
        override fun onLost() {
            with(ConnectionMaintainService) {
                if (localConnection?.getServer()?.versionCode ?: -1 > 0) {
                    Log.e("ds", "onLost udp = null")
                    localConnection = null
                    CoroutineScope(Dispatchers.Main).launch {
                        refreshConnection()
                    }
                }
            }
        }
    }

    /**
     * Asks the local server to start the camera stream.
     *
     * @return true if success
     */
    private fun connectToLocalSource(): Boolean {
        // Five fixed leading bytes, then maxSide at offset 5 and minSide at offset 9, each written
        // as a four-byte big-endian int.
        val connectRequest = ByteArray(13).apply {
            this[0] = 0x7f
            this[1] = 40
            this[2] = 1
            this[3] = 0
            this[4] = 1
            AndroidUtils.writeIntBE(maxSide, this, 5)
            AndroidUtils.writeIntBE(minSide, this, 9)
        }
        var result = false


        // Only a one-byte reply starting with 0x7F, a read timeout, an I/O error or a missing
        // connection advances i. A reply of any other length repeats without counting, and a
        // four-byte reply ends the loop.
        var i = 0
        while (i < 5) {
            try {
                // The request is resent on every pass, including after a one-byte acknowledgement.
                ConnectionMaintainService.localConnection?.write(connectRequest)

                val resultBuffer = ByteArray(4)
                val length = ConnectionMaintainService.localConnection?.readInto(resultBuffer)
                // A lone 0x7F sets result but does not stop the loop, and later failures never
                // clear it. For example, ack, timeout, ack, ack, timeout reaches i = 5 with result
                // true.
                if (length != null && length == 1 && resultBuffer[0] == 0x7F.toByte()) {
                    result = true
                    i++
                    continue
                }

                // The four bytes are a big-endian status. Only 0 sets result; 1, 2 and any other
                // value each show their own toast and finish the activity on the main thread,
                // leaving result false.
                if (length != null && length == 4) {
                    AndroidUtils.readIntBE(resultBuffer, 0).let {
                        when (it) {
                            0 -> {
                                result = true
                            }

                            1 -> {
                                viewModel.viewModelScope.launch(Dispatchers.Main) {
                                    activity?.let {
                                        Toast.makeText(
                                            it, "camera already launched!", Toast.LENGTH_LONG
                                        ).show()
                                        it.finish()
                                    }
                                }
                            }

                            2 -> {
                                viewModel.viewModelScope.launch(Dispatchers.Main) {
                                    activity?.let {
                                        Toast.makeText(
                                            it, "camera not found!", Toast.LENGTH_LONG
                                        ).show()
                                        it.finish()
                                    }
                                }
                            }

                            else -> {
                                viewModel.viewModelScope.launch(Dispatchers.Main) {
                                    activity?.let {
                                        Toast.makeText(
                                            it, "camera launch failed!", Toast.LENGTH_LONG
                                        ).show()
                                        it.finish()
                                    }
                                }
                            }
                        }
                    }
                    break
                }
                // A null length means localConnection was null, which is counted like a failed
                // attempt.
                if (length == null)
                    i++
                continue
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                i++
            } catch (e: IOException) {
                e.printStackTrace()
                i++
            }
        }
        return result
    }

    /**
     * Can run repeatedly: stop() only follows a start, and release is skipped once codec is null.
     */
    private fun releaseCodec() {
        if (codecStarted) {
            codec?.stop()
            codecStarted = false
        }
        codec?.release()
        codec = null
        // The indices belong to the released codec; a new one hands out its own.
        synchronized(indexLock) { inputBufferIndices.clear() }
    }

    /**
     * Only the first call does anything. It runs on its own thread from onSurfaceTextureDestroyed
     * because it may join receiveThread and send network data.
     */
    private fun stopReceive() {
        Log.e("CameraFragment", "stopReceive: ")
        if (receiveStopped)
            return
        receiveStopped = true

        // RTC path: a two-byte disconnect goes out only if the channel is still open; the codec is
        // released only after receiveThread has exited or the join has timed out.
        if (useRtc) {
            val session = ConnectionMaintainService.primarySession
            if (session != null && session.isChannelOpen) {
                val disconnectRequest = byteArrayOf(0x03.toByte(), 0x01.toByte())
                session.sendToMBusChannel(disconnectRequest)
            }

            // Wake receiveThread, whether it waits for a packet or for a codec buffer, so it
            // observes receiveStopped, then wait at most one second for it.
            synchronized(packetLock) {
                packetLock.notify()
            }
            synchronized(bufferWaitLock) {
                bufferWaitLock.notify()
            }
            receiveThread.join(1000)
            releaseCodec()
        } else {
            // UDP path: closing the socket makes the blocked receive in UdpReceiveTask throw,
            // which ends its loop and triggers onPostExecute to release the codec and finish the
            // activity.
            socket?.close()
            synchronized(packetLock) {
                packetLock.notify()
            }
            // The disconnect is sent in every case. The tracker is also closed for servers whose
            // versionCode is below 2, and a null versionCode skips that step.
            val disconnectRequest = byteArrayOf(40, 0)
            with(ConnectionMaintainService) {
                localConnection?.sendToServer(disconnectRequest)

                val versionCode = localConnection?.getServer()?.versionCode
                if (versionCode != null && versionCode < 2) {
                    connectionTracker.close()
                }
            }
        }
    }

    /**
     * Producer for the local path. The weak reference keeps a running task from holding the
     * fragment; once the fragment is gone, doInBackground returns false without opening a socket.
     */
    private class UdpReceiveTask(fragment: CameraActivityFragment) :
        AsyncTask<SurfaceTexture?, Void, Boolean>() {
        private val fragmentRef: WeakReference<CameraActivityFragment> = WeakReference(fragment)


        override fun doInBackground(vararg surfaceTextures: SurfaceTexture?): Boolean {
            val fragment = fragmentRef.get() ?: return false
            try {
                // Creating the socket unbound lets SO_REUSEADDR be set before binding port 28461
                // on all addresses. A timeout of 0 makes receive block until a datagram arrives or
                // the socket closes.
                fragment.socket = DatagramSocket(null)
                fragment.socket?.setReuseAddress(true)
                fragment.socket?.bind(InetSocketAddress(28461))
                fragment.socket?.setSoTimeout(0)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val udp = fragment.socket ?: return false
            var receiveData = ByteArray(0)
            try {
                // Sized to the socket's receive buffer, so each datagram up to that size is read
                // whole in one receive.
                receiveData = ByteArray(udp.getReceiveBufferSize())
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            while (!fragment.receiveStopped) {
                try {
                    val receivePacket = DatagramPacket(receiveData, receiveData.size)
                    udp.receive(receivePacket)
                    // The exact-length copy is required because receiveData is reused by the next
                    // receive.
                    val byteArray = ByteArray(receivePacket.getLength())
                    System.arraycopy(receiveData, 0, byteArray, 0, byteArray.size)
                    synchronized(fragment.queueLock) { fragment.packetQueue.add(byteArray) }
                    synchronized(fragment.packetLock) { fragment.packetLock.notify() }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Any I/O error, including the one caused by close in stopReceive, ends
                    // reception.
                    break
                }
            }
            return false
        }

        /**
         * Runs on the main thread whenever doInBackground returns, whatever the reason. It stops
         * and releases the codec like releaseCodec, without clearing inputBufferIndices, then
         * finishes the activity.
         */
        override fun onPostExecute(s: Boolean) {
            super.onPostExecute(s)
            fragmentRef.get()?.let {
                if (it.codecStarted) {
                    it.codec?.stop()
                    it.codecStarted = false
                }
                it.codec?.release()
                it.codec = null

                it.activity?.finish()
            }
        }
    }

    /**
     * The callback is set before configure so the codec runs asynchronously, reporting free input
     * buffers and decoded output through it. 1280x720 only selects a decoder; real sizes come from
     * onOutputFormatChanged. Returns false when no AVC decoder is found.
     */
    private fun configureDecoder(surfaceText: SurfaceTexture): Boolean {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecName = codecList.findDecoderForFormat(format)
        if (codecName != null) {
            codec = MediaCodec.createByCodecName(codecName)

            codec?.setCallback(object : MediaCodec.Callback() {
                // Runs on the codec's callback thread; recording the index and then notifying
                // wakes a receiveLoop blocked on a full codec.
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    synchronized(indexLock) {
                        inputBufferIndices.add(index)
                    }
                    synchronized(bufferWaitLock) {
                        bufferWaitLock.notify()
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
                ) {
                    // Passing true renders each decoded frame straight to the TextureView's
                    // surface.
                    codec.releaseOutputBuffer(index, true)
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                }

                override fun onOutputFormatChanged(
                    codec: MediaCodec, format: MediaFormat
                ) {
                    // New frame dimensions change the aspect ratio, so the view is laid out again.
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.e("ds", "onOutputFormatChanged, $codecName, $videoWidth, $videoHeight")
                    updateLayout()
                }
            })

            codec?.configure(format, Surface(surfaceText), null, 0)
            codec?.start()
            codecStarted = true
            return true
        }
        return false
    }

    /**
     * Called off the main thread because the handshake blocks on socket reads. On failure the
     * codec is released and no threads start. On success, the close listener is registered, the
     * UDP producer runs on a new cached pool and a fresh consumer thread starts.
     */
    fun startLocalStream(surfaceTexture: SurfaceTexture) {
        receiveStopped = false
        val result = try {
            val initiated = configureDecoder(surfaceTexture)
            if (initiated) {
                connectToLocalSource()
            } else
                false
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

        if (!result) {
            releaseCodec()
            return
        }

        val con = ConnectionMaintainService
        con.connectionTracker.addCloseListener(connectionListener, false)
        UdpReceiveTask(this).executeOnExecutor(
            Executors.newCachedThreadPool(), surfaceTexture
        )
        receiveThread = Thread(receiveLoop).apply { start() }
    }

    /**
     * Four fixed leading bytes, then maxSide at offset 4 and minSide at offset 8. Success only
     * means the decoder was configured: the request is sent asynchronously and its delivery is not
     * checked.
     */
    fun launchRtcCameraReceiverJob(surfaceTexture: SurfaceTexture) {
        receiveStopped = false
        val result = try {
            val initiated = configureDecoder(surfaceTexture)
            if (initiated) {
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    val connectRequest = ByteArray(12).apply {
                        this[0] = 3
                        this[1] = 0
                        this[2] = 0
                        this[3] = 1
                        AndroidUtils.writeIntBE(maxSide, this, 4)
                        AndroidUtils.writeIntBE(minSide, this, 8)
                    }
                    ConnectionMaintainService.primarySession?.sendToMBusChannel(connectRequest)
                }
                true
            } else
                false
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

        if (!result) {
            Log.e("CameraFragment", "startHeartbeatReceiveJob")

            // On failure the user sees a toast and the activity finishes, so no receive thread is
            // started.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                activity?.apply {
                    Toast.makeText(this, StringIds.cameraStartFailed, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        } else {
            receiveThread = Thread(receiveLoop).apply { start() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listener that onCreate attached to the session.
        ConnectionMaintainService.primarySession?.removeListener(connectionCallback)
    }

    /**
     * Fits the frame into the visible part of the fragment's view and places cameraView there
     * directly with layout().
     */
    fun updateLayout() {
        view?.let {
            computeLayoutRect(
                Rect(0, 0, videoWidth, videoHeight), Rect().also { rect ->
                    it.getLocalVisibleRect(rect)
                }).also { rect ->
                binding?.cameraView?.layout(rect.left, rect.top, rect.right, rect.bottom)
            }
        }
    }

    /**
     * Letterboxes or pillarboxes the frame. For a 1280x720 frame in a 1080x1920 view, the
     * full-height width 3413 exceeds 1080, so the width becomes 1080 and the height 607, centred
     * at top 656, giving Rect(0, 656, 1080, 1263). In a 2000x900 view, the width 1600 fits, so
     * left becomes 200.
     */
    private fun computeLayoutRect(cameraRect: Rect, viewRect: Rect): Rect {
        val originalCameraWidth = cameraRect.width()
        val originalCameraHeight = cameraRect.height()
        val originalViewWidth = viewRect.width()
        val originalViewHeight = viewRect.height()
        val cameraWidth: Int
        val cameraHeight: Int
        // fit the camera frame inside the view, keeping its aspect ratio
        if (scaleDimension(originalCameraWidth, originalViewHeight, originalCameraHeight) <= originalViewWidth) {
            cameraWidth = scaleDimension(
                originalViewHeight, originalCameraWidth, originalCameraHeight
            )
            cameraHeight = originalViewHeight
        } else {
            cameraWidth = originalViewWidth
            cameraHeight = scaleDimension(
                originalViewWidth, originalCameraHeight, originalCameraWidth
            )
        }

        val left = viewRect.left + (originalViewWidth - cameraWidth) / 2
        val top = viewRect.top + (originalViewHeight - cameraHeight) / 2
        return Rect(left, top, (left + cameraWidth), (top + cameraHeight))
    }

    override fun onCreate(inSstanceState: Bundle?) {
        super.onCreate(inSstanceState)

        // true only when primarySession exists and its isChannelOpen is true. It selects the start and
        // stop paths.
        useRtc = ConnectionMaintainService.primarySession?.isChannelOpen == true
        val metrics = DisplayMetrics()
        activity?.apply {
            val defaultDisplay = windowManager.defaultDisplay
            defaultDisplay.getMetrics(metrics)
            // The longer side always becomes maxSide, so the request does not depend on the
            // current orientation.
            if (metrics.widthPixels < metrics.heightPixels) {
                maxSide = metrics.heightPixels
                minSide = metrics.widthPixels
            } else {
                maxSide = metrics.widthPixels
                minSide = metrics.heightPixels
            }
        }

        ConnectionMaintainService.primarySession?.addListener(connectionCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Created here rather than in onCreate; the start functions and their toasts depend on it.
        viewModel = ViewModelProvider(this)[CameraViewModel::class.java]
        binding = CameraStreamBinding.inflate(inflater, container, false)

        binding?.cameraView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
                // The start work runs on Dispatchers.Default because startLocalStream does
                // blocking socket I/O.
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    if (useRtc)
                        launchRtcCameraReceiverJob(surface)
                    else
                        startLocalStream(surface)
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture, width: Int, height: Int
            ) {
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself.
            // stopReceive runs on a new thread because it can block on join and network writes.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Thread {
                    stopReceive()
                }.start()
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }

        // Re-fits the video whenever the root layout changes size or position.
        binding?.rootLayout?.addOnLayoutChangeListener {
            _View, l, t, r, b, oldl, oldt, oldr, oldb ->
            updateLayout()
        }
        return binding?.root
    }

    companion object {
    }
}
