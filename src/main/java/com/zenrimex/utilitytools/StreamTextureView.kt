/*
 * A TextureView that turns touches into input for a remote screen, in one of two modes chosen by
 * touchMode. In TRACKPAD mode, dispatchTouchEvent passes each event first to trackpadEvent, which
 * sends relative moves and button pulses through a MouseSender. The same event then goes to a
 * gesture detector (taps, two-finger scroll, three-finger drag) and to a scale detector that zooms
 * the view. In MULTITOUCH mode, each pointer is mapped back through the inverse of mat, divided by
 * the view size and packed into a byte buffer. That buffer is sent on the session channel or to
 * the connection tracker. mat is shared: pinching changes it, while cursor placement and touch
 * mapping read it, so cursorPos stays in unzoomed view coordinates.
 */
package com.zenrimex.utilitytools

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.GestureDetectorCompat
import app.blackboard.MotionPacket
import app.crypto.AndroidUtils
import app.dialogs.InputView
import app.gamepad.MouseSender
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity
import com.zenrimex.network.ConnectionMaintainService
import kotlin.math.abs
import kotlin.math.sqrt

class StreamTextureView(context: Context, attrs: AttributeSet) : TextureView(context, attrs) {
    /**
     * Set by onScale and cleared on ACTION_DOWN; while it is true, two-finger movement is not sent
     * as scrolling.
     */
    var isScaling = false
    var activity: ScreenReceiverActivity? = null

    private val controller = MouseSender()
    private var gestureDetector: GestureDetectorCompat? = null
    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * The zoom transform. It maps unzoomed view coordinates to on-screen ones and is applied to
     * drawing through MatrixAnimation.
     */
    internal var mat: Matrix = Matrix()
    /**
     * Two header bytes plus 16 bytes per pointer, so (162 - 2) / 16 = 10 pointers fit.
     */
    private val packet = ByteArray(162)
    /**
     * Kept in unzoomed view coordinates; it is mapped through mat whenever a screen position is
     * needed.
     */
    internal var cursorPos: PointF = PointF(0f, 0f)
    var touchMode = TouchMode.TRACKPAD
    /**
     * Fixed at 1, so every multiplication by it leaves deltas unchanged.
     */
    private val scaleFactor = 1f
    /**
     * Makes sure the cursor is centred only on the first layout, not on every later one.
     */
    private var laidOut = false
    // The last one-finger sample; NaN after a sample with another finger count
    private var lastX = Float.NaN
    private var lastY = Float.NaN

    enum class TouchMode {
        TRACKPAD, MULTITOUCH
    }

    init {
        initDetectors()
    }

    private fun initDetectors() {
        gestureDetector = GestureDetectorCompat(context, TrackpadListener())
        scaleDetector = ScaleGestureDetector(context, ScaleListener())
    }

    private fun multiTouchEvent(event: MotionEvent): Boolean {
        val reportInfo = ConnectionMaintainService.primarySession
        // The first byte depends on whether the session channel is open; the same check chooses
        // the send path below.
        packet[0] = (if (reportInfo != null && reportInfo.isChannelOpen) {
            0x07
        } else {
            0x14
        }).toByte()

        // Extra fingers are dropped: a 12-pointer event writes only 10.
        val pointerCount = minOf(event.pointerCount, (packet.size - 2) / 16)
        packet[1] = pointerCount.toByte()

        val action = event.actionMasked
        var ptr = 2

        // Any other action, such as a cancel, leaves ptr at 2, so nothing is sent.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE
            || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
        ) {

            for (i in 0 until pointerCount) {
                val pts = floatArrayOf(event.getX(i), event.getY(i))
                // The inverse undoes the zoom, so positions are reported relative to the unzoomed
                // view.
                val inverse = Matrix()
                mat.invert(inverse)
                inverse.mapPoints(pts)
                val pid = event.getPointerId(i)

                // Only the pointer at actionIndex gets the down or up flag; every other pointer in
                // the same event is reported as an update.
                val isActionerIndex = i == event.actionIndex
                val motion = when (action) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                        if (isActionerIndex) MotionPacket.FLAG_DOWN or MotionPacket.FLAG_IN_RANGE or MotionPacket.FLAG_IN_CONTACT
                        else MotionPacket.FLAG_UPDATE or MotionPacket.FLAG_IN_RANGE or MotionPacket.FLAG_IN_CONTACT
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                        if (isActionerIndex) MotionPacket.FLAG_UP
                        else MotionPacket.FLAG_UPDATE or MotionPacket.FLAG_IN_RANGE or MotionPacket.FLAG_IN_CONTACT
                    }
                    else -> MotionPacket.FLAG_UPDATE or MotionPacket.FLAG_IN_RANGE or MotionPacket.FLAG_IN_CONTACT
                }

