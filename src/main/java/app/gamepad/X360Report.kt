/*
 * Keeps one 15-byte gamepad report, changes button bits, trigger bytes and little-endian stick
 * fields as input events arrive, and sends the whole report after most events. handleInput picks a
 * setter by subtype and then calls sendReport unless the action is 2. The player slot lives in the
 * companion, so every instance shares it, and it is written into byte 1 only when a report is
 * sent. Byte 0 is set on each send according to which connection carries the report.
 */
package app.gamepad

import android.util.Log
import com.zenrimex.network.ConnectionMaintainService
import java.io.IOException
import kotlin.experimental.and
import kotlin.experimental.or

class X360Report {
    companion object {
        private var playerSlot = 0
        /**
         * Shared by all instances, so a new slot shows up on each instance's next send.
         */
        fun setPlayerSlot(slot: Int) {
            playerSlot = slot
        }
    }
    // Bytes 3-4 hold the buttons, 5-6 the triggers and 7-14 the stick axes.
    private val report = byteArrayOf(0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /**
     * Buttons 0-7 map to bits of byte 3 and 8-15 to bits of byte 4, so button 10 touches bit 2 of
     * byte 4. Releasing clears only that bit with an inverted mask and leaves the other buttons as
     * they are.
     */
    private fun setButtonState(button: Int, down: Boolean) {
        Log.e("ds","buttonStateChange $button, $down")
        if (down) {
            if (button >= 8) {
                report[4] = (report[4] or (1 shl (button - 8)).toByte())
            } else {
                report[3] = (report[3] or (1 shl (button)).toByte())
            }
        } else {
            if (button >= 8) {
                report[4] = (report[4] and (1 shl (button - 8)).inv().toByte())
            } else {
                report[3] = (report[3] and (1 shl (button)).inv().toByte())
            }
        }
    }

    /**
     * The low byte goes first, and shr keeps the sign, so -2 gives 0xFE then 0xFF.
     */
    fun setLeftStickX(new: Short) {
        report[7] = (new.toInt() and 0xff).toByte()
        report[8] = (new.toInt() shr 8).toByte()
    }

    fun setLeftStickY(new: Short) {
        report[9] = (new.toInt() and 0xff).toByte()
        report[10] = (new.toInt() shr 8).toByte()
    }

    fun setLeftTrigger(new: Byte) {
        Log.e("ds", "leftTriggerChange $new")
        report[5] = new
    }

    fun setRightStickX(new: Short) {
        report[11] = (new.toInt() and 0xff).toByte()
        report[12] = (new.toInt() shr 8).toByte()
    }

    fun setRightStickY(new: Short) {
        report[13] = (new.toInt() and 0xff).toByte()
        report[14] = (new.toInt() shr 8).toByte()
    }

    fun setRightTrigger(new: Byte) {
        Log.e("ds", "rightTriggerChange $new")
        report[6] = new
    }

    fun sendReport() {
        if (playerSlot != 0) {
            // A slot of 0 stays 0 here instead of wrapping to 0xFF; larger slots keep only the
            // low byte of slot - 1, so 300 gives 43.
            report[1] = (playerSlot - 1).toUByte().toByte()
        } else {
            report[1] = 0
        }

        // When the primary channel is open, byte 0 becomes 3 and the report goes out on the
        // session with a leading zero byte.
        if (ConnectionMaintainService.primarySession?.isChannelOpen == true) {
            report[0] = 3
            ConnectionMaintainService.primarySession?.sendToMBusChannel(
                byteArrayOf(0) + report
            )
        } else {
            report[0] = 0x30
            try {
                ConnectionMaintainService.activeConnection?.write(report)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Subtypes 7-12 reach the same setters as 1-6. toByte keeps only the low 8 bits, so a trigger
     * value of 300 is stored as 44.
     */
    fun handleInput(input: Xbox360Input) {
        when (input.subType) {
            0 -> { // button
                when(input.action) {
                    0 -> setButtonState(input.value, true)
                    1 -> setButtonState(input.value, false)
                }
            }
            1, 7 -> { // leftTrigger
                setLeftTrigger(input.value.toByte())
            }
            2, 8 -> { // rightTrigger
                setRightTrigger(input.value.toByte())
            }
            3, 9 -> { // LS_X
                setLeftStickX(input.value.toShort())
            }
            4, 10 -> { // LS_Y
                setLeftStickY(input.value.toShort())
            }
            5, 11 -> { // RS_X
                setRightStickX(input.value.toShort())
            }
            6, 12 -> { // RS_Y
                setRightStickY(input.value.toShort())
            }
        }
        // With action 2 the state changes but nothing is sent, so the next sent report carries
        // those changes too.
        if (input.action != 2) sendReport()
    }
}
