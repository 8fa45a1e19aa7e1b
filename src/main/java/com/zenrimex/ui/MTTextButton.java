/*
 * A text view that acts as a button, reporting press and release to an OnEventListener as its
 * pressed state changes and optionally vibrating on press. Touches are consumed without default
 * handling, and containsPoint gives hit tests in window coordinates.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.dialogs.OnEventListener;
import app.dialogs.Touchable;

/**
 * A poor man's TextView that works as a Button.
 *
 * <p>Like {@link MTImageButton}, this view sends down and up events immediately without any delay.
 */

public class MTTextButton extends AppCompatTextView implements Touchable {

    /**
     * These statics are shared by every MTTextButton but are separate from MTImageButton's, so
     * each class needs its own setVibrateEnabled call. The vibrator stays null, and nothing
     * vibrates, until that call.
     */
    private static Vibrator vibrator = null;
    private static boolean vibrateOnPress = true;
    private OnEventListener eventListener = null;

    public MTTextButton(Context context) {
        super(context);
    }

    public MTTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void vibrate() {
        if (vibrator != null){
            vibrator.vibrate(20);
        }
    }

    public static void setVibrateEnabled(Context context, boolean vibrateOnPress) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        MTTextButton.vibrateOnPress = vibrateOnPress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {

        // Repeating the current state fires nothing, and vibration needs both a listener and
        // vibrateOnPress.
        if (pressed != isPressed()) {
            if (isPressed()) {
                if (eventListener != null) {
                    eventListener.onRelease();
                }
            } else {
                if (eventListener != null) {
                    eventListener.onPress();
                    if (vibrateOnPress) {
                        vibrate();
                    }
                }
            }
        }
        super.setPressed(pressed);
    }

    @Override
    public boolean containsPoint(float x, float y) {

        int[] location = new int[2];
        getLocationInWindow(location);
        // Strict bounds exclude the edge pixels: at left 100 and width 50, only x strictly between
        // 100 and 150 hits.
        return (x > location[0] && x < location[0] + getWidth() &&
                y > location[1] && y < location[1] + getHeight());
    }


}
