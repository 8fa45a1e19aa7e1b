/*
 * Builds a 10-byte position packet from the stored x and y and writes it to the active connection.
 * It also turns subType-0 button events into MouseSender updates. Position and buttons travel
 * separately: send carries only the coordinates, while button changes go out through the owned
 * MouseSender on its own paths.
 */
package app.gamepad;

import app.connection.Connection;
import app.crypto.AndroidUtils;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;

public final class TrackPadSender
{
    private int x;
    private int y;
    /**
     * Nothing in this class assigns it, so byte 2 of every packet stays 0.
     */
    private byte subType;
    private MouseSender mouse;
    /**
     * Packet layout: byte 0 is 6, byte 1 is 1, byte 2 is subType, bytes 3-4 come from x, bytes 5-6
     * come from y, and bytes 7-9 stay 0.
     */
    private final byte[] packet;

    public TrackPadSender()
    {
        mouse = new MouseSender();
        packet = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        packet[0] = 6;
    }

    /**
     * Only stores the value; nothing goes out until send is called.
     */
    public void setX(int value)
    {
        x = value;
    }

    public void setY(int value)
    {
        y = value;
    }

    public MouseSender getMouse()
    {
        return mouse;
    }

    public void send()
    {
        packet[1] = 1;
        packet[2] = subType;

        // For each coordinate, only bytes 2 and 3 of the four that writeIntBE puts in tmp are
        // copied. tmp is reused for y once x has been copied out.
        byte[] tmp = new byte[4];
        AndroidUtils.writeIntBE(x, tmp, 0);
        packet[3] = tmp[2];
        packet[4] = tmp[3];

        AndroidUtils.writeIntBE(y, tmp, 0);
        packet[5] = tmp[2];
        packet[6] = tmp[3];

        try
        {
            // Unlike MouseSender, there is no session-channel path here. With no active
            // connection, the packet is dropped.
            Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
            if (connection != null)
            {
                connection.write(packet);
            }
        } catch (Exception e)
        {
            // only I/O failures are reported, anything else propagates
            if (!(e instanceof IOException))
            {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Only subType 0 events count: value 0 is left, 1 middle, 2 right, and action 0 presses, 1
     * releases. Any other value or action returns without sending.
     */
    public void handleInput(MouseButtonInput event)
    {
        if (event.getSubType() != 0)
        {
            return;
        }

        switch (event.getValue())
        {
            case 0:
                if (event.getAction() == 0)
                {
                    mouse.setLeftButton(true);
                } else if (event.getAction() == 1)
                {
                    mouse.setLeftButton(false);
                } else
                {
                    return;
                }
                break;
            case 2:
                if (event.getAction() == 0)
                {
                    mouse.setRightButton(true);
                } else if (event.getAction() == 1)
                {
                    mouse.setRightButton(false);
                } else
                {
                    return;
                }
                break;
            case 1:
                if (event.getAction() == 0)
                {
                    mouse.setMiddleButton(true);
                } else if (event.getAction() == 1)
                {
                    mouse.setMiddleButton(false);
                } else
                {
                    return;
                }
                break;
            default:
                return;
        }
        // This is reached only after a recognised button and action changed the report, so
        // unrecognised events send nothing.
        mouse.send();
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
