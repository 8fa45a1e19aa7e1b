/*
 * Receives a remote screen as H.264 frames over the primary session and decodes them with an
 * asynchronous MediaCodec onto the stream view's SurfaceTexture. It also handles cursor-following
 * pan, screenshots, camera capture and FTP toggling. onCreate sizes the requested video, registers
 * the message listener and waits for the texture; when the texture is available,
 * launchRTCScreenReceiverJob starts the decoder, sends start packets and starts the feeder thread.
 * The listener appends frames to pendingFrames and wakes the feeder through frameLock, while the
 * codec callback records free input indexes and wakes it through decodeSignal. stopReceive joins
 * the feeder, so every caller runs it on its own thread.
 */
package com.zenrimex.core.ui.screenreceiver

import app.blackboard.ActionButtonsFragment
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.zenrimex.core.R
import com.zenrimex.core.ui.datacable.DataCableActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilitytools.FTPServerService
import com.zenrimex.utilitytools.StreamTextureView

import app.binding.StreamBaseBinding as ActivityScreenReceiverBinding
import app.dialogs.ConfirmDialogFragment
import app.blackboard.PacketHandler
import app.crypto.AndroidUtils
import app.crypto.FileUtils
import viewmodels.ScreenReceiverViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.Buffer
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Screen receiving client
 */
class ScreenReceiverActivity : AppCompatActivity() {
    /**
     * Set by stopReceive and cleared by launchRTCScreenReceiverJob; the feeder loop, both of its
     * waits and the output callback check it so they exit or stop rendering after a stop.
     */
    private var stopped = false
    /**
     * Becomes true only after decoder.start succeeds; the feeder thread ends when it sees false,
     * and onDestroy stops and releases the codec only when it is true.
     */
    private var decoderStarted = false
    /**
     * Computed in onCreate from pixel counts and dpi; only its whole part, as a byte, goes into
     * the start packet.
     */
    private var screenDiagonalInches = 0.0
    /**
     * Replaced in onCreate by the display's longer side, then scaled by quality and rounded down
     * to an even number; videoHeight gets the shorter side the same way.
     */
    private var videoWidth = 1080
    private var videoHeight = 720
    /**
     * If the quality preference matches none of the known values, this stays 1 but the size is
     * left unscaled.
     */
    private var qualityLevel: Byte = 1 // 0: best quality, 1: medium quality, 2: low quality
    /**
     * 0 or 1 from loadPreferences; sent as byte 3 of the start packet.
     */
    private var adjustScreen: Byte = 0
    private var showCursor: Byte = 0
    private var lastImagePath: String? = null
    /**
     * Last visible-frame height seen by the layout listener; only a change triggers a cursor
     * update.
     */
    private var visibleHeight = 0
    /**
     * Pixels between the visible frame's bottom and the decor view's bottom; moveCursor treats the
     * area above it as the usable height.
     */
    private var navBarHeight = 0
    private var cursorOffsetXRatio = 0f // Center of cursor: leftmost x / cursor width; 0.5 if centered horizontally
    private var cursorOffsetYRatio = 0f // Center of cursor: topmost y / cursor height; 0.5 if centered vertically

    lateinit var binding: ActivityScreenReceiverBinding
    private lateinit var viewModel: ScreenReceiverViewModel

    private var connection: ConnectionType? = null

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Applies immersive sticky fullscreen flags; hideSystemUi posts it 300 ms late, so
     * scheduleHideSystemUi(100) applies the flags about 400 ms after the call.
     */
    private val hideUiTask = Runnable {
        binding.streamView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
    }
    /**
     * Wrapper posted by scheduleHideSystemUi; keeping one instance lets removeCallbacks cancel an
     * earlier schedule.
     */
    private val hideUiRunnable = Runnable { hideSystemUi() }

    /**
     * Created and started in initDecoder; released on init failure or in onDestroy.
     */
    private var decoder: MediaCodec? = null
    private var decoderSurface: Surface? = null
    // notified when the decoder reports a free input buffer
    private val decodeSignal = Object()
    private val inputBufferLock = Object()
    /**
     * Input indexes the codec reported free and the feeder has not yet filled; guarded by
     * inputBufferLock, with an index removed only after its buffer is queued.
     */
    private var availableInputBuffers: MutableList<Int>? = ArrayList()

