package com.zenrimex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider with three thumbs on a 0..100 scale, starting at 0, 50 and 100. A touch
 * drags the nearest visible thumb.
 */
public class MultiSlider extends View {
    private static final int MAX = 100;
    private final Thumb[] thumbs = new Thumb[3];
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnThumbValueChangeListener listener;
    private Thumb dragged;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < thumbs.length; i++) {
            thumbs[i] = new Thumb(i * MAX / (thumbs.length - 1));
        }
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private int thumbSize() {
        return (int) (24 * getResources().getDisplayMetrics().density);
    }

    private float xOf(int value) {
        int half = thumbSize() / 2;
        return getPaddingLeft() + half + (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * half) * value / (float) MAX;
    }

    private int valueAt(float x) {
        int half = thumbSize() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * half;
        if (width <= 0) {
            return 0;
        }
        return Math.round((x - getPaddingLeft() - half) / width * MAX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(thumbSize() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        canvas.drawLine(xOf(0), cy, xOf(MAX), cy, trackPaint);
        int half = thumbSize() / 2;
        for (Thumb thumb : thumbs) {
            if (thumb.invisible) {
                continue;
            }
            int cx = (int) xOf(thumb.value);
            thumb.drawable.setBounds(cx - half, (int) cy - half, cx + half, (int) cy + half);
            thumb.drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                float best = Float.MAX_VALUE;
                for (Thumb thumb : thumbs) {
                    float distance = Math.abs(xOf(thumb.value) - event.getX());
                    if (!thumb.invisible && distance < best) {
                        best = distance;
                        dragged = thumb;
                    }
                }
                if (dragged == null) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragged, dragged.value);
                }
                dragged.setValue(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setValue(valueAt(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null && listener != null) {
                    listener.onStopTrackingTouch(this, dragged, dragged.value);
                }
                dragged = null;
                return true;
            default:
                return true;
        }
    }

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);

        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private final GradientDrawable drawable = new GradientDrawable();
        private int value;
        private boolean invisible;

        Thumb(int value) {
            this.value = value;
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.DKGRAY);
        }

        public int getValue() {
            return value;
        }

        /**
         * Clamps to 0..100 and tells the listener when the value changed.
         */
        public Thumb setValue(int value) {
            int clamped = Math.max(0, Math.min(MAX, value));
            if (clamped != this.value) {
                this.value = clamped;
                invalidate();
                if (listener != null) {
                    int index = 0;
                    while (thumbs[index] != this) {
                        index++;
                    }
                    listener.onValueChanged(MultiSlider.this, this, index, clamped);
                }
            }
            return this;
        }

        /**
         * Moves the thumb without telling the listener.
         */
        public void setPosition(int value) {
            this.value = Math.max(0, Math.min(MAX, value));
            postInvalidate();
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public boolean isInvisibleThumb() {
            return invisible;
        }

        public void setInvisibleThumb(boolean invisible) {
            this.invisible = invisible;
            invalidate();
        }
    }
}
