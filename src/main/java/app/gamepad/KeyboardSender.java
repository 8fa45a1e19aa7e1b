/*
 * Builds 9-byte keyboard reports and sends them either over the primary session's MBus channel or
 * through the active connection. Byte 0 is a report type, byte 1 is a modifier bitmask for codes
 * 224 to 231, and bytes 3 to 8 hold up to six key codes. setKeyState edits the report in place and
 * sends it at once. pressKey instead queues codes into pressedKeys, and endFrame packs that queue,
 * sends only when the report differs from sentState, and then clears it so each frame starts
 * empty. The nested Companion splits raw text into length-prefixed packets and sends them on the
 * same two paths.
 */
package app.gamepad;

import android.util.Log;

import app.connection.Connection;
import app.crypto.AndroidUtils;
import kotlin.collections.ArraysKt;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.PeerConnectionClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class KeyboardSender
{
    public static final Companion Companion = new Companion();
    /**
     * The current report: a type byte, a modifier bitmask, a byte that nothing here writes so it
     * stays 0, and then six key slots.
     */
    private final byte[] keyState;
    /**
     * Holds the last report that endFrame sent, so a frame that changes nothing is not sent again.
     */
    private final byte[] sentState;
    /**
     * Key codes queued by pressKey for the current frame; 0 marks a free slot.
     */
    private final int[] pressedKeys;
    /**
     * With a single worker thread, queued reports go out in the order sendReport submitted them.
     */
    private final ExecutorService executor;
    private final boolean directSend;

    public KeyboardSender()
    {
        this.keyState = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.sentState = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.pressedKeys = new int[]{0, 0, 0, 0, 0, 0};
        this.executor = Executors.newFixedThreadPool(1);
        this.directSend = false;
        // Byte 0 holds report type 3; sendReport's session path sends a copy with type 1.
        keyState[0] = 3;
    }

    /**
     * When no session channel is open, directSend makes sendReport write on the calling thread
     * instead of handing the report to the executor.
     */
    public KeyboardSender(boolean directSend)
    {
        this.keyState = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.sentState = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.pressedKeys = new int[]{0, 0, 0, 0, 0, 0};
        this.executor = Executors.newFixedThreadPool(1);
        keyState[0] = 3;
        this.directSend = directSend;
    }

    private void packKeys()
    {
        // Every key slot is emptied first, so codes from an earlier pack cannot remain beside the
        // new ones.
        int clearIndex = 3;
        do
        {
            keyState[clearIndex] = 0;
        } while (++clearIndex <= 8);

        // each pending key code goes into the next key slot (3..8)
        int i = 0;
        int b = 3;
        do
        {
            if (pressedKeys[i] == 0)
                continue;

            // Non-zero codes are packed to the front: pressedKeys {0, 4, 0, 5, 0, 0} puts 4 in
            // slot 3 and 5 in slot 4. A slot cleared above makes |= act as a plain store.
            keyState[b++] |= (byte) pressedKeys[i];
        } while (++i <= 5);
    }

    /**
     * Puts the code into the first free slot, and a repeated code takes a second slot. When all
     * six slots are taken, the code is dropped.
     */
    private void addPressedKey(int keyCode)
    {
        int i = 0;
        do
        {
            if (pressedKeys[i] != 0)
                continue;

            pressedKeys[i] = keyCode;
            return;
        } while (++i <= 5);
    }

    /**
     * An open primary session gets the report over the MBus channel with a leading 0 byte.
     * Otherwise directSend writes on the calling thread, and the default hands a copy to the
     * single-thread executor.
     */
    public void sendReport()
    {
        Log.e("ds", "sendToHost ");
        PeerConnectionClient session = ConnectionMaintainService.Companion.getPrimarySession();
        if (session != null && session.isChannelOpen())
        {
            // Working on a copy lets byte 0 become 1 without changing keyState, which keeps type 3
            // for the connection paths.
            byte[] copy = Arrays.copyOf(keyState, keyState.length);
            copy[0] = 1;
            PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
            if (primarySession != null)
            {
                // The channel frame is a 0 byte followed by the 9-byte report, 10 bytes in all.
                var send = ArraysKt.plus(new byte[]{0}, copy);
                primarySession.sendToMBusChannel(send);
            }
        } else if (directSend)
        {
            try
            {
                Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
                if (connection != null)
                {
                    connection.write(keyState);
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
        } else
        {
            // A snapshot is needed because the task runs later, and endFrame clears keyState right
            // after sendReport returns.
            byte[] data = Arrays.copyOf(keyState, keyState.length);

            executor.execute(() -> sendData(data));
        }
    }

    /**
     * Runs on the executor thread. If there is no active connection, the report is dropped without
     * any message.
     */
    private static void sendData(byte[] data)
    {
        try
        {
            Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
            if (connection != null)
            {
                connection.write(data);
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
     * For a modifier code it sets one bit of byte 1 (224 is bit 0, 231 is bit 7) and returns true.
     * Any other code returns false and leaves the report unchanged.
     */
    private boolean applyModifier(int keyCode)
    {
        switch (keyCode)
        {
            case 224:
                keyState[1] |= 1;
                return true;
            case 225:
                keyState[1] |= 2;
                return true;
            case 226:
                keyState[1] |= 4;
                return true;
            case 227:
                keyState[1] |= 8;
                return true;
            case 228:
                keyState[1] |= 16;
                return true;
            case 229:
                keyState[1] |= 32;
                return true;
            case 230:
                keyState[1] |= 64;
                return true;
            case 231:
                keyState[1] |= 128;
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies one press or release directly to keyState and always sends the resulting report,
     * even when nothing changed.
     */
    public void setKeyState(int keyCode, boolean pressed)
    {
        Log.e("ds", "event " + keyCode + ", " + pressed);
        boolean isModifier = false;
        int index = 3;
        if (pressed)
        {
            switch (keyCode)
            {
                case 224:
                    isModifier = true;
                    keyState[1] |= 1;
                    break;
                case 225:
                    isModifier = true;
                    keyState[1] |= 2;
                    break;
                case 226:
                    isModifier = true;
                    keyState[1] |= 4;
                    break;
                case 227:
                    isModifier = true;
                    keyState[1] |= 8;
                    break;
                case 228:
                    isModifier = true;
                    keyState[1] |= 16;
                    break;
                case 229:
                    isModifier = true;
                    keyState[1] |= 32;
                    break;
                case 230:
                    isModifier = true;
                    keyState[1] |= 64;
                    break;
                case 231:
                    isModifier = true;
                    keyState[1] |= 128;
                    break;
            }

            // A pressed non-modifier goes into the first slot that is empty or already holds it,
            // so pressing the same key again does not duplicate it. If six other codes fill the
            // slots, the press is ignored but a report is still sent.
            if (!isModifier)
            {
                do
                {
                    // The comparison uses the byte value, so (byte) 260 is 4 and would match a
                    // slot holding key code 4.
                    if (keyState[index] == 0 || keyState[index] == (byte) keyCode)
                    {
                        keyState[index] = (byte) keyCode;
                        break;
                    }
                } while (++index <= 8);
            }
        } else
        {
            int index2 = 3;
            switch (keyCode)
            {
                case 224:
                    isModifier = true;
                    keyState[1] &= ~1;
                    break;
                case 225:
                    isModifier = true;
                    keyState[1] &= ~2;
                    break;
                case 226:
                    isModifier = true;
                    keyState[1] &= ~4;
                    break;
                case 227:
                    isModifier = true;
                    keyState[1] &= ~8;
                    break;
                case 228:
                    isModifier = true;
                    keyState[1] &= ~16;
                    break;
                case 229:
                    isModifier = true;
                    keyState[1] &= ~32;
                    break;
                case 230:
                    isModifier = true;
                    keyState[1] &= ~64;
                    break;
                case 231:
                    isModifier = true;
                    // -129 equals ~128, so this clears bit 7 just as the other cases clear their
                    // own bits.
                    keyState[1] &= -129;
                    break;
            }

            if (!isModifier)
            {
                do
                {
                    // A release clears only the first slot holding the code. The other slots keep
                    // their positions, so gaps can appear between held keys.
                    if (keyState[index2] != (byte) keyCode)
                        continue;

                    keyState[index2] = 0;
                    break;
                } while (++index2 <= 8);
            }
        }

        sendReport();
    }

    /**
     * Queues a key for the current frame: a modifier goes straight into byte 1, and any other code
     * goes into pressedKeys. Nothing is sent until endFrame.
     */
    public void pressKey(int keyCode)
    {
        if (!applyModifier(keyCode))
        {
            addPressedKey(keyCode);
        }

        Log.e("ds", pressedKeys[0] + ", " + pressedKeys[1] + "," +
                pressedKeys[2] + "," +
                pressedKeys[3] + "," +
                pressedKeys[4] + "," +
                pressedKeys[5] + ",");
    }

    /**
     * Ends one frame of pressKey calls. Modifiers are already in byte 1, packKeys adds the queued
     * codes, and a report is sent only if one of the nine bytes differs from sentState.
     */
    public void endFrame()
    {
        packKeys();

        boolean unchanged = true;
        int i = 0;
        do
        {
            unchanged &= keyState[i] == sentState[i];
        } while (++i <= 8);

        if (!unchanged)
        {
            sendReport();
            // sentState is updated after the send, so the next frame compares against what was
            // just sent.
            System.arraycopy(keyState, 0, sentState, 0, 9);
        }

        // Bytes 1 to 8 are cleared while byte 0 keeps its type. Keys set through setKeyState share
        // this array, so they are cleared here as well.
        int j = 1;
        do
        {
            keyState[j] = 0;
        } while (++j <= 8);

        // Because the queue is emptied, a key must be passed to pressKey in every frame to stay
        // held. The first frame with no keys sends one all-zero report, and later empty frames
        // send nothing.
        i = 0;
        do
        {
            pressedKeys[i] = 0;
        } while (++i <= 5);
    }

    /**
     * Only type 1 events are handled: action 0 presses, action 1 releases, and action 2 pauses the
     * calling thread for value milliseconds. Other types and actions are ignored.
     */
    public void handleInput(KeyboardEvent input)
    {
        if (input.getType() == 1)
        {
            switch (input.getAction())
            {
                case 0:
                    setKeyState(input.getValue(), true);
                    break;
                case 1:
                    setKeyState(input.getValue(), false);
                    break;
                case 2:
                    try
                    {
                        Thread.sleep(input.getValue());
                    } catch (InterruptedException e)
                    {
                        // If the pause is interrupted, the exception is printed and the event ends
                        // with no key change.
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public static final class Companion
    {
        private Companion()
        {
        }

        /**
         * Splits text into packets made of a 5-byte header and a body, where each header carries
         * the total text length at offset 1 rather than the chunk length. Empty text sends
         * nothing. For 2500 bytes it sends two 1024-byte packets of 1019 bytes each, then a
         * 469-byte packet with the last 462 bytes and two trailing zeros. Write failures are not
         * caught here and reach the caller.
         */
        public void sendText(byte[] text)
        {
            int remaining = text.length;
            int txtIndex = 0;
            while (true)
            {
                if (remaining <= 0)
                {
                    return;
                }

                // Text of exactly 1019 bytes still takes the final branch below, which gives one
                // 1026-byte packet with the two-zero tail.
                if (remaining > 1019)
                {
                    byte[] packet = new byte[1024];
                    AndroidUtils.writeIntBE(text.length, packet, 1);
                    int bodyIndex = 5;
                    int body = 0;
                    do
                    {
                        packet[bodyIndex++] = text[txtIndex++];
                    } while (++body < 1019);

                    PeerConnectionClient session = ConnectionMaintainService.Companion.getPrimarySession();
                    if (session != null && session.isChannelOpen())
                    {
                        // Byte 0 is the marker for the channel path, while the connection path
                        // uses 32. The channel frame again gets a leading 0 byte.
                        packet[0] = 6;
                        PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                        if (primarySession != null)
                        {
                            var send = ArraysKt.plus(new byte[]{0}, packet);
                            primarySession.sendToMBusChannel(send);
                        }
                    } else
                    {
                        packet[0] = 32;
                        Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
                        if (connection != null)
                        {
                            connection.write(packet);
                        }
                    }

                    remaining -= 1019;
                    continue;
                }


                // length is the index just past the body. The two bytes after it are already 0 in
                // a new array, so the stores below only restate that.
                int length = remaining + 5;
                byte[] packet = new byte[length + 2];
                AndroidUtils.writeIntBE(text.length, packet, 1);
                int bodyIndex = 5;
                int body = 0;
                if (remaining > 0)
                {
                    do
                    {
                        packet[bodyIndex++] = text[txtIndex++];
                    } while (++body < remaining);
                }

                packet[length] = 0;
                packet[length + 1] = 0;
                PeerConnectionClient session = ConnectionMaintainService.Companion.getPrimarySession();
                if (session != null && session.isChannelOpen())
                {
                    packet[0] = 6;
                    PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                    if (primarySession != null)
                    {
                        var send = ArraysKt.plus(new byte[]{0}, packet);
                        primarySession.sendToMBusChannel(send);
                    }
                } else
                {
                    packet[0] = 32;
                    Connection connection = ConnectionMaintainService.Companion.getActiveConnection();
                    if (connection != null)
                    {
                        connection.write(packet);
                    }
                }

                // This sets remaining to 0, so the next pass of the loop returns.
                remaining -= remaining;
            }
        }
    }
}
