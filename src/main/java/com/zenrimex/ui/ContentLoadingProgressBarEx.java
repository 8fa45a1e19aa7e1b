package com.zenrimex.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A progress bar that, if it started out visible, shows itself after a short delay
 * once attached to the window.
 */
public class ContentLoadingProgressBarEx extends ProgressBar {

    /**
     * Timestamp in millis of when we last became visible. or -1 if
     * we have not been shown since we were hidden.
     */
    long shownAt = -1;

    /**
     * True if we are currently attached to the window.
     */
    private boolean attached = false;

    /**
     * Runnable that hides the progress bar and clears the shown timestamp.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            ContentLoadingProgressBarEx.this.setVisibility(View.GONE);
            shownAt = -1;
        }
    };

    /**
     * Runnable used to delay showing the progress bar for a short time.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            shownAt = SystemClock.uptimeMillis();
            ContentLoadingProgressBarEx.this.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Captured once in the constructor: true only if the bar was inflated visible. It decides
     * whether attaching schedules the delayed show and whether detaching hides the bar.
     */
    private boolean mStartedVisible;

    public ContentLoadingProgressBarEx(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStartedVisible = getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the bar after the same 500 ms delay, dropping a pending hide.
     */
    public void show() {
        removeCallbacks(hideRunnable);
        postDelayed(showRunnable, 500L);
    }

    /**
     * Hides the bar, dropping a pending show.
     */
    public void hide() {
        removeCallbacks(showRunnable);
        post(hideRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (mStartedVisible && getVisibility() != View.VISIBLE) {
            // Shows the bar 500 ms after attach, only when it started visible and is not visible
            // now.
            postDelayed(showRunnable, 500L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Drops pending show and hide runs so neither fires after the view has left the window.
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        // A bar that did not start visible but was shown since is hidden on detach. shownAt is
        // reset either way.
        if (!mStartedVisible && shownAt != -1) {
            setVisibility(View.GONE);
        }
        shownAt = -1;
    }
}