                // Coordinates become fractions of the view size: x = 540 in a 1080-wide view gives
                // 0.5.
                MotionPacket(
                    pid, motion, pts[0] / width, pts[1] / height
                ).writeTo(packet, ptr)
                ptr += 16
            }
        }

        // ptr is above 2 only when at least one pointer was written.
        if (ptr > 2) {
            val connection = ConnectionMaintainService.primarySession
            // When the channel is open, the whole buffer is prefixed with a zero byte and
            // sent on the session. Otherwise the tracker gets only the first ptr bytes.
            if (connection != null && connection.isChannelOpen) {
                connection.sendToMBusChannel(
                    byteArrayOf(0x00) + packet
                )
            } else ConnectionMaintainService.connectionTracker.send(packet, ptr)
        }
        return true
    }

    private fun trackpadEvent(event: MotionEvent): Boolean {
        // one-finger touch
        if (event.pointerCount == 1 && event.actionMasked == MotionEvent.ACTION_MOVE && !lastX.isNaN()) {
            // This is the last sample minus the current one, so the sign is flipped below.
            // toByte keeps only the low 8 bits, so each delta is first clamped to -128..127.
            var dx = lastX - event.x
            var dy = lastY - event.y

            dx *= scaleFactor
            dy *= scaleFactor

            // Example: the last x is 100 and the current x is 110, so dx = -10 and +10 is sent.
            controller.setMovement((-dx).toInt().coerceIn(-128, 127).toByte(), (-dy).toInt().coerceIn(-128, 127).toByte())
            controller.send()
        }
        // lastY is stored either way, but it is read only while lastX is not NaN.
        lastX = if (event.pointerCount == 1) event.x else Float.NaN
        lastY = event.y

        when (event.actionMasked) {
            // A new gesture starts, so scrolling is allowed again.
            MotionEvent.ACTION_DOWN -> isScaling = false
            // On lift, the cursor's zoomed screen position is handed to the activity.
            MotionEvent.ACTION_UP -> {
                val pts = floatArrayOf(cursorPos.x, cursorPos.y)

                mat.mapPoints(pts)

                activity?.moveCursor(pts)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // A second finger lifted less than 100 ms after the gesture began sends a pulse
                // with only the third flag set; a longer one clears all buttons.
                if (event.eventTime - event.downTime < 100) {
                    controller.sendPulse(false, false, true)
                } else {
                    controller.setAll(false, false, false, 0, 0, 0)
                }
            }
        }

        return true
    }

    /**
     * Every event is consumed and the superclass dispatch never runs. trackpadEvent runs first, so
     * isScaling is already reset before the scale detector sees a new ACTION_DOWN.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event == null)
            return true

        when (touchMode) {
            TouchMode.TRACKPAD -> {
                trackpadEvent(event)
                gestureDetector?.onTouchEvent(event)
                scaleDetector?.onTouchEvent(event)
            }
            TouchMode.MULTITOUCH -> multiTouchEvent(event)
        }

        return true
    }



    inner class TrackpadListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * A single tap pulses the first button flag.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            controller.sendPulse(true, false, false)
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // The two fingers are compared with the oldest historical sample in this event, so a
            // batch with no history is skipped.
            if (e2 != null && e2.pointerCount == 2
                && e2.historySize > 0 && !isScaling) {

                val pt0dx = e2.getX(0) - e2.getHistoricalX(0, 0)
                val pt1dx = e2.getX(1) - e2.getHistoricalX(1, 0)
                val pt0dy = e2.getY(0) - e2.getHistoricalY(0, 0)
                val pt1dy = e2.getY(1) - e2.getHistoricalY(1, 0)

                // A product above zero needs both deltas to be non-zero with the same sign: +3 and
                // +5 pass, while +3 and 0 fail.
                if (pt0dx * pt1dx > 0 && pt0dy * pt1dy > 0) {
                    val distance = abs(e2.getX(0) - e2.getX(1))
                    val distance2 = abs(e2.getY(0) - e2.getY(1))
                    // The distance between the two fingers, passed through AndroidUtils.pxToDp,
                    // must be under 150 for a scroll to be sent.
                    val pxDistance = AndroidUtils.pxToDp(sqrt(distance * distance +
                            distance2 * distance2), context)

                    if (pxDistance < 150f) {
                        // distanceY is the previous position minus the current one, so an upward
                        // swipe sends 0xff (-1 as a byte) and a downward one sends 1.
                        if (distanceY > 0) {
                            controller.setAll(false, false, false, 0, 0, 0xff.toByte())
                        } else {
                            controller.setAll(false, false, false, 0, 0, 0x01.toByte())
                        }
                    }
                }

            } else if (e2 != null && e2.pointerCount == 3) {
                // Three fingers drag with the first flag held. The negated, clamped distances
                // follow the finger direction, in the same way as trackpadEvent.
                controller.setAll(true, false, false, (-distanceX * scaleFactor).toInt().coerceIn(-128, 127)
                    .toByte(), (-distanceY * scaleFactor).toInt().coerceIn(-128, 127).toByte(), 0)
            }
            return true
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            when (e?.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    // A fast second tap pulses the first flag again, adding to the pulse from
                    // onSingleTapUp.
                    if (e.eventTime - e.downTime < 100) {
                        controller.sendPulse(true, false, false)
                        Log.e("ds", "onDoubleTap UP")
                    }
                }
            }
            return true
        }
    }

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (detector == null) return super.onScale(detector)
            isScaling = true
            // The zoom is anchored at the cursor's on-screen position, not at the pinch focus,
            // which is only logged.
            var pts = floatArrayOf(cursorPos.x, cursorPos.y)
            mat.mapPoints(pts) //current coords of cursor
            Log.e("onScale", "${detector.focusX}, ${detector.focusY}, ${pts[0]}, ${pts[1]}")
            mat.postScale(detector.scaleFactor, detector.scaleFactor,
                pts[0], pts[1])
            // A zero-length animation with fillAfter applies mat to the view's drawing and keeps
            // it after the animation ends.
            val transAnim = MatrixAnimation(mat)
            transAnim.duration = 0
            transAnim.fillAfter = true
            startAnimation(transAnim)
            return true
        }
    }

    /**
     * Takes unzoomed coordinates and maps them to the screen. It clamps them inside the mapped
     * view corners, then maps them back. For example, at 2x zoom about the origin, x = 700 in a
     * 1000-wide view maps to 1400 and clamps to 2000, so it stays 700. The caller's array is
     * overwritten.
     */
    fun setCursorPos(pts: FloatArray) {
        var borderLeft = floatArrayOf(0f, 0f)
        var borderRight = floatArrayOf(width.toFloat(), height.toFloat())
        mat.mapPoints(pts)
        mat.mapPoints(borderLeft)
        mat.mapPoints(borderRight)
        if (pts[0] < borderLeft[0]) {
            pts[0] = borderLeft[0]
        }

        if (pts[1] < borderLeft[1]) {
            pts[1] = borderLeft[1]
        }

        if (pts[0] > borderRight[0]) {
            pts[0] = borderRight[0]
        }

        if (pts[1] > borderRight[1]) {
            pts[1] = borderRight[1]
        }

        val inverse = Matrix()
        mat.invert(inverse)
        inverse.mapPoints(pts)
        cursorPos.x = pts[0]
        cursorPos.y = pts[1]
        activity?.updateCursor(cursorPos)
    }


    /**
     * Gives the soft keyboard an InputView bound to this view.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        return InputView(this, false)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Log.e("stv", "onlayout, $changed, $left, $top, $right, $bottom")
        if (!laidOut) {
            val imageWidth = activity?.binding?.previewImage?.width ?: 0
            val imageHeight = activity?.binding?.previewImage?.height ?: 0
            // Places the cursor so that a box the size of the preview image is centred: width 1080
            // and image width 200 give x = 440. With no activity it falls back to the view centre.
            val startX = width / 2f - imageWidth / 2f
            val startY = height / 2f - imageHeight / 2f
            cursorPos.x = startX
            cursorPos.y = startY
            laidOut = true
        }
    }

    /**
     * Copies the given matrix into the transformation on each frame, so later changes to the
     * shared mat show up on the next applied frame.
     */
    class MatrixAnimation(private val matrix: Matrix) : Animation() {

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            t?.matrix?.set(matrix)
        }
    }
}
