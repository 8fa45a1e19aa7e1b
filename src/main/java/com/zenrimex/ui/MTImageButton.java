/*
 * An image button that reports press and release to an OnEventListener the moment its pressed
 * state changes, with an optional short vibration on press. It consumes every touch without
 * default handling, so presses reach it only through setPressed calls. containsPoint answers hit
 * tests in window coordinates for callers of the Touchable interface.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.os.Vibrator;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.dialogs.InputView;
import app.dialogs.OnEventListener;
import app.dialogs.Touchable;

/**
 * A poor man's ImageButton that can send fast touch down and up events
 */

public class MTImageButton extends AppCompatImageButton implements Touchable {

    /**
     * Static, so one vibrator and one flag are shared by every MTImageButton. They are set through
     * setVibrateEnabled.
     */
    private static Vibrator vibrator = null;
    private static boolean vibrateOnPress = true;
    private OnEventListener eventListener = null;

    public MTImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTImageButton(Context context) {
        super(context);
    }

    public MTImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private void vibrate() {
        if (vibrator != null){
            vibrator.vibrate(20);
        }
    }

    /**
     * Fetches the vibrator only on the first call. Until then vibrate does nothing, even though
     * vibrateOnPress starts true.
     */
    public static void setVibrateEnabled(Context context, boolean vibrateOnPress) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        MTImageButton.vibrateOnPress = vibrateOnPress;
    }

    @Override
    public boolean containsPoint(float x, float y) {

        int[] location = new int[2];
        getLocationInWindow(location);
        // Bounds are strict, so edges miss: at x 100 and width 50, only x strictly between 100 and
        // 150 hits.
        return (x > location[0] && x < location[0] + getWidth() &&
                y > location[1] && y < location[1] + getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new InputView(this, false);
    }

    @Override
    public void setPressed(boolean pressed) {

        // Only a change of state fires. Pressed to unpressed calls onRelease; unpressed to pressed
        // calls onPress and vibrates for 20 ms. There is no vibration without a listener.
        if (pressed !=  isPressed()) {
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
    public void setOnEventListener(OnEventListener listener) {
        eventListener = listener;
    }


}
