/*
 * Shows an image with freehand strokes drawn over it in red, 5 px wide with round joins and caps.
 * The view does not take touches itself. A caller passes them to handleTouch, which maps them into
 * view coordinates and starts, extends or ends a stroke held as a Path in the strokes list. onDraw
 * paints every stored path after the image, and strokes persist until clearStrokes. Setting a
 * drawable also marks it selected and the old one unselected, recursing through layers.
 */
package com.zenrimex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import imageloader.SelectableDrawable;

import java.util.ArrayList;
import java.util.List;

public class ImageViewEx extends AppCompatImageView {

    private List<Path> strokes = new ArrayList<>();
    private Path currentPath = null;
    private Paint strokePaint = new Paint();
    public ImageViewEx(Context context) {
        super(context);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(5);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(5);
    }

    public void clearStrokes() {
        strokes.clear();
        invalidate();
    }

    /**
     * Layers are walked recursively, so SelectableDrawables nested at any depth in LayerDrawables
     * are reached. Other drawables, and null, are ignored.
     */
    private static void setDrawableSelected(Drawable drawable, boolean isSelected) {
        if (drawable instanceof SelectableDrawable) {
            ((SelectableDrawable) drawable).setSelected(isSelected);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int cnt = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < cnt; i++) {
                setDrawableSelected(layerDrawable.getDrawable(i), isSelected);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The old drawable is deselected first, so setting the same drawable again leaves it
        // selected.
        setDrawableSelected(oldDrawable, false);
        setDrawableSelected(drawable, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        for(Path p : strokes) {
            canvas.drawPath(p, strokePaint);
        }
    }

    private float lastX, lastY;

    private static final float TOUCH_TOLERANCE = 4;
    private void startStroke(float x, float y) {
        currentPath = new Path();
        currentPath.reset();
        currentPath.moveTo(x,y);
        lastX = x;
        lastY = y;
        strokes.add(currentPath);
    }

    private void continueStroke(float x, float y) {
        if (currentPath == null) {
            return;
        }
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are skipped without updating the last point, so small
        // moves add up until one passes the tolerance.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve uses the last point as its control and ends at the midpoint. From last
            // (0,0) to (10,4), it ends at (5,2) and the last point becomes (10,4).
            float c_x = (lastX + x)/ 2,c_y = (lastY + y) / 2;
            currentPath.quadTo(lastX, lastY, c_x, c_y);
            lastX = x;
            lastY = y;
        }
    }

    private void finishStroke() {
        if (currentPath == null) {
            return;
        }
        // Closes the gap from the last midpoint to the final accepted point. currentPath is kept
        // afterwards, so a MOVE without a new DOWN extends this stroke.
        currentPath.lineTo(lastX,lastY);
    }

    public void handleTouch(MotionEvent event) {
        int []loc = new int[2];
        // Subtracts this view's on-screen position from the event coordinates. Events that map
        // outside the view's bounds are dropped, an UP included.
        getLocationOnScreen(loc);
        float x = event.getX() - loc[0];
        float y = event.getY() - loc[1];
        if (x >= 0 && y >= 0 && x <= getWidth() && y <= getHeight()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(x,y);
                    break;
                case MotionEvent.ACTION_UP:
                    finishStroke();
                    break;
            }
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the drawable first deselects it before the view leaves the window.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
