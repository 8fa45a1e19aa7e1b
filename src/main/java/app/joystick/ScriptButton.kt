/*
 * Provides an on-screen button view that, on touch, either sends two configured lists of inputs or
 * runs a short text script of timed keyboard, mouse and controller actions. Every touch passes
 * through dispatchTouchEvent, which picks one of three paths: a confirmation dialog, the plain
 * press and release path with an optional hold timer that can keep the target held after the
 * finger lifts, or a background thread that parses and plays the script. During layout the label
 * is wrapped with a StaticLayout and the optional icon is scaled into a centred box, and onDraw
 * paints the icon in preference to the label. saveToXml writes every setting into one button
 * element. The nested ButtonEditorDialog edits text, icon, confirmation and hold settings directly
 * on the live button.
 */
package app.joystick

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.connection2.LayoutIds
import app.connection2.StyleRes
import app.connection2.ViewIds
import app.crypto.FileUtils
import app.gamepad.BaseInput
import app.gamepad.GamePadInput
import app.gamepad.KeyboardEvent
import app.gamepad.MouseButtonInput
import app.gamepad.Xbox360Input
import app.layout.LayoutBuilder
import app.joystick.RatioControlView as Control
import com.zenrimex.controls.MRatioLayout
import com.zenrimex.layout.CustomizedLayoutActivity
import com.zenrimex.layout.LayoutBuildActivity
import java.io.File
import java.util.Locale
import org.xmlpull.v1.XmlSerializer

/**
 * The ButtonConfig overrides below read and write the same fields that dispatchTouchEvent and
 * saveToXml use, so a change made through that interface takes effect on the next touch and on the
 * next save.
 */
