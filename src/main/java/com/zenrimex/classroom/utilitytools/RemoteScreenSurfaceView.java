/*
 * Forwards touches on this surface to a remote screen over ScreenReceiverActivity.sharedUdp. Each
 * event is encoded into one reused buffer: command byte 0x14, a pointer count, then a 16-byte
 * record per pointer with id, action flags, and x and y as fractions of the view size. Keyboard
 * input goes through ScreenInputConnection.
 */
package com.zenrimex.classroom.utilitytools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenrimex.classroom.ui.ScreenInputConnection;
import com.zenrimex.classroom.util.ByteUtils;

public class RemoteScreenSurfaceView extends SurfaceView {

    /**
     * Two header bytes plus room for 10 pointer records of 16 bytes each, giving 162 bytes.
     */
    private byte[] packetBuffer = new byte[2 + 10*16];

    public RemoteScreenSurfaceView(Context context) {
        super(context);
        initPacket();
    }

    public RemoteScreenSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPacket();
    }

    public RemoteScreenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPacket();
    }

    public RemoteScreenSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPacket();
    }

    private void initPacket()
    {
        packetBuffer[0] = 0x14; // command byte
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Pointers beyond the buffer's room are dropped: (162 - 2) / 16 = 10, so 12 fingers send
        // 10 records.
        int touchCount = Math.min(ev.getPointerCount(), (packetBuffer.length - 2) / 16);
        packetBuffer[1] = (byte) touchCount;

        int index = 2;
        // For down and up events, only the pointer at getActionIndex gets TOUCH_DOWN or TOUCH_UP,
        // and the others are sent as moves. Coordinates are normalized; for example, x = 540 on a
        // 1080-px-wide view sends 0.5. Other actions, such as cancel, write no records.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                for(int i=0;i<touchCount;++i) {
                    TouchEventPacket p;
                    if(i == ev.getActionIndex())
                        p= new TouchEventPacket(ev.getPointerId(i), TOUCH_DOWN, ev.getX(i)/getWidth(), ev.getY(i)/getHeight());
                    else
                        p= new TouchEventPacket(ev.getPointerId(i), TOUCH_MOVE, ev.getX(i)/getWidth(), ev.getY(i)/getHeight());
                    p.writeTo(packetBuffer, index);
                    index += 16;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                for(int i=0;i<touchCount;++i) {
                    TouchEventPacket p = new TouchEventPacket(ev.getPointerId(i), TOUCH_MOVE, ev.getX(i)/getWidth(), ev.getY(i)/getHeight());
                    p.writeTo(packetBuffer, index);
                    index += 16;
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                for(int i=0;i<touchCount;++i) {
                    TouchEventPacket p;
                    if(i == ev.getActionIndex())
                        p = new TouchEventPacket(ev.getPointerId(i), TOUCH_UP, ev.getX(i) / getWidth(), ev.getY(i) / getHeight());
                    else
                        p = new TouchEventPacket(ev.getPointerId(i), TOUCH_MOVE, ev.getX(i) / getWidth(), ev.getY(i) / getHeight());
                    p.writeTo(packetBuffer, index);
                    index += 16;
                }
            }
            break;
        }
        // Only events that wrote at least one record are sent, and only the first index bytes of
        // the buffer go out.
        if(index>2)
        {
            if(ScreenReceiverActivity.sharedUdp != null)
                ScreenReceiverActivity.sharedUdp.send(packetBuffer, index);
        }
        // super.dispatchTouchEvent is never called, so this view's onTouchEvent and touch
        // listeners receive no events.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new ScreenInputConnection(this, false);
    }


    /**
     * Sent as-is in each record's action field. Down and move share the 0x4|0x2 bits, while up
     * carries only 0x40000.
     */
    private static final int TOUCH_DOWN = 0x10000|0x4|0x2;
    private static final int TOUCH_UP = 0x40000;
    private static final int TOUCH_MOVE = 0x20000|0x4|0x2;

    private class TouchEventPacket
    {
        int pointerId;
        int action;
        float x, y;

        TouchEventPacket(int pointerId, int action, float x, float y)
        {
            this.pointerId = pointerId;
            this.action = action;
            this.x = x;
            this.y = y;
        }

        /**
         * Writes four 4-byte ints at offset, +4, +8 and +12. Floats go as their raw IEEE 754 bits,
         * which fills exactly one 16-byte record.
         */
        void writeTo(byte[] packet, int offset)
        {
            ByteUtils.writeInt(pointerId, packet, offset);
            offset += 4;
            ByteUtils.writeInt(action, packet, offset);
            offset += 4;
            ByteUtils.writeInt(Float.floatToRawIntBits(x), packet, offset);
            offset += 4;
            ByteUtils.writeInt(Float.floatToRawIntBits(y), packet, offset);
        }
    }
}
