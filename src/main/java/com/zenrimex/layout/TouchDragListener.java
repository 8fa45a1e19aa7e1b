/*
 * Lets a single finger drag a view, keeping the point first touched under the finger; every event
 * is consumed.
 */
package com.zenrimex.layout;

import android.view.MotionEvent;
import android.view.View;

public final class TouchDragListener implements View.OnTouchListener {
    private float downX = -1.0f;
    private float downY = -1.0f;

    TouchDragListener() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        int actionMasked = event.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                // On a grab 20 px into the view, a finger at raw x 300 places the view at x 280.
                v.setX(rawX - downX);
                v.setY(rawY - downY);
            }
        } else {
            downX = event.getX();
            downY = event.getY();
        }
        return true;
    }
}