    // frame buffer
    private val frameLock = Object()
    private val frameListLock = Object()
    /**
     * Frames received but not yet fed; the feeder swaps in a new list under frameListLock, so the
     * network thread always appends to a list the feeder is not reading.
     */
    private var pendingFrames: ArrayList<ByteArray>? = ArrayList()
    private var frameRenderer = PacketHandler()
    /**
     * When true, stopReceive skips sending the stop messages to the session.
     */
    private var sessionBusy = false

    // Feeds pending frames into free decoder input buffers until receiving stops
    private val feedDesktopBufferThread = Thread {
        while (!stopped) {
            // Emptiness is checked and the wait entered while holding frameLock, and onMessage
            // notifies under the same lock after adding, so a frame arriving between check and
            // wait cannot be missed.
            synchronized(frameLock) {
                try {
                    if (!stopped && synchronized(frameListLock) { pendingFrames?.isEmpty() == true })
                        frameLock.wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            // Takes the whole batch at once so onMessage can keep appending while it is fed; a
            // null list ends the thread.
            val frames = synchronized(frameListLock) {
                val list = pendingFrames
                pendingFrames = ArrayList()
                list
            } ?: return@Thread
            // Each frame is retried until it is queued or receiving stops. E.g. with three frames
            // and one free index, the first is queued and the loop then waits on decodeSignal for
            // the next index.
            for (frame in frames) {
                var queued = false
                while (!stopped) {
                    synchronized(inputBufferLock) {
                        // Once the codec is not started the thread returns for good;
                        // launchRTCScreenReceiverJob starts it only while its state is NEW.
                        if (!decoderStarted) {
                            Log.e("ScreenSink", "decode thread is NOT CodecStarted, break!")
                            return@Thread
                        }
                        val iterator = availableInputBuffers?.iterator()
                        if (iterator != null && iterator.hasNext()) {
                            val index = iterator.next()
                            val codec = decoder ?: return@Thread
                            try {
                                val inputBuffer = codec.getInputBuffer(index)
                                if (inputBuffer != null) {
                                    (inputBuffer as Buffer).clear()
                                    inputBuffer.put(frame)
                                    // Queues the whole frame with presentation time 0 and no
                                    // flags.
                                    codec.queueInputBuffer(index, 0, frame.size, 0L, 0)
                                    iterator.remove()
                                    queued = true
                                }
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                                viewModel.viewModelScope.launch(Dispatchers.Main) {
                                    Toast.makeText(
                                        this@ScreenReceiverActivity,
                                        R.string.error_init_decoder,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Thread { stopReceive() }.start()
                                return@Thread
                            }
                        }
                    }
                    if (queued) {
                        break
                    }
                    // Rechecks for free indexes while holding decodeSignal; onInputBufferAvailable
                    // adds the index first and then notifies under decodeSignal, so the wakeup
                    // cannot slip in before the wait.
                    synchronized(decodeSignal) {
                        try {
                            val idle = synchronized(inputBufferLock) { availableInputBuffers.isNullOrEmpty() }
                            if (idle && !stopped) decodeSignal.wait()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    // The PC sends each frame as one data channel message opening with an H.264 start code
    private val connectionListener: PeerConnectionClient.ConnectionListener = object : PeerConnectionClient.ConnectionListener {
        override fun onMessage(bytes: ByteArray) {
            // Accepts only messages of at least 4 bytes that start with two zero bytes; e.g. the
            // 2-byte control packets this class sends, or a 3-byte message, are dropped.
            if (bytes.size < 4 || bytes[0] != 0.toByte() || bytes[1] != 0.toByte()) return
            // Add before notifying: the feeder checks for an empty list under frameLock, so the
            // frame must already be in the list when the notify lands.
            synchronized(frameListLock) {
                pendingFrames?.add(bytes)
            }
            synchronized(frameLock) {
                frameLock.notify()
            }
        }
    }

    private fun hideSystemUi() {
        // Each call posts another copy of hideUiTask 300 ms ahead; earlier posts are not removed
        // here.
        uiHandler.postDelayed(hideUiTask, 300L)
    }

    private fun initDecoder(st: SurfaceTexture): Boolean {
        // The 1280x720 size here is only the configured size; the decoded size is read later in
        // onOutputFormatChanged.
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            1280,
            720
        )
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // Priority 0 requests realtime decoding, which MediaFormat supports from API 23.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)

        // Null when no decoder handles the format; the method then returns false without a toast,
        // and the caller shows the start failure.
        val codecInfo: String? = MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format)
        if (codecInfo != null) {
            try {
            decoder = MediaCodec.createByCodecName(codecInfo)
            // Callback mode: free input indexes are delivered to onInputBufferAvailable instead of
            // being dequeued by the feeder.
            decoder!!.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    synchronized(inputBufferLock) {
                        availableInputBuffers?.add(index)
                    }
                    synchronized(decodeSignal) {
                        decodeSignal.notify()
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    if (!stopped)
                        // Rendering to the surface releases each output buffer; after a stop,
                        // output buffers are no longer released.
                        codec.releaseOutputBuffer(index, true)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    val decodeWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                    val decodeHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.e("ScreenSink", "onOutputFormatChanged: $format, $decodeWidth, $decodeHeight")
                    // E.g. a 720x1280 output locks portrait, while 1280x720 or a square output
                    // locks landscape.
                    val desiredOrientation =
                        if (decodeWidth < decodeHeight) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    requestedOrientation = desiredOrientation
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e("ScreenSink", "onError: " + e.localizedMessage)
                }
            })
            // Wraps the view's texture; it is released in onSurfaceTextureDestroyed after
            // stopReceive.
            decoderSurface = Surface(st)
            decoder!!.configure(format, decoderSurface, null, 0)
            decoder!!.start()
            decoderStarted = true
            return true
            } catch(e: Exception) {
                e.printStackTrace()
                decoder?.release()
                decoder = null
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@ScreenReceiverActivity,
                        R.string.error_init_decoder,
                        Toast.LENGTH_LONG
                    ).show()
                }

                Thread { stopReceive() }.start()
                return false
            }
        }

        return false
    }

    private fun loadPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // 1 only when the adjust-screen preference is true; the default is 0.
        adjustScreen = if (!prefs.getBoolean("remotedesktop_adjustscreen", false)) 0 else 1
        showCursor = 1
        showCursor = if (prefs.getBoolean("remotedesktop_showcursor", true)) 1 else 0
    }

    /**
     * Returns true only when the camera permission is already granted; otherwise a request starts,
     * with or without a rationale dialog, and onRequestPermissionsResult opens the camera after a
     * grant.
     */
    fun checkCameraPermission(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder(context).setTitle(R.string.hint).setMessage(R.string.camera_permission_rationale)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
                    }.create().show()
                return false
            }
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            return false
        }
        return true
    }

