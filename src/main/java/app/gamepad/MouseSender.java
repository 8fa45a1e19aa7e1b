/*
 * Keeps a 5-byte mouse report (marker, button bits, X delta, Y delta, wheel) and sends it over the
 * primary session's MBus channel or through the active connection. The button and movement setters
 * only change the report, while setAll and sendPulse also send it. sendPulse then schedules a
 * cleared report 50 ms later on the handler's thread.
 */
package app.gamepad;

import android.os.Handler;
import android.util.Log;

import app.connection.Connection;
import kotlin.collections.ArraysKt;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.PeerConnectionClient;

import java.io.IOException;

public final class MouseSender
{
    /**
     * The bits in byte 1 are left 1, middle 2 and right 4.
     */
    private final byte[] state;
    private final Handler handler;

    public MouseSender()
    {
        this.state = new byte[5];
        // A Handler made with no arguments binds to the Looper of the constructing thread. The
        // sender must therefore be built on a thread that has one, and the delayed clears run on
        // that thread.
        this.handler = new Handler();
        state[0] = 2;
    }

    private void setWheel(byte amount)
    {
        state[4] = amount;
    }

    /**
     * Presses the given buttons with no movement and sends. After 50 ms it sends a report with
     * every button up and all deltas zero, whatever was set in between.
     */
    public void sendPulse(boolean left, boolean right, boolean middle)
    {
        setAll(left, right, middle, (byte) 0, (byte) 0, (byte) 0);
        handler.postDelayed(() -> clearButtons(this), 50L);
    }

    public void setLeftButton(boolean pressed)
    {
        if (pressed)
        {
            state[1] |= 1;
        } else
        {
            state[1] &= ~1;
        }
    }

    public void setRightButton(boolean pressed)
    {
        if (pressed)
        {
            state[1] |= 4;
        } else
        {
            state[1] &= ~4;
        }
    }

    /**
     * Every field is set before the single send, so one report carries the whole state.
     */
    public void setAll(boolean left, boolean right, boolean middle,
                       byte deltaX, byte deltaY, byte wheel)
    {
        setLeftButton(left);
        setRightButton(right);
        setMiddleButton(middle);
        setMovement(deltaX, deltaY);
        setWheel(wheel);
        send();
    }

    public void setMovement(byte dx, byte dy)
    {
        // Deltas stay in state after send(): a caller that moves resets them once sent.
        state[2] = dx;
        state[3] = dy;
    }

    public void setDeltaX(byte dx)
    {
        state[2] = dx;
    }

    public void setDeltaY(byte dy)
    {
        state[3] = dy;
    }

    public void setMiddleButton(boolean pressed)
    {
        if (pressed)
        {
            state[1] |= 2;
        } else
        {
            state[1] &= ~2;
        }
    }

    public void send()
    {
        PeerConnectionClient session = ConnectionMaintainService.Companion.getPrimarySession();
        if (session != null && session.isChannelOpen())
        {
            Log.e("ds", "mouse via webrtc");
            // Byte 0 is rewritten on each send, so the marker always matches the path chosen for
            // that send.
            state[0] = 0;
            PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
            if (primarySession != null)
            {
                // The channel frame is a 0 byte plus the 5-byte report. The connection path writes
                // the 5 bytes alone.
                var send = ArraysKt.plus(new byte[]{0}, state);
                primarySession.sendToMBusChannel(send);
            }
        } else
        {
            Log.e("ds", "mouse via udp");
            state[0] = 2;
            try
            {
                Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
                if (connection != null)
                {
                    connection.write(state);
                }
            } catch (Exception e1)
            {
                // only I/O failures are reported, anything else propagates
                if (!(e1 instanceof IOException))
                {
                    throw e1;
                }
                e1.printStackTrace();
            }
        }
    }

    /**
     * This static form is the one the delayed pulse task calls.
     */
    private static void clearButtons(MouseSender mouseSender)
    {
        mouseSender.setAll(false, false, false, (byte) 0, (byte) 0, (byte) 0);
    }
}