open class ScriptButton: Control, Control.ButtonConfig {
    /**
     * Every assignment, including each keystroke passed on by TextChangeWatcher, does three
     * things. It creates the paint on first use (30 px, white), rebuilds the wrapped layout when
     * the parent is an MRatioLayout, and requests a redraw.
     */
    var text: String? = null
        set(t) {
            field = t
            if (textPaint == null) {
                textPaint = TextPaint()
                textPaint!!.textSize = 30f
                textPaint!!.setColor(Color.WHITE)
            }
            // Copying parent into a local val gives the smart cast below a stable value to work
            // on.
            val parent = parent
            if (parent is MRatioLayout) {
                val layout = parent
                // The wrap width is getMWidth times the layout's pixel width, truncated by toInt.
                // For example, 0.25 on an 800 px layout wraps at 200 px. With no MRatioLayout
                // parent yet, as during the secondary constructor, textLayout keeps its old value
                // and onLayout builds it later.
                val width =`getMWidth$core_release`() * layout.getWidth()
                if (textPaint != null) {
                    textLayout = StaticLayout(t, textPaint!!, width.toInt(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
                }
            }
            invalidate()
        }
    /**
     * Holds the wrapped, centre-aligned copy of text. It stays null until the setter or onLayout
     * builds it, and onDraw skips the label while it is null.
     */
    private var textLayout:StaticLayout? = null
    /**
     * Created lazily by the text setter. onDraw draws no label while it is still null, and
     * onLayout skips rebuilding the label.
     */
    private var textPaint: TextPaint ? = null
    /**
     * Optional picture. When set, it replaces the label entirely in onDraw and is written out as
     * downIcon by saveToXml.
     */
    private var icon: Bitmap? = null
    private var downInputs: MutableList<BaseInput> = ArrayList()
    private var upInputs: MutableList<BaseInput> = ArrayList()
    /**
     * These return the stored list itself rather than a copy, so a caller that adds to it changes
     * what the next touch sends. The setters instead replace the whole list.
     */
    final override fun getDownInputs(): MutableList<BaseInput> = downInputs
    final override fun getUpInputs(): MutableList<BaseInput> = upInputs
    fun setDownInputs(inputs: MutableList<BaseInput>) { downInputs = inputs }
    fun setUpInputs(inputs: MutableList<BaseInput>) { upInputs = inputs }
    /**
     * When true, dispatchTouchEvent consumes every event and only opens a confirmation dialog on
     * lift. The script and the hold settings are then not used.
     */
    var needConfirm = false
    /**
     * A null or empty script selects the downInputs/upInputs path in dispatchTouchEvent. Any other
     * value is run by executeScript on each press.
     */
    private var script: String? =null
    override fun getScript(): String? = script
    override fun setScript(s: String?) { script = s }
    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * view. holdRunnable is posted and cancelled only through this handler.
     */
    private val handler = Handler()
    private val holdRunnable = Runnable { onHoldTimeout() }
    /**
     * Set by onHoldTimeout and cleared by the next press. While it is set, releases send no
     * upInputs.
     */
    private var holdFired = false
    /**
     * Milliseconds a press must last before the hold fires, with -1 meaning off.
     * dispatchTouchEvent enables the hold only for values above zero.
     */
    private var holdTriggerDuration = -1L
    fun setHoldTriggerDuration(duration: Long) { holdTriggerDuration = duration }

    /**
     * Scratch rectangles reused on every layout and draw so those passes allocate nothing:
     * textBounds for measuring the label, iconBounds for the icon's allowed box, and drawRect for
     * where the bitmap is painted.
     */
    private val textBounds = Rect()

    private val iconBounds = RectF()
    private val drawRect = RectF()

    /**
     * Leaves both input lists empty and text null, so nothing is drawn until text or an icon is
     * set.
     */
    constructor(context: Context) : super(context)

    /**
     * Starts with one down input and one up input. The text is assigned after super returns, when
     * the view has no parent yet, so only the paint is created at this point.
     */
    public constructor(
        context: Context, s: String?, x: Float, y: Float, w: Float, h: Float,
        downInput: BaseInput, upInput: BaseInput
    ) : super(context, x, y, w, h) {
        addInputs(downInput, upInput)
        text = s
    }

    /**
     * Used only by the confirmation dialog. It sends the whole down list and then the whole up
     * list with no pause between them, so the target receives a complete tap.
     */
    private fun pressAndRelease(down: List<BaseInput>, up: List<BaseInput>) {
        sendInputs(down)
        sendInputs(up)
    }

    /**
     * Appends one input to each list. Later calls to setDownInputs or setUpInputs can still leave
     * the two lists with different lengths.
     */
    private fun addInputs(downInput: BaseInput, upInput: BaseInput) {
        downInputs.add(downInput)
        upInputs.add(upInput)
    }

    private fun setUpImage(resId: Int) {
        icon = BitmapFactory.decodeResource(resources, resId)
    }

    /**
     * Recomputes drawRect from the current bounds at once, so a bitmap with a new aspect ratio is
     * placed correctly without waiting for a layout pass. Before the first layout all four bounds
     * are zero, and onLayout places the icon later.
     */
    fun setIcon(bitmap: Bitmap) {
        icon = bitmap
        layoutIcon(left, top, right, bottom)
        invalidate()
    }

    /**
     * Only the differences right - left and bottom - top are used, so the result is local whatever the
     * view's position. Example: a 200 × 100 view gives a 120 × 60 box (ratio 2). A 100 × 100 icon
     * (ratio 1) is then limited by height to 60 × 60 and placed from 70,20 to 130,80.
     */
    private fun layoutIcon(left: Int, top: Int, right: Int, bottom: Int) {
        // Without an icon drawRect keeps its last value, which onDraw then ignores.
        if (icon != null) {
            // iconBounds only supplies the size of the middle 60% of the view in each direction.
            // drawRect, computed below, is what onDraw actually uses.
            iconBounds.left = 0.2f * (right - left).toFloat()
            iconBounds.right = 0.8f * (right - left).toFloat()
            iconBounds.top =
                0.2f * (bottom - top).toFloat()
            iconBounds.bottom =
                0.8f * (bottom - top).toFloat()
            // An icon that is at least as wide, relative to its height, as the box fills the box's
            // width; otherwise it fills the height. Width-limited example in a 200 × 100 view: a
            // 300 × 100 icon (ratio 3, which is at least 2) is drawn 120 × 40.
            var drawWidthF = if (icon!!.width.toFloat() / icon!!.height.toFloat() >=
                iconBounds.width() / iconBounds.height()
            ) {
                iconBounds.width()
            } else {
                iconBounds.height() * (icon!!.width.toFloat() / icon!!.height.toFloat())
            }
            var drawHeightF = if (icon!!.width.toFloat() / icon!!.height.toFloat() >=
                iconBounds.width() / iconBounds.height()
            ) {
                iconBounds.width() * (icon!!.height.toFloat() / icon!!.width.toFloat())
            } else {
                iconBounds.height()
            }
            // Centres the drawn size within the whole view. For the 120 × 40 case in a 200 × 100
            // view this gives 40,30 to 160,70.
            drawRect.left = (right.toFloat() - left - drawWidthF) / 2
            drawRect.right = (right.toFloat() - left + drawWidthF) / 2
            drawRect.top = (bottom.toFloat() - top - drawHeightF) / 2
            drawRect.bottom = (bottom.toFloat() - top + drawHeightF) / 2
        }
    }

    /**
     * Each call starts a new plain thread, so the script's sleeps never block the thread handling
     * touches. A second press while a script is still running starts another copy alongside it.
     */
    private fun runScriptAsync(s: String) {
        Thread {
            executeScript(s, this)
        }.start()
    }

    // A script is a comma separated list of actions such as "down(kb_a)", "click(x360_a)" or "sleep(100)"
    private fun executeScript(scriptOrigin: String, button: ScriptButton) {
        // Lower-casing the whole script makes action names and input names case-insensitive, so
        // DOWN(KB_A) acts the same as down(kb_a).
        val script = scriptOrigin.lowercase(Locale.getDefault())
        // The split only breaks at commas that are not followed by a ')' before the next '('. So
        // "down(kb_a), click(x360_a)" gives "down(kb_a)" and " click(x360_a)", while "click(kb_,)"
        // stays whole. dropLastWhile removes the empty pieces left by a trailing comma.
        val actions = script.split(",(?![^(]*\\))".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (act in actions) {
            val leftIndex = act.indexOf("(")
            val rightIndex = act.lastIndexOf(")")

            // Pieces without both a '(' and a ')' are skipped, so stray text between actions does
            // nothing.
            if (leftIndex == -1 || rightIndex == -1) {
                continue
            }

            // value is everything between the first '(' and the last ')'. For " click(x360_a)"
            // that is "x360_a", and the name before the '(' is " click".
            val value = act.substring(leftIndex + 1, rightIndex)
            var action: String = act.substring(0, leftIndex)

            // Only the text after the last space is kept as the action name, so " click" becomes
            // "click".
            val blankIndex = action.lastIndexOf(" ")

            if (blankIndex != -1) {
                action = action.substring(blankIndex + 1)
            }
            Log.e("dsa","action:$action,value: $value")
            // The three flags are substring tests, so a name only has to contain down, up or
            // click. When click is set, each branch below sends both halves. A name that matches
            // none of them sends nothing, whatever its value.
            val down = action.contains("down", true)
            val up = action.contains("up", true)
            val click = action.contains("click", true)
            // sleep(n) pauses this script thread for n milliseconds through Thread.sleep, and a
            // non-numeric n is ignored. Its value also matches none of the input names below, so
            // no input is sent for it.
            if (action.contains("sleep", true)) {
                val sleepMicros = value.toLongOrNull()
                if (sleepMicros != null) {
                    Thread.sleep(sleepMicros)
                }
            }
            // Values that match no entry fall through the when and are ignored. Each entry builds
            // a matching pair of inputs for one name, and the down/up/click flags decide which
            // halves are sent.
            when (value.lowercase(Locale.getDefault())) {

                "x360_a" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 12)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 12)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_b" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 13)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 13)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_x" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 14)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 14)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_y" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 15)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 15)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_up" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 0)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 0)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_down" -> {
                    if (down or click) {
                        button.sendInput(Xbox360Input(
                            0, 0, 1)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 1)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_left" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 2)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 2)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_right" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 3)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 3)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_start" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 4)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 4)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_back" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 5)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 5)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_ls" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 6)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 6)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_rs" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 7)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 7)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_lb" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 8)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 8)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_rb" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 9)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 9)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_lt" -> {
                    // The two trigger entries use a two-argument form: lt passes 1 and rt passes 2
                    // as the first argument. The second argument is -1 for the down half and 0 for
                    // the up half.
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(1, -1)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(1, 0)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_rt" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(2, -1)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(2, 0)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "x360_guid" -> {
                    if (down or click) {
                        button.sendInput(
                            Xbox360Input(0, 0, 10)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(
                            Xbox360Input(0, 1, 10)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                }
                "gp_right" -> {
                    if (down or click) {
                        button.sendInput(
                            GamePadInput(0, 65)
                        )
                    }
                    if (click) {
                        Thread.sleep(30)
                    }
                    if (up or click) {
                        button.sendInput(GamePadInput(0, 0))
                    }
                }
                "ms_left" -> {
                    if (down or click) {
                        button.sendInput(MouseButtonInput(0, 0, 0))
                    }
                    if (up or click) {
                        button.sendInput(MouseButtonInput(0, 1, 0))
                    }
                }
                "ms_mid" -> {
                    if (down or click) {
                        button.sendInput(
                            MouseButtonInput(0, 0, 1)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            MouseButtonInput(0, 1, 1)
                        )
                    }
                }
                "ms_right" -> {
                    if (down or click) {
                        button.sendInput(
                            MouseButtonInput(0, 0, 2)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            MouseButtonInput(0, 1, 2)
                        )
                    }
                }
                "kb_enter" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x28))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x28))
                    }
                }
                "kb_tab" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x2B))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x2B))
                    }
                }
                "kb_space" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x2C))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x2C))
                    }
                }
                "kb_-" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x2D))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x2D))
                    }
                }
                "kb_=" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x2E)
                        )
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x2E))
                    }
                }
                "kb_[" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x2F))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x2F))
                    }
                }
                "kb_]" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x30))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x30))
                    }
                }
                "kb_\\" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x31))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x31))
                    }
                }
                "kb_;" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x33))
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x33))
                    }
                }
                "kb_'" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x34))
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x34)
                        )
                    }
                }
                "kb_`" -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x35))
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x35)
                        )
                    }
                }
                "kb_," -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x36))
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x36)
                        )
                    }
                }
                "kb_." -> {
                    if (down or click) {
                        button.sendInput(KeyboardEvent(0, 0x37))
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x37)
                        )
                    }
                }
                "kb_/" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x38)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x38)
                        )
                    }
                }
                "kb_a" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x04)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x04)
                        )
                    }
                }
                "kb_b" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x05)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x05)
                        )
                    }
                }
                "kb_c" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x06)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x06)
                        )
                    }
                }
                "kb_d" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x07)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x07)
                        )
                    }
                }
                "kb_e" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x08)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x08)
                        )
                    }
                }
                "kb_f" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x09)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x09)
                        )
                    }
                }
                "kb_g" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0A)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0A)
                        )
                    }
                }
                "kb_h" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0B)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0B)
                        )
                    }
                }
                "kb_i" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0C)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0C)
                        )
                    }
                }
                "kb_j" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0D)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0D)
                        )
                    }
                }
                "kb_k" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0E)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0E)
                        )
                    }
                }
                "kb_l" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x0F)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x0F)
                        )
                    }
                }
                "kb_m" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x10)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x10)
                        )
                    }
                }
                "kb_n" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x11)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x11)
                        )
                    }
                }
                "kb_o" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x12)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x12)
                        )
                    }
                }
                "kb_p" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x13)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x13)
                        )
                    }
                }
                "kb_q" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x14)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x14)
                        )
                    }
                }
                "kb_r" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x15)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x15)
                        )
                    }
                }
                "kb_s" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x16)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x16)
                        )
                    }
                }
                "kb_t" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x17)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x17)
                        )
                    }
                }
                "kb_u" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x18)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x18)
                        )
                    }
                }
                "kb_v" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x19)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x19)
                        )
                    }
                }
                "kb_w" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1A)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1A)
                        )
                    }
                }
                "kb_x" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1B)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1B)
                        )
                    }
                }
                "kb_y" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1C)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1C)
                        )
                    }
                }
                "kb_z" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1D)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1D)
                        )
                    }
                }
                "kb_1" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1E)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1E)
                        )
                    }
                }
                "kb_2" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x1F)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x1F)
                        )
                    }
                }
                "kb_3" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x20)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x20)
                        )
                    }
                }
                "kb_4" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x21)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x21)
                        )
                    }
                }
                "kb_5" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x22)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x22)
                        )
                    }
                }
                "kb_6" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x23)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x23)
                        )
                    }
                }
                "kb_7" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x24)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x24)
                        )
                    }
                }
                "kb_8" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x25)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x25)
                        )
                    }
                }
                "kb_9" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x26)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x26)
                        )
                    }
                }
                "kb_0" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x27)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x27)
                        )
                    }
                }
                "kb_rarrow" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x4F)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x4F)
                        )
                    }
                }
                "kb_larrow" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x50)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x50)
                        )
                    }
                }
                "kb_darrow" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x51)
                        )
                    }
                    if (up or click) {
                        button.sendInput(KeyboardEvent(1, 0x51))
                    }
                }
                "kb_uarrow" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0x52)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0x52)
                        )
                    }
                }
                "kb_lctrl" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE0)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE0)
                        )
                    }
                }
                "kb_rctrl" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE4)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE4)
                        )
                    }
                }
                "kb_lalt" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE2)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE2)
                        )
                    }
                }
                "kb_ralt" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE6)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE6)
                        )
                    }
                }
                "kb_lshift" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE1)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE1)
                        )
                    }
                }
                "kb_rshift" -> {
                    if (down or click) {
                        button.sendInput(
                            KeyboardEvent(0, 0xE5)
                        )
                    }
                    if (up or click) {
                        button.sendInput(
                            KeyboardEvent(1, 0xE5)
                        )
                    }
                }

            }
        }
    }

    /**
     * Runs through handler once a press has lasted holdTriggerDuration milliseconds. It only marks
     * the hold and calls vibrate(), sending nothing itself; the effect shows on release, when
     * upInputs is withheld.
     */
    private fun onHoldTimeout() {
        holdFired = true
        Control.Companion!!.vibrate()
    }

    /**
     * Returns true for every event it handles itself, including ACTION_DOWN, so the rest of each
     * gesture keeps coming to this view.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // While isEditable() is true the base class gets the event, so touches made while editing
        // never send inputs or start the script.
        if (isEditable()) return super.dispatchTouchEvent(event)
        if (event == null) return super.dispatchTouchEvent(event)
        var inputList: MutableList<BaseInput>? = null
        if (needConfirm) {
            // The dialog is built only on lift, so one tap opens exactly one dialog. The down and
            // move events of the same gesture are consumed with no effect.
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val builder = AlertDialog.Builder(context, StyleRes.dialog_theme)
                builder.setMessage(context.getText(app.connection2.StringIds.confirm_message).toString())
                builder.setIconAttribute(android.R.attr.alertDialogIcon)
                builder.setTitle(app.connection2.StringIds.confirm_title)
                // Confirming sends the full press and release through pressAndRelease, and
                // cancelling sends nothing. The script is not consulted here, even when one is
                // set.
                builder.setPositiveButton(
                    context.getText(app.connection2.StringIds.confirm_positive)
                ) { dialog, which -> pressAndRelease(downInputs, upInputs) }
                builder.setNegativeButton(
                    context.getText(app.connection2.StringIds.confirm_negative)
                ) { dialog, which -> }
                // A dismiss listener runs however the dialog closes, including either button. It
                // calls back into whichever of the two activity types hosts the button, and any
                // other host gets no call.
                builder.setOnDismissListener { dialog ->
                    if (context is LayoutBuildActivity) {
                        val activity = context as LayoutBuildActivity
                        activity.scheduleUiRestart()
                    }
                    if (context is CustomizedLayoutActivity) {
                        val activity = context as CustomizedLayoutActivity
                        activity.scheduleDelayedHide()
                    }
                }
                builder.create().show()
            }
            return true
        }
        // With no script, the button sends its own two input lists, shaped by the optional hold
        // timer.
        if (script.isNullOrEmpty()) {
            when (event.actionMasked) {
                // Each press calls vibrate() and, after the when, sends downInputs. With a hold
                // duration set, it also arms holdRunnable unless the press is clearing a fired
                // hold.
                MotionEvent.ACTION_DOWN -> {
                    inputList = downInputs
                    isPressed = true
                    Control.Companion!!.vibrate()
                    if (holdTriggerDuration > 0) {
                        // A press after a fired hold only releases the held state
                        if (holdFired) {
                            holdFired = false
                            isPressed = false
                        } else {
                            // onHoldTimeout fires only if no up or cancel removes the callback
                            // first. The duration is read at press time, so an edit in the dialog
                            // takes effect from the next press.
                            handler.postDelayed(holdRunnable, holdTriggerDuration)
                        }
                    }
                }
                // When a hold has fired, the release leaves isPressed set and, through the
                // holdFired check below, withholds upInputs, so the target stays held after the
                // finger lifts. Releasing before the timeout instead cancels the pending
                // holdRunnable, so it cannot fire later. A cancelled gesture releases like an up.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    inputList = upInputs
                    if (holdTriggerDuration > 0) {
                        if (!holdFired) {
                            handler.removeCallbacks(holdRunnable)
                            isPressed = false
                        }
                    } else {
                        isPressed = false
                    }
                }
            }
            // This check runs after the when block, so it sees holdFired as just updated. A down
            // that cleared it sends downInputs, and an up after a fired hold sends nothing.
            // Actions other than down, up and cancel leave inputList null.
            if (!holdFired) {
                sendInputs(inputList)
            }
        } else {
            // Script mode handles only press and lift. The script runs on its own thread from the
            // press and is not stopped by the lift, and downInputs, upInputs and the hold settings
            // are unused here.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    Log.e("ds","run script: $script")
                    isPressed = true
                    // Copying script into a local keeps the null check valid even if setScript
                    // changes the field at the same moment.
                    val currentScript = script
                    if (currentScript != null) {
                        Control.Companion!!.vibrate()
                        runScriptAsync(currentScript)
                    }
                }
                // Lifting only clears the pressed state; any running script thread continues to
                // its end.
                MotionEvent.ACTION_UP -> {
                    isPressed = false
                }
            }
        }
        return true
    }

    /**
     * Clearing the will-not-draw flag makes the framework call onDraw for this view, which paints
     * the icon or the label.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setWillNotDraw(false)
    }

    /**
     * A present icon wins and the label is skipped. super.onDraw runs last, so anything the base
     * class paints lies on top of the icon or label.
     */
    override fun onDraw(canvas: Canvas) {
        if (canvas == null) return
        var isDraw = true
        if (icon != null) {
            // A null source rectangle scales the whole bitmap into drawRect, whose size layoutIcon
            // chose to keep the icon's aspect ratio.
            canvas.drawBitmap(icon!!, null, drawRect, null)
        } else {
            isDraw = false
        }
        if (!isDraw) {
            // Without an icon, nothing is drawn until both text and the paint exist. The text
            // setter creates the paint on its first call.
            if (text == null) {
                return
            }
            if (textPaint == null) {
                return
            }
            textPaint!!.getTextBounds(text, 0, text!!.length, textBounds)
            // textLayout is still null if text was set before the view had an MRatioLayout parent
            // and no layout with changed bounds has run since.
            if (textLayout != null) {
                canvas.save()
                // textBounds measures the whole text as one line, and its height is used as the
                // height of each line. Example: a 100 px tall view, 22 px bounds and 2 lines shift
                // the layout down by (100 - 44) / 2 = 28 px, with the Int division dropping any
                // half pixel.
                canvas.translate(0f, ((getHeight() - textBounds.height() * textLayout!!.lineCount) / 2).toFloat())
                textLayout!!.draw(canvas)
                canvas.restore()
            }
        }
        super.onDraw(canvas)
    }

    /**
     * Runs layoutIcon on every pass, but rebuilds the label only when the bounds changed. The
     * label then wraps at the view's own width, right - left, whereas the text setter uses
     * getMWidth times the parent's width.
     */
    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int,
        bottom: Int
    ) {
        layoutIcon(left, top, right, bottom)
        if (changed && text != null) {
            if (textPaint == null) {
                return
            }
            textLayout = StaticLayout(
                text, textPaint!!, right - left, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
            )
        }
    }

    /**
     * Writes one button element with a fixed child order: name, background with empty up and down,
     * downIcon, upIcon, shape, the two input lists, script, needConfirm and holdTriggerDuration.
     * Null text and script become empty text, and holdTriggerDuration is written as -1 when the
     * hold is off.
     */
    override fun saveToXml(pathPrefix: File, s: XmlSerializer) {
        s.startTag("", "button")
        s.startTag("", "name")
        s.text(if (text == null) "" else text)
        s.endTag("", "name")
        s.startTag("", "background")
        s.startTag("", "up")
        s.text("")
        s.endTag("", "up")
        s.startTag("", "down")
        s.text("")
        s.endTag("", "down")
        s.endTag("", "background")
        var downIcon = ""
        if (icon != null) {
            // With an icon, the bitmap is stored under pathPrefix with a name from
            // generateUniqueName, and whatever saveDrawable returns is recorded as downIcon.
            // Without one, the tag stays empty.
            downIcon = LayoutStore.INSTANCE.saveDrawable(
                pathPrefix, FileUtils.instance.generateUniqueName(), icon!!
            )
        }
        s.startTag("", "downIcon")
        s.text(downIcon)
        s.endTag("", "downIcon")
        s.startTag("", "upIcon")
        s.text("")
        s.endTag("", "upIcon")
        s.startTag("", "shape")
        // The shape attributes come from the base class's getMx, getMy, getMWidth and getMHeight
        // values, not from the pixel bounds. getMWidth is the same value the text setter
        // multiplies by the parent's width.
        s.attribute("", "left", `getMx$core_release`().toString())
        s.attribute("", "top", `getMy$core_release`().toString())
        s.attribute("", "width", `getMWidth$core_release`().toString())
        s.attribute("", "height", `getMHeight$core_release`().toString())
        s.endTag("", "shape")
        s.startTag("", "downInputs")
        // Each input writes itself through writeTo, so the element names inside these two lists
        // come from the input classes.
        for (input in downInputs) {
            input.writeTo(s)
        }
        s.endTag("", "downInputs")
        s.startTag("", "upInputs")
        for (input in upInputs) {
            input.writeTo(s)
        }
        s.endTag("", "upInputs")
        s.startTag("", "script")
        s.text(if (script == null) "" else script)
        s.endTag("", "script")
        s.startTag("", "needConfirm")
        s.text(if (needConfirm) "true" else "false")
        s.endTag("", "needConfirm")
        s.startTag("", "holdTriggerDuration")
        s.text(holdTriggerDuration.toString())
        s.endTag("", "holdTriggerDuration")

        s.endTag("", "button")
    }

    /**
     * After the base class handles the manager, a new ButtonEditorDialog for this button is shown
     * at once under the tag btn_editor_dlg.
     */
    override fun attachFragmentManager(fm: FragmentManager) {
        super.attachFragmentManager(fm)
        ButtonEditorDialog.newInstance(this).show(fm, "btn_editor_dlg")
    }

    /**
     * Writes each change to the live button as it is made, through listeners, rather than
     * collecting the edits and applying them together.
     */
    class ButtonEditorDialog : Control.ControlSettingsDialog() {

        override fun onViewCreated(
            dialogView: View,
            savedInstanceState: Bundle?
        ) {
            super.onViewCreated(dialogView, savedInstanceState)
            // The control arrives through setControl in newInstance, not through the arguments
            // Bundle. When getControl() gives null or another control type, the rest of the wiring
            // is skipped and the inflated fields get no listeners.
            val mControl = getControl() as? ScriptButton
            if (mControl == null) return

            val textET = dialogView.findViewById<EditText>(ViewIds.button_text)
            // setText runs before the watcher is added, so filling in the current text does not
            // assign button.text again.
            textET.setText(mControl.text)
            textET.addTextChangedListener(TextChangeWatcher(mControl))

            //set image view
            val imageTxtBtn =
                dialogView.findViewById<ImageView>(ViewIds.button_icon)
            // Tapping the icon preview starts the image picker. The current icon, if any, is shown
            // as the preview.
            imageTxtBtn.setOnClickListener { v -> openImagePicker(v) }
            val buttonIcon = mControl.icon
            if (buttonIcon != null) imageTxtBtn.setImageBitmap(buttonIcon)
            val removeButton = dialogView.findViewById<View>(ViewIds.remove)
            // findViewById may return null here, so the listener is attached with a safe call. A
            // click passes the button to the parent's addControlToContainer and closes the dialog.
            removeButton?.setOnClickListener { v ->
                if (mControl.parent is MRatioLayout) {
                    val rLayout =
                        mControl.parent as MRatioLayout
                    rLayout.addControlToContainer(mControl)
                }
                dismiss()
            }
            setupButtonConfig(dialogView, mControl)

            val ck = dialogView.findViewById<CheckBox>(ViewIds.need_confirm)
            ck.isChecked = mControl.needConfirm
            // isChecked is read inside the click listener, after the box has toggled, so
            // needConfirm receives the new state.
            ck.setOnClickListener { v ->
                //v: CheckBox
                mControl.needConfirm = ck.isChecked
            }

            val holdDurationEt = dialogView.findViewById<EditText>(ViewIds.hold_duration)
            // A duration of -1 leaves the field empty, and a duration of 0 or more is shown.
            // Setting the text before attaching HoldDurationWatcher keeps this fill-in from
            // writing back to the button.
            if (mControl.holdTriggerDuration >= 0) {
                holdDurationEt.setText(mControl.holdTriggerDuration.toString())
            }
            holdDurationEt.addTextChangedListener(HoldDurationWatcher(mControl))

            val holdCheck = dialogView.findViewById<CheckBox>(ViewIds.hold_trigger)
            // The box starts checked for any duration of 0 or more and unchecked for the -1 used
            // for off.
            holdCheck.isChecked = mControl.holdTriggerDuration >= 0
            // Ticking with an empty field fills in 1000, which also reaches HoldDurationWatcher. A
            // field holding 250 sets 250, and unparsable text falls back to 1000. Unticking stores
            // -1 but leaves the field's text unchanged, and the enabled state of the field and its
            // label changes only through this listener.
            holdCheck.setOnClickListener { v ->
                val label = dialogView.findViewById<TextView>(ViewIds.hold_duration_label)
                holdDurationEt.isEnabled = holdCheck.isChecked
                label.isEnabled = holdCheck.isChecked
                if (holdCheck.isChecked) {
                    if (holdDurationEt.text.isNullOrEmpty()) {
                        holdDurationEt.setText("1000")
                    }
                    val duration = holdDurationEt.text.toString().toLongOrNull() ?: 1000L
                    mControl.holdTriggerDuration = duration
                } else {
                    mControl.holdTriggerDuration = -1L
                }
            }

            // The size and position controls were set up in onCreateView; their current values are
            // loaded here.
            loadSizeValues(dialogView)
            loadPositionValues(dialogView)
        }

        /**
         * onCreateView runs before onViewCreated, so the size and position controls already exist
         * when onViewCreated loads their values.
         */
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val dialogView = inflater.inflate(LayoutIds.button_editor, container, false)
            setupSizeControls(dialogView)
            setupPositionControls(dialogView)
            return dialogView
        }

        /**
         * Request code 2 is the one onActivityResult checks. ACTION_GET_CONTENT with an image MIME
         * type asks the system for any app that can return an image.
         */
        private fun openImagePicker(v: View) {
            val intent = Intent()

            // Show only images, no videos or anything else
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intent, 2)
        }

        override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            super.onActivityResult(requestCode, resultCode, data)
            // Only a successful result for request 2 that carries a non-null URI is loaded.
            // Anything else, including a cancelled pick, leaves the icon unchanged.
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                // context is null once the fragment is detached, and the result is then dropped.
                val context = context ?: return
                if (data != null) {
                    val imageUri = data.data
                    // loadIcon reports back through the listener. The preview is updated only if
                    // the dialog still has its view, but the button receives the bitmap either
                    // way, as long as getControl still gives a ScriptButton.
                    if (imageUri != null) LayoutBuilder.loadIcon(context,imageUri,object :LayoutBuilder.OnIconLoadedListener{
                        override fun onIconLoaded(bitmap: Bitmap) {
                            val v = view
                            if (v != null) {
                                val imageTxtBtn = v.findViewById<ImageView>(ViewIds.button_icon)
                                if (imageTxtBtn != null) imageTxtBtn.setImageBitmap(bitmap)
                            }
                            val mControl = getControl() as? ScriptButton
                            mControl?.setIcon(bitmap)

                        }

                    })
                }
            }
        }

        companion object{
            /**
             * The arguments Bundle is left empty and the control is held only through setControl.
             * The dialog uses STYLE_NORMAL with the app's dialog theme.
             */
            fun newInstance(mControl: Control): ButtonEditorDialog {
                val args = Bundle()


                val fragment = ButtonEditorDialog()
                fragment.arguments = args
                fragment.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    StyleRes.dialog_theme)
                fragment.setControl(mControl)
                return fragment
            }
        }

        /**
         * Copies the field into button.text on every change, so each keystroke rebuilds the
         * wrapped label and redraws the button.
         */
        class TextChangeWatcher(val button:ScriptButton):TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                button.text = s.toString()
            }

            override fun afterTextChanged(s: Editable) {
            }
        }

        /**
         * Every edit overwrites holdTriggerDuration. "500" gives 500, while an empty field or
         * non-digit text gives -1, which turns the hold off whatever the check box shows.
         */
        class HoldDurationWatcher(val button: ScriptButton): TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                button.holdTriggerDuration = s.toString().toLongOrNull() ?: -1L
            }
            override fun afterTextChanged(s: Editable?) {}
        }
    }
}
