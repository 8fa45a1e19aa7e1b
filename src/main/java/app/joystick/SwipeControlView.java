/*
 * Turns vertical finger movement over a swipe area into reports on the trackpad sender's mouse.
 * While the control is editable, touches go to the base class instead. Every other non-null event
 * is consumed by returning true.
 */
package app.joystick;

import android.content.Context;
import android.view.MotionEvent;

import app.gamepad.MouseSender;

import app.connection2.DrawableRes;

import app.crypto.AndroidUtils;

import kotlin.jvm.internal.Intrinsics;

public final class SwipeControlView extends RatioControlView {
    public SwipeControlView(Context context, float left, float top, float width, float height) {
        super(context, left, top, width, height);
        Intrinsics.checkNotNullParameter(context, "context");
        setBackgroundResource(DrawableRes.SWIPE_BACKGROUND);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (isEditable()) {
            return super.dispatchTouchEvent(motionEvent);
        }
        if (motionEvent == null) {
            return super.dispatchTouchEvent(motionEvent);
        }
        int actionMasked = motionEvent.getActionMasked();
        MouseSender mouseSender;
        int i;
        // The raw codes are MotionEvent constants: 1 is ACTION_UP, 2 is ACTION_MOVE and 6 is
        // ACTION_POINTER_UP. Either kind of lift sends 0, which stops the scrolling.
        if (actionMasked != 1) {
            if (actionMasked == 2) {
                // A move with no historical samples has no earlier position to compare with, so it
                // is consumed and nothing is sent.
                if (!(((float) motionEvent.getHistorySize()) >= 1.0f)) {
                    return true;
                }
                // This is the current Y of the first pointer minus its oldest batched Y, so it is
                // positive when the finger moved down.
                float y = motionEvent.getY(0) - motionEvent.getHistoricalY(0);
                // Movement beyond 2 dp (as converted by dpToPx) in either direction picks -1 for
                // down or 1 for up. Anything inside that band is consumed without a report.
                if (y > AndroidUtils.dpToPx(getContext(), 2.0f)) {
                    mouseSender = RatioControlView.Companion.getTrackPadSender().getMouse();
                    i = -1;
                } else if (!(y < (-AndroidUtils.dpToPx(getContext(), 2.0f)))) {
                    return true;
                } else {
                    mouseSender = RatioControlView.Companion.getTrackPadSender().getMouse();
                    i = 1;
                }
            } else if (actionMasked != 6) {
                // Every other action, including ACTION_DOWN, is consumed and sends nothing.
                return true;
            } else {
                mouseSender = RatioControlView.Companion.getTrackPadSender().getMouse();
                i = 0;
            }
        } else {
            mouseSender = RatioControlView.Companion.getTrackPadSender().getMouse();
            i = 0;
        }
        // The three flags are sent as false and the next two bytes as zero. Only the last byte
        // carries the chosen -1, 0 or 1.
        mouseSender.setAll(false, false, false, (byte) 0, (byte) 0, (byte) i);
        return true;
    }
}
