/*
 * Replays soft-keyboard input that arrives through an Android input connection as keyboard usage
 * codes sent through a KeyboardSender. On key-up, sendKeyEvent maps Android key codes through a
 * table. Left shift (0xe1) is pressed first when the event's shift meta bits are set or the key
 * needs it. A single committed character goes through charToHidCodes, and each mapped press is
 * followed by endFrame at once and again 50 ms later on a Handler. Committed text longer than one
 * character, or with no mapping, goes to sendText as UTF-16LE bytes on an IO coroutine.
 */
package app.dialogs

import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import app.gamepad.KeyboardSender
import app.crypto.AndroidUtils
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Extends BaseInputConnection so key and text input is also turned into keyboard reports,
 * alongside the base handling; fullEditor goes straight to the base class.
 */
class InputView(targetView: View, fullEditor: Boolean) :
    BaseInputConnection(targetView, fullEditor) {
    /**
     * One sender per connection, used for all single-key presses; the multi-character text path
     * uses KeyboardSender's companion get() instead.
     */
    private val keyboardReport = KeyboardSender()
    /**
     * Handler() binds to the looper of the thread that builds this object, and the delayed
     * endFrame calls run there.
     */
    private val handler = Handler()

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        Log.e("ds", "sendKeyEvent: $event")
        // Only ACTION_UP produces a report, so each press is sent once; other actions fall through
        // to the base handling unchanged.
        if (event.action == KeyEvent.ACTION_UP) {
            val bKey = event.keyCode
            // Set for keys whose HID code needs left shift held
            var shiftMod = false
            // Maps the Android key code to a usage code, or -1 for keys with no entry. The ranges
            // rely on Android key codes being consecutive for letters, digits 1 to 9, numpad 1 to
            // 9 and F1 to F12.
            val keyCode = when (bKey) {
                in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                    // For example, KEYCODE_C is two after KEYCODE_A, so it yields 0x04 + 2 = 0x06,
                    // the same code charToHidCodes gives 'c'.
                    0x04 + (bKey - KeyEvent.KEYCODE_A)
                }
                in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> {
                    // KEYCODE_5 gives 0x1e + 4 = 0x22. Digit 0 is mapped separately because its
                    // code 0x27 follows 9 (0x26), while KEYCODE_0 comes before KEYCODE_1.
                    0x1e + (bKey - KeyEvent.KEYCODE_1)
                }
                KeyEvent.KEYCODE_0 -> 0x27
                KeyEvent.KEYCODE_DEL -> 0x2a
                KeyEvent.KEYCODE_ENTER -> 0x28
                KeyEvent.KEYCODE_TAB -> 0x2b
                KeyEvent.KEYCODE_SPACE -> 0x2c
                KeyEvent.KEYCODE_COMMA -> 0x36
                KeyEvent.KEYCODE_PERIOD -> 0x37
                KeyEvent.KEYCODE_SLASH -> 0x38
                KeyEvent.KEYCODE_CAPS_LOCK -> 0x39
                KeyEvent.KEYCODE_SHIFT_LEFT -> 0xe1
                KeyEvent.KEYCODE_PLUS -> 0x57
                KeyEvent.KEYCODE_MINUS -> 0x2d
                KeyEvent.KEYCODE_EQUALS -> 0x2e
                KeyEvent.KEYCODE_LEFT_BRACKET -> 0x2f
                KeyEvent.KEYCODE_RIGHT_BRACKET -> 0x30
                KeyEvent.KEYCODE_BACKSLASH -> 0x31
                KeyEvent.KEYCODE_SEMICOLON -> 0x33
                KeyEvent.KEYCODE_APOSTROPHE -> 0x34
                KeyEvent.KEYCODE_GRAVE -> 0x35
                // The at key reuses digit 2's code with shift forced, matching the '@' entry in
                // charToHidCodes.
                KeyEvent.KEYCODE_AT -> {
                    shiftMod = true
                    0x1f
                }
                KeyEvent.KEYCODE_STAR -> 0x55
                // Pound likewise reuses digit 3's code 0x20 with shift, as '#' does below.
                KeyEvent.KEYCODE_POUND -> {
                    shiftMod = true
                    0x20
                }
                KeyEvent.KEYCODE_NUMPAD_DIVIDE -> 0x54
                KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> 0x55
                KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> 0x56
                KeyEvent.KEYCODE_NUMPAD_ADD -> 0x57
                KeyEvent.KEYCODE_NUMPAD_ENTER -> 0x58
                in KeyEvent.KEYCODE_NUMPAD_1..KeyEvent.KEYCODE_NUMPAD_9 -> {
                    // Numpad 1 to 9 map to 0x59..0x61, for example KEYCODE_NUMPAD_4 gives 0x59 + 3
                    // = 0x5c; numpad 0 follows at 0x62.
                    0x59 + (bKey - KeyEvent.KEYCODE_NUMPAD_1)
                }
                KeyEvent.KEYCODE_NUMPAD_0 -> 0x62
                KeyEvent.KEYCODE_NUMPAD_DOT -> 0x63
                KeyEvent.KEYCODE_INSERT -> 0x49
                KeyEvent.KEYCODE_PAGE_UP -> 0x4b
                KeyEvent.KEYCODE_PAGE_DOWN -> 0x4e
                KeyEvent.KEYCODE_CTRL_LEFT -> 0xe0
                KeyEvent.KEYCODE_ALT_LEFT -> 0xe2
                KeyEvent.KEYCODE_BREAK -> 0x48
                KeyEvent.KEYCODE_NUM_LOCK -> 0x53
                KeyEvent.KEYCODE_SCROLL_LOCK -> 0x47
                KeyEvent.KEYCODE_SYSRQ -> 0x46
                KeyEvent.KEYCODE_ESCAPE -> 0x29
                in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> {
                    // F1 to F12 map to 0x3a..0x45, for example F5 gives 0x3a + 4 = 0x3e.
                    0x3a + (bKey -  KeyEvent.KEYCODE_F1)
                }
                else -> -1
            }
            // Unmapped keys send nothing but still reach the base class below.
            if (keyCode != -1) {
                // Infix and binds tighter than the comparison, so this tests whether any shift
                // meta bit is set. Left shift 0xe1 is pressed before the key in that case, or when
                // the key itself forced shift.
                if (event.metaState and (KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON or KeyEvent.META_SHIFT_RIGHT_ON) > 0 || shiftMod) keyboardReport.pressKey(
                    0xe1
                )
                keyboardReport.pressKey(keyCode)
                keyboardReport.endFrame()
                // Each mapped key gets two endFrame calls: one right after the presses and one 50
                // ms later on the handler's thread.
                handler.postDelayed({ keyboardReport.endFrame() }, 50)
            }
        }
        // The event is always forwarded to the base connection, whether or not a report was sent.
        return super.sendKeyEvent(event)
    }

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        Log.e("ds", "commitText: $text, ${text.length}")
        // This starts as the no-mapping marker, so empty text and text of two or more characters
        // skip the key path and go to sendText.
        var toSend = intArrayOf(-1)
        if(text.length == 1) {
            toSend = charToHidCodes(text[0])
        }
        // Only the first slot is checked. For shifted characters it holds 0xe1 with the key in the
        // second slot; for plain ones the second slot stays -1 and the loop skips it.
        if(toSend[0] != -1) {
            // Codes are pressed in array order, so shift goes before the key: 'A' presses 0xe1
            // then 0x04.
            for(i in toSend) {
                if(i != -1) keyboardReport.pressKey(i)
            }
            keyboardReport.endFrame()
            handler.postDelayed({ keyboardReport.endFrame() }, 50)
        } else {
            // Text with no single-key mapping, such as 'é' or "ab", is converted to UTF-16LE bytes
            // and sent from a coroutine on Dispatchers.IO, off the calling thread; an IOException
            // there is only printed.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    KeyboardSender::Companion.get().sendText(AndroidUtils.getUTF16LEBytes(text.toString()))
                } catch(e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Returns false on every path, including after a send.
        return false
    }

    // Maps a character to HID usage codes; shifted characters get left shift (0xe1) first
    private fun charToHidCodes(c: Char): IntArray {
        // Both slots start at -1 and the when has no else branch, so any character not listed
        // comes back as [-1, -1] and commitText treats it as unmapped.
        val toSend = intArrayOf(-1, -1)
        when(c) {
            '0' -> {
                // Digits 1 to 9 run 0x1e..0x26 and '0' comes last at 0x27, the same order as the
                // key-code table in sendKeyEvent.
                toSend[0] = 0x27
            }
            '1' -> {
                toSend[0] = 0x1e
            }
            '2' -> {
                toSend[0] = 0x1f
            }
            '3' -> {
                toSend[0] = 0x20
            }
            '4' -> {
                toSend[0] = 0x21
            }
            '5' -> {
                toSend[0] = 0x22
            }
            '6' -> {
                toSend[0] = 0x23
            }
            '7' -> {
                toSend[0] = 0x24
            }
            '8' -> {
                toSend[0] = 0x25
            }
            '9' -> {
                toSend[0] = 0x26
            }
            'a' -> {
                // Lowercase letters run consecutively from 0x04 ('a') to 0x1d ('z') and fill only
                // the first slot.
                toSend[0] = 0x04
            }
            'b' -> {
                toSend[0] = 0x05
            }
            'c' -> {
                toSend[0] = 0x06
            }
            'd' -> {
                toSend[0] = 0x07
            }
            'e' -> {
                toSend[0] = 0x08
            }
            'f' -> {
                toSend[0] = 0x09
            }
            'g' -> {
                toSend[0] = 0x0a
            }
            'h' -> {
                toSend[0] = 0x0b
            }
            'i' -> {
                toSend[0] = 0x0c
            }
            'j' -> {
                toSend[0] = 0x0d
            }
            'k' -> {
                toSend[0] = 0x0e
            }
            'l' -> {
                toSend[0] = 0x0f
            }
            'm' -> {
                toSend[0] = 0x10
            }
            'n' -> {
                toSend[0] = 0x11
            }
            'o' -> {
                toSend[0] = 0x12
            }
            'p' -> {
                toSend[0] = 0x13
            }
            'q' -> {
                toSend[0] = 0x14
            }
            'r' -> {
                toSend[0] = 0x15
            }
            's' -> {
                toSend[0] = 0x16
            }
            't' -> {
                toSend[0] = 0x17
            }
            'u' -> {
                toSend[0] = 0x18
            }
            'v' -> {
                toSend[0] = 0x19
            }
            'w' -> {
                toSend[0] = 0x1a
            }
            'x' -> {
                toSend[0] = 0x1b
            }
            'y' -> {
                toSend[0] = 0x1c
            }
            'z' -> {
                toSend[0] = 0x1d
            }
            '-' -> {
                // Unshifted punctuation uses the same codes as the matching KEYCODE entries in
                // sendKeyEvent, for example '[' and KEYCODE_LEFT_BRACKET both give 0x2f.
                toSend[0] = 0x2d
            }
            '=' -> {
                toSend[0] = 0x2e
            }
            '[' -> {
                toSend[0] = 0x2f
            }
            ']' -> {
                toSend[0] = 0x30
            }
            '\\' -> {
                toSend[0] = 0x31
            }
            '`' -> {
                toSend[0] = 0x35
            }
            ';' -> {
                toSend[0] = 0x33
            }
            '\'' -> {
                toSend[0] = 0x34
            }
            ',' -> {
                toSend[0] = 0x36
            }
            '.' -> {
                toSend[0] = 0x37
            }
            '/' -> {
                toSend[0] = 0x38
            }
            'A' -> {
                // Uppercase letters put left shift in slot 0 and the lowercase letter's code in
                // slot 1, so 'Z' gives [0xe1, 0x1d].
                toSend[0] = 0xe1
                toSend[1] = 0x04
            }
            'B' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x05
            }
            'C' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x06
            }
            'D' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x07
            }
            'E' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x08
            }
            'F' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x09
            }
            'G' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0a
            }
            'H' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0b
            }
            'I' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0c
            }
            'J' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0d
            }
            'K' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0e
            }
            'L' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x0f
            }
            'M' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x10
            }
            'N' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x11
            }
            'O' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x12
            }
            'P' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x13
            }
            'Q' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x14
            }
            'R' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x15
            }
            'S' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x16
            }
            'T' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x17
            }
            'U' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x18
            }
            'V' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x19
            }
            'W' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1a
            }
            'X' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1b
            }
            'Y' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1c
            }
            'Z' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1d
            }
            ')' -> {
                // Shifted digit symbols reuse their digit's code with shift: ')' takes the 0x27 of
                // '0', '!' takes the 0x1e of '1', and so on up to '(' with the 0x26 of '9'.
                toSend[0] = 0xe1
                toSend[1] = 0x27
            }
            '!' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1e
            }
            '@' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x1f
            }
            '#' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x20
            }
            '$' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x21
            }
            '%' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x22
            }
            '^' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x23
            }
            '&' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x24
            }
            '*' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x25
            }
            '(' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x26
            }
            '_' -> {
                // The remaining shifted symbols reuse the code of their unshifted punctuation, for
                // example '_' with '-' (0x2d) and '?' with '/' (0x38).
                toSend[0] = 0xe1
                toSend[1] = 0x2d
            }
            '+' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x2e
            }
            '{' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x2f
            }
            '}' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x30
            }
            '|' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x31
            }
            '~' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x35
            }
            ':' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x33
            }
            '"' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x34
            }
            '<' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x36
            }
            '>' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x37
            }
            '?' -> {
                toSend[0] = 0xe1
                toSend[1] = 0x38
            }
        }
        return toSend
    }
}