    /**
     * Returns true only when storage can be used at once. From API 29 hasPermission must report
     * the manage permission, API 29 itself always returns false, and API 30+ also needs all-files
     * access. Below 29 the runtime write permission is requested with requestCode.
     */
    private fun checkStoragePermission(requestCode: Int): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 29) {
            if (!FileUtils.instance.hasPermission(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.download_full_version_hint)
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .setPositiveButton(R.string.download) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/#download")))
                    }.create().show()
                return false
            }
            if (sdkInt == 29) {
                AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.file_access_unsupported_android_q)
                    .setPositiveButton(R.string.ok) { _, _ -> }.create().show()
                return false
            }
            if (sdkInt >= 30 && !Environment.isExternalStorageManager()) {
                // The explanation dialog is shown until confirmed; choice 1 in either button
                // stores the flag, and the second button also opens the all-files access settings.
                if (!getPreferences(0).getBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", false)) {
                    ConfirmDialogFragment.FACTORY.newInstance(
                        getString(R.string.update_dialog_title),
                        getString(R.string.data_cable_permission_request),
                        { dialog, which ->
                            if (which == 1) {
                                val editor = getPreferences(0).edit()
                                editor.putBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", true)
                                editor.apply()
                            }
                            dialog.dismiss()
                        },
                        { dialog, which ->
                            if (which == 1) {
                                val editor = getPreferences(0).edit()
                                editor.putBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", true)
                                editor.apply()
                            }
                            dialog.dismiss()
                            startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                        }
                    ).show(supportFragmentManager, "hint_dlg")
                }
                return false
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.data_cable_permission_request)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            requestCode
                        )
                    }.create().show()
                return false
            }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
            return false
        }
        return true
    }

    /**
     * Runs its body at most once because of the stopped check. It may block up to 1 s on join, so
     * callers start it on a background thread.
     */
    private fun stopReceive() {
        Log.e("ScreenSink", "stopReceive: ")
        if (!stopped) {
            stopped = true
            // Without a primary session no stop messages are sent, but the feeder is still woken
            // and the activity finishes.
            val session = ConnectionMaintainService.primarySession
            if (session != null && session.isConnected && !sessionBusy) {
                session.send(byteArrayOf(1, 1))
                session.send(byteArrayOf(2, 2))
            }
            // Wakes both feeder waits so the thread sees stopped and can end before the join times
            // out.
            synchronized(frameLock) {
                frameLock.notify()
            }
            synchronized(decodeSignal) {
                decodeSignal.notify()
            }
            feedDesktopBufferThread.join(1000L)
            try {
                frameRenderer.release()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            // Clears the cache asynchronously and finishes, even when no session was available.
            FileUtils.instance.clearCacheAsync(this)
            finish()
        }
    }

    /**
     * Bitmap management
     */

    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        // If this directory is null, createTempFile uses the default temporary directory.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
        // Remembered for scanMediaFile and for sending the photo in onActivityResult.
        lastImagePath = image.absolutePath
        return image
    }

    private fun scanMediaFile(context: Context) {
        if (lastImagePath == null) {
            return
        }
        // Asks the media scanner to index the captured photo.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val file = File(lastImagePath!!)
        val contentUri = Uri.fromFile(file)
        intent.data = contentUri
        context.sendBroadcast(intent)
    }

    /**
     * Runs on Dispatchers.Default from onSurfaceTextureAvailable. It sends the start request only
     * when the decoder starts; a null primary session skips both sends but still counts as
     * started.
     */
    fun launchRTCScreenReceiverJob(surfaceTexture: SurfaceTexture) {
        var started = false
        stopped = false
        try {
            if (initDecoder(surfaceTexture)) {
                // Start request: screen size, quality and cursor options
                val packet = ByteArray(20)
                packet[0] = 1
                packet[1] = 0
                packet[2] = screenDiagonalInches.toInt().toByte()
                packet[3] = adjustScreen
                AndroidUtils.writeIntBE(videoWidth, packet, 4)
                AndroidUtils.writeIntBE(videoHeight, packet, 8)
                packet[12] = qualityLevel
                packet[13] = showCursor
                packet[14] = 0
                packet[15] = 1
                packet[16] = 0
                packet[17] = 1
                packet[18] = 0
                packet[19] = 60
                ConnectionMaintainService.primarySession?.send(packet)
                val startPacket = byteArrayOf(2, 0)
                ConnectionMaintainService.primarySession?.send(startPacket)
                started = true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Any failure shows a toast and finishes on the main thread; the feeder is not started.
        if (!started) {
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    this@ScreenReceiverActivity,
                    R.string.start_receive_failed,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
            return
        }
        // A Thread can start only once, so a later launch never starts a second feeder.
        if (feedDesktopBufferThread.state == Thread.State.NEW) {
            feedDesktopBufferThread.start()
        }
    }

    /**
     * Expects a point already mapped through stv.mat. If the zoomed content is smaller than the
     * view on either axis, the point is mapped back through the inverse and the zoom is reset.
     * Otherwise the content pans to center the point, clamped to its edges. E.g. container 1000
     * wide, content 2000 wide at x -500, point 900: dx = 500 - 900 = -400; both edges stay
     * outside, so the point lands at 500.
     */
    fun moveCursor(desiredCursorPos: FloatArray) {
        val stv = binding.streamView ?: return
        val cursor = binding.previewImage ?: return
        val container = binding.rootLayout ?: return
        val topLeft = floatArrayOf(0f, 0f)
        val bottomRight = floatArrayOf(stv.width.toFloat(), stv.height.toFloat())
        stv.mat.mapPoints(topLeft)
        stv.mat.mapPoints(bottomRight)
        val scaledWidth = bottomRight[0] - topLeft[0]
        val scaledHeight = bottomRight[1] - topLeft[1]
        var dx = 0f
        val dy: Float
        if (scaledWidth < stv.width || scaledHeight < stv.height) {
            // Content smaller than the view: reset the zoom
            val inverse = Matrix()
            stv.mat.invert(inverse)
            inverse.mapPoints(desiredCursorPos)
            stv.mat.reset()
            dy = 0f
        } else {
            // Keep the cursor centered without scrolling past the content edges
            if (scaledWidth >= stv.width) {
                // container.width / 2 is integer division before the subtraction.
                dx = container.width / 2 - desiredCursorPos[0]
                if (topLeft[0] + dx > 0f) {
                    dx = -topLeft[0]
                }
                if (topLeft[0] + scaledWidth + dx < container.width) {
                    dx = container.width - (topLeft[0] + scaledWidth)
                }
            } else {
                dx = 0f
            }
            // The vertical pass uses the height above the navigation area as the visible height,
            // so the cursor is centered in the part not covered by system bars.
            dy = if (scaledHeight >= stv.height - navBarHeight) {
                val centered = (container.height - navBarHeight) / 2 - desiredCursorPos[1]
                val clamped = if (topLeft[1] + centered > 0f) -topLeft[1] else centered
                if (topLeft[1] + scaledHeight + clamped < container.height - navBarHeight)
                    container.height - navBarHeight - (topLeft[1] + scaledHeight)
                else clamped
            } else {
                0f
            }
        }
        stv.mat.postTranslate(dx, dy)
        // A zero-length animation with fillAfter applies the translated matrix at once and keeps
        // it.
        val animation: Animation = StreamTextureView.MatrixAnimation(stv.mat)
        animation.duration = 0L
        animation.fillAfter = true
        stv.startAnimation(animation)
        // Shifts the cursor image so its hotspot lands on the point, e.g. a 40 px cursor with
        // ratio 0.5 moves 20 px left.
        cursor.x = desiredCursorPos[0] + dx - cursorOffsetXRatio * cursor.width
        cursor.y = desiredCursorPos[1] + dy - cursorOffsetYRatio * cursor.height
    }

    /**
     * Maps the stream-view position through the current matrix because moveCursor works in mapped
     * coordinates.
     */
    fun updateCursor(posInSTV: PointF) {
        val stv = binding.streamView
        val pos = floatArrayOf(posInSTV.x, posInSTV.y)
        stv.mat.mapPoints(pos)
        moveCursor(pos)
    }

    /**
     * Posts to the main thread, so background callers such as the texture-available coroutine can
     * use it.
     */
    fun showProgress(show: Boolean, message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            val b = binding
            b.statusText.text = message
            val visibility = if (show) View.VISIBLE else View.GONE
            b.loadingBar.visibility = visibility
            b.statusText.visibility = visibility
        }
    }

    fun toggleFtpServer() {
        // Acts only with an active connection or a running server, and usable storage. If a
        // permission request was started, onRequestPermissionsResult calls this again after a grant.
        if ((FTPServerService.isRunning() || ConnectionMaintainService.isConnectionActive()) && checkStoragePermission(
                FTP_PERMISSION_REQUEST
            )
        ) {
            // The button must be in the layout; the color filter marks the running state.
            val ftpButton = findViewById<ImageButton>(R.id.ftp_button)!!
            if (FTPServerService.isRunning()) {
                stopService(Intent(this, FTPServerService::class.java))
                ftpButton.clearColorFilter()
            } else {
                val intent = Intent(this, FTPServerService::class.java)
                startService(intent)
                ftpButton.setColorFilter(ContextCompat.getColor(this, R.color.ftp_running))
                DataCableActivity.sendFtpAddress()
            }
        }
    }

    /**
     * The fragment sees every key first, but its result is ignored and normal dispatch always
     * continues.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val f = supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ActionButtonsFragment
        f?.dispatchKeyEvent(event)
        return super.dispatchKeyEvent(event)
    }

    /**
     * Writes a quality-100 JPEG of the stream view into the external cache Screenshots folder,
     * then passes the file to saveToDownloads; any failure is only logged.
     */
    fun takeScreenshot() {
        val now = Date()
        val timeStamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now)
        // Calculate the path the new image will have
        val fullDirectoryPath = "${externalCacheDir?.absolutePath}/Screenshots/"
        val fullPath = "${fullDirectoryPath}$timeStamp.jpg"
        try {
            val st = FileUtils.instance
            st.ensureDirectory("${externalCacheDir?.absolutePath}/Screenshots/")

            // If the view has no bitmap, nothing is compressed and the empty file is still saved.
            val bitmap = binding.streamView.bitmap
            val imagePath =
                File(fullPath)
            FileOutputStream(imagePath).use { fos ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            st.saveToDownloads(
                this,
                imagePath
            )

            Toast.makeText(this, "Screenshot saved to: Pictures/Screenshots/", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // Several error may come out with file handling or OOM
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful capture, indexes the photo and sends it on Dispatchers.Default,
        // showing bufferBar until sendImage returns.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            scanMediaFile(this)
            lastImagePath?.let{ path ->
                binding.bufferBar.visibility = View.VISIBLE
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.Default) {
                        viewModel.sendImage(File(path))
                    }
                    binding.bufferBar.visibility = View.GONE
                }
            }
        }
    }

    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ActionButtonsFragment
        // The fragment gets the first chance to handle back; only when it does not is the quit
        // dialog shown, and cancel re-hides the system UI after 1 s.
        if (f == null || !f.detachLayoutContainer(this)) {
            AlertDialog.Builder(this).setMessage(R.string.sink_quit_confirmation_message)
                .setPositiveButton(R.string.ok) { _, _ -> Thread { stopReceive() }.start() }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    scheduleHideSystemUi(1000)
                }
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.CustomAppTheme_NoActionbar)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // E.g. 1080x2400 pixels at 400 dpi gives 2.7 and 6.0 inches, so the diagonal is about
        // 6.58.
        val inchesW = (dm.widthPixels / dm.xdpi).toDouble()
        val inchesH = (dm.heightPixels / dm.ydpi).toDouble()
        screenDiagonalInches = sqrt(inchesW.pow(2.0) + inchesH.pow(2.0))
        // The requested video is always landscape: e.g. a 1080x2400 portrait display gives
        // 2400x1080, medium gives 1200x540, low gives 600x270.
        if (dm.widthPixels < dm.heightPixels) {
            videoWidth = dm.heightPixels
            videoHeight = dm.widthPixels
        } else {
            videoWidth = dm.widthPixels
            videoHeight = dm.heightPixels
        }
        when (prefs.getString("remote_desktop_effect_list_preference", "high")) {
            "high" -> {
                qualityLevel = 0
            }

            "medium" -> {
                qualityLevel = 1
                videoWidth = videoWidth shr 1
                videoHeight = videoHeight shr 1
            }

            "low" -> {
                qualityLevel = 2
                videoWidth = videoWidth shr 2
                videoHeight = videoHeight shr 2
            }
        }
        // Forces even dimensions, e.g. 2340 shr 2 = 585 becomes 584.
        videoWidth -= videoWidth % 2
        videoHeight -= videoHeight % 2
        // Registered before the surface exists, so early frames wait in pendingFrames until the
        // feeder starts.
        ConnectionMaintainService.primarySession?.addListener(connectionListener)

        val b =
            DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.activity_screen_receiver)
        val streamBaseBinding = b as ActivityScreenReceiverBinding
        streamBaseBinding.lifecycleOwner = this
        viewModel = ViewModelProvider(this).get(ScreenReceiverViewModel::class.java)
        val stv = streamBaseBinding.streamView
        stv.activity = this
        stv.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                st: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Launched on Dispatchers.Default because decoder setup and the session sends run
                // inside; showProgress posts its UI work back to main.
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    showProgress(true, "Launching...")
                    launchRTCScreenReceiverJob(st)
                }

                val extras = intent.extras
                if (extras != null) {
                    val blackboard = extras.getBoolean("launchPaintBoard", false)
                    if (blackboard) {
                        val f = supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ActionButtonsFragment
                        f?.showBlackBoard()
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(
                st: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Stops and releases on a new thread; returning false leaves releasing the texture to
            // this code, which does it after stopReceive.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                Thread {
                    stopReceive()
                    decoderSurface?.release()
                    st.release()
                }.start()
                return false
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
            }
        })

        (window.decorView.findViewById<View>(android.R.id.content))?.viewTreeObserver?.addOnGlobalLayoutListener {
            // Follow the cursor when the visible area changes, e.g. when the keyboard shows
            val rect = Rect()
            // Reacts only to a real, non-zero change in the visible height, e.g. when the keyboard
            // opens.
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            if (height > 0 && height != visibleHeight) {
                visibleHeight = height
                navBarHeight = window.decorView.height - rect.bottom
                updateCursor(streamBaseBinding.streamView.cursorPos)
            }
        }
        // Reuses the fragment restored under the same tag instead of adding a duplicate.
        val f = supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ActionButtonsFragment
        val frag = f ?: ActionButtonsFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.action_bar_container, frag, "sr_ab_fg").commit()
        // Assigned after the listeners are set; they use binding only when they fire later.
        binding = streamBaseBinding
        viewModel.progress.observe(this) { progress ->
            val bar = binding.bufferBar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Progress is multiplied by 100 and truncated, e.g. 0.425 becomes 42.
                bar.setProgress((progress * 100).toInt(), true)
            } else {
                bar.progress = (progress * 100).toInt()
            }
        }
        // The first value is kept; any later different instance, compared by reference, ends the
        // session.
        ConnectionMaintainService.connectionMode.observe(this) { type ->
            val current = connection
            if (current == null) {
                connection = type
            } else if (current !== type) {
                Toast.makeText(this, R.string.connection_changed, Toast.LENGTH_LONG).show()
                Thread { stopReceive() }.start()
            }
        }
        // Runs last; the fields it sets are read only when the start packet is built after the
        // surface is available.
        loadPreferences()
    }

    override fun onDestroy() {
        super.onDestroy()
        ConnectionMaintainService.primarySession?.removeListener(connectionListener)
        // Stops and releases only a codec that started; a failed init already released its own.
        if (decoderStarted) {
            try {
                decoder!!.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            decoder!!.release()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Hides the UI about 400 ms after resume, counting hideSystemUi's extra delay.
        scheduleHideSystemUi(100)
    }

    fun scheduleHideSystemUi(delay: Int) {
        // Cancels any earlier schedule so only the newest delay takes effect.
        uiHandler.removeCallbacks(hideUiRunnable)
        uiHandler.postDelayed(hideUiRunnable, delay.toLong())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Routes the result by the request code used when the permission was asked for.
        when (requestCode) {
            FTP_PERMISSION_REQUEST ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleFtpServer()
                } else {
                    Toast.makeText(this, R.string.storage_permission_rejection, Toast.LENGTH_SHORT).show()
                }
            CAMERA_PERMISSION_REQUEST ->
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    launchCameraCapture(this)
                } else {
                    Toast.makeText(this, R.string.camera_permission_rejection, Toast.LENGTH_LONG).show()
                }
        }
    }

    fun launchCameraCapture(context: Context) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Proceeds only when a camera app can handle the intent; otherwise nothing happens.
        if (intent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile(context)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (photoFile != null) {
                // The authority is the package name plus ".fileProvider"; the result returns to
                // onActivityResult with REQUEST_IMAGE_CAPTURE.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.applicationInfo.packageName}.fileProvider",
                    photoFile
                ) ?: return
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Distinct request codes that route permission and activity results back to the right handler.
     */
    companion object {
        private const val FTP_PERMISSION_REQUEST = 0
        private const val REQUEST_IMAGE_CAPTURE = 2
        private const val CAMERA_PERMISSION_REQUEST = 5
    }
}
